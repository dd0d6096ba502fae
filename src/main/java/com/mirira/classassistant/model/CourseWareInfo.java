/*
 * A courseware page record whose equality and hash use only the path. Two records naming the same
 * file therefore match in lists and sets, whatever their position, progress or cached bitmap.
 * Position, length and progress have setters only and appear nowhere but in toString.
 */
package com.mirira.classassistant.model;

import android.graphics.Bitmap;

/**
 * One courseware page: file name (or path), position, size, download state and the annotation cache.
 */
public class CourseWareInfo {
    private String path;
    private int position;
    private long length;
    private boolean completed;
    private int progress;
    /**
     * Holds the page's annotation bitmap. This class never recycles it, so releasing it is left to
     * whoever replaces or drops it.
     */
    private Bitmap cache;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public Bitmap getCache() {
        return cache;
    }

    public void setCache(Bitmap cache) {
        this.cache = cache;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CourseWareInfo)) return false;
        CourseWareInfo that = (CourseWareInfo) o;
        // A null path equals only another null path, and hashCode returns 0 for it to match.
        return path != null ? path.equals(that.path) : that.path == null;
    }

    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "CourseWareInfo{path='" + path + "', position=" + position + ", length=" + length
                + ", completed=" + completed + ", progress=" + progress + "}";
    }
}

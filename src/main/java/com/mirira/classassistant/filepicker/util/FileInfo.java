/*
 * A media file record holding path, name, byte size, size text, a thumbnail bitmap and an int
 * type. equals and hashCode use the path only, so two objects with the same path match as map keys
 * and in list lookups.
 */
package com.mirira.classassistant.filepicker.util;

import android.graphics.Bitmap;

/**
 * A picture, video or music file on the phone. Like App's selection map, it is identified by its
 * path.
 */
public class FileInfo {
    private String filePath;
    private String name;
    /**
     * Raw byte count. sizeDesc is a separate text form and is not derived from it here, so a
     * caller must set both.
     */
    private long size;
    private String sizeDesc;
    private Bitmap bitmap;
    private int fileType;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getSizeDesc() {
        return sizeDesc;
    }

    public void setSizeDesc(String sizeDesc) {
        this.sizeDesc = sizeDesc;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileInfo)) return false;
        FileInfo other = (FileInfo) o;
        // A null path matches only another null path.
        return filePath != null ? filePath.equals(other.filePath) : other.filePath == null;
    }

    @Override
    public int hashCode() {
        // Returns 0 for a null path, in line with equals treating null paths as equal.
        return filePath != null ? filePath.hashCode() : 0;
    }
}

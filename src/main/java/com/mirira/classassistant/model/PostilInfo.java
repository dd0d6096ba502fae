/*
 * Holds a file path and a Bitmap side by side, each set and read through plain accessors with no
 * checks.
 */
package com.mirira.classassistant.model;

import android.graphics.Bitmap;

public class PostilInfo {
    private String mFilePath;
    private Bitmap cache;

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        this.mFilePath = filePath;
    }

    public Bitmap getCache() {
        return cache;
    }

    public void setCache(Bitmap cache) {
        this.cache = cache;
    }
}

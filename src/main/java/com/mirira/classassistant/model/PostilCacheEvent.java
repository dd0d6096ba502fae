package com.mirira.classassistant.model;

/**
 * Posted when the annotation of a page has been cached into its CourseWareInfo.
 */
public class PostilCacheEvent {
    private int position;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}

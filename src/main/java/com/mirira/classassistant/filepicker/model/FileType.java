package com.mirira.classassistant.filepicker.model;

/**
 * A kind of file the picker lists: a title, the path suffixes that belong to it and its icon.
 */
public class FileType {
    private String title;
    private int iconStyle;
    public String[] filterType;

    public FileType(String title, String[] filterType, int iconStyle) {
        this.title = title;
        this.filterType = filterType;
        this.iconStyle = iconStyle;
    }

    public String getTitle() {
        return title;
    }

    public int getIconStyle() {
        return iconStyle;
    }
}

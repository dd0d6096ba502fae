/*
 * Carries four pixel sizes and a position between callers without computing anything. The setters
 * store values as given, with no check that the content size fits inside the image area.
 */
package com.mirira.classassistant.model;

/**
 * The shown size of a courseware page (contentWidth/Height) inside its image area (imgW/H).
 */
public class DisplayValue {
    private int contentWidth;
    private int contentHeight;
    private int imgW;
    private int imgH;
    private int position;

    public int getContentWidth() {
        return contentWidth;
    }

    public void setContentWidth(int contentWidth) {
        this.contentWidth = contentWidth;
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
    }

    public int getImgW() {
        return imgW;
    }

    public void setImgW(int imgW) {
        this.imgW = imgW;
    }

    public int getImgH() {
        return imgH;
    }

    public void setImgH(int imgH) {
        this.imgH = imgH;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String toString() {
        // Lists all five fields in one line, so a logged value shows the content size beside the
        // image size it was set against.
        return "DisplayValue{contentWidth=" + contentWidth + ", contentHeight=" + contentHeight
                + ", imgW=" + imgW + ", imgH=" + imgH + ", position=" + position + "}";
    }
}

package com.mirira.classassistant.model;

/**
 * A page change from the PC: type 1 back, -1 (0xFF) a jump to pageIndex (1-based), else forward.
 */
public class CourseWareChangeFromPcEvent {
    private byte type;
    private short pageIndex;

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public short getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(short pageIndex) {
        this.pageIndex = pageIndex;
    }

    @Override
    public String toString() {
        return "CourseWareChangeFromPcEvent{type=" + type + ", pageIndex=" + pageIndex + "}";
    }
}

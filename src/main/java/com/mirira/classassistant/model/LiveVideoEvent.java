package com.mirira.classassistant.model;

/**
 * Posted by LiveVideoService to LiveVideoActivity; type 1 means the video channel to the PC is
 * lost and msg is the text to show.
 */
public class LiveVideoEvent {
    private int type;
    private String msg;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}

package com.mirira.classassistant.model;

/**
 * Posted by ModelScreenRecorder when the phone's screen can no longer be recorded or streamed;
 * SocketService stops the mirror on type 1.
 */
public class ProjectionEvent {
    private int type;

    public ProjectionEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}

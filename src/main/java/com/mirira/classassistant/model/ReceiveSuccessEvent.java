/*
 * Carries a success flag, a type byte and a result byte as an event value. ret has no setter, so
 * only the three-argument constructor sets it; otherwise it stays 0.
 */
package com.mirira.classassistant.model;

public class ReceiveSuccessEvent {
    private boolean success;
    private byte type;
    private byte ret;

    /**
     * Leaves success false and both bytes 0 until the setters are called.
     */
    public ReceiveSuccessEvent() {
    }

    public ReceiveSuccessEvent(boolean success, byte type) {
        this.success = success;
        this.type = type;
    }

    public ReceiveSuccessEvent(boolean success, byte type, byte ret) {
        this.success = success;
        this.type = type;
        this.ret = ret;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte getRet() {
        return ret;
    }
}

package com.mirira.classassistant.model;

/**
 * A pen command from the PC: type is the function byte (0x55, 0x56, 0x58), state its argument.
 */
public class WBOperationEvent {
    private byte type;
    private byte state;

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }
}

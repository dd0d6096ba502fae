// Stand-in for the vilyever socket client's (newer, length-framed) SocketResponsePacket: one packet read
// by length; getData() is its body, after the header and the length field.
package com.vilyever.socketclientnew.helper;

public class SocketResponsePacket {
    private final byte[] mData;

    public SocketResponsePacket(byte[] data) {
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }
}

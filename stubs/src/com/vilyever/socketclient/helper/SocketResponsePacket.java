// Stand-in for the vilyever socket client's SocketResponsePacket: one chunk of bytes as read from the
// connection (no framing: the receiver joins and splits the chunks).
package com.vilyever.socketclient.helper;

public class SocketResponsePacket {
    private final byte[] mData;

    public SocketResponsePacket(byte[] data) {
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }
}

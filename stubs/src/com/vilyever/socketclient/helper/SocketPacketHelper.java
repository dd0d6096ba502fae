// Stand-in for the vilyever socket client's SocketPacketHelper: the length of the segments a
// SocketClient writes its packets in (0 or less: each packet in one write).
package com.vilyever.socketclient.helper;

public class SocketPacketHelper {
    private int mSegmentLength = -1;

    public int getSegmentLength() {
        return mSegmentLength;
    }

    public void setSegmentLength(int segmentLength) {
        mSegmentLength = segmentLength;
    }
}

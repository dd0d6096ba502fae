// Stand-in for the vilyever socket client's SocketPacketHelper: the length of the segments a SocketClient
// writes its packets in. A TCP stream carries the same bytes either way, so each packet is written whole.
package com.vilyever.socketclient.helper;

public class SocketPacketHelper {
    public void setSegmentLength(int segmentLength) {
    }
}

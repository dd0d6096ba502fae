// Stand-in for the vilyever socket client's (newer) SocketPacketHelper: how a SocketClient frames what it
// reads (header bytes, then a length field of the given size that the convertor turns into the body
// length, then the body) and how long a write may take, when enabled, before the connection is dropped.
// The read strategy is the one the client always uses, and segments do not change the bytes a TCP
// stream carries, so neither setting is kept.
package com.vilyever.socketclientnew.helper;

public class SocketPacketHelper {
    public enum ReadStrategy {
        /** Each packet is header + length field + body (the one strategy here: the client always reads so). */
        AutoReadByLength
    }

    public interface ReceivePacketDataLengthConvertor {
        /** The body length that the length field's bytes give. */
        int obtainReceivePacketDataLength(SocketPacketHelper helper, byte[] packetLengthData);
    }

    private byte[] mReceiveHeaderData = new byte[0];
    private int mReceivePacketLengthDataLength;
    private ReceivePacketDataLengthConvertor mReceivePacketDataLengthConvertor;
    private long mSendTimeout;
    private boolean mSendTimeoutEnabled;

    public void setReadStrategy(ReadStrategy readStrategy) {
    }

    public byte[] getReceiveHeaderData() {
        return mReceiveHeaderData;
    }

    public void setReceiveHeaderData(byte[] receiveHeaderData) {
        mReceiveHeaderData = receiveHeaderData;
    }

    public int getReceivePacketLengthDataLength() {
        return mReceivePacketLengthDataLength;
    }

    public void setReceivePacketLengthDataLength(int receivePacketLengthDataLength) {
        mReceivePacketLengthDataLength = receivePacketLengthDataLength;
    }

    public ReceivePacketDataLengthConvertor getReceivePacketDataLengthConvertor() {
        return mReceivePacketDataLengthConvertor;
    }

    public void setReceivePacketDataLengthConvertor(ReceivePacketDataLengthConvertor convertor) {
        mReceivePacketDataLengthConvertor = convertor;
    }

    public long getSendTimeout() {
        return mSendTimeout;
    }

    public void setSendTimeout(long sendTimeout) {
        mSendTimeout = sendTimeout;
    }

    public boolean isSendTimeoutEnabled() {
        return mSendTimeoutEnabled;
    }

    public void setSendTimeoutEnabled(boolean sendTimeoutEnabled) {
        mSendTimeoutEnabled = sendTimeoutEnabled;
    }

    public void setSendSegmentLength(int sendSegmentLength) {
    }

    public void setSendSegmentEnabled(boolean sendSegmentEnabled) {
    }
}

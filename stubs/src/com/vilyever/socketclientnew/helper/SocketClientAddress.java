// Stand-in for the vilyever socket client's (newer) SocketClientAddress: where a SocketClient connects
// to; the port is given as text.
package com.vilyever.socketclientnew.helper;

public class SocketClientAddress {
    private String mRemoteIP;
    private String mRemotePort;
    private int mConnectionTimeout = 15 * 1000;

    public String getRemoteIP() {
        return mRemoteIP;
    }

    public void setRemoteIP(String remoteIP) {
        mRemoteIP = remoteIP;
    }

    public String getRemotePort() {
        return mRemotePort;
    }

    public void setRemotePort(String remotePort) {
        mRemotePort = remotePort;
    }

    /** Milliseconds a connect may take before it fails. */
    public int getConnectionTimeout() {
        return mConnectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        mConnectionTimeout = connectionTimeout;
    }
}

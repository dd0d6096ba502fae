// Stand-in for the vilyever socket client's SocketClientAddress: where a SocketClient connects to.
package com.vilyever.socketclient.helper;

public class SocketClientAddress {
    private String mRemoteIP;
    private int mRemotePort;
    private int mConnectionTimeout = 15 * 1000;

    public String getRemoteIP() {
        return mRemoteIP;
    }

    public void setRemoteIP(String remoteIP) {
        mRemoteIP = remoteIP;
    }

    public int getRemotePort() {
        return mRemotePort;
    }

    public void setRemotePort(int remotePort) {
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

// Stand-in for the vilyever socket client's SocketHeartBeatHelper: the heartbeat string a SocketClient
// sends when it has sent nothing for a while (null: none), and how long the remote may stay silent
// before the connection is dropped (0 or less: no limit).
package com.vilyever.socketclient.helper;

public class SocketHeartBeatHelper {
    private String mSendString;
    private long mRemoteNoReplyAliveTimeout = -1;

    public String getSendString() {
        return mSendString;
    }

    public void setSendString(String sendString) {
        mSendString = sendString;
    }

    public long getRemoteNoReplyAliveTimeout() {
        return mRemoteNoReplyAliveTimeout;
    }

    public void setRemoteNoReplyAliveTimeout(long remoteNoReplyAliveTimeout) {
        mRemoteNoReplyAliveTimeout = remoteNoReplyAliveTimeout;
    }
}

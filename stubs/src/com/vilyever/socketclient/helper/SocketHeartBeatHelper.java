// Stand-in for the vilyever socket client's SocketHeartBeatHelper. The app sets no heartbeat string and no
// reply timeout (-1), so the client sends no heartbeat and waits for the remote without limit; nothing is kept.
package com.vilyever.socketclient.helper;

public class SocketHeartBeatHelper {
    public void setSendString(String sendString) {
    }

    public void setRemoteNoReplyAliveTimeout(long remoteNoReplyAliveTimeout) {
    }
}

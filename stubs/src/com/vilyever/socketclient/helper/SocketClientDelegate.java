// Stand-in for the vilyever socket client's SocketClientDelegate: what a SocketClient reports, always on
// the main thread.
package com.vilyever.socketclient.helper;

import com.vilyever.socketclient.SocketClient;

public interface SocketClientDelegate {
    void onConnected(SocketClient client);

    /** After a disconnect(), a failed connect or a lost connection. */
    void onDisconnected(SocketClient client);

    void onResponse(SocketClient client, SocketResponsePacket responsePacket);
}

// Stand-in for the vilyever socket client's (newer, length-framed) SocketClientDelegate: what a
// SocketClient reports, always on the main thread.
package com.vilyever.socketclientnew.helper;

import com.vilyever.socketclientnew.SocketClient;

public interface SocketClientDelegate {
    void onConnected(SocketClient client);

    /** After a disconnect(), a failed connect or a lost connection. */
    void onDisconnected(SocketClient client);

    void onResponse(SocketClient client, SocketResponsePacket responsePacket);
}

// Stand-in for the vilyever socket client's SocketServerDelegate. The app only declares a field of this
// type and runs no server, so it has no members here.
package com.vilyever.socketclient.server;

public interface SocketServerDelegate {
}

// Stand-in for the vilyever socket client's SocketServerClient: the server side's client of a
// connection. The app only declares fields of this type, so it adds nothing to SocketClient.
package com.vilyever.socketclient.server;

import com.vilyever.socketclient.SocketClient;

public class SocketServerClient extends SocketClient {
}

/*
 * A server socket whose accepted sockets are XSockets.
 */
package iaik.dkimproxy.proxy.helper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Its accept method hands out XSockets, so callers get sockets whose streams share the write flag.
 */
public class XServerSocket extends ServerSocket {

  public XServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException {
    super(port, backlog, bindAddr);
  }

  public Socket accept() throws IOException {
    XSocket socket = new XSocket();
    // implAccept connects the new, still unconnected XSocket to the incoming client instead of a
    // plain Socket.
    implAccept(socket);
    return socket;
  }
}

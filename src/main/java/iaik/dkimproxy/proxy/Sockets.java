/*
 * Keeps one lazily created server socket per protocol for the whole process, each opened through
 * XServerSocket with the port, 2 and an address. The first call for a protocol creates the socket.
 * Later calls return the same socket and only check that the same port was requested, ignoring the
 * address.
 */
package iaik.dkimproxy.proxy;

import iaik.dkimproxy.proxy.helper.XServerSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class Sockets {

  /** SMTP server socket singleton. */
  private static ServerSocket smtpSocket;

  /** POP3 server socket singleton. */
  private static ServerSocket pop3Socket;

  /** IMAP4 server socket singleton. */
  private static ServerSocket imap4Socket;

  public static ServerSocket getSmtpSocket(InetAddress address, int port) throws IOException {
    if (smtpSocket == null) {
      smtpSocket = new XServerSocket(port, 2, address);
    } else {
      // Asking for a different port once the socket exists raises an IOException instead of
      // opening a second socket.
      int locPort = smtpSocket.getLocalPort();
      if (locPort != port) {
        throw new IOException("SMTP port already specified as " + locPort
            + ", cannot override to " + port + "!");
      }
    }
    return smtpSocket;
  }

  public static ServerSocket getPop3Socket(InetAddress address, int port) throws IOException {
    if (pop3Socket == null) {
      pop3Socket = new XServerSocket(port, 2, address);
    } else {
      int locPort = pop3Socket.getLocalPort();
      if (locPort != port) {
        throw new IOException("POP3 port already specified as " + locPort
            + ", cannot override to " + port + "!");
      }
    }
    return pop3Socket;
  }

  public static ServerSocket getImap4Socket(InetAddress address, int port) throws IOException {
    if (imap4Socket == null) {
      imap4Socket = new XServerSocket(port, 2, address);
    } else {
      int locPort = imap4Socket.getLocalPort();
      if (locPort != port) {
        throw new IOException("IMAP4 port already specified as " + locPort
            + ", cannot override to " + port + "!");
      }
    }
    return imap4Socket;
  }
}

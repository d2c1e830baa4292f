/*
 * Sets up one proxied session. It wraps the accepted client socket in buffered line streams,
 * decides whether the client may talk at all, and then opens matching line streams to the real
 * mail server. A client is admitted only if its source address is permitted and, when an ident
 * user is configured, the ident answer matches. A refused client gets a goodbye line in its own
 * protocol's syntax before both sockets are closed. Subclasses should proceed only when initOk is
 * true, which the constructor sets only after both sides are connected.
 */
package iaik.dkimproxy.proxy;

import iaik.dkimproxy.config.Configuration;
import iaik.dkimproxy.proxy.helper.XSocket;
import iaik.dkimproxy.util.AppsUtils;
import iaik.utils.LineInputStream;
import iaik.utils.LineOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Each accepted socket is handled by a <code>Connection</code> class. This
 * <code>Connection</code> class checks whether the client may connect and
 * opens buffered streams to the client and to the server.
 */
public abstract class Connection {
  private static final Logger log = Logger.getLogger(Connection.class);
  
  /**
   * Read timeout in milliseconds for both sockets: 1200000 ms means 20 minutes of silence before a
   * read fails.
   */
  private static final int SOCKET_TIMEOUT = 1200000;
  
  /**
   * Each of the four streams gets an 8192-byte buffer.
   */
  private static final int BUFFER_SIZE = 8192;

  /**
   * Protocol codes passed in by subclasses; they choose the format of the refusal line and the
   * name used in logs.
   */
  protected static final int PROTOCOL_SMTP = 1;
  protected static final int PROTOCOL_POP3 = 2;
  protected static final int PROTOCOL_IMAP4 = 3;

  static InetAddress localhost;
  static {
    try {
      // Loopback address used by checkAllowConnectFrom; it stays null if the lookup fails, and
      // then no client matches it.
      localhost = InetAddress.getByName("127.0.0.1");
    } catch (UnknownHostException ex) {
      log.error("Unable to get the InetAddress of the local host!");
    }
  }

  BufferedInputStream buffered_server_in;
  protected Socket client_socket;
  protected Socket server_socket;
  protected LineInputStream client_in;
  protected LineInputStream server_in;
  protected LineOutputStream client_out;
  protected LineOutputStream server_out;
  protected InetAddress clientAddress;
  protected InetAddress serverAddress;
  /**
   * Becomes true only when the constructor reaches its end with client and server streams open;
   * every early return leaves it false.
   */
  protected boolean initOk = false;
  int protocolType;

  public Connection(Socket socket, String server_host, int server_port, int protocol) {
    this.client_socket = socket;
    clientAddress = socket.getInetAddress();
    protocolType = protocol;
    String clientName = clientAddress.getHostName();
    log.debug(Thread.currentThread().getName() + ": " +
        "New " + getProtocolName() + " connection from: " +
        clientName);

    try {
      // make the input to the sockets buffered
      client_socket.setSoTimeout(SOCKET_TIMEOUT);
      client_in = new LineInputStream(new BufferedInputStream(
          client_socket.getInputStream(), BUFFER_SIZE));
      client_out = new LineOutputStream(new BufferedOutputStream(
          client_socket.getOutputStream(), BUFFER_SIZE));
    } catch (IOException e) {
      log.error("Error in client communication: ", e);
      closeSockets();
      return;
    }
    log.debug(Thread.currentThread().getName() + ": " +
        "checkAllowConnect(socket) -> " + checkAllowConnect(socket));
    if (!checkAllowConnect(socket)) {
      log.error(Thread.currentThread().getName() + ": " +
          "Unauthorized connection from " + socket.getInetAddress() +
          " refused!");
      // send the client an error reply in the format of its protocol
      try {
        // POP3 refuses with -ERR, SMTP with reply code 502, and any other code, meaning IMAP4,
        // with an untagged BYE.
        if (protocol == PROTOCOL_POP3) {
          client_out.println("-ERR You have no permission to talk.  Goodbye.");
        } else if (protocol == PROTOCOL_SMTP) {
          client_out.println("502 You have no permission to talk.  Goodbye.");
        } else {
          client_out.println("* BYE You have no permission to talk.  Goodbye.");
        }
        client_out.flush();
      } catch (IOException e) {
      }
      closeSockets();
      return;
    }

    log.debug(Thread.currentThread().getName() + ": " +
        "Trying to create socket to server...");
    try {
      server_socket = new XSocket(server_host, server_port);
      serverAddress = server_socket.getInetAddress();

      server_socket.setSoTimeout(SOCKET_TIMEOUT);
      // Kept as its own field as well as wrapped, so code in this package can reach the buffered
      // server stream directly.
      buffered_server_in = new BufferedInputStream(server_socket.getInputStream(), BUFFER_SIZE);
      server_in = new LineInputStream(buffered_server_in);
      server_out = new LineOutputStream(new BufferedOutputStream(server_socket.getOutputStream(), BUFFER_SIZE));
    } catch (IOException e) {
      log.error("Could not connect to server " + server_host + ":" + server_port + ":", e);
      closeSockets();
      return;
    }
    initOk = true;
  }

  String getProtocolName() {
    if (protocolType == PROTOCOL_SMTP) {
      return "SMTP";
    } else if (protocolType == PROTOCOL_POP3) {
      return "POP3";
    } else if (protocolType == PROTOCOL_IMAP4) {
      return "IMAP4";
    }
    // Reached only if a subclass passes a protocol code other than the three constants.
    throw new RuntimeException("Internal Error.");
  }

  private boolean checkAllowConnect(Socket s) {
    return checkAllowConnectFrom(s.getInetAddress()) && checkAllowUser(s);
  }

  /**
   * Returns true when no ident_user is configured; otherwise the ident lookup must succeed and
   * match that name ignoring case, so a null lookup refuses the client.
   */
  private boolean checkAllowUser(Socket s) {
    String username = Configuration.getSMTPConnectionProperty("ident_user");
    if (username == null) {
      return true;
    }
    String idented = AppsUtils.getIdentUsername(s);
    if (idented == null) {
      return false;
    }
    return (username.equalsIgnoreCase(idented));
  }

  private boolean checkAllowConnectFrom(InetAddress address) {
    // Remote clients pass at once when allow_remote_connections is TRUE in any letter case;
    // otherwise only this host's own addresses are admitted.
    if (Configuration.getSMTPConnectionProperty("allow_remote_connections").equalsIgnoreCase("TRUE")) {
      return true;
    }
    try {
      // A failed local-host lookup is ignored, and the check falls back to the loopback address.
      if (address.equals(InetAddress.getLocalHost())) {
        return true;
      }
    } catch (UnknownHostException ex) {
    }
    if (address.equals(localhost)) {
      return true;
    }
    return false;
  }

  public void closeSockets() {
    AppsUtils.close(server_socket);
    AppsUtils.close(client_socket);
  }

  /*
   * does nothing by default
   */
  void regetMessage(String argument) throws IOException {
  }


}

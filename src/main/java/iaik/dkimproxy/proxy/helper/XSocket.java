/*
 * A socket whose streams share the writeOccured flag: a write marks it, and a read that times out
 * is retried when a write happened meanwhile (see XSocketInputStream).
 */
package iaik.dkimproxy.proxy.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class XSocket extends Socket {

  volatile boolean writeOccured;

  private InputStream in;
  private OutputStream out;

  /** An unconnected socket, for XServerSocket.accept. */
  XSocket() {
  }

  public XSocket(String host, int port) throws IOException {
    super(host, port);
  }

  public XSocket(InetAddress address, int port, InetAddress localAddr, int localPort) throws IOException {
    super(address, port, localAddr, localPort);
  }

  public synchronized InputStream getInputStream() throws IOException {
    if (in == null) {
      in = new XSocketInputStream(this, super.getInputStream());
    }
    return in;
  }

  public synchronized OutputStream getOutputStream() throws IOException {
    if (out == null) {
      out = new XSocketOutputStream(this, super.getOutputStream());
    }
    return out;
  }
}

/*
 * Sets the shared socket's writeOccured flag before each array write, so the paired input stream
 * retries a timed-out read instead of failing it.
 */
package iaik.dkimproxy.proxy.helper;

import java.io.IOException;
import java.io.OutputStream;

class XSocketOutputStream
  extends XFilterOutputStream
{
  private XSocket socket;


  XSocketOutputStream(XSocket p_socket, OutputStream p_out)
  {
    super(p_out);
    this.socket = p_socket;
  }


  public void write(byte[] b, int off, int len)
    throws IOException
  {
    this.socket.writeOccured = true;
    this.out.write(b, off, len);
  }
}

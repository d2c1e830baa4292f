/*
 * Reads from the wrapped stream, retrying any read that times out if the shared socket saw a write
 * since the read began; a timeout with no write in between is rethrown.
 */
package iaik.dkimproxy.proxy.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

class XSocketInputStream
  extends XFilterInputStream
{
  private XSocket socket;


  XSocketInputStream(XSocket p_socket, InputStream p_in)
  {
    super(p_in);
    this.socket = p_socket;
  }


  public int read(byte[] b, int off, int len)
    throws IOException
  {
    while (true) 
    {
      try
      {
        // Cleared before each attempt so that only a write made during this read can excuse its
        // timeout.
        this.socket.writeOccured = false;
        
        return this.in.read(b, off, len);
      }
      catch (InterruptedIOException e)
      {
        if (!this.socket.writeOccured) {
          throw e;
        }
      }
    }
  }
}

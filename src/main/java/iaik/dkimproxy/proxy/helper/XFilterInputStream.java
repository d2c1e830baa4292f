/*
 * A filter input stream that sends single-byte and whole-array reads through read(b, off, len),
 * so a subclass that overrides only that method sees every read.
 */
package iaik.dkimproxy.proxy.helper;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class XFilterInputStream extends FilterInputStream {

  XFilterInputStream(InputStream in) {
    super(in);
  }

  public int read() throws IOException {
    byte[] b = new byte[1];
    int n;
    while ((n = read(b, 0, 1)) == 0) {
      // a read of one byte blocks until the byte or the end of the stream is there
    }
    return (n < 0) ? -1 : (b[0] & 0xFF);
  }
}

/*
 * A filter output stream that sends single-byte and whole-array writes through write(b, off, len),
 * so a subclass that overrides only that method sees every write.
 */
package iaik.dkimproxy.proxy.helper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class XFilterOutputStream extends FilterOutputStream {

  XFilterOutputStream(OutputStream out) {
    super(out);
  }

  public void write(int b) throws IOException {
    write(new byte[] { (byte) b }, 0, 1);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    out.write(b, off, len);
  }
}

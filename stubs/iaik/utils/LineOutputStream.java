/*
 * Stand-in for the maker's line stream (not served by any registry): an output stream that writes
 * text lines ended by CRLF. Characters map one to one to bytes (ISO-8859-1), so text read by
 * LineInputStream is written back unchanged.
 */
package iaik.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class LineOutputStream extends FilterOutputStream {

  private static final byte[] CRLF = { '\r', '\n' };

  public LineOutputStream(OutputStream out) {
    super(out);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    out.write(b, off, len);
  }

  public void print(String s) throws IOException {
    byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
    write(bytes, 0, bytes.length);
  }

  public void println(String s) throws IOException {
    print(s);
    println();
  }

  public void println() throws IOException {
    write(CRLF, 0, CRLF.length);
  }
}

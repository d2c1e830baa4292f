/*
 * Gives a message body in the "simple" body canonicalization of RFC 6376 3.4.3: empty lines at the
 * end are dropped, every line ends in CRLF, and an empty body becomes a single CRLF. Subclasses
 * change each line through canonicalizeLine.
 */
package iaik.dkimproxy.proxy.helper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SimpleCanonicalizedInputStream extends InputStream {

  private static final byte[] CRLF = { '\r', '\n' };

  private final InputStream body;
  /** Canonical bytes ready to be read, and the position of the next one. */
  private byte[] ready = new byte[0];
  private int pos;
  /** Empty lines held back until a line with content shows they are not at the end. */
  private int emptyLines;
  private boolean anyLine;
  private boolean end;

  public SimpleCanonicalizedInputStream(InputStream body) {
    this.body = new BufferedInputStream(body);
  }

  /**
   * Returns the line, given without its line end, as this canonicalization writes it.
   */
  protected byte[] canonicalizeLine(byte[] line) {
    return line;
  }

  /**
   * Returns what an empty body becomes.
   */
  protected byte[] emptyBody() {
    return CRLF;
  }

  private boolean fill() throws IOException {
    while (pos >= ready.length) {
      if (end) {
        return false;
      }
      ByteArrayOutputStream raw = new ByteArrayOutputStream(128);
      int c;
      while ((c = body.read()) >= 0 && c != '\n') {
        raw.write(c);
      }
      byte[] line = raw.toByteArray();
      if (line.length > 0 && line[line.length - 1] == '\r' && c == '\n') {
        line = java.util.Arrays.copyOf(line, line.length - 1);
      }
      pos = 0;
      ready = new byte[0];
      if (c < 0) {
        end = true;
        if (line.length == 0) {
          if (!anyLine) {
            ready = emptyBody();
          }
          continue;
        }
      }
      line = canonicalizeLine(line);
      if (line.length == 0) {
        emptyLines++;
        continue;
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream(line.length + 2 * emptyLines + 2);
      for (; emptyLines > 0; emptyLines--) {
        out.write(CRLF);
      }
      out.write(line);
      out.write(CRLF);
      ready = out.toByteArray();
      anyLine = true;
    }
    return true;
  }

  public int read() throws IOException {
    return fill() ? (ready[pos++] & 0xFF) : -1;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    if (!fill()) {
      return -1;
    }
    int n = Math.min(len, ready.length - pos);
    System.arraycopy(ready, pos, b, off, n);
    pos += n;
    return n;
  }
}

/*
 * Reads a dot-stuffed message as sent in SMTP DATA or a POP3 multi-line response. It ends at the
 * line holding a single ".", removes the dot that was stuffed before a line starting with ".", and
 * reads nothing past the end line. Lines and raw reads both give the unstuffed message.
 */
package iaik.dkimproxy.proxy.helper;

import iaik.utils.LineInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class MailInputStream extends LineInputStream {

  /** The current line with its line end, and the position of the next byte to give out. */
  private byte[] line;
  private int pos;
  private boolean end;

  public MailInputStream(InputStream in) {
    super(in);
  }

  /**
   * Makes sure bytes of the current line are left; returns false at the end of the message.
   */
  private boolean fill() throws IOException {
    if (line != null && pos < line.length) {
      return true;
    }
    if (end) {
      return false;
    }
    ByteArrayOutputStream raw = new ByteArrayOutputStream(128);
    int c;
    while ((c = in.read()) >= 0) {
      raw.write(c);
      if (c == '\n') {
        break;
      }
    }
    line = raw.toByteArray();
    String text = new String(line, StandardCharsets.ISO_8859_1);
    if (line.length == 0 || text.equals(".\r\n") || text.equals(".\n")) {
      end = true;
      line = null;
      return false;
    }
    pos = (line[0] == '.') ? 1 : 0;
    return pos < line.length;
  }

  public String readLine() throws IOException {
    if (!fill()) {
      return null;
    }
    int len = line.length;
    if (len > pos && line[len - 1] == '\n') {
      len--;
    }
    if (len > pos && line[len - 1] == '\r') {
      len--;
    }
    String result = new String(line, pos, len - pos, StandardCharsets.ISO_8859_1);
    pos = line.length;
    return result;
  }

  public int read() throws IOException {
    return fill() ? (line[pos++] & 0xFF) : -1;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    if (!fill()) {
      return -1;
    }
    int n = Math.min(len, line.length - pos);
    System.arraycopy(line, pos, b, off, n);
    pos += n;
    return n;
  }

  public int available() {
    return (line == null) ? 0 : line.length - pos;
  }
}

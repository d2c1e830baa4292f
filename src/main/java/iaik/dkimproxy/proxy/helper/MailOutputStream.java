/*
 * Writes a message dot-stuffed for SMTP DATA or a POP3 multi-line response: every line that starts
 * with "." gets a second one, whether it is written as a line or as raw bytes. The final "." line
 * is left to the caller.
 */
package iaik.dkimproxy.proxy.helper;

import iaik.utils.LineOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public class MailOutputStream extends LineOutputStream {

  private static final byte[] DOT = { '.' };

  private boolean lineStart = true;

  public MailOutputStream(OutputStream out) {
    super(out);
  }

  public void write(int b) throws IOException {
    write(new byte[] { (byte) b }, 0, 1);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    int start = off;
    for (int i = off; i < off + len; i++) {
      if (lineStart && b[i] == '.') {
        out.write(b, start, i - start);
        out.write(DOT, 0, 1);
        start = i;
      }
      lineStart = (b[i] == '\n');
    }
    out.write(b, start, off + len - start);
  }
}

/*
 * Gives a message body in the "relaxed" body canonicalization of RFC 6376 3.4.4: white space at
 * the end of a line is dropped, other runs of white space become one space, empty lines at the end
 * are dropped, and an empty body stays empty.
 */
package iaik.dkimproxy.proxy.helper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class RelaxedCanonicalizedInputStream extends SimpleCanonicalizedInputStream {

  public RelaxedCanonicalizedInputStream(InputStream body) {
    super(body);
  }

  protected byte[] canonicalizeLine(byte[] line) {
    ByteArrayOutputStream out = new ByteArrayOutputStream(line.length);
    boolean space = false;
    for (byte b : line) {
      if (b == ' ' || b == '\t') {
        space = true;
      } else {
        if (space) {
          out.write(' ');
          space = false;
        }
        out.write(b);
      }
    }
    return out.toByteArray();
  }

  protected byte[] emptyBody() {
    return new byte[0];
  }
}

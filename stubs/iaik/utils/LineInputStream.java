/*
 * Stand-in for the maker's line stream (not served by any registry): an input stream that reads
 * text lines. It reads one byte at a time from the wrapped stream, so no byte past the line end is
 * consumed and raw reads that follow see the next bytes.
 */
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class LineInputStream extends FilterInputStream {

  public LineInputStream(InputStream in) {
    super(in);
  }

  /**
   * Returns the next line without its CRLF or LF, or null at the end of the stream.
   */
  public String readLine() throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream(128);
    int c;
    while ((c = read()) >= 0 && c != '\n') {
      line.write(c);
    }
    if (c < 0 && line.size() == 0) {
      return null;
    }
    byte[] bytes = line.toByteArray();
    int len = bytes.length;
    if (len > 0 && bytes[len - 1] == '\r') {
      len--;
    }
    return new String(bytes, 0, len, StandardCharsets.ISO_8859_1);
  }
}

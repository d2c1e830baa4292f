/*
 * Feeds fixed bodies through the simple and relaxed canonicalizing input streams and compares the
 * bytes they yield. Strings are converted with ISO-8859-1 in both directions, so each char maps to
 * one byte and back unchanged.
 */
package iaik.dkimproxy.proxy.helper;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Body canonicalizations of RFC 6376 3.4.3 and 3.4.4, with the examples of 3.4.5. */
public class CanonicalizationTest {

  /**
   * Ends in three CRLFs: one closes the last text line and two form empty lines that both
   * algorithms drop; leading, inner and trailing spaces and a tab show how relaxed trims and
   * collapses white space.
   */
  private static final String BODY = " C \r\nD \t E\r\n\r\n\r\n";

  private static String read(InputStream in) throws IOException {
    return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
  }

  private static String simple(String body) throws IOException {
    return read(new SimpleCanonicalizedInputStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.ISO_8859_1))));
  }

  private static String relaxed(String body) throws IOException {
    return read(new RelaxedCanonicalizedInputStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.ISO_8859_1))));
  }

  @Test
  public void simpleDropsTrailingEmptyLinesOnly() throws IOException {
    assertEquals(" C \r\nD \t E\r\n", simple(BODY));
    // A body without a final CRLF gets one added, and empty lines inside the body are kept.
    assertEquals("a\r\n\r\nb\r\n", simple("a\r\n\r\nb"));
  }

  @Test
  public void simpleEmptyBodyIsOneCrlf() throws IOException {
    assertEquals("\r\n", simple(""));
    assertEquals("\r\n", simple("\r\n\r\n"));
  }

  @Test
  public void relaxedReducesWhiteSpace() throws IOException {
    assertEquals(" C\r\nD E\r\n", relaxed(BODY));
    assertEquals("a\r\n\r\nb\r\n", relaxed("a \r\n \t\r\nb"));
  }

  @Test
  public void relaxedEmptyBodyStaysEmpty() throws IOException {
    assertEquals("", relaxed(""));
    // Lines of only white space become empty under relaxed, and because trailing empty lines are
    // dropped, nothing is left.
    assertEquals("", relaxed(" \r\n\t\r\n"));
  }
}

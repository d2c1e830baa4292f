/*
 * Checks that MailInputStream reads a dot-terminated block line by line or as raw bytes, removes
 * the dot added by stuffing, and stops at the end line. Checks that MailOutputStream puts an extra
 * dot before each line starting with one, whether the line is written with println or as raw
 * bytes.
 */
package iaik.dkimproxy.proxy.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import iaik.utils.LineInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Dot-stuffing of SMTP DATA and POP3 multi-line responses (RFC 5321 4.5.2). */
public class MailStreamsTest {

  private static ByteArrayInputStream wire(String s) {
    return new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
  }

  @Test
  public void inputEndsAtDotLineAndUnstuffs() throws IOException {
    // The end line is followed by NEXT, so the test can show that the mail stream stops consuming
    // the underlying stream right after it.
    ByteArrayInputStream wire = wire("Subject: x\r\n\r\n..a\r\n.\r\nNEXT\r\n");
    LineInputStream in = new LineInputStream(wire);
    MailInputStream mail = new MailInputStream(in);
    assertEquals("Subject: x", mail.readLine());
    // After readLine has taken the first line, readAllBytes returns the rest up to the end line
    // with its CRLFs, and the doubled dot is cut to one.
    assertEquals("\r\n.a\r\n", new String(mail.readAllBytes(), StandardCharsets.ISO_8859_1));
    assertNull(mail.readLine());
    // nothing after the end line was read
    assertEquals("NEXT", in.readLine());
  }

  @Test
  public void inputWithoutEndLineStopsAtEndOfStream() throws IOException {
    MailInputStream mail = new MailInputStream(wire("a\r\n.b"));
    assertEquals("a", mail.readLine());
    assertEquals("b", mail.readLine());
    assertNull(mail.readLine());
  }

  @Test
  public void outputStuffsLinesAndRawBytes() throws IOException {
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    MailOutputStream out = new MailOutputStream(wire);
    out.println(".line");
    out.write("x.\r\n.raw\r\n..two\r\n".getBytes(StandardCharsets.ISO_8859_1));
    // A lone dot written after a line break is stuffed too, so the output ends in two dots even
    // though no line ending follows.
    out.write('.');
    out.flush();
    assertEquals("..line\r\nx.\r\n..raw\r\n...two\r\n..", wire.toString("ISO-8859-1"));
  }
}

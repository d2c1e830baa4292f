/*
 * Starts the launcher with only the IMAP proxy active, pointed at a scripted IMAP server in this
 * class, and drives client sessions through it. The server answers each tagged command with a
 * fixed reply, and for some FETCH commands it sends a literal holding a message signed by
 * VerificationRulesTest. The tests check that the proxy adds an X-DKIM-Result header with the
 * right result and keeps the literal lengths right. They also check that continuations, IDLE and
 * bad tags pass through, and that traffic is logged in modes 1 and 2. One proxy, started in
 * startProxy, serves every test, and configure reloads its settings between tests.
 */
package iaik.dkimproxy.proxy.imap4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import iaik.dkimproxy.TestServers;
import iaik.dkimproxy.config.TestConfig;
import iaik.dkimproxy.dkim.VerificationRulesTest;
import iaik.dkimproxy.proxy.DKIMProxyLauncher;
import iaik.utils.LineInputStream;
import iaik.utils.LineOutputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The IMAP4 proxy started by the launcher, between a client and a scripted IMAP server.
 */
public class IMAP4ProxyTest {

  /**
   * Matches a literal announcement at the end of a line, either {n} or the non-synchronizing {n+};
   * group 1 is the byte count and group 2 is "+" or empty.
   */
  private static final Pattern LITERAL = Pattern.compile("\\{(\\d+)(\\+?)\\}$");
  private static String signed, big;
  private static int serverPort, proxyPort;

  private static String unstuffed(String wire) {
    // sign returns the message dot-stuffed and ending in the terminating dot line; dropping the
    // last three characters removes that line, and the replace undoes the stuffing.
    return wire.substring(0, wire.length() - 3).replace("\r\n..", "\r\n.");
  }

  private static String literal(String message) {
    // The char count is sent as the literal's length, which matches the byte count only for
    // single-byte text.
    return "{" + message.length() + "}\r\n" + message;
  }

  /** The IMAP server: message 1 is signed, 2 is not, 3 is signed and larger than 512 KiB. */
  private static void imapServer(Socket s) throws Exception {
    LineInputStream in = new LineInputStream(s.getInputStream());
    LineOutputStream out = new LineOutputStream(s.getOutputStream());
    out.println("* OK IMAP ready");
    out.flush();
    String line;
    while ((line = in.readLine()) != null) {
      String tag = line.substring(0, line.indexOf(' '));
      String cmd = line.substring(tag.length() + 1).toUpperCase();
      Matcher m = LITERAL.matcher(line);
      if (m.find()) {
        // Only a synchronizing literal gets a continuation request; with {n+} the client sends the
        // data without waiting for one.
        if (m.group(2).isEmpty()) {
          out.println("+ go ahead");
          out.flush();
        }
        // Reads exactly the announced bytes, then the rest of the command line; for these APPENDs
        // that rest is empty, so the reply ends in true.
        byte[] data = in.readNBytes(Integer.parseInt(m.group(1)));
        out.println("* APPENDED " + data.length + " " + in.readLine().isEmpty());
      } else if (cmd.equals("IDLE")) {
        out.println("+ idling");
        out.flush();
        // Only the IDLE tagged f2 sends notifications, 300 ms apart, so the client can see each
        // one forwarded as it comes.
        if (tag.equals("f2")) {
          out.println("* 1 EXISTS");
          out.flush();
          Thread.sleep(300);
          out.println("* 2 EXISTS");
          out.flush();
        }
        // The IDLE ends at the next client line, normally DONE, after which the tagged OK follows.
        in.readLine();
      } else if (cmd.startsWith("FETCH 1 ")) {
        out.print("* 1 FETCH (FLAGS (\\Seen) BODY[] " + literal(signed) + ")\r\n");
      } else if (cmd.startsWith("FETCH 4 ")) {
        // The envelope holds a quoted string with an escaped quote and an opening brace, so a
        // brace appears inside quotes before the real literal.
        out.print("* 4 FETCH (ENVELOPE (\"a \\\" {b\" NIL) BODY[] " + literal(signed) + ")\r\n");
      } else if (cmd.startsWith("UID FETCH")) {
        out.print("* 2 FETCH (UID 7 BODY[] " + literal(VerificationRulesTest.MESSAGE) + ")\r\n");
      } else if (cmd.startsWith("FETCH 3 ")) {
        out.print("* 3 FETCH (RFC822 " + literal(big) + ")\r\n");
      } else if (cmd.equals("LOGOUT")) {
        out.println("* BYE bye");
      }
      // Every command, matched or not, ends with a tagged OK that names the first word of the
      // upper-cased command; for an empty command that word is empty.
      out.println(tag + " OK " + cmd.split(" ")[0]);
      out.flush();
    }
  }

  @BeforeClass
  public static void startProxy() throws Exception {
    VerificationRulesTest.setUpSigning();
    signed = unstuffed(VerificationRulesTest.sign(VerificationRulesTest.MESSAGE));
    StringBuilder body = new StringBuilder(VerificationRulesTest.MESSAGE);
    // Pads the body to over 600 KiB, past the 512 KiB named for message 3.
    while (body.length() < 600 * 1024) {
      body.append("a line to make the message larger than the in-memory part of the buffer\r\n");
    }
    big = unstuffed(VerificationRulesTest.sign(body.toString()));
    serverPort = TestServers.serve(0, IMAP4ProxyTest::imapServer);
    proxyPort = TestServers.freePort();
    configure(0);
    // The launcher runs on its own thread for the whole class, and no test stops it.
    new Thread(new DKIMProxyLauncher(false)).start();
  }

  private static void configure(int mode) throws Exception {
    // Mode 0 turns traffic logging off and any other mode turns it on; SMTP, POP3 and the admin
    // server are switched off, so only the IMAP proxy listens.
    VerificationRulesTest.setUpSigning("connections/imap4", "host_port=" + serverPort + ",proxy_port=" + proxyPort
        + ",operation_mode=" + mode + ",log_traffic=" + (mode != 0),
        "connections/smtp", "active=false", "connections/pop3", "active=false", "adminserver", "activated=false");
  }

  /** A client session: sends each command and returns all that came back, literals included. */
  private static String session(String... commands) throws Exception {
    try (Socket socket = TestServers.connect(proxyPort)) {
      LineInputStream in = new LineInputStream(socket.getInputStream());
      LineOutputStream out = new LineOutputStream(socket.getOutputStream());
      StringBuilder replies = new StringBuilder(in.readLine()).append('\n');
      for (String command : commands) {
        out.print(command + "\r\n");
        out.flush();
        // The tag keeps its trailing space, so only the tagged reply matches; a command without a
        // space gives an empty tag, which matches the first line read.
        String tag = command.substring(0, command.indexOf(' ') + 1);
        String line;
        // Reading stops at the tagged reply, a continuation request or * BAD, because after any of
        // them the next command is due; a literal's bytes are read by count so its content is not
        // taken as reply lines.
        do {
          line = in.readLine();
          replies.append(line).append('\n');
          Matcher m = LITERAL.matcher(line);
          if (m.find()) {
            replies.append(new String(in.readNBytes(Integer.parseInt(m.group(1))), StandardCharsets.ISO_8859_1));
          }
        } while (!line.startsWith(tag) && !line.startsWith("+") && !line.startsWith("* BAD"));
      }
      return replies.toString();
    }
  }

  @Test
  public void fetchedMessagesCarryTheVerificationResult() throws Exception {
    // a+5 is a tag the proxy rejects with * BAD while later commands still work; a8 is sent before
    // a7 so that LOGOUT stays last.
    String replies = session("a1 LOGIN bob secret", "a2 SELECT INBOX", "a3 FETCH 1 (FLAGS BODY[])",
        "a4 UID FETCH 2 BODY.PEEK[]", "a+5 NOOP", "a6 NOOP", "a8 FETCH 4 (ENVELOPE BODY[])", "a7 LOGOUT");
    // Captures the announced literal length and the content up to the closing parenthesis, so the
    // next assertion can check that the count covers the added header.
    Matcher m = Pattern.compile("\\* 1 FETCH \\(FLAGS \\(\\\\Seen\\) BODY\\[\\] \\{(\\d+)\\}\n(Received:.*?)\\)\na3 OK",
        Pattern.DOTALL).matcher(replies);
    assertTrue(replies, m.find());
    String message = m.group(2);
    assertEquals(Integer.parseInt(m.group(1)), message.length());
    assertTrue(message, message.contains("\r\nX-DKIM-Result:pass\r\n\r\nHello Bob,\r\n"));
    assertTrue(replies, replies.contains("* 2 FETCH (UID 7 BODY[] {"));
    assertTrue(replies, replies.contains("X-DKIM-Result:neutral\r\n"));
    assertTrue(replies, replies.contains("* BAD Invalid tag! \"a+5\"\na6 OK NOOP\n"));
    assertTrue(replies, replies.endsWith("* BYE bye\na7 OK LOGOUT\n"));
    // an escaped quote and a brace in a quoted string
    assertTrue(replies, replies.contains("* 4 FETCH (ENVELOPE (\"a \\\" {b\" NIL) BODY[] {"));
    assertTrue(replies, replies.contains("X-DKIM-Result:pass\r\n\r\nHello Bob,\r\n..dotted\r\n\r\n\r\n)\na8 OK FETCH\n"));
  }

  @Test
  public void linesEndingAfterTheNameOrTagGetTheirOwnAnswers() throws Exception {
    // e3 has no command name and the empty line has no tag; the server answers the first, and only
    // the second draws * BAD from the proxy.
    String replies = session("e1 UNSELECT", "e2 FETCH", "e3", "", "e4 NOOP");
    assertEquals("* OK IMAP ready\ne1 OK UNSELECT\ne2 OK FETCH\ne3 OK \n* BAD Invalid tag! \"\"\ne4 OK NOOP\n",
        replies);
  }

  @Test
  public void messageLargerThanTheMemoryBufferArrivesWhole() throws Exception {
    String replies = session("b1 FETCH 3 RFC822");
    assertTrue(replies.contains("X-DKIM-Result:pass\r\n"));
    assertTrue(replies, replies.endsWith("larger than the in-memory part of the buffer\r\n\r\n)\nb1 OK FETCH\n"));
  }

  @Test
  public void continuationsAppendAndIdlePassThrough() throws Exception {
    // Subject:x holds no space, so session reads a single reply for it; c1 waits for the + reply
    // before sending its 9 bytes, while c2 sends {9+} and the data in one write.
    String replies = session("c1 APPEND INBOX {9}", "Subject:x", "c2 APPEND INBOX {9+}\r\nSubject:y",
        "c3 IDLE", "DONE", "c4 LOGOUT");
    assertEquals("* OK IMAP ready\n+ go ahead\n* APPENDED 9 true\nc1 OK APPEND\n"
        + "* APPENDED 9 true\nc2 OK APPEND\n+ idling\nc3 OK IDLE\n* BYE bye\nc4 OK LOGOUT\n", replies);
  }

  @Test
  public void literalsInSeveralPacketsAndIdleNotifications() throws Exception {
    try (Socket socket = TestServers.connect(proxyPort)) {
      LineInputStream in = new LineInputStream(socket.getInputStream());
      LineOutputStream out = new LineOutputStream(socket.getOutputStream());
      in.readLine();
      // The 12 literal bytes are Hello, CRLF and World, split over two writes 300 ms apart; the
      // CRLF after World ends the command line.
      out.print("f1 APPEND INBOX {12+}\r\nHello\r\n");
      out.flush();
      Thread.sleep(300);
      out.print("World\r\n");
      out.flush();
      assertEquals("* APPENDED 12 true", in.readLine());
      assertEquals("f1 OK APPEND", in.readLine());
      out.print("f2 IDLE\r\n");
      out.flush();
      assertEquals("+ idling", in.readLine());
      assertEquals("* 1 EXISTS", in.readLine());
      assertEquals("* 2 EXISTS", in.readLine());
      out.print("DONE\r\n");
      out.flush();
      assertEquals("f2 OK IDLE", in.readLine());
    }
  }

  @Test
  public void markedBytesAreReadAgainAfterReset() throws Exception {
    MarkableInputStream in = new MarkableInputStream(new ByteArrayInputStream("abcdef".getBytes()));
    in.mark(10);
    in.read(new byte[3], 0, 3);
    in.reset();
    // After reset the three marked bytes come again first; with a read, b and c remain to be
    // replayed and d, e and f are still unread, so 5 are available.
    assertEquals('a', in.read());
    assertEquals(5, in.available());
    // a mark set while bytes are read again keeps those not yet read
    in.mark(10);
    assertEquals('b', in.read());
    in.reset();
    byte[] b = new byte[10];
    // The replayed b, then c and the unread d, e and f make five bytes, and the next read gives
    // end of stream.
    assertEquals(5, in.read(b, 0, 10));
    assertEquals("bcdef", new String(b, 0, 5));
    assertEquals(-1, in.read(b, 0, 10));
  }

  @Test
  public void passThroughAndProcessModesLogTheTraffic() throws Exception {
    for (int mode = 1; mode <= 2; mode++) {
      configure(mode);
      String replies = session("d1 FETCH 1 (FLAGS BODY[])", "d2 LOGOUT");
      // Only mode 2 adds the result header; mode 1 passes the message unchanged.
      assertEquals(replies, mode == 2, replies.contains("X-DKIM-Result:pass"));
      assertTrue(replies, replies.endsWith("* BYE bye\nd2 OK LOGOUT\n"));
    }
    configure(0);
    // The imap_*.log files in the working directory are read and deleted, so logs from earlier
    // runs or tests are removed too.
    File[] logs = new File(".").listFiles((dir, name) -> name.startsWith("imap_") && name.endsWith(".log"));
    String all = "";
    for (File log : logs) {
      all += TestConfig.read(log);
      log.delete();
    }
    assertTrue(all, all.contains("d1 FETCH 1 (FLAGS BODY[])\r\n"));
    assertTrue(all, all.contains("d2 OK LOGOUT\r\n"));
  }
}

/*
 * Starts the launcher with only the POP3 proxy active, between a client socket and a scripted POP3
 * server whose RETR sends a message signed by VerificationRulesTest. One test walks a full
 * session. It checks that the greeting gets the proxy's mark, that ordinary commands pass through
 * and that multi-line replies end at the dot line. It checks that retrieved mail gets a pass
 * result header and that some commands are refused. It also checks that a statistics file records
 * the verification and that a client from another loopback address is turned away.
 */
package iaik.dkimproxy.proxy.pop3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import iaik.dkimproxy.TestServers;
import iaik.dkimproxy.config.TestConfig;
import iaik.dkimproxy.dkim.VerificationRulesTest;
import iaik.dkimproxy.proxy.DKIMProxyLauncher;
import iaik.utils.LineInputStream;
import iaik.utils.LineOutputStream;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.Test;

/**
 * The POP3 proxy started by the launcher, between a client and a scripted POP3 server.
 */
public class POP3ProxyTest {

  /**
   * The signed message in its wire form, dot-stuffed and ending in the terminating dot line, so
   * RETR can send it as is; LIST reports its char length.
   */
  private static String stored;

  private static void pop3Server(Socket s) throws IOException {
    LineInputStream in = new LineInputStream(s.getInputStream());
    LineOutputStream out = new LineOutputStream(s.getOutputStream());
    out.println("+OK POP3 ready");
    out.flush();
    String line;
    while ((line = in.readLine()) != null) {
      String cmd = line.toUpperCase();
      if (cmd.equals("LIST")) {
        out.print("+OK\r\n1 " + stored.length() + "\r\n.\r\n");
      } else if (cmd.startsWith("TOP")) {
        out.print("+OK\r\nSubject: hi\r\n\r\n-ERR is text here\r\n.\r\n");
      } else if (cmd.startsWith("RETR")) {
        out.print("+OK message follows\r\n" + stored);
      } else {
        // Every other command is echoed after +OK, so each reply shows exactly what the proxy
        // forwarded.
        out.println("+OK " + line);
      }
      out.flush();
      // The server stops reading after answering QUIT.
      if (cmd.equals("QUIT")) {
        return;
      }
    }
  }

  private static String talk(Socket s, LineInputStream in, String command) throws IOException {
    LineOutputStream out = new LineOutputStream(s.getOutputStream());
    out.println(command);
    out.flush();
    StringBuilder reply = new StringBuilder();
    String line = in.readLine();
    reply.append(line);
    // Only these commands are read as multi-line, and only after +OK; the lines up to the dot line
    // are joined with \n, and the dot is added back at the end.
    if ((command.equals("RETR 1") || command.equals("LIST") || command.startsWith("TOP")) && line.startsWith("+OK")) {
      while (!(line = in.readLine()).equals(".")) {
        reply.append('\n').append(line);
      }
      reply.append("\n.");
    }
    return reply.toString();
  }

  @Test
  public void retrievedMailGetsTheVerificationResult() throws Exception {
    VerificationRulesTest.setUpSigning();
    stored = VerificationRulesTest.sign(VerificationRulesTest.MESSAGE);
    int serverPort = TestServers.serve(0, POP3ProxyTest::pop3Server);
    int proxyPort = TestServers.freePort();
    File stats = File.createTempFile("stats", ".txt");
    VerificationRulesTest.setUpSigning("connections/pop3", "host_port=" + serverPort + ",proxy_port=" + proxyPort,
        "connections/smtp", "active=false", "connections/imap4", "active=false", "adminserver", "activated=false",
        "statistics", "stat_file_location=" + stats);
    new Thread(new DKIMProxyLauncher(false)).start();

    Socket s = TestServers.connect(proxyPort);
    LineInputStream in = new LineInputStream(s.getInputStream());
    // The proxy adds its own name to the server greeting.
    assertEquals("+OK POP3 ready (via DKIM-Proxy 1.0)", in.readLine());
    assertEquals("+OK USER bob", talk(s, in, "USER bob"));
    assertEquals("+OK PASS secret", talk(s, in, "PASS secret"));
    assertEquals("+OK STAT", talk(s, in, "STAT"));
    assertEquals("+OK\n1 " + stored.length() + "\n.", talk(s, in, "LIST"));
    // a line of the message that starts like an error is passed on as text
    assertEquals("+OK\nSubject: hi\n\n-ERR is text here\n.", talk(s, in, "TOP 1 1"));
    assertEquals("+OK UIDL 1", talk(s, in, "UIDL 1"));
    String retr = talk(s, in, "RETR 1");
    assertTrue(retr, retr.startsWith("+OK message follows\nReceived:from "));
    assertTrue(retr, retr.contains("\nX-DKIM-Result:pass\n"));
    // talk does not undo stuffing, so ...dotted is the stuffed form, and the two empty lines
    // before the dot end the body.
    assertTrue(retr, retr.endsWith("\n\nHello Bob,\n...dotted\n\n\n."));
    // The server would have echoed these commands, so the -ERR replies come from the proxy itself.
    assertEquals("-ERR illegal command", talk(s, in, "AUTH PLAIN"));
    assertEquals("-ERR illegal command", talk(s, in, ""));
    assertEquals("+OK DELE 1", talk(s, in, "DELE 1"));
    assertEquals("+OK QUIT", talk(s, in, "QUIT"));
    s.close();
    // The file is read after the session has closed; only the text after each line's colon prefix
    // is checked.
    String statistics = TestConfig.read(stats);
    assertTrue(statistics, statistics.contains(": DKIM signature successfully verified.\n"));
    assertTrue(statistics, statistics.contains(": Signed domain: example.com\n"));

    try (Socket remote = new Socket()) {
      remote.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 2 }), 0));
      remote.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), proxyPort));
      assertEquals("-ERR You have no permission to talk.  Goodbye.", new LineInputStream(remote.getInputStream()).readLine());
    }
  }
}

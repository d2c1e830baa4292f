/*
 * Starts the launcher with only the SMTP proxy active, between client sessions in this class and a
 * scripted SMTP server that queues each message body it gets. startProxy generates a key pair and
 * publishes the public key as a DKIM TXT record in the test DNS server. It then loads a
 * configuration that names the key files and the signature values. configure rebuilds that whole
 * configuration each time, and tests that change it restore the default at the end. The tests
 * check pass-through of commands and replies, signing that the project's POP3 verifier accepts,
 * and refusals for bad greetings, remote clients and ident users.
 */
package iaik.dkimproxy.proxy.smtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.dkimproxy.TestServers;
import iaik.dkimproxy.config.TestConfig;
import iaik.dkimproxy.keygen.RSAKeyGeneratorTest;
import iaik.dkimproxy.proxy.DKIMProxyLauncher;
import iaik.dkimproxy.proxy.pop3.POP3DKIMVerifyer;
import iaik.utils.LineInputStream;
import iaik.utils.LineOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SMTP proxy started by the launcher, between a client and a scripted SMTP server.
 */
public class SMTPProxyTest {

  /**
   * Holds each received message, unstuffed and with CRLF line ends; send takes one per call, so a
   * test that sends mail otherwise must clear it.
   */
  private static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
  /**
   * volatile because a test changes it while server threads read it for each new connection.
   */
  private static volatile String greeting = "220 mail.example ESMTP";
  private static int serverPort, proxyPort;
  private static File[] keys;

  /** The SMTP server: answers every command and keeps each message it gets. */
  private static void smtpServer(Socket s) throws IOException {
    LineInputStream in = new LineInputStream(s.getInputStream());
    LineOutputStream out = new LineOutputStream(s.getOutputStream());
    out.println(greeting);
    out.flush();
    String line;
    while ((line = in.readLine()) != null) {
      String cmd = line.toUpperCase();
      if (cmd.startsWith("EHLO")) {
        out.println("250-mail.example");
        out.println("250 AUTH LOGIN");
      } else if (cmd.startsWith("AUTH LOGIN")) {
        // Each challenge is sent as it stands; each answer line is read and ignored before success
        // is reported.
        out.println("334 VXNlcm5hbWU6");
        out.flush();
        in.readLine();
        out.println("334 UGFzc3dvcmQ6");
        out.flush();
        in.readLine();
        out.println("235 Authenticated");
      } else if (cmd.equals("DATA")) {
        out.println("354 go ahead");
        out.flush();
        StringBuilder msg = new StringBuilder();
        // Reads up to the dot line and removes one leading dot from each stuffed line, so the
        // queue holds the message as the proxy meant it.
        while (!(line = in.readLine()).equals(".")) {
          msg.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
        }
        received.add(msg.toString());
        out.println("250 queued");
      } else if (cmd.equals("QUIT")) {
        out.println("221 bye");
        out.flush();
        return;
      } else {
        out.println("250 OK " + line);
      }
      out.flush();
    }
  }

  @BeforeClass
  public static void startProxy() throws Exception {
    serverPort = TestServers.serve(0, SMTPProxyTest::smtpServer);
    proxyPort = TestServers.freePort();
    keys = RSAKeyGeneratorTest.generate("pw");
    TestServers.startDns();
    // The name and key must agree with selector=sel, domain=example.com and the key files in
    // configure, so a verifier that looks up the signature finds this key.
    TestServers.TXT.put("sel._domainkey.example.com", "v=DKIM1; k=rsa; p=" + TestConfig.read(keys[0]).trim());
    configure("");
    new Thread(new DKIMProxyLauncher(false)).start();
    TestServers.connect(proxyPort).close();
  }

  private static void configure(String signatureValues, String... more) throws Exception {
    // Pairs of category name and comma-separated settings; the pairs in more are appended after
    // them, so a category such as keys_dest or connections/smtp can occur twice.
    String[] categories = new String[] {
        "connections/smtp", "host_port=" + serverPort + ",proxy_port=" + proxyPort,
        "connections/pop3", "active=false", "connections/imap4", "active=false",
        "adminserver", "activated=false",
        "keys", "private_key_pwd=pw",
        "keys_dest", "public_key_destination=" + keys[0] + ",private_key_destination=" + keys[1],
        "DKIM/signature_values", "domain=example.com,selector=sel" + signatureValues };
    String[] all = java.util.Arrays.copyOf(categories, categories.length + more.length);
    System.arraycopy(more, 0, all, categories.length, more.length);
    TestConfig.load(all);
  }

  /** Talks to the proxy: sends each line and reads one reply per line that expects one. */
  private static String session(InetAddress from, String... lines) throws IOException {
    try (Socket s = new Socket()) {
      // Binding the local end to a given address lets a test appear as a different client.
      s.bind(new InetSocketAddress(from, 0));
      s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), proxyPort));
      // A 10 s read timeout turns a missing reply into an exception instead of a hang.
      s.setSoTimeout(10000);
      LineInputStream in = new LineInputStream(s.getInputStream());
      LineOutputStream out = new LineOutputStream(s.getOutputStream());
      StringBuilder replies = new StringBuilder(readReply(in));
      for (String line : lines) {
        // Lines with the DATA: prefix are body lines; they go out without the prefix and without
        // waiting, because the server answers only at the dot line.
        boolean bodyLine = line.startsWith("DATA:");
        out.println(bodyLine ? line.substring(5) : line);
        out.flush();
        if (!bodyLine) {
          replies.append(readReply(in));
        }
      }
      return replies.toString();
    }
  }

  private static String readReply(LineInputStream in) throws IOException {
    StringBuilder reply = new StringBuilder();
    String line;
    do {
      line = in.readLine();
      if (line == null) {
        return reply.toString();
      }
      reply.append(line).append('\n');
    } while (line.length() > 3 && line.charAt(3) == '-');
    return reply.toString();
  }

  private static String send(String... body) throws Exception {
    // Four commands, the body lines, the dot line and QUIT make body.length + 6 entries.
    String[] lines = new String[body.length + 6];
    lines[0] = "EHLO client";
    lines[1] = "MAIL FROM:<alice@example.com>";
    lines[2] = "RCPT TO:<bob@example.org>";
    lines[3] = "DATA";
    for (int i = 0; i < body.length; i++) {
      lines[4 + i] = "DATA:" + body[i];
    }
    lines[4 + body.length] = ".";
    lines[5 + body.length] = "QUIT";
    String replies = session(InetAddress.getLoopbackAddress(), lines);
    assertTrue(replies, replies.contains("354"));
    // Waits up to 10 s for the server thread to queue the message and returns null if none
    // arrives.
    return received.poll(10, TimeUnit.SECONDS);
  }

  /** Runs the message through the project's own verifier and returns the result header. */
  private static String verify(String message) throws Throwable {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Runs the verifier as if the message came from a POP3 server on loopback; it writes the
    // message with its result header to out.
    new POP3DKIMVerifyer().verifyMessage(new LineInputStream(new ByteArrayInputStream(message.getBytes(StandardCharsets.ISO_8859_1))),
        new LineOutputStream(out), InetAddress.getLoopbackAddress());
    for (String line : out.toString("ISO-8859-1").split("\r\n")) {
      if (line.startsWith("X-DKIM-Result:")) {
        return line.substring("X-DKIM-Result:".length());
      }
    }
    return null;
  }

  @Test
  public void signsMailSentThroughTheProxy() throws Throwable {
    String replies = session(InetAddress.getLoopbackAddress(), "EHLO client", "AUTH LOGIN", "dXNlcg==",
        "cGFzcw==", "MAIL FROM:<alice@example.com>", "RCPT TO:<bob@example.org>", "RCPT TO:<carol@example.org>",
        "DATA", "DATA:Subject: x", "DATA:", ".", "NOOP", "RSET", "XYZZY", "QUIT");
    // Every line passes through except XYZZY, which the proxy answers with 502 itself.
    assertEquals("220 mail.example ESMTP (via DKIM-Proxy 1.0)\n250-mail.example\n250 AUTH LOGIN\n"
        + "334 VXNlcm5hbWU6\n334 UGFzc3dvcmQ6\n235 Authenticated\n250 OK MAIL FROM:<alice@example.com>\n"
        + "250 OK RCPT TO:<bob@example.org>\n250 OK RCPT TO:<carol@example.org>\n354 go ahead\n"
        + "250 queued\n250 OK NOOP\n250 OK RSET\n502 Command not implemented\n221 bye\n", replies);
    // That DATA queued a message, and clearing it keeps send below from returning it.
    received.clear();

    // in a zone that keeps daylight saving time now, the Received line names the moment of sending
    TimeZone zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone(TimeZone.getTimeZone("Europe/Vienna").inDaylightTime(new Date())
        ? "Europe/Vienna" : "Australia/Sydney"));
    String message;
    try {
      message = send("From: alice@example.com", "To: bob@example.org", "Subject: hi", "",
          "..leading dot", "text  with   spaces ", "", "");
    } finally {
      // The default zone is restored even if sending fails, because it is JVM-wide.
      TimeZone.setDefault(zone);
    }
    assertTrue(message, message.startsWith("Received:from "));
    // The date runs from the first "; " to the first CRLF; parsed with its offset, it must lie
    // within 60 s of now.
    String date = message.substring(message.indexOf("; ") + 2, message.indexOf("\r\n"));
    long sent = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z").parse(date).getTime();
    assertTrue(date, Math.abs(System.currentTimeMillis() - sent) < 60000);
    assertTrue(message, message.contains("\r\nDKIM-Signature: v=1; a=rsa-sha256; d=example.com; c=relaxed/relaxed; s=sel;"));
    // The client sent ..leading dot and the server removed one dot, so the proxy forwarded the
    // stuffed line unchanged.
    assertTrue(message, message.contains("\r\n\r\n.leading dot\r\n"));
    assertEquals("pass", verify(message));
  }

  @Test
  public void signsWithRsaSha1AndSimpleCanonicalization() throws Throwable {
    // The extra settings follow the selector in the signature values; the configure call at the
    // end restores the defaults for the other tests.
    configure(",algorithm=rsa-sha1,canon=simple/simple");
    String message = send("From: alice@example.com", "Subject: tags", "", "hello world");
    assertTrue(message, message.contains("a=rsa-sha1; d=example.com; c=simple/simple; s=sel;"));
    assertEquals("pass", verify(message));
    configure("");
  }

  @Test
  public void withoutKeyTheMailGoesOutUnsigned() throws Throwable {
    // The appended keys_dest pair points the private key at a file that does not exist; the mail
    // still goes out, and its body is unchanged.
    configure("", "keys_dest", "private_key_destination=" + keys[1] + ".missing");
    String message = send("From: alice@example.com", "", "body");
    assertFalse(message, message.contains("DKIM-Signature"));
    assertTrue(message, message.endsWith("\r\n\r\nbody\r\n"));
    configure("");
  }

  @Test
  public void serverGreetingOtherThan220Gives421() throws Exception {
    // The server is shared, so finally restores the normal greeting for later tests.
    greeting = "554 no service";
    try {
      String replies = session(InetAddress.getLoopbackAddress());
      assertEquals("421 DKIM-Proxy: Invalid response from SMTP server, closing connection\n", replies);
    } finally {
      greeting = "220 mail.example ESMTP";
    }
  }

  @Test
  public void admitsOnlyClientsOfThisHostUnlessConfigured() throws Exception {
    InetAddress other = InetAddress.getByAddress(new byte[] { 127, 0, 0, 2 });
    String refused = "502 You have no permission to talk.  Goodbye.\n";
    assertEquals(refused, session(other));
    configure("", "connections/smtp", "allow_remote_connections=true");
    assertTrue(session(other, "QUIT").startsWith("220 mail.example"));
    configure("");
  }

  @Test
  public void identUserMustMatchTheIdentAnswer() throws Exception {
    // A fake ident server on port 113 echoes each query and adds a USERID answer that names alice.
    TestServers.serve(113, s -> {
      LineInputStream in = new LineInputStream(s.getInputStream());
      LineOutputStream out = new LineOutputStream(s.getOutputStream());
      out.println(in.readLine() + " : USERID : UNIX : alice");
      out.flush();
    });
    configure("", "connections/smtp", "ident_user=alice");
    assertTrue(session(InetAddress.getLoopbackAddress(), "QUIT").startsWith("220 mail.example"));
    configure("", "connections/smtp", "ident_user=bob");
    // With bob configured, the ident answer no longer matches and the proxy refuses the client
    // before any greeting.
    assertEquals("502 You have no permission to talk.  Goodbye.\n", session(InetAddress.getLoopbackAddress()));
    configure("");
  }
}

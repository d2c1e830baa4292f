/*
 * Signs a sample message, writes it under a fresh temporary directory, runs VerifierTest as the
 * main class of a child JVM working in that directory, and checks the output file found there for
 * a pass result and the expected body.
 */
package iaik.dkimproxy.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import iaik.dkimproxy.config.TestConfig;
import iaik.dkimproxy.dkim.VerificationRulesTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * VerifierTest run as its README command runs it, in its own JVM.
 */
public class VerifierProgramTest {

  @Test
  public void verifiesTheInputFileIntoTheOutputFile() throws Exception {
    VerificationRulesTest.setUpSigning();
    String wire = VerificationRulesTest.sign(VerificationRulesTest.MESSAGE);
    // Drops the last three characters of the signed form and turns each CRLF plus two dots back
    // into CRLF plus one dot.
    String message = wire.substring(0, wire.length() - 3).replace("\r\n..", "\r\n.");

    File dir = Files.createTempDirectory("verifier").toFile();
    File in = new File(dir, "d:/test/mail_in.txt");
    in.getParentFile().mkdirs();
    new File(dir, "tmp").mkdir();
    Files.write(in.toPath(), message.getBytes(StandardCharsets.ISO_8859_1));
    File hosts = new File(dir, "hosts");
    Files.write(hosts.toPath(), "127.0.0.1 mailhost.example\n".getBytes(StandardCharsets.ISO_8859_1));

    // The child gets this JVM's classpath, a hosts file that resolves mailhost.example to
    // loopback, and a JNDI DNS provider on loopback.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-Djava.naming.provider.url=dns://127.0.0.1", "-Djdk.net.hosts.file=" + hosts,
        "-cp", System.getProperty("java.class.path"), VerifierTest.class.getName())
        .directory(dir).inheritIO().start();
    assertEquals(0, p.waitFor());

    String out = TestConfig.read(new File(dir, "d:/test/mail_out.txt"));
    assertTrue(out, out.contains("\r\nX-DKIM-Result:pass\r\n"));
    assertTrue(out, out.endsWith("\r\n\r\nHello Bob,\r\n..dotted\r\n\r\n\r\n"));
  }
}

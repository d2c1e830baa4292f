package iaik.dkimproxy.dkim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.dkimproxy.TestServers;
import iaik.dkimproxy.config.TestConfig;
import iaik.dkimproxy.keygen.RSAKeyGeneratorTest;
import iaik.dkimproxy.proxy.helper.MailInputStream;
import iaik.dkimproxy.proxy.pop3.POP3DKIMVerifyer;
import iaik.utils.LineInputStream;
import iaik.utils.LineOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The verification rules: messages signed by the project's signer, changed in one way each, and
 * the result header the verifier writes for them.
 */
public class VerificationRulesTest {

  public static final String MESSAGE = "From: alice@example.com\r\nTo: bob@example.org\r\nSubject: hi\r\n"
      + "Date: Fri, 18 Dec 2026 10:00:00 +0000\r\n\r\nHello Bob,\r\n..dotted\r\n\r\n";

  private static File[] keys;
  private static String publicKey;

  /**
   * Makes a key pair, serves its public key as sel._domainkey.example.com and configures signing
   * with the given extra categories.
   */
  public static void setUpSigning(String... more) throws Exception {
    if (keys == null) {
      keys = RSAKeyGeneratorTest.generate("pw");
      publicKey = TestConfig.read(keys[0]).trim();
      TestServers.startDns();
    }
    TestServers.TXT.put("sel._domainkey.example.com", "v=DKIM1; k=rsa; p=" + publicKey);
    String[] base = {
        "keys", "private_key_pwd=pw",
        "keys_dest", "public_key_destination=" + keys[0] + ",private_key_destination=" + keys[1],
        "DKIM/signature_values", "domain=example.com,selector=sel" };
    String[] all = java.util.Arrays.copyOf(base, base.length + more.length);
    System.arraycopy(more, 0, all, base.length, more.length);
    TestConfig.load(all);
  }

  /** Signs a message with the project's signer; returns it as it goes on the wire, dot-stuffed and ended by ".". */
  public static String sign(String message) throws Exception {
    String stuffed = message.replace("\r\n.", "\r\n..") + ".\r\n";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new DKIMSignator().signMessage(new LineInputStream(new ByteArrayInputStream(stuffed.getBytes(StandardCharsets.ISO_8859_1))),
        InetAddress.getLoopbackAddress(), new LineOutputStream(out));
    return out.toString("ISO-8859-1");
  }

  /** Verifies a dot-stuffed message and returns the value of the result header. */
  private static String verify(String wire) throws Throwable {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new POP3DKIMVerifyer().verifyMessage(new MailInputStream(new ByteArrayInputStream(wire.getBytes(StandardCharsets.ISO_8859_1))),
        new LineOutputStream(out), InetAddress.getLoopbackAddress());
    String result = out.toString("ISO-8859-1");
    int start = result.indexOf("X-DKIM-Result:");
    return result.substring(start + "X-DKIM-Result:".length(), result.indexOf("\r\n", start));
  }

  @BeforeClass
  public static void setUp() throws Exception {
    setUpSigning();
  }

  @Test
  public void signedMessagePassesAndChangesFail() throws Throwable {
    String signed = sign(MESSAGE);
    assertEquals("pass", verify(signed));
    assertEquals("fail - body hash did not verify", verify(signed.replace("Hello", "Hallo")));
    assertEquals("fail - signature did not verify", verify(signed.replace("Subject: hi", "Subject: ho")));
    // a first signature that fails leaves the whole body to the next one
    int start = signed.indexOf("DKIM-Signature:");
    String signature = signed.substring(start, signed.indexOf("\r\n", start) + 2);
    assertEquals("pass", verify(signed.replace(signature, signature.replace("bh=", "bh=AAAA") + signature)));
    // signing closes the key file it reads
    for (File fd : new File("/proc/self/fd").listFiles()) {
      assertFalse(fd.getCanonicalPath().equals(keys[1].getCanonicalPath()));
    }
  }

  @Test
  public void unsignedMessageIsNeutral() throws Throwable {
    assertEquals("neutral", verify(MESSAGE + ".\r\n"));
  }

  @Test
  public void keyRecordRules() throws Throwable {
    String signed = sign(MESSAGE);
    TestServers.TXT.remove("sel._domainkey.example.com");
    assertEquals("fail - key unavailable", verify(signed));
    TestServers.TXT.put("sel._domainkey.example.com", "v=DKIM1; k=rsa; p=");
    assertEquals("fail - key revoked", verify(signed));
    // t=s allows no subdomain in i=, g= limits the local part of i=; a signature without i= passes
    TestServers.TXT.put("sel._domainkey.example.com", "v=DKIM1; k=rsa; t=s; p=" + publicKey);
    assertEquals("pass", verify(signed));
    TestServers.TXT.put("sel._domainkey.example.com", "v=DKIM1; g=*; k=rsa; p=" + publicKey);
    assertEquals("pass", verify(signed));
    // the DNS server named by its host name
    System.setProperty("java.naming.provider.url", "dns://localhost");
    assertEquals("pass", verify(signed));
    TestServers.startDns();
    // the signer writes no i= of its own, so the selector value carries one
    setUpSigning("DKIM/signature_values", "selector=sel; i=alice@example.com");
    TestServers.TXT.put("sel._domainkey.example.com", "v=DKIM1; g=alice; k=rsa; p=" + publicKey);
    assertEquals("pass", verify(sign(MESSAGE)));
    // i= may name a subdomain of d=
    setUpSigning("DKIM/signature_values", "selector=sel; i=alice@mail.example.com");
    assertEquals("pass", verify(sign(MESSAGE)));
    setUpSigning();
  }

  @Test
  public void signatureSyntaxRules() throws Throwable {
    String signed = sign(MESSAGE);
    assertEquals("fail - signature syntax error", verify(signed.replace("v=1;", "v=1; v=1;")));
    assertEquals("fail - signature missing required tag", verify(signed.replace(" s=sel;", "")));
    assertEquals("fail - From field not signed", verify(signed.replace("h=From:", "h=")));
    assertEquals("fail - signature syntax error", verify(signed.replace(" s=sel;", " i=example.com; s=sel;")));
    assertEquals("fail - signature syntax error", verify(signed.replace("d=example.com", "d=example..com")));
  }

  @Test
  public void bodyLengthTimestampAndExpiration() throws Throwable {
    setUpSigning("DKIM/signature_values", "use_body_length_tag=true,bodylength=5,use_timestamp_tag=true,"
        + "use_expiration_tag=true");
    String signed = sign(MESSAGE);
    assertTrue(signed, signed.contains(" l=5;") && signed.contains(" x=4102444800;"));
    // only the first 5 bytes of the body are signed
    assertEquals("pass", verify(signed.replace("Bob", "Eve")));
    assertEquals("fail - signature expired", verify(signed.replace("x=4102444800", "x=1000000000")));
    assertEquals("fail - signature expired", verify(signed.replaceAll(" t=\\d+;", "").replace("x=4102444800", "x=1000000000")));
    assertEquals("fail - signature syntax error", verify(signed.replace(" l=5;", " l=" + "1".repeat(77) + ";")));
    setUpSigning();
  }
}

/*
 * Runs the key generator's main entry point against a test configuration that sends its output to
 * a fresh temporary directory, then checks the two files it writes. The generate helper is shared
 * with other tests, which reuse its public key file, its private key file and the password. The
 * test reads the public key back as Base64 X.509 data and checks the PKCS#8 encryption algorithm.
 * It then decrypts the private key with the same password and signs and verifies three bytes to
 * show that the two keys belong together.
 */
package iaik.dkimproxy.keygen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import iaik.dkimproxy.config.TestConfig;
import iaik.pkcs.pkcs8.EncryptedPrivateKeyInfo;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.junit.Test;

public class RSAKeyGeneratorTest {

  /** Generates a key pair into temporary files, as configured, and returns them. */
  public static File[] generate(String password) throws Exception {
    File dir = java.nio.file.Files.createTempDirectory("keys").toFile();
    File pub = new File(dir, "public.txt");
    File priv = new File(dir, "private.der");
    TestConfig.load("keys", "key_length=1024,private_key_pwd=" + password,
        "keys_dest", "public_key_destination=" + pub + ",private_key_destination=" + priv);
    // main gets no arguments here, so all of its input comes from the configuration loaded just
    // above, and that load must come first.
    RSAKeyGenerator.main(new String[0]);
    return new File[] { pub, priv };
  }

  @Test
  public void writesDnsValueAndPasswordProtectedPrivateKey() throws Exception {
    File[] keys = generate("s3cret");
    PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
        new X509EncodedKeySpec(Base64.getDecoder().decode(TestConfig.read(keys[0]).trim())));

    // encrypted with triple DES, not with a 40 bit cipher
    assertEquals("PBEWithSHA1AndDESede",
        new javax.crypto.EncryptedPrivateKeyInfo(java.nio.file.Files.readAllBytes(keys[1].toPath())).getAlgName());
    EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(new FileInputStream(keys[1]));
    epki.decrypt("s3cret");

    Signature signer = Signature.getInstance("SHA256withRSA");
    // The decrypted key info serves directly as the signing key.
    signer.initSign(epki.getPrivateKeyInfo());
    signer.update(new byte[] { 1, 2, 3 });
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(pub);
    verifier.update(new byte[] { 1, 2, 3 });
    // A signature made with the decrypted private key verifies only under the matching public key,
    // which ties the two written files to one key pair.
    assertTrue(verifier.verify(signer.sign()));
  }
}

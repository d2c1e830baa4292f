/*
 * Stand-in for the maker's PKCS#8 class (not served by any registry): a private key encrypted with
 * a password, handing the work on to the JDK's javax.crypto.EncryptedPrivateKeyInfo and its PBE
 * ciphers.
 */
package iaik.pkcs.pkcs8;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class EncryptedPrivateKeyInfo {

  private static final int ITERATIONS = 2048;

  private PrivateKey privateKey;
  private javax.crypto.EncryptedPrivateKeyInfo encrypted;

  public EncryptedPrivateKeyInfo(PrivateKey privateKey) {
    this.privateKey = privateKey;
  }

  /**
   * Reads the DER encoding of an EncryptedPrivateKeyInfo.
   */
  public EncryptedPrivateKeyInfo(InputStream in) throws IOException, CodingException {
    byte[] der = in.readAllBytes();
    try {
      encrypted = new javax.crypto.EncryptedPrivateKeyInfo(der);
    } catch (IOException e) {
      throw new CodingException("Not an EncryptedPrivateKeyInfo: " + e.getMessage());
    }
  }

  public void encrypt(String password, AlgorithmID algorithm, SecureRandom random)
      throws GeneralSecurityException {
    if (random == null) {
      random = new SecureRandom();
    }
    byte[] salt = new byte[8];
    random.nextBytes(salt);
    Cipher cipher = Cipher.getInstance(algorithm.getJcaName());
    cipher.init(Cipher.ENCRYPT_MODE, passwordKey(password, algorithm.getJcaName()),
        new PBEParameterSpec(salt, ITERATIONS), random);
    byte[] data = cipher.doFinal(privateKey.getEncoded());
    encrypted = new javax.crypto.EncryptedPrivateKeyInfo(cipher.getParameters(), data);
  }

  public void decrypt(String password) throws GeneralSecurityException {
    String algorithm = encrypted.getAlgParameters().getAlgorithm();
    Cipher cipher = Cipher.getInstance(algorithm);
    cipher.init(Cipher.DECRYPT_MODE, passwordKey(password, algorithm), encrypted.getAlgParameters());
    // This stub always rebuilds the decrypted key with the RSA key factory, so a key of another
    // type fails here, unlike the library's class, which picks the key type from the decrypted
    // structure.
    privateKey = KeyFactory.getInstance("RSA").generatePrivate(encrypted.getKeySpec(cipher));
  }

  public PrivateKey getPrivateKeyInfo() {
    return privateKey;
  }

  public void writeTo(OutputStream out) throws IOException {
    out.write(encrypted.getEncoded());
  }

  private static SecretKey passwordKey(String password, String algorithm)
      throws GeneralSecurityException {
    return SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password.toCharArray()));
  }
}

/*
 * Generates an RSA key pair from the command line and writes both halves to paths taken from the
 * configuration. The key length, password and destinations all come from Configuration, so it must
 * be initialised before generateKeys runs. The public key is written as a base64 string of its
 * encoded form, and the private key as a password-encrypted PKCS#8 structure. Progress goes to
 * standard output, and each step ends with OK or FAILED.
 */
package iaik.dkimproxy.keygen;

import at.iaik.commons.jconfig.JConfigDefaultConfigurationException;
import at.iaik.commons.util.IOUtil;

import iaik.asn1.structures.AlgorithmID;
import iaik.dkimproxy.config.Configuration;
import iaik.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import iaik.utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

/**
 * <p>
 * The RSAKeyGenerator can be used to create RSA keypairs as we need them for
 * the DKIMProxy to work.
 * </p>
 * <p>
 * It creates a private and a public key.
 * </p>
 * <p>
 * The private key is stored in an EncryptedPrivateKeyInfo object and saved to
 * the configured private key destination.
 * </p>
 * <p>
 * The public key is stored as a base64 encoded String and saved to the
 * configured public key destination.
 * </p>
 * 
 */
public class RSAKeyGenerator {

  /**
   * The main method of the class.
   * 
   * @param args
   *          Parameters of the program (currently not in use)
   */
  public static void main(String[] args) {
    try {
      // Loads the settings that every later Configuration lookup in generateKeys relies on.
      Configuration.init();
    } catch (JConfigDefaultConfigurationException e) {
    }

    generateKeys();
  }

  // creates new keys
  private static void generateKeys() {
    // create RSA keypair
    System.out.print("Generating RSA keypair...");
    try {
      KeyPairGenerator key_gen = KeyPairGenerator.getInstance("RSA");
      // The bit length is parsed from the key_length property; a missing or non-numeric value
      // throws NumberFormatException, which none of the catch blocks here handles.
      key_gen.initialize(Integer.parseInt(Configuration.getKeysProperty("key_length")));
      KeyPair key_pair = key_gen.generateKeyPair();
      System.out.print("OK.\n");

      // save the public key into a file
      System.out.print("Saving public key...");
      PublicKey rsa_pub_key = key_pair.getPublic();
      // getEncoded on a public key yields its X.509 SubjectPublicKeyInfo bytes, which are written
      // out as base64 text.
      IOUtil.writeStringToFile(Util.toBase64String(rsa_pub_key.getEncoded()),
          Configuration.getKeysDestProperty("public_key_destination"));
      System.out.print("OK.\n");

      // save the private key into a file (encrypted with password)
      System.out.print("Saving private key...");
      EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(key_pair.getPrivate());
      String pwd = Configuration.getKeysProperty("private_key_pwd");
      // Encryption is set up on a clone, so the shared static AlgorithmID constant itself is never
      // handed to encrypt.
      AlgorithmID pbeAlg = (AlgorithmID) AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC.clone();

      try {
        epki.encrypt(pwd, pbeAlg, null);
      } catch (Exception e) {
        System.out.print("FAILED.\n");
        return;
      }

      try (FileOutputStream fos = new FileOutputStream(new File(Configuration.getKeysDestProperty("private_key_destination")))) {
        epki.writeTo(fos);
        System.out.print("OK.\n\n");

      } catch (FileNotFoundException e) {
        System.out.print("FAILED.\n");
      } catch (IOException e) {
        System.out.print("FAILED.\n");
      }

    } catch (NoSuchAlgorithmException e) {
      // Only the RSA KeyPairGenerator lookup can raise this exception.
      System.out.print("FAILED.\n");
    }
  }
}

/*
 * Stand-in for the maker's RSA key class (not served by any registry): an RSA public key built
 * from a decoded X.509 SubjectPublicKeyInfo by the JDK's key factory, and usable by the JDK's
 * Signature.
 */
package iaik.security.rsa;

import iaik.asn1.ASN1Object;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

public class RSAPublicKey implements java.security.interfaces.RSAPublicKey {
  private static final long serialVersionUID = 1L;

  private final java.security.interfaces.RSAPublicKey key;

  public RSAPublicKey(ASN1Object obj) throws InvalidKeyException {
    if (obj == null) {
      throw new InvalidKeyException("No key data");
    }
    try {
      key = (java.security.interfaces.RSAPublicKey) KeyFactory.getInstance("RSA")
          .generatePublic(new X509EncodedKeySpec(obj.toByteArray()));
    } catch (GeneralSecurityException e) {
      throw new InvalidKeyException("Not an RSA public key: " + e.getMessage());
    }
  }

  public BigInteger getModulus() {
    return key.getModulus();
  }

  public BigInteger getPublicExponent() {
    return key.getPublicExponent();
  }

  public String getAlgorithm() {
    return key.getAlgorithm();
  }

  public String getFormat() {
    return key.getFormat();
  }

  public byte[] getEncoded() {
    return key.getEncoded();
  }
}

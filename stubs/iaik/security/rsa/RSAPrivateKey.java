/*
 * Stand-in for the maker's RSA key class (not served by any registry): an RSA private key built
 * from a decoded PKCS#8 structure by the JDK's key factory, and usable by the JDK's Signature.
 */
package iaik.security.rsa;

import iaik.asn1.ASN1Object;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

public class RSAPrivateKey implements java.security.interfaces.RSAPrivateKey {
  private static final long serialVersionUID = 1L;

  private final java.security.interfaces.RSAPrivateKey key;

  public RSAPrivateKey(ASN1Object obj) throws InvalidKeyException {
    try {
      key = (java.security.interfaces.RSAPrivateKey) KeyFactory.getInstance("RSA")
          .generatePrivate(new PKCS8EncodedKeySpec(obj.toByteArray()));
    } catch (GeneralSecurityException e) {
      throw new InvalidKeyException("Not an RSA private key: " + e.getMessage());
    }
  }

  public BigInteger getModulus() {
    return key.getModulus();
  }

  public BigInteger getPrivateExponent() {
    return key.getPrivateExponent();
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

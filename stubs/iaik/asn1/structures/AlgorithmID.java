/*
 * Stand-in for the maker's algorithm identifier (not served by any registry): names a password
 * based encryption algorithm by its JCA name, which the JDK's providers implement.
 */
package iaik.asn1.structures;

public class AlgorithmID implements Cloneable {

  /** PKCS#12 password based encryption with SHA-1 and three key triple DES in CBC mode. */
  public static final AlgorithmID pbeWithSHAAnd3_KeyTripleDES_CBC = new AlgorithmID("PBEWithSHA1AndDESede");

  private final String jcaName;

  private AlgorithmID(String jcaName) {
    this.jcaName = jcaName;
  }

  public String getJcaName() {
    return jcaName;
  }

  public Object clone() {
    return new AlgorithmID(jcaName);
  }
}

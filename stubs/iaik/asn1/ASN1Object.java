/*
 * Stand-in for the maker's ASN.1 class (not served by any registry): one DER-encoded value, as
 * checked and built by DerCoder.decode.
 */
package iaik.asn1;

public class ASN1Object {

  private final byte[] encoding;

  ASN1Object(byte[] encoding) {
    this.encoding = encoding;
  }

  /**
   * Returns a copy of the DER encoding of this value.
   */
  public byte[] toByteArray() {
    return encoding.clone();
  }
}

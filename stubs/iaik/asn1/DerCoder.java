/*
 * Stand-in for the maker's DER coder (not served by any registry): checks that bytes hold exactly
 * one well-formed DER value, descending into constructed values, and wraps them in an ASN1Object.
 */
package iaik.asn1;

public class DerCoder {

  public static ASN1Object decode(byte[] der) throws CodingException {
    if (der == null || parse(der, 0, der.length) != der.length) {
      throw new CodingException("Not a single DER value");
    }
    return new ASN1Object(der.clone());
  }

  /**
   * Parses the value starting at pos and returns the position after it.
   */
  private static int parse(byte[] der, int pos, int end) throws CodingException {
    if (end - pos < 2) {
      throw new CodingException("DER value truncated");
    }
    int tag = der[pos++] & 0xFF;
    if ((tag & 0x1F) == 0x1F) {
      throw new CodingException("High tag numbers are not supported");
    }
    int length = der[pos++] & 0xFF;
    if (length > 0x80) {
      int count = length & 0x7F;
      if (count > 3 || end - pos < count) {
        throw new CodingException("Bad DER length");
      }
      length = 0;
      for (int i = 0; i < count; i++) {
        length = (length << 8) | (der[pos++] & 0xFF);
      }
    } else if (length == 0x80) {
      throw new CodingException("Indefinite length is not DER");
    }
    int valueEnd = pos + length;
    if (valueEnd > end) {
      throw new CodingException("DER value truncated");
    }
    if ((tag & 0x20) != 0) {
      while (pos < valueEnd) {
        pos = parse(der, pos, valueEnd);
      }
    }
    return valueEnd;
  }
}

/*
 * Stand-in for the maker's utility class (not served by any registry): base64 and hex helpers,
 * handing the work on to java.util.Base64.
 */
package iaik.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Util {

  public static String toBase64String(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }

  public static byte[] Base64Encode(byte[] data) {
    return Base64.getEncoder().encode(data);
  }

  /**
   * Decodes base64 text; white space is not allowed.
   */
  public static byte[] Base64Decode(byte[] data) throws Base64Exception {
    try {
      return Base64.getDecoder().decode(data);
    } catch (IllegalArgumentException e) {
      throw new Base64Exception(e.getMessage());
    }
  }

  /**
   * Decodes base64 text, skipping line breaks and other characters outside the alphabet.
   */
  public static byte[] decodeByteArray(String base64) {
    return Base64.getMimeDecoder().decode(base64.getBytes(StandardCharsets.ISO_8859_1));
  }

  /**
   * Returns the byte as two lower case hex digits.
   */
  public static String toString(byte b) {
    return String.format("%02x", b & 0xFF);
  }
}

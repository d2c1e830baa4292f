/*
 * Stand-in for the maker's exception (not served by any registry): thrown when base64 text cannot
 * be decoded.
 */
package iaik.utils;

public class Base64Exception extends Exception {
  private static final long serialVersionUID = 1L;

  public Base64Exception(String message) {
    super(message);
  }
}

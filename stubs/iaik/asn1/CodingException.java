/*
 * Stand-in for the maker's exception (not served by any registry): thrown when bytes are no valid
 * DER encoding.
 */
package iaik.asn1;

public class CodingException extends Exception {
  private static final long serialVersionUID = 1L;

  public CodingException(String message) {
    super(message);
  }
}

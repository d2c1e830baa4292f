/*
 * Stand-in for the maker's commons library (not served by any registry): reloading the
 * configuration failed.
 */
package at.iaik.commons.jconfig;

public class CannotResetException extends Exception {
  private static final long serialVersionUID = 1L;

  public CannotResetException(Throwable cause) {
    super(cause);
  }
}

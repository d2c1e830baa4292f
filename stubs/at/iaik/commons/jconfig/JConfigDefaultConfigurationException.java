/*
 * Stand-in for the maker's commons library (not served by any registry): the configuration could
 * not be loaded or is not valid.
 */
package at.iaik.commons.jconfig;

public class JConfigDefaultConfigurationException extends Exception {
  private static final long serialVersionUID = 1L;

  public JConfigDefaultConfigurationException(String message) {
    super(message);
  }

  public JConfigDefaultConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }
}

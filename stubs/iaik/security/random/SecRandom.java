/*
 * Stand-in for the maker's random source (not served by any registry): hands out the JDK's
 * SecureRandom.
 */
package iaik.security.random;

import java.security.SecureRandom;

public class SecRandom {

  private static final SecureRandom DEFAULT = new SecureRandom();

  public static SecureRandom getDefault() {
    return DEFAULT;
  }
}

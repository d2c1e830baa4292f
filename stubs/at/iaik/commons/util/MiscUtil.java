/*
 * Stand-in for the maker's commons library (not served by any registry): small string helper.
 */
package at.iaik.commons.util;

public class MiscUtil {

  public static boolean isEmpty(String s) {
    return s == null || s.trim().length() == 0;
  }
}

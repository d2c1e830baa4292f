/*
 * Stand-in for the maker's commons library (not served by any registry): the registry of
 * components to re-initialise after the configuration is reloaded. The program registers none, so
 * a reset has nothing to do.
 */
package at.iaik.commons.jconfig;

public class ResettableRegistry {

  public void reset() throws CannotResetException {
  }
}

/*
 * Stand-in for the maker's JCA provider (not served by any registry). Every algorithm the program
 * asks for (RSA keys and signatures, SHA digests, PBEWithSHA1AndDESede) is served by the JDK's
 * own providers, so adding this one has nothing left to register.
 */
package iaik.security.provider;

public class IAIK {

  public static void addAsProvider() {
    // the JDK's providers are installed already
  }
}

/*
 * Common checked base for the IMAP4 protocol errors; only the reason message is stored.
 */
package iaik.dkimproxy.exceptions;

/**
 * A protocol exception thrown while communicating with the server or client.
 */
public class IMAP4Exception extends Exception {
  static final long serialVersionUID = 1L;

  public IMAP4Exception(String reason) {
    super(reason);
  }

}

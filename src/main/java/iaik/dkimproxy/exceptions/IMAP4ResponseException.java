/*
 * Signals a malformed or unexpected server reply and keeps the reply text, which getResponse hands
 * back to the caller.
 */
package iaik.dkimproxy.exceptions;

/**
 * Thrown in case of an erroneous server reply.  Should not
 * occur (normally).
 */
public class IMAP4ResponseException extends IMAP4Exception {
  static final long serialVersionUID = 1L;
  String response_;

  public IMAP4ResponseException(String reason, String response) {
    super(reason);
    response_ = response;
  }

  public String getResponse() {
    return response_;
  }
}

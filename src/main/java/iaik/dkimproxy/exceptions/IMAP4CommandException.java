/*
 * Carries a failed server command's response text alongside the reason, so the client can be told
 * what the server answered; getResponse returns it unchanged.
 */
package iaik.dkimproxy.exceptions;

/**
 * Special exception to inform the client about an exception
 * while executing a command (at the server).
 */
public class IMAP4CommandException extends IMAP4Exception {
  static final long serialVersionUID = 1L;
  /**
   * The response belonging to the failed command.
   */
  String response_;

  public IMAP4CommandException(String reason, String response) {
    super(reason);
    response_ = response;
  }

  public String getResponse() {
    return response_;
  }
}

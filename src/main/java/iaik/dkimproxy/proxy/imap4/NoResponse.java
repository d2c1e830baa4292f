package iaik.dkimproxy.proxy.imap4;

import java.net.InetAddress;

/**
 * Represents an IMAP4 server NO response.
 * 
 */
public class NoResponse extends StatusResponse {

  /**
   * Creates an NO response to the specified command
   * and an explanatory text.
   * 
   * @param command the command to respond to
   * @param contents the response code
   */
  public NoResponse(Command command, String contents) {
   super(command.getTag(), NO, contents);
  }

  /**
   * The response ID.
   * 
   * @return the response ID
   */
  public int getResponseID() {
    return NO_ID;
  }

  public void process(InetAddress from) {

  }

}

/*
 * Checked exception for permanent failures, created with or without a message.
 */
package iaik.dkimproxy.exceptions;

public class PermfailException extends Exception {
  
  private static final long serialVersionUID = 1L;

  public PermfailException(String cause) {
    super(cause);
  }
  
  public PermfailException() {
    super();
  }
  
}

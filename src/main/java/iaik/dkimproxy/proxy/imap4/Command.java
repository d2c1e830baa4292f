/*
 * Reads one client command's tag and name from a line stream, upper-cases the name, maps it to a
 * numeric ID and wraps the result in an UnprocessedCommand. Subclasses supply the ID and whether
 * the command is allowed.
 */
package iaik.dkimproxy.proxy.imap4;

import iaik.dkimproxy.exceptions.IMAP4Exception;
import iaik.utils.LineInputStream;

import java.io.IOException;

public abstract class Command
  implements IMAP4Constants
{
  protected String tag_;
  
  
  public static Command create(LineInputStream command_stream)
    throws IMAP4Exception, IOException
  {
    Command command = null;
    
    IMAP4StreamTokenizer tokenizer = new IMAP4StreamTokenizer(command_stream);

    String tag = tokenizer.readTag();
    String name = tokenizer.readName().toUpperCase();
    
    int command_id = IMAP4.getNameID(name);
    switch (command_id)
    {
      // CAPABILITY, LOGOUT, NOOP, IDLE, CHECK, CLOSE, EXPUNGE and NAMESPACE take no arguments, so
      // no further read is made and the arguments stay empty.
      case CAPABILITY_ID:
      case LOGOUT_ID:
      case NOOP_ID:
      case IDLE_ID:
      case CHECK_ID:
      case CLOSE_ID:
      case EXPUNGE_ID:
      case NAMESPACE_ID:
        command =
          new UnprocessedCommand(tag, name, "");
        break;
        
      // FETCH reads the rest of its line just as unknown commands do.
      case FETCH_ID:
        String arguments = tokenizer.readRestOfLine();
        command = new UnprocessedCommand(tag, name, arguments);
        break;
        
      // Names missing from the table map to ID 0 and land here.
      default:
        arguments = tokenizer.readRestOfLine();
        command = new UnprocessedCommand(tag, name, arguments);
    }
    
    return command;
  }


  protected Command(String tag)
  {
    this.tag_ = tag;
  }


  public String getTag()
  {
    return this.tag_;
  }


  /**
   * The base form returns only the tag, and toString uses it.
   */
  public String getRawCommand()
  {
    return this.tag_;
  }


  public abstract int getCommandID();


  public abstract boolean isAllowed();


  public String toString()
  {
    return getClass().getName() + ": " + getRawCommand();
  }
}

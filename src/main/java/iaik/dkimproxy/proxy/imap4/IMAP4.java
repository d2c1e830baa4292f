/*
 * Static lookup and character-class helpers for IMAP: a table from command and response names to
 * numeric IDs, tests for the grammar's character classes, checks for tags and non-zero numbers,
 * and the parsing and building of {n} literal prefixes.
 */
package iaik.dkimproxy.proxy.imap4;

import java.util.Hashtable;

class IMAP4 
  implements IMAP4Constants
{

  /**
   * Keys are upper case, and Command.create upper-cases names before lookup.
   */
  protected static Hashtable<String, Integer> name_id_map_ =
    new Hashtable<String, Integer>(32);
  
  
  /**
   * The high bits of each ID mark its group: 256 for any state, 512 for not authenticated, 1024
   * for authenticated, 2048 for selected, 4096 and 8192 for responses, and 65536 for extensions.
   * The low bits number the entry within the group.
   */
  static
  {
    // Any State
    name_id_map_.put(CAPABILITY, CAPABILITY_ID);
    name_id_map_.put(LOGOUT, LOGOUT_ID);
    name_id_map_.put(NOOP, NOOP_ID);

    // Not Authenticated State
    name_id_map_.put(AUTHENTICATE, AUTHENTICATE_ID);
    name_id_map_.put(LOGIN, LOGIN_ID);

    // Authenticated State
    name_id_map_.put(SELECT, SELECT_ID);
    name_id_map_.put(EXAMINE, EXAMINE_ID);
    name_id_map_.put(CREATE, CREATE_ID);
    name_id_map_.put(DELETE, DELETE_ID);
    name_id_map_.put(RENAME, RENAME_ID);
    name_id_map_.put(SUBSCRIBE, SUBSCRIBE_ID);
    name_id_map_.put(UNSUBSCRIBE, UNSUBSCRIBE_ID);
    name_id_map_.put(LIST, LIST_ID);
    name_id_map_.put(LSUB, LSUB_ID);
    name_id_map_.put(STATUS, STATUS_ID);
    name_id_map_.put(APPEND, APPEND_ID);
    name_id_map_.put(IDLE, IDLE_ID);
    
    // Selected State
    name_id_map_.put(CHECK, CHECK_ID);
    name_id_map_.put(CLOSE, CLOSE_ID);
    name_id_map_.put(EXPUNGE, EXPUNGE_ID);
    name_id_map_.put(SEARCH, SEARCH_ID);
    name_id_map_.put(FETCH, FETCH_ID);
    name_id_map_.put(STORE, STORE_ID);
    name_id_map_.put(COPY, COPY_ID);
    name_id_map_.put(UID, UID_ID);

    // State independent Responses
    name_id_map_.put(PREAUTH, PREAUTH_ID);
    name_id_map_.put(BYE, BYE_ID);
    
    name_id_map_.put(OK, OK_ID);
    name_id_map_.put(NO, NO_ID);
    name_id_map_.put(BAD, BAD_ID);
    
    // Extensions
    name_id_map_.put(NAMESPACE, NAMESPACE_ID);
  }


  protected static int getNameID(String command)
  {
    Integer command_id = name_id_map_.get(command);

    // Unknown names yield 0, which no entry uses.
    return (command_id == null) ? UNKNOWN_ID : command_id.intValue();
  }


  protected static boolean isAtomChar(int ch)
  {
    // An atom char is any byte from 1 to 127 except '(', ')', '{', space, controls, '%', '*', '"'
    // and '\'.
    return (isChar(ch) & !isAtomSpecial(ch));
  }


  protected static boolean isAtomSpecial(int ch)
  {
    return (ch == '(') || (ch == ')') || (ch == '{') || (ch == SPACE) ||
      isCtl(ch) || isListWildcard(ch) || isQuotedSpecial(ch);
  }


  protected static boolean isChar(int ch)
  {
    // Any 7-bit character except NUL.
    return (ch >= 1) && (ch <= 127);
  }


  protected static boolean isCtl(int ch)
  {
    return (((ch >= 0) && (ch <= 31)) || (ch == 127));
  }


  protected static boolean isDigit(int ch)
  {
    return (ch >= '0') && (ch <= '9');
  }


  protected static boolean isDigitNZ(int ch)
  {
    return (ch >= '1') && (ch <= '9');
  }


  protected static boolean isListWildcard(int ch)
  {
    return (ch == '%') || (ch == '*');
  }


  protected static boolean isNZNumber(String str)
  {
    // Requires a first byte from '1' to '9' and only '0' to '9' after it, so "42" passes while
    // "042" and "" fail.
    boolean return_value = true;
    byte[] array = str.getBytes();
    if (array.length < 1) {
      return_value = false;
    } else {
      if (isDigitNZ(array[0])) {
        for (int i = 1; i < array.length; i++) {
          if (!isDigit(array[i])) {
            return_value = false;
            break;
          }
        }
        return return_value;
      }
      
      return_value = false;
    }

    return return_value;
  }


  protected static boolean isQuotedSpecial(int ch) {
    return (ch == '"') || (ch == '\\');
  }


  protected static boolean isSpace(int ch) {
    return ch == SPACE;
  }


  protected static boolean isTag(String str)
  {
    // A tag needs at least one atom char and no '+'. "a001" passes and "a+1" fails. Bytes
    // above 127 become negative and fail isChar.
    byte[] bytes = str.getBytes();
    if (bytes.length < 1) {
      return false;
    }
    for (int index = 0; index < bytes.length; index++)
    {
      if ((!isAtomChar(bytes[index])) || (bytes[index] == '+')) {
        return false;
      }
    }
    return true;
  }


  protected static int getLiteralStringLength(String string)
  {
    // Reads the count from a trailing {n}, so "A1 APPEND box {310}" gives 310. A line that does
    // not end in '}' gives -1, and a count that is not a number makes parseInt throw
    // NumberFormatException.
    if (!string.endsWith("}")) {
      return -1;
    }
    int prefix_start_position = string.lastIndexOf('{');
    
    if (prefix_start_position < 0) {
      return -1;
    }

    String octet_count_string = string.substring(prefix_start_position + 1, string.length() - 1);

    return Integer.parseInt(octet_count_string);
  }


  protected static int parseLiteralStringLength(String string)
  {
    // Unlike getLiteralStringLength, this takes the first '{' and the first '}' after it anywhere
    // in the string, so "x {5} y" gives 5.
    int open_bracket = string.indexOf('{');
    int close_bracket = string.indexOf('}', open_bracket);

    if ((open_bracket == -1) || (close_bracket == -1)) {
      return -1;
    }
    String octet_count_string = string.substring(open_bracket + 1, close_bracket);

    return Integer.parseInt(octet_count_string);
  }


  protected static String toLiteralString(byte[] bytes) {
    // n counts bytes, not characters. The bytes are then decoded with the platform default
    // charset.
    StringBuffer buffer = new StringBuffer();

    buffer.append('{');
    buffer.append(bytes.length);
    buffer.append('}');
    buffer.append(CRLF);

    buffer.append(new String(bytes));

    return buffer.toString();
  }
}

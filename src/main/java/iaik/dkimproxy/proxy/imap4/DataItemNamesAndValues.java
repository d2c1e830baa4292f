/*
 * Parses a parenthesised list of IMAP data item name/value pairs into an ordered table keyed by
 * upper-cased name, and writes it back in the same form. Values are kept as OutputBuffers, so
 * forward copies each one back as raw bytes. Callers may replace a value between parsing and
 * writeTo.
 */
package iaik.dkimproxy.proxy.imap4;

import iaik.dkimproxy.exceptions.IMAP4Exception;
import iaik.dkimproxy.proxy.helper.OrderedHashtable;
import iaik.dkimproxy.util.OutputBuffer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import org.apache.log4j.Logger;

class DataItemNamesAndValues
  extends OrderedHashtable
{
  public static final long serialVersionUID = 1L;
  private static final Logger log = Logger.getLogger(DataItemNamesAndValues.class);


  DataItemNamesAndValues(InputStream name_value_pairs_in)
    throws IMAP4Exception, IOException
  {
    IMAP4StreamTokenizer primary_tokenizer =
      new IMAP4StreamTokenizer(name_value_pairs_in);


    // The inner tokenizer sees only the bytes between '(' and ')'.
    IMAP4StreamTokenizer tokenizer =
      new IMAP4StreamTokenizer(primary_tokenizer.getEnclosedInputStream('(', 
          ')'));
    

    try
    {
      while (true)
      {
        String name = tokenizer.readToken();
        
        // A null name marks the end of the enclosed list.
        if (name == null) {
          break;
        }
        OutputBuffer value = tokenizer.readExtendedTokenAsStream();

        // Upper-casing lets lookups such as BODY[] match whatever case the server used.
        name = name.toUpperCase();

        put(name, value);
      }
    }
    catch (IOException ioex)
    {
      // A read failure inside the list is logged, not thrown, so the pairs parsed so far are kept.
      log.error("IOException", ioex);
    }
    

    // Consumes the rest of the line after the closing parenthesis.
    primary_tokenizer.readLine();
  }


  public void writeTo(OutputStream out)
    throws IOException
  {
    DataOutputStream data_out = new DataOutputStream(out);

    Enumeration names = keys();
    boolean first = true;

    data_out.write('(');
    
    while (names.hasMoreElements())
    {
      String name = (String)names.nextElement();

      OutputBuffer value = (OutputBuffer)get(name);

      if (first) {
        first = false;
      } else {
        // Pairs are separated by a single space, and so are each name and its value.
        data_out.write(IMAP4Constants.SPACE);
      }

      data_out.writeBytes(name);
      data_out.write(IMAP4Constants.SPACE);
      
      forward(value.getInputStream(), data_out);
    }


    data_out.write(')');
    
    data_out.flush();
  }


  protected void forward(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[4096];

    int length_read;
    
    while ((length_read = in.read(buffer)) >= 0)
    {
      out.write(buffer, 0, length_read);
    }
    
    // Closes the value's input stream after copying it.
    in.close();
  }
}

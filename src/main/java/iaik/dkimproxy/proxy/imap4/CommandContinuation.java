/*
 * Reads the data a client sends after a command line that ends in a literal marker. It takes
 * exactly the announced number of bytes, then the rest of the next line, and joins both into one
 * string.
 */
package iaik.dkimproxy.proxy.imap4;

import iaik.dkimproxy.exceptions.IMAP4Exception;
import iaik.utils.LineInputStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class CommandContinuation
{
  protected String data_;


  public static CommandContinuation create(String last_command_line, LineInputStream command_stream)
    throws IMAP4Exception, IOException
  {
    // For a line ending in {12} this gives 12. A line without a trailing brace gives -1, which
    // skips the literal read.
    int data_length = IMAP4.getLiteralStringLength(last_command_line);

    StringBuffer data_buffer = new StringBuffer();

    if (data_length >= 0)
    {
      byte[] chunk = new byte[4096];
      ByteArrayOutputStream raw_data =
        new ByteArrayOutputStream(Math.min(data_length, chunk.length));

      int bytes_read = 0;

      // Reads chunks of up to 4096 bytes and never reads past the announced count, so bytes after
      // the literal stay in the stream. An early end of stream throws EOFException.
      while (bytes_read < data_length) {
        int count = command_stream.read(chunk, 0, Math.min(chunk.length, data_length - bytes_read));
        if (count < 0) {
          throw new EOFException("Unexpected end of stream while reading literal");
        }
        raw_data.write(chunk, 0, count);
        bytes_read += count;
      }
      data_buffer.append(new String(raw_data.toByteArray()));
    }
    
    IMAP4StreamTokenizer tokenizer =
      new IMAP4StreamTokenizer(command_stream);

    // The line after the literal is appended with no separator.
    data_buffer.append(tokenizer.readLine());

    return new CommandContinuation(data_buffer.toString());
  }


  private CommandContinuation(String data) {
    this.data_ = data;
  }


  public String getData() {
    return this.data_;
  }
}

/*
 * Holds a server FETCH response. When the response carries the whole message, it runs DKIM
 * verification and puts the verifier's output in place of the original literal. The constructor
 * parses the attribute list. process must run before writeTo for the verified body to be sent.
 * writeTo then emits tag, sequence number, FETCH and the attribute list, ended by NEWLINE.
 */
package iaik.dkimproxy.proxy.imap4;

import iaik.dkimproxy.exceptions.IMAP4Exception;
import iaik.dkimproxy.util.AppsUtils;
import iaik.dkimproxy.util.OutputBuffer;
import iaik.utils.LineInputStream;
import iaik.utils.LineOutputStream;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import org.apache.log4j.Logger;

public class FetchResponse
  extends Response
{
  private static final Logger log = Logger.getLogger(FetchResponse.class);
  
  /**
   * Item names whose value is the complete message. BODY[] is checked first, so it wins if both
   * appear.
   */
  protected static final String[] ENTIRE_BODY_DATA_NAMES_ =
    {
      "BODY[]", "RFC822"
    };
  
  
  protected String message_sequence_number_;
  
  protected DataItemNamesAndValues msg_atts_;

  
  protected FetchResponse(String tag, String nz_number, InputStream msg_att_in)
    throws IMAP4Exception, IOException
  {
    super(tag);
    log.debug("Creating FetchResponse Object...");
    this.message_sequence_number_ = nz_number;
    
    this.msg_atts_ = new DataItemNamesAndValues(msg_att_in);
  }


  public void writeTo(OutputStream out)
    throws IOException
  {
    DataOutputStream data_out = new DataOutputStream(out);

    data_out.writeBytes(this.tag_);
    data_out.writeByte(SPACE);
    data_out.writeBytes(this.message_sequence_number_);
    data_out.writeByte(SPACE);
    data_out.writeBytes(FETCH);
    data_out.writeByte(SPACE);

    this.msg_atts_.writeTo(data_out);
    
    data_out.writeBytes(NEWLINE);
    data_out.flush();
  }


  public int getResponseID()
  {
    return FETCH_ID;
  }


  public void process(InetAddress server_address)
  {
    OutputBuffer message_body_literal = null;
    String entire_body_data_name = null;
    
    for (int i = 0; i < ENTIRE_BODY_DATA_NAMES_.length; i++)
    {
      message_body_literal =
        (OutputBuffer)this.msg_atts_.get(ENTIRE_BODY_DATA_NAMES_[i]);

      if (message_body_literal != null)
      {
        entire_body_data_name = ENTIRE_BODY_DATA_NAMES_[i];
        break; }
    }
    // The verifier output buffer starts at 4096 bytes and is given 524288 as its maximum along
    // with a new temp file.
    int maxSize = 524288;
    int initSize = 4096;
    
    // If neither item is present, the response is left unchanged.
    if (message_body_literal != null)
    {
      CountingOutputBuffer message_buffer =
        new CountingOutputBuffer(initSize, maxSize, AppsUtils.newTempFile());


      InputStream message_body_in = null;
      try
      {
        // The stored value still begins with its {n} prefix, so it is re-read as a literal to get
        // the bare message bytes.
        IMAP4StreamTokenizer tokenizer = new IMAP4StreamTokenizer(message_body_literal.getInputStream());
        message_body_in = tokenizer.getLiteralAsInputStream();
      }
      catch (IOException e)
      {
        log.error("IO Error.", e);
      }
      catch (IMAP4Exception ex) {
        log.error(ex);
      }
      
      BufferedInputStream buffered_in = new BufferedInputStream(message_body_in);

      LineInputStream line_in = new LineInputStream(buffered_in);


      IMAP4DKIMVerifyer verifyer = new IMAP4DKIMVerifyer();
      try
      {
        log.debug("Start DKIM Verification...");
        // The verifier reads the message line by line and writes its result into message_buffer,
        // whose length then sets the new literal's count.
        verifyer.verifyMessage(line_in, new LineOutputStream(message_buffer), server_address);

        message_buffer.flush();
        
        OutputBuffer processed_message = toLiteral(message_buffer);
        try {
          message_buffer.getInputStream().close(); } catch (Throwable thr) {}
        
        
        // The rebuilt literal replaces the original under the same item name, so writeTo emits the
        // verified message.
        this.msg_atts_.put(entire_body_data_name, processed_message);
        // the replaced literal is not written any more: its stream removes its temp file
        message_body_literal.getInputStream().close();

      }
      catch (Throwable throwable)
      {
        // Any failure leaves the original literal in place, and the message is forwarded
        // unverified.
        log.error("An error occured. Message could not be verified.");

      }
      finally
      {
        if (message_buffer != null) {
          try {
            message_buffer.close();
            message_buffer.getInputStream().close();
          } catch (Throwable thr) {}
        }
      }
    }
  }


  /**
   * Builds a new literal: a {n} prefix plus CRLF, where n is message_buffer's length, followed by
   * that buffer's content. For a 1200-byte message the prefix is {1200} then CRLF.
   */
  protected OutputBuffer toLiteral(CountingOutputBuffer message_buffer) throws IOException
  {
    int maxSize = 524288;
    int initSize = 4096;
    
    InputStream in = null;
    StringBuffer literal_leadin = new StringBuffer();

    literal_leadin.append('{');
    literal_leadin.append(message_buffer.length());
    literal_leadin.append('}');
    literal_leadin.append(CRLF);


    OutputBuffer literal_buffer =
      new OutputBuffer(initSize, maxSize, AppsUtils.newTempFile());
    
    
    literal_buffer.write(literal_leadin.toString().getBytes());
    
    
    try {
      byte[] buffer2 = new byte[4096];
      
      in = message_buffer.getInputStream();

      int length_read;
      while ((length_read = in.read(buffer2)) != -1)
      {
        literal_buffer.write(buffer2, 0, length_read);
      }

    }
    catch (IOException ioex) {
      ioex.printStackTrace();
    } finally {
      if (in != null) {
        try {
          in.close();
        }
        catch (IOException ioex) {}
      }
    }

    literal_buffer.flush();
    // Flushed and closed before it is returned as the new item value.
    literal_buffer.close();

    return literal_buffer;
  }


  
  /**
   * Copies every byte but closes neither stream, unlike the forward in DataItemNamesAndValues.
   */
  protected void forward(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[4096];

    int length_read;
    while ((length_read = in.read(buffer)) != -1)
    {
      out.write(buffer, 0, length_read);
    }
  }
}

package iaik.dkimproxy.proxy.imap4;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * The <code>StatusResponse</code> class extends <code>Response</code>. It is
 * used to hold status information such as IMAP4 <code>OK</code> and <code>
 * BAD</code> responses.
 *
 */
public class StatusResponse extends Response
{
    /** The response name. */
    protected String name_;

    /** The response code. */
    protected String response_code_;



    protected StatusResponse(String tag, String name, String response_code)
    {
        super(tag);
        this.name_ = name;
        this.response_code_ = response_code;
    }



    public String getName()
    {
        return name_;
    }


    public String getRawResponse()
    {
        return tag_ + SPACE_STRING + name_ + SPACE_STRING + response_code_;
    }


    public void writeTo(OutputStream out) throws IOException
    {
        DataOutputStream data_out = new DataOutputStream(out);

        data_out.writeBytes(tag_);
        data_out.writeByte(' ');
        data_out.writeBytes(name_);
        data_out.writeByte(' ');
        data_out.writeBytes(response_code_);
        data_out.writeBytes(NEWLINE);
        data_out.flush();
    }


    public int getResponseID()
    {
        return IMAP4.getNameID(name_);
    }


    public void process(InetAddress from)
    {
    }
}

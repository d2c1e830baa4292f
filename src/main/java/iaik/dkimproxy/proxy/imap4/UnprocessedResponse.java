package iaik.dkimproxy.proxy.imap4;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * The <code>UnprocessedResponse</code> class extends <code>Response</code>. It
 * is used to hold unknown responses.
 *
 */
public class UnprocessedResponse extends Response
{
    /**
     * The <code>InputStream</code> which is to be read to write the contents of
     * this response.
     */
    protected InputStream contents_stream_;



    protected UnprocessedResponse(String tag, InputStream contents_stream)
    {
        super(tag);
        this.contents_stream_ = contents_stream;
    }


    public void writeTo(OutputStream out) throws IOException
    {
        DataOutputStream data_out = new DataOutputStream(out);
        byte[] buffer = new byte[4096];
        int length_read;

        data_out.writeBytes(tag_);
        data_out.writeByte(' ');

        while ((length_read = contents_stream_.read(buffer)) != -1) {
            data_out.write(buffer, 0, length_read);
        }

        data_out.writeBytes(NEWLINE);
        data_out.flush();
        contents_stream_.close();
    }


    public int getResponseID()
    {
        return UNKNOWN_ID;
    }


    public void process(InetAddress from)
    {
    }
}

package iaik.dkimproxy.proxy.imap4;

import iaik.dkimproxy.exceptions.IMAP4Exception;
import iaik.dkimproxy.util.OutputBuffer;
import iaik.utils.LineInputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;

import org.apache.log4j.Logger;

/**
 * Represents an IMAP4 server response.
 * 
 */
public abstract class Response implements IMAP4Constants {

    /**
     * The tag of this response.
     */
    protected String tag_;

    private final static Logger log = Logger.getLogger(Response.class);

    /**
     * Creates a Response object from the given server response stream.
     * 
     * @param response_stream the stream to read the server response from
     * @return the Response object
     * @throws IMAP4Exception
     * @throws IOException
     */
    public static Response create(LineInputStream response_stream) throws IMAP4Exception, IOException {
	log.debug("Creating Server Response...");
	Response new_response = null;
	log.debug("Creating markable Inputstream");

	MarkableInputStream markable_in = new MarkableInputStream(response_stream);
	log.debug("Creating IMAP4StreamTokenizer");

	IMAP4StreamTokenizer tokenizer = new IMAP4StreamTokenizer(markable_in);
	log.debug("read tag:");
	String tag = tokenizer.readTag();
	log.debug("reading tag finished");

	markable_in.mark(1000);

	if (tag.equals("*")) {
	    String name = tokenizer.readName().toUpperCase();

	    if (IMAP4.isNZNumber(name)) {
		String real_name = tokenizer.readName().toUpperCase();
		if (real_name.equals(FETCH)) {
		    new_response = new FetchResponse(tag, name, response_stream);
		} else {
		    // encountered unprocessed response
		    // TODO: log unprocessed response
		    markable_in.reset();

		    OutputBuffer unprocessed_response = tokenizer.readRemainderWithLiteralsAsStream();
		    new_response = new UnprocessedResponse(tag, unprocessed_response.getInputStream());
		}
	    } else {
		int name_id = IMAP4.getNameID(name);
		switch (name_id) {
		case PREAUTH_ID:
		case BYE_ID:
		case OK_ID:
		case NO_ID:
		case BAD_ID:
		    String response_code = tokenizer.readRemainderWithLiterals();
		    new_response = new StatusResponse(tag, name, response_code);
		    break;
		default:
		    // encountered unprocessed response
		    // TODO: log unprocessed response
		    markable_in.reset();
		    OutputBuffer unprocessed_response = tokenizer.readRemainderWithLiteralsAsStream();
		    new_response = new UnprocessedResponse(tag, unprocessed_response.getInputStream());
		}
	    }

	} else {
	    log.debug("handling response...");
	    // encountered unprocessed response
	    // TODO: log unprocessed response
	    markable_in.reset();
	    OutputBuffer unprocessed_response = tokenizer.readRemainderWithLiteralsAsStream();
	    new_response = new UnprocessedResponse(tag, unprocessed_response.getInputStream());
	}
	return new_response;
    }


    /**
     * Creates a new response.
     * 
     * @param tag the tag value of this response
     */
    protected Response(String tag) {
	tag_ = tag;
    }


    /**
     * Checks if this response is untagged.
     * 
     * @return Whether this response is untagged.
     */
    public boolean isUntagged() {
	return tag_.equals("*");
    }


    /**
     * Checks if this response is a continuation request.
     * 
     * @return Whether this response is a continuation request.
     */
     public boolean isContinuationRequest() {
	return tag_.equals("+");
    }


    /**
     * Returns this response's tag.
     * 
     * @return the tag
     */
    public String getTag() {
	return tag_;
    }


    /**
     * Returns the response string as specified by the IMAP4 server.
     * 
     * @return the response string
     */
    public String getRawResponse() {
	return tag_;
    }


    /**
     * Writes this response to the given stream.
     * 
     * @param out the OutputStream to write to
     * @throws IOException if any I/O error occurs
     */
    public void writeTo(OutputStream out) throws IOException {
	DataOutputStream data_out = new DataOutputStream(out);
	data_out.writeBytes(tag_);
	data_out.writeBytes(NEWLINE);
	data_out.flush();
    }


    /**
     * @return a string representation of this object.
     */
    public String toString() {
	return getClass().getName() + ": " + getRawResponse();
    }


    /**
     * This method can be used for fast access to this response's ID. The IDs are defined in
     * <code>IMAP4Constants</code>.
     * 
     * @return the ID of this response
     * @see IMAP4Constants
     */
    public abstract int getResponseID();


    /**
     * This method enables a response to process itself whenever it is received.
     * 
     * @param from the IP-adress of the server that sent this response
     */
    public abstract void process(InetAddress from);

}

/*
 * Shared names and numeric IDs for IMAP4 commands and responses, declared as an interface so
 * implementing classes such as IMAP4Connection can use them unqualified. Each command or response
 * word is paired with an int ID that code switches on, and the character constants give the CRLF
 * line terminator.
 */
package iaik.dkimproxy.proxy.imap4;

public interface IMAP4Constants
{
	/** SPACE. */
	public static final char SPACE = ' ';
	/** CR. */
	public static final char CR = '\r';
	/** LF. */
	public static final char LF = '\n';
	/** CR+LF. */
	public static final char[] CRLF = { CR, LF };
	/** { " " }. */
	public final static String SPACE_STRING = new String(new char[] { SPACE });
	/** CR+LF. */
	public final static String NEWLINE = new String(IMAP4Constants.CRLF);
	/** Unknown command. */
	public static final String UNKNOWN = null;
	/**
	 * ID 0 is distinct from every command and response ID, so an unrecognized word falls to the
	 * default branch of a switch on IDs.
	 */
	public static final int UNKNOWN_ID = 0;
	/** Commands. */
	public static final String CAPABILITY = "CAPABILITY";
	/**
	 * The high byte of each command ID groups the commands by the connection state RFC 3501 lists
	 * them under: 0x01 for any state, 0x02 for not authenticated, 0x04 for authenticated and 0x08
	 * for selected. The low byte numbers the commands within each group.
	 */
	public static final int CAPABILITY_ID = 0x0101;
	public static final String LOGOUT = "LOGOUT";
	public static final int LOGOUT_ID = 0x0102;
	public static final String NOOP = "NOOP";
	public static final int NOOP_ID = 0x0103;
	public static final String AUTHENTICATE = "AUTHENTICATE";
	public static final int AUTHENTICATE_ID = 0x0201;
	public static final String LOGIN = "LOGIN";
	public static final int LOGIN_ID = 0x0202;
	public static final String SELECT = "SELECT";
	public static final int SELECT_ID = 0x0401;
	public static final String EXAMINE = "EXAMINE";
	public static final int EXAMINE_ID = 0x0402;
	public static final String CREATE = "CREATE";
	public static final int CREATE_ID = 0x0403;
	public static final String DELETE = "DELETE";
	public static final int DELETE_ID = 0x0404;
	public static final String RENAME = "RENAME";
	public static final int RENAME_ID = 0x0405;
	public static final String SUBSCRIBE = "SUBSCRIBE";
	public static final int SUBSCRIBE_ID = 0x0406;
	public static final String UNSUBSCRIBE = "UNSUBSCRIBE";
	public static final int UNSUBSCRIBE_ID = 0x0407;
	public static final String LIST = "LIST";
	public static final int LIST_ID = 0x0408;
	public static final String LSUB = "LSUB";
	public static final int LSUB_ID = 0x0409;
	public static final String STATUS = "STATUS";
	public static final int STATUS_ID = 0x040a;
	public static final String APPEND = "APPEND";
	public static final int APPEND_ID = 0x040b;
	public static final String IDLE = "IDLE";
	public static final int IDLE_ID = 0x040c;
	public static final String CHECK = "CHECK";
	public static final int CHECK_ID = 0x0801;
	public static final String CLOSE = "CLOSE";
	public static final int CLOSE_ID = 0x0802;
	public static final String EXPUNGE = "EXPUNGE";
	public static final int EXPUNGE_ID = 0x0803;
	public static final String SEARCH = "SEARCH";
	public static final int SEARCH_ID = 0x0804;
	public static final String FETCH = "FETCH";
	public static final int FETCH_ID = 0x0805;
	public static final String STORE = "STORE";
	public static final int STORE_ID = 0x0806;
	public static final String COPY = "COPY";
	public static final int COPY_ID = 0x0807;
	public static final String UID = "UID";
	public static final int UID_ID = 0x0808;
	/** Responses. */
	public static final String PREAUTH = "PREAUTH";
	/**
	 * Response IDs use their own ranges: 0x10xx for PREAUTH and BYE, which RFC 3501 only sends
	 * untagged, and 0x20xx for OK, NO and BAD, which may be tagged or untagged.
	 */
	public static final int PREAUTH_ID = 0x1001;
	public static final String BYE = "BYE";
	public static final int BYE_ID = 0x1002;
	public static final String OK = "OK";
	public static final int OK_ID = 0x2001;
	public static final String NO = "NO";
	public static final int NO_ID = 0x2002;
	public static final String BAD = "BAD";
	public static final int BAD_ID = 0x2003;
    /** Extended commands. */
    public static final String NAMESPACE = "NAMESPACE";
    /**
     * At 0x10001 this ID exceeds 16 bits, so it cannot clash with the two-byte command IDs or with
     * the response IDs.
     */
    public static final int NAMESPACE_ID = 0x10001;
}

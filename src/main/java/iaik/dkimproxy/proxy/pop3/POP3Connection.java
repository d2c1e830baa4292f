package iaik.dkimproxy.proxy.pop3;

import iaik.dkimproxy.config.Configuration;
import iaik.dkimproxy.proxy.Connection;
import iaik.dkimproxy.proxy.helper.MailInputStream;
import iaik.dkimproxy.proxy.helper.MailOutputStream;
import iaik.dkimproxy.util.AppsUtils;
import iaik.utils.LineInputStream;
import iaik.utils.LineOutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Handles a single client connection of the POP3 proxy and verifies the DKIM
 * signatures of retrieved messages.
 */
public class POP3Connection extends Connection
{
	private static final Logger log = Logger.getLogger(POP3Connection.class);

	/** This is the constant POP3 APOP. */
	private static final String POP3_APOP = "apop";

	/** This is the constant POP3 DELE. */
	private static final String POP3_DELE = "dele";

	/** This is the constant POP3 LIST. */
	private static final String POP3_LIST = "list";

	/** This is the constant POP3 NOOP. */
	private static final String POP3_NOOP = "noop";

	/** This is the constant POP3 PASS. */
	private static final String POP3_PASS = "pass";

	/** This is the constant POP3 QUIT. */
	private static final String POP3_QUIT = "quit";

	/** This is the constant POP3 RETR. */
	private static final String POP3_RETR = "retr";

	/** This is the constant POP3 RSET. */
	private static final String POP3_RSET = "rset";

	/** This is the constant POP3 STAT. */
	private static final String POP3_STAT = "stat";

	/** This is the constant POP3 TOP. */
	private static final String POP3_TOP = "top";

	/** This is the constant POP3 UIDL. */
	private static final String POP3_UIDL = "uidl";

	/** This is the constant POP3 USER. */
	private static final String POP3_USER = "user";

	/** This is the constant POP3 LAST. */
	private static final String POP3_LAST = "last";

	/** This is the constant POP3 AUTH. */
	private static final String POP3_AUTH = "auth";

	/** This is the constant POP3 XSENDER. */
	private static final String POP3_XSENDER = "xsender";

	/**
	 * Creates a new <code>POP3Connection</code>
	 * 
	 * @param dataSocket
	 *            the accepted client socket
	 * @param popServer
	 *            the POP3 server to connect to
	 * @param popPort
	 *            the port of the POP3 server
	 */
	POP3Connection(Socket dataSocket, String popServer, int popPort)
	{
		super(dataSocket, popServer, popPort, PROTOCOL_POP3);
	}

	/**
	 * Handle the incoming connection.
	 */
	public void handleConnection()
	{
		long conStart = System.currentTimeMillis();
		String line;

		if (!initOk)
		{
			return;
		}

		try
		{
			// Read POP3 greeting
			line = server_in.readLine();

			if ((line == null) || !line.startsWith("+OK"))
			{
				log.error("Error talking to POP3 server, it responded: " + line);
				client_out
						.println("-ERR DKIM-Proxy: Invalid response from POP3 server, closing connection");
				client_out.flush();
				closeSockets();

				return;
			}

			// Write reply greeting to POP3 client
			client_out.println(line + " (via "
					+ Configuration.getAppInfoProperty("name") + " "
					+ Configuration.getAppInfoProperty("version") + ")");
			client_out.flush();

			// Start reading client commands
			while ((line = client_in.readLine()) != null)
			{
				String cmd, args;

				if (line.toLowerCase().startsWith("pass"))
				{
					log.debug("PASS ********");
				}

				// Extract the command
				int pos;

				if ((pos = line.indexOf(' ')) < 0)
				{
					cmd = line.toLowerCase();
					args = "";
				}
				else
				{
					cmd = line.substring(0, pos).toLowerCase();
					args = line.substring(pos + 1).trim();
				}

				if (cmd.equals(POP3_RETR))
				{
					server_out.println(line);
					server_out.flush();
					line = copyLine();

					if (line.startsWith("+OK"))
					{
						POP3DKIMVerifyer verifyer = new POP3DKIMVerifyer();

						log.debug("start verification process...");

						// copy message using MailInputStream
						verifyer.verifyMessage(new MailInputStream(server_in),
								new MailOutputStream(client_out),
								serverAddress);

						verifyer.printEndDelimiter(client_out);
						client_out.flush();
						log.debug("verification finished.");
					}
					else
					{
						log.error("Warning: POP3 server error retrieving message:");
						log.error(line);
					}
				}
				else if (cmd.equals(POP3_QUIT) || cmd.equals(POP3_APOP)
						|| cmd.equals(POP3_STAT) || cmd.equals(POP3_DELE)
						|| cmd.equals(POP3_NOOP) || cmd.equals(POP3_RSET)
						|| cmd.equals(POP3_USER) || cmd.equals(POP3_LAST)
						|| cmd.equals(POP3_PASS))
				{
					// Echo the command, then echo the single line response
					server_out.println(line);
					server_out.flush();
					copyLine();

					if (cmd.equals(POP3_QUIT))
					{
						break;
					}
				}
				else if (cmd.equals(POP3_LIST) || cmd.equals(POP3_TOP)
						|| cmd.equals(POP3_UIDL))
				{
					// Echo the command, then echo a multi-line response
					server_out.println(line);
					server_out.flush();

					if ((args.length() == 0) || cmd.equals(POP3_TOP))
					{
						copyLines();
					}
					else
					{
						copyLine();
					}
				}
				else if ((cmd.length() == 0) || cmd.equals(POP3_AUTH)
						|| cmd.equals(POP3_XSENDER))
				{
					// Just respond with error message
					client_out.println("-ERR illegal command");
					client_out.flush();
				}
				else
				{
					log.warn("Warning: unimplemented POP3 command: " + line);
					client_out.println("-ERR illegal command");
					client_out.flush();
				}
			}
		}
		catch (IOException ioe)
		{
			log.error("Communications Error in POP3Connection:", ioe);
			ioe.printStackTrace();
		}
		catch (Throwable e)
		{
			log.error("Unexpected Internal Error in POP3Connection:", e);

			try
			{
				client_out.println("-ERR SMimeMapper Internal Error: " + e);
				client_out.flush();
			}
			catch (IOException ioe2)
			{
			}
		}

		long conEnd = System.currentTimeMillis();
		double time = (conEnd - conStart) / 1000d;

		log.debug("Connection finished after " + time + " seconds.");
		closeSockets();
	}

	/**
	 * Copy a single line.
	 * 
	 * @return the copied line
	 * 
	 * @throws IOException
	 *             if reading or writing fails or the server closes the
	 *             connection
	 */
	private String copyLine() throws IOException
	{
		String line = server_in.readLine();

		if (line == null)
		{
			log.debug("EOF!");
		}

		if (line == null)
		{
			throw new EOFException("Unexpected EOF reading POP3 response");
		}

		client_out.println(line);
		client_out.flush();

		return line;
	}

	protected LineInputStream getMailInputStream(LineInputStream inStream)
	{
		return new MailInputStream(inStream);
	}

	protected void copyMailData(InputStream inStream, LineOutputStream outStream)
			throws IOException
	{
		AppsUtils.copyStream(inStream, outStream);
	}

	protected void printEndDelimiter(LineOutputStream outStream)
			throws IOException
	{
		outStream.println(".");
	}

	/**
	 * Read the full multi-line response, copying each continuation line.
	 * 
	 * @return the first line of the response
	 * 
	 * @throws IOException
	 *             if reading or writing fails or the server closes the
	 *             connection
	 */
	private String copyLines() throws IOException
	{
		String line;
		String firstLine = null;

		while ((line = server_in.readLine()) != null)
		{
			if (firstLine == null)
			{
				firstLine = line;
			}

			client_out.println(line);

			// only the first line of a response is its status
			if (line.equals(".") || (line == firstLine && line.toUpperCase().startsWith("-ERR")))
			{
				break;
			}
		}

		if (line == null)
		{
			throw new EOFException("Unexpected EOF reading POP3 response");
		}

		client_out.flush();

		return firstLine;
	}
}

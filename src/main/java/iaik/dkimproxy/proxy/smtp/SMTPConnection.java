package iaik.dkimproxy.proxy.smtp;

import iaik.dkimproxy.config.Configuration;
import iaik.dkimproxy.dkim.DKIMSignator;
import iaik.dkimproxy.proxy.Connection;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

public class SMTPConnection extends Connection {

	private static final Logger log = Logger.getLogger(SMTPConnection.class);

	// SMTP commands (in lower case) that this class looks for in the incoming
	// SMTP stream
	private static final String SMTP_HELO = "helo";
	private static final String SMTP_EHLO = "ehlo";
	private static final String SMTP_MAIL = "mail"; // SMTP_MAIL2 MUST follow!
	private static final String SMTP_MAIL2 = "from:";
	private static final String SMTP_RCPT = "rcpt"; // SMTP_RCPT2 MUST follow!
	private static final String SMTP_RCPT2 = "to:";
	private static final String SMTP_DATA = "data";
	private static final String SMTP_NOOP = "noop";
	private static final String SMTP_RSET = "rset";
	private static final String SMTP_VRFY = "vrfy";
	private static final String SMTP_EXPN = "expn";
	private static final String SMTP_HELP = "help";
	private static final String SMTP_QUIT = "quit";
	private static final String SMTP_AUTH = "auth";

	SMTPConnection(Socket clientSocket, String connectServer, int connectPort) {
		super(clientSocket, connectServer, connectPort, PROTOCOL_SMTP);
	}

	/**
	 * The main control protocol run for an SMTP mail transaction. This walks
	 * through a list of commands until the QUIT command is found, after which
	 * the connection is terminated. The commands this function pays attention
	 * to are MAIL, RCPT, DATA (if the server responds to "DATA" with "354...",
	 * the message is handed to the DKIM signer), RSET and QUIT. The other
	 * known commands are passed through to the server.
	 */
	void handleConnection() {

		String line;

		log.debug(Thread.currentThread().getName() + ": "
				+ "Handling connection...");

		// To measure the time for a connection:
		long connectionStart = System.currentTimeMillis();

		if (!initOk) {
			log.debug(Thread.currentThread().getName() + ": "
					+ "initOk == false - returning...");
			return;
		}

		String response = null;

		try {

			//
			// Talk to the server
			//

			line = server_in.readLine();

			if (line == null || !line.startsWith("220")) {
				log
						.error("Error talking to SMTP server, it responded: "
								+ line);
				client_out
						.println("421 DKIM-Proxy: Invalid response from SMTP server, closing connection");
				client_out.flush();
				closeSockets();
				return;
			}

			// send the greeting back to the client, with the program name and
			// version appended to it

			client_out.println(line + " (via "
					+ Configuration.getAppInfoProperty("name") + " "
					+ Configuration.getAppInfoProperty("version") + ")");

			// The Server Response may extend on multiple lines (i.e., 4th char
			// is '-')...

			if (line.length() >= 4 && line.charAt(3) == '-') {
				copyResponse();
			} // if

			client_out.flush();

			//
			// Main loop
			//

			while ((line = client_in.readLine()) != null) { // loop until we
				// receive null or break

				//
				// Ok, we have a line of a command from the client to the server
				//

				int pos = line.indexOf(' ');
				String command;
				String argument;

				if (pos < 0) {
					command = line.toLowerCase();
					argument = "";
				} else {
					command = line.substring(0, pos).toLowerCase();
					argument = line.substring(pos + 1).trim();
				}// if

				if (command.equals(SMTP_MAIL)
						&& argument.toLowerCase().startsWith(SMTP_MAIL2)) { // MAIL FROM

					server_out.println(line);
					server_out.flush();
					if (!copyResponse().startsWith("250")) {
						log.error("SMTP server error during MAIL FROM: - Sent command: "
								+ line);
					}

				} else if (command.equals(SMTP_RCPT)
						&& argument.toLowerCase().startsWith(SMTP_RCPT2)) { // RCPT TO

					argument = argument.substring(SMTP_RCPT2.length()).trim();
					server_out.println(line);
					server_out.flush();
					response = copyResponse();
					if (!response.startsWith("250")
							&& !response.startsWith("251")) {
						log.error("SMTP error during RCPT TO: - Server response: "
								+ response);
					}

				} else if (command.equals(SMTP_DATA)) { // DATA

					//
					// Pass the data to the server:
					//

					server_out.println(line);
					server_out.flush();
					response = copyResponse();
					if (!response.startsWith("354"))
						// If mail content is sent w/o prior data commands
						log.error("Unexpected response from server: "
								+ response);
					else {
						// call dkim module
						DKIMSignator sign = new DKIMSignator();
						sign.signMessage(client_in, clientAddress, server_out);

						//
						// Copy the server's response:
						//
						response = copyResponse();

					}// if

				} else if (command.equals(SMTP_RSET)) { // RESET

					server_out.println(line);
					server_out.flush();
					response = copyResponse();

				} else if (command.equals(SMTP_NOOP) || command.equals(SMTP_QUIT)
						|| command.equals(SMTP_VRFY) || command.equals(SMTP_EXPN)
						|| command.equals(SMTP_HELP) || command.equals(SMTP_HELO)
						|| command.equals(SMTP_AUTH) || command.equals(SMTP_EHLO)) {
					// send the client's command to the server
					server_out.println(line);
					server_out.flush();

					response = copyResponse();

					if (command.equals(SMTP_QUIT))
						break;

				} else if (response != null && response.startsWith("334")) {
					// server is waiting for further input, e.g. for "AUTH LOGIN"

					server_out.println(line);
					server_out.flush();
					response = copyResponse();

					if (command.equals(SMTP_QUIT))
						break;

				} else {

					// If we got here, this proxy has not implemented this
					// particular command...
					log.warn("Warning: unimplemented SMTP command: " + line);
					client_out.println("502 Command not implemented");
					client_out.flush();

				}// if

			}// while

		} catch (IOException e) {
			log.error("Communications Error in SMTPConnection:");
			e.printStackTrace();
		} catch (Throwable e) {
			log.error("Unexpected Internal Error in SMTPConnection:");
			e.printStackTrace();
			try {
				client_out.println("451 DKIM-Proxy Internal Error: " + e);
				client_out.flush();
			} catch (IOException e2) {
			}
		} // try

		long connectionEnd = System.currentTimeMillis();

		// close connection
		double time = (connectionEnd - connectionStart) / 1000.0; // time in
		// seconds
		log.debug("Connection finished after " + time + " seconds.");

		closeSockets();

	} // handleConnection()

	/**
	 * Copies the SMTP server's response to the client.
	 * 
	 * <pre>
	 *  &lt;SMTP-response&gt; =&lt;empty&gt; | &lt;digit&gt; | &lt;digit&gt;
	 *                        &lt;digit&gt; | &lt;digit&gt; &lt;SP&gt;
	 *                        &lt;text&gt; | &lt;digit&gt; &lt;digit&gt;
	 *                        &lt;digit&gt; &lt;SP&gt; &lt;text&gt;
	 *                        | &lt;digit&gt; &lt;digit&gt; &lt;digit&gt;
	 *                        &lt;text&gt; | &lt;SMTP-response&gt;
	 *                        &lt;CRLF&gt; &lt;SMTP-response&gt;
	 * </pre>
	 * 
	 * @return the first line of the server's response
	 * @exception IOException
	 *                   indicates a communications error or invalid response
	 *                   back from the server
	 */
	String copyResponse() throws IOException {
		String line;
		String response = null;
		while (true) {

			//
			// Get a response line:
			//

			line = server_in.readLine();
			if (line == null)
				break;
			if (response == null)
				response = line;

			//
			// Copy the response to the client:
			//

			client_out.println(line);

			//
			// Check if this is a valid SMTP response line:
			//

			if (line.length() < 3 || !Character.isDigit(line.charAt(0))
					|| !Character.isDigit(line.charAt(1))
					|| !Character.isDigit(line.charAt(2)))
				throw new IOException("Invalid SMTP response from server: "
						+ line);
			if (line.length() == 3) // end of response (ex: "250" [CRLF])
				break;

			if (line.charAt(3) == ' ') { // another format of the last line
				// (ex: "250 OK" [CRLF] )
				break;
			} else if (line.charAt(3) == '-') { // next response line?
				// (ex: "250-SIZE 51200000" [CRLF])
				continue;
			} else {
				throw new IOException("Invalid SMTP response from server: "
						+ line);
			}

		} // while

		// Check if read -> null (unexcepted EOF) from above:

		if (line == null) {
			throw new EOFException("Unexpected EOF reading SMTP response");
		} // if

		// flush once for the whole response, not after every line
		client_out.flush();

		return response;

	} // copyResponse

} // SMTPConnection

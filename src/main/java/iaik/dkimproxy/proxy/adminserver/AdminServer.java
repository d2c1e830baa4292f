/*
 * Lets a second launcher stop a running instance. The admin server listens on this host at the
 * port it writes to the pid file; shutdown reads that port, sends the shutdown request and reports
 * whether the instance agreed.
 */
package iaik.dkimproxy.proxy.adminserver;

import iaik.dkimproxy.util.AppsUtils;
import iaik.utils.LineInputStream;
import iaik.utils.LineOutputStream;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.apache.log4j.Logger;

public abstract class AdminServer implements Runnable {

	private static final Logger log = Logger.getLogger(AdminServer.class);

	protected static final String SHUTDOWN_REQUEST = "shutdown";
	protected static final String SHUTDOWN_ACCEPTED = "OK";

	protected ServerSocket serverSocket;
	protected File pidFile;

	/**
	 * Asks the instance named by the pid file to shut down.
	 * 
	 * @param pidFilename the pid file holding the admin server's port
	 * @return true if the instance accepted the request
	 */
	public static boolean shutdown(String pidFilename) {
		Socket socket = null;
		try {
			int port = Integer.parseInt(new String(Files.readAllBytes(new File(pidFilename).toPath())).trim());
			socket = new Socket(InetAddress.getLoopbackAddress(), port);
			LineOutputStream out = new LineOutputStream(socket.getOutputStream());
			out.println(SHUTDOWN_REQUEST);
			out.flush();
			String answer = new LineInputStream(socket.getInputStream()).readLine();
			return SHUTDOWN_ACCEPTED.equals(answer);
		} catch (IOException | NumberFormatException e) {
			log.error("No running instance to shut down: " + e);
			return false;
		} finally {
			AppsUtils.close(socket);
		}
	}

	/**
	 * Stops listening and removes the pid file.
	 * 
	 * @param server the admin server, may be null
	 */
	public static void stop(AdminServer server) {
		if (server == null) {
			return;
		}
		AppsUtils.close(server.serverSocket);
		server.pidFile.delete();
	}
}

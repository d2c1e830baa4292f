/*
 * The admin server of a running instance: it listens on this host at the port configured as
 * adminserver/port (0 picks a free one), writes that port to the pid file and, on a shutdown
 * request, answers and stops the instance through DKIMProxyLauncher.shutdown.
 */
package iaik.dkimproxy.proxy.adminserver;

import iaik.dkimproxy.config.Configuration;
import iaik.dkimproxy.proxy.DKIMProxyLauncher;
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

public class DKIMProxyAdminServer extends AdminServer {

	private static final Logger log = Logger.getLogger(DKIMProxyAdminServer.class);

	private boolean fastExit;

	public DKIMProxyAdminServer(String pidFilename, boolean fastExit) throws IOException {
		this.fastExit = fastExit;
		int port = Integer.parseInt(Configuration.getAdminServerProperty("port"));
		serverSocket = new ServerSocket(port, 2, InetAddress.getLoopbackAddress());
		pidFile = new File(pidFilename);
		Files.write(pidFile.toPath(), String.valueOf(serverSocket.getLocalPort()).getBytes());
	}

	public void run() {
		try {
			while (true) {
				Socket client = serverSocket.accept();
				try {
					String request = new LineInputStream(client.getInputStream()).readLine();
					if (SHUTDOWN_REQUEST.equals(request)) {
						LineOutputStream out = new LineOutputStream(client.getOutputStream());
						out.println(SHUTDOWN_ACCEPTED);
						out.flush();
						log.debug("Shutdown requested through the admin server.");
						DKIMProxyLauncher.shutdown(0, fastExit ? 0 : -1);
						return;
					}
				} catch (IOException e) {
					log.error("Error in admin connection: ", e);
				} finally {
					AppsUtils.close(client);
				}
			}
		} catch (IOException e) {
			// the server socket was closed by stop
			log.debug("Admin server stopped.");
		}
	}
}

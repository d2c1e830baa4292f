/*
 * Accepts clients on the configured proxy port and relays each one through an SMTPConnection to
 * the configured SMTP host and port, running the whole protocol on the accepting thread so clients
 * are served one after another. The constructor reads the three connection properties and opens
 * the listening socket, calling the launcher's shutdown when the host is missing or binding fails.
 * shutdown() clears listenerSocket before closing it, which lets runProxy tell a requested stop
 * from a real failure.
 */
package iaik.dkimproxy.proxy.smtp;

import iaik.dkimproxy.config.Configuration;
import iaik.dkimproxy.proxy.DKIMProxyLauncher;
import iaik.dkimproxy.proxy.Proxy;
import iaik.dkimproxy.proxy.Sockets;
import iaik.dkimproxy.util.AppsUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class SMTPProxy extends Proxy implements Runnable {

	private static final Logger log = Logger.getLogger(SMTPProxy.class);
	private String connectServer = Configuration.getSMTPConnectionProperty("host_name");
	private int connectPort;
	private ServerSocket listenerSocket;
	private int listenerPort;
	private InetAddress bindAddress;

	public SMTPProxy() {
		//connection from the proxy to the smtp server
		if (connectServer == null) {
			log.error("Failed to load SMPT Server URL from config file");
			DKIMProxyLauncher.shutdown(1);
		}
		// Integer.parseInt throws NumberFormatException if host_port is missing or not a number.
		connectPort = Integer.parseInt(Configuration.getSMTPConnectionProperty("host_port"));
		
		//dkim proxy is listening the port
		listenerPort = Integer.parseInt(Configuration.getSMTPConnectionProperty("proxy_port"));
		
		bindAddress = null;
		try {
			listenerSocket = Sockets.getSmtpSocket(bindAddress, listenerPort);
		} catch (IOException e) {
			log.error("SMTPProxy could not bind to port " + listenerPort + ":", e);
			DKIMProxyLauncher.shutdown(2);
		}
		log.debug("SMTP4 proxy active, connect to: " + connectServer + ":" + connectPort
				+ ", listen port: " + listenerPort);
	}
	
	@Override
	public boolean isEnabled() {
		return true;
	}
	
	/**
	 * The main listening thread of the SMTP proxy.
	 */
	
	@Override
	public void runProxy() {

		Socket client; // incoming client connection
		SMTPConnection smtp; // new connection protocol handler

		try {
			while (true) {
				log.debug("SMTP Proxy running, thread: " + Thread.currentThread().getId());
				// Blocks until a client connects; the next accept waits until handleConnection has
				// returned.
				client = listenerSocket.accept();
				smtp = new SMTPConnection(client, connectServer, connectPort);
				// connections are handled one at a time in this thread

				log.debug(Thread.currentThread().getName() + ": "
						+ "Connection found - starting protocol run...");
				smtp.handleConnection();
				log.debug(Thread.currentThread().getName() + ": "
						+ "Protocol run finished.");

				smtp = null;
				// Forces a garbage collection and logs memory use after every connection.
				AppsUtils.runGC(true);
			} // while
		} catch (Exception e) {

			// A null listener means shutdown() closed the socket on purpose, so the loop ends
			// without exiting the program.
			if (listenerSocket == null) {
				return;
			} else {
				log.error("An IOException occured in SMTPProxy:", e);
				DKIMProxyLauncher.shutdown(2);
			}

		}
	}

	
	@Override
	public void shutdown() {
		ServerSocket s = listenerSocket;
		listenerSocket = null;
		AppsUtils.close(s);
	}

	@Override
	public void run() {
		runProxy();
	}

}

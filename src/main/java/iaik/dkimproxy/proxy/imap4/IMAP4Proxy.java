/*
 * Accepts IMAP4 clients on the configured proxy port and hands each accepted socket to a new
 * IMAP4Connection on its own thread, aimed at the configured server host and port. The constructor
 * reads the configuration and binds the listener. runProxy then loops on accept until shutdown
 * closes the listener.
 */
package iaik.dkimproxy.proxy.imap4;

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

/**
 * Listens for IMAP4 clients and starts an IMAP4Connection for each of them.
 */
public class IMAP4Proxy extends Proxy implements Runnable {

	private static final Logger log = Logger.getLogger(IMAP4Proxy.class);
	private boolean active = false;

	/**
	 * Read during field initialization, before the constructor body runs; a missing host_name
	 * leaves the proxy inactive, and runProxy then does nothing.
	 */
	private String connectServer = Configuration
			.getIMAP4ConnectionProperty("host_name");
	private int connectPort;
	private ServerSocket listenerSocket;

	/**
	 * Create the server socket.
	 */
	public IMAP4Proxy() {
		if (connectServer == null) {
			log.debug("IMAP4 proxy deactivated.");
			return;
		}
		// Both ports must parse as ints, otherwise NumberFormatException leaves the constructor.
		connectPort = Integer.parseInt(Configuration
				.getIMAP4ConnectionProperty("host_port"));
		int listenerPort = Integer.parseInt(Configuration
				.getIMAP4ConnectionProperty("proxy_port"));

		InetAddress bindAddress = null;
		try {
		  listenerSocket = Sockets.getImap4Socket(bindAddress,
					listenerPort);
	  } catch (IOException e) {
		    log.error("IMAP4Proxy could not bind to port " +listenerPort + ":",e);
        DKIMProxyLauncher.shutdown(2);
	    }
		active = true;
		log.debug("IMAP4 proxy active, connect to: " + connectServer + ":"
				+ connectPort + ", listen port: " + listenerPort);
	}

	public boolean isEnabled() {
		return active;
	}

  /**
	 * Starts the proxy.
	 */
	public void runProxy() {
		if (!active) {
			return;
		}

    try {
		    while (true) {
    			Socket client = listenerSocket.accept();
    			// Each client gets its own thread, so a slow session does not hold up accept.
    			Thread connection = new Thread(new IMAP4Connection(client, connectServer,
    					connectPort));
    			log.debug("Thread-Id of new connection: " + connection.getId());
    			connection.start();
    		}
      } catch (Exception e) {
          // shutdown sets listenerSocket to null before closing it, so an exception after shutdown
          // ends the loop quietly; any other failure stops the whole application with code 2.
          if (listenerSocket == null)
              return;
	        log.error("An IOException occured in IMAP4Proxy:", e);
	        DKIMProxyLauncher.shutdown(2);
      }
	}

	/**
	 * Stops the proxy prematurely.
	 */
	public void shutdown() {
	  // Clearing the field before closing is what lets runProxy tell a deliberate close from an
	  // error.
	  ServerSocket s = listenerSocket;
		listenerSocket = null;
		AppsUtils.close(s);
	}

	@Override
	public void run() {
		runProxy();
	}

}

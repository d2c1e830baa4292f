package iaik.dkimproxy.proxy.pop3;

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
 * The POP3Proxy class extends the  {@link Proxy} class. Its main job is to
 * monitor the port the POP3 proxy socket is listening to, and to create
 * serveral {@link POP3Connection} objects on demand.
 * 
 */
public class POP3Proxy extends Proxy implements Runnable
{
	private static final Logger log = Logger.getLogger(POP3Proxy.class);

	/** DNS name or IP address of POP3 Server. */
	private String connectServer = Configuration
			.getPOP3ConnectionProperty("host_name");

	/** Port number of POP3 Server. */
	private int connectPort;

	/** Port number to accept connections. */
	private int listenerPort;

	/**
	 * If the host has multiple IP addresses, this address specifies the IP
	 * address to bind respectively listen to.
	 */
	private InetAddress bindAddress;

	/** The socket that listens on the port */
	private ServerSocket listenerSocket;

	/** Proxy active? */
	private boolean active;

	/**
	 * Creates a new instance of POP3 proxy
	 */
	public POP3Proxy()
	{
		// If name to connect is NULL, POP3 proxy is be deactivated
		if (connectServer == null)
		{
			log.error("POP3 Proxy deactivated");

			return;
		}

		connectPort = Integer.parseInt(Configuration
				.getPOP3ConnectionProperty("host_port"));
		listenerPort = Integer.parseInt(Configuration
				.getPOP3ConnectionProperty("proxy_port"));
		bindAddress = null;

		try
		{
			listenerSocket = Sockets.getPop3Socket(bindAddress, listenerPort);
		}
		catch (IOException ioe)
		{
			log.error("POP3Proxy could not bind to port " + listenerPort + ":",
					ioe);
			DKIMProxyLauncher.shutdown(2);
		}

		active = true;
		log.debug("POP3 proxy active, connect to: " + connectServer + ":"
				+ connectPort + ", listen port: " + listenerPort);
	}

	/**
	 * Returns true, if POP3 proxy is enabled and should be running
	 * 
	 * @return whether the proxy is active
	 */
	public boolean isEnabled()
	{
		return active;
	}

	/**
	 * Called when DKIMProxy is started to run the proxy. Main job is to monitor
	 * the port the POP3 proxy socket is listening to, and to create serveral
	 * POP3Connections on demand.
	 */
	public void runProxy()
	{
		if (!active)
		{
			return;
		}

		try
		{
			Socket dataSocket;

			while (true)
			{
				// Loop waiting for connections and creating POP3Connection
				dataSocket = listenerSocket.accept();

				POP3Connection pop3 = new POP3Connection(dataSocket,
						connectServer, connectPort);

				pop3.handleConnection();
				pop3 = null;
				AppsUtils.runGC(true);
			}
		}
		catch (Exception e)
		{
			if (listenerSocket == null)
			{
				// normal shutdown
				return;
			}

			log.error("An Exception occured in POP3Proxy:", e);
			DKIMProxyLauncher.shutdown(2);
		}
	}

	/**
	 * Closes the listening socket, which ends the accept loop.
	 */
	public void shutdown()
	{
		ServerSocket s = listenerSocket;

		listenerSocket = null;
		AppsUtils.close(s);
	}

	public void run()
	{
		runProxy();
	}
}

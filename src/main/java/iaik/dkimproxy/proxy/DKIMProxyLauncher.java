/*
 * Starts or stops the configured proxies, depending on the flag given at construction. In start
 * mode it reads the configuration, builds each proxy whose active property is "true", starts the
 * admin server thread and then one thread per proxy, and then parks itself. In shutdown mode it
 * asks AdminServer to stop the instance named by the pid file, then exits. The proxies, their
 * threads and the admin server are static, so a shutdown in the same JVM acts on what a start-mode
 * launcher created, and shutdown runs only once per process.
 */
package iaik.dkimproxy.proxy;

import at.iaik.commons.jconfig.JConfigDefaultConfigurationException;

import iaik.dkimproxy.config.Configuration;
import iaik.dkimproxy.proxy.adminserver.AdminServer;
import iaik.dkimproxy.proxy.adminserver.DKIMProxyAdminServer;
import iaik.dkimproxy.proxy.imap4.IMAP4Proxy;
import iaik.dkimproxy.proxy.pop3.POP3Proxy;
import iaik.dkimproxy.proxy.smtp.SMTPProxy;
import iaik.dkimproxy.util.AppsUtils;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * The <code>DKIMProxyLauncher</code> is the main class of the proxy which
 * executes the different types of proxies.
 */
public class DKIMProxyLauncher implements Runnable {

	private static final Logger log = Logger.getLogger(DKIMProxyLauncher.class);
	
	/**
	 * Guard that makes any second call to shutdown return at once.
	 */
	private static boolean shutdownActive = false;
	private static AdminServer adminServer;
	private static Proxy smtpProxy, pop3Proxy, imap4Proxy;
	private static Thread smtpThread, pop3Thread, imap4Thread;
	private static boolean fastExit;
	private boolean shutdown = false;

	/**
	 * Public CTOR for DKIMProxyLauncher, used by any program
	 * which launches the proxy. 
	 * 
	 * @param shutdown boolean which indicates whether the launcher shuts
	 *                 the proxy down instead of starting it
	 */
	public DKIMProxyLauncher(boolean shutdown) {
		this.shutdown = shutdown;
	}

	/**
	 * Main method of DKIMProxyLauncher which is used to launch
	 * the proxies.
	 */
	@Override
	public void run() {
		try {
			// init configuration file
			Configuration.init();
		} catch (JConfigDefaultConfigurationException e) {
			log.error("Error initializing configuration.", e);
		}
		// Reset to false on every run, so exit always waits for a key or the timeout before
		// quitting.
		fastExit = false;
		String pidFilename = Configuration.getInternalProperty("pid_file");
		if (shutdown) {
			// Execute the shutdown command
			boolean result = AdminServer.shutdown(pidFilename);
			if (result) {
				log.debug(Thread.currentThread().getName() + ": " + "Shutdown successfull.");
			}
			// Exit status is 0 when AdminServer.shutdown reported success and 1 otherwise, with a
			// 3000 ms wait before exiting.
			shutdown(result ? 0 : 1, 3000);
		} else {
			// create the SMTP Proxy
			if (Configuration.getSMTPConnectionProperty("active") != null
					&& Configuration.getSMTPConnectionProperty("active").equalsIgnoreCase("true")) {
				// Each proxy object is built before the admin server starts, but its thread is
				// started only afterwards.
				smtpProxy = new SMTPProxy();
			}
			// create the POP3 Proxy
			if (Configuration.getPOP3ConnectionProperty("active") != null
					&& Configuration.getPOP3ConnectionProperty("active").equalsIgnoreCase("true")) {
				pop3Proxy = new POP3Proxy();
			}
			// create the IMAP4 Proxy
			if (Configuration.getIMAP4ConnectionProperty("active") != null
					&& Configuration.getIMAP4ConnectionProperty("active").equalsIgnoreCase("true")) {
				imap4Proxy = new IMAP4Proxy();
			}
			try {
				if ("true".equalsIgnoreCase(Configuration.getAdminServerProperty("activated"))) {
					adminServer = new DKIMProxyAdminServer(pidFilename, fastExit);
					Thread adminThread = new Thread(adminServer);
					log.debug("adminThread has id: " + adminThread.getId());
					adminThread.start();
				}
			} catch (IOException e) {
				log.error("Error: Could not start AdminServer:", e);
			}
			// start threads of the proxies
			if (Configuration.getSMTPConnectionProperty("active") != null
					&& Configuration.getSMTPConnectionProperty("active").equalsIgnoreCase("true")) {
				smtpThread = new Thread(smtpProxy);
				smtpThread.start();
			}
			if (Configuration.getPOP3ConnectionProperty("active") != null
					&& Configuration.getPOP3ConnectionProperty("active").equalsIgnoreCase("true")) {
				pop3Thread = new Thread(pop3Proxy);
				pop3Thread.start();
			}
			if (Configuration.getIMAP4ConnectionProperty("active") != null
					&& Configuration.getIMAP4ConnectionProperty("active").equalsIgnoreCase("true")) {
				imap4Thread = new Thread(imap4Proxy);
				imap4Thread.start();
			}

			// Leaves the launcher thread suspended for good once all proxy threads are running.
			Thread.currentThread().suspend();
		}
	}

	/**
	 * Executes a graceful shutdown of the DKIM Proxy.
	 * 
	 * @param exitcode Exit code of the program.
	 */
	public static void shutdown(int exitcode) {
		// A waitTime of -1 makes exit fall back to its 15000 ms default.
		shutdown(exitcode, -1);
	}

	public static void shutdown(int exitcode, int waitTime) {
		synchronized (DKIMProxyLauncher.class) {
			if (shutdownActive) {
				return;
			}
			shutdownActive = true;
		}
		// shutdown AdminServer
		AdminServer.stop(adminServer);
		// shutdown SMTP Proxy
		if (Configuration.getSMTPConnectionProperty("active") != null
				&& Configuration.getSMTPConnectionProperty("active").equalsIgnoreCase("true")) {
			// After the admin server, each active proxy is shut down and its thread suspended, in
			// SMTP, POP3, IMAP4 order.
			AppsUtils.shutdown(smtpProxy);
			smtpThread.suspend();
		}
		// shutdown POP3 Proxy
		if (Configuration.getPOP3ConnectionProperty("active") != null
				&& Configuration.getPOP3ConnectionProperty("active").equalsIgnoreCase("true")) {
			AppsUtils.shutdown(pop3Proxy);
			pop3Thread.suspend();
		}
		// shutdown IMAP Proxy
		if (Configuration.getIMAP4ConnectionProperty("active") != null
				&& Configuration.getIMAP4ConnectionProperty("active").equalsIgnoreCase("true")) {
			AppsUtils.shutdown(imap4Proxy);
			imap4Thread.suspend();
		}
		exit(exitcode, waitTime);
	}

	/**
	 * Exits the DKIM Proxy.
	 * @param code Exit code of the program.
	 */
	static void exit(int code) {
		exit(code, -1);
	}

	static void exit(int code, int waitTime) {
		log.debug(Thread.currentThread().getName() + ": " + "In exit(int code, int waitTime)");
		// Forces garbage collection, then waits up to waitTime ms for a key unless fastExit is
		// set; for example shutdown(0) arrives here with -1, waits up to 15000 ms, and exits with
		// status 0.
		AppsUtils.runGC(true);
		if (waitTime < 0) {
			waitTime = 15000;
		}
		// wait for a key press unless exiting fast
		if (!fastExit) {
			AppsUtils.waitKey(waitTime);
		}
		System.exit(code);
	}
}

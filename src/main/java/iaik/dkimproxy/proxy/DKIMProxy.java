/*
 * Runs the desktop side. It builds a system-tray icon with a one-entry popup menu, launches the
 * proxies on a background thread, and then drives the SWT event loop on the main thread until the
 * shell is disposed. Choosing the shutdown menu entry starts a second launcher thread in shutdown
 * mode, which ends the process. If the platform has no system tray, nothing is launched, yet the
 * event loop still runs.
 */
package iaik.dkimproxy.proxy;

import iaik.dkimproxy.util.ResourceBundles;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * Main class for the main GUI thread of the DKIM Proxy.
 */
public class DKIMProxy {
	public static boolean active = false;
	private static final Logger log = Logger.getLogger(DKIMProxy.class);

	/**
	 * This method initializes the GUI part of the DKIM Proxy and launches
	 * all threads.
	 * 
	 * @param args		currently no command line options for the DKIM Proxy
	 */
	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);

		// load tray icon
		Image image = new Image(display, "tray_icon.png");

		// load label resource bundle
		final ResourceBundle labels = ResourceBundles.getLabelResourceBundle();

		final Tray tray = display.getSystemTray();
		if (tray == null) {
			log.error("The system tray is not available");
		} else {
			TrayItem item = new TrayItem(tray, SWT.NONE);
			// set tool tip text
			item.setToolTipText(labels.getString("gui.systray.tooltip"));
			// The show, hide, selection and default-selection listeners only log the event.
			final Listener showListener = new Listener() {
				public void handleEvent(Event event) {
					// no functionality yet
					log.debug("show");
				}
			};
			item.addListener(SWT.Show, showListener);

			final Listener hideListener = new Listener() {
				public void handleEvent(Event event) {
					// no functionality yet
					log.debug("hide");
				}
			};
			item.addListener(SWT.Hide, hideListener);

			final Listener selectionListener = new Listener() {
				public void handleEvent(Event event) {
					// no functionality yet
					log.debug("selection");
				}
			};
			item.addListener(SWT.Selection, selectionListener);

			final Listener defaultSelectionListener = new Listener() {
				public void handleEvent(Event event) {
					// no functionality yet
					log.debug("default selection");
				}
			};
			item.addListener(SWT.DefaultSelection, defaultSelectionListener);

			// create tray menu
			final Menu menu = new Menu(shell, SWT.POP_UP);
			
			// create menu entries
			String[] menuItemStrings = {
					labels.getString("gui.systray.menu.shutdown")};
			
			for (int i = 0; i < menuItemStrings.length; i++) {
				final MenuItem mi = new MenuItem(menu, SWT.PUSH);
				mi.setText(menuItemStrings[i]);
				// adds the selection listener specific to each menu item
				final Listener menuSelectionListener = new Listener() {
					public void handleEvent(Event event) {
						log.debug("selection " + event.widget);
						log.debug("EventHandler has thread id: " + Thread.currentThread().getId());
						// event handling
						if (event.widget.toString().contains(
								labels.getString("gui.systray.menu.shutdown"))) {
							log.debug("Shutting down DKIM Proxy...");
							
							// shutdown program by executing the proxy in another thread
			                shutdownProgram();
						}
					}
				};
				// add the menu selection listener to the item
				mi.addListener(SWT.Selection, menuSelectionListener);
				// set the first default item
				if (i == 0) {
					// Only the first entry, index 0, becomes the default item.
					menu.setDefaultItem(mi);
				}
			}
			// add the menu to the item
			item.addListener(SWT.MenuDetect, new Listener() {
				public void handleEvent(Event event) {
					// The menu-detect gesture on the tray icon pops up the menu.
					menu.setVisible(true);
				}
			});
			// set the tray icon
			item.setImage(image);
			// launch the proxies
			startProgram();
			
		}
		
		// eventloop
		while (!shell.isDisposed()) {
			// Dispatches pending events and sleeps when the queue is empty.
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		// free resources
		image.dispose();
		// Reached only after the shell is disposed; the image is released before its display.
		display.dispose();
	}
	
	/**
	 * Initializes the DKIMProxyLauncher and executes it in its
	 * own thread.
	 */
	public static void startProgram() {
		// Runs the launcher off the GUI thread, so proxy start-up never blocks event dispatching.
		DKIMProxyLauncher dkimProxy = new DKIMProxyLauncher(false);
		Thread t = new Thread(dkimProxy);
		log.debug("dkimStartProxy has thread id: " + t.getId());
		t.start();
	}

	/**
	 * Initializes the DKIMProxyLauncher in shutdown mode and executes it
	 * in its own thread.
	 */
	public static void shutdownProgram() {
		// Shutdown also runs on its own thread, because the launcher waits before calling
		// System.exit and the GUI would freeze during that wait.
		DKIMProxyLauncher dkimProxy = new DKIMProxyLauncher(true);
		Thread t = new Thread(dkimProxy);
		log.debug("dkimStopProxy has thread id: " + t.getId());
		t.start();
	}
}

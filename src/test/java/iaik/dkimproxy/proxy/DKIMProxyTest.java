/*
 * Starts the proxy program as a separate Java process in a temporary working directory that holds
 * its icon and a configuration with three free ports. It waits until the program is up, asks it to
 * stop through the admin server, and checks that it exits with 0. The program counts as ready once
 * its pid file is non-empty and all three ports accept connections. Readiness is polled up to 400
 * times at 50 ms, about 20 seconds in all. The shutdown request is addressed by the pid file path,
 * and the test checks that the file is removed after exit.
 */
package iaik.dkimproxy.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.dkimproxy.TestServers;
import iaik.dkimproxy.proxy.adminserver.AdminServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The tray program in its own JVM under the X server of the test run, started as its README
 * command starts it, and stopped through its admin server.
 */
public class DKIMProxyTest {

  private static boolean listening(int port) {
    // Opening a loopback connection and closing it at once is the probe; any I/O failure, such as
    // a refused connection, counts as not listening.
    try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  @Test
  public void startsTheProxiesAndStopsOnShutdownRequest() throws Exception {
    int[] ports = { TestServers.freePort(), TestServers.freePort(), TestServers.freePort() };
    File dir = Files.createTempDirectory("tray").toFile();
    // The child runs with this directory as its working directory, so its relative config and tmp
    // paths resolve here.
    new File(dir, "config").mkdir();
    new File(dir, "tmp").mkdir();
    Files.copy(Paths.get("tray_icon.png"), new File(dir, "tray_icon.png").toPath());
    Files.write(new File(dir, "config/application_config.xml").toPath(), ("<?xml version=\"1.0\"?>\n<properties>\n"
        + "<category name=\"connections/smtp\"><property name=\"proxy_port\" value=\"" + ports[0] + "\"/></category>\n"
        + "<category name=\"connections/pop3\"><property name=\"proxy_port\" value=\"" + ports[1] + "\"/></category>\n"
        + "<category name=\"connections/imap4\"><property name=\"proxy_port\" value=\"" + ports[2] + "\"/></category>\n"
        + "</properties>\n").getBytes(StandardCharsets.UTF_8));
    // The child uses this JVM's java binary and class path, so it runs the same compiled classes
    // as the test.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), DKIMProxy.class.getName()).directory(dir).inheritIO()
        .redirectInput(ProcessBuilder.Redirect.PIPE).start();
    // Closing the piped standard input at once gives the child end of input instead of a stream
    // that stays open with nothing in it.
    p.getOutputStream().close();
    File pidFile = new File(dir, "tmp/dkimproxy.pid");
    try {
      // Polling stops as soon as every condition holds; the assertions below then report which
      // port, if any, never opened.
      for (int i = 0; i < 400 && !(pidFile.length() > 0 && listening(ports[0]) && listening(ports[1]) && listening(ports[2])); i++) {
        Thread.sleep(50);
      }
      for (int port : ports) {
        assertTrue("listening on " + port, listening(port));
      }

      assertTrue(AdminServer.shutdown(pidFile.getPath()));
      assertTrue(p.waitFor(30, TimeUnit.SECONDS));
      assertEquals(0, p.exitValue());
      assertFalse(pidFile.exists());
    } finally {
      // Kills the child when an assertion failed before it exited; after a clean exit it has
      // nothing left to stop.
      p.destroyForcibly();
    }
  }
}

/*
 * Runs ConfigEditorDriver as a separate Java process that edits a configuration file as a user
 * would, then checks what that file holds afterwards. Each run writes CONFIG to
 * config/application_config.xml under a new temporary directory and starts the driver with that
 * directory as its working directory. The driver gets the arguments that retype fields, toggle a
 * check box and press a button. After pressing OK, the file is loaded through Configuration and
 * the edited, untouched and missing values are checked. After pressing Cancel, the file must still
 * equal CONFIG.
 */
package iaik.dkimproxy.configeditor;

import static org.junit.Assert.assertEquals;

import iaik.dkimproxy.config.Configuration;
import iaik.dkimproxy.config.TestConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The configuration window in its own JVM under the X server of the test run, driven as a user
 * drives it.
 */
public class ConfigEditorTest {

  private static final String CONFIG = "<?xml version=\"1.0\"?>\n<properties>\n"
      + "<category name=\"connections/smtp\"><property name=\"host_name\" value=\"smtp.example\"/>"
      + "<property name=\"host_port\" value=\"2025\"/><property name=\"proxy_port\" value=\"2525\"/></category>\n"
      + "<category name=\"DKIM/signature_values\"><property name=\"selector\" value=\"sel\"/></category>\n"
      + "</properties>\n";

  private static File run(String... driverArgs) throws Exception {
    File dir = Files.createTempDirectory("editor").toFile();
    new File(dir, "config").mkdir();
    File config = new File(dir, "config/application_config.xml");
    Files.write(config.toPath(), CONFIG.getBytes(StandardCharsets.UTF_8));
    // The child process reuses this JVM's java binary and class path, so it sees the same classes
    // as the test.
    String[] command = { System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        ConfigEditorDriver.class.getName() };
    String[] all = java.util.Arrays.copyOf(command, command.length + driverArgs.length);
    System.arraycopy(driverArgs, 0, all, command.length, driverArgs.length);
    Process p = new ProcessBuilder(all).directory(dir).inheritIO().start();
    // A nonzero exit code fails the test before the file is read.
    assertEquals(0, p.waitFor());
    return config;
  }

  @Test
  public void okWritesTheValuesTheProxiesReadBack() throws Exception {
    // "2025=2026" retypes the field showing 2025. "check" toggles the first check box. OK is
    // pressed last.
    File config = run("check", "smtp.example=smtp2.example", "2025=2026", "sel=other", "OK");
    System.setProperty(Configuration.MAIN_CFG_SYSTEM_PROPERTY, config.getPath());
    Configuration.reloadConfiguration();
    assertEquals("smtp2.example", Configuration.getSMTPConnectionProperty("host_name"));
    assertEquals("2026", Configuration.getSMTPConnectionProperty("host_port"));
    assertEquals("2525", Configuration.getSMTPConnectionProperty("proxy_port"));
    assertEquals("other", Configuration.getDKIMSignatureValue("selector"));
    // Neither domain nor any POP3 value appears in CONFIG, so these values do not come from the
    // test's own file.
    assertEquals("example.com", Configuration.getDKIMSignatureValue("domain"));
    assertEquals("false", Configuration.getPOP3ConnectionProperty("active"));
    assertEquals("1110", Configuration.getPOP3ConnectionProperty("proxy_port"));
  }

  @Test
  public void cancelWritesNothing() throws Exception {
    File config = run("check", "smtp.example=smtp2.example", "Cancel");
    // Even after a field is retyped and a box toggled, Cancel must leave every byte unchanged.
    assertEquals(CONFIG, TestConfig.read(config));
  }
}

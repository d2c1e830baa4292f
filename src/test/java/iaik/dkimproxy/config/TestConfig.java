package iaik.dkimproxy.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test helper: makes the program read a main configuration file holding the given categories, the
 * way a user points it at another file with -Ddkimproxy.main.configuration.
 */
public class TestConfig {

  /**
   * @param categories pairs of category name and the property lines in it, e.g.
   *          "connections/smtp", "host_port=2526,proxy_port=0"
   */
  public static File load(String... categories) throws Exception {
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<properties>\n");
    for (int i = 0; i < categories.length; i += 2) {
      xml.append("<category name=\"").append(categories[i]).append("\">\n");
      for (String entry : categories[i + 1].split(",")) {
        String[] nameValue = entry.split("=", 2);
        xml.append("<property name=\"").append(nameValue[0]).append("\" value=\"")
            .append(nameValue[1]).append("\"/>\n");
      }
      xml.append("</category>\n");
    }
    xml.append("</properties>\n");
    File file = File.createTempFile("dkimproxy-config", ".xml");
    file.deleteOnExit();
    Files.write(file.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
    System.setProperty(Configuration.MAIN_CFG_SYSTEM_PROPERTY, file.getPath());
    Configuration.reloadConfiguration();
    return file;
  }

  public static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}

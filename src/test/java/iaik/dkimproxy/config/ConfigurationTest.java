package iaik.dkimproxy.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collection;

import org.junit.Test;

public class ConfigurationTest {

  @Test
  public void mainFileNamedBySystemPropertyOverridesDefaults() throws Exception {
    TestConfig.load("connections/smtp", "proxy_port=4321",
        "DKIM/supported_values/algorithms", "extra=rsa-sha512");

    assertEquals("4321", Configuration.getSMTPConnectionProperty("proxy_port"));
    // missing from the main file: taken from the default configuration
    assertEquals("localhost", Configuration.getSMTPConnectionProperty("host_name"));
    assertEquals("DKIM-Signature", Configuration.getDKIMProperty("dkim_header_name"));
    // a category holds the default entries and the main file's
    Collection values = Configuration.getConfigValuesOfCategory("DKIM/supported_values/algorithms");
    assertTrue(values.contains("rsa-sha256"));
    assertTrue(values.contains("rsa-sha512"));
  }
}

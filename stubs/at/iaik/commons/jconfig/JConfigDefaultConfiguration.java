/*
 * Stand-in for the maker's commons library (not served by any registry): a main JConfig
 * configuration read from a file over a default one read from the classpath. A property or
 * category entry missing from the main configuration comes from the default one.
 */
package at.iaik.commons.jconfig;

import at.iaik.commons.util.JConfigUtil;
import at.iaik.commons.util.MiscUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.jconfig.Category;
import org.jconfig.Configuration;
import org.jconfig.DefaultCategory;

public class JConfigDefaultConfiguration {

  private final Configuration main;
  private final Configuration defaults;

  public JConfigDefaultConfiguration(Configuration main, Configuration defaults) {
    this.main = main;
    this.defaults = defaults;
  }

  /**
   * Loads the main configuration from the file named by the system property, or else by mainURI,
   * over the default configuration on the classpath. A file or resource that is missing is left
   * out; one that cannot be parsed is an error.
   */
  public static JConfigDefaultConfiguration getInstance(String systemProperty, String mainURI,
      String defaultResource) throws JConfigDefaultConfigurationException {
    String mainPath = System.getProperty(systemProperty);
    if (MiscUtil.isEmpty(mainPath)) {
      mainPath = mainURI;
    }
    try {
      File mainFile = new File(mainPath);
      Configuration main = mainFile.isFile() ? JConfigUtil.loadJConfig(new FileInputStream(mainFile), mainPath) : null;
      InputStream in = JConfigDefaultConfiguration.class.getClassLoader().getResourceAsStream(defaultResource);
      Configuration defaults = (in == null) ? null : JConfigUtil.loadJConfig(in, defaultResource);
      return new JConfigDefaultConfiguration(main, defaults);
    } catch (IOException e) {
      throw new JConfigDefaultConfigurationException(e.getMessage(), e);
    }
  }

  public String getProperty(String name, String defaultValue, String category) {
    String value = lookup(main, name, category);
    if (value == null) {
      value = lookup(defaults, name, category);
    }
    return (value == null) ? defaultValue : value;
  }

  private static String lookup(Configuration config, String name, String category) {
    if (config == null || !config.containsCategory(category)) {
      return null;
    }
    return config.getCategory(category).getProperty(name);
  }

  /**
   * Returns the entries of the category, those of the main configuration over the default ones.
   */
  public Category getCategory(String category) {
    Category merged = new DefaultCategory(category);
    copyEntries(defaults, category, merged);
    copyEntries(main, category, merged);
    return merged;
  }

  private static void copyEntries(Configuration config, String category, Category target) {
    if (config == null || !config.containsCategory(category)) {
      return;
    }
    Properties properties = config.getCategory(category).getProperties();
    for (String name : properties.stringPropertyNames()) {
      target.setProperty(name, properties.getProperty(name));
    }
  }

  boolean isMainLoaded() {
    return main != null;
  }

  boolean isDefaultLoaded() {
    return defaults != null;
  }
}

/*
 * Loads, validates and publishes the application configuration, and reloads it on demand. The
 * synchronized init(String) runs its body only while the inited flag is false. It registers the
 * IAIK provider, resolves the main configuration location (an empty one becomes the bundled
 * MAIN_CFG_RESOURCE_URI) and loads it over the default resource. It hands the result to setConfig
 * only after validation passes. reloadConfiguration clears the flag, re-runs init with the
 * remembered location, then resets the registered components.
 */
package iaik.dkimproxy.config;

import at.iaik.commons.jconfig.CannotResetException;
import at.iaik.commons.jconfig.JConfigDefaultConfiguration;
import at.iaik.commons.jconfig.JConfigDefaultConfigurationException;
import at.iaik.commons.jconfig.JConfigDefaultValidator;
import at.iaik.commons.jconfig.ResettableRegistry;
import at.iaik.commons.util.MiscUtil;

import iaik.security.provider.IAIK;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Application configuration.
 */
public final class Configuration extends JConfigMapper
{
  public static final String APPLICATION_SPECIFIC_NAME = "DKIM-Proxy";
  public static final String APPLICATION_NAME = APPLICATION_SPECIFIC_NAME;

  public static final String WEB_XML_INIT_PARAMETER = "dkimproxy.configuration";

  public static final String MAIN_CFG_SYSTEM_PROPERTY = "dkimproxy.main.configuration";
  public static final String MAIN_CFG_RESOURCE_URI = "config/application_config.xml";
  public static final String DEFAULT_CFG_RESOURCE_URI = "iaik/dkimproxy/config/application_default_config.xml";
  
  private static Logger log = Logger.getLogger(Configuration.class);

  // Application start and refresh lock
  private static boolean inited = false;
  /**
   * Package-visible so JConfigMapper.updateProperty can fall back to it when the system property
   * is empty; it is assigned before validation, so it is kept even when loading fails.
   */
  static String mainConfigURI = null;

  // Registry for components that require component specific re-initialization upon reloading of the whole configuration.
  private static ResettableRegistry resettableRegistry = new ResettableRegistry();

  // do not allow instantiation
  private Configuration(){}

  public static void init() throws JConfigDefaultConfigurationException{
    init(mainConfigURI);    
  }
  
  /**
   * Without clearing inited first, init would return at once and nothing would reload. A load or
   * validation failure is wrapped in CannotResetException and skips the registry reset.
   */
  public static void reloadConfiguration() throws CannotResetException {
    // Re-open lock
    inited = false;
    try {
      log.debug("Reloading configuration...");
      init(mainConfigURI);
      // init components below
      resettableRegistry.reset();
    } catch (JConfigDefaultConfigurationException e) {
      throw new CannotResetException(e);
    }
  }

  
  public static synchronized void init(String configURI) throws JConfigDefaultConfigurationException {
    if (! inited) {      
      System.setProperty("file.encoding", "UTF-8");  

      log.debug("Adding IAIK JCE as provider...");
      IAIK.addAsProvider();

      if (MiscUtil.isEmpty(configURI)){
        configURI = MAIN_CFG_RESOURCE_URI;
      }
      mainConfigURI = configURI;

      // load configuration
      JConfigDefaultConfiguration cfg = JConfigDefaultConfiguration.getInstance(Configuration.MAIN_CFG_SYSTEM_PROPERTY,
                                                                                configURI,
                                                                                Configuration.DEFAULT_CFG_RESOURCE_URI);

      JConfigDefaultValidator cValidator = new JConfigValidatorImpl(cfg, Level.DEBUG);
      cValidator.validate();
      // Only ERROR or worse aborts, so warnings still let loading proceed; on abort the previous
      // configuration stays active.
      if (cValidator.getMaxSeverity().isGreaterOrEqual(Level.ERROR)) {
        throw new JConfigDefaultConfigurationException("Configuration error(s) detected.");
      }
      setConfig(cfg);
      // Set last, so any failure above leaves init able to run again.
      inited = true;
    }
  }

}

package iaik.dkimproxy.config;

import at.iaik.commons.jconfig.JConfigDefaultConfiguration;
import at.iaik.commons.util.JConfigUtil;
import at.iaik.commons.util.MiscUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.log4j.Logger;
import org.jconfig.Category;
import org.jconfig.ConfigurationManager;
import org.jconfig.handler.XMLFileHandler;

/**
 * Configuration mapper class for path where properties are located.
 */
public class JConfigMapper {

  private static final Logger log = Logger.getLogger(JConfigMapper.class);

  private static JConfigDefaultConfiguration cfg = null;

  private static final ConfigurationManager cm = ConfigurationManager.getInstance();

  /**
   * Updates a property in a configuration.
   * @param name property name
   * @param value new property (String) value
   * @param category property category
   */
  public static void updateProperty (String name, String value, String category) {
    String path = System.getProperty(Configuration.MAIN_CFG_SYSTEM_PROPERTY);
    File file = new File(MiscUtil.isEmpty(path) ? Configuration.mainConfigURI : path);
    XMLFileHandler handler = new XMLFileHandler();
    handler.setFile(file);
    try {
      org.jconfig.Configuration config = JConfigUtil.loadJConfig(new FileInputStream(file), "myJConfig");
      config.setProperty(name, value, category);
      JConfigMapper.cm.save(handler, config);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sets plain config.
   * @param jconfig configuration object
   */
  public static void setConfig(org.jconfig.Configuration jconfig) {
    cfg = new JConfigDefaultConfiguration(jconfig, null);
  }

  /**
   * Sets the configuration
   * @param config configuration object
   */
  public static void setConfig(JConfigDefaultConfiguration config){
    cfg = config;
  }

  // do not allow instantiation
  protected JConfigMapper(){}

  /**
   * Retrieves specific configuration property from DKIM-proxy configuration.
   * @param name property name
   * @return property String value
   */
  public static String getTestItem(String name) {
    return cfg.getProperty(name, null, "test");
  }

  /**
      * Retrieves specific configuration property from DKIM-proxy configuration.
   * @param name property name
   * @return property String value
   */
  public static String getDefaultTestItem(String name) {
    return cfg.getProperty(name, null, "default_test");
  }

  /**
   * Retrieves specific configuration property from DKIM-proxy configuration.
   * @param name property name
   * @return property String value
   */
  public static String getSMTPConnectionProperty (String name) {
    return cfg.getProperty(name, null, "connections/smtp");
  }

  /**
   * Retrieves specific configuration property from DKIM-proxy configuration.
   * @param name property name
   * @return property String value
   */
  public static String getAppInfoProperty (String name) {
    return cfg.getProperty(name, null, "app-info");
  }

  /**
   * Retrieves specific configuration property from DKIM-proxy configuration.
   * @param name property name
   * @return property String value
   */
  public static String getAdminServerProperty (String name) {
    return cfg.getProperty(name, null, "adminserver");
  }

  /**
   * Retrieves specific configuration property from DKIM-proxy configuration.
   * @param name property name
   * @return property String value
   */
  public static String getInternalProperty (String name) {
    return cfg.getProperty(name, null, "internal");
  }

  /**
   * Retrieves specific configuration property from DKIM-proxy configuration.
   * @param name property name
   * @return property String value
   */
  public static String getPOP3ConnectionProperty(String name) {
    return cfg.getProperty(name, null, "connections/pop3");
  }

  /**
   * Retrieves specific configuration property from DKIM-proxy configuration.
   * @param name property name
   * @return property String value
   */
  public static String getIMAP4ConnectionProperty(String name) {
    return cfg.getProperty(name, null, "connections/imap4");
  }

  /**
   * Retrieves collection of values of specific category from DKIM-proxy configuration.
   * @param category category name
   * @return collection of configuration values
   */
  public static Collection getConfigValuesOfCategory(String category) {
    Category cat = cfg.getCategory(category);
    Properties prop = cat.getProperties();
    return prop.values();
  }

  /**
   * Return the DNS Server that is configured for the current machine.
   * @throws NamingException
   */
  public static String getDNSServerName() throws NamingException {
    String dnsServerIp = null;

    Hashtable<String, String> env = new Hashtable<>();
    env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
    DirContext ictx = new InitialDirContext(env);
    String dnsServers = (String)ictx.getEnvironment().get("java.naming.provider.url");
    ictx.close();

    log.debug("DNS Servers: " + dnsServers);

    if(dnsServers != null && dnsServers.indexOf("dns://") >= 0){
      // the host follows "dns://" and ends at a path or at the next URL
      StringTokenizer tok = new StringTokenizer(dnsServers.substring(dnsServers.indexOf("dns://") + "dns://".length()), " /");
      dnsServerIp = tok.nextToken().trim();      
      log.debug("returned DNS-Server: " + dnsServerIp);
      return dnsServerIp;
    }else{
      throw new NamingException("Unable to get DNS Server.");
    }
  }

  /**
   * Retrieves specific configuration property from DKIM-proxy configuration.
   * @param name property name
   * @return property String value
   */
  public static String getDKIMProperty(String name) {
    return cfg.getProperty(name, null, "DKIM");
  }

    /**
   * Retrieves specific configuration property from DKIM-proxy configuration.
   * @param name property name
   * @return property String value
   */
  public static String getPermfailMessage(String name) {
    return cfg.getProperty(name, "", "permfail_messages");
  }

  /**
   * Retrieves specific configuration property from DKIM-proxy configuration.
   * @param name property name
   * @return property String value
   */
  public static String getDKIMDefaultValue(String name) {
    return cfg.getProperty(name, null, "DKIM/defaults");
  }

  /**
   * Retrieves specific configuration property from DKIM-proxy configuration.
   * @param name property name
   * @return property String value
   */
  public static String getDKIMSignatureValue(String name) {
    return cfg.getProperty(name, null, "DKIM/signature_values");
  }

  /**
   * Retrieves temporary directory path from DKIM-proxy configuration.
   * @return path to temporary directory of the DKIM-proxy on machine.
   */
  public static String getTempDir(){
    return cfg.getProperty("tmp_dir", null, "misc");
  }

  /**
   * Retrieves configuration property from DKIM-proxy configuration.
   * @param name property name
   * @return property String value
   */
  public static String getKeysProperty(String name) {
    return cfg.getProperty(name, null, "keys");
  }

  /**
   * Retrieves property from configuration.
   * @param name property name
   * @return property String value
   */
  public static String getKeysDestProperty(String name) {
    return cfg.getProperty(name, null, "keys_dest");
  }

  /**
   * Retrieves statistics property from configuration.
   * @param name property name
   * @return property String value
   */
  public static String getStatsProperty(String name) {
    return cfg.getProperty(name, null, "statistics");
  }


  /**
   * Returns a value for "log_traffic" element of the IMAP configuration.
   * @return true if the "log_traffic" element value is "true" (case insensitive), otherwise false.
   */
  public static boolean getIMAPLoggingEnabled(){
    String logEnabled = JConfigMapper.getIMAP4ConnectionProperty("log_traffic");
    boolean logging = false;
    if ((logEnabled != null) && (logEnabled.equalsIgnoreCase("true"))){
      logging = true;
    }

    return logging;
  }
}

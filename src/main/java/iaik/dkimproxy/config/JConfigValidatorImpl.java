package iaik.dkimproxy.config;

import at.iaik.commons.jconfig.JConfigDefaultConfiguration;
import at.iaik.commons.jconfig.JConfigDefaultValidator;

import org.apache.log4j.Level;

/**
 * Validates configuration of the DKIM-Proxy
 */
public class JConfigValidatorImpl extends JConfigDefaultValidator {

  public JConfigValidatorImpl(JConfigDefaultConfiguration cfg){
    super(cfg);
  }
  
  public JConfigValidatorImpl(JConfigDefaultConfiguration cfg, Level indicateUsageOfDefaultConfig){
    super(cfg, indicateUsageOfDefaultConfig);
  }

  /* (non-Javadoc)
   * @see at.iaik.commons.jconfig.JConfigDefaultValidator#doValidate()
   */
  public void doValidate() {
    this.assertConfigurationWasLoaded(Level.FATAL); // At least the default configuration must be available.
  }

  /**
   * @see at.iaik.commons.jconfig.JConfigDefaultValidator#getApplicationName()
   */
  public String getApplicationName() {
    return Configuration.APPLICATION_NAME;
  }
}

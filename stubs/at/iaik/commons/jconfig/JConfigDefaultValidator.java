/*
 * Stand-in for the maker's commons library (not served by any registry): checks a loaded
 * configuration and records the highest severity of what it found.
 */
package at.iaik.commons.jconfig;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class JConfigDefaultValidator {

  private static final Logger log = Logger.getLogger(JConfigDefaultValidator.class);

  protected final JConfigDefaultConfiguration cfg;
  private final Level indicateUsageOfDefaultConfig;
  private Level maxSeverity = Level.ALL;

  public JConfigDefaultValidator(JConfigDefaultConfiguration cfg) {
    this(cfg, Level.INFO);
  }

  /**
   * @param indicateUsageOfDefaultConfig the level at which it is reported that only the default
   *          configuration was found
   */
  public JConfigDefaultValidator(JConfigDefaultConfiguration cfg, Level indicateUsageOfDefaultConfig) {
    this.cfg = cfg;
    this.indicateUsageOfDefaultConfig = indicateUsageOfDefaultConfig;
  }

  public void validate() {
    maxSeverity = Level.ALL;
    if (!cfg.isMainLoaded() && cfg.isDefaultLoaded()) {
      report(indicateUsageOfDefaultConfig, "main configuration not found, using the default configuration");
    }
    doValidate();
  }

  public abstract void doValidate();

  public abstract String getApplicationName();

  public Level getMaxSeverity() {
    return maxSeverity;
  }

  public void assertConfigurationWasLoaded(Level severity) {
    if (!cfg.isMainLoaded() && !cfg.isDefaultLoaded()) {
      report(severity, "no configuration could be loaded");
    }
  }

  private void report(Level severity, String message) {
    log.log(severity, getApplicationName() + ": " + message);
    if (severity.isGreaterOrEqual(maxSeverity)) {
      maxSeverity = severity;
    }
  }
}

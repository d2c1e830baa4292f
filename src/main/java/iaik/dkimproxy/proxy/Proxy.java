package iaik.dkimproxy.proxy;

/**
 * Proxy main class.
 * 
 * 
 */
public abstract class Proxy implements Runnable {

  /** Runs the proxy. */ 
  public abstract void runProxy();
  
  /** Check if proxy is enabled. */
  public abstract boolean isEnabled();

  /** Shutting down the proxy. */
  public abstract void shutdown();
  
}

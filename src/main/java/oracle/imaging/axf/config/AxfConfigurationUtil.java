/*
 * Settings of the framework that come from the application server.
 */
package oracle.imaging.axf.config;

import oracle.imaging.axf.resources.AxfException;

public class AxfConfigurationUtil
{
  /**
   * The address of the application server's web container (http://HOST:PORT), which the server
   * publishes as the system property weblogic.webRoot once it listens.
   */
  public static String getWebRoot() throws AxfException
  {
    String webRoot = System.getProperty("weblogic.webRoot");
    if (webRoot == null)
    {
      throw new AxfException("TCM-91017");
    }
    return webRoot;
  }
}

/* Stand-in of the cluster cache library (com.tangosol): the library's settings; its log goes where the configuration says. */
package com.tangosol.net;

import com.tangosol.run.xml.XmlElement;

public class CacheFactory
{
  protected static XmlElement s_loggingConfig;

  public static void setLoggingConfig(XmlElement config)
  {
    s_loggingConfig = config;
  }
}

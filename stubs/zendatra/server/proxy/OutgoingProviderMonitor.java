/* Stand-in of the host server core: watches the outgoing providers; the providers list serves as their manager. */
package zendatra.server.proxy;

import zendatra.provider.Providers;

public class OutgoingProviderMonitor
{
  public static Object getOutgoingProviderManager()
  {
    return Providers.m_allProviderList;
  }
}

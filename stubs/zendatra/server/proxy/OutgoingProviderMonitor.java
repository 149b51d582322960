/* Stand-in of the host server core: watches the outgoing providers; the providers list serves as their manager. */
package zendatra.server.proxy;

import zendatra.provider.Providers;

public class OutgoingProviderMonitor
{
  /** The outgoing provider of that name (one whose ProviderType ends with outgoing), or null. */
  public static zendatra.provider.Provider getOutgoingProvider(String name)
  {
    zendatra.provider.Provider provider = Providers.getProvider(name);
    String type = (provider == null) ? null : provider.getProviderData().getLocal("ProviderType");
    return (type != null && type.toLowerCase().endsWith("outgoing")) ? provider : null;
  }

  public static Object getOutgoingProviderManager()
  {
    return Providers.m_allProviderList;
  }
}

/* Stand-in of the host server core: the service class of the provider administration services. */
package zendatra.server;

import zendatra.provider.Provider;
import zendatra.provider.Providers;

public class ProviderManagerService extends Service
{
  /** Puts the settings of the outgoing provider pName into the response. */
  public void retrieveOutgoingProviderInfo()
  {
    Provider provider = Providers.getProvider(m_binder.getLocal("pName"));
    if (provider != null)
    {
      provider.getProviderData().getLocalData().forEach((k, v) -> m_binder.putLocal((String) k, (String) v));
    }
  }
}

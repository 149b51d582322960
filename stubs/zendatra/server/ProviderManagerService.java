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

  /** A provider's row: its settings and the state of its connection. */
  public void buildProviderInfo(java.util.Properties props, zendatra.data.DataBinder data, java.util.Properties state)
  {
    props.putAll(data.getLocalData());
    props.put("ProviderName", data.getLocalData().getProperty("pName", ""));
    props.put("ProviderDescription", data.getLocalData().getProperty("pDescription", ""));
    props.put("ProviderType", data.getLocalData().getProperty("ProviderType", ""));
    props.put("IsBadConnection", state.getProperty("IsInError", "0"));
    props.put("ConnectionState", state.getProperty("ProviderState", ""));
  }

  /** The connection states are not localized here. */
  public void setConnectionLocaleStrings()
  {
  }
}

/*
 * Stand-in of the host server core: the configuration of a file store provider. init makes the
 * provider's object, the file store (class ProviderClass, default BaseFileStore), and lets the
 * configuration create its implementors.
 */
package zendatra.filestore;

import java.util.Map;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.provider.Provider;
import zendatra.provider.ProviderConfig;

public class JaldeTroConfig implements ProviderConfig
{
  protected Provider m_provider;

  public void init(Provider provider) throws DataException, ServiceException
  {
    m_provider = provider;
    provider.setProviderConfig(this);
    BaseFileStore store = (BaseFileStore) provider.getProvider();
    if (store == null)
    {
      String cls = provider.getProviderData().getLocal("ProviderClass");
      store = (BaseFileStore) BaseFileStore.create(cls == null || cls.isEmpty() ? BaseFileStore.class.getName() : cls);
      provider.setProvider(store);
    }
    store.init(provider);
    initProviderImplementors(store);
  }

  public void initProviderImplementors(Object providerInterface)
  {
  }

  /** Publishes the provider's capabilities (the provider object Capabilities). */
  public void loadResources() throws DataException, ServiceException
  {
    Map capabilities = new java.util.HashMap();
    addStockCapabilities(capabilities, new java.util.HashMap());
    m_provider.addProviderObject("Capabilities", capabilities);
  }

  /** The capabilities every file store has. */
  public void addStockCapabilities(Map capabilities, Map metaData)
  {
    addCapabilities(new String[][] {{"create_descriptor", "1"}, {"store_files", "1"}}, capabilities);
  }

  public void addCapabilities(String[][] list, Map capabilities)
  {
    for (String[] c : list)
    {
      capabilities.put(c[0], c[1]);
    }
  }
}

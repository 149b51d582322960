/* Stand-in of the host server core: the configuration object of a provider, which loads its resources. */
package zendatra.provider;

import zendatra.common.ServiceException;
import zendatra.data.DataException;

public interface ProviderConfig
{
  void init(Provider provider) throws DataException, ServiceException;

  void loadResources() throws DataException, ServiceException;
}

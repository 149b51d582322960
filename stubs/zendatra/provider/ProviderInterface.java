/* Stand-in of the host server core: the object of a provider, made from its ProviderClass and started by the server. */
package zendatra.provider;

import zendatra.common.ServiceException;
import zendatra.data.DataException;

public interface ProviderInterface
{
  void init(Provider provider) throws DataException;

  void startProvider() throws DataException, ServiceException;

  void stopProvider();

  Provider getProvider();
}

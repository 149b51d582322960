/* Stand-in of the host server core: what holds a provider's connections and hands them out by name. */
package zendatra.provider;

import zendatra.data.DataException;

public interface ProviderConnectionManager
{
  ProviderConnection getConnection(String name) throws DataException;

  void releaseConnection(String name);
}

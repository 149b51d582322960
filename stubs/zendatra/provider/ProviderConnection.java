/* Stand-in of the host server core: a connection that a provider's pool holds and hands out for a request. */
package zendatra.provider;

import zendatra.data.DataBinder;
import zendatra.data.DataException;

public interface ProviderConnection
{
  /** Readies the connection with the provider's data; the pool that holds it is the manager. */
  void init(ProviderConnectionManager manager, DataBinder providerData) throws DataException;

  /** The connection object a request uses. */
  Object getConnection();

  /** Readies the connection before it is handed out. */
  void prepareUse();

  /** Makes the connection usable again (reconnects a broken one). */
  void reset();

  boolean isBadConnection();

  void close();
}

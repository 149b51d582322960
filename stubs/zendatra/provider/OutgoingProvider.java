/* Stand-in of the host server core: a provider that connects this server to another one. */
package zendatra.provider;

import zendatra.common.ServiceException;
import zendatra.data.DataException;

public interface OutgoingProvider
{
  OutgoingConnection createConnection() throws ServiceException, DataException;

  ServerRequest createRequest() throws ServiceException, DataException;
}

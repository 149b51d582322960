/* Stand-in of the host server core: a request sent to another server over an outgoing connection. */
package zendatra.provider;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;

public interface ServerRequest
{
  void setOutgoingConnection(OutgoingConnection con);

  /** Sends the request binder and reads the other server's answer into the response binder. */
  default void doRequest(DataBinder request, DataBinder response, ExecutionContext cxt) throws DataException, ServiceException
  {
    throw new ServiceException("!csProviderRequestNotSupported");
  }

  default void closeRequest(ExecutionContext cxt)
  {
  }
}

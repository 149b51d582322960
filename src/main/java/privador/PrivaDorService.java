/*
 * Service subclass that, after the base handlers, adds the handlers configured under the
 * "PrivaDorService" name.
 */
package privador;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.Service;

public class PrivaDorService extends Service
{
  @Override
  public void createHandlersForService()
    throws ServiceException, DataException
  {
    // The base handlers are created first, so the component's handlers are added after them.
    super.createHandlersForService();
    createHandlers("PrivaDorService");
  }

  public static Object idcVersionInfo(Object m)
  {
    return 

      "releaseInfo=dev,releaseRevision=$Rev: 76220 $";
  }
}

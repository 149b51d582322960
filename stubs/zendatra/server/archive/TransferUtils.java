/*
 * Stand-in of the host server core: requests proxied to a server instance. Only this server
 * (IDC_Name, or no name) is reached here: the service runs on it; another instance is refused.
 */
package zendatra.server.archive;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.ServiceManager;
import zendatra.shared.SharedObjects;

public class TransferUtils
{
  public static void executeProxiedRequest(String instance, String service, DataBinder request,
    DataBinder response, ExecutionContext cxt, Object reserved) throws DataException, ServiceException
  {
    String self = SharedObjects.getEnvironmentValue("IDC_Name");
    if (instance != null && !instance.isEmpty() && !instance.equals(self))
    {
      throw new ServiceException("!csProxiedServerNotReachable," + instance);
    }
    request.putLocal("IdcService", service);
    ServiceManager.executeService(IdcExtendedLoader.m_systemWorkspace, service, request, null);
    response.merge(request);
  }
}

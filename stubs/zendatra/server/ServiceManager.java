/* Stand-in of the host server core: the registered services and the running of one of them. */
package zendatra.server;

import java.util.LinkedHashMap;
import java.util.Map;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.UserData;

public class ServiceManager
{
  protected static Map<String, ServiceData> m_services = new LinkedHashMap<>();

  public static void clear()
  {
    m_services.clear();
  }

  public static void putService(ServiceData data)
  {
    m_services.put(data.m_name, data);
  }

  public static ServiceData getService(String name)
  {
    return m_services.get(name);
  }

  /**
   * Runs the named service on the binder: its handlers, the alterUserCredentials filters, its
   * actions in order, then the onEndServiceRequestActions filters.
   */
  public static Service executeService(Workspace ws, String name, DataBinder binder, UserData user)
    throws ServiceException, DataException
  {
    ServiceData data = getService(name);
    if (data == null)
    {
      throw new ServiceException("!csNoServiceDefined," + name);
    }
    Service service = (Service) ComponentClassFactory.createClassInstance(data.m_classID,
      data.m_classID, "!csServiceClassError," + data.m_classID);
    binder.putLocal("IdcService", name);
    service.init(ws, null, binder, data);
    service.setUserData(user);
    service.createHandlersForService();
    service.initDelegatedObjects();
    service.initHandlers();
    service.executeFilter("alterUserCredentials");
    service.preActions();
    service.doActions();
    service.postActions();
    service.executeFilter("onEndServiceRequestActions");
    return service;
  }
}

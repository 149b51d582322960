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
  protected static java.util.Hashtable<String, ServiceData> m_services = new java.util.Hashtable<>();

  /** Forgets every registered service (a new start registers them again). */
  public static void clearServices()
  {
    m_services.clear();
  }

  public static void putService(ServiceData data)
  {
    m_services.put(data.m_name, data);
  }

  public static ServiceData getService(String name)
  {
    return (name == null) ? null : m_services.get(name);
  }

  /**
   * Runs the named service on the binder: its handlers, the alterUserCredentials filters, its
   * actions in order (a failure fires the onServiceRequestError filters), then the
   * onEndServiceRequestActions filters.
   */
  public static Service executeService(Workspace ws, String name, DataBinder binder, UserData user)
    throws ServiceException, DataException
  {
    return executeService(ws, name, binder, user, null);
  }

  /** Runs the service of an HTTP request: the preProcessRequest filters see its request context first. */
  public static Service executeService(Workspace ws, String name, DataBinder binder, UserData user,
    zendatra.idcwls.CalvoNorRequestContext request) throws ServiceException, DataException
  {
    ServiceData data = getService(name);
    if (data == null)
    {
      throw new ServiceException("!csNoServiceDefined," + name);
    }
    Service service = (Service) ComponentClassFactory.createClassInstance(data.m_classID,
      data.m_classID, "!csServiceClassError," + data.m_classID);
    binder.putLocal("IdcService", name);
    if (binder.getLocal("dUser") == null && user != null)
    {
      binder.putLocal("dUser", user.m_name);
    }
    service.init(ws, null, binder, data);
    service.setUserData(user);
    if (request != null)
    {
      service.setCachedObject("CalvoNorRequestContext", request);
      service.executeFilter("preProcessRequest");
      // the request's HTTP side is made: its cookies are read
      service.setCachedObject("HttpImplementor", service.getHttpImplementor());
      service.executeFilter("afterHttpImplementorInit");
    }
    service.createHandlersForService();
    service.initDelegatedObjects();
    service.initHandlers();
    service.executeFilter("alterUserCredentials");
    service.executeFilter("checkForceLogin");
    service.preActions();
    // the request's conditional and range headers are checked first; a failed check answers with its status alone
    try
    {
      if (HTTPHeaderValidator.earlyHeaderValidation(service, binder))
      {
        service.doActions();
        HTTPHeaderValidator.setResponseHeaders(service, binder);
      }
    }
    catch (ServiceException | DataException e)
    {
      // the request's error status, as the response will carry it, then the error filters
      binder.putLocal("StatusCode", "-1");
      binder.putLocal("StatusMessage", ServiceException.getFullErrorMessage(e));
      service.executeFilter("onServiceRequestError");
      throw e;
    }
    service.postActions();
    service.executeFilter("onEndServiceRequestActions");
    if (request != null)
    {
      // the response's headers: the standard ones, then those the filters add (Set-Cookie lines)
      zendatra.common.IdcStringBuilder headers = new zendatra.common.IdcStringBuilder();
      service.setCachedObject("responseBuffer", headers);
      service.executeFilter("afterAddStandardHeaders");
      request.m_attributes.put("responseHeaders", headers.toString());
    }
    service.doResponse(false, null);
    // the handlers' post-request hooks
    for (ServiceHandler handler : service.m_handlers)
    {
      handler.cleanup(false);
    }
    return service;
  }

  protected DataBinder m_binder;
  protected Workspace m_workspace;
  protected Service m_service;

  /** The request this manager runs: the binder (IdcService names the service) and the workspace. */
  public void init(DataBinder binder, Workspace ws)
  {
    m_binder = binder;
    m_workspace = ws;
  }

  /** Runs the request's service as the user dUser names (sysadmin, an admin, when none). */
  public void processCommand() throws ServiceException, DataException
  {
    String name = m_binder.getLocal("dUser");
    UserData user = new UserData(name == null ? "sysadmin" : name);
    if (name == null)
    {
      user.addAttribute("role", "admin", 15);
    }
    m_service = executeService(m_workspace, m_binder.get("IdcService"), m_binder, user);
  }

  public void cleanup()
  {
    m_service = null;
  }

  /** Forgets the request. */
  public void clear()
  {
    m_binder = null;
    m_workspace = null;
  }

  /** The named service, created and initialized on the binder, its actions not run. */
  public static Service getInitializedService(String name, DataBinder binder, Workspace ws)
    throws ServiceException, DataException
  {
    ServiceData data = getService(name);
    if (data == null)
    {
      throw new ServiceException("!csNoServiceDefined," + name);
    }
    Service service = (Service) ComponentClassFactory.createClassInstance(data.m_classID,
      data.m_classID, "!csServiceClassError," + data.m_classID);
    service.init((ws == null) ? IdcExtendedLoader.m_systemWorkspace : ws, null, binder, data);
    return service;
  }

  /** A service of the class, initialized on the binder; its handlers are not created yet. */
  public static Service createService(String classID, Workspace ws, java.io.OutputStream output, DataBinder binder,
    ServiceData data) throws ServiceException, DataException
  {
    Service service = (Service) ComponentClassFactory.createClassInstance(classID, classID,
      "!csServiceClassError," + classID);
    service.init(ws, output, binder, data);
    return service;
  }

  public static ServiceData getFullService(String name)
  {
    return getService(name);
  }

}

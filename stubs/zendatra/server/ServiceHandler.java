/* Stand-in of the host server core: a class of action methods a service delegates to. */
package zendatra.server;

import zendatra.data.DataBinder;
import zendatra.data.Workspace;

public class ServiceHandler
{
  public Service m_service;
  public DataBinder m_binder;
  public Workspace m_workspace;
  public Action m_currentAction;

  public void init(Service service) throws zendatra.common.ServiceException, zendatra.data.DataException
  {
    m_service = service;
    m_binder = service.getBinder();
    m_workspace = service.getWorkspace();
  }

  /** Runs this handler's action method of that name. */
  public void executeAction(String function) throws zendatra.common.ServiceException, zendatra.data.DataException
  {
    try
    {
      getClass().getMethod(function).invoke(this);
    }
    catch (java.lang.reflect.InvocationTargetException e)
    {
      Throwable t = e.getCause();
      if (t instanceof zendatra.common.ServiceException)
      {
        throw (zendatra.common.ServiceException) t;
      }
      if (t instanceof zendatra.data.DataException)
      {
        throw (zendatra.data.DataException) t;
      }
      throw new zendatra.common.ServiceException(t, "!csServiceMethodError," + function);
    }
    catch (ReflectiveOperationException e)
    {
      throw new zendatra.common.ServiceException(e, "!csUnableToFindMethod," + function);
    }
  }

  /** Runs after the request's response; nothing to do by default. */
  public void cleanup(boolean errorOccurred)
  {
  }
}

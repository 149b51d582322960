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

  /** Runs after the request's response; nothing to do by default. */
  public void cleanup(boolean errorOccurred)
  {
  }
}

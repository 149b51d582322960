/* Stand-in of the host server core: a subject callback that does nothing until a subclass refreshes. */
package zendatra.server;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;

public class SubjectCallbackAdapter implements SubjectCallback
{
  protected Workspace m_workspace;

  public void setWorkspace(Workspace ws)
  {
    m_workspace = ws;
  }

  public void refresh(String subject) throws DataException, ServiceException
  {
  }

  public void loadBinder(String subject, DataBinder binder, ExecutionContext cxt)
  {
  }

  protected String[] m_lists;

  /** The tables the subject's refresh reloads. */
  public void setLists(String[] lists, String[] extra)
  {
    m_lists = lists;
  }
}

/* Stand-in of the host server core: a filter the server fires on a named event. */
package zendatra.shared;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;

public interface FilterImplementor
{
  int CONTINUE = 0;
  int FINISH = 1;
  int ABORT = -1;

  int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException;
}

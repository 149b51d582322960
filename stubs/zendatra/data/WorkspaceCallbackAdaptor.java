/* Stand-in of the host server core: a callback a workspace calls on its events. */
package zendatra.data;

import java.util.Map;

public abstract class WorkspaceCallbackAdaptor
{
  public abstract WorkspaceCallbackStatus callback(WorkspaceEventID ec, Map data);

  public boolean canHandle(WorkspaceEventID ec, Map data)
  {
    return false;
  }
}

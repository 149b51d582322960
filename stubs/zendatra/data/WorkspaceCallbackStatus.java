/* Stand-in of the host server core: what a workspace callback tells the workspace to do next. */
package zendatra.data;

public class WorkspaceCallbackStatus
{
  public static final WorkspaceCallbackStatus CONTINUE = new WorkspaceCallbackStatus();
}

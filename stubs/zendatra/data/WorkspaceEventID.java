/* Stand-in of the host server core: the events a workspace reports to its callbacks. */
package zendatra.data;

public class WorkspaceEventID
{
  public static final WorkspaceEventID CREATE_RESULTSET = new WorkspaceEventID();

  public static final WorkspaceEventID END_ACTION = new WorkspaceEventID();
}

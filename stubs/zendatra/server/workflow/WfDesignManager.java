/* Stand-in of the host server core: the workflows' designs, kept in <DataDir>/workflow/design/. */
package zendatra.server.workflow;

public class WfDesignManager
{
  /** Makes the designs' directory ready. */
  public static void init() throws zendatra.common.ServiceException
  {
    zendatra.common.FileUtils.checkOrCreateDirectory(WfScriptManager.dir() + "design/", 2);
  }
}

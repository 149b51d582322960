/*
 * Stand-in of the host server core: workflow tokens and scripts, kept in
 * <DataDir>/workflow/tokens.hda (result set WorkflowTokens) and scripts.hda (WorkflowScripts).
 */
package zendatra.server.workflow;

import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.shared.SharedObjects;

public class WfScriptManager
{
  static String dir()
  {
    return FileUtils.directorySlashes(SharedObjects.getEnvironmentValue("DataDir")) + "workflow/";
  }

  /** Shares the tokens as the WorkflowTokens table. */
  public static void loadTokens() throws ServiceException
  {
    DataBinder binder = new DataBinder();
    ResourceUtils.serializeDataBinder(dir(), "tokens.hda", binder, false, false);
    DataResultSet tokens = (DataResultSet) binder.getResultSet("WorkflowTokens");
    SharedObjects.putTable("WorkflowTokens", tokens == null ? new DataResultSet(new String[] {"wfTokenName",
      "wfTokenDescription"}) : tokens);
  }

  public static DataBinder readScriptsFile() throws ServiceException
  {
    DataBinder binder = new DataBinder();
    ResourceUtils.serializeDataBinder(dir(), "scripts.hda", binder, false, false);
    return binder;
  }
}

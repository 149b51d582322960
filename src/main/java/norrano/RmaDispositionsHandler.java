/* The disposition actions: which of them archive, delete all revisions or suit an external adapter. */
package norrano;

import zendatra.common.ExecutionContext;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

public class RmaDispositionsHandler extends ServiceHandler
{
  /** Whether the shared list (dDispAction rows) holds the action. */
  public boolean checkExternalAdapterAction(String action, String listName, String parameters)
  {
    DataResultSet list = SharedObjects.getTable(listName);
    int index = (list == null) ? -1 : list.getFieldIndex("dDispAction");
    return index >= 0 && list.findRow(index, action) != null;
  }

  public boolean isArchiveAction(String action)
  {
    return action != null && action.toLowerCase().contains("archive");
  }

  /** A delete action whose parameters ask for all revisions (or every action is listed). */
  public boolean isMakeDeleteAllAction(String action, String parameters, boolean listAllActions)
  {
    return action != null && action.toLowerCase().contains("delete")
      && (listAllActions || StringUtils.convertToBool(
        RecordsProcessingUtils.parseStringToProperties(parameters, ",", true).getProperty("isDeleteAll"), false));
  }

  /** Marks in the binder (doNotPerformThisDispAction) an action that a longer-held custom action of the source overrides. */
  public static void checkForLongestHeldDispositionInfo(DataBinder binder, String source, DataResultSet services,
    DataResultSet customActions, ExecutionContext cxt, Workspace ws, NorraNoHandler handler)
  {
    String action = binder.getLocal("dDispAction");
    int index = (customActions == null) ? -1 : customActions.getFieldIndex("dDispAction");
    if (action != null && index >= 0 && customActions.findRow(index, action) != null)
    {
      binder.putLocal("doNotPerformThisDispAction", "1");
    }
  }
}

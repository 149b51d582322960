/*
 * The service handler of the PrileVel component: it reloads the shared option lists of the custom
 * security and notification scripts (SecurityScriptsList, NotificationScriptsList) and computes an
 * item's life cycle values for the records export: the last disposition action it ran and the
 * final one still to run, with their dates, from the item's disposition history
 * (QdispositionLifeCycle: its rows by action date, dIsProcessed 1 for an action that ran).
 */
package prilevel;

import java.util.Hashtable;

import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

public class PrileVelHandler extends ServiceHandler
{
  public void reloadNotificationScriptList() throws DataException
  {
    reloadScriptList("QnotificationScriptsOptionsList", "NotificationScriptsList");
  }

  public void reloadSecurityScriptList() throws DataException
  {
    reloadScriptList("QsecurityScriptsOptionsList", "SecurityScriptsList");
  }

  protected void reloadScriptList(String query, String table) throws DataException
  {
    DataResultSet list = new DataResultSet(new String[] { "dValue", "dOption", "dScript", "dKey" });
    ResultSet rset = m_workspace.createResultSet(query, null);
    if (rset != null && rset.first())
    {
      list.merge(null, rset, false);
    }
    SharedObjects.putTable(table, list);
  }

  /**
   * The item's (a record's dID or a folder's dFolderID) last disposition action that ran and the
   * final one to run, with their dates; empty strings where it has none.
   */
  public Hashtable computeDispLifeCycleValues(String id, boolean isRecord) throws DataException, ServiceException
  {
    Hashtable values = new Hashtable();
    String[] keys = { "m_lastDispActionRanDate", "m_lastDispActionRanLocalized", "m_finalDispActionToRunDate",
      "m_finalDispActionToRunLocalized" };
    for (String key : keys)
    {
      values.put(key, "");
    }
    DataBinder binder = new DataBinder();
    binder.putLocal("dItemID", id);
    binder.putLocal("dIsRecord", isRecord ? "1" : "0");
    ResultSet rset = m_workspace.createResultSet("QdispositionLifeCycle", binder);
    for (boolean more = rset.first(); more; more = rset.next())
    {
      int offset = "1".equals(rset.getStringValueByName("dIsProcessed")) ? 0 : 2;
      values.put(keys[offset], rset.getStringValueByName("dActionDate"));
      values.put(keys[offset + 1], LocaleResources.getString("wwRmaDispAction" + rset.getStringValueByName("dDispAction"),
        m_service));
    }
    return values;
  }
}

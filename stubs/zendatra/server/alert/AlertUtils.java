/* Stand-in of the host server core: administrator alerts, kept in the shared table Alerts. */
package zendatra.server.alert;

import java.util.Vector;
import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.data.DataResultSet;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

public class AlertUtils
{
  /** Adds the alert for the user unless the same message is already raised for them. */
  public static synchronized void createOneTimeAlert(IdcMessage msg, ExecutionContext cxt, String user)
  {
    DataResultSet alerts = SharedObjects.getTable("Alerts");
    if (alerts == null)
    {
      alerts = new DataResultSet(new String[] {"alertUser", "alertMsg"});
      SharedObjects.putTable("Alerts", alerts);
    }
    for (boolean more = alerts.first(); more; more = alerts.next())
    {
      if (user.equals(alerts.getStringValue(0)) && msg.toString().equals(alerts.getStringValue(1)))
      {
        return;
      }
    }
    Vector row = alerts.createEmptyRow();
    row.set(0, user);
    row.set(1, msg.toString());
    alerts.addRow(row);
    Report.warning("alerts", msg.toString(), null);
  }

  /** The columns of the trigger rows of an alert: who sees it. */
  public static final String[] TRIGGER_RSET_COLS = {"triggerType", "triggerValue"};

  /** Raises the alert of the binder's alertId and alertMsg, in the Alerts table under its id; it replaces one of the same id. */
  public static synchronized void setAlert(zendatra.data.DataBinder binder)
  {
    String id = binder.getLocal("alertId");
    DataResultSet alerts = SharedObjects.getTable("Alerts");
    if (alerts == null)
    {
      alerts = new DataResultSet(new String[] {"alertUser", "alertMsg"});
      SharedObjects.putTable("Alerts", alerts);
    }
    if (alerts.findRow(0, id) != null)
    {
      alerts.deleteCurrentRow();
    }
    Vector row = alerts.createEmptyRow();
    row.set(0, id);
    row.set(1, binder.getLocal("alertMsg"));
    alerts.addRow(row);
    Report.warning("alerts", id + " " + binder.getLocal("alertMsg"), null);
  }

  public static void setAlertSimple(String id, String msg, String url, int flags)
  {
    zendatra.data.DataBinder binder = new zendatra.data.DataBinder();
    binder.putLocal("alertId", id);
    binder.putLocal("alertMsg", msg);
    binder.putLocal("flags", String.valueOf(flags));
    setAlert(binder);
  }

  /** Removes the alert of the id from the Alerts table. */
  public static synchronized void deleteAlertSimple(String id)
  {
    DataResultSet alerts = SharedObjects.getTable("Alerts");
    int index = (alerts == null) ? -1 : alerts.getFieldIndex("alertId");
    if (index >= 0 && alerts.findRow(index, id) != null)
    {
      alerts.deleteCurrentRow();
    }
  }

  /** The alerts (of the flags asked for: all of them here), null when there is none. */
  public static DataResultSet getAlertData(int flags)
  {
    return SharedObjects.getTable("Alerts");
  }

  public static boolean existsAlert(String id, int flags)
  {
    DataResultSet alerts = SharedObjects.getTable("Alerts");
    return alerts != null && alerts.findRow(0, id) != null;
  }

  /** Removes the alert of the binder's alertId. */
  public static synchronized void deleteAlert(zendatra.data.DataBinder binder)
  {
    DataResultSet alerts = SharedObjects.getTable("Alerts");
    if (alerts != null && alerts.findRow(0, binder.getLocal("alertId")) != null)
    {
      alerts.deleteCurrentRow();
    }
  }
}

/*
 * Stand-in of the host server core: the scheduler of system events. Its event table is the shared
 * IdcScheduledSystemEvents table when one is registered.
 */
package zendatra.server;

import zendatra.data.DataResultSet;
import zendatra.shared.SharedObjects;

public class ScheduledSystemEvents
{
  protected DataResultSet m_eventsList;

  public ScheduledSystemEvents()
  {
    m_eventsList = SharedObjects.getTable("IdcScheduledSystemEvents");
    if (m_eventsList == null)
    {
      m_eventsList = new DataResultSet();
    }
  }

  /** Records the event's last action and message, now. */
  public void updateEventStateWithLock(String action, String msg)
  {
    updateEventState(action, msg, System.currentTimeMillis());
  }

  /** Records the event's last action, message and time (the rows action, msg, time). */
  public synchronized void updateEventState(String action, String msg, long time)
  {
    if (m_eventsList.getFieldIndex("action") < 0 || m_eventsList.getFieldIndex("msg") < 0 || m_eventsList.getFieldIndex("time") < 0)
    {
      m_eventsList.mergeFields(new DataResultSet(new String[] {"action", "msg", "time"}));
    }
    int col = m_eventsList.getFieldIndex("action");
    if (m_eventsList.findRow(col, action) != null)
    {
      m_eventsList.deleteCurrentRow();
    }
    java.util.Vector row = m_eventsList.createEmptyRow();
    row.set(col, action);
    row.set(m_eventsList.getFieldIndex("msg"), msg);
    row.set(m_eventsList.getFieldIndex("time"), String.valueOf(time));
    m_eventsList.addRow(row);
  }
}

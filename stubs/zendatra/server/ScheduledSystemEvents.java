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
}

/*
 * Exposes the scheduler's protected event table by subclassing ScheduledSystemEvents, so that
 * ScheduledTimeEvents.addIdcSystemEvents can edit the table in place when the cached scheduler
 * object is this subclass.
 */
package commonutils.scheduledtimeevents;

import zendatra.data.DataResultSet;
import zendatra.server.ScheduledSystemEvents;

/**
 * Extension of the ScheduledSystemEvents class.  This class is another way
 * for the Scheduled Time Events component to get access to the m_eventsList
 * table which contains the list of scheduler events by subclassing the
 * ScheduledSystemEvents class.
 */
public class CustomScheduledSystemEvents extends ScheduledSystemEvents
{
  /**
   * Return the m_eventsList value.
   */
  public DataResultSet getSystemEventList()
  {
    // Returns the inherited field itself, so rows the caller adds, replaces or deletes change the
    // scheduler's own list.
    return m_eventsList;
  }

  /**
   * Return version information for Scheduled Time Events component.
   * @return version information
   */
  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 89550 $";
  }
}

/*
 * Connects service requests to the static operations in ScheduledTimeEvents. Each method reads
 * event names or update data from the request binder and calls the matching operation. The read
 * methods put the resulting table back into the binder under m_eventTableName. Every write
 * reloads, validates and saves the whole event file and refreshes the scheduler table.
 */
package commonutils.scheduledtimeevents;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.server.ServiceHandler;

/**
 * Service handler for managing scheduler events.
 */
public class ScheduledTimeEventsServiceHandler extends ServiceHandler 
{

  /**
   * Get one or more scheduled time events.
   * @throws DataException
   * @throws ServiceException
   */
  public void getScheduledTimeEvents()
    throws DataException, ServiceException 
  {
    // Get event name(s)
    String eventNames = m_binder.getLocal("eventName");

    // Get the scheduled time events
    DataResultSet drset = ScheduledTimeEvents.getEvents(eventNames);
    // getEvents always returns a table, so the result is always added, and it is empty when no
    // name matches.
    if (drset != null)
    {
      // Add result set to binder
      m_binder.addResultSet(ScheduledTimeEvents.m_eventTableName, drset);
    }
  }

  /**
   * Get all scheduled time events.
   * @throws DataException
   * @throws ServiceException
   */
  public void getAllScheduledTimeEvents()
    throws DataException, ServiceException 
  {
    // Get all scheduled time events
    DataResultSet drset = ScheduledTimeEvents.getAllEvents();
    if (drset != null)
    {
      // Add result set to binder
      m_binder.addResultSet(ScheduledTimeEvents.m_eventTableName, drset);
    }
  }

  /**
   * Update scheduled time events.
   * @throws DataException
   * @throws ServiceException
   */
  public void updateScheduledTimeEvents() 
    throws DataException, ServiceException 
  {
    // Get the number of parameters
    int numParams = m_currentAction.getNumParams();
    // Check if the first parameter is a result set 
    if (numParams > 0)
    {
      // Get the name of the result set from the first action parameter
      String rsetName = m_currentAction.getParamAt(0);
      // Get the update event result set
      DataResultSet drset = (DataResultSet)m_binder.getResultSet(rsetName);
      // Update the events
      if (drset != null)
      {
        // With an action parameter, the result set it names supplies whole rows, and missing
        // default columns are filled in. If the request has no such set, the call does nothing.
        // Without a parameter, the update: and add: keys in local data drive the edits instead.
        ScheduledTimeEvents.updateEvents(drset);
      }
    }
    else
    {
      // Update the events from the local data
      ScheduledTimeEvents.updateEvents(m_binder.m_localData);
    }
  }

  /**
   * Delete scheduled time event.
   * @throws DataException
   * @throws ServiceException
   */
  public void deleteScheduledTimeEvent()
    throws DataException, ServiceException 
  {
    // Get event name
    String eventName = m_binder.getLocal("eventName");

    // Delete the event
    ScheduledTimeEvents.deleteEvent(eventName);
  }

  /**
   * Delete one or more scheduled time events.
   * @throws DataException
   * @throws ServiceException
   */
  public void deleteScheduledTimeEvents()
    throws DataException, ServiceException 
  {
    // Get event name(s)
    String eventNames = m_binder.getLocal("eventNames");
    // eventNames takes precedence over eventName. With neither key, deleteEvents receives null and
    // returns without saving.
    if (eventNames == null)
    {
      // Check if only one event name is defined in "eventName"
      eventNames = m_binder.getLocal("eventName");
    }

    // Delete the events
    ScheduledTimeEvents.deleteEvents(eventNames);
  }

  /**
   * Return version information for Scheduled Time Events component.
   * @param obj
   * @return version information
   */
  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 89550 $";
  }
}

/*
 * Keeps an in-memory map from timer task name to tenant sensitivity, loaded lazily from the
 * TimerTasks table through the system workspace, and uses it to add or remove per-tenant rows in
 * that table. registerIdcTimerTasks updates the map, and when a task's sensitivity flips it
 * deletes the task's existing rows. addIdcTimerTasksToTenantServiceInstance later reads the map to
 * batch-insert rows for the sensitive tasks only. All table and map changes run under one shared
 * lock. The scheduling half reads <task>StartTime and <task>Interval from the environment, falling
 * back to 1:00 the next day and a one-day period, and starts a daemon Timer.
 */
package zendatra.server;

import zendatra.common.DateUtils;
import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.shared.SharedObjects;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

/**
 * The TimerTasks can be added in multi-tenancy environment.
 * <p>
 * A TimerTask can be tenant-sensitive or not.
 * </p>
 * <p>
 * When a TimerTask is registered again with a different type, the rows with its
 * TaskName are deleted and the task is kept with the new type.
 * </p>
 * <p>
 * The time to start the timer task can be controlled by TaskNameStartTime.
 * The timer interval is controlled by TaskNameInterval.
 * </p>
 */
public class IdcTimerTaskUtils
{
  /** The object used to lock the operations. */
  static private String m_lockObject = "lock";

  /** The TimerTasks that are already registered. */
  static private HashMap<String, Boolean> m_registeredTasks = null;

  /**
   * Returns the mapping information between the TaskName and
   * whether the task is tenant-sensitive or not.
   *
   * @return Mapping between the TaskName and isTenantSensitive.
   */
  static public HashMap<String, Boolean> getRegisteredIdcTimerTasks()
  {
    // This null check sits outside the lock, and the caller gets the shared map itself, not a
    // snapshot.
    if (m_registeredTasks == null)
    {
      loadRegisteredIdcTimerTasks();
    }

    return m_registeredTasks;
  }

  /**
   * Load the registered TimerTasks from database.
   */
  static private void loadRegisteredIdcTimerTasks()
  {
    synchronized (m_lockObject)
    {
      Workspace workspace = WorkspaceUtils.getWorkspace("system");

      try
      {
        // The map is created before the query runs. A failed load therefore leaves it empty rather
        // than null, and later calls do not try to load again.
        m_registeredTasks = new HashMap<String, Boolean>();

        ResultSet rset = WorkspaceUtils.createResultSet("QallTimerTasks", new DataBinder());
        DataResultSet drset = new DataResultSet();
        drset.copy(rset);

        int nameIndex = drset.getFieldInfoIndex("dTaskName");
        int tenantIndex = drset.getFieldInfoIndex("dTenantID");
        int serviceIndex = drset.getFieldInfoIndex("dServiceInstanceID");

        for (drset.first(); drset.isRowPresent(); drset.next())
        {
          String task = drset.getStringValue(nameIndex);
          // Only the first row seen for a task name decides its sensitivity. Later rows with the
          // same name, such as one per tenant, are skipped.
          if (m_registeredTasks.containsKey(task))
          {
            continue;
          }

          String tenantId = drset.getStringValue(tenantIndex);
          String serviceId = drset.getStringValue(serviceIndex);
          // A task counts as not tenant-sensitive only when both IDs equal none in any case, for
          // example NONE/none. A row with t1/none marks the task as sensitive.
          if (tenantId.equalsIgnoreCase("none") &&
              serviceId.equalsIgnoreCase("none"))
          {
            // If it's none-none, the task is not sensitive to the tenant.
            m_registeredTasks.put(task, new Boolean(false));
          }
          else
          {
            m_registeredTasks.put(task, new Boolean(true));
          }
        }
      }
      catch (Exception e)
      {
        Report.error("system", "Failed to load registered task from table TimerTasks.", e);
      }
      finally
      {
        boolean isInTransaction = false;
        Map<String, String> state = new HashMap<String, String>();
        workspace.getConnectionState(state);
        isInTransaction =
          ScriptUtils.convertObjectToBool(state.get("isInTransaction"), false);

        // Inside an open transaction the connection is left to whoever owns the transaction.
        // Releasing it here would take it away mid-transaction.
        if (!isInTransaction)
        {
          workspace.releaseConnection();
        }
      }
    }
  }

  /**
   * Register the TimerTask in the TimerTasks table.
   *
   * @param taskName The task name to register in the table.
   * @param isTenantSensitive true if the task is tenant-sensitive.
   */
  static public void registerIdcTimerTasks(String taskName, boolean isTenantSensitive)
  {
    synchronized (m_lockObject)
    {
      // With no system workspace the call returns without recording the task, so the map never
      // learns of it.
      Workspace workspace = WorkspaceUtils.getWorkspace("system");
      if (workspace == null)
      {
        return;
      }

      try
      {
        if (m_registeredTasks == null)
        {
          // The load locks m_lockObject again. This is allowed because Java monitors are reentrant
          // for the thread that already holds them.
          loadRegisteredIdcTimerTasks();
        }

        DataBinder binder = new DataBinder();
        binder.putLocal("dTaskName", taskName);

        // A task that is new, or registered again with the same flag, skips the delete and only
        // has its map entry set. A change from false to true, for example, removes every row for
        // that name first.
        if (m_registeredTasks.containsKey(taskName)
            && (m_registeredTasks.get(taskName).booleanValue() != isTenantSensitive))
        {
          // The tenant sensitivity of "taskName" has changed.
          // DtimerTasks will delete all the rows that have this taskName in the table.
          WorkspaceUtils.execute("DtimerTasks", binder);

          // Delete the taskName in the registeredTasks, this taskName will be inserted at the end
          // with the correct isTenantSensitive.
          m_registeredTasks.remove(taskName);
        }

        // No row is inserted here. This entry is what addIdcTimerTasksToTenantServiceInstance
        // reads later to insert rows for each tenant.
        m_registeredTasks.put(taskName, new Boolean(isTenantSensitive));
      }
      catch (Exception e)
      {
        Report.error("system", "Failed to register IdcTimerTask " + taskName + ".", e);
      }
      finally
      {
        boolean isInTransaction = false;
        Map<String, String> state = new HashMap<String, String>();
        workspace.getConnectionState(state);
        isInTransaction =
          ScriptUtils.convertObjectToBool(state.get("isInTransaction"), false);

        if (!isInTransaction)
        {
          workspace.releaseConnection();
        }
      }
    }
  }

  /**
   * Insert rows in the TimerTasks table for the new tenant.
   * <p>
   * The rows are inserted only for the TimerTasks that are tenant-sensitive.
   * </p>
   * This method will get the information of the tenant-sensitive timerTasks from
   * {@link #getRegisteredIdcTimerTasks()}; insert rows to TimerTasks for the
   * new tenant-sensitive timerTasks.
   *
   * @param tenantID The tenantID of the new tenant.
   * @param serviceInstanceID The ID of the new service instance.
   * @throws DataException If cannot insert rows in the TimerTasks table.
   */
  static public void addIdcTimerTasksToTenantServiceInstance(String tenantID,
                                                             String serviceInstanceID)
                             throws DataException
  {
    synchronized (m_lockObject)
    {
      Workspace workspace = WorkspaceUtils.getWorkspace("system");
      if (workspace == null)
      {
        return;
      }

      DataBinder binder = new DataBinder();
      binder.putLocal("dTenantID", tenantID);
      binder.putLocal("dServiceInstanceID", serviceInstanceID);

      // If the map has not been loaded yet, this call loads it under the lock this thread already
      // holds.
      HashMap taskList = getRegisteredIdcTimerTasks();
      if (taskList == null || taskList.isEmpty())
      {
        // With no registered tasks, nothing is queued and executeBatch is never reached.
        return;
      }

      Iterator it = taskList.keySet().iterator();
      while (it.hasNext())
      {
        String task = (String)it.next();
        boolean isTenantSensitive = ((Boolean)taskList.get(task)).booleanValue();
        if (isTenantSensitive == false)
        {
          continue;
        }
        // The same binder is reused for every task. Only dTaskName changes between queued inserts,
        // while the tenant and service IDs stay fixed.
        binder.putLocal("dTaskName", task);
        workspace.addBatch("ItimerTasks", binder);
      }

      workspace.executeBatch();
    }
  }

  /**
   * Delete rows in the TimerTasks table for the old tenant.
   *
   * @param tenantID The old tenant ID.
   * @param serviceInstanceID The old service instance ID.
   * @throws DataException if cannot delete from table TimerTasks.
   */
  static public void removeIdcTimerTasksFromTenantServiceInstance(String tenantID,
                                                                  String serviceInstanceID)
                                  throws DataException
  {
    synchronized (m_lockObject)
    {
      Workspace workspace = WorkspaceUtils.getWorkspace("system");
      if (workspace == null)
      {
        return;
      }

      DataBinder binder = new DataBinder();
      binder.putLocal("dTenantID", tenantID);
      // Every row for this tenant and service pair is deleted, whatever its task. The in-memory
      // map is left unchanged.
      binder.putLocal("dServiceInstanceID", serviceInstanceID);

      // Delete the rows relative to "tenantID" and "serviceInstanceID".
      WorkspaceUtils.execute("DtimerTasksByTenantServiceInstanceID", binder);
    }
  }

  /**
   * Reads the start time and period for taskName, for example FooStartTime and FooInterval for
   * Foo, and starts a new daemon Timer thread named after the task. Because the thread is a
   * daemon, it does not keep the JVM alive. If the start time is already past, java.util.Timer
   * runs the task at once. Any failure, including a period Timer rejects, is rethrown as a
   * ServiceException.
   */
  static public void scheduleTask(String taskName, IdcTimerTask task)
    throws ServiceException
  {
    try
    {
      Date startTime = getTaskSchedule(taskName);
      long interval = getTaskInterval(taskName);
      Timer timer = new Timer(taskName, true);
      timer.schedule(task, startTime, interval);
    }
    catch (Exception e)
    {
      throw new ServiceException(-32, "Unable to schedule - " + taskName, e);
    }
  }

  static public Date getTaskSchedule(String taskName)
    throws ServiceException
  {
    try
    {
      // This initial value is always replaced by one of the branches below.
      Date startTime = new Date();
      String startTimeEnv = SharedObjects.getEnvironmentValue(taskName +
        "StartTime");
      // A missing or empty setting falls back to 1:00 the next day.
      if ((startTimeEnv == null) || (startTimeEnv.length() <= 0))
      {
        startTime = getDefaultTaskSchedule();
      }
      else
      {
        // In any case, idcTimeCurrent means start now. Any other value must parse with the system
        // date format, or the method throws.
        if (startTimeEnv.equalsIgnoreCase("idcTimeCurrent"))
          startTime = new Date();
        else
          startTime = LocaleResources.m_systemDateFormat.parseDate(startTimeEnv);
      }

      return startTime;
    }
    catch (Exception e)
    {
      throw new ServiceException(-32, "getTaskSchedule failed - " + taskName, e);
    }
  }

  static public long getTaskInterval(String taskName)
    throws ServiceException
  {
    try
    {
      long interval;
      String intervalEnv = SharedObjects.getEnvironmentValue(taskName +
        "Interval");
      // With no setting, the default is one day. A set value goes through the same
      // DateUtils.parseTime parser as that default, and a value that does not parse ends in a
      // ServiceException.
      if ((intervalEnv == null) || (intervalEnv.length() <= 0))
      {
        interval = getDefaultTaskInterval();
      }
      else {
        interval = DateUtils.parseTime(intervalEnv);
      }

      return interval;
    }
    catch (Exception e)
    {
      throw new ServiceException(-32, "getTaskInterval failed - " + taskName, e);
    }
  }

  /**
   * Returns tomorrow at 1:00 AM.
   */
  static public Date getDefaultTaskSchedule()
  {
    // The numeric arguments are java.util.Calendar field constants. The result starts from the
    // local current time, so a call at 00:30 gives 1:00 of the following day, not the same day.
    Calendar date = new GregorianCalendar();
    date.setTime(new Date());
    date.add(5, 1);
    date.set(11, 1);
    date.set(12, 0);
    date.set(13, 0);
    date.set(14, 0);
    return date.getTime();
  }

  static public long getDefaultTaskInterval()
  {
    long interval;
    try
    {
      // The value is normally taken from the shared time parser. The literal below is used only if
      // the parser throws.
      interval = DateUtils.parseTime("1day");
    }
    catch (Exception ignore)
    {
      // One day in milliseconds.
      interval = 86400000L;
    }
    return interval;
  }

  public static Object idcVersionInfo(Object arg)
  {
    // Ignores its argument and always returns the same constant string.
    return "releaseInfo=dev,releaseRevision=$Rev: 172821 $";
  }
}

/* Stand-in of the host server core: the cached subjects that a change marks for reloading. */
package zendatra.server;

import java.util.LinkedHashSet;
import java.util.Set;

public class SubjectManager
{
  public static Set<String> m_changedSubjects = new LinkedHashSet<>();

  /** Marks the subject changed and refreshes it through its callback, as the server does after the request. */
  public static void notifyChanged(String subject)
  {
    m_changedSubjects.add(subject);
    try
    {
      forceRefresh(subject);
      // the subject's monitor handles the change this server made
      SubjectEventMonitor monitor = m_monitors.get(subject);
      if (monitor != null)
      {
        monitor.handleChange(subject, false, 0, System.currentTimeMillis());
      }
    }
    catch (Exception e)
    {
      zendatra.common.Report.error("system", "refresh of subject " + subject + " failed", e);
    }
  }

  /** The callbacks of each subject, in the order they were registered. */
  protected static java.util.Map<String, java.util.List<SubjectCallback>> m_callbacks = new java.util.HashMap<>();
  protected static java.util.Map<String, SubjectEventMonitor> m_monitors = new java.util.HashMap<>();

  /** The server's periodic check of its subjects: a monitor that reports a change handles it. */
  public static void checkMonitors()
  {
    long now = System.currentTimeMillis();
    for (java.util.Map.Entry<String, SubjectEventMonitor> entry : new java.util.ArrayList<>(m_monitors.entrySet()))
    {
      try
      {
        if (entry.getValue().checkForChange(entry.getKey(), now))
        {
          entry.getValue().handleChange(entry.getKey(), false, 0, now);
        }
      }
      catch (RuntimeException e)
      {
        zendatra.common.Report.error("system", "monitor of subject " + entry.getKey() + " failed", e);
      }
    }
  }

  /** Forgets the callbacks (a new start registers them again). */
  public static void clearCallbacks()
  {
    m_callbacks.clear();
  }

  public static void registerCallback(String subject, SubjectCallback callback)
  {
    m_callbacks.computeIfAbsent(subject, s -> new java.util.ArrayList<>()).add(callback);
  }

  public static void addSubjectMonitor(String subject, SubjectEventMonitor monitor)
  {
    m_monitors.put(subject, monitor);
  }

  /** Refreshes the subject now, for the request's binder and context. */
  public static void refreshSubjectAll(String subject, zendatra.data.DataBinder binder, zendatra.common.ExecutionContext cxt)
    throws zendatra.data.DataException, zendatra.common.ServiceException
  {
    forceRefresh(subject);
  }

  /** Refreshes the subject now through its registered callbacks. */
  public static void forceRefresh(String subject) throws zendatra.data.DataException, zendatra.common.ServiceException
  {
    for (SubjectCallback callback : new java.util.ArrayList<>(m_callbacks.getOrDefault(subject, java.util.List.of())))
    {
      callback.refresh(subject);
    }
  }
}

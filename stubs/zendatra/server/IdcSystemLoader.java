/* Stand-in of the host server core: the system loader. The host has loaded the cached tables at start; nothing is left to load. */
package zendatra.server;

import zendatra.data.Workspace;

public class IdcSystemLoader
{
  /** The workspace of the started server (the host opened it at start). */
  public static Workspace loadDatabase(int flags) throws zendatra.data.DataException
  {
    return zendatra.host.Host.getWorkspace();
  }

  public static void loadCachedTables(Workspace ws)
  {
  }

  /** The loader of the running server, with the system workspace. */
  public static IdcExtendedLoader m_extendedLoader = new IdcExtendedLoader();

  /** The host finishes the server's start itself. */
  public static void finishInit(boolean isFull)
  {
  }

  /** The context the server's start-up filters ran in. */
  public static zendatra.common.ExecutionContext getInitializationContext()
  {
    return zendatra.host.Host.m_startContext;
  }

  protected static ScheduledSystemEvents m_scheduledEvents;

  public static synchronized ScheduledSystemEvents getOrCreateScheduledSystemEvents(Workspace ws)
  {
    if (m_scheduledEvents == null)
    {
      m_scheduledEvents = new ScheduledSystemEvents();
    }
    return m_scheduledEvents;
  }

  /** Loads the columns of the query's table; the workspace reads each table's columns when asked. */
  public static void loadDatabaseFieldInfo(Workspace ws, String sql) throws zendatra.data.DataException
  {
    ws.createResultSetSQL(sql);
  }
}

/* Stand-in of the host server core: the trace and error log, written to standard error. */
package zendatra.common;

public class Report
{
  public static boolean m_verbose = Boolean.getBoolean("host.trace");

  static void write(String level, String section, String msg, Throwable t)
  {
    if (!m_verbose && (level.equals("trace") || level.equals("debug") || level.equals("info")))
    {
      return;
    }
    System.err.println(level + " " + (section == null ? "system" : section) + ": " + msg
      + (t == null ? "" : " (" + t + ")"));
  }

  protected static Report m_delegator = new Report();
  protected ReportHandler m_defaultHandler = new DefaultReportHandler();

  /** The log's one instance, which hands the report on to its handler. */
  public static Report getDelegator()
  {
    return m_delegator;
  }

  /** The handlers the components add (ReportHandlers: class), given each message that has a key. */
  protected static java.util.List<ReportHandler> m_handlers = new java.util.concurrent.CopyOnWriteArrayList<>();

  public static void setHandlers(java.util.List<ReportHandler> handlers)
  {
    m_handlers = new java.util.concurrent.CopyOnWriteArrayList<>(handlers);
  }

  static void handOn(String section, int level, zendatra.util.IdcMessage msg, Throwable t)
  {
    for (ReportHandler handler : m_handlers)
    {
      handler.message(null, section, level, msg, null, 0, 0, t, new java.util.Date());
    }
  }

  public ReportHandler getDefaultReportHandler()
  {
    return m_defaultHandler;
  }

  public static void trace(String section, String msg, Throwable t)
  {
    write("trace", section, msg, t);
  }

  public static void debug(String section, String msg, Throwable t)
  {
    write("debug", section, msg, t);
  }

  public static void info(String section, String msg, Throwable t)
  {
    write("info", section, msg, t);
  }

  public static void warning(String section, String msg, Throwable t)
  {
    write("warning", section, msg, t);
  }

  public static void error(String section, String msg, Throwable t)
  {
    write("error", section, msg, t);
  }

  public static void trace(String section, Throwable t, zendatra.util.IdcMessage msg)
  {
    handOn(section, 6000, msg, t);
    write("trace", section, String.valueOf(msg), t);
  }

  public static void info(String section, Throwable t, zendatra.util.IdcMessage msg)
  {
    write("info", section, String.valueOf(msg), t);
  }

  public static void warning(String section, Throwable t, String key, Object... args)
  {
    write("warning", section, new zendatra.util.IdcMessage(key, args).toString(), t);
  }

  public static void error(String section, Throwable t, String key, Object... args)
  {
    write("error", section, new zendatra.util.IdcMessage(key, args).toString(), t);
  }

  public static void trace(String section, Throwable t, String key, Object... args)
  {
    trace(section, t, new zendatra.util.IdcMessage(key, args));
  }

  /** An entry of the application's log (Log), by the log's name. */
  public static void appInfo(String app, String section, String msg, Throwable t)
  {
    Log.write(app, "Info", msg, t);
  }

  public static void appInfo(String app, String section, Throwable t, zendatra.util.IdcMessage msg)
  {
    Log.write(app, "Info", String.valueOf(msg), t);
  }

  public static void appError(String app, String section, String msg, Throwable t)
  {
    Log.write(app, "Error", msg, t);
  }

  public static void appError(String app, String section, Throwable t, zendatra.util.IdcMessage msg)
  {
    Log.write(app, "Error", String.valueOf(msg), t);
  }

  public static void deprecatedUsage(String msg)
  {
    write("warning", "deprecated", msg, null);
  }

  public static void fatal(String section, String msg, Throwable t)
  {
    write("fatal", section, msg, t);
  }

  public static void error(String section, Throwable t, zendatra.util.IdcMessage msg)
  {
    write("error", section, String.valueOf(msg), t);
  }

  /** A message of the given level (6000 and above trace), kept with its date. */
  public static void message(String app, String section, int level, String msg, Object args, int arg1, int arg2,
    Throwable t, java.util.Date date)
  {
    write(level >= 6000 ? "trace" : "error", section, (date == null ? "" : date + " ") + msg, t);
  }

  public static void warning(String section, Throwable t, zendatra.util.IdcMessage msg)
  {
    write("warning", section, msg.toString(), t);
  }
}

/* Stand-in of the host server core: tracing and error reporting of the running server. */
package zendatra.common;

public class SystemUtils
{
  public static void trace(String section, String msg)
  {
    Report.trace(section, msg, null);
  }

  public static void traceDumpException(String section, String msg, Throwable t)
  {
    Report.trace(section, msg, t);
  }

  public static void err(Throwable t, String msg)
  {
    Report.error(null, msg, t);
  }

  public static void error(Throwable t, String msg)
  {
    Report.error(null, msg, t);
  }

  public static void warn(Throwable t, String msg)
  {
    Report.warning(null, msg, t);
  }

  public static boolean isActiveTrace(String section)
  {
    return Report.m_verbose;
  }
}

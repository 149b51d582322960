/* Stand-in of the host server core: logging of errors. */
package zendatra.common;

public class LoggingUtils
{
  public static void error(Throwable t, String msg, ExecutionContext cxt)
  {
    Log.errorEx2(msg, null, t);
  }

  /** The name a part gives its messages in the log file (none when unset). */
  protected static String m_msgPrefix = null;

  /** The prefix of a message in the server's log file: the time it is written, then the name a part set. */
  public static String getLogFileMsgPrefix()
  {
    return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new java.util.Date())
      + ((m_msgPrefix != null) ? m_msgPrefix + " " : "");
  }

  public static void setLogFileMsgPrefix(String prefix)
  {
    m_msgPrefix = prefix;
  }
}

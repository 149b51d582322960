/* Stand-in of the host server core: logging of errors. */
package zendatra.common;

public class LoggingUtils
{
  public static void error(Throwable t, String msg, ExecutionContext cxt)
  {
    Log.errorEx2(msg, null, t);
  }

  /** The prefix of a message in the server's log file: the time it is written. */
  public static String getLogFileMsgPrefix()
  {
    return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new java.util.Date());
  }
}

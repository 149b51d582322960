/* Stand-in of the host server core: logging of errors. */
package zendatra.common;

public class LoggingUtils
{
  public static void error(Throwable t, String msg, ExecutionContext cxt)
  {
    Log.errorEx2(msg, null, t);
  }
}

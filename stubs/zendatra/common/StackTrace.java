/* Stand-in of the host server core: the stack of the caller, for a trace that shows where it was. */
package zendatra.common;

public class StackTrace extends Throwable
{
  public StackTrace()
  {
    super("stack trace");
  }
}

/* Marks in the log the requests of the web views (entry, the hand-off to the page and its return, exit, with the
 * time each took), the user's events they handle, and the service calls of the current thread, one level deeper for
 * each nested call. */
package oracle.wcc.adf.model.impl;

import java.util.logging.Level;

import oracle.wcc.adf.model.WccLogger;

public final class Profiler
{
  private static final WccLogger s_Logger = WccLogger.getLogger();
  private static final ThreadLocal<int[]> s_Depth = ThreadLocal.withInitial(() -> new int[1]);
  /** When the current request entered and when it was handed to the page. */
  private static final ThreadLocal<long[]> s_Times = ThreadLocal.withInitial(() -> new long[2]);

  private Profiler()
  {
  }

  public static void serviceInvocationEntry(String serviceName, String caller)
  {
    int depth = ++s_Depth.get()[0];
    s_Logger.log(Level.FINEST, "Profiler: enter ", serviceName, " from ", caller, " at depth ", depth);
  }

  public static void serviceInvocationExit()
  {
    s_Depth.get()[0]--;
  }

  /** A request enters the web views. */
  public static void wccEntry()
  {
    s_Times.get()[0] = System.currentTimeMillis();
    s_Depth.get()[0] = 0;
  }

  /** The request is handed to the page, in the session given. */
  public static void wccFilterHandOff(javax.servlet.http.HttpSession httpSession, WccSessionImpl wccSession)
  {
    s_Times.get()[1] = System.currentTimeMillis();
    s_Logger.log(Level.FINEST, "Profiler: hand-off of session ", httpSession == null ? null : httpSession.getId());
  }

  /** The page returns the request. */
  public static void wccFilterHandBack()
  {
    s_Logger.log(Level.FINEST, "Profiler: the page took ", System.currentTimeMillis() - s_Times.get()[1], "ms");
  }

  /** The request leaves the web views. */
  public static void wccExit()
  {
    s_Logger.log(Level.FINEST, "Profiler: the request took ", System.currentTimeMillis() - s_Times.get()[0], "ms");
  }

  /** A handler of the user's event starts: the method that called this. */
  public static void captureEventHandler()
  {
    StackTraceElement caller = new Throwable().getStackTrace()[1];
    captureEventHandler(caller.getClassName() + "." + caller.getMethodName());
  }

  /** A handler of the user's event starts: the handler named. */
  public static void captureEventHandler(String handler)
  {
    s_Logger.log(Level.FINEST, "Profiler: event handler ", handler);
  }
}

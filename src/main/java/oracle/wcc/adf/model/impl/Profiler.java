/* Marks the service calls of the current thread in the log, one level deeper for each nested call. */
package oracle.wcc.adf.model.impl;

import java.util.logging.Level;

import oracle.wcc.adf.model.WccLogger;

public final class Profiler
{
  private static final WccLogger s_Logger = WccLogger.getLogger();
  private static final ThreadLocal<int[]> s_Depth = ThreadLocal.withInitial(() -> new int[1]);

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
}

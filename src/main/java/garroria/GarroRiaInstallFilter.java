/*
 * The UI enhancements' install filter; the components' filters trace their start and end through
 * it (section uie): the event, the class and method, and the milliseconds taken.
 */
package garroria;

import zendatra.common.Report;

public class GarroRiaInstallFilter
{
  public static void startTrace(String event, Class cls, String method)
  {
    Report.trace("uie", "start " + cls.getName() + "." + method + " " + event, null);
  }

  public static void endTrace(String event, Class cls, String method, long startTime)
  {
    Report.trace("uie", "end " + cls.getName() + "." + method + " " + event + " "
      + (System.currentTimeMillis() - startTime) + "ms", null);
  }
}

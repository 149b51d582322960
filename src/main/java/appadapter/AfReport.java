/*
 * Thin static wrappers that pass a message's toString text and an optional Throwable to the
 * zendatra Report trace, error and warning output, always under the appadapter section.
 */
package appadapter;

import zendatra.common.Report;

public class AfReport {
    
    public static void trace(Object o) {
        Report.trace("appadapter", o.toString(), null);
    }
    
    public static void trace(Object o, Throwable t) {
        Report.trace("appadapter", o.toString(), t);
    }
    
    public static void error(Object o, Throwable t) {
        Report.error("appadapter", o.toString(), t);
    }
    
    public static void warning(Object o, Throwable t) {
        Report.warning("appadapter", o.toString(), t);
    }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 94931 $";
  }
}

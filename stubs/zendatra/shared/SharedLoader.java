/* Stand-in of the host server core: the shared loader; tracing is set by the binder's traceIsVerbose. */
package zendatra.shared;

import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;

public class SharedLoader
{
  public static void configureTracing(DataBinder tracing)
  {
    if ("1".equals(tracing.getLocal("traceIsVerbose")))
    {
      SystemUtils.addAsActiveTrace("*");
    }
  }
}

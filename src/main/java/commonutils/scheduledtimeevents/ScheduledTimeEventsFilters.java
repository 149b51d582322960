/*
 * Hooks component start-up into the server's filter chain. doFilter reads the filter name that the
 * execution context caches under filterParameter, and for extraAfterConfigInit it runs
 * ScheduledTimeEvents.init. That call sets the data directory and field defaults and fills the
 * scheduler table before any service call needs them.
 */
package commonutils.scheduledtimeevents;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;
import zendatra.util.IdcMessage;

/*
 * ScheduledTimeEventsFilters implements the FilterImplementor interface.
 */
public class ScheduledTimeEventsFilters implements FilterImplementor
{
  /**
   *  Initializes the Scheduled Time Events component on the
   *  extraAfterConfigInit filter.
   */
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    // Every path returns 0 so the rest of the filter chain continues. A null context is skipped
    // without any report.
    if (cxt == null)
    {
      // nothing to do, but return 0 to continue
      return 0;
    }

    // Get the filterParameter string
    Object paramObj = cxt.getCachedObject("filterParameter");
    // A missing or non-string parameter is reported but not thrown, so start-up goes on without
    // calling init. Exceptions thrown by init itself do propagate to the caller.
    if (paramObj == null || !(paramObj instanceof String))
    {
      // report the missing filter parameter
      IdcMessage msg = new IdcMessage("csFilterNoParam", new Object[0]);
      Report.error("commonutilities.scheduledtimeevents", null, msg);
      return 0;
    }

    // Get the filter parameter
    String param = (String)paramObj;

    // Handle the extraAfterConfigInit filter
    if (param.equals("extraAfterConfigInit"))
    {
      // Initialize the Scheduled Time Events component
      ScheduledTimeEvents.init();
    }

    // return 0 to continue
    return 0;
  }

  /**
   * Return version information for Scheduled Time Events component.
   * @param obj
   * @return version information
   */
  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 89550 $";
  }
}

/* The records audit trail: an event on a record or folder, traced as the search audit trail is (section rmaaudit). */
package norrano;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.data.DataBinder;
import zendatra.data.Workspace;
import zendatra.server.Service;

public class NorraNoAudit
{
  /** Traces the successful event on the object (id, name) with its details and comments, as the request's user. */
  public static void traceEventSuccess(Workspace ws, Service service, DataBinder binder, String id, String name,
    String details, String comments)
  {
    String user = (service != null && service.getUserData() != null) ? service.getUserData().m_name
      : binder.getLocal("dUser");
    Report.info("rmaaudit", user + " " + id + " " + name + ": " + details
      + ((comments == null || comments.length() == 0) ? "" : " (" + comments + ")"), null);
  }
}

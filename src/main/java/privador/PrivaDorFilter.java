/*
 * Dispatches server filter hooks by the string cached on the context under "filterParameter". At
 * config init it builds the shared manager once. At subject init it registers a callback that
 * reloads configurations. After a new check-in it has an OracleIntegration evaluate the document
 * and queue any invocation. Every path returns 0.
 */
package privador;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.Service;
import zendatra.server.SubjectCallbackAdapter;
import zendatra.server.SubjectManager;
import zendatra.shared.FilterImplementor;

public class PrivaDorFilter
  implements FilterImplementor
{
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    String param = null;
    Object paramObj = cxt.getCachedObject("filterParameter");
    // A missing or non-string parameter means the hook is not one this filter handles.
    if ((paramObj == null) || (!(paramObj instanceof String))) {
      return 0;
    }
    param = (String)paramObj;

    if (cxt instanceof IdcExtendedLoader)
    {
      IdcExtendedLoader loader = (IdcExtendedLoader)cxt;
      // Loader hooks may pass no workspace, so the loader's own workspace is used instead.
      if (ws == null) {
        ws = loader.getLoaderWorkspace();
      }
    }

    if (param.equals("extraAfterConfigInit"))
    {
      Report.trace("privador", "OraPrivaDorFilter: extraAfterConfigInit.", null);
      // This must run before the check-in path, because getManager returns null until init has
      // created the manager.
      BpelManagerLoader.init();
    }
    else if (param.equals("initSubjects"))
    {
      initSubject(ws);
    } else if (param.equals("postCheckinNewFilter")) {
      Service service = null;
      try {
        // Only a Service context can drive the check-in integration; any other context is just
        // traced. Exceptions from this path are caught and not passed up.
        if ((cxt instanceof Service)) {
          service = (Service)cxt;

          OraBpelManager m_manager = BpelManagerLoader.getManager();
          OracleIntegration m_integrator = new OracleIntegration(m_manager, service);
          m_integrator.soaEvalAndQueueInvoke(binder, service);
        }
        else {
          Report.trace("privador", "cxt not instanceof Service", null);
        }
      }
      catch (Exception e)
      {
        Report.trace("privador", "OraPrivaDorFilter: postCheckinNewFilter failed.", e);
      }
    }

    return 0;
  }

  protected void initSubject(Workspace ws) throws DataException, ServiceException
  {
    SubjectCallbackAdapter callback = null;

    Report.trace("privador", "Creating orabpel subject callback adapter.", null);

    callback = new BpelSubjectCallback();
    callback.setWorkspace(ws);
    callback.setLists(null, null);
    // The callback is registered under the same "privador" subject name that it later
    // refreshes.
    SubjectManager.registerCallback("privador", callback);
    SubjectManager.forceRefresh("privador");
  }

  public static Object idcVersionInfo(Object m) {
    return 

      "releaseInfo=dev,releaseRevision=$Rev: 119264 $";
  }
}

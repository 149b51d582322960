/*
 * Stand-in of the host server core: the base of a server process. startProviders starts the
 * system's incoming provider (the class named by SystemIncomingProviderKeys in the start context,
 * or the setting SystemIncomingProviderClass), which takes requests on ZendatraServerPort, then
 * fires extraAfterProvidersStartedInit in the start context.
 */
package zendatra.server;

import zendatra.common.ExecutionContext;
import zendatra.common.IntervalData;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.host.Host;
import zendatra.provider.SocketIncomingProvider;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

public class IdcManagerBase
{
  /** The running time of the server, from its start. */
  public static IntervalData m_serverStartTime;
  public static SocketIncomingProvider m_incomingProvider;

  /** Milliseconds the server has been up; 0 before it started. */
  public static long getUpTime()
  {
    return (m_serverStartTime == null) ? 0 : m_serverStartTime.getInterval();
  }

  protected void startProviders() throws DataException, ServiceException
  {
    ExecutionContext cxt = Host.m_startContext;
    String cls = SharedObjects.getEnvironmentValue("SystemIncomingProviderClass");
    String[][] keys = (cxt == null) ? null : (String[][]) cxt.getCachedObject("SystemIncomingProviderKeys");
    if (cls == null && keys != null)
    {
      cls = keys[0][2];
    }
    if (cls != null)
    {
      m_incomingProvider = (SocketIncomingProvider) ComponentClassFactory.createClassInstance(cls, cls,
        "!csProviderUnableToCreate," + cls);
      m_incomingProvider.startListening();
      Report.info("startup", m_incomingProvider.getReportString("startup"), null);
    }
    PluginFilters.filter("extraAfterProvidersStartedInit", Host.getWorkspace(),
      new DataBinder(SharedObjects.getEnvironment()), cxt);
  }
}

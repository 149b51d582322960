package pelravia.common;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.data.DataBinder;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.ServiceManager;
import zendatra.shared.SharedObjects;

import java.util.Properties;

/**
 * Runs the service requests of the Content Tracker reduction (document info, SctService queries)
 * in this content server, on the system database.
 */
public class ScsServiceExecutor
{
  protected static Workspace m_workspace = null;

  /**
   * Finds the system database the requests run on.
   */
  public static void init() throws ScsLogException
  {
    Provider p = Providers.getProvider("SystemDatabase");
    if (p == null || p.getProvider() == null)
    {
      throw new ScsLogException(LocaleResources.localizeMessage("!csSctErrNoProvider", null));
    }
    m_workspace = (Workspace) p.getProvider();
  }

  /**
   * Runs the request the properties give (IdcService and its parameters) and returns its
   * response; a request that fails, or answers a StatusCode other than 0, raises its message.
   */
  public static DataBinder sendRequestCheckStatus(Properties props) throws ScsLogException
  {
    DataBinder binder = new DataBinder(SharedObjects.getEnvironment());
    for (String key : props.stringPropertyNames())
    {
      binder.putLocal(key, props.getProperty(key));
    }
    ServiceManager mgr = new ServiceManager();
    mgr.init(binder, m_workspace);
    try
    {
      mgr.processCommand();
    }
    catch (Exception e)
    {
      String errMsg = LocaleUtils.encodeMessage("csSctErrServiceRequest", e.getMessage(),
        props.getProperty("IdcService"));
      throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
    }
    finally
    {
      mgr.clear();
    }
    String status = binder.getLocal("StatusCode");
    if (status != null && status.length() > 0 && !status.equals("0"))
    {
      throw new ScsLogException(LocaleResources.localizeMessage(binder.getLocal("StatusMessage"), null));
    }
    return binder;
  }
}

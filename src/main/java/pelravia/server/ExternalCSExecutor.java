/*
 * Builds a map from instance prefix to outgoing provider when constructed, then sends admin proxy
 * requests to those providers and turns a non-zero status into a ServiceException. Proxied servers
 * are keyed by their relative web root, while a proxy server records its notify target under the
 * reserved master key. The public sendRequestCheckStatus looks up the provider, copies the request
 * properties into a binder and hands it to the private overload. That overload sends through
 * sendRequest and then inspects the returned status.
 */
package pelravia.server;

import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.provider.ServerRequestUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * <p>Management point to access external Content Servers.  In a clustered
 * environment, there is a need to access external servers by fully contacting
 * them through web requests.  This class handles finding matching provider
 * configurations for external Content Servers, and sending them requests.</p>
 */
public class ExternalCSExecutor
{
  public ExternalCSExecutor()
  {
    // Each construction scans the providers again, so a new instance reflects the current provider
    // list.
    Vector providerList = Providers.getProvidersOfType("outgoing");
    // search for other CS instances that are reached through a web request
    for (Enumeration list = providerList.elements(); list.hasMoreElements();)
    {
      Provider aProvider = (Provider)list.nextElement();
      String providerName = aProvider.getName();
      DataBinder providerData = aProvider.getProviderData();
      String isProxiedServer = providerData.getLocal("IsProxiedServer");
      // A missing or unparsable flag counts as false.
      if (StringUtils.convertToBool(isProxiedServer, false))
      {
        String webRoot = providerData.getLocal("HttpRelativeWebRoot");
        // Only web roots starting with a slash are used, and the key drops that slash, so "/cs2"
        // is stored as "cs2".
        if (webRoot != null && webRoot.startsWith("/"))
        {
          DataBinder binder = new DataBinder();
          // simple test, need to make sure external server is up and running
          binder.putLocal(PROP_IDC_SERVICE, "PING_SERVER");
          try
          {
            // we do not care what it returns, thus the DataBinders are the same
            ServerRequestUtils.doAdminProxyRequest(
                  aProvider, binder, binder, new ExecutionContextAdaptor());
          }
          catch (Exception ex)
          {
            String msg = "Could not contact server for " + providerName + " " +
                         ex.toString();
            Log.error( msg );
          }
          m_instanceProviders.put(webRoot.substring(1), aProvider);
        }
      }
      else
      if ( SctConfigInfo.getIsProxy() )
      {
        // track the notify target for now, assume it is the master host from
        // the proxy perspective
        String isNotifyTarget = providerData.getLocal("IsNotifyTarget");
        // Providers that are not proxied are considered only when this server is a proxy. If
        // several are flagged as notify target, the last one scanned replaces earlier ones under
        // master.
        if (StringUtils.convertToBool(isNotifyTarget, false))
        {
          m_instanceProviders.put(PROVIDER_MASTER, aProvider);
        }
      }
    }
  }

  public boolean hasExternalInstances()
  {
    // True once the constructor has registered at least one provider.
    return (!m_instanceProviders.isEmpty());
  }

  /**
   * Utility function to send a request to an external server.
   */
  public DataBinder sendRequestCheckStatus(String instancePrefix,
                               Properties request) throws ServiceException
  {
    // An unknown prefix raises the declared ServiceException.
    Provider instanceProvider = m_instanceProviders.get(instancePrefix);
    if (instanceProvider == null)
    {
      String errMsg = LocaleUtils.encodeMessage(
          "csSctErrExternalCSNotFound", null, instancePrefix);
      throw new ServiceException( errMsg );
    }
    DataBinder binder = new DataBinder();
    // The same binder serves as input and output, so response values overwrite request values of
    // the same name.
    binder.setLocalData(request);
    return sendRequestCheckStatus(instanceProvider, binder, binder);
  }


  /**
   * Utility function to make sending data to an external server performed in
   * a consistent manner.
   */
  private void sendRequest(Provider provider, DataBinder inBinder,
                           DataBinder outBinder)
                    throws ServiceException
  {
    try
    {
      ServerRequestUtils.doAdminProxyRequest(provider, inBinder, outBinder,
                                             new ExecutionContextAdaptor());
    }
    catch (Exception ex)
    {
      // Every send failure is wrapped with the provider name and the exception text, so callers
      // only deal with ServiceException.
      String errMsg = LocaleUtils.encodeMessage(
          "csSctErrSendingProvider", null, provider.getName(),
          ex.toString());
      throw new ServiceException(errMsg);
    }
  }

  /**
   * Send a request to a provider, returning a DataBinder if successful.
   */
  private DataBinder sendRequestCheckStatus(Provider provider,
                                            DataBinder inBinder,
                                            DataBinder outBinder)
                    throws ServiceException
  {
    sendRequest(provider, inBinder, outBinder);
    // A missing status code counts as success, as does "0". Any other value, such as "-1", becomes
    // a ServiceException naming the code, provider, service and status message. The service name
    // is read from the input binder after the send, and on the public path that binder also
    // received the response.
    String statusCode = outBinder.getLocal(PROP_STATUS_CODE);
    if (statusCode != null && ! statusCode.equals("0"))
    {
      String errMsg = LocaleUtils.encodeMessage(
          "csSctErrExternalRequest", null, new String[]{
            statusCode, provider.getName(),
            inBinder.getLocal(PROP_IDC_SERVICE),
            outBinder.getLocal(PROP_STATUS_MSG) });
      throw new ServiceException( errMsg );
    }
    return outBinder;
  }

  /**
   * Filled only by the constructor. Keys are web roots without the leading slash, plus master.
   */
  private Hashtable<String, Provider> m_instanceProviders =
      new Hashtable<String, Provider>();

  public static Object idcVersionInfo(Object idcVersion)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 79461 $";
  }

  /**
   *  Name of reserved provider for master server.
   */
  public static final String PROVIDER_MASTER = "master";

  /**
   * Binder keys read from the response to judge success.
   */
  private static final String PROP_STATUS_CODE = "StatusCode";
  private static final String PROP_STATUS_MSG = "StatusMessage";
  public static final String PROP_IDC_SERVICE = "IdcService";
}

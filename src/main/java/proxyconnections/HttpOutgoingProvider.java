/*
 * Supplies outgoing HTTP connections to another server for the provider framework. init stores the
 * provider and its ServerCgiUrl and marks the provider started. After stopProvider clears that
 * flag, createConnection refuses with a ServiceException until startProvider sets the flag again,
 * and so does createRequest, which is built on it. Connections and requests are created through
 * the provider from a class key and a class name.
 */
package proxyconnections;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.provider.OutgoingConnection;
import zendatra.provider.OutgoingProvider;
import zendatra.provider.Provider;
import zendatra.provider.ProviderConfig;
import zendatra.provider.ProviderInterface;
import zendatra.provider.ServerRequest;
import zendatra.provider.ServerRequestUtils;

import java.util.Properties;

public class HttpOutgoingProvider implements ProviderInterface, OutgoingProvider
{
  protected Provider m_provider = null;
  protected boolean m_isStarted = false;
  protected String m_cgiUrl = null;

  public void init(Provider provider) throws DataException
  {
    m_provider = provider;
    DataBinder providerData = provider.getProviderData();
    m_cgiUrl = providerData.getLocal("ServerCgiUrl");
    m_isStarted = true;
  }

  public String getReportString(String key)
  {
    return null;
  }

  public void startProvider() throws DataException, ServiceException
  {
    m_isStarted = true;
  }

  public void stopProvider()
  {
    m_isStarted = false;
  }

  public Provider getProvider()
  {
    return m_provider;
  }

  public boolean isStarted()
  {
    return m_isStarted;
  }

  public ProviderConfig createProviderConfig()
    throws DataException
  {
    ProviderConfig pCon = (ProviderConfig) 
      m_provider.createClass("ProviderConfig",
      "zendatra.provider.ProviderConfigImpl");
    return pCon;
  }

  public void testConnection(DataBinder binder, ExecutionContext ctxt)
    throws ServiceException, DataException
  {
    // The same binder serves as request and response, so its IdcService is overwritten with
    // PING_SERVER and the reply lands in the caller's binder. A null context is replaced by an
    // empty adaptor.
    ExecutionContext o = ctxt;
    binder.putLocal("IdcService", "PING_SERVER");
    if (o == null)
    {
      o = new ExecutionContextAdaptor();
    }
    ServerRequestUtils.doAdminProxyRequest(m_provider, binder, binder,
      o);
  }

  public void pollConnectionState(DataBinder provData, 
    Properties provState)
  {
  }

  public void releaseConnection()
  {
  }

  public OutgoingConnection createConnection() 
    throws ServiceException, DataException
  {
    if (!m_isStarted)
    {
      throw new ServiceException(-25, 
      "!csProxyConnectionOutgoingNotAvailable");
    }
    // The object the provider creates for this key is cast to HttpOutgoingConnection. It receives
    // the provider data and the CGI URL before it connects.
    HttpOutgoingConnection con = (HttpOutgoingConnection) 
      m_provider.createClass("ProviderConnection",
        "proxyconnections.HttpOutgoingConnection");
    con.setProviderData(m_provider.getProviderData());
    con.init(m_cgiUrl);
    con.connectToServer();

    return con;
  }

  public ServerRequest createRequest() throws ServiceException, DataException
  {
    OutgoingConnection con = createConnection();
    if (con == null)
    {
      throw new ServiceException(-25, 
        "!csProxyConnectionOutgoingCannotCreate");
    }
    // The request wraps the newly created, already connected connection.
    ServerRequest sr = (ServerRequest) m_provider.createClass(
      "ProviderRequest",    "zendatra.provider.StandardServerRequest");
    sr.setOutgoingConnection(con);
    return sr;
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev$";
  }
}

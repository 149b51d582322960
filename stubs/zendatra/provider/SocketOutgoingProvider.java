/*
 * Stand-in of the host server core: a provider whose requests go over a socket to another server.
 * A connection is an object of its ProviderConnection class (default SocketOutgoingConnection)
 * opened to ZendatraServerHostName (else HttpServerAddress, default localhost) at ServerPort; a
 * request an object of its ProviderRequest class (default StandardServerRequest) on a new
 * connection. It hands out connections only once started.
 */
package zendatra.provider;

import java.util.Properties;
import zendatra.common.ExecutionContext;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;

public class SocketOutgoingProvider implements OutgoingProvider, ProviderInterface
{
  protected Provider m_provider;
  protected boolean m_isStarted;

  public void init(Provider provider) throws DataException
  {
    m_provider = provider;
  }

  public Provider getProvider()
  {
    return m_provider;
  }

  public String getReportString(String key)
  {
    return "";
  }

  public void startProvider() throws DataException, ServiceException
  {
    m_isStarted = true;
  }

  public void stopProvider()
  {
    m_isStarted = false;
  }

  public boolean isStarted()
  {
    return m_isStarted;
  }

  public OutgoingConnection createConnection() throws ServiceException, DataException
  {
    if (!isStarted())
    {
      throw new ServiceException(-25, "!csConnectionNotAvailable");
    }
    DataBinder data = m_provider.getProviderData();
    SocketOutgoingConnection con = (SocketOutgoingConnection) m_provider.createClass("ProviderConnection",
      "zendatra.provider.SocketOutgoingConnection");
    con.m_provider = m_provider;
    con.setProviderData(data);
    String host = data.getLocal("ZendatraServerHostName");
    con.init((host != null) ? host : data.getLocalData().getProperty("HttpServerAddress", "localhost"),
      NumberUtils.parseInteger(data.getLocal("ServerPort"), 0));
    con.connectToServer();
    return con;
  }

  public ServerRequest createRequest() throws ServiceException, DataException
  {
    OutgoingConnection con = createConnection();
    ServerRequest request = (ServerRequest) m_provider.createClass("ProviderRequest", "zendatra.provider.StandardServerRequest");
    request.setOutgoingConnection(con);
    return request;
  }

  /** Pings the other server (PING_SERVER) through the provider. */
  public void testConnection(DataBinder binder, ExecutionContext cxt) throws ServiceException, DataException
  {
    binder.putLocal("IdcService", "PING_SERVER");
    ServerRequestUtils.doAnonymousProxyRequest(m_provider, binder, cxt);
  }

  /** The state of the connection: what the last request left. */
  public void pollConnectionState(DataBinder providerData, Properties providerState)
  {
  }
}

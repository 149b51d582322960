/*
 * Manages a pool of keepalive socket connections for an outgoing provider and hands them out per
 * thread. startProvider fills the pool. getOutgoingConnection and createConnection reserve a
 * connection keyed by the calling thread's name, and releaseConnection returns it under a name, so
 * reserve and release must use matching names. The started flag lives in a superclass field on
 * versions older than 7.3 and in the provider state otherwise. testConnection and
 * pollConnectionState publish how many pooled connections are good.
 */
package idc.provider;

import zendatra.common.ClassHelper;
import zendatra.common.ClassHelperUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.VersionInfo;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.provider.OutgoingConnection;
import zendatra.provider.Provider;
import zendatra.provider.ProviderConnection;
import zendatra.provider.ProviderPoolManager;
import zendatra.provider.ServerRequestUtils;
import zendatra.provider.SocketOutgoingConnection;
import zendatra.provider.SocketOutgoingProvider;
import zendatra.util.IdcMessage;

import java.util.Properties;
import java.util.Vector;

public class KeepaliveSocketOutgoingProvider
    extends SocketOutgoingProvider
{
  protected ProviderPoolManager m_poolManager = null;

  boolean m_useLegacy = false;
  ClassHelper m_this = null;

  public KeepaliveSocketOutgoingProvider()
  {
  }

  public void init(Provider provider)
      throws DataException
  {
    super.init(provider);
    m_useLegacy = SystemUtils.isOlderVersion("7.3", VersionInfo.getProductVersionInfo());
    m_poolManager = new ProviderPoolManager();
    m_poolManager.init(provider);
    m_poolManager.setForceSync(false);
    Properties provState = m_provider.getProviderState();
    // Reports a good connection until pollConnectionState records otherwise.
    provState.put("IsBadConnection", "0");

    try
    {
      // this is a kung-fu of initializing this instance with the superclass for calling
      // some overridden methods in here
      m_this = ClassHelperUtils.createClassHelperRef("zendatra.provider.SocketOutgoingProvider");
      // Binds the helper to this object so the superclass's m_isStarted field can be read and
      // written on legacy versions.
      m_this.initWithObject(this);
    }
    catch (ServiceException s)
    {
      throw new DataException(s, new IdcMessage("csSpErrorInitializingProvider", new Object[0]));
    }
  }

  public String getReportString(String key)
  {
    // Only the startup key has a message; every other key yields an empty string.
    String msg = "";
    if (key.equals("startup"))
    {
      msg = "!csLdapStartedProvider";
    }
    return msg;
  }

  public void startProvider()
      throws DataException, ServiceException
  {
    if (m_useLegacy)
    {
      m_this.setBooleanValue("m_isStarted", true);
    }
    else
    {
      m_provider.getProviderState().put("isStarted", "1");
    }
    DataBinder providerData = m_provider.getProviderData();
    // NumConnections defaults to 3 when missing. That many connections are added on every call, so
    // each further call to startProvider grows the pool.
    int numCons = NumberUtils.parseInteger(
        providerData.getLocal("NumConnections"), 3);
    for(int i = 0; i < numCons; ++i)
    {
      m_poolManager.addConnectionToPool();
    }
    Properties provState = m_provider.getProviderState();
    provState.put("IsBadConnection", "0");
  }

  public void stopProvider()
  {
    // The pool is cleaned up before the started flag is cleared.
    m_poolManager.cleanUp();
    if (m_useLegacy)
    {
      try
      {
        m_this.setBooleanValue("m_isStarted", false);
      }
      catch (ServiceException s)
      {
        SystemUtils.traceDumpException("ssl-socket", "Error setting isStarted", s);
      }
    }
    else
    {
      m_provider.getProviderState().put("isStarted", "0");
    }
  }

  public boolean isStarted()
  {
    boolean isStarted = false;
    if (m_useLegacy)
    {
      try
      {
        isStarted = m_this.getBooleanValue("m_isStarted");
      }
      catch (ServiceException s)
      {
        SystemUtils.traceDumpException("ssl-socket", "Error setting isStarted", s);
      }
    }
    else
    {
      // Any value other than a true string, including absence, means the provider is not started.
      isStarted = StringUtils.convertToBool((String)
          m_provider.getProviderState().get("isStarted"), false);
    }
    return isStarted;
  }

  public void testConnection(DataBinder binder, ExecutionContext ctxt)
      throws ServiceException, DataException
  {
    // An empty pool gets one restart attempt; if it is still empty, the test fails.
    if (m_poolManager.getAllConnections().size() <= 0)
    {
      SystemUtils.trace("ssl-socket", "Attempting to restart provider.");
      startProvider();
      if (m_poolManager.getAllConnections().size() <= 0)
      {
        throw new ServiceException("csConnetionInError");
      }
    }
    ProviderConnection con = getOutgoingConnection();
    try
    {
      // prepareUse resets the reserved connection, reconnecting it if it has no socket, before it
      // is checked.
      con.prepareUse();
      if (con.isBadConnection())
      {
        SystemUtils.trace("keepalive", "Connection is bad.");
        throw new ServiceException("csConnectionInError");
      }
      binder.putLocal("IdcService", "PING_SERVER");
      ServerRequestUtils.doAnonymousProxyRequest(m_provider, binder, ctxt);
    }
    finally
    {
      // Released in finally so the thread's reservation is returned even when the check or the
      // ping request throws.
      releaseConnection();
    }
    // Reached only if the ping succeeded.
    pollConnectionState(m_provider.getProviderData(),
                        m_provider.getProviderState());
  }

  public void pollConnectionState(DataBinder provData, Properties provState)
  {
    Vector connections = m_poolManager.getAllConnections();
    int num = connections.size();
    int numGood = 0;
    for (int i = 0; i < num; i++)
    {
      ProviderConnection connection = (ProviderConnection) connections
          .elementAt(i);
      // isBadConnection also closes any bad stream it finds, so polling has that side effect.
      if (!connection.isBadConnection())
      {
        numGood++;
      }
    }
    String str = LocaleUtils.encodeMessage("csJdbcConnectionGoodMessage",
        null, "" + numGood, "" + num);
    provState.put("ConnectionState", str);
    // The provider is marked bad only when no connection is good: 1 good of 3 gives '0', and 0 of
    // 3 gives '1'.
    provState.put("IsBadConnection", (numGood == 0) ? "1" : "0");
  }

  public void releaseConnection()
  {
    Thread currentThread = Thread.currentThread();
    // Releases the reservation held under the current thread's name.
    releaseConnection(currentThread.getName());
  }

  public void releaseConnection(String threadName)
  {
    SystemUtils.trace("keepalive", "Release connection.");
    m_poolManager.releaseConnection(threadName);
  }

  protected KeepaliveSocketOutgoingConnection getOutgoingConnection()
      throws ServiceException
  {
    Thread thrd = Thread.currentThread();
    String name = thrd.getName();
    SystemUtils.trace("keepalive", "Reserve connection for '" + name + "'");
    ProviderConnection con = null;
    // An empty pool fails at once with csNoConnectionsAvailableMsg.
    if (m_poolManager.getAllConnections().size() <= 0)
    {
      throw new ServiceException("csNoConnectionsAvailableMsg");
    }
    try
    {
      // Reserves by thread name. A DataException is rethrown as a ServiceException carrying its
      // message.
      con = m_poolManager.getConnection(name);
    }
    catch (DataException d)
    {
      throw new ServiceException(d.getMessage());
    }
    // The provider is marked active on every successful reservation.
    m_provider.markState("active");
    return (KeepaliveSocketOutgoingConnection) con;
  }

  public OutgoingConnection createConnection()
      throws ServiceException, DataException
  {
    boolean isStarted = false;
    if (m_useLegacy)
    {
      try
      {
        isStarted = m_this.getBooleanValue("m_isStarted");
      }
      catch (ServiceException s)
      {
        SystemUtils.traceDumpException("ssl-socket", "Error setting isStarted", s);
      }
    }
    else
    {
      isStarted = StringUtils.convertToBool((String)
          m_provider.getProviderState().get("isStarted"), false);
    }
    // Refuses with an error while the provider is not started; a connection is handed out only
    // after startProvider.
    if (!isStarted)
    {
      throw new ServiceException(-25,
                                 "!csConnectionNotAvailable");
    }
    return getOutgoingConnection();
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 96166 $";
  }

}

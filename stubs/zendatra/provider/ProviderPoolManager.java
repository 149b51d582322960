/*
 * Stand-in of the host server core: the pool of a provider's connections. Each connection is an
 * object of the provider's ProviderConnection class, readied with the provider's data. A
 * connection is reserved under a name (a thread's) and stays that name's until released; a
 * request for a name with none waits for a free one up to ProviderConnectionWaitSeconds
 * (default 30).
 */
package zendatra.provider;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.data.DataException;

public class ProviderPoolManager implements ProviderConnectionManager
{
  protected Provider m_provider;
  protected Vector m_connections = new Vector();
  protected Map<String, ProviderConnection> m_reserved = new HashMap<>();
  protected boolean m_forceSync = true;

  public void init(Provider provider)
  {
    m_provider = provider;
  }

  /** Whether every use of a connection is serialized through the pool (here a reservation always is). */
  public void setForceSync(boolean forceSync)
  {
    m_forceSync = forceSync;
  }

  /** Makes one more connection of the provider's ProviderConnection class and puts it in the pool. */
  public void addConnectionToPool() throws DataException
  {
    ProviderConnection con = (ProviderConnection) m_provider.createClass("ProviderConnection",
      "zendatra.provider.SocketOutgoingConnection");
    if (con instanceof SocketOutgoingConnection)
    {
      ((SocketOutgoingConnection) con).m_provider = m_provider;
    }
    con.init(this, m_provider.getProviderData());
    synchronized (this)
    {
      m_connections.add(con);
      notifyAll();
    }
  }

  public synchronized Vector getAllConnections()
  {
    return new Vector(m_connections);
  }

  public synchronized ProviderConnection getConnection(String name) throws DataException
  {
    ProviderConnection con = m_reserved.get(name);
    long wait = 1000L * NumberUtils.parseInteger(m_provider.getProviderData().getLocal("ProviderConnectionWaitSeconds"), 30);
    long end = System.currentTimeMillis() + wait;
    while (con == null)
    {
      for (Object c : m_connections)
      {
        if (!m_reserved.containsValue(c))
        {
          con = (ProviderConnection) c;
          break;
        }
      }
      long left = end - System.currentTimeMillis();
      if (con != null || left <= 0)
      {
        break;
      }
      try
      {
        wait(left);
      }
      catch (InterruptedException e)
      {
        break;
      }
    }
    if (con == null)
    {
      throw new DataException(LocaleUtils.encodeMessage("csProviderNoConnectionAvailable", null, m_provider.getName()));
    }
    m_reserved.put(name, con);
    return con;
  }

  public synchronized void releaseConnection(String name)
  {
    m_reserved.remove(name);
    notifyAll();
  }

  /** Closes the pool's connections and empties it. */
  public synchronized void cleanUp()
  {
    for (Object c : m_connections)
    {
      ((ProviderConnection) c).close();
    }
    m_connections.clear();
    m_reserved.clear();
    notifyAll();
  }
}

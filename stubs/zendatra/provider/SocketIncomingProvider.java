/*
 * Stand-in of the host server core: a provider that takes the server's requests.
 * As the system's incoming provider (startListening) it hands on to the host's listener on
 * loopback (zendatra.host.HostListener: request binders posted to /idcplg) at port
 * ZendatraServerPort (default 5555; 0 or less: no listening); the listener's thread keeps the
 * server process running.
 * As a provider of the providers' settings (init, startProvider) it listens on loopback at its
 * ServerPort (0: a free port; the port taken is its state's ServerPort) with the server socket
 * of createServerSocket; each connection it accepts is an object of its ProviderConnection class
 * (default SocketIncomingConnection), served by a thread of its ProviderServerThread class
 * (default zendatra.server.IdcServerThread). stopProvider closes the server socket and the
 * connections. Its state counts the connections accepted (AcceptedConnections).
 */
package zendatra.provider;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ServerSocketFactory;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.host.HostListener;
import zendatra.server.IdcServerThread;
import zendatra.shared.SharedObjects;

public class SocketIncomingProvider implements ProviderInterface
{
  protected int m_serverPort;
  protected HttpServer m_server;
  protected Provider m_provider;
  protected ServerSocket m_serverSocket;
  protected List<Socket> m_accepted = new CopyOnWriteArrayList<>();

  public String getProcessIdString()
  {
    return String.valueOf(ProcessHandle.current().pid());
  }

  public String getReportString(String key)
  {
    return null;
  }

  public void startListening()
  {
    m_serverPort = SharedObjects.getEnvironmentInt("ZendatraServerPort", 5555);
    if (m_serverPort <= 0)
    {
      return;
    }
    try
    {
      m_server = HostListener.listen(m_serverPort);
    }
    catch (Exception e)
    {
      Report.error("startup", "unable to listen on port " + m_serverPort, e);
    }
  }

  public void init(Provider provider) throws DataException
  {
    m_provider = provider;
  }

  public Provider getProvider()
  {
    return m_provider;
  }

  public ServerSocketFactory createServerSocketFactory()
  {
    return ServerSocketFactory.getDefault();
  }

  public ServerSocket createServerSocket(int serverPort, int backlog, InetAddress serverAddress) throws IOException
  {
    return createServerSocketFactory().createServerSocket(serverPort, backlog, serverAddress);
  }

  public void startProvider() throws DataException, ServiceException
  {
    DataBinder data = m_provider.getProviderData();
    m_serverPort = NumberUtils.parseInteger(data.getLocal("ServerPort"), 0);
    try
    {
      m_serverSocket = createServerSocket(m_serverPort, 50, InetAddress.getLoopbackAddress());
    }
    catch (IOException e)
    {
      throw new ServiceException(e, LocaleUtils.encodeMessage("csProviderUnableToListen", null, m_provider.getName(), "" + m_serverPort));
    }
    m_provider.getProviderState().put("ServerPort", String.valueOf(m_serverSocket.getLocalPort()));
    m_provider.markState("listening");
    Thread accept = new Thread(() -> {
      while (!m_serverSocket.isClosed())
      {
        try
        {
          Socket socket = m_serverSocket.accept();
          m_accepted.removeIf(Socket::isClosed);
          m_accepted.add(socket);
          Properties state = m_provider.getProviderState();
          state.put("AcceptedConnections", String.valueOf(NumberUtils.parseInteger(state.getProperty("AcceptedConnections"), 0) + 1));
          SocketIncomingConnection con = (SocketIncomingConnection) m_provider.createClass("ProviderConnection",
            "zendatra.provider.SocketIncomingConnection");
          con.setProviderData(data);
          con.init(socket);
          IdcServerThread thread = (IdcServerThread) m_provider.createClass("ProviderServerThread",
            "zendatra.server.IdcServerThread");
          thread.init(con);
          thread.start();
        }
        catch (IOException e)
        {
          // the server socket closed: the provider stopped
        }
        catch (DataException e)
        {
          Report.error("socketrequests", "unable to serve a connection of " + m_provider.getName(), e);
        }
      }
    }, "provider " + m_provider.getName());
    accept.setDaemon(true);
    accept.start();
  }

  public void stopProvider()
  {
    try
    {
      if (m_serverSocket != null)
      {
        m_serverSocket.close();
      }
      for (Socket s : m_accepted)
      {
        s.close();
      }
    }
    catch (IOException ignore)
    {
    }
    m_accepted.clear();
  }
}

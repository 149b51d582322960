/*
 * Stand-in of the host server core: a socket connection to another server. connectToServer opens
 * the socket (the factory of createSocketFactory) to the host and port init was given. The
 * connection's state is its raw connection (getRawConnection): socket, inputStream, outputStream
 * and inError (true or 1 when the connection failed). startRequest writes a request's headers (NAME=VALUE
 * lines, REQUEST_METHOD first, ended by a $$$$ line) and hands back the stream for its body;
 * closeServerConnection ends the request by closing the socket.
 */
package zendatra.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import javax.net.SocketFactory;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;

public class SocketOutgoingConnection implements OutgoingConnection
{
  protected Provider m_provider;
  protected DataBinder m_providerData;
  protected String m_host;
  protected int m_port;
  protected java.util.Map<String, Object> m_rawConnection = new java.util.concurrent.ConcurrentHashMap<>();

  public SocketOutgoingConnection()
  {
  }

  /** A connection over streams already open. */
  public SocketOutgoingConnection(OutputStream outStream, InputStream inStream)
  {
    m_rawConnection.put("outputStream", outStream);
    m_rawConnection.put("inputStream", inStream);
  }

  /** The provider's data; the provider is the one its ProviderName names, unless one was given. */
  public void setProviderData(DataBinder data)
  {
    m_providerData = data;
    if (m_provider == null && data != null)
    {
      String name = data.getLocal("ProviderName");
      m_provider = Providers.getFromAllProviders(name != null ? name : String.valueOf(data.getLocal("pName")));
    }
  }

  public java.util.Map getRawConnection()
  {
    return m_rawConnection;
  }

  public boolean isInError()
  {
    return zendatra.common.StringUtils.convertToBool(String.valueOf(m_rawConnection.get("inError")), false);
  }

  public DataBinder getProviderData()
  {
    return m_providerData;
  }

  public Provider getProvider()
  {
    return m_provider;
  }

  public void init(String host, int port)
  {
    m_host = host;
    m_port = port;
  }

  public SocketFactory createSocketFactory()
  {
    return SocketFactory.getDefault();
  }

  public void connectToServer() throws ServiceException
  {
    SocketFactory factory = createSocketFactory();
    try
    {
      if (factory == null)
      {
        throw new IOException("no socket factory");
      }
      Socket socket = factory.createSocket(m_host, m_port);
      m_rawConnection.put("socket", socket);
      m_rawConnection.put("inputStream", socket.getInputStream());
      m_rawConnection.put("outputStream", socket.getOutputStream());
      m_rawConnection.put("inError", false);
    }
    catch (IOException e)
    {
      m_rawConnection.put("inError", true);
      throw new ServiceException(e, LocaleUtils.encodeMessage("csProviderUnableToConnect", null, m_host, "" + m_port));
    }
  }

  /** Writes the request's headers and returns the stream its body goes to. */
  public OutputStream startRequest(Properties props) throws ServiceException
  {
    StringBuilder headers = new StringBuilder("REQUEST_METHOD=" + props.getProperty("REQUEST_METHOD", "POST") + "\n");
    for (String name : props.stringPropertyNames())
    {
      if (!name.equals("REQUEST_METHOD"))
      {
        headers.append(name).append('=').append(props.getProperty(name)).append('\n');
      }
    }
    headers.append("$$$$\n");
    try
    {
      getOutputStream().write(headers.toString().getBytes(StandardCharsets.UTF_8));
    }
    catch (IOException e)
    {
      m_rawConnection.put("inError", true);
      throw new ServiceException(e, LocaleUtils.encodeMessage("csProviderRequestError", null, m_host));
    }
    return getOutputStream();
  }

  public InputStream getInputStream()
  {
    return (InputStream) m_rawConnection.get("inputStream");
  }

  public OutputStream getOutputStream()
  {
    return (OutputStream) m_rawConnection.get("outputStream");
  }

  /** The request is over: the socket is closed. */
  public void closeServerConnection()
  {
    close();
  }

  public void close()
  {
    try
    {
      Object socket = m_rawConnection.remove("socket");
      if (socket != null)
      {
        ((Socket) socket).close();
      }
    }
    catch (IOException ignore)
    {
    }
  }
}

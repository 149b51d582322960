/* Stand-in of the host server core: a connection an incoming socket provider accepted; closing it closes the socket. */
package zendatra.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;

public class SocketIncomingConnection
{
  protected DataBinder m_providerData;
  protected Provider m_provider;
  protected Socket m_socket;

  public void setProviderData(DataBinder providerData)
  {
    m_providerData = providerData;
  }

  public void init(Socket socket) throws DataException
  {
    m_socket = socket;
  }

  public InputStream getInputStream() throws IOException
  {
    return m_socket.getInputStream();
  }

  public OutputStream getOutputStream() throws IOException
  {
    return m_socket.getOutputStream();
  }

  public void close()
  {
    try
    {
      m_socket.close();
    }
    catch (IOException e)
    {
      printTraceMessage("Error closing socket: " + e.getMessage());
    }
  }

  protected void printTraceMessage(String msg)
  {
    SystemUtils.trace("socketrequests", msg);
  }
}

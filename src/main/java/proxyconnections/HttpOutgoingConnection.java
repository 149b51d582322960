/*
 * The HTTP connection of an outgoing provider to another server's CGI address (ServerCgiUrl): it
 * keeps the provider's settings and opens the connection to that address.
 */
package proxyconnections;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.provider.OutgoingConnection;

public class HttpOutgoingConnection implements OutgoingConnection
{
  protected DataBinder m_providerData;
  protected String m_cgiUrl;
  protected URLConnection m_urlConn;

  public void setProviderData(DataBinder providerData)
  {
    m_providerData = providerData;
  }

  public void init(String cgiUrl)
  {
    m_cgiUrl = cgiUrl;
  }

  public void connectToServer() throws ServiceException
  {
    try
    {
      m_urlConn = new URL(m_cgiUrl).openConnection();
      m_urlConn.connect();
    }
    catch (IOException e)
    {
      throw new ServiceException(e, "!csProxyConnectionOutgoingCannotCreate");
    }
  }
}

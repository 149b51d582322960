/* Stand-in of the application server's web-service client factory: proxy settings kept as properties. */
package oracle.webservices;

import java.net.InetSocketAddress;
import java.util.List;

public class ConnectionConfigBean implements ConnectionConfig
{
  public InetSocketAddress m_proxyAddress;
  public List<String> m_dontProxyFor;
  public String m_proxyUsername;
  public String m_proxyPass;
  public String m_proxyRealm;
  public String m_proxyPreemptiveBasicAuth;
  public String m_proxyAuthType;

  public void setProxyAddress(InetSocketAddress address)
  {
    m_proxyAddress = address;
  }

  public void setDontProxyForList(List<String> hosts)
  {
    m_dontProxyFor = hosts;
  }

  public void setProxyUsername(String username)
  {
    m_proxyUsername = username;
  }

  public void setProxyPass(String password)
  {
    m_proxyPass = password;
  }

  public void setProxyRealm(String realm)
  {
    m_proxyRealm = realm;
  }

  public void setProxyPreemptiveBasicAuth(String preemptive)
  {
    m_proxyPreemptiveBasicAuth = preemptive;
  }

  public void setProxyAuthType(String type)
  {
    m_proxyAuthType = type;
  }
}

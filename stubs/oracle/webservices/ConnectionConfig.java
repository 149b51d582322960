/* Stand-in of the application server's web-service client factory: the proxy settings of the connections a client opens. */
package oracle.webservices;

import java.net.InetSocketAddress;
import java.util.List;

public interface ConnectionConfig
{
  void setProxyAddress(InetSocketAddress address);

  void setDontProxyForList(List<String> hosts);

  void setProxyUsername(String username);

  void setProxyPass(String password);

  void setProxyRealm(String realm);

  void setProxyPreemptiveBasicAuth(String preemptive);

  void setProxyAuthType(String type);
}

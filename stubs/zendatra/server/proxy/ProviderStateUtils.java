/*
 * Stand-in of the host server core: tests a provider's connection, a socket to its
 * IntradocServerHostName and IntradocServerPort, and records the outcome in its state.
 */
package zendatra.server.proxy;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;
import zendatra.provider.Provider;

public class ProviderStateUtils
{
  public static void testConnection(Provider provider)
  {
    Properties data = provider.getProviderData().getLocalData();
    Properties state = provider.getProviderState();
    String host = data.getProperty("IntradocServerHostName");
    String port = data.getProperty("IntradocServerPort");
    if (host == null || port == null)
    {
      state.put("IsBadConnection", "false");
      return;
    }
    try (Socket socket = new Socket())
    {
      socket.connect(new InetSocketAddress(host, Integer.parseInt(port.trim())), 2000);
      state.put("IsBadConnection", "false");
    }
    catch (Exception e)
    {
      state.put("IsBadConnection", "true");
      state.put("LastConnectionError", String.valueOf(e.getMessage()));
    }
  }
}

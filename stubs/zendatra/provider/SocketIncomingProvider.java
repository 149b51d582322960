/*
 * Stand-in of the host server core: the provider that takes the server's requests. It hands on to
 * the host's listener on loopback (zendatra.host.HostListener: request binders posted to /idcplg)
 * at port ZendatraServerPort (default 5555; 0 or less: no listening). The listener's thread keeps
 * the server process running.
 */
package zendatra.provider;

import com.sun.net.httpserver.HttpServer;
import zendatra.common.Report;
import zendatra.host.HostListener;
import zendatra.shared.SharedObjects;

public class SocketIncomingProvider
{
  protected int m_serverPort;
  protected HttpServer m_server;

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
}

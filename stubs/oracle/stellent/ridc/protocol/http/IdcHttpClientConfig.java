/* Stand-in of the remote client library of the content server: the settings of a client that talks HTTP. */
package oracle.stellent.ridc.protocol.http;

import oracle.stellent.ridc.IdcClientConfig;
import oracle.stellent.ridc.common.http.utils.RIDCHttpConstants;

public class IdcHttpClientConfig extends IdcClientConfig
{
  protected RIDCHttpConstants.HttpLibrary m_httpLibrary = RIDCHttpConstants.HttpLibrary.oracle;
  protected boolean m_isAdminServer;
  protected String m_pingService = "?IdcService=PING_SERVER";

  public IdcHttpClientConfig(String connectionString)
  {
    super(connectionString);
  }

  public void setHttpLibrary(RIDCHttpConstants.HttpLibrary library)
  {
    m_httpLibrary = library;
  }

  public void setIsAdminServer(boolean isAdminServer)
  {
    m_isAdminServer = isAdminServer;
  }

  public String getPingService()
  {
    return m_pingService;
  }
}

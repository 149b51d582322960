/* Stand-in of the remote client library's application connection (see RidcConnection): the connections by name, made at first use. */
package oracle.wcc.ridc.adfca.framework;

import java.util.concurrent.ConcurrentHashMap;

import oracle.adf.share.ADFContext;
import oracle.adf.share.security.SecurityContext;
import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcContext;
import oracle.wcc.ridc.adfca.RidcConnection;

public class RidcConnectionImpl implements RidcConnection
{
  private static final ConcurrentHashMap<String, RidcConnectionImpl> CONNECTIONS = new ConcurrentHashMap<>();

  private final String m_Name;
  private final String m_Url;
  private final String m_User;
  private final IdcClient m_Client;

  private RidcConnectionImpl(String name)
  {
    m_Name = name;
    m_Url = System.getProperty("adf.connection." + name + ".url");
    if (m_Url == null)
    {
      throw new IllegalStateException("No connection " + name + " (adf.connection." + name + ".url)");
    }
    m_User = System.getProperty("adf.connection." + name + ".user", "sysadmin");
    m_Client = new IdcClient(m_Url);
  }

  public static RidcConnectionImpl getConnection(String name)
  {
    return CONNECTIONS.computeIfAbsent(name, RidcConnectionImpl::new);
  }

  public String getConnectionName()
  {
    return m_Name;
  }

  public String getPropConnectionUrl()
  {
    return m_Url;
  }

  public String getPropCredentialUsername()
  {
    return m_User;
  }

  public IdcClient getIdcClient()
  {
    return m_Client;
  }

  public IdcContext getCredential()
  {
    return new IdcContext(m_User);
  }

  public IdcContext getCredentialForADFSecurityContextUser(boolean allowAnonymous)
  {
    SecurityContext securityContext = ADFContext.getCurrent().getSecurityContext();
    if (!securityContext.isAuthenticated() && !allowAnonymous)
    {
      return null;
    }
    return new IdcContext(securityContext.getUserName());
  }
}

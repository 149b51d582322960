/* Stand-in of the environment-move (test to production) framework that loads and calls the plug-in: the arguments of a paste: archive, target domain and its admin server. */
package oracle.as.t2p.sdk.model.bean;

public class PasteArgumentBean
{
  public String m_archiveLocation;
  public String m_targetDomainLocation;
  public String m_targetMiddlewareHome;
  public String m_domainHostname;
  public String m_domainPort;
  public String m_domainAdminUsername;
  public String m_domainPasswordFile;

  public String getArchiveLocation()
  {
    return m_archiveLocation;
  }

  public String getTargetDomainLocation()
  {
    return m_targetDomainLocation;
  }

  public String getTargetMiddlewareHome()
  {
    return m_targetMiddlewareHome;
  }

  public String getDomainHostname()
  {
    return m_domainHostname;
  }

  public String getDomainPort()
  {
    return m_domainPort;
  }

  public String getDomainAdminUsername()
  {
    return m_domainAdminUsername;
  }

  public String getDomainPasswordFile()
  {
    return m_domainPasswordFile;
  }
}

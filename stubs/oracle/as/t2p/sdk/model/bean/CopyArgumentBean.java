/* Stand-in of the environment-move (test to production) framework that loads and calls the plug-in: the arguments of a copy: source domain and its admin server. */
package oracle.as.t2p.sdk.model.bean;

public class CopyArgumentBean
{
  public String m_sourceDomainLocation;
  public String m_sourceMiddlewareHome;
  public String m_domainHostname;
  public String m_domainPort;
  public String m_domainAdminUsername;
  public String m_domainPasswordFile;

  public String getSourceDomainLocation()
  {
    return m_sourceDomainLocation;
  }

  public String getSourceMiddlewareHome()
  {
    return m_sourceMiddlewareHome;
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

/* Stand-in of the process server's management facade: a composite's name, DOMAIN/NAME!REVISION. */
package oracle.soa.management;

public class CompositeDN
{
  protected String m_domain;
  protected String m_name;
  protected String m_revision;

  public CompositeDN(String domain, String name, String revision)
  {
    m_domain = domain;
    m_name = name;
    m_revision = revision;
  }

  public String getDomainName()
  {
    return m_domain;
  }

  public String getCompositeName()
  {
    return m_name;
  }

  public String getRevision()
  {
    return m_revision;
  }

  public String getStringDN()
  {
    return m_domain + "/" + m_name + "!" + m_revision;
  }

  @Override
  public String toString()
  {
    return getStringDN();
  }
}

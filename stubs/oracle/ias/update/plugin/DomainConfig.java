/* Stand-in of the upgrade framework: the domain being upgraded, its directory and data sources. */
package oracle.ias.update.plugin;

import java.util.List;

public class DomainConfig
{
  protected final String m_domainRoot;
  protected final List<DataSource> m_datasources;

  public DomainConfig(String domainRoot, List<DataSource> datasources)
  {
    m_domainRoot = domainRoot;
    m_datasources = datasources;
  }

  /** The domain's directory, or null when the plan names none. */
  public String getDomainRoot()
  {
    return m_domainRoot;
  }

  public List<DataSource> getDatasourceList()
  {
    return m_datasources;
  }
}

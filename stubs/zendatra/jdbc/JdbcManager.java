/* Stand-in of the host server core: the manager of a JDBC database; here the embedded H2 database. */
package zendatra.jdbc;

import zendatra.data.DatabaseConfigData;

public class JdbcManager
{
  protected DatabaseConfigData m_config = new DatabaseConfigData();

  public DatabaseConfigData getConfig()
  {
    return m_config;
  }

  public boolean isOracle()
  {
    return false;
  }

  public boolean isSqlServer()
  {
    return false;
  }

  public boolean isSybase()
  {
    return false;
  }

  public boolean isDB2()
  {
    return false;
  }

  public boolean isMySQL()
  {
    return false;
  }

  public boolean isInformix()
  {
    return false;
  }

  public boolean isPostgreSQL()
  {
    return false;
  }

  public boolean isDerby()
  {
    return false;
  }

  public boolean useUnicode()
  {
    return true;
  }

  /** Takes the database settings from the provider's data (none when there is no provider). */
  public void init(zendatra.provider.Provider provider)
  {
    if (provider != null)
    {
      m_config.m_config.putAll(provider.getProviderData().getLocalData());
    }
  }

  /** Whether index names must be short; the setting UseShortIndexName of the database. */
  public boolean useShortIndexName()
  {
    return m_config.getValueAsBool("UseShortIndexName", false);
  }

  /** Whether the database is an XML database of the Tamino kind: the embedded one is relational. */
  public boolean isTamino()
  {
    return false;
  }
}

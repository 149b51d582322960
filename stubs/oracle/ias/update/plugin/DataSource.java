/* Stand-in of the upgrade framework: a data source of the domain, its name and database user. */
package oracle.ias.update.plugin;

public class DataSource
{
  protected final String m_name;
  protected final String m_username;

  public DataSource(String name, String username)
  {
    m_name = name;
    m_username = username;
  }

  public String getDatasourceName()
  {
    return m_name;
  }

  public String getUsername()
  {
    return m_username;
  }

  public String toString()
  {
    return m_name + " (" + m_username + ")";
  }
}

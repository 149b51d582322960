/* Stand-in of the host server core: one index of a database table. */
package zendatra.data;

public class DatabaseIndexInfo
{
  public String m_name;
  public String[] m_columns;
}

/* Stand-in of the host server core: a result set read through column aliases (alias:column,...). */
package zendatra.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a result set and maps names through alias:column pairs that init parses; only getFieldInfo
 * and getStringValueByName use the aliases, and other calls pass straight through.
 */
public class AliasingResultSet implements ResultSet
{
  protected ResultSet m_rset;
  protected Map<String, String> m_aliases = new HashMap<>();

  public void init(ResultSet rset, String map)
  {
    m_rset = rset;
    for (String pair : map.split(","))
    {
      int colon = pair.indexOf(':');
      if (colon > 0)
      {
        m_aliases.put(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
      }
    }
  }

  protected String column(String name)
  {
    return m_aliases.getOrDefault(name, name);
  }

  public boolean first()
  {
    return m_rset.first();
  }

  public boolean next()
  {
    return m_rset.next();
  }

  public boolean isRowPresent()
  {
    return m_rset.isRowPresent();
  }

  public boolean isEmpty()
  {
    return m_rset.isEmpty();
  }

  public int getNumFields()
  {
    return m_rset.getNumFields();
  }

  public String getFieldName(int index)
  {
    return m_rset.getFieldName(index);
  }

  public boolean getFieldInfo(String name, FieldInfo info)
  {
    return m_rset.getFieldInfo(column(name), info);
  }

  public String getStringValue(int index)
  {
    return m_rset.getStringValue(index);
  }

  public String getStringValueByName(String name)
  {
    return m_rset.getStringValueByName(column(name));
  }

  public void closeInternals()
  {
    m_rset.closeInternals();
  }
}

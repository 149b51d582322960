/* Stand-in of the host server core: the values a called database procedure gives back, by name. */
package zendatra.data;

import java.util.HashMap;
import java.util.Map;

public class CallableResults
{
  protected Map<String, String> m_values = new HashMap<>();

  public void put(String name, String value)
  {
    m_values.put(name.toLowerCase(), value);
  }

  public String getString(String name)
  {
    return m_values.get(name.toLowerCase());
  }

  public long getLong(String name)
  {
    String v = getString(name);
    return (v == null || v.isEmpty()) ? 0 : Long.parseLong(v.trim());
  }
}

/* Stand-in of the host server core: one schema object (field, view, relation) and its values. */
package zendatra.shared.schema;

import java.util.Properties;

public class SchemaData
{
  public String m_name;
  public Properties m_data = new Properties();

  public String get(String key)
  {
    return m_data.getProperty(key);
  }

  public void markCacheDirty(SchemaData data, Object arg1, Object arg2)
  {
    m_data.put("schCacheDirty", "1");
  }
}

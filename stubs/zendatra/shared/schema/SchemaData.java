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

  /** Puts the object's values into the binder's local data. */
  public void populateBinder(zendatra.data.DataBinder binder)
  {
    for (String key : m_data.stringPropertyNames())
    {
      binder.putLocal(key, m_data.getProperty(key));
    }
  }

  /** The object's values as a binder's local data. */
  public zendatra.data.DataBinder getData()
  {
    zendatra.data.DataBinder binder = new zendatra.data.DataBinder();
    for (String key : m_data.stringPropertyNames())
    {
      binder.putLocal(key, m_data.getProperty(key));
    }
    return binder;
  }
}

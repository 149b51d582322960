/* Stand-in of the host server core: a file descriptor held as a map of its properties and cached values. */
package zendatra.filestore;

import java.util.HashMap;
import java.util.Map;

public class BasicIdcFileDescriptor implements IdcFileDescriptor
{
  protected Map m_data = new HashMap();
  protected Map m_cache = new HashMap();
  protected boolean m_isLinked;

  public IdcFileDescriptor createClone()
  {
    BasicIdcFileDescriptor clone = new BasicIdcFileDescriptor();
    clone.m_data.putAll(m_data);
    clone.m_cache.putAll(m_cache);
    clone.m_isLinked = m_isLinked;
    return clone;
  }

  /** The descriptor's property, else the value it was computed from (originalData). */
  public String getProperty(String name)
  {
    Object value = m_data.get(name);
    if (value == null && m_data.get("originalData") instanceof zendatra.data.Parameters)
    {
      try
      {
        return ((zendatra.data.Parameters) m_data.get("originalData")).get(name);
      }
      catch (zendatra.data.DataException e)
      {
        return null;
      }
    }
    return (value == null) ? null : value.toString();
  }

  public Object get(String name)
  {
    return m_data.get(name);
  }

  public void put(String name, Object value)
  {
    if (value == null)
    {
      m_data.remove(name);
    }
    else
    {
      m_data.put(name, value);
    }
  }

  public Map getData()
  {
    return m_data;
  }

  public void putCacheValue(String name, Object value)
  {
    m_cache.put(name, value);
  }

  public String getCacheProperty(String name)
  {
    Object value = m_cache.get(name);
    return (value == null) ? null : value.toString();
  }

  public Object getCacheObject(String name)
  {
    return m_cache.get(name);
  }

  public void setIsLinked(boolean isLinked)
  {
    m_isLinked = isLinked;
  }

  public boolean isLinked()
  {
    return m_isLinked;
  }

  public String toString()
  {
    return m_data.toString();
  }
}

/* Stand-in of the host server core: an entry of a cache region that changed. */
package zendatra.server.cache;

public class IdcCacheEvent
{
  protected String m_key;
  protected Object m_value;

  public IdcCacheEvent(String key, Object value)
  {
    m_key = key;
    m_value = value;
  }

  public String getKey()
  {
    return m_key;
  }

  public Object getValue()
  {
    return m_value;
  }
}

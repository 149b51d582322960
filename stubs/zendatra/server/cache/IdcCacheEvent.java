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

  /** The region the event comes from; 0 insert, 1 update, 2 delete. */
  protected Object m_source;
  protected int m_eventType;

  public IdcCacheEvent(Object source)
  {
    m_source = source;
  }

  public void setEventType(int type)
  {
    m_eventType = type;
  }

  public void setKey(String key)
  {
    m_key = key;
  }

  public void setValue(java.io.Serializable value)
  {
    m_value = value;
  }
}

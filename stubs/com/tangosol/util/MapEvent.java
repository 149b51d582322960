/* Stand-in of the cluster cache library (com.tangosol): a change of one entry of a cache. */
package com.tangosol.util;

public class MapEvent
{
  protected Object m_key;
  protected Object m_oldValue;
  protected Object m_newValue;

  public MapEvent(Object key, Object oldValue, Object newValue)
  {
    m_key = key;
    m_oldValue = oldValue;
    m_newValue = newValue;
  }

  public Object getKey()
  {
    return m_key;
  }

  public Object getOldValue()
  {
    return m_oldValue;
  }

  public Object getNewValue()
  {
    return m_newValue;
  }
}

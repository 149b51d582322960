/* Stand-in of the host server core: a region of the cluster cache on one node, in memory. */
package zendatra.server.cache;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalCacheRegion implements IdcCacheRegion
{
  protected Map<String, Object> m_entries = new ConcurrentHashMap<>();
  protected List<IdcCacheListener> m_listeners = new CopyOnWriteArrayList<>();

  public void addListener(IdcCacheListener listener)
  {
    m_listeners.add(listener);
  }

  /** Stores the entry and tells the listeners of the insert or update. */
  public void put(String key, Serializable value)
  {
    boolean isNew = m_entries.put(key, value) == null;
    for (IdcCacheListener listener : m_listeners)
    {
      if (isNew)
      {
        listener.insertEvent(new IdcCacheEvent(key, value));
      }
      else
      {
        listener.updateEvent(new IdcCacheEvent(key, value));
      }
    }
  }

  public int size()
  {
    return m_entries.size();
  }
}

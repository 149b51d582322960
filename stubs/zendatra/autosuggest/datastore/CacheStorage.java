/* Stand-in of the host server core: the auto-suggest engine: a named store of objects by identifier, per index. */
package zendatra.autosuggest.datastore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import zendatra.data.DataException;

public class CacheStorage
{
  protected static Map<String, Map<String, Object>> m_stores = new ConcurrentHashMap<>();
  protected Map<String, Object> m_store;

  public CacheStorage(String activeIndex, String name)
  {
    m_store = m_stores.computeIfAbsent(activeIndex + "/" + name, k -> new ConcurrentHashMap<>());
  }

  public void put(String id, Object value) throws DataException
  {
    m_store.put(id, value);
  }

  public void update(String id, Object value) throws DataException
  {
    m_store.put(id, value);
  }

  public Object get(String id) throws DataException
  {
    return m_store.get(id);
  }

  public void remove(String id) throws DataException
  {
    m_store.remove(id);
  }
}

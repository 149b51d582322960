/* Stand-in of the host server core: a map whose values the memory manager may drop when memory runs low. */
package zendatra.lang;

import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class SoftHashMap<K, V> extends AbstractMap<K, V>
{
  protected Map<K, SoftReference<V>> m_map = new HashMap<>();

  public synchronized V get(Object key)
  {
    SoftReference<V> ref = m_map.get(key);
    V value = (ref == null) ? null : ref.get();
    if (ref != null && value == null)
    {
      m_map.remove(key);
    }
    return value;
  }

  public synchronized V put(K key, V value)
  {
    SoftReference<V> old = m_map.put(key, new SoftReference<>(value));
    return (old == null) ? null : old.get();
  }

  public synchronized V remove(Object key)
  {
    SoftReference<V> old = m_map.remove(key);
    return (old == null) ? null : old.get();
  }

  public synchronized Set<Map.Entry<K, V>> entrySet()
  {
    return m_map.entrySet().stream().filter(e -> e.getValue().get() != null)
      .map(e -> new SimpleEntry<>(e.getKey(), e.getValue().get())).collect(Collectors.toSet());
  }
}

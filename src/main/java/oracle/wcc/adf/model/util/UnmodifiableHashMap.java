/* A hash map that refuses changes once wrapped. */
package oracle.wcc.adf.model.util;

import java.util.HashMap;
import java.util.Map;

public final class UnmodifiableHashMap<K, V> extends HashMap<K, V>
{
  private final boolean m_Locked;

  private UnmodifiableHashMap(Map<? extends K, ? extends V> map)
  {
    super(map);
    m_Locked = true;
  }

  public static <K, V> UnmodifiableHashMap<K, V> wrap(Map<K, V> map)
  {
    if (map == null)
    {
      return null;
    }
    return map instanceof UnmodifiableHashMap ? (UnmodifiableHashMap<K, V>)map : new UnmodifiableHashMap<K, V>(map);
  }

  private void refuse()
  {
    if (m_Locked)
    {
      throw new UnsupportedOperationException();
    }
  }

  @Override public V put(K k, V v) { refuse(); return super.put(k, v); }
  @Override public void putAll(Map<? extends K, ? extends V> m) { refuse(); super.putAll(m); }
  @Override public V remove(Object k) { refuse(); return super.remove(k); }
  @Override public void clear() { refuse(); super.clear(); }
}

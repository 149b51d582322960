/* A hash map that refuses changes once wrapped. */
package oracle.wcc.adf.model.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Extending HashMap lets the map go wherever a HashMap is typed, and each mutator calls refuse
 * before reaching the parent.
 */
public final class UnmodifiableHashMap<K, V> extends HashMap<K, V>
{
  private final boolean m_Locked;

  /**
   * The flag is still false while super(map) copies the entries, so the copy goes through, and it
   * becomes true before the constructor returns.
   */
  private UnmodifiableHashMap(Map<? extends K, ? extends V> map)
  {
    super(map);
    m_Locked = true;
  }

  public static <K, V> UnmodifiableHashMap<K, V> wrap(Map<K, V> map)
  {
    // Unlike the list's wrap, a null map gives null, so callers must check for it.
    if (map == null)
    {
      return null;
    }
    // A map that is already locked is returned itself; any other map is copied, and later changes
    // to the source do not reach this one.
    return map instanceof UnmodifiableHashMap ? (UnmodifiableHashMap<K, V>)map : new UnmodifiableHashMap<K, V>(map);
  }

  private void refuse()
  {
    if (m_Locked)
    {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Each of these mutators is refused, including the compute and merge forms that would otherwise
   * add or change entries.
   */
  @Override public V put(K k, V v) { refuse(); return super.put(k, v); }
  @Override public void putAll(Map<? extends K, ? extends V> m) { refuse(); super.putAll(m); }
  @Override public V remove(Object k) { refuse(); return super.remove(k); }
  @Override public void clear() { refuse(); super.clear(); }
  @Override public V putIfAbsent(K k, V v) { refuse(); return super.putIfAbsent(k, v); }
  @Override public boolean remove(Object k, Object v) { refuse(); return super.remove(k, v); }
  @Override public boolean replace(K k, V o, V n) { refuse(); return super.replace(k, o, n); }
  @Override public V replace(K k, V v) { refuse(); return super.replace(k, v); }
  @Override public void replaceAll(BiFunction<? super K, ? super V, ? extends V> f) { refuse(); super.replaceAll(f); }
  @Override public V computeIfAbsent(K k, Function<? super K, ? extends V> f) { refuse(); return super.computeIfAbsent(k, f); }
  @Override public V computeIfPresent(K k, BiFunction<? super K, ? super V, ? extends V> f) { refuse(); return super.computeIfPresent(k, f); }
  @Override public V compute(K k, BiFunction<? super K, ? super V, ? extends V> f) { refuse(); return super.compute(k, f); }
  @Override public V merge(K k, V v, BiFunction<? super V, ? super V, ? extends V> f) { refuse(); return super.merge(k, v, f); }
  /**
   * The views are wrapped in the Collections unmodifiable views, so a removal or clear through
   * keySet, values or entrySet throws UnsupportedOperationException.
   */
  @Override public Set<K> keySet() { return Collections.unmodifiableSet(super.keySet()); }
  @Override public Collection<V> values() { return Collections.unmodifiableCollection(super.values()); }
  @Override public Set<Map.Entry<K, V>> entrySet() { return Collections.unmodifiableSet(super.entrySet()); }
}

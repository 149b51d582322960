/*
 * A map that pages read through EL (#{bean.map[key]}) whose values are worked out when asked for:
 * each get hands the key to getImpl. It lists no entries of its own. The prefix names the bean that
 * owns the map.
 */
package oracle.imaging.ui.model.common;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

public abstract class DynamicExpressionLanguageMap<K, V> extends AbstractMap<K, V>
{
  private String menuItemsMapPrefix;

  public DynamicExpressionLanguageMap()
  {
  }

  public DynamicExpressionLanguageMap(String menuItemsMapPrefix)
  {
    this.menuItemsMapPrefix = menuItemsMapPrefix;
  }

  public void setMenuItemsMapPrefix(String menuItemsMapPrefix)
  {
    this.menuItemsMapPrefix = menuItemsMapPrefix;
  }

  /** The value for the key, null where there is none. */
  protected abstract V getImpl(Object key);

  @Override
  public V get(Object key)
  {
    return key == null ? null : getImpl(key);
  }

  @Override
  public boolean containsKey(Object key)
  {
    return get(key) != null;
  }

  @Override
  public Set<Entry<K, V>> entrySet()
  {
    return Collections.emptySet();
  }
}

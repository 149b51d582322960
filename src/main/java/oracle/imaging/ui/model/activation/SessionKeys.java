/*
 * The imaging objects an HTTP session keeps (its services factory, ...), by key.
 */
package oracle.imaging.ui.model.activation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SessionKeys implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final Map<String, Object> items = new ConcurrentHashMap<String, Object>();

  public Object GetItem(String key)
  {
    return items.get(key);
  }

  public void AddItem(String key, Object item)
  {
    items.put(key, item);
  }

  public Set<String> getAllKeys()
  {
    return items.keySet();
  }

  /** The items that are of the type. */
  public <T> List<T> getAllKeys(Class<T> type)
  {
    List<T> list = new ArrayList<T>();
    for (Object item : items.values())
    {
      if (type.isInstance(item))
      {
        list.add(type.cast(item));
      }
    }
    return list;
  }

  /** Writes a line per key into the buffer; the number of keys. */
  public Integer dumpKeyList(StringBuffer sb)
  {
    for (Map.Entry<String, Object> entry : items.entrySet())
    {
      sb.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
    }
    return items.size();
  }
}

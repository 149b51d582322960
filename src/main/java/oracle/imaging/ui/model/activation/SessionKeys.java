/*
 * The imaging objects an HTTP session keeps (its services factory, ...), by key.
 */
package oracle.imaging.ui.model.activation;

import java.io.Serializable;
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
}

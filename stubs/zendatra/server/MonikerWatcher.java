/*
 * Stand-in of the host server core: the watcher of named resources. A change of a moniker raises
 * its change count.
 */
package zendatra.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MonikerWatcher
{
  protected static Map<String, Integer> m_changes = new ConcurrentHashMap<>();

  public static void notifyChanged(String moniker)
  {
    m_changes.merge(moniker, 1, Integer::sum);
  }
}

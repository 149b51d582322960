/* Stand-in of the host server core: the auto-suggest engine: the contexts by key. */
package zendatra.autosuggest.datastore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import zendatra.autosuggest.records.ContextInfo;

public class ContextInfoStorage
{
  public static Map<String, ContextInfo> m_contexts = new ConcurrentHashMap<>();

  public static ContextInfo getContextInfo(String key)
  {
    return m_contexts.get(key);
  }
}

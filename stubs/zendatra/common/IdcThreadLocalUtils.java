/* Stand-in of the host server core: values kept for the current thread (the tenant of the request, ...). */
package zendatra.common;

import java.util.HashMap;
import java.util.Map;

public class IdcThreadLocalUtils
{
  protected static ThreadLocal<Map<String, Object>> m_values = ThreadLocal.withInitial(HashMap::new);

  public static Object get(String key)
  {
    return m_values.get().get(key);
  }

  public static void set(String key, Object value)
  {
    m_values.get().put(key, value);
  }
}

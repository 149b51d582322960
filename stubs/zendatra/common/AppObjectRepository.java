/* Stand-in of the host server core: objects shared across the application by name. */
package zendatra.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppObjectRepository
{
  protected static Map<String, Object> m_objects = new ConcurrentHashMap<>();

  public static Object getObject(String name)
  {
    if (name.equals("environment"))
    {
      return zendatra.shared.SharedObjects.getEnvironment();
    }
    return m_objects.get(name);
  }

  public static void putObject(String name, Object obj)
  {
    m_objects.put(name, obj);
  }
}

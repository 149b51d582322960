/* Stand-in of the host server core: where each loaded component's definition lies. */
package zendatra.server.utils;

import java.util.HashMap;
import java.util.Map;

public class ComponentLocationUtils
{
  /** Component name to the path of its definition file. */
  public static Map<String, String> m_locations = new HashMap<>();

  public static String computeAbsoluteComponentLocation(String name)
  {
    return m_locations.get(name);
  }

  /** The component's directory, with a trailing slash; null for an unknown component. */
  public static String computeAbsoluteComponentDirectory(String name)
  {
    String location = m_locations.get(name);
    return (location == null) ? null : location.substring(0, location.lastIndexOf('/') + 1);
  }
}

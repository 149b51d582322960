/* Stand-in of the host server core: where each loaded component's definition lies. */
package zendatra.server.utils;

import java.util.HashMap;
import java.util.Map;

public class ComponentLocationUtils
{
  /** Component name to the path of its definition file. */
  public static Map<String, String> m_locations = new HashMap<>();

  /** The path of the component's definition file; an unknown component is an error. */
  public static String computeAbsoluteComponentLocation(String name) throws zendatra.data.DataException
  {
    String location = m_locations.get(name);
    if (location == null)
    {
      throw new zendatra.data.DataException("!csComponentNotFound," + name);
    }
    return location;
  }

  /** The component's directory, with a trailing slash; null for an unknown component. */
  public static String computeAbsoluteComponentDirectory(String name)
  {
    String location = m_locations.get(name);
    return (location == null) ? null : location.substring(0, location.lastIndexOf('/') + 1);
  }
}

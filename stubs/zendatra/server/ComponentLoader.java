/* Stand-in of the host server core: the component loader, with the rules that merge component tables. */
package zendatra.server;

import java.util.Vector;

public class ComponentLoader
{
  public static Vector m_mergeRules = new Vector();
  /** The registration of each loaded component by name, its local ComponentDir the component's directory. */
  public static java.util.Map<String, zendatra.data.DataBinder> m_components = new java.util.HashMap<>();

  /** The registration of a loaded component, read from its definition file; null when it can't be read. */
  public static zendatra.data.DataBinder getComponentBinder(String name)
  {
    String path = zendatra.server.utils.ComponentLocationUtils.m_locations.get(name);
    try
    {
      return (path == null) ? null : zendatra.resource.ResourceUtils.readDataBinderFromPath(path);
    }
    catch (zendatra.common.ServiceException e)
    {
      return null;
    }
  }

  /** The directory of a loaded component's definition. */
  public static String getComponentDir(String name)
  {
    String path = zendatra.server.utils.ComponentLocationUtils.m_locations.get(name);
    return (path == null) ? null : path.substring(0, path.lastIndexOf('/') + 1);
  }
}

/*
 * The build of the JalviVex component, as its registration states it.
 */
package jalvivex;

import zendatra.resource.ResourceUtils;
import zendatra.server.utils.ComponentLocationUtils;

public class SSVersionInfo
{
  /** The "build" value of the component's definition, or null when it is not loaded. */
  public static String getBuildNumber()
  {
    String path = ComponentLocationUtils.m_locations.get("JalviVex");
    if (path == null)
    {
      return null;
    }
    try
    {
      return ResourceUtils.readDataBinderFromPath(path).getLocal("build");
    }
    catch (Exception e)
    {
      return null;
    }
  }
}

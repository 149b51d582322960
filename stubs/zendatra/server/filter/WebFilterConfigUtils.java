/* Stand-in of the host server core: the filters of the web server, kept as the setting WebServerFilters. */
package zendatra.server.filter;

import zendatra.shared.SharedObjects;

public class WebFilterConfigUtils
{
  public static void addWebServerFilter(String name)
  {
    String filters = SharedObjects.getEnvironmentValue("WebServerFilters");
    if (filters == null || filters.isEmpty())
    {
      SharedObjects.putEnvironmentValue("WebServerFilters", name);
    }
    else if (!java.util.Arrays.asList(filters.split(",")).contains(name))
    {
      SharedObjects.putEnvironmentValue("WebServerFilters", filters + "," + name);
    }
  }
}

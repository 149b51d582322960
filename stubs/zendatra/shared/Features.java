/*
 * Stand-in of the host server core: the features of the server and their levels. The server's own
 * features ContentManagement and Search are always there; a component declares one with the setting
 * Feature.<name>=<level> in its .cfg.
 */
package zendatra.shared;

public class Features
{
  public static String getLevel(String feature)
  {
    String level = SharedObjects.getEnvironmentValue("Feature." + feature);
    return (level == null && (feature.equals("ContentManagement") || feature.equals("Search"))) ? "1" : level;
  }

  /** true when the feature is there at the level or a later one (any level when null). */
  public static boolean checkLevel(String feature, String level)
  {
    String have = getLevel(feature);
    if (have == null)
    {
      return false;
    }
    String[] h = have.split("\\.");
    String[] w = (level == null) ? new String[0] : level.split("\\.");
    for (int i = 0; i < w.length; i++)
    {
      int a = (i < h.length) ? Integer.parseInt(h[i].replaceAll("\\D", "0")) : 0;
      int b = Integer.parseInt(w[i].replaceAll("\\D", "0"));
      if (a != b)
      {
        return a > b;
      }
    }
    return true;
  }
}

/* Stand-in of the host server core: maps filled from option strings. */
package zendatra.util;

import java.util.Map;

public class MapUtils
{
  /** Puts each name=value of the comma-separated options into the map; a name alone is 1. */
  public static void fillMapFromOptionsString(Map map, String options)
  {
    for (String option : options.split(","))
    {
      option = option.trim();
      if (option.isEmpty())
      {
        continue;
      }
      int eq = option.indexOf('=');
      map.put(eq < 0 ? option : option.substring(0, eq).trim(), eq < 0 ? "1" : option.substring(eq + 1).trim());
    }
  }

  /** The value as a number, else the default. */
  public static int getIntValueFromMap(Map map, String key, int dflt)
  {
    Object value = map.get(key);
    return (value == null) ? dflt : zendatra.common.NumberUtils.parseInteger(value.toString(), dflt);
  }
}

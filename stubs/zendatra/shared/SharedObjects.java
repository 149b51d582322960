/* Stand-in of the host server core: the server-wide environment and shared tables. */
package zendatra.shared;

import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import zendatra.common.StringUtils;
import zendatra.data.DataResultSet;

public class SharedObjects
{
  protected static Properties m_environment = new Properties();
  protected static Map<String, DataResultSet> m_tables = new ConcurrentHashMap<>();
  protected static Map<String, Object> m_objects = new ConcurrentHashMap<>();

  public static Properties getEnvironment()
  {
    return m_environment;
  }

  public static Properties getSecureEnvironment()
  {
    return m_environment;
  }

  public static String getEnvironmentValue(String key)
  {
    return m_environment.getProperty(key);
  }

  public static void putEnvironmentValue(String key, String value)
  {
    if (value == null)
    {
      m_environment.remove(key);
    }
    else
    {
      m_environment.put(key, value);
    }
  }

  public static boolean getEnvValueAsBoolean(String key, boolean dflt)
  {
    return StringUtils.convertToBool(getEnvironmentValue(key), dflt);
  }

  public static int getEnvironmentInt(String key, int dflt)
  {
    try
    {
      return Integer.parseInt(getEnvironmentValue(key).trim());
    }
    catch (Exception e)
    {
      return dflt;
    }
  }

  /** The shared table, its cursor on the first row. */
  protected static zendatra.common.ResourceContainer m_resources = new zendatra.common.ResourceContainer();

  /** The server's resources. */
  public static zendatra.common.ResourceContainer getResources()
  {
    return m_resources;
  }

  public static DataResultSet getTable(String name)
  {
    // no name names no table
    DataResultSet table = (name == null) ? null : m_tables.get(name);
    // a table a caller is stepping through keeps its row; one read to its end starts again
    if (table != null && !table.isRowPresent())
    {
      table.first();
    }
    return table;
  }

  public static void putTable(String name, DataResultSet table)
  {
    if (table == null)
    {
      m_tables.remove(name);
    }
    else
    {
      m_tables.put(name, table);
    }
  }

  public static Object getObject(String group, String name)
  {
    return m_objects.get(group + "." + name);
  }

  public static void putObject(String group, String name, Object obj)
  {
    m_objects.put(group + "." + name, obj);
  }

  public static void clear()
  {
    m_environment.clear();
    m_tables.clear();
    m_objects.clear();
  }

  public static Properties getSafeEnvironment()
  {
    return m_environment;
  }

  public static void removeEnvironmentValue(String key)
  {
    m_environment.remove(key);
  }

  /** The environment needs no set-up here. */
  public static void init()
  {
  }

  /**
   * A time setting in the result's unit; the setting is a number in its own unit, or a span with a
   * unit of its own ("30second"). Units: 18 milliseconds, 24 seconds, 19 minutes, 20 hours.
   */
  public static int getTypedEnvironmentInt(String key, int dflt, int resultUnit, int valueUnit)
  {
    String value = getEnvironmentValue(key);
    if (value == null || value.trim().isEmpty())
    {
      return dflt;
    }
    try
    {
      long millis = value.trim().matches("\\d+") ? Long.parseLong(value.trim()) * unitMillis(valueUnit)
        : zendatra.common.DateUtils.parseTime(value);
      return (int) (millis / unitMillis(resultUnit));
    }
    catch (Exception e)
    {
      return dflt;
    }
  }

  static long unitMillis(int unit)
  {
    return (unit == 24) ? 1000L : (unit == 19) ? 60000L : (unit == 20) ? 3600000L : 1L;
  }

  /** An option list kept as a shared table of one column, or null. */
  public static Vector<String> getOptList(String name)
  {
    DataResultSet table = getTable(name);
    if (table == null && name.equals("securityGroups"))
    {
      return securityGroups();
    }
    if (table == null)
    {
      return null;
    }
    Vector<String> list = new Vector<>();
    for (boolean more = table.first(); more; more = table.next())
    {
      list.add(table.getStringValue(0));
    }
    return list;
  }

  public static void putEnvironmentValueAllowOverwrite(String key, String value, String component, boolean overwrite)
  {
    if (overwrite || getEnvironmentValue(key) == null)
    {
      putEnvironmentValue(key, value);
    }
  }

  public static String getEnvValue(String key)
  {
    return getEnvironmentValue(key);
  }

  /** The page template of that name: the text of its row in the components' ResourceIncludes table, else null. */
  public static zendatra.common.DynamicHtml getHtmlPage(String name)
  {
    DataResultSet includes = getTable("ResourceIncludes");
    for (boolean more = includes != null && name != null && includes.first(); more; more = includes.next())
    {
      if (name.equals(includes.getStringValueByName("name")))
      {
        return new zendatra.common.DynamicHtml(includes.getStringValueByName("text"));
      }
    }
    return null;
  }

  public static void removeTable(String name)
  {
    m_tables.remove(name);
  }

  public static long getEnvironmentLong(String key, long dflt)
  {
    try
    {
      return Long.parseLong(getEnvironmentValue(key).trim());
    }
    catch (Exception e)
    {
      return dflt;
    }
  }

  /** The security groups: Public, and each group a role definition names. */
  static Vector<String> securityGroups()
  {
    Vector<String> groups = new Vector<>();
    groups.add("Public");
    DataResultSet roles = getTable("RoleDefinition");
    for (boolean more = roles != null && roles.first(); more; more = roles.next())
    {
      String group = roles.getStringValueByName("dGroupName");
      if (!groups.contains(group))
      {
        groups.add(group);
      }
    }
    return groups;
  }

  /** Keeps the option list as a shared table of one column. */
  public static void putOptList(String name, Vector list)
  {
    DataResultSet table = new DataResultSet(new String[] {"option"});
    for (Object option : list)
    {
      table.addRow(new Vector(java.util.Collections.singletonList(option)));
    }
    putTable(name, table);
  }
}

/* Stand-in of the host server core: the server-wide environment and shared tables. */
package zendatra.shared;

import java.util.Map;
import java.util.Properties;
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
  public static DataResultSet getTable(String name)
  {
    DataResultSet table = m_tables.get(name);
    if (table != null)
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
}

/* Stand-in of the host server core: the settings of the database connection. */
package zendatra.data;

import java.util.Properties;

public class DatabaseConfigData
{
  public Properties m_config = new Properties();

  public boolean getValueAsBool(String key, boolean def)
  {
    String value = m_config.getProperty(key);
    return (value == null) ? def : value.equalsIgnoreCase("true") || value.equals("1");
  }

  /** Whether values of the column are kept in upper case; the embedded database keeps them as given. */
  public boolean isValueUpperCaseNeeded(String column)
  {
    return false;
  }

  public int getValueAsInt(String key, int def)
  {
    String value = m_config.getProperty(key);
    return (value == null) ? def : Integer.parseInt(value.trim());
  }
}

/* Stand-in of the host server core: query parameters read from properties. */
package zendatra.data;

import java.util.Properties;

public class PropParameters implements Parameters
{
  public Properties m_properties;
  /** When set, a missing value is read as empty. */
  public boolean m_allowDefaults;

  public PropParameters(Properties props)
  {
    m_properties = props;
  }

  public String get(String name) throws DataException
  {
    String value = m_properties.getProperty(name);
    if (value == null && m_defaults != null)
    {
      return m_defaults.get(name);
    }
    if (value == null && m_allowDefaults)
    {
      return "";
    }
    if (value == null)
    {
      throw new DataException("!csUnableToFindValue," + name);
    }
    return value;
  }

  protected Parameters m_defaults;

  /** The properties, then the other parameters for a value they lack. */
  public PropParameters(Properties props, Parameters defaults)
  {
    this(props);
    m_defaults = defaults;
  }
}

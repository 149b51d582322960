/* Stand-in of the host server core: query parameters read from properties. */
package zendatra.data;

import java.util.Properties;

public class PropParameters implements Parameters
{
  public Properties m_properties;

  public PropParameters(Properties props)
  {
    m_properties = props;
  }

  public String get(String name) throws DataException
  {
    String value = m_properties.getProperty(name);
    if (value == null)
    {
      throw new DataException("!csUnableToFindValue," + name);
    }
    return value;
  }
}

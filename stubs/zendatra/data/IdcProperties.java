/* Stand-in of the host server core: properties made as a copy of others. */
package zendatra.data;

import java.util.Properties;

public class IdcProperties extends Properties implements Parameters
{
  /** A copy of the properties; the second argument, options of the copy, is not used here. */
  public IdcProperties(Properties props, Object options)
  {
    putAll(props);
  }

  public IdcProperties()
  {
  }

  public void setMap(java.util.Map map)
  {
    putAll(map);
  }

  /** The value of the name, as query parameters read it; an error when there is none. */
  public String get(String name) throws DataException
  {
    String value = getProperty(name);
    if (value == null)
    {
      throw new DataException("!csUnableToFindValue," + name);
    }
    return value;
  }
}

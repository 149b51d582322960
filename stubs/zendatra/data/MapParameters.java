/* Stand-in of the host server core: query parameters read from a map. */
package zendatra.data;

import java.util.Map;

public class MapParameters implements ParameterObjects
{
  public Map m_map;
  /** Where a name the map lacks is looked up; may be null. */
  public Parameters m_defaultValues;

  public MapParameters(Map map)
  {
    m_map = map;
  }

  public MapParameters(Map map, Parameters defaults)
  {
    m_map = map;
    m_defaultValues = defaults;
  }

  /** The map's value, else the default values' one (their error when they lack it too); null when neither has it. */
  public String get(String name) throws DataException
  {
    Object value = m_map.get(name);
    if (value == null && m_defaultValues != null)
    {
      return m_defaultValues.get(name);
    }
    return (value == null) ? null : value.toString();
  }

  /** Where a name the map lacks is looked up. */
  public Parameters getDefaults()
  {
    return m_defaultValues;
  }

  public Object getObject(String name)
  {
    return m_map.get(name);
  }

  public void setObject(String name, Object value)
  {
    m_map.put(name, value);
  }
}

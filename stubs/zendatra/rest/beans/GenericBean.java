/* Stand-in of the host server core: a REST response bean of named values, written as a JSON object. */
package zendatra.rest.beans;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import java.util.LinkedHashMap;
import java.util.Map;

public class GenericBean
{
  protected Map<String, Object> m_values = new LinkedHashMap<>();

  public void set(String name, Object value)
  {
    m_values.put(name, value);
  }

  public Object get(String name)
  {
    return m_values.get(name);
  }

  @JsonAnyGetter
  public Map<String, Object> getValues()
  {
    return m_values;
  }
}

/* Stand-in of the process server's message: properties and payload kept in maps. */
package oracle.fabric.common;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class NormalizedMessageImpl implements NormalizedMessage
{
  protected Map<String, Object> m_properties = new HashMap<>();
  protected Map<String, Object> m_payload = new LinkedHashMap<>();

  public void addProperty(String name, Object value)
  {
    m_properties.put(name, value);
  }

  public Map<String, Object> getProperties()
  {
    return m_properties;
  }

  public Map<String, Object> getPayload()
  {
    return m_payload;
  }
}

/* Stand-in of the host server core: a query parameter given as an object (a stream) with facts about it. */
package zendatra.data;

import java.util.HashMap;
import java.util.Map;

public class ParameterPacket
{
  public String m_name;
  public Object m_primaryObject;
  public Map<String, Object> m_infoMap = new HashMap<>();
}

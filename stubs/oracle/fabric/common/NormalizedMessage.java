/* Stand-in of the process server's message: its properties and its payload (part name to document). */
package oracle.fabric.common;

import java.util.Map;

public interface NormalizedMessage
{
  void addProperty(String name, Object value);

  Map<String, Object> getProperties();

  Map<String, Object> getPayload();
}

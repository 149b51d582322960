/* Stand-in of the host server core: the extra headers of a response, by name. */
package zendatra.server;

import java.util.LinkedHashMap;

public class HttpHeaders extends LinkedHashMap<String, String>
{
  public void setHeader(String name, String value)
  {
    put(name, value);
  }

  public String getHeader(String name)
  {
    return get(name);
  }
}

/*
 * The application's configuration of the model: the properties of wcc-adf-config.properties on
 * the class path, each overridden by a system property wcc.adf.NAME.
 */
package oracle.wcc.adf.mds.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class WccAdfConfigElement
{
  private WccAdfConfigElement()
  {
  }

  /**
   * Builds a new map on each call. File values go in first, then matching system properties
   * overwrite them with the prefix stripped: -Dwcc.adf.timeout=30 sets key "timeout" to "30"
   * whatever the file says. Without the file, only the overrides are returned.
   */
  public static Map<String, String> getWccAdfConfigurationMap()
  {
    Properties properties = new Properties();
    // The leading slash resolves from the class path root; try-with-resources closes the stream
    // even when load fails.
    try (InputStream in = WccAdfConfigElement.class.getResourceAsStream("/wcc-adf-config.properties"))
    {
      if (in != null)
      {
        properties.load(in);
      }
    }
    catch (IOException e)
    {
      // A read failure becomes an unchecked exception, so callers get no partial map.
      throw new IllegalStateException("wcc-adf-config.properties", e);
    }
    Map<String, String> map = new HashMap<String, String>();
    for (String name : properties.stringPropertyNames())
    {
      map.put(name, properties.getProperty(name));
    }
    for (String name : System.getProperties().stringPropertyNames())
    {
      if (name.startsWith("wcc.adf."))
      {
        map.put(name.substring("wcc.adf.".length()), System.getProperty(name));
      }
    }
    return map;
  }
}

/*
 * Stand-in of the platform security API: the keystore service. Its properties are the system
 * properties that start with "kss." (kss.STRIPE.KEYSTORE=path), without that prefix.
 */
package oracle.security.jps.service.keystore;

import java.util.HashMap;
import java.util.Map;

public class KeyStoreService
{
  public Map<String, String> getProperties()
  {
    Map<String, String> properties = new HashMap<>();
    for (String name : System.getProperties().stringPropertyNames())
    {
      if (name.startsWith("kss."))
      {
        properties.put(name.substring(4), System.getProperty(name));
      }
    }
    return properties;
  }
}

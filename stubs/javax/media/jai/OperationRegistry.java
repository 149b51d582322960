/*
 * Stand-in of the imaging library's (Java Advanced Imaging) operation registry: the descriptors
 * and factories of named operations, by mode ("rendered", ...).
 */
package javax.media.jai;

import java.util.HashMap;
import java.util.Map;

public class OperationRegistry
{
  private final Map<String, RegistryElementDescriptor> descriptors = new HashMap<String, RegistryElementDescriptor>();
  private final Map<String, Object> factories = new HashMap<String, Object>();

  public synchronized RegistryElementDescriptor getDescriptor(String modeName, String descriptorName)
  {
    return descriptors.get(modeName + "/" + descriptorName.toLowerCase());
  }

  public synchronized void registerDescriptor(RegistryElementDescriptor descriptor)
  {
    for (String mode : descriptor.getSupportedModes())
    {
      // Here a same-named descriptor replaces the earlier one; the imaging library throws
      // IllegalArgumentException instead.
      descriptors.put(mode + "/" + descriptor.getName().toLowerCase(), descriptor);
    }
  }

  public synchronized void registerFactory(String modeName, String descriptorName, String productName, Object factory)
  {
    factories.put(modeName + "/" + descriptorName.toLowerCase() + "/" + productName, factory);
  }
}

/* Stand-in of the platform security API: the resources of an application policy. */
package oracle.security.jps.service.policystore.entitymanager;

import java.util.HashMap;
import java.util.Map;

import oracle.security.jps.service.policystore.PolicyObjectNotFoundException;
import oracle.security.jps.service.policystore.info.resource.ResourceEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceTypeEntry;

public class ResourceManager
{
  private final Map<String, ResourceEntry> resources = new HashMap<String, ResourceEntry>();

  public synchronized ResourceEntry createResource(String name, String displayName, String description,
                                                   ResourceTypeEntry type, Object attributes)
  {
    ResourceEntry resource = new ResourceEntry(type.getName(), name, displayName, description);
    resources.put(type.getName() + "/" + name, resource);
    return resource;
  }

  public synchronized ResourceEntry getResource(String typeName, String name) throws PolicyObjectNotFoundException
  {
    ResourceEntry resource = resources.get(typeName + "/" + name);
    if (resource == null)
    {
      throw new PolicyObjectNotFoundException(typeName + "/" + name);
    }
    return resource;
  }

  public synchronized void modifyResource(ResourceEntry resource)
  {
    resources.put(resource.getResourceTypeName() + "/" + resource.getName(), resource);
  }

  public synchronized void deleteResource(String typeName, String name)
  {
    resources.remove(typeName + "/" + name);
  }
}

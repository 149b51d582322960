/* Stand-in of the platform security API: the resource types of an application policy. */
package oracle.security.jps.service.policystore.entitymanager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.security.jps.service.policystore.PolicyObjectNotFoundException;
import oracle.security.jps.service.policystore.info.resource.ResourceTypeEntry;

public class ResourceTypeManager implements java.io.Serializable
{
  private final Map<String, ResourceTypeEntry> types = new HashMap<String, ResourceTypeEntry>();

  /**
   * Ignores display name, description, matcher, delimiter and permission class, and replaces a
   * same-named type, where the platform throws PolicyObjectAlreadyExistsException.
   */
  public synchronized ResourceTypeEntry createResourceType(String name, String displayName, String description,
                                                           List<String> actions, Object matcher, String delimiter,
                                                           String permissionClass)
  {
    ResourceTypeEntry type = new ResourceTypeEntry(name, actions);
    types.put(name, type);
    return type;
  }

  public synchronized void createResourceType(ResourceTypeEntry type)
    throws oracle.security.jps.service.policystore.PolicyObjectAlreadyExistsException
  {
    if (types.containsKey(type.getName()))
    {
      throw new oracle.security.jps.service.policystore.PolicyObjectAlreadyExistsException(type.getName());
    }
    types.put(type.getName(), type);
  }

  public synchronized List<ResourceTypeEntry> getResourceTypes(
    oracle.security.jps.service.policystore.search.ResourceTypeSearchQuery query)
  {
    List<ResourceTypeEntry> found = new java.util.ArrayList<ResourceTypeEntry>();
    for (ResourceTypeEntry type : types.values())
    {
      if (query.matches(type.getName()))
      {
        found.add(type);
      }
    }
    return found;
  }

  /**
   * Cascade is ignored here; the platform's cascade also deletes the type's resources.
   */
  public synchronized void deleteResourceType(ResourceTypeEntry type, boolean cascade)
  {
    types.remove(type.getName());
  }

  public synchronized ResourceTypeEntry getResourceType(String name) throws PolicyObjectNotFoundException
  {
    ResourceTypeEntry type = types.get(name);
    if (type == null)
    {
      throw new PolicyObjectNotFoundException(name);
    }
    return type;
  }
}

/* Stand-in of the platform security API: the resources of an application policy. */
package oracle.security.jps.service.policystore.entitymanager;

import java.util.HashMap;
import java.util.Map;

import oracle.security.jps.service.policystore.PolicyObjectNotFoundException;
import oracle.security.jps.service.policystore.info.resource.ResourceEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceTypeEntry;

public class ResourceManager implements java.io.Serializable
{
  private final Map<String, ResourceEntry> resources = new HashMap<String, ResourceEntry>();

  /**
   * In this stub the attributes are ignored and a resource of the same type and name is silently
   * replaced, whereas the platform refuses a duplicate with PolicyObjectAlreadyExistsException.
   */
  public synchronized ResourceEntry createResource(String name, String displayName, String description,
                                                   ResourceTypeEntry type, Object attributes)
  {
    ResourceEntry resource = new ResourceEntry(type.getName(), name, displayName, description);
    resources.put(type.getName() + "/" + name, resource);
    return resource;
  }

  public synchronized void createResource(ResourceEntry resource)
    throws oracle.security.jps.service.policystore.PolicyObjectAlreadyExistsException
  {
    String key = resource.getResourceTypeName() + "/" + resource.getName();
    if (resources.containsKey(key))
    {
      throw new oracle.security.jps.service.policystore.PolicyObjectAlreadyExistsException(key);
    }
    resources.put(key, resource);
  }

  /** Replaces the display name and description that the modifications give. */
  public synchronized void modifyResource(ResourceEntry resource, javax.naming.directory.ModificationItem[] modifications)
    throws oracle.security.jps.service.policystore.PolicyStoreException
  {
    for (javax.naming.directory.ModificationItem item : modifications)
    {
      javax.naming.directory.Attribute attribute = item.getAttribute();
      String value;
      try
      {
        value = (String) attribute.get();
      }
      catch (javax.naming.NamingException e)
      {
        throw new oracle.security.jps.service.policystore.PolicyStoreException(e.toString());
      }
      if (attribute.getID().equals(ResourceEntry.Properties.PROPERTY_DISPLAY_NAME.name()))
      {
        resource.setDisplayName(value);
      }
      else if (attribute.getID().equals(ResourceEntry.Properties.PROPERTY_DESCRIPTION.name()))
      {
        resource.setDescription(value);
      }
    }
    modifyResource(resource);
  }

  /**
   * The cascade flag is ignored in this stub, so grants naming the resource stay; the platform's
   * cascading delete removes them too.
   */
  public synchronized void deleteResource(ResourceEntry resource, boolean cascade)
  {
    deleteResource(resource.getResourceTypeName(), resource.getName());
  }

  /** The resources of the type whose names the search finds, by name. */
  public synchronized java.util.List<ResourceEntry> getResources(String typeName,
    oracle.security.jps.service.policystore.search.ResourceSearchQuery query)
  {
    java.util.List<ResourceEntry> found = new java.util.ArrayList<ResourceEntry>();
    for (ResourceEntry resource : new java.util.TreeMap<String, ResourceEntry>(resources).values())
    {
      if (resource.getResourceTypeName().equals(typeName) && query.matches(resource.getName()))
      {
        found.add(resource);
      }
    }
    return found;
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

/* Stand-in of the platform security API: creates policy entries; a missing name is refused. */
package oracle.security.jps.service.policystore.info;

import oracle.security.jps.service.policystore.info.common.InvalidArgumentException;

/**
 * newResourceTypeEntry drops matcher, permissionClass and delimiter in this stub, while the
 * platform's resource type keeps them.
 */
public class InfoFactory
{
  public static oracle.security.jps.service.policystore.info.resource.ResourceTypeEntry newResourceTypeEntry(String name,
    String displayName, String description, Object matcher, String permissionClass, java.util.Set<String> actions,
    Object delimiter) throws InvalidArgumentException
  {
    if (name == null)
    {
      throw new InvalidArgumentException("A resource type needs a name");
    }
    oracle.security.jps.service.policystore.info.resource.ResourceTypeEntry type =
      new oracle.security.jps.service.policystore.info.resource.ResourceTypeEntry(name, new java.util.ArrayList<String>(actions));
    type.setDisplayName(displayName);
    type.setDescription(description);
    return type;
  }

  public static oracle.security.jps.service.policystore.info.resource.ResourceEntry newResourceEntry(String displayName,
    String description, String resourceType, String name) throws InvalidArgumentException
  {
    if (resourceType == null || name == null)
    {
      throw new InvalidArgumentException("A resource needs a type and a name");
    }
    return new oracle.security.jps.service.policystore.info.resource.ResourceEntry(resourceType, name, displayName, description);
  }

  public static PrincipalEntry newPrincipalEntry(String type, String name) throws InvalidArgumentException
  {
    if (type == null || name == null)
    {
      throw new InvalidArgumentException("A principal needs a type and a name");
    }
    return new PrincipalEntry(type, name);
  }

  public static PermissionEntry newPermissionEntry(String resourceType, String permissionClass, String resourceName,
                                                   String action) throws InvalidArgumentException
  {
    if (resourceType == null || resourceName == null || action == null)
    {
      throw new InvalidArgumentException("A permission needs a resource type, a resource and an action");
    }
    PermissionEntry permission = new PermissionEntry(resourceType, resourceName, action);
    if (permissionClass != null)
    {
      permission.className = permissionClass;
    }
    return permission;
  }
}

/* Stand-in of the platform security API: creates policy entries; a missing name is refused. */
package oracle.security.jps.service.policystore.info;

import oracle.security.jps.service.policystore.info.common.InvalidArgumentException;

public class InfoFactory
{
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
    return new PermissionEntry(resourceType, resourceName, action);
  }
}

/* Stand-in of the platform security API: a permission of a grant: an action on a resource of a
 * resource type. */
package oracle.security.jps.service.policystore.info;

public class PermissionEntry implements java.io.Serializable
{
  private final String resourceType;
  private final String resourceName;
  private final String action;

  public PermissionEntry(String resourceType, String resourceName, String action)
  {
    this.resourceType = resourceType;
    this.resourceName = resourceName;
    this.action = action;
  }

  /** The permission's class (set by InfoFactory). */
  String className = "oracle.security.jps.ResourcePermission";

  public String getClassName()
  {
    return className;
  }

  public String getTargetName()
  {
    return resourceName;
  }

  public String getResourceTypeName()
  {
    return resourceType;
  }

  /** The actions, comma separated. */
  public String getActions()
  {
    return action;
  }

  public PermissionEntry getPermission()
  {
    return this;
  }

  public String getResourceType()
  {
    return resourceType;
  }

  public String getResourceName()
  {
    return resourceName;
  }

  public String getAction()
  {
    return action;
  }
}

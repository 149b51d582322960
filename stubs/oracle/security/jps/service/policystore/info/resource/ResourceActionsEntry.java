/* Stand-in of the platform security API: the actions granted on a resource. */
package oracle.security.jps.service.policystore.info.resource;

import java.util.Set;

public class ResourceActionsEntry implements java.io.Serializable
{
  private final ResourceEntry resource;
  private final Set<String> actions;

  public ResourceActionsEntry(ResourceEntry resource, Set<String> actions)
  {
    this.resource = resource;
    this.actions = actions;
  }

  /** The name of the resource's type. */
  public String getResourceType()
  {
    return resource.getResourceTypeName();
  }

  public ResourceEntry getResourceEntry()
  {
    return resource;
  }

  public Set<String> getActions()
  {
    return actions;
  }
}

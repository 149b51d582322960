/* Stand-in of the platform security API: an application's policy, kept in memory: its roles,
 * resource types, resources and the grants of permissions to principals. */
package oracle.security.jps.service.policystore;

import java.util.ArrayList;
import java.util.List;

import oracle.security.jps.service.policystore.entitymanager.AppRoleManager;
import oracle.security.jps.service.policystore.entitymanager.ResourceManager;
import oracle.security.jps.service.policystore.entitymanager.ResourceTypeManager;
import oracle.security.jps.service.policystore.info.GrantEntry;

public class ApplicationPolicy
{
  private final AppRoleManager appRoles = new AppRoleManager();
  private final ResourceTypeManager resourceTypes = new ResourceTypeManager();
  private final ResourceManager resources = new ResourceManager();
  private final List<GrantEntry> grants = new ArrayList<GrantEntry>();

  public AppRoleManager getAppRoleManager()
  {
    return appRoles;
  }

  public ResourceTypeManager getResourceTypeManager()
  {
    return resourceTypes;
  }

  public ResourceManager getResourceManager()
  {
    return resources;
  }

  /** The grants, to read and change. */
  public List<GrantEntry> getGrants()
  {
    return grants;
  }
}

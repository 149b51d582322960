/* Stand-in of the platform security API: a grant of permissions to principals. */
package oracle.security.jps.service.policystore.info;

import java.util.List;

public class GrantEntry implements java.io.Serializable
{
  private final GranteeEntry grantee;
  private final List<PermissionEntry> permissions;

  public GrantEntry(GranteeEntry grantee, List<PermissionEntry> permissions)
  {
    this.grantee = grantee;
    this.permissions = permissions;
  }

  public GranteeEntry getGranteeEntry()
  {
    return grantee;
  }

  public List<PermissionEntry> getPermissionEntries()
  {
    return permissions;
  }

  /** The permissions (no filter is applied). */
  public List<PermissionEntry> getPermissionEntries(Object filter)
  {
    return permissions;
  }
}

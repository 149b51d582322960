/* Stand-in of the host server core: the role definitions (dRoleName, dGroupName, dPrivilege). */
package zendatra.shared;

import zendatra.data.DataResultSet;

public class RoleDefinitions extends DataResultSet
{
  public void load(DataResultSet roles)
  {
    copy(roles);
  }
}

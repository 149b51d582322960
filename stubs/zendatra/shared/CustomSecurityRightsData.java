/* Stand-in of the host server core: custom rights granted to roles (the shared table CustomSecurityRights: role, right). */
package zendatra.shared;

import java.util.Vector;
import zendatra.data.DataResultSet;

public class CustomSecurityRightsData
{
  public static boolean hasCustomRights(UserData user, String right)
  {
    DataResultSet rights = SharedObjects.getTable("CustomSecurityRights");
    Vector roles = (user == null) ? null : user.getAttributes("role");
    for (int i = 0; rights != null && roles != null && i < rights.getNumRows(); i++)
    {
      Vector row = rights.getRowValues(i);
      for (Object role : roles)
      {
        if (((UserAttribInfo) role).m_attribName.equals(row.get(0)) && right.equals(row.get(1)))
        {
          return true;
        }
      }
    }
    return SecurityUtils.isUserOfRole(user, "admin");
  }
}

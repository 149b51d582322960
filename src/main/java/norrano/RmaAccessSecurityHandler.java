/* The records rights: the settings RmaRights.<role> list the rights of a role; admins hold all. */
package norrano;

import java.util.Vector;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.server.ServiceHandler;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserAttribInfo;
import zendatra.shared.UserData;

public class RmaAccessSecurityHandler extends ServiceHandler
{
  public static boolean hasRmaRightsEx(UserData user, String right)
  {
    if (user == null)
    {
      return false;
    }
    if (SecurityUtils.isUserOfRole(user, "admin"))
    {
      return true;
    }
    Vector roles = user.getAttributes("role");
    for (int i = 0; roles != null && i < roles.size(); i++)
    {
      String rights = SharedObjects.getEnvironmentValue("RmaRights." + ((UserAttribInfo) roles.get(i)).m_attribName);
      if (rights != null && (("," + rights + ",").contains("," + right + ",")))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Whether the user holds the highest classified marking (the first of NorraNoClassifiedMarkingOrder)
   * as a "marking" attribute; admins hold every marking, and without markings there is none to hold.
   */
  public static boolean isUserHasHighestClassifiedMarkings(UserData user)
  {
    String order = SharedObjects.getEnvironmentValue("NorraNoClassifiedMarkingOrder");
    if (user == null || order == null || order.trim().length() == 0)
    {
      return false;
    }
    if (SecurityUtils.isUserOfRole(user, "admin"))
    {
      return true;
    }
    String highest = order.split(",")[0].trim();
    Vector markings = user.getAttributes("marking");
    for (int i = 0; markings != null && i < markings.size(); i++)
    {
      if (highest.equalsIgnoreCase(((UserAttribInfo) markings.get(i)).m_attribName))
      {
        return true;
      }
    }
    return false;
  }

  /** Keeps the rows the user may read (by their dSecurityGroup); with addColumns, marks them hasReadAccess instead. */
  public void rmaGetAccessPrivilegesOnChildEntriesEx(DataResultSet rset, boolean addColumns, boolean keepAll,
    boolean isEdit) throws DataException, zendatra.common.ServiceException
  {
    int group = rset.getFieldIndex("dSecurityGroup");
    if (addColumns && rset.getFieldIndex("hasReadAccess") < 0)
    {
      rset.mergeFields(new DataResultSet(new String[] {"hasReadAccess"}));
    }
    int access = rset.getFieldIndex("hasReadAccess");
    for (int i = rset.getNumRows() - 1; i >= 0; i--)
    {
      Vector row = rset.getRowValues(i);
      boolean readable = group < 0
        || (SecurityUtils.determineGroupPrivilege(m_service.getUserData(), (String) row.get(group)) & 1) != 0;
      if (access >= 0)
      {
        row.set(access, readable ? "1" : "0");
      }
      if (!readable && !keepAll)
      {
        rset.deleteRow(i);
      }
    }
    rset.first();
  }
}

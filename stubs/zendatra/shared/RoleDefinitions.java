/* Stand-in of the host server core: the role definitions (dRoleName, dGroupName, dPrivilege). */
package zendatra.shared;

import zendatra.data.DataResultSet;

public class RoleDefinitions extends DataResultSet
{
  public void load(DataResultSet roles)
  {
    copy(roles);
  }

  public void load(zendatra.data.ResultSet roles)
  {
    copy(roles);
  }

  /** The database table the definitions are read from. */
  public String getTableName()
  {
    return "RoleDefinition";
  }

  /** Each role's groups, by role name. */
  public java.util.Hashtable<String, java.util.Vector<RoleGroupData>> getRoles()
  {
    java.util.Hashtable<String, java.util.Vector<RoleGroupData>> roles = new java.util.Hashtable<>();
    for (int i = 0; i < getNumRows(); i++)
    {
      RoleGroupData data = rowData(i);
      roles.computeIfAbsent(data.m_roleName, k -> new java.util.Vector<>()).add(data);
    }
    return roles;
  }

  /** The roles of the group, or null for a group that is neither a security group nor has roles. */
  public java.util.Vector<RoleGroupData> getGroupRoles(String group)
  {
    java.util.Vector<RoleGroupData> list = new java.util.Vector<>();
    for (int i = 0; i < getNumRows(); i++)
    {
      if (rowData(i).m_groupName.equals(group))
      {
        list.add(rowData(i));
      }
    }
    DataResultSet groups = SharedObjects.getTable("SecurityGroups");
    return (list.isEmpty() && (groups == null || groups.findRow(0, group) == null)) ? null : list;
  }

  /** The groups of the role, or null for an unknown role. */
  public java.util.Vector<RoleGroupData> getRoleGroups(String role)
  {
    return getRoles().get(role);
  }

  /** The names of the security groups that roles are defined on. */
  public java.util.Set<String> getGroups()
  {
    java.util.Set<String> groups = new java.util.TreeSet<>();
    for (int i = 0; i < getNumRows(); i++)
    {
      groups.add(rowData(i).m_groupName);
    }
    return groups;
  }

  RoleGroupData rowData(int i)
  {
    java.util.Vector row = getRowValues(i);
    String priv = (String) row.get(getFieldIndex("dPrivilege"));
    return new RoleGroupData((String) row.get(getFieldIndex("dRoleName")), (String) row.get(getFieldIndex("dGroupName")),
      (priv == null || priv.isEmpty()) ? 0 : Integer.parseInt(priv.trim()));
  }
}

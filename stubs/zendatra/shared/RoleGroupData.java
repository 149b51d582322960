/* Stand-in of the host server core: one role's privilege on one security group (a row of RoleDefinition). */
package zendatra.shared;

public class RoleGroupData
{
  public String m_roleName;
  public String m_groupName;
  public int m_privilege;

  public RoleGroupData(String role, String group, int privilege)
  {
    m_roleName = role;
    m_groupName = group;
    m_privilege = privilege;
  }
}

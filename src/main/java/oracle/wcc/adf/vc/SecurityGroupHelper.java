/*
 * Holds the security group chosen on a form beside the value it started with, so isDirty can
 * compare the two. It also lists, as JSF select items whose value is each group's name, the groups
 * that a fresh SecurityGroupQuery returns for the stored minimum privilege.
 */
package oracle.wcc.adf.vc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

import oracle.wcc.adf.model.Privilege;
import oracle.wcc.adf.model.SecurityGroup;
import oracle.wcc.adf.model.SecurityGroupQuery;

/**
 * The security group field of a security form: the group chosen (first the item's own), whether
 * it changed, and the groups the user holds at least the given privilege on.
 */
public class SecurityGroupHelper implements Serializable
{
  private final String m_OriginalSecurityGroup;
  private final Privilege m_MinimumPrivilege;
  private String m_SecurityGroup;

  public SecurityGroupHelper(String securityGroup)
  {
    this(securityGroup, null);
  }

  public SecurityGroupHelper(String securityGroup, Privilege minimumPrivilege)
  {
    m_OriginalSecurityGroup = securityGroup;
    m_SecurityGroup = securityGroup;
    m_MinimumPrivilege = minimumPrivilege;
  }

  public String getSecurityGroup()
  {
    return m_SecurityGroup;
  }

  public void setSecurityGroup(String securityGroup)
  {
    m_SecurityGroup = securityGroup;
  }

  public boolean isDirty()
  {
    // The comparison handles null and is case-sensitive: an original of "A" against null gives
    // true, two nulls give false, and "A" against "a" gives true.
    return (m_SecurityGroup == null) ? m_OriginalSecurityGroup != null : !m_SecurityGroup.equals(m_OriginalSecurityGroup);
  }

  public List<SelectItem> getSecurityGroups()
  {
    // Each call runs a new query, and nothing is cached here.
    final SecurityGroupQuery query = new SecurityGroupQuery();
    query.setMinimumPrivilege(m_MinimumPrivilege);
    query.executeQuery();
    return convertToSelectItems(query.getSecurityGroups());
  }

  protected List<SelectItem> convertToSelectItems(List<SecurityGroup> securityGroups)
  {
    final List<SelectItem> items = new ArrayList<SelectItem>();
    for (SecurityGroup securityGroup : securityGroups)
    {
      // A SelectItem built from a value alone takes its label from that value, so the name serves
      // as both.
      items.add(new SelectItem(securityGroup.getDGroupName()));
    }
    return items;
  }

  public String toString()
  {
    return (m_SecurityGroup == null) ? "" : m_SecurityGroup;
  }
}

/* A query of the security groups the user may use, at least of a privilege. */
package oracle.wcc.adf.model;

import oracle.wcc.adf.model.util.UnmodifiableArrayList;

public class SecurityGroupQuery extends AbstractQuery
{
  /**
   * Null until set; a Privilege holds a sum of permission bits, e.g. 3 for READ (1) plus WRITE
   * (2).
   */
  private Privilege m_MinimumPrivilege;
  /**
   * Stays null until setSecurityGroups is called.
   */
  private UnmodifiableArrayList<SecurityGroup> m_SecurityGroups;

  public Privilege getMinimumPrivilege()
  {
    return m_MinimumPrivilege;
  }

  public void setMinimumPrivilege(Privilege value)
  {
    m_MinimumPrivilege = value;
  }

  public UnmodifiableArrayList<SecurityGroup> getSecurityGroups()
  {
    return m_SecurityGroups;
  }

  public void setSecurityGroups(UnmodifiableArrayList<SecurityGroup> value)
  {
    m_SecurityGroups = value;
  }

  @Override
  protected Object getSortField()
  {
    // No sort field or direction is given, both being null.
    return null;
  }

  @Override
  protected SortDirection getSortDirection()
  {
    return null;
  }

  @Override
  public void executeQuery()
  {
    // The query passes itself to SecurityGroupManager's shared instance, which carries out the
    // whole request.
    SecurityGroupManager.getInstance().query(this);
  }


}

/* A query of the users whose names hold a text, less one. */
package oracle.wcc.adf.model;

import oracle.wcc.adf.model.util.UnmodifiableArrayList;

public class UserQuery extends AbstractQuery
{
  /**
   * The name of the one user to leave out of the results; null until set.
   */
  private String m_ExcludedDName;
  /**
   * Stays null until setUsers is called.
   */
  private UnmodifiableArrayList<User> m_Users;

  public String getExcludedDName()
  {
    return m_ExcludedDName;
  }

  public void setExcludedDName(String value)
  {
    m_ExcludedDName = value;
  }

  public UnmodifiableArrayList<User> getUsers()
  {
    return m_Users;
  }

  public void setUsers(UnmodifiableArrayList<User> value)
  {
    m_Users = value;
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
    // The query passes itself to UserManager's shared instance, which carries out the whole
    // request.
    UserManager.getInstance().query(this);
  }


}

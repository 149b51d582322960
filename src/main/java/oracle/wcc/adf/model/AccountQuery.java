/* A query of the accounts the user may use, at least of a privilege, whose names hold a text. */
package oracle.wcc.adf.model;

import oracle.wcc.adf.model.util.UnmodifiableArrayList;

public class AccountQuery extends AbstractQuery
{
  private Privilege m_MinimumPrivilege;
  private UnmodifiableArrayList<Account> m_Accounts;

  public Privilege getMinimumPrivilege()
  {
    return m_MinimumPrivilege;
  }

  public void setMinimumPrivilege(Privilege value)
  {
    m_MinimumPrivilege = value;
  }

  public UnmodifiableArrayList<Account> getAccounts()
  {
    return m_Accounts;
  }

  public void setAccounts(UnmodifiableArrayList<Account> value)
  {
    m_Accounts = value;
  }

  @Override
  protected Object getSortField()
  {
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
    AccountManager.getInstance().query(this);
  }


}

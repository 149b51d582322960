package oracle.wcc.adf.vc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

import oracle.wcc.adf.model.Account;
import oracle.wcc.adf.model.AccountQuery;

/**
 * The account field of a security form: the account chosen (first the item's own), whether it
 * changed, and the accounts the user may pick whose name holds the text typed.
 */
public class AccountHelper implements Serializable
{
  private final String m_OriginalAccount;
  private String m_Account;

  public AccountHelper(String account)
  {
    m_OriginalAccount = account;
    m_Account = account;
  }

  public String getAccount()
  {
    return m_Account;
  }

  public void setAccount(String account)
  {
    m_Account = account;
  }

  public boolean isDirty()
  {
    return (m_Account == null) ? m_OriginalAccount != null : !m_Account.equals(m_OriginalAccount);
  }

  /** At most count accounts whose name holds the search term. */
  public List<SelectItem> getInstantSearchResults(Integer count, String searchTerm)
  {
    final AccountQuery query = new AccountQuery();
    query.setSearchText(searchTerm);
    query.setMaxItemCount(count.intValue());
    query.executeQuery();
    return convertToSelectItems(query.getAccounts());
  }

  protected List<SelectItem> convertToSelectItems(List<Account> accounts)
  {
    final List<SelectItem> items = new ArrayList<SelectItem>();
    for (Account account : accounts)
    {
      items.add(new SelectItem(account.getDDocAccount()));
    }
    return items;
  }

  public String toString()
  {
    return (m_Account == null) ? "" : m_Account;
  }
}

/* An account of the content server and the user's privilege on it. */
package oracle.wcc.adf.model;

import java.io.Serializable;

public class Account extends AbstractItem
{
  public String getDDocAccount()
  {
    return (String)getProperties().get("dDocAccount");
  }

  public Privilege getPrivilege()
  {
    return (Privilege)getProperties().get("privilege");
  }


  public void setDDocAccount(String value)
  {
    getProperties().put("dDocAccount", value);
  }

  @Override
  protected Serializable getPrimaryKeyValue()
  {
    return getDDocAccount();
  }
}

/* A security group of the content server and the user's privilege in it. */
package oracle.wcc.adf.model;

import java.io.Serializable;

public class SecurityGroup extends AbstractItem
{
  public String getDGroupName()
  {
    return (String)getProperties().get("dGroupName");
  }

  public String getDDescription()
  {
    return (String)getProperties().get("dDescription");
  }

  public Privilege getPrivilege()
  {
    return (Privilege)getProperties().get("privilege");
  }


  public void setDGroupName(String value)
  {
    getProperties().put("dGroupName", value);
  }

  @Override
  protected Serializable getPrimaryKeyValue()
  {
    return getDGroupName();
  }
}

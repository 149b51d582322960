/* An alias (a named list of users) of the content server. */
package oracle.wcc.adf.model;

import java.io.Serializable;

public class Alias extends AbstractItem
{
  public String getDAlias()
  {
    return (String)getProperties().get("dAlias");
  }

  public String getDAliasDescription()
  {
    return (String)getProperties().get("dAliasDescription");
  }

  public String getDAliasDisplayName()
  {
    return (String)getProperties().get("dAliasDisplayName");
  }


  @Override
  protected Serializable getPrimaryKeyValue()
  {
    return getDAlias();
  }
}

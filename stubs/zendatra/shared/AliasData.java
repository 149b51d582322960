/* Stand-in of the host server core: the aliases (named lists of users), as the shared table Alias of rows dAlias, dUserName. */
package zendatra.shared;

import java.util.ArrayList;
import java.util.List;
import zendatra.data.DataResultSet;

public class AliasData extends DataResultSet
{
  public AliasData()
  {
    super(new String[] {"dAlias", "dUserName"});
  }

  /** The users of the alias, a row [user name] each. */
  public String[][] getUsers(String alias)
  {
    return select("dAlias", alias, "dUserName");
  }

  /** The aliases the user belongs to, a row [alias] each. */
  public String[][] getAliasesForUser(String user)
  {
    return select("dUserName", user, "dAlias");
  }

  protected String[][] select(String keyField, String key, String valueField)
  {
    List<String[]> rows = new ArrayList<>();
    for (boolean more = first(); more; more = next())
    {
      if (key.equalsIgnoreCase(getStringValueByName(keyField)))
      {
        rows.add(new String[] {getStringValueByName(valueField)});
      }
    }
    return rows.toArray(new String[0][]);
  }
}

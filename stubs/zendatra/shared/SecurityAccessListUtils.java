/*
 * Stand-in of the host server core: access lists and privilege strings. A privilege string holds R
 * (read, 1), W (write, 2), D (delete, 4) and A (admin, 8); an access list is
 * "&user(RW),@group(R),..." (& user, @ group, : role).
 */
package zendatra.shared;

import zendatra.data.DataResultSet;

public class SecurityAccessListUtils
{
  static final String LETTERS = "RWDA";

  public static int getPrivilegeRights(char c)
  {
    int index = LETTERS.indexOf(Character.toUpperCase(c));
    return (index < 0) ? 0 : 1 << index;
  }

  public static int parsePrivilegeRights(String str)
  {
    int priv = 0;
    for (char c : str.toCharArray())
    {
      priv |= getPrivilegeRights(c);
    }
    return priv;
  }

  public static String makePrivilegeStr(int priv)
  {
    StringBuilder str = new StringBuilder();
    for (int i = 0; i < LETTERS.length(); i++)
    {
      if ((priv & (1 << i)) != 0)
      {
        str.append(LETTERS.charAt(i));
      }
    }
    return str.toString();
  }

  public static String getPermissionString(int priv)
  {
    return makePrivilegeStr(priv);
  }

  /** The entries of an access list: id, type (& @ :) and privilege. */
  public static DataResultSet makeResultSetFromAccessListString(String list)
  {
    DataResultSet drset = new DataResultSet(new String[] {"id", "type", "privilege"});
    for (String entry : (list == null ? "" : list).split(","))
    {
      entry = entry.trim();
      int open = entry.indexOf('(');
      if (entry.length() < 2 || open < 0)
      {
        continue;
      }
      drset.addRowWithList(java.util.Arrays.asList(entry.substring(1, open), entry.substring(0, 1),
        String.valueOf(parsePrivilegeRights(entry.substring(open + 1, entry.indexOf(')', open))))));
    }
    drset.first();
    return drset;
  }
}

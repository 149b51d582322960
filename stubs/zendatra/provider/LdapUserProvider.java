/* Stand-in of the host server core: the directory user provider's name helpers. */
package zendatra.provider;

public class LdapUserProvider
{
  /**
   * A group's distinguished name ("cn=a,ou=b") as the server names it: its first part's value,
   * or with full names all parts' values from the top, joined by the separator ("b/a").
   */
  public static String collapseName(String name, String separator, boolean useFullName)
  {
    String[] parts = name.split(",");
    StringBuilder collapsed = new StringBuilder();
    for (int i = useFullName ? parts.length - 1 : 0; i >= 0; i--)
    {
      String value = parts[i].substring(parts[i].indexOf('=') + 1).trim();
      collapsed.append(collapsed.length() > 0 ? separator : "").append(value);
    }
    return collapsed.toString();
  }

  /** An account with its privileges after the delimiter ("Sales_RW") as the server keeps it ("Sales,RW"). */
  public static String decodeAccountPrivileges(String name, String delimiter)
  {
    int index = name.lastIndexOf(delimiter);
    return (index < 0) ? name : name.substring(0, index) + "," + name.substring(index + delimiter.length());
  }
}

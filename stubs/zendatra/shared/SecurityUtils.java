/*
 * Stand-in of the host server core: security checks. A user's privilege on a group is the union
 * of the privileges its roles hold there, as the RoleDefinition table lists them.
 */
package zendatra.shared;

import java.util.Vector;
import zendatra.data.DataResultSet;

public class SecurityUtils
{
  /**
   * An attribute value "name,flags" as its name and privilege: flags of R, W, D and A (1, 2, 4, 8)
   * or a number; without flags, the default privilege.
   */
  public static String[] parseSecurityFlags(String value, String defaultPrivilege)
  {
    int comma = value.lastIndexOf(',');
    if (comma < 0)
    {
      return new String[] {value.trim(), defaultPrivilege};
    }
    String flags = value.substring(comma + 1).trim().toUpperCase();
    int priv = 0;
    if (flags.matches("\\d+"))
    {
      priv = Integer.parseInt(flags);
    }
    else
    {
      for (char c : flags.toCharArray())
      {
        priv |= (c == 'R') ? 1 : (c == 'W') ? 2 : (c == 'D') ? 4 : (c == 'A') ? 8 : 0;
      }
    }
    return new String[] {value.substring(0, comma).trim(), String.valueOf(priv)};
  }

  /**
   * Fills the list with the default accounts of the user, on a server that uses accounts
   * (UseAccounts): those of the setting DefaultAccounts ("account,flags;...").
   */
  public static void addDefaultAccounts(UserData user, Vector accounts)
  {
    String defaults = SharedObjects.getEnvironmentValue("DefaultAccounts");
    if (!SharedObjects.getEnvValueAsBoolean("UseAccounts", false) || defaults == null || defaults.isEmpty())
    {
      return;
    }
    for (String entry : defaults.split(";"))
    {
      String[] parsed = parseSecurityFlags(entry, "15");
      UserAttribInfo info = new UserAttribInfo();
      info.m_attribType = "account";
      info.m_attribName = parsed[0];
      info.m_attribPrivilege = Integer.parseInt(parsed[1]);
      accounts.add(info);
    }
  }

  /**
   * An editor who is no admin may give the edited user only roles it holds itself and accounts it
   * administers (privilege 8).
   */
  public static void checkUserAttributes(UserData editor, UserData user) throws zendatra.common.ServiceException
  {
    if (isUserOfRole(editor, "admin"))
    {
      return;
    }
    for (String type : new String[] {"role", "account"})
    {
      Vector attribs = user.getAttributes(type);
      for (int i = 0; attribs != null && i < attribs.size(); i++)
      {
        String name = ((UserAttribInfo) attribs.get(i)).m_attribName;
        boolean allowed = type.equals("role") ? isUserOfRole(editor, name) : isAccountAccessible(editor, name, 8);
        if (!allowed)
        {
          throw new zendatra.common.ServiceException(zendatra.common.LocaleUtils.encodeMessage(
            "csUserAttributeNotAssignable", null, user.m_name, type, name));
        }
      }
    }
  }

  public static boolean isUserOfRole(UserData user, String role)
  {
    Vector roles = (user == null) ? null : user.getAttributes("role");
    for (int i = 0; roles != null && i < roles.size(); i++)
    {
      if (((UserAttribInfo) roles.get(i)).m_attribName.equalsIgnoreCase(role))
      {
        return true;
      }
    }
    return false;
  }

  public static int determineGroupPrivilege(UserData user, String group)
    throws zendatra.data.DataException, zendatra.common.ServiceException
  {
    int priv = 0;
    Vector roles = (user == null) ? null : user.getAttributes("role");
    DataResultSet defs = SharedObjects.getTable("RoleDefinition");
    for (int i = 0; roles != null && i < roles.size(); i++)
    {
      UserAttribInfo role = (UserAttribInfo) roles.get(i);
      if (role.m_attribName.equals("admin"))
      {
        priv |= 15;
      }
      for (boolean more = defs != null && defs.first(); more; more = defs.next())
      {
        if (role.m_attribName.equals(defs.getStringValueByName("dRoleName"))
          && group != null && group.equalsIgnoreCase(defs.getStringValueByName("dGroupName")))
        {
          priv |= Integer.parseInt(defs.getStringValueByName("dPrivilege"));
        }
      }
    }
    return priv;
  }

  /** The user's roles, as attributes of type role; an empty list for no user. */
  public static Vector<UserAttribInfo> getRoleList(UserData user)
  {
    Vector roles = (user == null) ? null : user.getAttributes("role");
    return (roles == null) ? new Vector<>() : roles;
  }

  /** The user's roles as a comma list of names. */
  public static String getRolePackagedList(UserData user)
  {
    return packagedList(user, "role", false);
  }

  /** The user's roles as a comma list of names, with their rights in parentheses when asked. */
  public static String getRolePackagedList(UserData user, boolean withRights)
  {
    return packagedList(user, "role", withRights);
  }

  /** The user's accounts as a comma list, each with its rights in parentheses: acme(RWDA). */
  public static String getAccountPackagedList(UserData user)
  {
    return packagedList(user, "account", true);
  }

  protected static String packagedList(UserData user, String type, boolean withRights)
  {
    Vector list = (user == null) ? null : user.getAttributes(type);
    StringBuilder packaged = new StringBuilder();
    for (int i = 0; list != null && i < list.size(); i++)
    {
      UserAttribInfo info = (UserAttribInfo) list.get(i);
      packaged.append(i > 0 ? "," : "").append(info.m_attribName);
      if (withRights)
      {
        int priv = info.m_attribPrivilege;
        packaged.append('(').append((priv & 1) != 0 ? "R" : "").append((priv & 2) != 0 ? "W" : "")
          .append((priv & 4) != 0 ? "D" : "").append((priv & 8) != 0 ? "A" : "").append(')');
      }
    }
    return packaged.toString();
  }

  public static boolean m_useAccounts = false;
  public static boolean m_useEntitySecurity = false;
  public static boolean m_useCollaboration = false;

  /** The security groups on which the user holds the privilege. */
  public static Vector getUserGroupsWithPrivilege(UserData user, int priv)
  {
    Vector groups = new Vector();
    Vector names = new Vector();
    DataResultSet defs = SharedObjects.getTable("RoleDefinition");
    for (boolean more = defs != null && defs.first(); more; more = defs.next())
    {
      if (!names.contains(defs.getStringValueByName("dGroupName")))
      {
        names.add(defs.getStringValueByName("dGroupName"));
      }
    }
    for (Object group : names)
    {
      try
      {
        if ((determineGroupPrivilege(user, (String) group) & priv) == priv)
        {
          groups.add(group);
        }
      }
      catch (zendatra.data.DataException | zendatra.common.ServiceException e)
      {
        throw new IllegalStateException(e);
      }
    }
    return groups;
  }

  /** The system administrator, with the admin role. */
  public static UserData createDefaultAdminUserData()
  {
    return createDefaultAdminUserData("sysadmin");
  }

  /** An admin user of that name. */
  public static UserData createDefaultAdminUserData(String name)
  {
    UserData user = new UserData(name);
    user.addAttribute("role", "admin", 15);
    return user;
  }

  /**
   * Whether the user holds the privilege on the account: an admin always does, others through an
   * "account" attribute that names the account or a prefix of it ("#all" names every account).
   */
  public static boolean isAccountAccessible(UserData user, String account, int priv)
  {
    if (isUserOfRole(user, "admin"))
    {
      return true;
    }
    Vector accounts = (user == null) ? null : user.getAttributes("account");
    for (int i = 0; accounts != null && i < accounts.size(); i++)
    {
      UserAttribInfo info = (UserAttribInfo) accounts.get(i);
      boolean matches = info.m_attribName.equals("#all") || (account != null && account.startsWith(info.m_attribName));
      if (matches && (info.m_attribPrivilege & priv) == priv)
      {
        return true;
      }
    }
    return false;
  }

  /** Collects the security groups on which the user holds the privilege, and each one's privilege. */
  public static void determineGroupsAccessible(UserData user, int priv, Vector groups, java.util.Hashtable privileges)
    throws zendatra.common.ServiceException
  {
    for (Object group : getUserGroupsWithPrivilege(user, priv))
    {
      groups.add(group);
      try
      {
        privileges.put(group, Integer.valueOf(determineGroupPrivilege(user, (String) group)));
      }
      catch (zendatra.data.DataException e)
      {
        throw new zendatra.common.ServiceException(e);
      }
    }
  }

  /** The security settings need no loading here: the role definitions are the shared RoleDefinition table. */
  public static void init()
  {
  }

  /** The accounts the user holds the privilege on (its "account" attributes). */
  public static Vector getAccessibleAccounts(UserData user, boolean isAll, int priv, zendatra.common.ExecutionContext cxt)
  {
    Vector list = new Vector();
    Vector accounts = (user == null) ? null : user.getAttributes("account");
    for (int i = 0; accounts != null && i < accounts.size(); i++)
    {
      UserAttribInfo info = (UserAttribInfo) accounts.get(i);
      if ((info.m_attribPrivilege & priv) == priv)
      {
        list.add(info.m_attribName);
      }
    }
    return list;
  }

  /** The user's attributes of the type (roles, accounts) from an outside source: names, with their privilege after a comma (roles read). */
  public static void loadExternalSecurityAttributes(UserData user, String type, java.util.Vector names, Object unused,
    boolean replace)
  {
    if (replace)
    {
      user.m_attributes.remove(type);
    }
    for (Object o : names)
    {
      String[] parts = o.toString().split(",", 2);
      user.addAttribute(type, parts[0].trim(), parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 1);
    }
  }
}

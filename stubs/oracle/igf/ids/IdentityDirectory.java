/* Stand-in of the identity directory API: the directory of users and groups, kept in memory.
 * It starts with the users of the system property jps.users, "user:group,group;user:group". */
package oracle.igf.ids;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IdentityDirectory
{
  final Map<String, User> users = new LinkedHashMap<String, User>();
  final Map<String, Group> groups = new LinkedHashMap<String, Group>();
  /** The passwords of the users created here. */
  final Map<String, String> passwords = new LinkedHashMap<String, String>();

  public IdentityDirectory()
  {
    String spec = System.getProperty("jps.users", "");
    for (String entry : spec.split(";"))
    {
      if (entry.trim().isEmpty())
      {
        continue;
      }
      String[] parts = entry.split(":", 2);
      List<String> userGroups = parts.length > 1 ? Arrays.asList(parts[1].split(",")) : new ArrayList<String>();
      users.put(parts[0].trim(), new User(parts[0].trim(), userGroups));
      for (String g : userGroups)
      {
        groups.put(g.trim(), new Group(g.trim()));
      }
    }
  }

  public UserManager getUserManager() throws IDSException
  {
    return new UserManager(this);
  }

  public GroupManager getGroupManager() throws IDSException
  {
    return new GroupManager(this);
  }
}

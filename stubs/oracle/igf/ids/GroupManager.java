/* Stand-in of the identity directory API: finds and creates the directory's groups. */
package oracle.igf.ids;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

/**
 * Groups live only in the in-memory map of the IdentityDirectory this manager was made with, and
 * the options are ignored. The real API works on the configured identity store.
 */
public class GroupManager
{
  private final IdentityDirectory directory;

  GroupManager(IdentityDirectory directory)
  {
    this.directory = directory;
  }

  public ResultSet<Group> searchGroups(SearchFilter filter, SearchOptions options)
  {
    List<Group> found = new ArrayList<Group>();
    for (Group g : directory.groups.values())
    {
      if (filter.matches(g.getName()))
      {
        found.add(g);
      }
    }
    return new ResultSet<Group>(found);
  }

  /** Creates the group named by the attribute "name". */
  public Principal createGroup(List<Attribute> attributes, CreateOptions options)
  {
    String name = null;
    for (Attribute a : attributes)
    {
      if ("name".equals(a.getName()))
      {
        name = a.getValue();
      }
    }
    Group group = new Group(name);
    directory.groups.put(name, group);
    return group;
  }

  public Group getGroup(Principal principal, ReadOptions options) throws IDSException
  {
    Group group = directory.groups.get(principal.getName());
    if (group == null)
    {
      throw new IDSException("No group " + principal.getName());
    }
    return group;
  }
}

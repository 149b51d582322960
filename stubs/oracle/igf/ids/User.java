/* Stand-in of the identity directory API: a user of the directory; its name is its id. */
package oracle.igf.ids;

import java.security.Principal;
import java.util.List;

public class User implements Principal
{
  private final String name;
  private final List<String> groups;

  public User(String name, List<String> groups)
  {
    this.name = name;
    this.groups = groups;
  }

  @Override
  public String getName()
  {
    return name;
  }

  public String getGuid()
  {
    return name;
  }

  /** The attribute "name" is the user's name; the directory keeps no others. */
  public String getAttributeValue(String attribute)
  {
    return "name".equals(attribute) ? name : null;
  }

  public Attribute getAttribute(String attribute)
  {
    String value = getAttributeValue(attribute);
    return (value == null) ? null : new Attribute(attribute, value);
  }

  public String getCanonicalName()
  {
    return name;
  }

  /** The user's principal: the user itself. */
  public Principal getPrincipal()
  {
    return this;
  }

  /** The groups the user is a member of. */
  /** The groups the user is a member of; the directory's groups hold no groups, so the scope (nested or direct) is the same. */
  public ResultSet<Group> getMemberOfGroups(int scope, Object filter, SearchOptions options)
  {
    return getMemberOfGroups(filter, options);
  }

  public ResultSet<Group> getMemberOfGroups(Object filter, SearchOptions options)
  {
    List<Group> found = new java.util.ArrayList<Group>();
    for (String group : groups)
    {
      found.add(new Group(group.trim()));
    }
    return new ResultSet<Group>(found);
  }

  public List<String> getGroups()
  {
    return groups;
  }
}

/* Stand-in of the identity directory API: finds the directory's users. */
package oracle.igf.ids;

import java.util.ArrayList;
import java.util.List;

public class UserManager
{
  private final IdentityDirectory directory;

  UserManager(IdentityDirectory directory)
  {
    this.directory = directory;
  }

  public User searchUserByGuid(String guid, ReadOptions options) throws IDSException
  {
    User user = directory.users.get(guid);
    if (user == null)
    {
      throw new IDSException("No user " + guid);
    }
    return user;
  }

  /** The user of that name; one the directory does not hold is not found. */
  public User searchUser(String name, ReadOptions options) throws IDSException
  {
    User user = directory.users.get(name);
    if (user == null)
    {
      throw new EntityNotFoundException("No user " + name);
    }
    return user;
  }

  public ResultSet<User> searchUsers(SearchFilter filter, SearchOptions options)
  {
    List<User> found = new ArrayList<User>();
    for (User u : directory.users.values())
    {
      if (filter.matches(u.getName()))
      {
        found.add(u);
      }
    }
    return new ResultSet<User>(found);
  }
}

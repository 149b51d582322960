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

  /** The user whose password this is (the password createUser gave it; a user of jps.users has none). */
  public User authenticateUser(String name, char[] password, ReadOptions options) throws IDSException
  {
    User user = directory.users.get(name);
    String known = directory.passwords.get(name);
    if (user == null || known == null || !known.equals(new String(password)))
    {
      throw new AuthenticationException("Invalid credentials for " + name);
    }
    return user;
  }

  /** A new user of the attributes uid and password, in no group. */
  public User createUser(List<Attribute> attrs, CreateOptions options) throws IDSException
  {
    String name = null;
    String password = null;
    for (Attribute a : attrs)
    {
      name = "uid".equals(a.getName()) ? a.getValue() : name;
      password = "password".equals(a.getName()) ? a.getValue() : password;
    }
    if (name == null || directory.users.containsKey(name))
    {
      throw new IDSException("Cannot create user " + name);
    }
    User user = new User(name, new ArrayList<String>());
    directory.users.put(name, user);
    directory.passwords.put(name, password);
    return user;
  }

  public void deleteUser(java.security.Principal principal, DeleteOptions options) throws IDSException
  {
    if (directory.users.remove(principal.getName()) == null)
    {
      throw new EntityNotFoundException("No user " + principal.getName());
    }
    directory.passwords.remove(principal.getName());
  }
}

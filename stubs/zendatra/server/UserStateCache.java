/* Stand-in of the host server core: the cache of users' state between requests; the host keeps none, so a user's change has nothing to reload. */
package zendatra.server;

import zendatra.shared.UserData;

public class UserStateCache
{
  public static void checkUserChange(UserData user)
  {
  }
}

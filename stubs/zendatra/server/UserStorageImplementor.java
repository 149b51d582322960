/*
 * Stand-in of the host server core: finds where a user comes from (a user's provider is the user
 * provider its dUserSourceOrgPath names) and keeps the cache of outside users' refresh time.
 */
package zendatra.server;

import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.provider.UserProvider;
import zendatra.shared.UserData;

public class UserStorageImplementor
{
  /** The cache of users from outside the server; a new refresh time makes them load again. */
  public static class UserTempCache
  {
    public long m_lastExternalRefreshTime = -1L;
  }

  public UserTempCache m_userTempCache = new UserTempCache();

  /** The user provider of the user's source, or null for a user of this server. */
  public Provider retrieveDefaultProvider(UserData user)
  {
    String source = (user == null) ? null : user.getProperty("dUserSourceOrgPath");
    Provider provider = (source == null) ? null : Providers.getProvider(source);
    return (provider != null && provider.getProvider() instanceof UserProvider) ? provider : null;
  }
}

/* The users the model has read, by name: their display names. */
package oracle.wcc.adf.model.impl;

import java.util.concurrent.ConcurrentHashMap;

import oracle.wcc.adf.model.User;

public final class UserDataImpl
{
  private static final UserDataImpl s_Instance = new UserDataImpl();

  private final ConcurrentHashMap<String, String> m_DisplayNames = new ConcurrentHashMap<String, String>();

  private UserDataImpl()
  {
  }

  public static UserDataImpl getInstance()
  {
    return s_Instance;
  }

  public void update(User user)
  {
    if (user.getDName() != null && user.getDFullName() != null)
    {
      m_DisplayNames.put(user.getDName(), user.getDFullName());
    }
  }

  /** The user's full name, or the name itself when the user has none or was not read. */
  public String getDisplayName(String userName)
  {
    String displayName = userName == null ? null : m_DisplayNames.get(userName);
    return displayName == null ? userName : displayName;
  }
}

/* Stand-in of the host server core: the personalization data of one user (see UserProfileUtils). */
package zendatra.server;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.Workspace;
import zendatra.shared.UserData;

public class UserProfileManager
{
  protected UserData m_userData;
  protected UserProfileEditor m_editor;

  public UserProfileManager(UserData userData, Workspace ws, ExecutionContext cxt)
  {
    m_userData = userData;
  }

  public void init() throws ServiceException
  {
    m_editor = new UserProfileEditor(makeUserProfileDirectoryNameEx(m_userData.m_name));
  }

  public UserProfileEditor getProfileEditor()
  {
    return m_editor;
  }

  /** The directory of the user's topics, <AppDataDir>/users/profiles/<lower-cased user>/. */
  public static String makeUserProfileDirectoryNameEx(String user)
  {
    return DirectoryLocator.getAppDataDirectory() + "users/profiles/" + user.toLowerCase() + "/";
  }

  /** Applies the binder's topic edits (UserTopicEdits) to the user's topics. */
  public void updateTopics(zendatra.data.DataBinder binder) throws ServiceException
  {
    zendatra.data.ResultSet edits = binder.getResultSet("UserTopicEdits");
    if (edits == null)
    {
      return;
    }
    zendatra.data.DataResultSet drset = new zendatra.data.DataResultSet();
    drset.copy(edits);
    try
    {
      m_editor.doEdits(drset);
    }
    catch (java.io.IOException e)
    {
      throw new ServiceException(e, "!csUserProfileUpdateError," + m_userData.m_name);
    }
  }
}

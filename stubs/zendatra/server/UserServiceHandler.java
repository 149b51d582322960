/*
 * Stand-in of the host server core: the user service handler; updating the cache marks the users
 * changed; a user's roles and accounts are loaded for an edit the editor may make, and saved.
 */
package zendatra.server;

public class UserServiceHandler extends ServiceHandler
{
  /** Loads the user dName; an editor who is no admin may edit only a user whose roles and accounts it may give. */
  public void loadUserAndCheckEditAllowed() throws zendatra.common.ServiceException
  {
    UserService us = (UserService) m_service;
    us.retrieveUserDatabaseProfileData();
    if (us.m_targetUserData == null)
    {
      throw new zendatra.common.ServiceException(zendatra.common.LocaleUtils.encodeMessage("csUserCannotBeRetrieved",
        null, m_binder.getLocal("dName")));
    }
    zendatra.shared.SecurityUtils.checkUserAttributes(us.getUserData(), us.m_targetUserData);
  }

  /** Saves the user's roles and accounts (AttributeInfo, or its row of UserAttribInfo). */
  public void addUserAttributes() throws zendatra.common.ServiceException, zendatra.data.DataException
  {
    zendatra.host.CoreServices core = new zendatra.host.CoreServices();
    core.init(m_service);
    core.saveUserAttributes();
  }

  public void updateCache()
  {
    SubjectManager.notifyChanged("users");
  }
}

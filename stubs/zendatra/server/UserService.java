/*
 * Stand-in of the host server core: the user service. Its actions are the subclass's; the base ones
 * do nothing. The user the request names (dName) is its target user, with roles and accounts.
 */
package zendatra.server;

import zendatra.common.ServiceException;
import zendatra.data.DataException;

public class UserService extends Service
{
  public zendatra.shared.UserData m_targetUserData;

  /** The target user dName, with its roles and accounts; none without a name. */
  public void retrieveUserDatabaseProfileData()
  {
    String name = m_binder.getLocal("dName");
    m_targetUserData = (name == null || name.isEmpty()) ? null : UserStorage.getUserData(name);
  }

  /** Loads the user's roles and accounts. */
  public void loadAttributeData(zendatra.shared.UserData user)
  {
    zendatra.shared.UserData stored = UserStorage.getUserData(user.m_name);
    if (stored != null)
    {
      user.copyAttributes(stored);
    }
    user.m_hasAttributesLoaded = true;
  }

  /** The target user's attributes as the result set UserAttribInfo (dUserName, AttributeInfo: type,name,privilege,...). */
  public void getUserAttributes()
  {
    zendatra.data.DataResultSet info = new zendatra.data.DataResultSet(new String[] {"dUserName", "AttributeInfo"});
    StringBuilder list = new StringBuilder();
    for (Object attribs : m_targetUserData.m_attributes.values())
    {
      for (Object o : (java.util.Vector) attribs)
      {
        zendatra.shared.UserAttribInfo a = (zendatra.shared.UserAttribInfo) o;
        list.append(list.length() == 0 ? "" : ",").append(a.m_attribType).append(',').append(a.m_attribName).append(',')
          .append(a.m_attribPrivilege);
      }
    }
    info.addRow(new java.util.Vector<>(java.util.List.of(m_targetUserData.m_name, list.toString())));
    m_binder.addResultSet("UserAttribInfo", info);
  }

  public void updatePassword() throws ServiceException, DataException
  {
  }

  public void setUserType()
  {
  }

  public void loadUserInfo() throws ServiceException, DataException
  {
  }

  public void loadUserMetaData() throws ServiceException, DataException
  {
  }

  public void removeUser() throws ServiceException, DataException
  {
  }

}

/* Stand-in of the host server core: the user service. Its actions are the subclass's; the base ones do nothing. */
package zendatra.server;

import zendatra.common.ServiceException;
import zendatra.data.DataException;

public class UserService extends Service
{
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

  public void remoteCredentialsCheck() throws DataException, ServiceException
  {
  }
}

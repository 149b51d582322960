/* Stand-in of the host server core: user storage; the option lists of user fields are the binder's own here. */
package zendatra.server;

import zendatra.data.DataBinder;

public class UserStorage
{
  protected static UserStorageImplementor m_implementor = new UserStorageImplementor();

  public static UserStorageImplementor getUserStorageImplementor()
  {
    return m_implementor;
  }

  public static void synchronizeOptionLists(DataBinder binder, boolean isAll, boolean isNew)
  {
  }

  /** The named user with its roles and accounts (sysadmin is an admin). */
  public static zendatra.shared.UserData getUserData(String name)
  {
    DataBinder binder = new DataBinder();
    binder.putLocal("dUser", name);
    try
    {
      return zendatra.host.Host.getUser(binder);
    }
    catch (zendatra.data.DataException e)
    {
      return null;
    }
  }

  /** The named user; null when the user has no attributes in the database. */
  public static zendatra.shared.UserData retrieveUserDatabaseProfileData(String name, zendatra.data.Workspace ws,
    zendatra.common.ExecutionContext cxt)
  {
    zendatra.shared.UserData user = getUserData(name);
    return (user == null || (user.getAttributes("role") == null && user.getAttributes("account") == null)) ? null : user;
  }

  public static zendatra.shared.UserData retrieveUserDatabaseProfileDataFull(String name, zendatra.data.Workspace ws,
    Object provider, zendatra.common.ExecutionContext cxt, boolean isLoadAttributes, boolean isAllowMissing)
    throws zendatra.common.ServiceException
  {
    zendatra.shared.UserData user = retrieveUserDatabaseProfileData(name, ws, cxt);
    return (user == null && isAllowMissing) ? new zendatra.shared.UserData(name) : user;
  }

  /** Saves the user of the binder's dName (dFullName, dEmail, dUserType, dUserAuthType) in the users table. */
  public static void storeUserDatabaseProfileData(zendatra.shared.UserData user, zendatra.data.DataBinder binder,
    zendatra.data.Workspace ws, zendatra.common.ExecutionContext cxt) throws zendatra.data.DataException
  {
    ws.execute("McoreUser", binder);
  }
}

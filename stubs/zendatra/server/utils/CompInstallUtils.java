/* Stand-in of the host server core: running services on behalf of a component. */
package zendatra.server.utils;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.ServiceManager;
import zendatra.shared.UserData;

public class CompInstallUtils
{
  /** Runs the service as the system user, with admin rights. */
  public static void executeService(Workspace ws, String name, DataBinder binder)
    throws ServiceException
  {
    UserData sysadmin = new UserData("sysadmin");
    sysadmin.addAttribute("role", "admin", 15);
    try
    {
      ServiceManager.executeService(ws, name, binder, sysadmin);
    }
    catch (DataException e)
    {
      throw new ServiceException(e, "!csServiceDataException," + name);
    }
  }

  public static String computeAbsoluteComponentLocation(String name)
  {
    return ComponentLocationUtils.computeAbsoluteComponentLocation(name);
  }
}

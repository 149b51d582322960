/* Stand-in of the host server core's desktop toolkit: what a view's parts share: the server's services and the user. */
package zendatra.shared;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;

public interface SharedContext
{
  void executeService(String action, DataBinder binder, boolean isRefresh) throws ServiceException;

  UserData getUserData();
}

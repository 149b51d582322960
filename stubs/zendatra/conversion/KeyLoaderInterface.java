/* Stand-in of the host server core: a loader of the keys that encrypt the settings' passwords. */
package zendatra.conversion;

import java.util.Map;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;

public interface KeyLoaderInterface
{
  void init(Map map) throws ServiceException;

  void load(SecurityObjects objects) throws DataException, ServiceException;

  boolean readKeys(DataBinder binder) throws ServiceException;

  boolean canUpdateKeys();

  void storeKey(Map map, SecurityObjects securityObjects) throws DataException, ServiceException;

  boolean writeKeys(DataBinder binder) throws ServiceException;
}

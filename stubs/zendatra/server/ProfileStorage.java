/*
 * Stand-in of the host server core: a storage of document profiles or rules, created by class
 * name from the ProfileStorages table (see DocProfileManager).
 */
package zendatra.server;

import java.util.Properties;
import java.util.Vector;
import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.shared.DocProfileData;

public abstract class ProfileStorage
{
  public abstract void init(String type, Properties props) throws DataException, ServiceException;

  public abstract void load() throws DataException, ServiceException;

  public abstract String getDir();

  public abstract DataResultSet getListingSet(ExecutionContext cxt) throws ServiceException;

  public abstract DocProfileData getData(String name, ExecutionContext cxt) throws ServiceException;

  public abstract Vector getTriggerMapList(ExecutionContext cxt) throws ServiceException;
}

/*
 * A Service subclass that, after the base handlers are set up, adds the handlers registered under
 * the IxviToService name; idcVersionInfo returns a fixed release string.
 */
package ixvito;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.Service;

/**
 * Custom service for the crawler export
 */
public class IxviToService extends Service
{
  /**
   * Create handlers for the service
   */
  @Override
  public void createHandlersForService() throws ServiceException, DataException
  {
    super.createHandlersForService();
    createHandlers("IxviToService");
  }

  /**
   * Get information about this class's version
   * 
   * @param arg
   * @return String describing this class's svn version number
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 85619 $";
  }
}

/*
 * Runs the service's own loadEnvironmentVars code, then evaluates the calculate_webdav_base_url
 * resource include through the service's page merger.
 */
package zalleria;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.PageMerger;
import zendatra.server.ServiceHandler;

import java.io.IOException;

public class WebdavCommonHandler extends ServiceHandler
{
  public void loadEnvironmentVars()
    throws ServiceException, DataException
  {
    this.m_service.doCodeEx("loadEnvironmentVars", this);
    PageMerger pm = this.m_service.getPageMerger();
    try
    {
      // An IOException from the include is rethrown wrapped in ServiceException, so callers see
      // only the declared exceptions.
      pm.evaluateResourceInclude("calculate_webdav_base_url");
    }
    catch (IOException e)
    {
      throw new ServiceException(e);
    }
  }

  public static Object idcVersionInfo(Object caller) {
    return "releaseInfo=dev,releaseRevision=$Rev: 65845 $";
  }
}

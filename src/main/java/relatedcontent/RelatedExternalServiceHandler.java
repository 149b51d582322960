/*
 * Service handler whose two actions each run the service's code step of the same name first and
 * then the plugin filter of that name. Plugins therefore act after the core step and see the
 * binder it filled in.
 */
package relatedcontent;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;

public class RelatedExternalServiceHandler extends ServiceHandler
{
  public void getExternalItemInfo()
    throws DataException, ServiceException
  {
    m_service.doCodeEx("getExternalItemInfo", this);
    PluginFilters.filter("getExternalItemInfo", m_workspace, m_binder, m_service);
  }

  public void deleteExternalItem()
    throws DataException, ServiceException
  {
    m_service.doCodeEx("deleteExternalItem", this);
    PluginFilters.filter("deleteExternalItem", m_workspace, m_binder, m_service);
  }

///////////////////////////////////////////////////////////////////////////////
// static versioning method
///////////////////////////////////////////////////////////////////////////////
  /**
   * Retrieves version information.
   *
   * @return version string
   */
  public static Object idcVersionInfo(Object thisClass)
  {
      return "releaseInfo=dev,releaseRevision=$Rev$";
  }
}

/* Stand-in of the host server core: the service class of the content item services (DOC_INFO, ...). */
package zendatra.server;

public class DocService extends Service
{
  /** Code action loadDefaultInfo: a check-in or update form's defaults, which the loadDefaultInfo filters add to. */
  public void loadDefaultInfo() throws zendatra.common.ServiceException, zendatra.data.DataException
  {
    executeFilter("loadDefaultInfo");
  }

  /** Code action getDocFormats: the formats of the document of DOC_INFO, which the getDocFormats filters add to (its renditions' manifest). */
  public void getDocFormats() throws zendatra.common.ServiceException, zendatra.data.DataException
  {
    executeFilter("getDocFormats");
  }
}

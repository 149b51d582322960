/* Stand-in of the host server core: the service class of the page requests. */
package zendatra.server;

public class PageRequestService extends Service
{
  /** Code action loadPage: the pageRequest filters see the request for its page (Page) before the page is made. */
  public void loadPage() throws zendatra.common.ServiceException, zendatra.data.DataException
  {
    executeFilter("pageRequest");
  }
}

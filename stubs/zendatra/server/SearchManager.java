/* Stand-in of the host server core: the search engine of the search service, a query over the database. */
package zendatra.server;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;

public class SearchManager
{
  /** The rows found for the binder's query text and window, with TotalRows and HasMoreRows, as .hda text. */
  public String retrieveSearchInfo(DataBinder binder, String[] fieldNames, int numFieldNames, int actionType,
    Service service) throws ServiceException, DataException
  {
    DataBinder answer = new DataBinder();
    DataBinder request = binder.createShallowCopy();
    answer.addResultSet("SearchResults", SearchService.search(request, service.getWorkspace()));
    answer.putLocal("TotalRows", request.getLocal("TotalRows"));
    answer.putLocal("HasMoreRows", request.getLocal("HasMoreRows"));
    return answer.toString();
  }
}

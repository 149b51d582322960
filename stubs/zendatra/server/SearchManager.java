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
    // the engine applies no document security of its own, but a user the computeWhereClause filters answer
    // with (need-to-know's hit list user, with its role) finds what that user may read: its document clause
    service.setReturnValue(null);
    service.executeFilter("computeWhereClause");
    String security = (service.getReturnValue() instanceof zendatra.shared.UserData)
      ? service.determineDocumentWhereClause((zendatra.shared.UserData) service.getReturnValue(), 1, false) : "";
    String query = request.getLocal("QueryText");
    if (!security.isEmpty())
    {
      request.putLocal("QueryText", (query == null || query.trim().isEmpty()) ? security : "(" + query + ") <AND> (" + security + ")");
    }
    answer.addResultSet("SearchResults", SearchService.search(request, service.getWorkspace()));
    answer.putLocal("TotalRows", request.getLocal("TotalRows"));
    answer.putLocal("HasMoreRows", request.getLocal("HasMoreRows"));
    return answer.toString();
  }
}

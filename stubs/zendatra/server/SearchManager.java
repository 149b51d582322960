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
    // the request's user finds what it may read (its document clause), or what the user the computeWhereClause
    // filters answer with may read (need-to-know's hit list user: the user with the hit list role)
    service.setReturnValue(null);
    service.executeFilter("computeWhereClause");
    zendatra.shared.UserData user = (service.getReturnValue() instanceof zendatra.shared.UserData)
      ? (zendatra.shared.UserData) service.getReturnValue() : service.getUserData();
    String security = (user == null) ? "" : service.determineDocumentWhereClause(user, 1, false);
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

/*
 * Search filter that, on the prepareQueryText hook, adds exclusion clauses to the binder's
 * QueryText, so that documents returned by a link-type query are left out of the search. The link
 * type and the query suffix come from the foiaExcludeLink value.
 */
package solrorex;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;

public class SolroRexSearchFilter implements FilterImplementor
{

    /**
     * The SolroRexSearchFilter modifies some parameters for search to handle 
     * the exclusion of related items in searches.
     */
    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
        throws DataException, ServiceException
    {

        // Runs only inside a Service with a binder, and the workspace falls back to the service's
        // own.
        if (cxt != null && cxt instanceof Service)
        {
            if (binder == null)
                return 0;
            Service s = (Service)cxt;
            if (ws == null)
                ws = s.getWorkspace();
            String param = null;
            Object paramObj = cxt.getCachedObject("filterParameter");
            // A missing or non-String parameter leaves nothing to do.
            if (paramObj != null && paramObj instanceof String)
            {
                param = (String)paramObj;
            }
            else return 0;
            if (param.equals("prepareQueryText"))
            {
                prepareExcludedQueryText(ws, binder, cxt);
            }                
        }
        return 0;
    }
    
    protected void prepareExcludedQueryText(Workspace ws, DataBinder binder, ExecutionContext cxt) 
        throws ServiceException, DataException
    {
        String exLink = binder.getLocal("foiaExcludeLink");
        if (exLink == null || exLink.length() <= 0)
            return;
        //Link type name and query suffix, separated by ':'
        String[] exclude = exLink.split(":");
        // Without a suffix there is no query to choose, so the value is ignored, as are any parts
        // after the second. Example: "Type:Parent" runs QrelatedContentForExcludeSearchParent with
        // dLinkTypeName set to "Type".
        if (exclude.length > 1)
        {
            DataBinder db = new DataBinder();
            db.putLocal("dLinkTypeName", exclude[0]);
           
            String query = "QrelatedContentForExcludeSearch" + exclude[1];
            DataResultSet excludeRset = new DataResultSet();
            // Copied into a DataResultSet so the rows can be walked with first and next.
            excludeRset.copy(ws.createResultSet(query, db));
            String queryText = binder.getLocal("QueryText");
            if (queryText == null)
                queryText = "";
            //Go through the excluded items and add them to the queryText
            for(excludeRset.first(); excludeRset.isRowPresent();
                excludeRset.next())
            {
                //Perform AND operation (except for the first time)
                if (queryText.length() > 0)
                    queryText += " <AND> ";
                
                String docName = excludeRset.getStringValueByName("dDocName");
                // Example: an empty QueryText and rows A and B give " <NOT> (dDocName <matches>
                // `A`)  <AND>  <NOT> (dDocName <matches> `B`) ". A non-empty starting QueryText is
                // ANDed with the first clause as well.
                queryText += " <NOT> (dDocName <matches> `" + docName + "`) ";
            }
            // Written back even when there are no rows, which turns a missing QueryText into an
            // empty string.
            binder.putLocal("QueryText", queryText);
        }
    }
    
    /**
     * Get component compilation version information.
     *
     * @param appObj ignored
     * @return the version information
     */
    public static Object idcVersionInfo(Object appObj )
    {   
      // Returns a fixed string; the argument is not used.
      return "releaseInfo=dev,releaseRevision=$Rev$";
    }    
}

/*
 * Narrows a search to one business object when the search engine is one of the two AFLIST engines.
 * It reads the object type, object id and application name from local data and turns them into
 * matches clauses. These are appended to any existing QueryText with <AND>, or used alone when
 * QueryText is blank. For the plain AFLIST engine a release-state clause is added as well. Other
 * engines leave QueryText untouched, and the filter always returns 0.
 */
package appadapter;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;

import java.util.Properties;

/* Contains the code for implementing the Application Filter for the
 *				Query text.
 */
public class AfQueryTextFilter
  implements FilterImplementor
{
  private static final String OBJ_TYPE = "dAFBusinessObjectType";
  private static final String OBJ_ID = "dAFBusinessObject";
  private static final String APP_NAME = "dAFApplication";
  private static final String SEARCH_ENGINE = "SearchEngineName";
  private static final String QUERY_TEXT = "QueryText";
  
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException {
    
    AfReport.trace("In PrepareQueryText ");
    Properties localData = binder.getLocalData();
    String searchEngine = localData.getProperty(SEARCH_ENGINE);
    
    // The comparison is exact and case sensitive, so any other engine name skips the rewrite.
    if("DATABASE.METADATA.AFLIST".equals(searchEngine) ||  "DATABASE.METADATA.AFLIST.STANDARD".equals(searchEngine)) {      
      updateQueryText(binder);
    }
    return 0;
  }
  
  private void updateQueryText(DataBinder binder) {
    Properties localData = binder.getLocalData();
    String objType = stripDelimiter(localData.getProperty(OBJ_TYPE));
    String objId = stripDelimiter(localData.getProperty(OBJ_ID));
    String appName = stripDelimiter(localData.getProperty(APP_NAME));
    String searchEngine = localData.getProperty(SEARCH_ENGINE);
    String appAdapterViewUnreleased = binder.getLocal("AppAdapterViewUnreleased");
    String additionalQueryText = "";
    
	
    /* The release state restriction is appended to the queryText
     * only when the searchEngine value is 'DATABASE.METADATA.AFLIST'.
     */
    
    if("DATABASE.METADATA.AFLIST".equals(searchEngine)) {
      // Only the text true, in any case, widens the accepted release states to include E and N
      // along with Y, U, I, O and R.
      if(appAdapterViewUnreleased != null && appAdapterViewUnreleased.equalsIgnoreCase("true")) {
        additionalQueryText = " <AND> (dReleaseState<matches>`Y` <OR> dReleaseState<matches>`U` <OR> dReleaseState<matches>`I` <OR> dReleaseState<matches>`O` <OR> dReleaseState<matches>`R` <OR> dReleaseState<matches>`E` <OR> dReleaseState<matches>`N`)";
      } else {
        additionalQueryText = " <AND> (dReleaseState<matches>`Y` <OR> dReleaseState<matches>`U` <OR> dReleaseState<matches>`I` <OR> dReleaseState<matches>`O` <OR> dReleaseState<matches>`R`)";
      }
    }
    
    String queryText = localData.getProperty(QUERY_TEXT);
    // Whitespace-only text counts as blank. Example: empty QueryText, type PO, id 7, app EBS and
    // the STANDARD engine give dAFBusinessObjectType<matches>`PO` <AND>
    // dAFBusinessObject<matches>`7` <AND> dAFApplication<matches>`EBS`.
    if(isBlank(queryText))
      queryText = OBJ_TYPE + "<matches>`" + objType + "` <AND> "
                  + OBJ_ID + "<matches>`" + objId + "` <AND> "
                  + APP_NAME + "<matches>`" + appName + "`" + additionalQueryText;
    else
      queryText = "(" + queryText + ") <AND> "
                  + OBJ_TYPE + "<matches>`" + objType + "` <AND> "
                  + OBJ_ID + "<matches>`" + objId + "` <AND> "
                  + APP_NAME + "<matches>`" + appName + "`" + additionalQueryText;
                  
    AfReport.trace("Setting QueryText: " + queryText);
    // Replaces the previous QueryText in local data with the combined text.
    localData.put(QUERY_TEXT, queryText);
  }
  
  static String stripDelimiter(String value) {
    return value == null ? null : value.replace("`", "");
  }

  private boolean isBlank(String str) {
    if(str == null) {
      return true;
    }
    if(str.trim().equals("")) {
      return true;
    }
    return false;
    }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 97969 $";
  }
}

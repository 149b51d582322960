/*
 * Runs content server auto-suggest lookups and turns the per-context suggestion result sets into
 * Revision, Folder and Library lists stored back on the query. The query method builds a
 * comma-separated list of suggestion contexts from the query's flags and makes one call to
 * executeGetSuggestionsService. It then reads each context's rows through getResultSetForContext,
 * which looks them up under "suggestions." plus the same context string. A separate typeahead path
 * checks a filter phrase with normalizeTypeAheadFilter and calls GET_TYPEAHEAD_RESULTS under an
 * admin context that is logged out in a finally block. One shared instance is handed out by
 * getInstance, and calls keep no state on it apart from the static logger.
 */
package oracle.wcc.adf.model;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.wcc.adf.model.impl.WccInstanceImpl;
import oracle.wcc.adf.model.util.StringUtils;
import oracle.wcc.adf.model.util.UnmodifiableArrayList;

/**
 * Provides access to the Content Server's auto-suggest functionality
 * through the internal query/filter results.
 */
public class InstantSearchResultManager
  extends AbstractManager
{
  /** Common logging facility for WccManager implementations */
  private static final WccLogger s_Logger = WccLogger.getLogger();
  
  /**
   * The maximum number of characters accepted in a typeahead filter
   * expression. Longer expressions are rejected.
   */
  private static final int TYPEAHEAD_FILTER_MAX_LENGTH = 128;

  /** @see #getInstance */
  private static final InstantSearchResultManager s_Instance = new InstantSearchResultManager();
  
  /**
   * Private so that the static s_Instance, created when the class is initialized, is the only
   * instance.
   */
  private InstantSearchResultManager()
  {
  }

  /**
   * Returns the same shared instance on every call.
   */
  public static final InstantSearchResultManager getInstance()
  {
    return s_Instance;
  }

  /**
   * Performs an InstantSearchResultQuery.
   * <p>
   * This manager executes actual queries based on the filter/sort state
   * in the specified <tt>query</tt> and stores the results back into the
   * query instance.
   * All new lists of QueryResultItems are <tt>UnmodifiableArrayList</tt>
   * instances.
   * 
   * @param query
   *   an InstantSearchResultQuery with filter state
   * @throws NullPointerException
   *   if <tt>query</tt> is <tt>null</tt>
   * @throws IllegalArgumentException
   *   if <tt>query.getItemOffset()</tt> is not 0
   */
  public void query(InstantSearchResultQuery query)
  {
    // Both argument checks run before any server or configuration lookup, so a bad query fails
    // without side effects.
    if (null == query)
      throw new NullPointerException("query");
    // Suggestions are not paged, so any nonzero offset is rejected outright.
    if (0 != query.getItemOffset())
      throw new IllegalArgumentException("query must have itemOffset=0");

    // With auto-suggest disabled, the method returns before the result lists, item count and hit
    // count are set, so the query keeps whatever results it held before.
    WccInstance wccInstance = getWccInstance(query.getWccInstanceNames());
    
    // Honor the auto-suggest feature suppression setting.
    //
    if (!ConfigurationManager.getInstance().isAutoSuggestEnabled(wccInstance))
      return;
    
    // The instance name is passed to every setProperties call below, tying each result item to the
    // server it came from.
    String wccInstanceName = wccInstance.getName();

    final int maxItemCount = query.getMaxItemCount();
    final String searchText = query.getSearchText();
    final String fFolderGUID = query.getFolderConstraintGUID();
    
    if (s_Logger.isLoggable(Level.FINE))
      s_Logger.log(Level.FINE, "InstantSearchResultManager#query ",
                        new Object[] {wccInstanceName, " ", searchText, " ", maxItemCount,
                                      " revisions:", query.isRevisionSearch(),
                                      " libraries:", query.isLibrarySearch(),
                                      " folders:", query.isFolderSearch(),
                                      " includeFolderShortcuts:", query.isIncludeFolderShortcuts(),
                                      " includeLibrariesInFolderSearchList:", query.isIncludeLibrariesInFolderSearchList()});
    
    // Each context string is both sent to the server and used to find its result set, so the same
    // constant must be used for both.
    final String revisionsContext = "Documents.dOriginalName";
    final String librariesContext = "FolderFolders.fFolderName(fIsLibrary=1)";
    // Folder filter worked through: with both include flags false it becomes
    // "FolderFolders.fFolderName(fIsLibrary=0.fFolderType=owner)", with libraries included but
    // shortcuts excluded "FolderFolders.fFolderName(fFolderType=owner)", and with both included
    // "FolderFolders.fFolderName()".
    StringBuilder sbFoldersContext = new StringBuilder("FolderFolders.fFolderName");
    sbFoldersContext.append("(");
    if (!query.isIncludeLibrariesInFolderSearchList())
      sbFoldersContext.append("fIsLibrary=0");
    if (!query.isIncludeFolderShortcuts())
    {
      // The "." separator is written only when the fIsLibrary=0 condition came before it.
      if (!query.isIncludeLibrariesInFolderSearchList())
        sbFoldersContext.append(".");
      sbFoldersContext.append("fFolderType=owner");
    }
    sbFoldersContext.append(")");
    final String foldersContext = sbFoldersContext.toString();
    
    // Contexts are joined by commas in the order revisions, folders, libraries; with only the
    // revision and library flags set the result is
    // "Documents.dOriginalName,FolderFolders.fFolderName(fIsLibrary=1)".
    StringBuilder contexts = new StringBuilder();
    if (query.isRevisionSearch())
    {
      if (contexts.length() > 0)
        contexts.append(",");
      contexts.append(revisionsContext);
    }
    if (query.isFolderSearch())
    {
      if (contexts.length() > 0)
        contexts.append(",");
      contexts.append(foldersContext);
    }
    if (query.isLibrarySearch())
    {
      if (contexts.length() > 0)
        contexts.append(",");
      contexts.append(librariesContext);
    }

    // Shared empty lists are the defaults, so the setters below always get a list even when no
    // search runs or no rows come back.
    List<Revision> revisions = Collections.emptyList();
    List<Folder> folders = Collections.emptyList();
    List<Library> libraries = Collections.emptyList();
    
    DataBinder responseBinder = null;
    // With no search flag set, the service is not called and all three lists stay empty.
    if (contexts.length() > 0)
      responseBinder = executeGetSuggestionsService(wccInstance, searchText, contexts.toString(),
                                                    maxItemCount, "fFolderGUID", fFolderGUID);

    // Also null when the search text is null or blank, since executeGetSuggestionsService returns
    // without calling the server then.
    if (null != responseBinder)
    {
      if (query.isRevisionSearch())
      {
        // A missing result set leaves the revision list empty instead of failing.
        DataResultSet rs = getResultSetForContext(responseBinder, revisionsContext);
        if (null != rs)
        {
          List<DataObject> rows = rs.getRows();
          // The list is replaced only when rows exist, so an empty result set keeps the empty
          // default.
          if (rows.size() > 0)
          {
            revisions = new ArrayList<Revision>(rows.size());
            for (DataObject row : rows)
            {
              // Each row gets its own map because the map is handed to setProperties on a new
              // item.
              Map<String,Serializable> properties = new HashMap<String,Serializable>();

              // The dOriginalName (name) property is taken from the term value,
              // which is an RIDC-formatted string.
              //
              properties.put("dOriginalName", parseRidcString(row.get("term"), String.class));
              // Each column is read with the Java type it should take in the property map.
              putProperty(properties, "dID", row, BigInteger.class);
              putProperty(properties, "dDocName", row, String.class);
              
              Revision r = new Revision();
              r.setProperties(wccInstanceName, properties, true);
              
              revisions.add(r);
            }
          }
       }
      }
      
      if (query.isFolderSearch())
      {
        // The looked-up name uses the foldersContext built above, so it matches whichever filter
        // variant was sent.
        DataResultSet rs = getResultSetForContext(responseBinder, foldersContext);
        if (null != rs)
        {
          List<DataObject> rows = rs.getRows();
          if (rows.size() > 0)
          {
            folders = new ArrayList<Folder>(rows.size());
            for (DataObject row : rows)
            {
              Map<String,Serializable> properties = new HashMap<String,Serializable>();
              
              // The fFolderName (name) property is taken from the term value,
              // which is an RIDC-formatted string.
              //
              properties.put("fFolderName", parseRidcString(row.get("term"), String.class));
              // Folders also take fParentGUID, which the library mapping below does not read.
              putProperty(properties, "fFolderGUID", row, String.class);
              putProperty(properties, "fLibraryType", row, Integer.class);
              putProperty(properties, "fIsLibrary", row, Boolean.class);
              putProperty(properties, "fApplication", row, String.class);
              putProperty(properties, "fFolderType", row, String.class);
              putProperty(properties, "fParentGUID", row, String.class);
              
              Folder f = new Folder();
              f.setProperties(wccInstanceName, properties, true);
              
              folders.add(f);
           }
          }
        }
      }

      if (query.isLibrarySearch())
      {
        // Library rows come from the fixed fIsLibrary=1 context and are mapped like folders, minus
        // the parent GUID.
        DataResultSet rs = getResultSetForContext(responseBinder, librariesContext);
        if (null != rs)
        {
          List<DataObject> rows = rs.getRows();
          if (rows.size() > 0)
          {
            libraries = new ArrayList<Library>(rows.size());

            for (DataObject row : rows)
            {
              Map<String,Serializable> properties = new HashMap<String,Serializable>();
              
              // The fFolderName (name) property is taken from the term value,
              // which is an RIDC-formatted string.
              //
              properties.put("fFolderName", parseRidcString(row.get("term"), String.class));
              putProperty(properties, "fFolderGUID", row, String.class);
              putProperty(properties, "fLibraryType", row, Integer.class);
              putProperty(properties, "fIsLibrary", row, Boolean.class);
              putProperty(properties, "fApplication", row, String.class);
              putProperty(properties, "fFolderType", row, String.class);
              
              Library l = new Library();
              l.setProperties(wccInstanceName, properties, true);

              libraries.add(l);
            }
          }
        }
      }
    }

    // Results are stored wrapped as UnmodifiableArrayList; the item count is the sum of the three
    // list sizes, e.g. 3 revisions, 2 folders and 0 libraries give 5.
    query.setRevisions(UnmodifiableArrayList.wrap(revisions));
    query.setFolders(UnmodifiableArrayList.wrap(folders));
    query.setLibraries(UnmodifiableArrayList.wrap(libraries));
    query.setItemCount(revisions.size() + folders.size() + libraries.size());
    // Suggestions carry no total, so the hit count is cleared to null.
    query.setHitCount(null);

    if (s_Logger.isLoggable(Level.FINE))
      s_Logger.log(Level.FINE, "Returning: ",
                   new Object[] {revisions.size(), " revisions, ",
                                 folders.size(), " folders, ",
                                 libraries.size(), " libraries"});
  }

  /** Performs the internal GET_TYPEAHEAD_RESULTS service call. 
   * @param wccInstance a valid WCC instance
   * @param query a valid query to pass the GET_TYPEAHEAD_RESULTS service
   * @param criteria a map of k-v pairs of GET_TYPEAHEAD_RESULTS service parameters
   * @param suggestionCount a value greater than zero
   * @param filterField a name of an additional field to filter results on
   * @param filterFieldValue the value defining the field on which to filter results
   * @return the unmodified response from the query */
  DataBinder executeTypeAheadResultsService(WccInstance wccInstance, String query,
    Map<String, String> criteria, int suggestionCount, String filterField, String filterFieldValue)
  {
    // These asserts are checked only when assertions are enabled at runtime.
    assert wccInstance != null;
    assert criteria != null;
    assert suggestionCount > 0;
    DataBinder responseBinder = null;

    // first, check to see if the query is shaped in a acceptable manner
    query = normalizeTypeAheadFilter(query);
    // A rejected filter skips the server call and the method returns null.
    if (query != null) {
      IdcContext adminContext = null;
      try
      {
        // Acquired inside the try so the finally block logs the context out even when the request
        // fails; the null check covers a failure while acquiring it.
        adminContext = wccInstance.getAdminUserIdcContext();
        DataBinder requestBinder = createRequestBinder(wccInstance, "GET_TYPEAHEAD_RESULTS");
        setRequiredRequestParameter(requestBinder, "filter", query);
        // The search columns, sort columns and data source all come from the criteria map under
        // these keys.
        setRequiredRequestParameter(requestBinder, "searchColumns", criteria.get("searchColumns"));
        setRequiredRequestParameter(requestBinder, "sortColumns", criteria.get("sortColumns"));
        setRequiredRequestParameter(requestBinder, "dataSource", criteria.get("dataSource"));
        // The extra filter field is only considered when a field name is given.
        if(filterField!= null) {
          setRequestParameterIfNotNull(requestBinder, filterField, filterFieldValue);
        }
        // Sent with the admin context, whereas the GET_SUGGESTIONS call uses the overload without
        // one.
        responseBinder = getResponseBinder(requestBinder, adminContext);
      }
      finally
      {
        if (null != adminContext)
          ((WccInstanceImpl)wccInstance).logout(adminContext);
      }
    }
    return responseBinder;
  }

  /** Trims the query and checks that it is non-empty, no longer than the
   * maximum filter length, and contains only letters, digits and a small set
   * of allowed punctuation characters. This method is used to avoid
   * unexpected errors on the CS side.
   * @param query a phrase for filtering GET_TYPEAHEAD_RESULTS results
   * @return the trimmed query if it is acceptable, otherwise <tt>null</tt> */
  private String normalizeTypeAheadFilter(String query)
  {
    // Trimming comes first, so the length limit applies to the trimmed text; "  report.pdf  "
    // becomes "report.pdf", ten characters, and is accepted.
    if (query != null) {
      // normalize the query
      query = query.trim();
    }
    // Null, empty, or longer than 128 characters after trimming all return null; a 129-character
    // phrase is rejected.
    if (StringUtils.isNullOrEmpty(query) || query.length() > TYPEAHEAD_FILTER_MAX_LENGTH) {
      return null;
    }

    // String is valid if it has only alphanumeric characters, hyphens, underscores, space, and
    // common URI punctuation characters.
    for (int i=0; i<query.length(); i++) {
      char c = query.charAt(i);
      // Every character must be a Unicode letter or digit or one of space . _ @ - \ / : , = +;
      // "a&b" is rejected because '&' is not in that list.
      if (!Character.isLetterOrDigit(c) && " ._@-\\/:,=+".indexOf(c)<0) {
        return null;
      }
    }

    return query;
  }

  /**
   * Performs the internal GET_SUGGESTIONS service call and provides
   * basic diagnostic logging. 
   */
  DataBinder executeGetSuggestionsService(WccInstance wccInstance,
                                          String query, String contexts,
                                          int suggestionCount,
                                          String filterField, String filterFieldValue)
  {
    assert wccInstance != null;
    assert contexts != null;
    assert suggestionCount > 0;
    DataBinder responseBinder = null;
    
    // Ensure that the remaining query string is not blank.
    //
    if (null != query)
      query = query.trim();

    if (null == query || query.length() <= 0)
      return responseBinder;
    
    // Unlike the typeahead call, this request uses no admin context.
    DataBinder requestBinder = createRequestBinder(wccInstance, "GET_SUGGESTIONS");
 
    setRequiredRequestParameter(requestBinder, "query", query);
    setRequiredRequestParameter(requestBinder, "contexts", contexts);
    // The requested count is passed on to the server unchanged; query passes the query's
    // maxItemCount here.
    setRequiredRequestParameter(requestBinder, "suggestionCount", suggestionCount);
    if(filterField!= null) {
      setRequestParameterIfNotNull(requestBinder, filterField, filterFieldValue);
    }
    responseBinder = getResponseBinder(requestBinder);
    
    // The status values are parsed only when FINE logging is on, so the extra work is skipped
    // otherwise.
    if (s_Logger.isLoggable(Level.FINE))
    {
      String disabledContexts = parseRidcString(responseBinder.getLocal("disabledContexts"), String.class);
      if (!StringUtils.isNullOrEmpty(disabledContexts))
        s_Logger.log(Level.FINE, "Disabled auto-suggest contexts: " + disabledContexts, new Object[0]);

      String statusMessage = parseRidcString(responseBinder.getLocal("StatusMessage"), String.class);
      String statusMessageKey = parseRidcString(responseBinder.getLocal("StatusMessageKey"), String.class);

      if (!StringUtils.isNullOrEmpty(statusMessage) ||
          !StringUtils.isNullOrEmpty(statusMessageKey))
        s_Logger.log(Level.FINE, "Status message: ", new Object[] {statusMessageKey, ": ", statusMessage});
    }
    
    return responseBinder;
  }

  /**
   * Returns the requested result set, or <tt>null</tt> if none.
   */
  DataResultSet getResultSetForContext(DataBinder responseBinder, String context)
  {
    assert responseBinder != null;
    assert context != null;
    
    // For the revision context the name looked up is "suggestions.Documents.dOriginalName".
    final String rsName = "suggestions." + context;
    
    DataResultSet result = responseBinder.getResultSet(rsName);

    return result;
  }
}

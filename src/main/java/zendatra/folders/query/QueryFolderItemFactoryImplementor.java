/*
 * A folder item factory for query folders, whose child files are the results of a search built
 * from the folder's saved query text, format, sort, repository and filter rather than stored rows.
 * retrieveChildrenAsDataResultSet uses the flags to choose file retrieval and hands it to
 * retrieveChildFiles. That method rewrites paging and query values in the shared binder, runs the
 * qflPreRetrieveChildFiles plugin filter, executes GET_SEARCH_RESULTS internally, and then
 * reshapes the results. A single child is looked up by document name. The file count is a SQL
 * count of released revisions limited by the user's security clause, and the folder count is
 * always zero. All methods work on the base class's m_binder, m_service, m_workspace and
 * m_framework, so a retrieval changes the current request's binder.
 */
package zendatra.folders.query;

import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.PathUtils;
import zendatra.common.Report;
import zendatra.common.ResourceContainerUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.Table;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.folders.BaseFolders;
import zendatra.folders.FolderItem;
import zendatra.folders.FolderItemFactoryImplementor;
import zendatra.folders.FolderItemFactoryUtils;
import zendatra.folders.FoldersSecurityUtils;
import zendatra.folders.FoldersUtils;
import zendatra.server.DocumentAccessSecurity;
import zendatra.server.SearchIndexerUtils;
import zendatra.shared.CommonSearchConfig;
import zendatra.shared.PluginFilters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class QueryFolderItemFactoryImplementor extends FolderItemFactoryImplementor
{

  /**
   * retrieve the child items for a folder
   *
   * @param parent
   * @param flags
   * @return child items
   */
  @Override
  public DataResultSet retrieveChildrenAsDataResultSet(FolderItem parent, int flags)
      throws DataException, ServiceException
  {
    DataResultSet retrievedItems = new DataResultSet();

    // When QFSkipChildrenRetrieval is set true as a local value, no search runs and an empty set
    // is returned; getChildFilesCount returns 0 in the same case.
    boolean qfSkipChildrenRetrieve = DataBinderUtils.getLocalBoolean(m_binder,
        "QFSkipChildrenRetrieval", false);

    // Handle concrete cases
    if (qfSkipChildrenRetrieve)
    {
      return retrievedItems;
    }

    // skip folder retrieval
    if ((flags & 0x400) != 0)
    {
      m_binder.putLocal("hasMoreChildFolders", "0");
    }
    // file retrieval
    else if ((flags & 0x800) != 0)
    {

      retrievedItems = retrieveChildFiles(parent, flags);
    }

    return retrievedItems;
  }

  /**
   * Retrieve a specific child item for a folder
   *
   * @param parent
   * @param childName
   * @param flags
   * @return child item
   */
  @Override
  public FolderItem retrieveChildItem(FolderItem parent, String childName, int flags)
      throws DataException, ServiceException
  {
    FolderItem retrievedItem = null;
    // clear the file type flag and the privileged flag
    int typeMask = 2048;
    flags &= ~(typeMask | 0x200);
    // If the child name yields no document name, retrievedItem stays null and
    // checkForRetrieveExceptions decides how a missing item is reported.
    String docName = PathUtils.getDocName(childName);
    if (docName != null && docName.length() > 0)
    {
      retrievedItem = FolderItemFactoryUtils
          .retrieveDocumentFromDocName(m_framework, docName, flags);
    }

    FolderItemFactoryUtils.checkForRetrieveExceptions(m_framework, retrievedItem, childName, flags);

    return retrievedItem;
  }

  /**
   * retrieve the child files for this query folder by running its search query
   *
   * @param parent
   * @param flags
   * @return data result set of child files
   */
  public DataResultSet retrieveChildFiles(FolderItem parent, int flags)
      throws DataException, ServiceException
  {
    // copy StartRow to fileStartRow
    int startRow = DataBinderUtils.getInteger(m_binder, "StartRow", 0);
    // StartRow is read with getInteger and ResultCount with getLocalInteger. Only positive values
    // are copied, so a fileStartRow or fileCount already in the binder stays unless the request
    // overrides it.
    if (startRow > 0)
    {
      m_binder.putLocal("fileStartRow", "" + startRow);
    }
    // copy ResultCount to fileCount
    int resultCount = DataBinderUtils.getLocalInteger(m_binder, "ResultCount", 0);
    if (resultCount > 0)
    {
    m_binder.putLocal("fileCount", "" + resultCount);
    }
    else
    {
      resultCount = DataBinderUtils.getLocalInteger(m_binder, "fileCount", 0);
      if (resultCount > 0)
      {
        m_binder.putLocal("fileCount", "" + resultCount);
      }
    }
    int fileStartRow = DataBinderUtils.getInteger(m_binder, "fileStartRow", 0);
    // The search page size comes from getMaxFileCount, not directly from the fileCount set above.
    int fileCount = FolderItemFactoryUtils.getMaxFileCount(m_binder, m_service);
    String queryText = parent.getFieldValue("fQueryText");
    String queryFormat = parent.getFieldValue("fQueryFormat");
    String sortField = parent.getFieldValue("fSortField");
    String sortOrder = parent.getFieldValue("fSortOrder");
    String repository = parent.getFieldValue("fRepository");
    Report.trace("frameworkfolders",
        "Retrieve - "
            + "Retrieving Query Folder files " + parent.getQualifiedName() + " with query "
            + queryText,
        null);

    // These are read before the overrides below. A nonblank SortField or SortOrder from the
    // request is kept instead of the folder's own, but request query text is used only when the
    // folder has none.
    String binderSortField = m_binder.getLocal("SortField");
    String binderSortOrder = m_binder.getLocal("SortOrder");
    String binderQueryText = m_binder.getLocal("QueryText");
    // Set the query format, result count and start row for the search
    m_binder.putLocal("SearchQueryFormat", queryFormat);
    m_binder.putLocal("ResultCount", "" + fileCount);
    // need to convert fileStartRow which is 0-based to 1-based StartRow for Search service
    m_binder.putLocal("StartRow", "" + (fileStartRow + 1));

    if (binderSortField == null || binderSortField.trim().length() == 0)
    {
      m_binder.putLocal("SortField", sortField);
    }
    else if (binderSortField.startsWith("f"))
    {
        // If the sort field is a local key field (starts with "f") we have to check if the field can actually be a sort
        // field
        Table sortFieldMappingTable = ResourceContainerUtils
            .getDynamicTableResource("FldQueryFoldersSearchSortFieldMapping");
        // Keys are f-prefixed folder field names and values are the search field names written
        // back into SortField. A name missing from the map fails the request with
        // csFldInvalidParameter. Sort fields not starting with f pass through unchanged.
        Map<String, String> sortFieldsMap = FoldersUtils.createMapFromTable(sortFieldMappingTable,
            false);
        if (!sortFieldsMap.containsKey(binderSortField))
        {
          String errorMsg = LocaleUtils.encodeMessage("csFldInvalidParameter", null,
              binderSortField, "SortField");
          throw new ServiceException(errorMsg);
        }
        m_binder.putLocal("SortField", sortFieldsMap.get(binderSortField));
    }
    if (binderSortOrder == null || binderSortOrder.length() == 0)
    {
      m_binder.putLocal("SortOrder", sortOrder);
    }

    // The folder's saved query text always replaces request text. Request text survives only when
    // the folder has none, and a missing one is set to empty.
    if (queryText != null && queryText.length() > 0)
    {
      m_binder.putLocal("QueryText", queryText);
    }
    else if (binderQueryText == null || binderQueryText.length() == 0)
    {
        m_binder.putLocal("QueryText", "");
    }

    if (repository != null && repository.length() > 0)
    {
      m_binder.putLocal("Repository", repository);
    }

    String queryFilter = parent.getFieldValue("fQueryFilter");
    if (queryFilter != null && queryFilter.length() > 0)
    {
      m_binder.putLocal("QueryFilter", queryFilter);
    }

    // Save the query text so it can be restored after the filter and the search.
    String originalQueryText = m_binder.getLocal("QueryText");

    // Cached so the qflPreRetrieveChildFiles filter can see which folder and flags are being
    // retrieved.
    m_service.setCachedObject("folderItem", parent);
    m_service.setCachedObject("flags", flags);

    int filterReturn = PluginFilters.filter("qflPreRetrieveChildFiles", m_workspace, m_binder,
        m_service);
    // A filter result of -1 aborts the search, and retrieveChildrenAsDataResultSet then returns
    // null instead of a result set.
    if (filterReturn == -1)
    {
      return null;
    }

    DocumentAccessSecurity docAccessSecurity = m_service
        .getSecurityImplementor().getDocumentAccessSecurity();
    // Make sure that the field name map is not used, since folders related OR clauses are not
    // understood by it.
    docAccessSecurity.m_fieldNameMap = null;

    // Every security mapping field present in the binder is saved here and removed before the
    // search. The saved values are put back once the search results have been read.
    Properties binderSecurityProperties = new Properties();
    Map securityFieldMap = FoldersSecurityUtils.getSecurityFieldMappings();
    Iterator securityFieldIterator = securityFieldMap.keySet().iterator();

    while (securityFieldIterator.hasNext())
    {
      String securityFieldName = (String) securityFieldIterator.next();
      String securityFieldValue = m_binder.getLocal(securityFieldName);

      if (securityFieldValue != null)
      {
        binderSecurityProperties.put(securityFieldName, securityFieldValue);
        // Make sure that the field names are removed from the m_binder
        m_binder.removeLocal(securityFieldName);
      }
    }

    // Executing internal service request to get all the children documents.
    m_service.executeServiceSimple("GET_SEARCH_RESULTS");

    // retrive the result set
    DataResultSet filesResultSet = (DataResultSet) m_binder.getResultSet("SearchResults");
    // The binder takes on the result set's date format, so later date handling on the binder
    // matches the search rows.
    m_binder.m_blDateFormat = filesResultSet.getDateFormat();
    // determine hasMoreChildFiles from TotalRows, or else from EnterpriseSearchResults

    boolean hasMoreRows = false;
    int totalRows = DataBinderUtils.getInteger(m_binder, "TotalRows", -1);
    // For example, TotalRows 120, fileStartRow 50 and 25 returned rows give 120 > 75, so more rows
    // exist. When TotalRows is missing (-1), zero, or already covered, the HasMoreRows value on
    // the first EnterpriseSearchResults row decides instead.
    if (totalRows > 0 && totalRows > fileStartRow + filesResultSet.getNumRows())
    {
      hasMoreRows = true;
    }
    else
    {
      DataResultSet enterpriseResults = (DataResultSet) m_binder
          .getResultSet("EnterpriseSearchResults");
      enterpriseResults.first();

      String hasMoreRowsStr = ResultSetUtils.getValue(enterpriseResults, "HasMoreRows");
      hasMoreRows = StringUtils.convertToBool(hasMoreRowsStr, false);
    }

    if (totalRows != -1)
    {
      // TotalChildFilesCount is published only when the search reported TotalRows.
      m_binder.putLocal("TotalChildFilesCount", Integer.toString(totalRows));
    }
    // remove search objects from the binder
    m_binder.removeResultSet("SearchResults");
    m_binder.removeResultSet("EnterpriseSearchResults");

    // publish whether there are more child files and restore the query text
    m_binder.putLocal("hasMoreChildFiles", hasMoreRows ? "1" : "0");
    // Restores the query text saved before the filter, undoing any change the filter or search
    // made to it.
    m_binder.putLocal("QueryText", originalQueryText);

    if (binderSecurityProperties.isEmpty() == false)
    {
      Iterator binderSecurityIterator = binderSecurityProperties.keySet().iterator();
      while (binderSecurityIterator.hasNext())
      {
        String securityFieldName = (String) binderSecurityIterator.next();
        String securityFieldValue = binderSecurityProperties.getProperty(securityFieldName);
        m_binder.putLocal(securityFieldName, securityFieldValue);
      }
    }

    List finfo = new ArrayList();
    FieldInfo fApplicationField = new FieldInfo();
    // getFieldInfo returns false when the column is absent. In that case fApplication is queued to
    // be added, so every returned row can carry it.
    if (!filesResultSet.getFieldInfo("fApplication", fApplicationField))
    {
      fApplicationField.m_name = "fApplication";
      finfo.add(fApplicationField);
    }
    if (finfo.size() > 0)
    {
      filesResultSet.mergeFieldsWithFlags(finfo, 2);
    }
    // Read again after the merge to pick up the index of the column that may have just been added.
    filesResultSet.getFieldInfo("fApplication", fApplicationField);
    String fApplication = parent.get("fApplication");
    filesResultSet.first();
    
    // set fApplication in all docs to fApplication of query folder so that we can
    // push down appropriate show flags to query folder docs
    while (filesResultSet.isRowPresent())
    {
      // Every row gets the parent folder's fApplication, overwriting any value the search
      // returned.
      filesResultSet.setCurrentValue(fApplicationField.m_index, fApplication);
      filesResultSet.next();
    }

    // When computePermissions is true, the result set is replaced by the one
    // computeDocumentPermissions returns.
    boolean computePermissions = DataBinderUtils.getBoolean(m_binder, "computePermissions", false);
    if (computePermissions)
    {
      filesResultSet = FoldersSecurityUtils.computeDocumentPermissions(m_framework,
          filesResultSet, flags);
    }
    return filesResultSet;
  }

  @Override
  public int getChildFilesCount(BaseFolders framework, FolderItem parent, int flags)
      throws DataException, ServiceException
  {
    boolean qfSkipChildrenRetrieve = DataBinderUtils.getLocalBoolean(m_binder,
        "QFSkipChildrenRetrieval", false);
    if (qfSkipChildrenRetrieve)
    {
      return 0;
    }
    // count the released documents, restricted by the user's security clause
    String countQuery = "SELECT COUNT(Revisions.dID) "
        + "from Revisions, DocMeta, RevClasses "
        + "WHERE Revisions.dStatus<>'DELETED' AND "
        + "Revisions.dStatus<>'EXPIRED' AND " + "Revisions.dID = DocMeta.dID AND "
        + "Revisions.dDocName = RevClasses.dDocName AND "
        + "Revisions.dReleaseState in ('Y', 'U', 'I')";
    // The search configuration is cached on the service, so later calls in the same service reuse
    // it.
    CommonSearchConfig csc = (CommonSearchConfig) m_service.getCachedObject("CommonSearchConfig");
    if (csc == null)
    {
      csc = SearchIndexerUtils.getCommonSearchConfig(m_service);
      m_service.setCachedObject("CommonSearchConfig", csc);
    }
    String savedEngineName = csc.getCurrentEngineName();
    // The DATABASE configuration is current while the security clause is built, because the clause
    // is appended to a database query. The previous engine name is restored afterwards.
    csc.setCurrentConfig("DATABASE");
    DocumentAccessSecurity das = framework.m_service
        .getSecurityImplementor().getDocumentAccessSecurity();
    // Make sure that the field name map is not used, since folders related OR clauses are not
    // understood by it.
    das.m_fieldNameMap = null;
    String securityClause = das.determineDocumentWhereClause(framework.m_service.getUserData(),
        framework.m_service, framework.m_binder, 1, false);
    if (securityClause != null && securityClause.length() > 0)
    {
      // The user's security clause is ANDed onto the base conditions, so the count covers only
      // documents this user may access.
      countQuery = countQuery + " AND " + securityClause;
    }
    csc.setCurrentConfig(savedEngineName);
    ResultSet countRset = m_workspace.createResultSetSQL(countQuery);
    // Reads column 0 of the current row of the count result. A value that does not parse gives 0.
    return NumberUtils.parseInteger(countRset.getStringValue(0), 0);
  }

  /**
   * Query folders have no child folders, so this always returns 0.
   *
   * @param framework
   * @param parent
   * @param flags
   * @return 0
   * @throws DataException
   * @throws ServiceException
   */
  @Override
  public int getChildFoldersCount(BaseFolders framework, FolderItem parent, int flags)
      throws DataException, ServiceException
  {
    return 0;
  }

  /**
   * Returns a fixed release string and ignores its argument.
   */
  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 115439 $";
  }

}

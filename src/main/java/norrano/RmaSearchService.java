/*
 * Extends the platform search service so that a records search can be filtered by the user's
 * access rights and still fill a page, or can return every hit. getSearchResults reads request and
 * environment flags into fields, rewrites freeze-field clauses in QueryText, and then delegates to
 * the superclass. The overridden retrieveSearchInfo, setRangeForCaching, prepareLocalSearch and
 * getResults read those fields, so the flags must be set before delegating. When filtering or
 * return-all is on, retrieveAndFixSearchResults pulls batches from the search manager and merges
 * them, and rmaGetResults cuts a page from the merged rows and builds navigation from per-page
 * start offsets kept in SearchNavOffsetList. getAllSearchResults streams every hit to a file and
 * runs a sub-service once for each new document.
 */
package norrano;

import commonutils.streambinder.StreamResultSet;
import commonutils.streambinder.StreamResultSetWriter;

import zendatra.common.DynamicHtml;
import zendatra.common.IdcAppendable;
import zendatra.common.IdcAppendableStringBuffer;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ParseSyntaxException;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataSerializeUtils;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.SearchService;
import zendatra.server.WebRequestUtils;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class RmaSearchService extends SearchService
{
  /**
  * Should we filter the results returned by the search service
  */
  protected boolean m_filterSearchResults = false; 
  /**
   * Counts merged batches and starts at 1, so a value above 1 means at least one batch was merged.
   * setRangeForCaching drops QuerySelection once this passes 1.
   */
  protected int m_count = 1;
  /**
   * Absolute start row of each result page as strings, where index i is page i+1. It is needed
   * because filtered pages do not start at multiples of the row count. It is read from, and
   * written back to, SearchNavOffsetList.
   */
  protected Vector m_navOffsetList = null;
  /**
   * When true, the batch loop stops after one batch, and getResults and setRangeForCaching use the
   * superclass behaviour unless return-all is on.
   */
  protected boolean m_disableFixSearchResultsCount = false; 
  /**
   * Set from the request in getSearchResults and forced on by getAllSearchResults. It makes the
   * page size equal MaxResults and takes every merged row instead of one page.
   */
  protected boolean m_returnAllSearchResults = false;
  protected boolean m_listNoReadAccess = false;
  /**
   * The handler fields stay null until getSearchResults or getAllSearchResults looks them up. Both
   * the audit logging and the access filtering depend on that lookup.
   */
  protected RmaAccessSecurityHandler m_rmaSecurityHandler = null;
  protected NorraNoHandler m_rmaHandler = null;
  protected RmaCommonHandler m_rmaCommonHandler = null;
  /**
   * Set only when filtering is on and the IsPostFilterResults condition holds. It keeps the
   * security filter in the query and forces the access trim in getAllSearchResults.
   */
  protected boolean m_isPostFilterResults = false;

  public RmaSearchService()
  {
  }

  public void getSearchResults() throws ServiceException, DataException
  {
    boolean failed = false;

    // Both environment flags are read again on each request, so a configuration change takes
    // effect on the next search.
    m_disableFixSearchResultsCount = SharedObjects.getEnvValueAsBoolean("DisableFixSearchResultsCount", false);
    m_returnAllSearchResults = StringUtils.convertToBool(m_binder.getLocal("ReturnAllSearchResults"), false);

    m_rmaSecurityHandler = (RmaAccessSecurityHandler)getHandler("norrano.RmaAccessSecurityHandler");
    m_rmaHandler = (NorraNoHandler)getHandler("norrano.NorraNoHandler");
    m_rmaCommonHandler = (RmaCommonHandler)getHandler("norrano.RmaCommonHandler");

    m_listNoReadAccess = SharedObjects.getEnvValueAsBoolean("NorraNoListNoReadAccess", false);

    boolean isForcePostFilter = StringUtils.convertToBool(m_binder.getLocal("isPostFilterSearchResults"), false);
    boolean isScreening = StringUtils.convertToBool(m_binder.getLocal("isScreening"), false);
    
	String sortField = m_binder.getLocal("SortField");
	// A comma in SortField means a sort on several fields, and the search cache is turned off for
	// such requests.
	if(sortField != null && sortField.indexOf(",") > 0)
	{
		m_binder.putLocal("UseSearchCache", "0");
	}

    try
    {
      boolean isCheckSearchCacheNeeded = true;
      // isCheckSearchCacheNeeded is always true, so this block runs on every call.
      if(isCheckSearchCacheNeeded)
      {
        // Post-filtering is on when the request forces it or when the handler decides it for this
        // user. The cache is then disabled so that each request recomputes the filtered rows.
        if(isForcePostFilter ||
		   NorraNoHandler.shouldPostFilterRecordsSearchResults(getUserData()))
        {
          m_filterSearchResults = true;
          if(isConditionVarTrue("IsPostFilterResults"))
          {
            m_isPostFilterResults = true;
          }
          m_binder.putLocal("UseSearchCache", "false");
          String offsetList =  m_binder.getLocal("SearchNavOffsetList");
          if(offsetList != null && offsetList.length() > 0)
          {
            // Splits on ',' with '^' as the escape character, which reverses the createString call
            // that stores the list after paging.
            m_navOffsetList = StringUtils.parseArrayEx(offsetList, ',', '^', true);
          }
        }
      }
      
      String qText = m_binder.getLocal("QueryText");
      // The query is kept unaltered before the freeze-field rewrites change it.
      m_binder.putLocal("RmaSearchOriginalQueryText", qText);
      qText = editFreezeMetadataQuery(qText, "xFreezeID");
      qText = editFreezeMetadataQuery(qText, "xFreezeReason");
      m_binder.putLocal("QueryText", qText);

      super.getSearchResults();
      // For screening requests, a query containing spaces is URL-encoded after the search has run,
      // and the result is put back into QueryText.
      if (isScreening) {
          if (qText != null && qText.contains(" ")) {
              qText = WebRequestUtils.encodeUrlSegmentForBrowser(
                      qText, m_binder, null);
          }
          m_binder.putLocal("QueryText", qText);
      }
      // Successful searches are audited under both category and folder.
      m_rmaHandler.logSearchAuditTrail(false, "wwSearch", "wwRmaCategory", "dCategoryID");
      m_rmaHandler.logSearchAuditTrail(false, "wwSearch", "wwRmaFolder", "dFolderID");
    }
    catch(Exception e)
    {
      // The failure flag lets the finally block record the audit entry as failed before the
      // ServiceException leaves.
      failed = true;
      throw new ServiceException(e);
    }
    finally
    {
      String type = m_binder.getLocal("type");
      String val = m_binder.getLocal("listingPathID");
      // When a listing path is given, the search is audited again against that path. Any type
      // other than "category" is treated as a folder ID.
      if(type != null && val != null)
      {
        if(type.equals("category"))
        {
          m_binder.putLocal("dCategoryID", val);
          m_rmaHandler.logSearchAuditTrail(failed, "wwSearch", "wwRmaCategory", "dCategoryID");
        }
        else
        {
          m_binder.putLocal("dFolderID", val);
          m_rmaHandler.logSearchAuditTrail(failed, "wwSearch", "wwRmaFolder", "dFolderID");
        }
      }
    }
  }

  /**
   * Rewrites each occurrence of fieldName in the query. For each one, it finds the operator
   * between the next '<' and '>' and the value in the next pair of backticks. "matches" wraps the
   * value, "starts" prefixes it, "ends" suffixes it, and other operators are left unchanged.
   * Example: "xFreezeID <matches> `ABC`" becomes "xFreezeID <matches> `## ABC##`". A null query is
   * returned as null.
   */
  public String editFreezeMetadataQuery(String queryText, String fieldName)
  {
    if(queryText == null)
    {
      return queryText;
    }
    int fieldIndex = queryText.indexOf(fieldName, 0);
    while(fieldIndex != -1)
    {
      // find <>
      int operatorStartIndex = queryText.indexOf("<", fieldIndex);
      int operatorEndIndex = queryText.indexOf(">", fieldIndex);
      if(operatorStartIndex != -1 && operatorEndIndex != -1)
      {
        String searchOperator = queryText.substring(operatorStartIndex+1, operatorEndIndex);

        // find ` `
        int fieldValueStartIndex = queryText.indexOf("`", operatorEndIndex);
        int fieldValueEndIndex = queryText.indexOf("`", fieldValueStartIndex+1);

        if(searchOperator.equals("matches"))
        {
          // then edit freeze ID query such that string in ` ` quotes is wrapped in double #'s
          queryText = queryText.substring(0, fieldValueStartIndex+1) + "## " + 
                      queryText.substring(fieldValueStartIndex+1, fieldValueEndIndex)+ "##" + 
                      queryText.substring(fieldValueEndIndex);
        }
        else if(searchOperator.equals("starts"))
        {
          // then edit freeze ID query such that string in ` ` quotes is prefixed with double #'s
          queryText = queryText.substring(0, fieldValueStartIndex+1) + "## " + 
                      queryText.substring(fieldValueStartIndex+1);
        }
        else if(searchOperator.equals("ends"))
        {
          // then edit freeze ID query such that string in ` ` quotes is followed by double #'s
          queryText = queryText.substring(0, fieldValueEndIndex) + "##" + 
                      queryText.substring(fieldValueEndIndex);
        }

      }
      // The search resumes just after the current match. Every insertion happens after fieldIndex,
      // so that index stays valid.
      fieldIndex = queryText.indexOf(fieldName, fieldIndex+1);
    }

    return queryText;
  }

  /**
   * Copies the three aux-metadata locals from the service binder into the target binder. Missing
   * values are skipped, so they never overwrite the target with null.
   */
  protected void setAuxMetaValues(DataBinder binder)
  {
    String auxMetaFromTableNames = m_binder.getLocal("AuxMetaFromTableNames");
    String extAuxMetaWhereClause = m_binder.getLocal("ExtAuxMetaWhereClause");
    String auxMetaWhereClause = m_binder.getLocal("AuxMetaWhereClause");

    if(auxMetaFromTableNames != null)
    {
      binder.putLocal("AuxMetaFromTableNames", auxMetaFromTableNames);
    }
    if(extAuxMetaWhereClause != null)
    {
      binder.putLocal("ExtAuxMetaWhereClause", extAuxMetaWhereClause);
    }
    if(auxMetaWhereClause != null)
    {
      binder.putLocal("AuxMetaWhereClause", auxMetaWhereClause);
    }
  }

  protected void retrieveSearchInfo( DataBinder binder )
        throws ServiceException, DataException
  {
    boolean isNoWhereClause = isConditionVarTrue("noDocWhereClause");
    boolean isRmaAddDocWhereClauseForScreening = SharedObjects.getEnvValueAsBoolean("RmaAddDocWhereClauseForScreening", false);

    String searchQueryFormat = m_binder.getLocal("SearchQueryFormat");
    // The aux-metadata values are forwarded only for database-format queries.
    if (searchQueryFormat != null && searchQueryFormat.equals("DATABASE"))
    {
      setAuxMetaValues(binder);
    }

    // When there is no document where clause and no forced post-filter, the security filter is
    // blanked. The environment flag can keep it for screening.
    if (!m_isPostFilterResults && isNoWhereClause)
    {
      if (!isRmaAddDocWhereClauseForScreening) {
        binder.putLocal("CommonSearchSecurityFilter", "");
      }
    }

    // Only action type 0 with filtering or return-all uses the batched loop. Every other search
    // goes to the superclass unchanged.
    if(m_searchActionType == 0 && (m_filterSearchResults || m_returnAllSearchResults))
    {
      retrieveAndFixSearchResults(binder);
    }
    else
    {
      super.retrieveSearchInfo(binder);
    }

  }

  /**
   * Prepares the request binder for a local search, passing on the query
   * collection and the ReturnAllSearchResults flag.
   */
  public DataBinder prepareLocalSearch(IdcDateFormat searchDateFormat)
          throws ServiceException, DataException
  {
    DataBinder requestBinder = super.prepareLocalSearch(searchDateFormat);

    String queryColl = m_binder.getLocal("QueryCollection");
    // Empty or missing values are not forwarded to the request binder.
    if ((queryColl != null) && (queryColl.length() > 0))
		requestBinder.putLocal("QueryCollection", "" + queryColl);

    // put the ReturnAllSearchResults info in the binder
    String returnAllResults = m_binder.getLocal("ReturnAllSearchResults");
    if (returnAllResults != null && returnAllResults.length() > 0) {
        requestBinder.putLocal("ReturnAllSearchResults", returnAllResults);
    }

    return(requestBinder);
  }

  public DataResultSet getResults(DataBinder binder, boolean isOnlyResults)
                       throws ServiceException, DataException
  {
    // Uses the same condition as setRangeForCaching, so pages are cut by rmaGetResults exactly
    // when the batches were fetched in enlarged ranges.
    if((!m_listNoReadAccess && !m_disableFixSearchResultsCount && m_filterSearchResults) ||
	   m_returnAllSearchResults)
    {
      return rmaGetResults(binder, isOnlyResults);
    }
    return super.getResults(binder, isOnlyResults);
  }

  /**
   * Fetches batches until a page is filled, the hits run out, or a limit is hit. It merges them
   * into one SearchResults set in which each row carries its absolute raw position.
   */
  protected void retrieveAndFixSearchResults( DataBinder binder )
        throws DataException, ServiceException
  {
    checkConfiguration();
    try
    {
      boolean continueSearch = true;
      boolean copyFieldInfo = true;

      MutableResultSet results =
              RecordsProcessingUtils.createMutableResultSet(null);

      String orignalQueryText = binder.getLocal("QueryText");

      // The requested StartRow is the default. A stored offset for the requested page replaces it.
      m_startRow = DataBinderUtils.getLocalInteger(binder, "StartRow", 1);
      
      int pageNum = NumberUtils.parseInteger(m_binder.getAllowMissing("PageNumber"), 1);
      
      int size = 0;
      if(m_navOffsetList != null)
      {
        size = m_navOffsetList.size();
      }
      // Example: with the offset list [1,21,47] and page 3, the search starts at raw row 47.
      if(size > 0 && pageNum > 0 && size >= pageNum)
      {
        m_startRow = NumberUtils.parseInteger((String)m_navOffsetList.elementAt(pageNum-1), 1);
      }
      while(continueSearch)
      {
        // The range is set again on each pass because m_startRow moves forward between batches.
        setRangeForCaching(binder);
        m_result = m_sManager.retrieveSearchInfo(
                binder, m_fieldNames, m_numFieldNames, m_searchActionType, this);
        BufferedReader bReader =  new BufferedReader(new StringReader(m_result));
        // The HDA response is parsed into a shallow copy of the binder so the batch's values can
        // be read separately from the request binder.
        DataBinder tmpBinder = binder.createShallowCopy();
        // check if m_result has encoding information
        DataSerializeUtils.parseHdaEncodingEx(tmpBinder, m_result);
        tmpBinder.receive(bReader);
        
        // check if the search reported an error
        if (DataBinderUtils.getBoolean(tmpBinder, "isSearchError", false))
        {
          String msg = tmpBinder.getLocal("StatusMessage");
          throw new ServiceException(msg);
        }

        DataResultSet drset = (DataResultSet)tmpBinder.getResultSet("SearchResults");

        // set the date format information
        if(drset != null)
        {
          drset.setDateFormat(LocaleResources.m_iso8601Format);

          // Adds a rowCount column that holds each row's absolute position before filtering.
          // rmaGetResults uses it to find where the next page starts. Example: with m_startRow 41,
          // the rows are numbered 41, 42, 43 and so on.
          Vector info = new Vector();
          FieldInfo temp = new FieldInfo();
          temp.m_name = "rowCount";
          info.addElement(temp);
          drset.mergeFieldsWithFlags(info, 0);
          drset.getFieldInfo("rowCount", temp);

          int orgRawEndCount = 0;
          int rowCount = 0;
          for(drset.first(); drset.isRowPresent();)
          {
            drset.setCurrentValue(temp.m_index, "" + (m_startRow+rowCount));
            rowCount++;
            drset.next();
          }
          // The raw count is taken before filtering because the next batch must start after every
          // raw row, including rows that were dropped.
          orgRawEndCount = drset.getNumRows();
          // perform post filtering on the resultset of search results
          boolean isNoWhereClause = isConditionVarTrue("noDocWhereClause");
          boolean isRmaAddDocWhereClauseForScreening = SharedObjects.getEnvValueAsBoolean("RmaAddDocWhereClauseForScreening", false);
          if (m_filterSearchResults &&
                (m_isPostFilterResults || !isNoWhereClause || isRmaAddDocWhereClauseForScreening)) {
            // Trim the resultset to the entries the user may access.
            m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(drset, false, false, false);
          }
          int endCount = drset.getNumRows();
          int totalRows = DataBinderUtils.getInteger(tmpBinder, "TotalRows", -1);
          boolean hasMoreRows = DataBinderUtils.getBoolean(tmpBinder, "HasMoreRows", false);
          boolean isMaxResultsLimitReached = DataBinderUtils.getBoolean(binder, "isMaxResultsLimitReached", false);
          // Return-all stops when this raw batch reaches past TotalRows, or, with no total, when
          // HasMoreRows is false. Otherwise filtering stops once this batch alone keeps at least
          // m_rowCount rows.
          if((m_returnAllSearchResults && ((totalRows != -1 && m_startRow + orgRawEndCount > totalRows) ||
                                           (totalRows == -1 && !hasMoreRows))) ||
             (!m_returnAllSearchResults && m_filterSearchResults && endCount >= m_rowCount))
          {
            continueSearch = false;
    	  }
          else if(m_listNoReadAccess || m_disableFixSearchResultsCount       || orgRawEndCount == 0 ||
                  (m_startRow + orgRawEndCount > totalRows && !hasMoreRows))
          {
            continueSearch = false;
		  }
		  else if (isMaxResultsLimitReached == true)
          {
            continueSearch = false;
          }
          else
          {
            binder.putLocal("HasMoreRows", "0");
            m_startRow = m_startRow+orgRawEndCount;
            if(orignalQueryText != null)
            {
              binder.putLocal("QueryText", orignalQueryText);
            }
          }

		  // This path is the opposite of the one at the end of the method. The batch is published
		  // directly, after an optional sort, and the loop has already stopped because both flags
		  // are set.
		  if(!m_returnAllSearchResults &&
		     (m_disableFixSearchResultsCount && m_listNoReadAccess))
		  {
		    boolean sortAfterQuery = StringUtils.convertToBool(tmpBinder.getLocal("SortSearchResultAfterQuery"), false);
		    if(sortAfterQuery)
		    {
			  sortResult(drset, tmpBinder);
		    }
            binder.addResultSet("SearchResults", drset);
          }
          else
          {
            // The field layout is copied only from the first batch, and later batches are merged
            // into it.
            if(copyFieldInfo)
            {
              results.mergeFields(drset);
              copyFieldInfo = false;
            }
            results.merge(null, drset, false);
            results.setDateFormat(drset.getDateFormat());
            m_count++;
          }
        }
        m_result = null;
      }
	  // The merged set is published in every case except the direct path above.
	  if(m_returnAllSearchResults || !m_disableFixSearchResultsCount || !m_listNoReadAccess)
	  {
		binder.addResultSet("SearchResults", results);
      }
    }
    catch(IOException e)
    {
      createServiceException(e, null);
    }
  }

  public DataResultSet rmaGetResults( DataBinder binder, boolean isOnlyResults )
          throws ServiceException, DataException
  {

    // Gives the position of the requested page inside the merged rows, counting from 1. Example:
    // m_startRow 41 and StartRow 41 give 1, which is the first merged row.
    int rsetStartRow = m_startRow - DataBinderUtils.getLocalInteger(binder, "StartRow", 1) + 1;
    ResultSet raw = binder.getResultSet("SearchResults");
    MutableResultSet dRawData = null;
    int count = 0;
    dRawData = (DataResultSet)raw;
    count = dRawData.getNumRows();
    DataResultSet cooked = new DataResultSet();
    cooked.copyFieldInfo( raw );
    cooked.setDateFormat(raw.getDateFormat());

    // Example: with 45 merged rows, m_rowCount 20 and a start of 1, rows 1 to 20 are copied.
    // Return-all copies all 45 instead.
    int endRow = rsetStartRow + m_rowCount - 1;

    String returnAllStr = m_binder.getLocal("ReturnAllSearchResults");
    boolean isReturnAll = StringUtils.convertToBool(returnAllStr,false);

    if (isReturnAll) {
      endRow = count;
    } else if (count < endRow) {
      endRow = count;
    }

    for (int i = rsetStartRow; i <= endRow; i++) {
      // getRowValues is zero-based, hence i-1. Each row is cloned so the page does not share
      // vectors with the merged set.
      Vector v = dRawData.getRowValues(i-1);
      cooked.addRow((Vector)v.clone());
    }

    // An empty page returns before any navigation data is built.
    if (cooked.isEmpty())
    {
      return cooked;
    }

    // Navigation is built only for paged results, not for return-all.
    if( isOnlyResults && !isReturnAll ) {

      String curPage = m_binder.getAllowMissing("PageNumber");
      int totalRows = DataBinderUtils.getInteger(binder, "TotalRows", -1);

      int numPages = NumberUtils.parseInteger(curPage, 1);
      int actualEndRow = endRow;

      FieldInfo[] infoList =
          ResultSetUtils.createInfoList( cooked, new String[] { "rowCount" }, true );
      Vector endV = cooked.getRowValues(endRow-1);

      // Reads the rowCount of the page's last row, which is its raw position, and falls back to
      // count if it cannot be parsed. Example: if that row came from raw row 57, then EndRow is 57
      // and the next page starts at 58.
      actualEndRow = NumberUtils.parseInteger((String)endV.elementAt(infoList[0].m_index), count);
      // More rows exist when TotalRows lies beyond the page end or when the merged set extends
      // past the slice.
      if (totalRows > actualEndRow || count > (endRow+rsetStartRow))
	  {
        binder.putLocal("HasMoreRows", "1");
      }

      if (actualEndRow > totalRows && totalRows!=-1)
        endRow = totalRows;

      // If HasMoreRows is set, increase NumPages to add the next page link
      if( DataBinderUtils.getBoolean(binder, "HasMoreRows", false))
      {
        numPages++;
      }

      m_binder.putLocal("NumPages", Integer.toString(numPages));

      int startRow = DataBinderUtils.getLocalInteger(binder, "StartRow", 1);

      // On a first request, page 1 is recorded and the offset list starts from StartRow.
      if( curPage == null )
      {
        curPage = "1";
        m_binder.putLocal("PageNumber", curPage);
		m_navOffsetList = new Vector();
		m_navOffsetList.addElement("" + startRow);
      }

      m_binder.putLocal("StartRow", "" + startRow);
      m_binder.putLocal("EndRow", "" + actualEndRow);
      int curPageInt = Integer.parseInt(curPage);
      // The next page's start is appended only when the list does not already cover it. Example:
      // [1] with page 1 ending at 57 becomes [1,58].
      if(m_navOffsetList != null && m_navOffsetList.size() < curPageInt+1)
      {
	    m_navOffsetList.addElement("" + (actualEndRow+1));
	  }

      String[] pageNumListFields =
      {
        "HeaderPageNumber",
        "PageReference",
        "PageNumber",
        "StartRow",
        "EndRow"
      };

      DataResultSet drset = new DataResultSet( pageNumListFields );
      // Each page row first gets a fixed-size range, which is replaced by the stored offsets where
      // they exist. Example: with [1,58] and m_rowCount 20, page 1 covers 1 to 57 and page 2
      // covers 58 to 77.
      for ( int i = 0 ; i < numPages; i++)
      {
        Vector v = drset.createEmptyRow();
        String pageNum = Integer.toString(i + 1);
        v.setElementAt( pageNum, 0 );
        v.setElementAt( pageNum, 1 );
        v.setElementAt( curPage, 2 );
        startRow = m_rowCount * i + 1;
        endRow = m_rowCount * (i + 1);
		if(m_navOffsetList != null && m_navOffsetList.size() > i)
		{
		  startRow = Integer.parseInt((String)m_navOffsetList.elementAt(i));
		  if(m_navOffsetList.size() > i+1)
		  {
		    endRow = Integer.parseInt((String)m_navOffsetList.elementAt(i+1)) - 1;
		  }
		  else
		  {
		    endRow = startRow + m_rowCount - 1;
		  }
	    }
        // Ranges are capped at TotalRows when the total is known.
        if (endRow > totalRows && totalRows!=-1)
          endRow = totalRows;

        v.setElementAt(Integer.toString(startRow), 3);
        v.setElementAt(Integer.toString(endRow), 4);
        drset.addRow(v);
      }
      m_binder.addResultSet("NavigationPages", drset);
      if(m_navOffsetList != null)
      {
		// The offsets are serialized so the next page request can restore them in
		// getSearchResults.
		m_binder.putLocal("SearchNavOffsetList", StringUtils.createString(m_navOffsetList, ',', '^'));
	  }
    }
    return cooked;
  }

  public void setRangeForCaching( DataBinder binder )
  {
    // Uses the same condition as getResults. Any other search keeps the superclass range.
    if((m_filterSearchResults && !m_disableFixSearchResultsCount && !m_listNoReadAccess) || m_returnAllSearchResults)
    {
      // Request the next batch of rows from the search engine, sized by
      // MaxResults or RowCountOverride.
      String maxResultsStr = binder.getEnvironmentValue("MaxResults");
      // A missing or unparsable MaxResults falls back to 200. In return-all mode it also becomes
      // the page size.
      int maxResults = NumberUtils.parseInteger(maxResultsStr, 200);
      if(m_returnAllSearchResults)
      {
        m_rowCount = maxResults;
      }
      int start = m_startRow;
      int count = maxResults;
      if(m_returnAllSearchResults)
      {
        count = m_rowCount;
      }
      // A non-empty RowCountOverride wins over MaxResults, with a fallback of 200 when it is
      // unparsable.
      String rowCountOverride = m_binder.getLocal("RowCountOverride");
      if(rowCountOverride != null && rowCountOverride.length() > 0)
      {
        count = NumberUtils.parseInteger(rowCountOverride, 200);
      }

      String indexEngineName = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");

      boolean UseOTSMaxResultCountValue = SharedObjects.getEnvValueAsBoolean("UseOTSMaxResultCountValue", true);
      if(indexEngineName.equalsIgnoreCase("OracleTextSearch") && UseOTSMaxResultCountValue)
      {
        // The limit defaults to 2048 unless the SearchEngineRules table has a MaxResultCount row.
        // Any failure during the lookup keeps the default.
        int maxOTSRows = 2048;
        int nameIndex = 0;
        int valueIndex = 1;
        try {
            DataResultSet drset = SharedObjects.getTable("SearchEngineRules");
            FieldInfo info = new FieldInfo();
            if(drset.getFieldInfo("Name", info))
            {
                nameIndex = info.m_index;
            }
            if(drset.getFieldInfo("Value", info))
            {
                valueIndex = info.m_index;
            }
            Vector row = drset.findRow(nameIndex, "(ORACLETEXTSEARCH)MaxResultCount");
            if(row != null)
            {
                maxOTSRows = Integer.parseInt(drset.getStringValue(valueIndex));
            }
        }
        catch(Exception e)
        {
        }
        
        // After the first batch has been merged, QuerySelection is removed from the request.
        if(m_count > 1)
        {
          binder.removeLocal("QuerySelection");
        }

        // Example: a start of 2001 and a count of 200 with a limit of 2048 shrink the count to 48
        // and flag the limit. A limit of -1 disables the cap.
        if(maxOTSRows > -1 && ( start + count ) > maxOTSRows)
        {
          // Keep the request within the Oracle Text maximum result count.
          count = maxOTSRows - start + 1;
          binder.putLocal("isMaxResultsLimitReached", "1");
        }
      }

      // StartRow, ResultCount and RowCount all carry the computed range.
      binder.putLocal("StartRow", "" + start);
      binder.putLocal("ResultCount", "" + count);
      binder.putLocal("RowCount", "" + count);
    }
    else
    {
       super.setRangeForCaching(binder);
    }
  }

  protected void buildResponsePage(boolean isError)
    throws ServiceException
  {
    boolean getDataSection = isConditionVarTrue("getDataSection");
    boolean isReportSearchService =  isConditionVarTrue("isReportSearchService");

    // Errors, data-section requests and non-report searches are rendered by the superclass. Only
    // report searches are rendered here.
    if(isError || getDataSection || !isReportSearchService)
    {
      super.buildResponsePage(isError);
      return;
    }

    if(!isError)
    {
      try
      {
        String isoEncoding = null;
        // ClientEncoding and PageCharset are derived from the request's encoding before the page
        // is chosen.
        String javaEncoding = DataSerializeUtils.determineEncoding(m_binder, null);
        if (javaEncoding != null)
        {
          m_binder.setEnvironmentValue("ClientEncoding", javaEncoding);
          isoEncoding = DataSerializeUtils.getIsoEncoding(javaEncoding);
        }
        if (isoEncoding != null)
        {
          m_binder.setEnvironmentValue("PageCharset", isoEncoding);
        }

        DynamicHtml dynHtml = null;
        dynHtml = determineResponsePage(false);
        // A template whose source encoding is UTF8 forces UTF-8 on the response, whatever was
        // chosen above.
        if ((dynHtml.m_sourceEncoding != null) && (dynHtml.m_sourceEncoding.equalsIgnoreCase("UTF8")))
        {
          javaEncoding = "UTF8";
          isoEncoding = "UTF-8";

          m_binder.setEnvironmentValue("ClientEncoding", "UTF8");
          m_binder.setEnvironmentValue("PageCharset", "UTF-8");
        }
        long startTime = 0L;
        // Generation time and page statistics are traced only when the pagecreation trace is
        // active.
        boolean isTracingPageCreation = SystemUtils.isActiveTrace("pagecreation");

        if (isTracingPageCreation)
        {
          startTime = System.currentTimeMillis();
        }
        m_pageMerger.outputDynamicHtmlPage(dynHtml);

        if (isTracingPageCreation) {
          long endTime = System.currentTimeMillis();
          long diff = endTime - startTime;
          Report.trace("pagecreation", "Time to generate page: " + diff, null);

          StringBuffer buf = new StringBuffer();
          IdcAppendable ia = new IdcAppendableStringBuffer(buf);
          m_pageMerger.appendPageStatistics(ia);
          Report.trace("pagecreation", buf.toString(), null);
        }
      } catch (IOException e)
      {
        String isScriptAbort = m_binder.getLocal("isReportToErrorPage");
        // When isReportToErrorPage is set, an output failure becomes a status message instead of
        // an exception, and the flag is consumed.
        if(StringUtils.convertToBool(isScriptAbort, false))
        {
          m_binder.removeLocal("isReportToErrorPage");
          isError = true;
          setStatusMessageEx(e.getMessage(),e);
        }
        else
        {
          createServiceException(e, "!csPageMergerUnableToGenerateHtmlPage");
        }

      } catch (ParseSyntaxException e)
      {
        String errMsg = "!csPageMergerUnableToGenerateHtmlPage";
        createServiceException(e, errMsg);
      }
    }
  }

    /**
     * Runs a search over every hit and executes a sub-service once for each newly seen document.
     * The sub-service name comes from the action's first parameter or the
     * subServiceGetAllSearchResults local. All rows are streamed to a temporary HDA file, which is
     * published as SearchResults.
     */
    public void getAllSearchResults() throws DataException, ServiceException
    {
      int numParams = m_currentAction.getNumParams();
      String serviceToExc = null;
      if(numParams > 0)
      {
        serviceToExc = m_currentAction.getParamAt(0);
      }
      else
      {
        serviceToExc = m_binder.getLocal("subServiceGetAllSearchResults");
      }
      m_rmaSecurityHandler = (RmaAccessSecurityHandler)getHandler("norrano.RmaAccessSecurityHandler");
      m_rmaCommonHandler = (RmaCommonHandler)getHandler("norrano.RmaCommonHandler");
      // return every result of the search query rather than a single page
      m_returnAllSearchResults = true;
      boolean isForcePostFilter = StringUtils.convertToBool(m_binder.getLocal("isPostFilterSearchResults"), false); 
      if(isForcePostFilter ||
	     NorraNoHandler.shouldPostFilterRecordsSearchResults(getUserData()))
      {
        m_filterSearchResults = true;
        if(isConditionVarTrue("IsPostFilterResults"))
        {
          m_isPostFilterResults = true;
        }
      }

      checkConfiguration();

      String queryText = m_binder.get("QueryText");
      if (queryText != null) {
          queryText = queryText.trim();
      }
      IdcDateFormat searchDateFormat;
      DataBinder db;
      try {
          // Query evaluation is pushed onto the page merger's error stack, and the finally block
          // pops it in every case.
          if (m_pageMerger.m_isReportErrorStack) {
              String msg = LocaleUtils.encodeMessage(
                      "csDynHTMLEvalVariableInMethod", null,
                      "SearchService.getSearchResults", "QueryText");
              m_pageMerger.pushStackMessage(msg);
          }
          queryText = m_queryConfig.prepareQueryText(queryText, m_binder,
                  this);
      } catch (Exception e) {
          String msg = LocaleUtils.encodeMessage(
                  "csSearchUnableToEvaluateScript", e.getMessage(),
                  queryText);
          throw new DataException(msg);
      } finally {
          if (m_pageMerger.m_isReportErrorStack) {
              m_pageMerger.popStack();
          }
      }

      m_binder.putLocal("QueryText", queryText);
      searchDateFormat = LocaleResources.m_iso8601Format;
      db = prepareLocalSearch(searchDateFormat);

      // The query is replaced with the prepared form from the local search binder.
      m_binder.putLocal("QueryText", db.getLocal("QueryText").trim());
      StreamResultSetWriter srsWriter = null;

      try
      {
        boolean continueSearch = true;

        String orignalQueryText = m_binder.getLocal("QueryText");

        m_startRow = 1;
        // The writer gets the HDA header and properties using the ISO 8601 date format before any
        // result rows are written.
        srsWriter = new StreamResultSetWriter();
        srsWriter.writeHDAHeader();
        DataBinder propsDB = new DataBinder();
        propsDB.m_blDateFormat = LocaleResources.m_iso8601Format;
        srsWriter.writeHDAProperties(propsDB);
        // prevMap holds the dIDs handled in the previous batch, so overlapping batches do not run
        // the sub-service twice for a row.
        Map prevMap = new HashMap();
        Map currMap = new HashMap();
        boolean isFirst = true;
        int count = 0;
        int totalRows = -1;
        int numItemsProc = 0;
        int numItemsErr = 0;
        while(continueSearch)
        {
          count++;
          // The first batch asks for 1000 rows and later ones for 2000.
          m_binder.setEnvironmentValue("MaxResults", "1000");
          m_binder.putLocal("RowCountOverride", "1000");
          if(count > 1)
          {
            m_binder.setEnvironmentValue("MaxResults", "2000");
            m_binder.putLocal("RowCountOverride", "2000");
          }
          setRangeForCaching(m_binder);
          m_result = m_sManager.retrieveSearchInfo(
                  m_binder, m_fieldNames, m_numFieldNames, m_searchActionType, this);
          BufferedReader bReader =  new BufferedReader(new StringReader(m_result));
          DataBinder tmpBinder = m_binder.createShallowCopy();
          // check if m_result has encoding information
          DataSerializeUtils.parseHdaEncodingEx(tmpBinder, m_result);
          tmpBinder.receive(bReader);

          // check if the search reported an error
          if (DataBinderUtils.getBoolean(tmpBinder, "isSearchError", false))
          {
            String msg = tmpBinder.getLocal("StatusMessage");
            throw new ServiceException(msg);
          }
          Report.trace("rma.freeze", "retrieved search results (iteration - " + count + ")", null);

          DataResultSet drset = (DataResultSet)tmpBinder.getResultSet("SearchResults");
          if(drset != null && !drset.isEmpty())
          {
            // set the date format information
            drset.setDateFormat(LocaleResources.m_iso8601Format);
            drset.getNumRows();
            int countAfterFilter = 0;
            if(m_filterSearchResults && m_isPostFilterResults){
                m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(drset, false, false, false);
                countAfterFilter = drset.getNumRows();
                Report.trace("rma.freeze", "post filterd (iteration - " + count + "   row count=" + countAfterFilter + "))", null);
             }
             // TotalRows is taken from the first batch that has rows. DisableTotalItemsSearchQuery
             // is then set for the following queries.
             if(totalRows < 0)
             {
              totalRows = DataBinderUtils.getInteger(tmpBinder, "TotalRows", -1);
              m_binder.putLocal("DisableTotalItemsSearchQuery", "1");
             }
            boolean hasMoreRows = DataBinderUtils.getBoolean(tmpBinder, "HasMoreRows", false);

            Report.trace("rma.freeze", "totalRows=" + totalRows + "hasMoreRows=" + hasMoreRows, null);
            FieldInfo[] fi = ResultSetUtils.createInfoList(drset, new String[]{"dID", "dDocName"}, false);
            int lastRowOfProcessedItem = -1;

            // The local data is snapshotted because each row's fields are copied into it for the
            // sub-service. It is restored after the batch.
            Properties orgLocalData = (Properties)m_binder.getLocalData().clone();

            for(drset.first(); drset.isRowPresent();)
            {
              String dID = drset.getStringValue(fi[0].m_index);
              String docName = drset.getStringValue(fi[1].m_index);
              Object tempID = prevMap.get(dID);
              if(tempID == null)
              {
                try
                {
                  // Records the offset of the first row not seen before: 0 for the first row,
                  // otherwise its index plus one. Example: an unseen row at index 0 leaves
                  // m_startRow unchanged, and one at index 4 moves it forward by 5.
                  if(lastRowOfProcessedItem < 0)
                  {
                   int currentRow = drset.getCurrentRow();
                   if(currentRow > 0)
                   {
                    lastRowOfProcessedItem = currentRow + 1;
                   }
                   else
                   {
                    lastRowOfProcessedItem = 0;
                   }
                  }
                  m_binder.m_localData.putAll(drset.getCurrentRowMap());
                  currMap.put(dID, dID);
                  // A failing item is logged and counted, and the loop goes on with the next row.
                  executeService(serviceToExc);
                  numItemsProc++;
                  Report.trace("rma.freeze", "numItemsProc=" + numItemsProc + "procIDList size=" + currMap.size(), null);
                }
                catch(Exception e)
                {
                  Report.error("rma.freeze", e, new IdcMessage("csRMAUnableToFreezeContent", new Object[]{docName}));
                  numItemsErr++;
                }
              }
              drset.next();
            }
            m_binder.setLocalData(orgLocalData);
            if(lastRowOfProcessedItem >= 0)
            {
             m_startRow = m_startRow+lastRowOfProcessedItem;
            }

            int tempTotalcount = numItemsProc+numItemsErr;
            // The loop stops when processed and failed items reach TotalRows, when there is no
            // total and no more rows, or when the batch held no new row.
            if((totalRows != -1 && tempTotalcount >= totalRows) ||
               (totalRows == -1 && !hasMoreRows) ||
               lastRowOfProcessedItem < 0)
            {
              continueSearch = false;
            }
            else
            {
              m_binder.putLocal("HasMoreRows", "0");
              if(orignalQueryText != null)
              {
                m_binder.putLocal("QueryText", orignalQueryText);
              }
            }
            Report.trace("rma.freeze", "continueSearch=" + continueSearch + "  numItemsProc=" + numItemsProc + " numItemsErr=" + numItemsErr, null);

            // write drset;
            if(isFirst)
            {
              srsWriter.writeRSHeader("SearchResults", drset);
            }
            // The cursor is rewound because the processing loop left it past the last row.
            drset.first();
            srsWriter.writeRSRows(drset);
            Report.trace("rma.freeze", "end writing to streaming result set (iteration - " + count + ")", null);
            m_count++;
            // Only the current batch's dIDs are carried forward for the duplicate check.
            prevMap = currMap;
            currMap = new HashMap();
          }
          else
          {
            // A missing or empty batch ends the loop, but a header is still written if no batch
            // came before it.
            continueSearch = false;
            if(isFirst)
            {
              srsWriter.writeRSHeader("SearchResults", drset);
            }
            Report.trace("rma.freeze", "SearchResults is empty (iteration - " + count + ")", null);
          }
          m_result = null;
          isFirst = false;
        }
        srsWriter.writeRSEnd();
        String filepath = srsWriter.getFilepath();
        srsWriter.close();
        srsWriter = null;
        // The closed file is reopened as a stream result set, and its path is published in inData.
        StreamResultSet streamRS = new StreamResultSet();
        streamRS.initStandAlone(filepath, "SearchResults", propsDB);
        streamRS.first();
        m_binder.putLocal("inData", "file:" + filepath);

        m_binder.addResultSet("SearchResults", streamRS);
        Report.trace("rma.freeze", "number of items frozen =" + numItemsProc + " (iteration - " + count + ")", null);
      }
      catch(IOException e)
      {
        createServiceException(e, null);
      }
      finally
      {
        // Closes the writer only if an exception skipped the normal close. Errors from that close
        // are ignored.
        if(srsWriter != null)
        {
          try
          {
            srsWriter.close();
          }
          catch(Exception ignore)
          {
          }
        }
      }
    }

  // Version Info
  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev$";
  }

}

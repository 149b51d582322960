/*
 * Stand-in of the host server core: the search service over the database search engine. The
 * query text, after the prepareQueryText filters, is turned into a WHERE clause over Revisions
 * joined with DocMeta, or over the FROM clause that the shared SearchEngines table gives the
 * request's SearchEngineName (limited to the document clause of the request's user, or of the user the
 * computeWhereClause filters give), and the rows found become the SearchResults result set, which the getSearchResults and
 * getEnterpriseSearchResults filters see.
 */
package zendatra.server;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.shared.SharedObjects;

public class SearchService extends Service
{
  public void getSearchResults() throws ServiceException, DataException
  {
    executeFilter("prepareQueryText");
    checkConfiguration();
    retrieveSearchInfo(m_binder);
    m_binder.addResultSet("SearchResults", getResults(m_binder, true));
    executeFilter("getSearchResults");
    // the totals of the one provider searched
    DataResultSet totals = new DataResultSet(new String[] {"TotalRows", "TotalDocsProcessed", "HasMoreRows"});
    totals.addRowWithList(java.util.Arrays.asList(m_binder.getLocal("TotalRows"), m_binder.getLocal("TotalRows"),
      m_binder.getLocal("HasMoreRows")));
    m_binder.addResultSet("EnterpriseSearchResults", totals);
    executeFilter("getEnterpriseSearchResults");
    // handed on from its first row, as the server sends it
    m_binder.getResultSet("SearchResults").first();
  }

  /** The rows of the query text: all of them, or ResultCount rows from StartRow when the binder sets these. */
  public static DataResultSet search(zendatra.data.DataBinder binder, zendatra.data.Workspace ws) throws DataException
  {
    String query = binder.getLocal("QueryText");
    String where = (query == null || query.trim().isEmpty()) ? "" : " WHERE " + toSql(query);
    // a revision's row holds its primary file's name and format, as the server's revisions do
    String from = "Revisions JOIN DocMeta USING (dID) LEFT JOIN (SELECT dID, dOriginalName, dFormat, dExtension FROM Documents"
      + " WHERE dIsPrimary = '1') primaryFile USING (dID)"
      // and its item's creator and creation date (its revision class)
      + " LEFT JOIN (SELECT dRevClassID, dDocCreator, dDocCreatedDate FROM RevClasses) revClass USING (dRevClassID)";
    DataResultSet engines = SharedObjects.getTable("SearchEngines");
    if (engines != null && engines.findRow(0, String.valueOf(binder.getLocal("SearchEngineName"))) != null)
    {
      from = engines.getStringValueByName("fromClause");
    }
    String sql = "SELECT * FROM " + from + where + " ORDER BY dDocName";
    ResultSet rset = ws.createResultSetSQL(sql);
    DataResultSet all = new DataResultSet();
    all.copy(rset);
    int start = zendatra.common.NumberUtils.parseInteger(binder.getLocal("StartRow"), 1);
    int count = zendatra.common.NumberUtils.parseInteger(binder.getLocal("ResultCount"), all.getNumRows());
    DataResultSet page = new DataResultSet();
    page.copyFieldInfo(all);
    for (int i = start - 1; i >= 0 && i < all.getNumRows() && i < start - 1 + count; i++)
    {
      page.addRow(all.getRowValues(i));
    }
    binder.putLocal("TotalRows", String.valueOf(all.getNumRows()));
    binder.putLocal("HasMoreRows", (start - 1 + count < all.getNumRows()) ? "1" : "0");
    return page;
  }

  protected int m_startRow = 1;
  protected int m_rowCount = 200;
  protected int m_searchActionType = 0;
  protected String[] m_fieldNames;
  protected int m_numFieldNames;
  /** The last answer of the search engine, as .hda text. */
  protected String m_result;
  protected zendatra.shared.CommonSearchConfig m_queryConfig;
  protected SearchManager m_sManager;

  public void checkConfiguration() throws ServiceException
  {
    if (m_queryConfig == null)
    {
      m_queryConfig = SearchIndexerUtils.getCommonSearchConfig(this);
    }
    if (m_sManager == null)
    {
      m_sManager = new SearchManager();
    }
  }

  /** Asks the search engine for the binder's window of rows; they become the binder's SearchResults. */
  protected void retrieveSearchInfo(zendatra.data.DataBinder binder) throws ServiceException, DataException
  {
    checkConfiguration();
    setRangeForCaching(binder);
    m_result = m_sManager.retrieveSearchInfo(binder, m_fieldNames, m_numFieldNames, m_searchActionType, this);
    try
    {
      zendatra.data.DataBinder answer = new zendatra.data.DataBinder();
      answer.receive(new java.io.BufferedReader(new java.io.StringReader(m_result)));
      binder.addResultSet("SearchResults", answer.getResultSet("SearchResults"));
      binder.putLocal("TotalRows", answer.getLocal("TotalRows"));
      binder.putLocal("HasMoreRows", answer.getLocal("HasMoreRows"));
    }
    catch (java.io.IOException e)
    {
      throw new ServiceException(e);
    }
  }

  /** The rows of the search start at StartRow; ResultCount, when given, is the page size. */
  public void setRangeForCaching(zendatra.data.DataBinder binder)
  {
    m_startRow = zendatra.common.NumberUtils.parseInteger(binder.getLocal("StartRow"), 1);
    m_rowCount = zendatra.common.NumberUtils.parseInteger(binder.getLocal("ResultCount"), m_rowCount);
  }

  public DataResultSet getResults(zendatra.data.DataBinder binder, boolean isOnlyResults)
    throws ServiceException, DataException
  {
    return (DataResultSet) binder.getResultSet("SearchResults");
  }

  /** The request binder a search sends to the engine: the request's local data. */
  public zendatra.data.DataBinder prepareLocalSearch(zendatra.common.IdcDateFormat searchDateFormat)
    throws ServiceException, DataException
  {
    zendatra.data.DataBinder request = new zendatra.data.DataBinder();
    request.m_localData.putAll(m_binder.m_localData);
    return request;
  }

  /** The host prints the response binder itself: there is no page to build. */
  protected void buildResponsePage(boolean isError) throws ServiceException
  {
  }

  /** The response page: the script of the setting named by the binder's ResponsePage, else none. */
  protected zendatra.common.DynamicHtml determineResponsePage(boolean isError) throws zendatra.common.ParseSyntaxException
  {
    String page = m_binder.getLocal("ResponsePage");
    String text = (page == null) ? null : SharedObjects.getEnvironmentValue(page);
    return new zendatra.common.DynamicHtml(text == null ? "" : text);
  }

  public void setStatusMessageEx(String msg, Throwable t)
  {
    m_binder.putLocal("StatusCode", "-1");
    m_binder.putLocal("StatusMessage", String.valueOf(msg));
  }

  /** Sorts the rows by the binder's SortField (SortOrder Desc reverses them). */
  public void sortResult(DataResultSet rset, zendatra.data.DataBinder binder)
  {
    String field = binder.getLocal("SortField");
    if (field != null && rset.getFieldIndex(field) >= 0)
    {
      int index = rset.getFieldIndex(field);
      int sign = "Desc".equalsIgnoreCase(binder.getLocal("SortOrder")) ? -1 : 1;
      rset.sortRows((a, b) -> sign * String.valueOf(a.get(index)).compareTo(String.valueOf(b.get(index))));
    }
  }

  /** Turns the query syntax (<AND>, <OR>, <NOT>, <matches>, <contains>, `text`) into SQL. */
  public static String toSql(String query)
  {
    StringBuilder out = new StringBuilder();
    String pendingLike = null;
    for (int i = 0; i < query.length(); i++)
    {
      char c = query.charAt(i);
      if (c == '`')
      {
        int end = query.indexOf('`', i + 1);
        String text = query.substring(i + 1, end < 0 ? query.length() : end).replace("'", "''");
        out.append('\'').append(pendingLike == null ? text : pendingLike + text + pendingLike).append('\'');
        pendingLike = null;
        i = (end < 0) ? query.length() : end;
      }
      else if (c == '<')
      {
        int end = query.indexOf('>', i);
        String op = query.substring(i + 1, end).trim().toLowerCase();
        if (op.equals("isch"))
        {
          // the internal syntax <isch>field;equals|notEquals;`value`</isch> (a missing value is not equal)
          int close = query.indexOf("</isch>", end);
          String[] p = query.substring(end + 1, close).split(";", 3);
          String value = toSql(p[2]);
          out.append(p[1].equalsIgnoreCase("notEquals") ? "(" + p[0] + " IS NULL OR " + p[0] + " <> " + value + ")" : p[0] + " = " + value);
          i = close + 6;
          continue;
        }
        if (op.equals("qsch"))
        {
          // a quick search <qsch>text</qsch>: the text within the content ID or the title, whatever its case
          int close = query.indexOf("</qsch>", end);
          String text = "'%" + query.substring(end + 1, close).trim().toUpperCase().replace("'", "''") + "%'";
          out.append("(UPPER(dDocName) LIKE " + text + " OR UPPER(dDocTitle) LIKE " + text + ")");
          i = close + 6;
          continue;
        }
        switch (op)
        {
          case "and": out.append(" AND "); break;
          case "or": out.append(" OR "); break;
          case "not": out.append(" NOT "); break;
          case "matches": out.append(" = "); break;
          case "contains": case "substring": out.append(" LIKE "); pendingLike = "%"; break;
          case "starts": out.append(" LIKE "); pendingLike = ""; break;
          default: out.append(' ').append(op).append(' ');
        }
        i = end;
      }
      else
      {
        out.append(c);
      }
    }
    return out.toString();
  }

  /** Loads the search configuration of the engine the binder names (SearchEngineName) into the service. */
  public void loadCommonSearchConfig(zendatra.data.DataBinder binder) throws DataException
  {
    zendatra.shared.CommonSearchConfig config = new zendatra.shared.CommonSearchConfig();
    String engine = binder.getLocal("SearchEngineName");
    if (engine != null)
    {
      config.setCurrentConfig(engine);
    }
    setCachedObject("CommonSearchConfig", config);
  }
}

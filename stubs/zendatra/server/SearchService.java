/*
 * Stand-in of the host server core: the search service over the database search engine. The
 * query text, after the prepareQueryText filters, is turned into a WHERE clause over Revisions
 * joined with DocMeta, or over the FROM clause that the shared SearchEngines table gives the
 * request's SearchEngineName, and the rows found become the SearchResults result set.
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
    String query = m_binder.getLocal("QueryText");
    String where = (query == null || query.trim().isEmpty()) ? "" : " WHERE " + toSql(query);
    String from = "Revisions JOIN DocMeta USING (dID)";
    DataResultSet engines = SharedObjects.getTable("SearchEngines");
    if (engines != null && engines.findRow(0, String.valueOf(m_binder.getLocal("SearchEngineName"))) != null)
    {
      from = engines.getStringValueByName("fromClause");
    }
    String sql = "SELECT * FROM " + from + where + " ORDER BY dDocName";
    ResultSet rset = m_workspace.createResultSetSQL(sql);
    m_binder.addResultSet("SearchResults", rset);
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
}

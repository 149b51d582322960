/* Stand-in of the host server core: the search configuration; it turns query text into the engine's form (SQL for DATABASE). */
package zendatra.shared;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.server.SearchService;

public class CommonSearchConfig
{
  protected String m_engineName = "DATABASE";

  public String getCurrentEngineName()
  {
    return m_engineName;
  }

  public void setCurrentConfig(String engine)
  {
    m_engineName = engine;
  }

  public CommonSearchConfig shallowClone()
  {
    CommonSearchConfig clone = new CommonSearchConfig();
    clone.m_engineName = m_engineName;
    return clone;
  }

  /** The query text as a WHERE clause of the database engine; it is also left in QueryText. */
  public String prepareQueryText(String query, DataBinder binder, ExecutionContext cxt) throws ServiceException
  {
    String sql = (query == null || query.trim().isEmpty()) ? "" : SearchService.toSql(query);
    binder.putLocal("QueryText", sql);
    return sql;
  }

  /** A clause whose quotes or parentheses do not pair is refused. */
  public String fixUpAndValidateQuery(String query, DataBinder binder, ExecutionContext cxt) throws ServiceException
  {
    String sql = binder.getLocal("QueryText");
    int depth = 0;
    boolean quoted = false;
    for (char c : (sql == null ? "" : sql).toCharArray())
    {
      quoted ^= (c == '\'');
      depth += quoted ? 0 : (c == '(') ? 1 : (c == ')') ? -1 : 0;
    }
    if (quoted || depth != 0)
    {
      throw new ServiceException("!csSearchQueryInvalid," + query);
    }
    return sql;
  }

  /** One element of the query text: a conjunction when no field is given, else field <op> `value`. */
  public String parseElement(String op, String engine, String field, String value)
  {
    String o = op.toLowerCase();
    if (field == null)
    {
      return " <" + o.toUpperCase() + "> ";
    }
    String syntax = o.equals("equals") ? "matches" : o.equals("hasassubstring") ? "substring"
      : o.startsWith("zone") ? "contains" : o;
    return field + " <" + syntax + "> `" + (value == null ? "" : value.replace("`", "")) + "`";
  }

  /** The engine's query page of that name: the setting ENGINE:NAME, else NAME; null when neither is set. */
  public zendatra.common.DynamicHtml getPage(String name, String engine)
  {
    String text = zendatra.shared.SharedObjects.getEnvironmentValue(engine + ":" + name);
    text = (text == null) ? zendatra.shared.SharedObjects.getEnvironmentValue(name) : text;
    return (text == null) ? null : new zendatra.common.DynamicHtml(text);
  }

  /** One element of the query text for the current engine. */
  public String parseElement(String op, String field, String value)
  {
    return parseElement(op, getCurrentEngineName(), field, value);
  }

  /** The field an alias of the engine names; the search fields have no aliases here, so the name itself. */
  public String getFieldNameFromAlias(String engine, String name)
  {
    return name;
  }
}

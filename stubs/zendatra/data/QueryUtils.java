/* Stand-in of the host server core: helpers that write values into SQL text. */
package zendatra.data;

import zendatra.common.IdcStringBuilder;

public class QueryUtils
{
  /** A value quoted as SQL text; no value is the empty text. */
  public static void appendValueWithQuotes(IdcStringBuilder sql, String value)
  {
    sql.append('\'').append(value == null ? "" : value.replace("'", "''")).append('\'');
  }

  /** A value of the column type: numbers as they are, dates as the ODBC form, text quoted. */
  public static void appendParam(IdcStringBuilder sql, int type, String value)
  {
    if (type == FieldInfo.INT && value.matches("-?\\d+"))
    {
      sql.append(value);
    }
    else
    {
      appendValueWithQuotes(sql, value.startsWith("{ts '") && value.endsWith("'}") ? value.substring(5, value.length() - 2) : value);
    }
  }

  public static void appendParam(StringBuffer sql, int type, String value)
  {
    IdcStringBuilder param = new IdcStringBuilder();
    appendParam(param, type, value);
    sql.append(param.toString());
  }

  public static String enclosingQueryWithSafeParenthesis(String clause)
  {
    return "(" + clause + ")";
  }

  /** Whether the sort clause is a list of column names, each with an optional ASC or DESC. */
  public static boolean validateQuerySortClause(String clause)
  {
    return clause != null && clause.trim().matches("(?i)[\\w.]+(\\s+(asc|desc))?(\\s*,\\s*[\\w.]+(\\s+(asc|desc))?)*");
  }

  /** Adds the queries of the container's table (name, queryStr, parameters) to the workspace. */
  public static void addQueryTable(Workspace ws, zendatra.common.ResourceContainer container, String table,
    boolean isOverride, String component) throws DataException
  {
    zendatra.common.Table queries = container.getTable(table);
    for (int i = 0; queries != null && i < queries.getNumRows(); i++)
    {
      String[] row = queries.getRow(i);
      ((zendatra.host.H2Workspace) ws).addQuery(row[0], row[1], row.length > 2 ? row[2] : "");
    }
  }

  /** Adds a row (column in upper case, its alias) to a column map. */
  public static void addColumnMapRow(DataResultSet map, String name)
  {
    map.addRow(new java.util.Vector(java.util.List.of(name.toUpperCase(), name)));
  }

  /** Adds a named query (name, SQL, its parameters a line each) to a query table. */
  public static void addQueryDef(DataResultSet list, String name, String sql, String params)
  {
    java.util.Vector row = list.createEmptyRow();
    row.set(list.getFieldIndex("name"), name);
    row.set(list.getFieldIndex("queryStr"), sql);
    row.set(list.getFieldIndex("parameters"), params);
    list.addRow(row);
  }
}

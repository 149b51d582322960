/* Stand-in of the host server core: helpers that write values into SQL text. */
package zendatra.data;

import zendatra.common.IdcStringBuilder;

public class QueryUtils
{
  public static void appendValueWithQuotes(IdcStringBuilder sql, String value)
  {
    sql.append('\'').append(value.replace("'", "''")).append('\'');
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

  public static String enclosingQueryWithSafeParenthesis(String clause)
  {
    return "(" + clause + ")";
  }
}

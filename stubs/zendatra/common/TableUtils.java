/* Stand-in of the host server core: helpers over resource tables. */
package zendatra.common;

import zendatra.data.DataException;

public class TableUtils
{
  /** The columns' indexes; a column the table lacks is an error (unchecked, as the server's). */
  public static int[] getIndexList(Table table, String[] names)
  {
    int[] indices = new int[names.length];
    for (int i = 0; i < names.length; i++)
    {
      indices[i] = StringUtils.findStringIndexEx(table.m_colNames, names[i], true);
      if (indices[i] < 0)
      {
        throw new IllegalArgumentException("!csRsetMissingField," + names[i]);
      }
    }
    return indices;
  }

  public static String[] getColumnAsArray(Table table, String column)
  {
    int index = getIndexList(table, new String[] {column})[0];
    String[] values = new String[table.m_rows.size()];
    for (int i = 0; i < values.length; i++)
    {
      values[i] = table.m_rows.get(i)[index];
    }
    return values;
  }

  /** The value of the result column in the first row whose key column holds the key; null if none. */
  public static String findValue(Table table, String keyColumn, String key, String resultColumn)
  {
    int[] indices = getIndexList(table, new String[] {keyColumn, resultColumn});
    for (String[] row : table.m_rows)
    {
      if (row[indices[0]].equals(key))
      {
        return row[indices[1]];
      }
    }
    return null;
  }
}

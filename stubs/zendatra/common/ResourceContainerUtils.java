/* Stand-in of the host server core: the resource tables the components ship (shared tables). */
package zendatra.common;

import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.shared.SharedObjects;

public class ResourceContainerUtils
{
  /** The shared table of the name as a resource table; null when no component ships it. */
  public static Table getDynamicTableResource(String name)
  {
    DataResultSet rset = SharedObjects.getTable(name);
    if (rset == null)
    {
      return null;
    }
    String[] cols = new String[rset.getNumFields()];
    for (int i = 0; i < cols.length; i++)
    {
      cols[i] = rset.getFieldName(i);
    }
    Table table = new Table(cols);
    for (int r = 0; r < rset.getNumRows(); r++)
    {
      table.m_rows.add((String[]) rset.getRowValues(r).toArray(new String[0]));
    }
    return table;
  }
}

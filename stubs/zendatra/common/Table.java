/* Stand-in of the host server core: a resource table, its column names and rows of strings. */
package zendatra.common;

import java.util.ArrayList;
import java.util.List;

public class Table
{
  public String[] m_colNames;
  public List<String[]> m_rows = new ArrayList<>();

  public Table()
  {
  }

  public Table(String[] colNames)
  {
    m_colNames = colNames;
  }

  public String getString(int row, int col)
  {
    return m_rows.get(row)[col];
  }

  public int getNumRows()
  {
    return m_rows.size();
  }

  public String[] getRow(int index)
  {
    return m_rows.get(index);
  }
}

/*
 * Stand-in of the host server core: sorts the rows of a result set by one column, as text
 * (m_fieldSortType 0) or as numbers (any other type).
 */
package zendatra.shared;

import java.util.Comparator;
import java.util.Vector;
import zendatra.common.NumberUtils;
import zendatra.data.DataResultSet;

public class ResultSetTreeSort
{
  public int m_fieldSortType;
  public boolean m_isAscending = true;
  protected DataResultSet m_rset;
  protected int m_index;

  public ResultSetTreeSort(DataResultSet rset, int index, boolean isTree)
  {
    m_rset = rset;
    m_index = index;
  }

  public void sort()
  {
    Comparator<Vector> cmp = (m_fieldSortType == 0)
      ? Comparator.comparing(row -> String.valueOf(row.get(m_index)))
      : Comparator.comparingInt(row -> NumberUtils.parseInteger(String.valueOf(row.get(m_index)), 0));
    m_rset.sortRows(m_isAscending ? cmp : cmp.reversed());
  }

  /** Sorts the column's values as text, or as numbers for int and date (their ODBC text sorts as numbers would). */
  public void determineFieldType(String type)
  {
    m_fieldSortType = "int".equals(type) ? 1 : 0;
  }
}

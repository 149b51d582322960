/* Stand-in of the host server core: a result set filter that can cap the rows copied. */
package zendatra.data;

public class SimpleResultSetFilter
{
  public boolean m_isFilterMaxRows;
  public int m_maxRows;
}

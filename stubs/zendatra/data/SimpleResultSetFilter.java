/*
 * Stand-in of the host server core: a result set filter that takes the rows whose value matches
 * its own (as a wildcard pattern unless m_isWildcard is off), and can cap the rows copied.
 */
package zendatra.data;

import java.util.Vector;
import zendatra.common.StringUtils;

public class SimpleResultSetFilter implements ResultSetFilter
{
  public boolean m_isFilterMaxRows;
  public int m_maxRows;
  public String m_lookupVal;
  public boolean m_isWildcard = true;

  public SimpleResultSetFilter()
  {
  }

  public SimpleResultSetFilter(String lookupVal)
  {
    m_lookupVal = lookupVal;
  }

  public int checkRow(String val, int numCopiedRows, Vector row)
  {
    if (m_isFilterMaxRows && numCopiedRows >= m_maxRows)
    {
      return -1;
    }
    boolean match = (m_lookupVal == null) || (m_isWildcard ? StringUtils.match(val, m_lookupVal, false)
      : m_lookupVal.equals(val));
    return match ? 1 : 0;
  }
}

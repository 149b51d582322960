/* Stand-in of the host server core: query parameters read from the current row of a result set. */
package zendatra.data;

public class DataResultSetIterableOnSimpleParameters implements Parameters
{
  protected DataResultSet m_rset;
  protected boolean m_allowMissing;

  public DataResultSetIterableOnSimpleParameters(DataResultSet rset, boolean allowMissing)
  {
    m_rset = rset;
    m_allowMissing = allowMissing;
  }

  public String get(String name) throws DataException
  {
    int index = m_rset.getFieldIndex(name);
    if (index < 0 || !m_rset.isRowPresent())
    {
      if (m_allowMissing)
      {
        return null;
      }
      throw new DataException("!csUnableToFindValue," + name);
    }
    return m_rset.getStringValue(index);
  }
}

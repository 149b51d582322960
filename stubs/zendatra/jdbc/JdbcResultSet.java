/* Stand-in of the host server core: a result set still open on the database; the embedded workspace copies rows out instead. */
package zendatra.jdbc;

public class JdbcResultSet
{

  /** The format its dates are read in. */
  protected zendatra.common.IdcDateFormat m_dateFormat;

  public void setDateFormat(zendatra.common.IdcDateFormat format)
  {
    m_dateFormat = format;
  }
}

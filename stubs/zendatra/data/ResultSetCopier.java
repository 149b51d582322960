/* Stand-in of the host server core: copies (some of) the rows of a result set. */
package zendatra.data;

public interface ResultSetCopier
{
  ResultSet copy(ResultSet rset) throws DataException;

  boolean isCopyAborted();
}

/* Stand-in of the host server core: decides which rows of a schema view a user may see (checkRow: 1 keeps the row): the implementor a view names; by default all rows. */
package zendatra.shared.schema;

public interface SchemaSecurityFilter extends zendatra.data.ResultSetFilter
{
  default void init(zendatra.common.ExecutionContext cxt) throws zendatra.common.ServiceException
  {
  }

  default void prepareFilter(zendatra.data.ResultSet rset, SchemaViewData def, int requestedAuthorization)
    throws zendatra.data.DataException
  {
  }

  default void prepareFilterEx(zendatra.data.ResultSet rset, zendatra.shared.schema.SchemaData def,
    int requestedAuthorization) throws zendatra.data.DataException
  {
  }

  default int checkRow(String val, int numCopiedRows, java.util.Vector row)
  {
    return 1;
  }

  default void releaseFilterResultSet()
  {
  }

  default void release()
  {
  }
}

/* Stand-in of the host server core: writes through the data sources; DocMetaData is the DocMeta row of a revision. */
package zendatra.data;

import zendatra.common.ExecutionContext;

public class IdcDataSourceUtils
{
  public static void deleteData(Workspace ws, String dataSource, DataBinder binder, ExecutionContext cxt)
    throws DataException
  {
    if (!dataSource.equals("DocMetaData"))
    {
      throw new DataException("!csDataSourceUnknown," + dataSource);
    }
    ws.execute("DdocMeta", binder);
  }
}

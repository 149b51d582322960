/* Stand-in of the host server core: the DeletedRows table, which records the rows deleted from a table for the archiver. */
package zendatra.server.utils;

import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;

public class DeletesTableUtils
{
  public static void insertEntry(Workspace ws, String table, String key, String keyColumn, String keyType)
    throws DataException
  {
    DataBinder args = new DataBinder();
    args.putLocal("dTable", table);
    args.putLocal("dPrimaryKey", key);
    args.putLocal("dKeyColumn", keyColumn);
    args.putLocal("dKeyType", keyType);
    ws.execute("IdeletedRow", args);
  }
}

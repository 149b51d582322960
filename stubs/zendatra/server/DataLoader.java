/* Stand-in of the host server core: merges shared resource tables. */
package zendatra.server;

import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.shared.SharedObjects;

public class DataLoader
{
  /** Merges the rows of the shared table source into the shared table target, replacing rows of the same key. */
  public static void mergeTables(String source, String target, String key) throws DataException
  {
    DataResultSet from = SharedObjects.getTable(source);
    if (from == null)
    {
      return;
    }
    DataResultSet into = SharedObjects.getTable(target);
    if (into == null)
    {
      into = new DataResultSet();
      SharedObjects.putTable(target, into);
    }
    into.mergeFields(from);
    into.merge(key, from, false);
  }

  /**
   * Loads the query's rows as the shared table, and the values of its key column as the shared
   * option list optList.
   */
  public static void cacheTableAndOptList(String table, String query, String keyField, String optList,
    zendatra.data.DataBinder args, zendatra.data.Workspace ws) throws DataException
  {
    DataResultSet rows = new DataResultSet();
    rows.copy(ws.createResultSet(query, args == null ? new zendatra.data.DataBinder() : args));
    SharedObjects.putTable(table, rows);
    DataResultSet options = new DataResultSet(new String[] {keyField});
    int key = rows.getFieldIndex(keyField);
    for (boolean more = rows.first(); more; more = rows.next())
    {
      options.addRow(new java.util.Vector<>(java.util.List.of(rows.getStringValue(key))));
    }
    SharedObjects.putTable(optList, options);
  }

  /** Makes sure the page templates are loaded: the components' resources are all loaded at start here. */
  public static void checkCachedPage(String name, zendatra.common.ExecutionContext cxt)
  {
  }

  /** The page of script in the file at the path. */
  public static zendatra.common.DynamicHtml loadDynamicPage(String path, String name, long time, boolean isCached,
    zendatra.common.ExecutionContext cxt) throws zendatra.common.ServiceException
  {
    try
    {
      return new zendatra.common.DynamicHtml(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)),
        java.nio.charset.StandardCharsets.UTF_8));
    }
    catch (java.io.IOException e)
    {
      throw new zendatra.common.ServiceException(e, "!csFileServiceDynamicAppFileError," + path);
    }
  }
}

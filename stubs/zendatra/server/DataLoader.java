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
}

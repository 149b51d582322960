/*
 * Stand-in of the host server core: marks a revision for the indexer: its release state becomes
 * U (updated, to be indexed again), through the query UrevisionIndexState (dDocName).
 */
package zendatra.indexer;

import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;

public class DocIndexerUtils
{
  public static void markDocForIndexing(String docName, Workspace ws) throws DataException
  {
    DataBinder binder = new DataBinder();
    binder.putLocal("dDocName", docName);
    ws.execute("UrevisionIndexState", binder);
  }
}

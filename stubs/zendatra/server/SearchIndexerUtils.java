/* Stand-in of the host server core: the indexer's settings, which the server settings hold. */
package zendatra.server;

import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.indexer.IndexerConfig;
import zendatra.shared.SharedObjects;

public class SearchIndexerUtils
{
  public static IndexerConfig getIndexerConfig(Workspace ws, String cycle) throws DataException
  {
    return new IndexerConfig(SharedObjects.getEnvironment());
  }
}

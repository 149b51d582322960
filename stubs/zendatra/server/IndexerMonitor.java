/* Stand-in of the host server core: the state of the indexer. */
package zendatra.server;

import zendatra.shared.SharedObjects;

public class IndexerMonitor
{
  public static boolean isDisableAutoIndexing()
  {
    return SharedObjects.getEnvValueAsBoolean("DisableAutoIndexing", false);
  }
}

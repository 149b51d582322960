/* Stand-in of the host server core: the context the indexer runs its filters in, one per indexed item. */
package zendatra.indexer;

import zendatra.common.ExecutionContextAdaptor;

public class IndexerWorkObject extends ExecutionContextAdaptor
{
  /** The indexer's trace level (none, verbose, all). */
  public String m_debugLevel = "none";

  /** Reports the indexer's progress: traced under the indexer's section. */
  public void reportProgress(int type, String msg, java.math.BigDecimal amtDone, java.math.BigDecimal max)
  {
    zendatra.common.Report.trace("indexer", msg, null);
  }

  /** The server's workspace the indexer works on. */
  public zendatra.data.Workspace m_workspace = zendatra.server.IdcExtendedLoader.m_systemWorkspace;

  /** Whether the indexer rebuilds the whole collection, rather than updating it. */
  public boolean m_isRebuild;

  public boolean isRebuild()
  {
    return m_isRebuild;
  }
}

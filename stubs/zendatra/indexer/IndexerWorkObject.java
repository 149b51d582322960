/* Stand-in of the host server core: the context the indexer runs its filters in, one per indexed item. */
package zendatra.indexer;

import zendatra.common.ExecutionContextAdaptor;

public class IndexerWorkObject extends ExecutionContextAdaptor
{
}

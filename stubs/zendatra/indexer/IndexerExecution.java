/* Stand-in of the host server core: one run of the indexer: its context and the collection's design. */
package zendatra.indexer;

import zendatra.shared.IndexerCollectionData;

public class IndexerExecution
{
  public IndexerWorkObject m_data = new IndexerWorkObject();
  public IndexerCollectionData m_collectionDef;
}

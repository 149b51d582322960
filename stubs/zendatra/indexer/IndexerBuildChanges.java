/*
 * Stand-in of the host server core: the indexer's step that collects the revisions a build
 * changes; a component's subclass reads the rows, reporting its progress to the indexer run.
 */
package zendatra.indexer;

public class IndexerBuildChanges
{
  /** The indexer run it reports its progress to. */
  public IndexerWorkObject m_data = new IndexerWorkObject();
}

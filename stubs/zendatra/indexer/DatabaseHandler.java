/* Stand-in of the host server core: the indexer's handler of a database search collection. */
package zendatra.indexer;

public class DatabaseHandler
{
  protected IndexerWorkObject m_data;
  protected IndexerConfig m_config;
  protected IndexerExecution m_execution;
}

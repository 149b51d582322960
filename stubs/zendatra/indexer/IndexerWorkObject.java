/* Stand-in of the host server core: TODO */
package zendatra.indexer;

public class IndexerWorkObject
{
}

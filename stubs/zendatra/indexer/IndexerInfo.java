/* Stand-in of the host server core: the indexer's state of one revision it works on. */
package zendatra.indexer;

public class IndexerInfo
{
  public String m_dID;
  public int m_indexStatus;
  public boolean m_isDelete;
}

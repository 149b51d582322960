/* Stand-in of the host server core: the indexer's state of one revision it works on. */
package zendatra.indexer;

public class IndexerInfo
{
  public String m_dID;
  public int m_indexStatus;
  public boolean m_isDelete;
  /** The key the item is indexed under. */
  public String m_indexKey;
  /** The size of the file to index. */
  public long m_size;
  /** Whether the web-viewable file is indexed rather than the native one. */
  public boolean m_indexWebFile;
}

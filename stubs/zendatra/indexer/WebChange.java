/* Stand-in of the host server core: one revision the indexer handles. */
package zendatra.indexer;

public class WebChange
{
  public String m_dID;
  public char m_change;

  /** The release state of the revision being indexed (dReleaseState). */
  public char m_dReleaseState;
}

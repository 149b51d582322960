/* Stand-in of the host server core: an archive collection: its name and directory. */
package zendatra.shared;

public class CollectionData
{
  public String m_name;
  public String m_location;

  /** The name its changes are announced under (MonikerWatcher). */
  public String getMoniker()
  {
    return "archiver://" + m_name;
  }
}

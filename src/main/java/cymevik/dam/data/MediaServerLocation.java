/*
 * Plain holder for one media server location: its ID, physical root path, URL root, type and
 * enabled flag, all set together by init.
 */
package cymevik.dam.data;

public class MediaServerLocation
{
  public String m_locationID = null;
  public String m_rootPath = null;
  public String m_urlRoot = null;
  public String m_type = null;
  public String m_isEnabled = null;

  public void init(String id, String phyRootPath, String urlRoot, String type, String isEnabled) {
    m_locationID = id;
    m_rootPath = phyRootPath;
    m_urlRoot = urlRoot;
    m_type = type;
    m_isEnabled = isEnabled;
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 82631 $";
  }
}

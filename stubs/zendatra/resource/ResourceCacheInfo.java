/* Stand-in of the host server core: one entry of the server's resource cache, with its timestamps and size. */
package zendatra.resource;

public class ResourceCacheInfo
{
  public String m_lookupKey;
  public String m_type;
  public String m_filePath;
  public Object m_resourceObj;
  public Object m_associatedInfo;
  public long m_lastLoaded;
  public long m_agedTS;
  public long m_removalTS;
  public long m_size;

  public ResourceCacheInfo(String lookupKey)
  {
    m_lookupKey = lookupKey;
  }

  public ResourceCacheInfo(String lookupKey, String type, String filePath)
  {
    m_lookupKey = lookupKey;
    m_type = type;
    m_filePath = filePath;
  }
}

/* Stand-in of the host server core: the database store behind a persistent cache region (the system workspace). */
package zendatra.server.cache;

import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;

public class IdcCacheStore
{
  protected String m_cacheRegionName;
  protected Workspace m_workspace;

  public IdcCacheStore(String regionName)
  {
    m_cacheRegionName = regionName;
    m_workspace = WorkspaceUtils.getWorkspace("system");
  }
}

/*
 * Refreshes cached zone field data when its subject is notified, doing the same cache invalidation
 * and DATABASE zone field reload that addOrRemoveZoneFields performs after an index change.
 */
package dratato.server;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.SubjectCallbackAdapter;

public class ZoneFieldsCallback extends SubjectCallbackAdapter
{

  /**
   * Constructor.
   */
  public ZoneFieldsCallback()
  {
    super();
  }
  
  
  /**
   * Clears the index cache and reloads the zone field infos.
   */
  public void refresh(String subject)
    throws DataException, ServiceException
  {
    // Without a workspace nothing is reloaded and the cache is left as it was; the skip is only
    // traced.
    if (m_workspace == null)
    {
      Report.trace("system", "skipping refresh on ZoneFieldsCallback because there is no database available.", null);
      return;
    }
    DBSearchIndexUtil.invalidateIndexCache();
    DBSearchIndexUtil.updateZoneFieldInfos("DATABASE", m_workspace);
  }

  // ////////////////////////////////////////////////////////////////////
  // idcVersionInfo
  // ////////////////////////////////////////////////////////////////////
  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 115365 $";
  }
}

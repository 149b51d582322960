/*
 * Stand-in of the host server core: the latest released revision of a document, read from the
 * workspace into a result set of the binder (nothing is cached here).
 */
package zendatra.server.utils;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.host.H2Workspace;
import zendatra.server.Service;

public class DocumentInfoCacheUtils
{
  static final String QUERY = "SELECT r.*, m.*, d.dOriginalName, COALESCE(d.dWebExtension, d.dExtension) AS dWebExtension FROM Revisions r"
    + " JOIN DocMeta m ON r.dID = m.dID LEFT JOIN Documents d ON r.dID = d.dID WHERE r.dDocName = ? AND r.dReleaseState IN ('Y','U','I') AND r.dStatus <> 'DELETED'"
    + " ORDER BY r.dID DESC LIMIT 1";

  /**
   * Puts the document's latest released revision into result set rsName; when webPathKey is
   * given, the revision's web path goes into that local value. False when there is none.
   */
  public static boolean getLatestReleasedDocInfo(String dDocName, DataBinder binder, String rsName,
    String webPathKey, String rendition, boolean isPrimary, long ts, Workspace ws, Service service)
    throws ServiceException, DataException
  {
    if (ws instanceof H2Workspace)
    {
      ((H2Workspace) ws).addQuery("QlatestReleasedDocInfo", QUERY, "dDocName");
    }
    DataBinder args = new DataBinder();
    args.putLocal("dDocName", dDocName);
    ResultSet rset = ws.createResultSet("QlatestReleasedDocInfo", args);
    if (rset == null || !rset.first())
    {
      return false;
    }
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);
    binder.addResultSet(rsName, drset);
    if (webPathKey != null && webPathKey.length() > 0)
    {
      drset.first();
      DataBinder row = new DataBinder();
      row.mergeResultSetRowIntoLocalData(drset);
      binder.putLocal(webPathKey, zendatra.server.DirectoryLocator.computeCurrentReleaseWebPath(
        drset.getStringValueByName("dDocName"), row));
    }
    return true;
  }
}

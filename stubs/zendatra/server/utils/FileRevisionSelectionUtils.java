/*
 * Stand-in of the host server core: selects the revision of a document a request asks for. The
 * method comes from the request (RevisionSelectionMethod) or the computeDocumentRevisionMethod
 * filters; the revision from the document's revisions (query QrevisionsByName, latest first).
 */
package zendatra.server.utils;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.shared.PluginFilters;

public class FileRevisionSelectionUtils
{
  public static void computeDocumentRevisionMethod(DataBinder binder, ExecutionContext cxt, Workspace ws,
    RevisionSelectionParameters params) throws DataException, ServiceException
  {
    if (params.m_revisionSelectionMethod == null)
    {
      params.m_revisionSelectionMethod = binder.getAllowMissing("RevisionSelectionMethod");
    }
    if (params.m_computationType == null && binder.getLocal("fldFile") != null)
    {
      params.m_computationType = "file";
    }
    Object saved = cxt.getCachedObject("RevisionSelectionParameters");
    cxt.setCachedObject("RevisionSelectionParameters", params);
    PluginFilters.filter("computeDocumentRevisionMethod", ws, binder, cxt);
    cxt.setCachedObject("RevisionSelectionParameters", saved);
  }

  /** Finds the revision (dID) the method selects and puts its DOC_INFO into the parameters. */
  public static void computeDocumentRevisionInfo(DataBinder binder, ExecutionContext cxt, Workspace ws,
    RevisionSelectionParameters params) throws DataException, ServiceException
  {
    // a single document not named in the parameters is the request's dDocName
    String[] names = params.m_isBatchSelection ? params.m_docNames
      : new String[] {(params.m_docName != null) ? params.m_docName : binder.getLocal("dDocName")};
    DataResultSet docInfo = new DataResultSet();
    for (String name : names)
    {
      String id = (names.length == 1 && "Specific".equals(params.m_revisionSelectionMethod) && params.m_id != null)
        ? params.m_id : selectRevision(ws, name, params.m_revisionSelectionMethod);
      if (id == null)
      {
        if (!params.m_suppressErrorRetrievingDocInfo)
        {
          throw new ServiceException(-16, "!csUnableToFindRevision," + name);
        }
        continue;
      }
      DataBinder args = new DataBinder();
      args.putLocal("dID", id);
      ResultSet rset = ws.createResultSet(params.m_docInfoQuery, args);
      if (docInfo.getNumFields() == 0)
      {
        docInfo.copy(rset);
      }
      else
      {
        docInfo.mergeEx(null, rset, false, 0);
      }
    }
    docInfo.first();
    params.m_docInfo = docInfo;
    // with m_computeDocInfo the selected revision's values go into the binder
    for (int i = 0; params.m_computeDocInfo && docInfo.isRowPresent() && i < docInfo.getNumFields(); i++)
    {
      binder.putLocal(docInfo.getFieldName(i), docInfo.getStringValue(i));
    }
  }

  /** The dID of the document's revision the method selects: the latest (released) one, else null. */
  static String selectRevision(Workspace ws, String name, String method) throws DataException
  {
    if (name == null)
    {
      return null;
    }
    DataBinder args = new DataBinder();
    args.putLocal("dDocName", name);
    ResultSet revs = ws.createResultSet("QrevisionsByName", args);
    boolean released = method == null || method.equals("LatestReleased");
    for (boolean more = revs.first(); more; more = revs.next())
    {
      String state = revs.getStringValueByName("dStatus");
      if ("DELETED".equals(state))
      {
        continue;
      }
      if (!released || "RELEASED".equals(state) || "DONE".equals(state))
      {
        return revs.getStringValueByName("dID");
      }
    }
    return null;
  }
}

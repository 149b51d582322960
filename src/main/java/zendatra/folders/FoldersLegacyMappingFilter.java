/*
 * Keeps the legacy collection ID of content items in line with folder deletes and moves, and
 * narrows search query text to a folder's subtree. doFilter runs only for a Service context and
 * only while legacy mapping is enabled. It stores the workspace, binder and context in fields and
 * then sends the call to one handler, chosen by the cached "filterParameter" value. The delete and
 * move handlers rewrite xCollectionID for every revision of a moved or deleted leaf item and mark
 * that document for reindexing. The query handler adds an OR of collection ID clauses, one per
 * subfolder, to QueryText.
 */
package zendatra.folders;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.util.Iterator;
import java.util.List;

/**
 * Keeps legacy folder collection IDs in step with folder item deletes and moves,
 * and adds folder children clauses to search query text.
 */
public class FoldersLegacyMappingFilter implements FilterImplementor
{
  /**
   * Set by each doFilter call before any handler runs. The handlers read these fields rather than
   * taking parameters, so they can only be called after doFilter has filled them.
   */
  Workspace m_ws;
  DataBinder m_binder;
  ExecutionContext m_cxt;

  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException
  {
    if (!(cxt instanceof Service))
    {
      return CONTINUE;
    }

    // A null workspace falls back to the service's own workspace, so the handlers and the
    // enablement check always get one.
    if (ws == null)
    {
      ws = ((Service)cxt).getWorkspace();
    }
    m_ws = ws;
    m_binder = binder;
    m_cxt = cxt;

    if (!isEnabledLegacyMapping())
    {
      return CONTINUE;
    }

    String parameter = (String) cxt.getCachedObject("filterParameter");
    if (parameter == null)
    {
      return CONTINUE;
    }

    // A parameter that matches no handler leaves the return code at CONTINUE, so the filter does
    // nothing.
    int returnCode = CONTINUE;

    if (parameter.equals("fldPostDeleteItem"))
    {
      returnCode = fldDeletedItem();
    }
    else if (parameter.equals("fldPostMoveItem"))
    {
      returnCode = fldPostMoveItem();
    }
    else if (parameter.equals("prepareQueryText"))
    {
      returnCode = prepareQueryText();
    }

    return returnCode;
  }

  /**
   * filter invoked after a folder / item gets deleted
   * @return CONTINUE
   * @throws DataException
   */
  public int fldDeletedItem() throws DataException
  {
    FolderItem item = (FolderItem) m_cxt.getCachedObject("folderItem");
    int flags = ((Integer)m_cxt.getCachedObject("flags")).intValue();
    // When this bit of the cached flags is set, the delete is skipped and the collection IDs are
    // left as they are.
    if ((flags & 0x2000000) != 0)
    {
      return CONTINUE;
    }
    // Only leaf items removed from a legacy folder are updated. Deleting a folder, or an item in a
    // non-legacy folder, changes nothing.
    if (item.m_isLeaf && FoldersUtils.isLegacyFolder(item.m_parentId, m_ws))
    {
      String dIDList = FoldersUtils.getRevisionIDs(item.get("dDocName"), m_ws);
      DataBinder binder = new DataBinder();
      binder.putLocal("dID", dIDList);
      // The empty string clears the collection ID on every revision listed in dIDList.
      binder.putLocal("xCollectionID", "");
      m_ws.execute("UfldSetCollectionID", binder);
      FoldersServiceUtils.markDocAsNeedsIndexing(item.get("dDocName"), m_ws);
    }
    return CONTINUE;
  }

  /**
   * filter that needs to be invoked after a folder item / folder gets moved
   * @return CONTINUE RETURN CODE
   * @throws DataException
   */
  public int fldPostMoveItem() throws DataException
  {
    FolderItem source = (FolderItem) m_cxt.getCachedObject("sourceFolderItem");
    FolderItem target = (FolderItem) m_cxt.getCachedObject("targetFolderItem");

    String targetCollectionID = FoldersUtils.getLegacyFolderCollectionID(target.m_id, m_ws);

    // Only leaf items get new collection IDs. Moving a folder leaves the collection IDs of its
    // contents alone.
    if (source.m_isLeaf)
    {
      // A target with no legacy collection ID maps to "0", whereas a delete clears the value to
      // the empty string.
      if (targetCollectionID == null)
        targetCollectionID = "0";

      String dIDList = FoldersUtils.getRevisionIDs(source.get("dDocName"), m_ws);
      DataBinder binder = new DataBinder();
      binder.putLocal("dID", dIDList);
      binder.putLocal("xCollectionID", targetCollectionID);
      m_ws.execute("UfldSetCollectionID", binder);
      FoldersServiceUtils.markDocAsNeedsIndexing(source.get("dDocName"), m_ws);
    }
    return CONTINUE;
  }

  public int prepareQueryText() throws ServiceException, DataException
  {
    String strQueryText = appendFolderChildrenClause("folderChildren", (Service)m_cxt, m_ws, m_binder);
    // A null result means there is no existing QueryText and no clause to add, so the binder is
    // left unchanged.
    if (strQueryText != null)
    {
      m_binder.putLocal("QueryText", strQueryText);
    }

    return CONTINUE;
  }

  public static String appendFolderChildrenClause(String folderChildrenKey, Service service, Workspace ws, DataBinder binder)
    throws ServiceException, DataException
  {
    String collectionID = binder.getAllowMissing(folderChildrenKey);

    // A missing or empty value, or "-1", means no folder restriction is wanted, so null is
    // returned.
    if (collectionID == null || collectionID.length() == 0 || collectionID.equals("-1"))
    {
      return null;
    }

    try
    {
      Long.valueOf(collectionID);
    }
    catch(NumberFormatException nfe)
    {
      String msg = LocaleUtils.encodeMessage("csParameterMustBeInteger", null, folderChildrenKey, collectionID);
      service.getBinder().putLocal("StatusReason", "csParameterMustBeInteger:" + folderChildrenKey + "," + collectionID);
      service.createServiceExceptionEx(null, msg, -1);
    }

    // get the folder guid corresponding to this collectionid
    BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);
    String parentFolderGUID = FoldersUtils.getFolderGUIDForCollectionID(collectionID, ws);
    List recursiveChildrenList = FoldersUtils.retrieveRecursiveChildFolderGUID(parentFolderGUID, framework);

    // The subtree may be larger than the limit. In that case a warning is logged and only the
    // first maxSearchableChildFolders GUIDs are looked at.
    int maxSearchableChildFolders = SharedObjects.getEnvironmentInt("MaxSearchableSubfolders", 500);
    if (recursiveChildrenList.size() > maxSearchableChildFolders)
    {
      Report.warning("system", null, "csMaxSearchableSubfoldersOverrun", new Object[]{collectionID, Integer.valueOf(maxSearchableChildFolders),
        Integer.valueOf(recursiveChildrenList.size())});
    }

    String collectionIDQuery = "xCollectionID = `";

    StringBuffer childfolder_condition = null;

    int childFolderCnt = 0;

    // The counter goes up for every child GUID, including those with no collection ID. With the
    // default of 500, only the first 500 GUIDs are looked at, however many clauses they produce.
    for (Iterator i = recursiveChildrenList.iterator(); i.hasNext() && childFolderCnt < maxSearchableChildFolders; childFolderCnt++)
    {
      String dCollectionID = FoldersUtils.getLegacyFolderCollectionID((String)i.next(), ws);

      if (dCollectionID != null && dCollectionID.length() > 0)
      {
        // The first match starts a new buffer and later ones add " <OR> " first. For example, IDs
        // 5 and 7 give "xCollectionID = `5` <OR> xCollectionID = `7`".
        childfolder_condition = (childfolder_condition == null) ? new StringBuffer() :
          childfolder_condition.append(" <OR> ");
        childfolder_condition.append(collectionIDQuery);
        childfolder_condition.append(dCollectionID);
        childfolder_condition.append("`");
      }
    }

    String queryText = binder.getLocal("QueryText");
    // With no matching subfolders, the existing QueryText is returned as it is, which may be null.
    // Otherwise "foo" becomes "foo <AND> ( ...clauses... )".
    if (childfolder_condition != null && childfolder_condition.length() > 0)
    {
      if (queryText != null && queryText.length() > 0)
      {
        queryText = queryText + " <AND> ";
      }
      else
      {
        queryText = "";
      }

      queryText = queryText + "( " + childfolder_condition.toString() + " )";
    }

    return queryText;
  }

  /**
   * Checks in turn the FldDisableLegacySupport setting, whether the FolderMigrationLegacyMappings
   * table exists, and whether xCollectionID is defined in DocMetaDefinition. If DocMetaDefinition
   * is not loaded, the field check is skipped and the method returns true.
   */
  public boolean isEnabledLegacyMapping() throws DataException, ServiceException
  {
    boolean fldDisableLegacySupport = SharedObjects.getEnvValueAsBoolean("FldDisableLegacySupport",
      false);
    if (fldDisableLegacySupport)
      return false;
    boolean existsTable = WorkspaceUtils.doesTableExist(m_ws,
      "FolderMigrationLegacyMappings", null);
    if (!existsTable)
      return false;
    DataResultSet docMetaDefinition = SharedObjects.getTable("DocMetaDefinition");
    if (docMetaDefinition != null)
    {
      FieldInfo dNameFieldInfo = new FieldInfo();
      docMetaDefinition.getFieldInfo("dName", dNameFieldInfo);
      List collectionIdRow = docMetaDefinition.findRow(dNameFieldInfo.m_index,
        "xCollectionID", 0, 0);
      if (collectionIdRow == null)
      {
        // Sets the disable flag for the environment, so later calls return false at the first
        // check without reading the tables again.
        SharedObjects.putEnvironmentValue("FldDisableLegacySupport", "1");
        String infoMsg = LocaleUtils.encodeMessage("csFldLegacySupportDisabled", null);
        Report.trace("frameworkfolders", infoMsg, null);
        return false;
      }
    }
    return true;
  }

  public static Object idcVersionInfo(Object object)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 95318 $";
  }
}

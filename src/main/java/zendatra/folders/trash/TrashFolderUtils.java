/*
 * Implements moving folder items into and out of a per-user trash. A trashed item keeps its real
 * row and gains "dummy" rows parented under the user's FLD_TRASH folder, which point back to it
 * through fRealItemGUID. Trashing walks a subtree collecting folder and file GUIDs, expires
 * documents, creates dummy rows and batches the fIsInTrash updates through doMarking, while
 * shortcuts to trashed content are moved aside. Restoring finds a destination from the latest
 * trash history row, reactivates one or all document revisions and restores shortcuts. It then
 * refreshes or deletes the dummy rows, depending on whether any trashed revisions remain. All
 * state is shared through the BaseFolders object: its workspace, its request binder and the task
 * list kept in that binder.
 */
package zendatra.folders.trash;

import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.PathUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.folders.BaseFolders;
import zendatra.folders.FolderCacheUtils;
import zendatra.folders.FolderImplementors;
import zendatra.folders.FolderItem;
import zendatra.folders.FolderItemFactoryUtils;
import zendatra.folders.FoldersServiceUtils;
import zendatra.folders.FoldersSqlUtils;
import zendatra.folders.FoldersUtils;
import zendatra.jdbc.QueryBatchData;
import zendatra.server.Service;
import zendatra.shared.PluginFilters;
import zendatra.util.IdcException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class houses utility methods for the Trash features.
 * All methods are static.
 */
public class TrashFolderUtils
{

    /**
     * Verifies that the given item can be restored from the trash.
     * 
     * @param framework The base folders object
     * @param realItem The item to restore
     * @throws DataException
     * @throws ServiceException
     */
    static public void preRestoreChecks(BaseFolders framework, FolderItem realItem) throws DataException, ServiceException
    {
        // noTrashedRevisions starts true, so only items of type 2 can clear it. For every other
        // type the test below depends on the fIsInTrash flag alone.
        boolean noTrashedRevisions = true;
        // items of type 2 may have trashed revisions even when the item itself is not in trash
        if (realItem.m_type == 2)
        {
            // QTrashedRevisionsCount is run with the item itself as the parameter source and read
            // as one count in column 0. A blank or unparsable value counts as 0. Example: a count
            // of 2 clears noTrashedRevisions, so a file whose own row is not trashed but which has
            // two trashed revisions still passes the next check.
            ResultSet trashedRevisionsCountRset = framework.m_ws.createResultSet("QTrashedRevisionsCount", realItem);
            if (NumberUtils.parseInteger(trashedRevisionsCountRset.getStringValue(0), 0) > 0)
            {
                noTrashedRevisions = false;
            }
        }
        boolean isInTrash = isInTrash(realItem);
        // The item is rejected only when both tests fail: its fIsInTrash flag is false and it has
        // no trashed revision. A trashed item, or a live file with at least one trashed revision,
        // goes on to the shortcut test.
        if (!isInTrash && noTrashedRevisions)
        {
            framework.createServiceException("csFldThisItemIsNotInTheTrash");
        }
        if (realItem.isShortcut())
        {
            // a soft link can't be restored while its target is in trash
            FolderItem targetItem = realItem.getTarget(0);
            if (targetItem != null && isInTrash(targetItem))
            {
                framework.createServiceException("csFldCantRestoreSoftLinksWhenOwnerLinkIsInTrash");
            }
        }
    }

    /**
     * Checks if the given item is in trash
     */
    static public boolean isInTrash(FolderItem item) throws DataException
    {
        boolean isInTrash = false;
        // The flag is read from the item's field map with false as the fallback, so a missing or
        // unrecognised value means the item counts as not trashed.
        String fIsInTrash = item.getFieldValue("fIsInTrash");
        isInTrash = StringUtils.convertToBool(fIsInTrash, false);
        return isInTrash;
    }

    /**
     * Marks items as trashed recursively
     * 
     * @param item The item to mark
     * @param framework The base folders object
     * @param service The folders object
     * @param isInTrash a boolean denoting whether its marked for trash or untrash
     * @throws DataException
     * @throws ServiceException
     */
    static public void markTrashOrUntrashWithExpireOrUnexpire(FolderItem item, BaseFolders framework, Service service, boolean isInTrash, boolean processRoot) throws DataException, ServiceException
    {
        // this goal is to do a batch marking rather than marking each item as it recurses
        // always store as folder-file
        String[] res =
        {
                "", ""
        }; // folders //files
        // res[0] collects comma-terminated folder GUIDs and res[1] file GUIDs for this call only.
        // Each recursion level has its own array and flushes it through doMarking at its end, so
        // one batch runs per visited item, not one for the whole tree.
        boolean isQueryFolder = false;
        String application = item.getFieldValue("fApplication");
        Workspace workspace = framework.m_ws;
        // special logic for Query Folders
        if (application != null && application.startsWith("query"))
        {
            // For a query folder (fApplication starting with "query") the folder itself is still
            // marked, but its children are never walked.
            isQueryFolder = true;
        }
        if (!item.m_isLeaf)
        {
            // processRoot is true only for the caller's top item. Recursive calls pass false
            // because the parent has already put the child's GUID into its own list; otherwise
            // every child would be marked twice.
            if (processRoot)
            {
                res[0] += item.m_id + ",";
            }
            if (!item.isShortcut() && !isQueryFolder)
            {
                // for shortcut don't mark chidren in trash
                // folder
                // recurse down
                List<FolderItem> childrenList = item.retrieveChildren(1);
                for (FolderItem child : childrenList)
                {
                    // Each child's GUID goes into this level's folder or file list by leaf flag.
                    // The child is then recursed so that its own descendants, or for a file its
                    // revision and expiry handling, are processed in its own call.
                    if (!child.m_isLeaf)
                    {
                        res[0] += child.m_id + ",";
                    }
                    else
                    {
                        res[1] += child.m_id + ",";
                    }
                    markTrashOrUntrashWithExpireOrUnexpire(child, framework, service, isInTrash, false);
                }
            }
        }
        else
        {
            // For a file, processRoot decides only whether its GUID is batched here. The per-file
            // work below runs in every case, so files reached by recursion are fully handled in
            // their own call.
            if (processRoot)
            {
                res[1] += item.m_id + ",";
            }
            if (item.isShortcut())
            {
                // nothing to do
            }
            else
            {
                // on restore, untrash the revisions of this item
                String action = service.getBinder().getLocal("action");
                if (action.equals("restore"))
                {
                    // UfldSetRevisionsUntrashed runs before the release-state checks, so on
                    // restore it has already executed by the time one of those checks rejects the
                    // file.
                    workspace.execute("UfldSetRevisionsUntrashed", item);
                }
                // disallow deletion for items that match following conditions:
                // 1) dReleaseState = "D"
                // 2) dReleaseState = "E" or dWorkflowState is set
                String releaseState = item.get("dReleaseState");
                // Release state "D" rejects the file. The message is localised with the item's
                // display name and the state value.
                if ("D".equals(releaseState))
                {
                    String msg = LocaleResources.getString("csFldCanNotDeleteDocumentInReleaseState", framework.m_service, item.m_displayName, releaseState);
                    framework.createServiceException(null, new String[]
                    {
                            msg
                    });
                }
                String workflowState = item.get("dWorkflowState");
                // A file in release state "E", or one whose dWorkflowState is non-blank after
                // trimming, is rejected. skipGenericDialog=1 is put into the request binder before
                // the error is raised.
                if (("E".equals(releaseState)) || (workflowState != null && workflowState.trim().length() > 0))
                {
                    String msg = LocaleResources.getString("csFldCanNotDeleteDocumentInWorkflow", framework.m_service, item.m_displayName);
                    service.getBinder().putLocal("skipGenericDialog", "1");
                    framework.createServiceException(msg);
                }
                // expireUnexpireDocument receives isInTrash, so the same call expires the document
                // when trashing and unexpires it when restoring.
                FoldersServiceUtils.expireUnexpireDocument(item.get("dDocName"), isInTrash, service, false);
                if ("delete".equals(action))
                {
                    // On delete with isInTrash true, all revisions are flagged trashed after the
                    // document has been expired. A delete with isInTrash false does nothing
                    // further here.
                    if (isInTrash)
                    {
                        workspace.execute("UfldSetRevisionsTrashed", item);
                    }
                }
                else
                {
                    // remove the trashed dummy items with the same docname
                    ResultSet rset = workspace.createResultSet("QfldFilesByDocName", item);
                    // use a dataresultset for safety, otherwise if we remove a dummy item from trash we will move the cursor of the first result set
                    DataResultSet dummyItems = new DataResultSet();
                    dummyItems.copy(rset);
                    // loop all results in the result set
                    dummyItems.first();
                    while (dummyItems.isRowPresent())
                    {
                        // Each row is turned into a FolderItem first so that deleteItemSimple gets
                        // the GUID and leaf flag it needs to choose DfldFile.
                        FolderItem dummyItem = FolderItemFactoryUtils.constructFolderItemFromFileInfo(framework, dummyItems);
                        String fRealItemGUID = dummyItems.getStringValueByName("fRealItemGUID");
                        // A row is removed only when fRealItemGUID is non-empty, fIsInTrash is
                        // true and fFileType is not "soft". Example: rows for the real file (no
                        // fRealItemGUID), a trashed dummy and a trashed soft-link dummy lead to
                        // only the middle row being deleted.
                        boolean fIsInTrash = StringUtils.convertToBool(dummyItems.getStringValueByName("fIsInTrash"), false);
                        // null fRealItemGUID means it's not a dummy item
                        // if item has isInTrash == false, it means it's the primary item itself
                        if (fRealItemGUID != null && !fRealItemGUID.isEmpty() && fIsInTrash && !"soft".equalsIgnoreCase(dummyItems.getStringValueByName("fFileType")))
                        {
                            // item is a dummy item whose revision is untrashed, and it's not a soft link, remove it
                            deleteItemSimple(dummyItem, workspace);
                        }
                        dummyItems.next();
                    }
                }
            }
        }
        // batch out all the things
        doMarking(res[0], isInTrash, framework, false);
        // Files get their own batch, apart from folders. For a leaf reached with processRoot
        // false, both lists are empty and neither doMarking call does any work.
        doMarking(res[1], isInTrash, framework, true);
    }

    /**
     * Given a folder or file, this function finds all the shortcuts directed to nodes
     * in the subtree that are not in trash and moves them to the target folder.
     * 
     * @param item The item to operate the search on
     * @param framework The base Framework object
     * @param targetFolder The folder to move the shortcuts into
     * @param sourceFlags
     * @param targetFlags
     * 
     */
    static public void processFolderShortcuts(FolderItem item, BaseFolders framework, FolderItem targetFolder, int sourceFlags, int targetFlags) throws DataException, ServiceException
    {
        // shortcutsList holds only the shortcuts found at this level. Child folders are handled by
        // recursive calls, which move their own shortcuts.
        List<FolderItem> shortcutsList = new ArrayList<FolderItem>();
        // do not search in the source of the given shortcut
        if (!item.isShortcut())
        {
            // its a file or a folder, and first we get the list of all shortcuts to retain
            if (item.m_isLeaf)
            {
                String dDocName = item.get("dDocName");
                // For a file, getFileGUIDs gives a comma-separated list of GUIDs sharing its
                // dDocName. Every GUID except the file's own is loaded with flags 2305 and kept as
                // a shortcut. Example: "G1,G2,G3" for a file whose m_id is G1 yields G2 and G3.
                String fileGUIDs = FoldersUtils.getFileGUIDs(dDocName, framework.m_ws);
                String[] linksGUIDs = fileGUIDs.split(",");
                for (int i = 0; i < linksGUIDs.length; i++)
                {
                    String fileGUID = linksGUIDs[i];
                    if (fileGUID.equals(item.m_id))
                    {
                        continue;
                    }
                    int shortcutFlags = 2305;
                    FolderItem shortcutItem = framework.retrieveItemFromIdentifier("fFileGUID:" + fileGUID, shortcutFlags);
                    shortcutsList.add(shortcutItem);
                }
            }
            else
            {
                DataBinder binder = new DataBinder();
                binder.putLocal("fTargetGUID", item.m_id);
                // For a folder, QfldShortCuts finds rows whose fTargetGUID is this folder. The
                // result is copied into a DataResultSet before walking, so the lookups and
                // task-list writes inside the loop run against a private copy.
                ResultSet rset = framework.m_ws.createResultSet("QfldShortCuts", binder);
                DataResultSet shortcutsForFolder = new DataResultSet();
                shortcutsForFolder.copy(rset);
                if (shortcutsForFolder.getNumRows() != 0)
                {
                    // create tasklist, it will be added to
                    // framework.m_binder
                    DataResultSet taskList = framework.getOrCreateTaskList();
                    int shortcutGUIDIndex = shortcutsForFolder.getFieldInfoIndex("fFolderGUID");
                    String shortcutGUIDList = "";
                    shortcutsForFolder.first();
                    while (shortcutsForFolder.isRowPresent())
                    {
                        // Each shortcut GUID is appended with a trailing comma to the list stored
                        // as shortcutFolderGUIDs. The item is loaded with flags 1280, kept for
                        // moving, and queued as a "move" task.
                        String shortcutGUID = shortcutsForFolder.getStringValue(shortcutGUIDIndex);
                        // saving the folder shortcuts in the framework binder
                        shortcutGUIDList += shortcutGUID + ",";
                        int shortcutFlags = 1280;
                        FolderItem shortcutItem = framework.retrieveItemFromIdentifier("fFolderGUID:" + shortcutGUID, shortcutFlags);
                        shortcutsList.add(shortcutItem);
                        // add the folder shortcuts that need to be edited in the tasklist
                        framework.addToTaskList(taskList, shortcutItem, "move", true, "");
                        shortcutsForFolder.next();
                    }
                    framework.m_binder.putLocal("shortcutFolderGUIDs", shortcutGUIDList);
                }
                boolean isQueryFolder = false;
                String application = item.getFieldValue("fApplication");
                if (application != null && application.startsWith("query"))
                {
                    isQueryFolder = true;
                }
                // A query folder's children are not searched. For other folders each child is
                // processed against the same target folder.
                if (!isQueryFolder)
                {
                    List<FolderItem> childrenList = item.retrieveChildren(1);
                    for (FolderItem child : childrenList)
                    {
                        processFolderShortcuts(child, framework, targetFolder, sourceFlags, targetFlags);
                    }
                }
            }
        }
        // now that we have all shortcuts to retain, we move them to the
        // target folder
        StringBuffer shortcutFiles = new StringBuffer();
        StringBuffer shortcutFolders = new StringBuffer();
        for (FolderItem shortcutItem : shortcutsList)
        {
            boolean isInTrash = TrashFolderUtils.isInTrash(shortcutItem);
            // if its already in trash its already taken care of.
            if (isInTrash == false)
            {
                // fTargetGUID and fFolderName are removed from the shared request binder before
                // every move. Each move therefore starts without those two keys, even when earlier
                // code in the request put them there.
                framework.m_binder.removeLocal("fTargetGUID");
                framework.m_binder.removeLocal("fFolderName");
                shortcutItem.setParent(targetFolder);
                // The parent is set to targetFolder before validation, so
                // validateAndResolveOperation sees the shortcut at its new location. The actual
                // move then goes through the "framework" application's operations with the source
                // and target flags.
                framework.validateAndResolveOperation("move", shortcutItem, sourceFlags, null);
                FolderImplementors implementors = framework.getOrCreateImplementorsForApplication("framework");
                implementors.m_operations.moveItemInto(shortcutItem, targetFolder, sourceFlags, targetFlags);
                if (shortcutItem.m_isLeaf)
                {
                    shortcutFiles.append(shortcutItem.m_id + ",");
                }
                else
                {
                    shortcutFolders.append(shortcutItem.m_id + ",");
                }
                // History is written as "moveToTrash" with targetFolder as the destination. The
                // GUID is then gathered into the file or folder buffer by leaf flag, for marking
                // after the loop.
                FoldersSqlUtils.recordHistory(framework, shortcutItem, targetFolder, "moveToTrash");
            }
        }
        // Moved shortcuts are always marked as in trash, folders and files in separate batches. An
        // empty buffer makes doMarking return at once.
        doMarking(shortcutFolders.toString(), true, framework, false);
        doMarking(shortcutFiles.toString(), true, framework, true);
    }

    /**
     * <p>
     * this function checks whether the passed item has a dummy item present, and if not we create one. When this function exits the item will be ready for WSS/SS operation.
     * <p>
     * 
     * @param item -- the item which we need to check, also the returned original item.
     * @param workspace -- pass the workspace object.
     * @param framework -- pass the framework object
     * @return boolean -- this returns true if new dummy item is created, false otherwise.
     * 
     * @throws DataException
     * @throws ServiceException
     */
    public static boolean checkOrCreateDummyItem(FolderItem item, Workspace workspace, BaseFolders framework) throws DataException, ServiceException
    {
        boolean isCreated = false;
        DataBinder realItemBinder = new DataBinder();
        realItemBinder.putLocal("fRealItemGUID", item.m_id);
        // Files are looked up with QFldFilesByRealItemGUID and folders with
        // QFldFoldersByRealItemGUID, both keyed by the real item's GUID.
        String dummyQuery = item.m_isLeaf ? "QFldFilesByRealItemGUID" : "QFldFoldersByRealItemGUID";
        // map query to user id
        String dUser = framework.m_service.getUserData().m_name;
        // For files, when the current user name is non-empty, the lookup also filters by
        // fLastModifier. createDummyItem stamps that field with the current user, so each user
        // ends up with a separate file dummy, while folders share one per real item.
        if (dUser != null && !dUser.isEmpty() && item.m_isLeaf)
        {
            dummyQuery = "QFldFilesByUserAndRealItemGUID";
            realItemBinder.putLocal("fLastModifier", dUser);
        }
        // Check if the dummy item exists
        ResultSet dummyFolderInfo = workspace.createResultSet(dummyQuery, realItemBinder);
        // When first() finds no row, a dummy is created and the same query is run again and moved
        // to its first row, so construction below reads a row on both paths. isCreated reports
        // which path was taken.
        if (!dummyFolderInfo.first())
        {
            // Create the dummy item
            createDummyItem(item, workspace, framework);
            dummyFolderInfo = workspace.createResultSet(dummyQuery, realItemBinder);
            dummyFolderInfo.first();
            isCreated = true;
        }
        // Build the dummy item from the query result
        FolderItem dummyItem = item.m_isLeaf ? FolderItemFactoryUtils.constructFolderItemFromFileInfo(framework, dummyFolderInfo) : FolderItemFactoryUtils.constructFolderItemFromFolderInfo(framework,
                dummyFolderInfo);
        // For a file, the dummy is pointed at the trashed revision or deleted by
        // handleDummyItemRevisionUpdate. For a folder, only the in-memory dummy's modifier and
        // ODBC-formatted modification time are set; no query in this method stores them.
        if (item.m_isLeaf)
        {
            // update the dummy item to the trashed revision, or delete it if there are no trashed revisions left
            handleDummyItemRevisionUpdate(framework, dummyItem, item);
        }
        else
        {
            Date date = new Date();
            String strDate = LocaleUtils.formatODBC(date);
            dummyItem.setFieldValue("fLastModifier", framework.m_service.getUserData().m_name);
            dummyItem.setFieldValue("fLastModifiedDate", strDate);
        }
        DataResultSet tasklist = framework.getOrCreateTaskList();
        // getTasklistRow is called for the real item with action "move" on the request task list.
        // Its returned row is not used here.
        framework.getTasklistRow(tasklist, item, "move");
        return isCreated;
    }

    /**
     * This method assumes the fields of item part to the DummyItem table will already be populated, and creates a folder item on the WS in the trash folder and sets the fields in the
     * item of item
     * 
     * @param item the original item which we want to create the dummy for, the dummy's part of fields, fRealItemGUID , fIsInTrash, and fParentGUID will be populated
     * @param workspace object passed in by services to interact with DB
     * @param framework passed in by the service which needs to interact with the dummy object
     * 
     * @throws DataException
     * @throws ServiceException
     */
    public static void createDummyItem(FolderItem item, Workspace workspace, BaseFolders framework) throws DataException, ServiceException
    {
        if (SystemUtils.m_verbose)
        {
            Report.trace("frameworkfolders", "Creating dummy item for " + item.m_id, null);
        }
        // create the dummy entry in the items table, and set fIsInTrash and fRealItemGUID in the item table.
        boolean isLeaf = item.m_isLeaf;
        // The three query names are chosen once from the leaf flag: insert the row, then set its
        // fRealItemGUID, then set its fIsInTrash. Each is run with item as the parameter source.
        String insertQuery = isLeaf ? "IfldFile" : "IfldFolder";
        String updateRealItemGUIDQuery = isLeaf ? "UfldDummyFile" : "UfldDummyFolder";
        String updateIsInTrashQuery = isLeaf ? "UfldTrashFile" : "UfldTrashFolder";
        String id = item.m_id;
        // A fresh GUID from StringUtils.createGUIDEx becomes item.m_id while the queries run. The
        // real GUID is kept in id and written as fRealItemGUID.
        String dummyItemGUID = StringUtils.createGUIDEx(32, 0, "");
        item.m_id = dummyItemGUID;
        // replacing the original items GUID, this way the insert does not fail, when we execute the queries
        // for inserting the dummy items.
        String fFileName = item.getFieldValue("fFileName");
        String fFolderName = item.getFieldValue("fFolderName");
        if (isLeaf)
        {
            item.setFieldValue("fFileGUID", item.m_id);
            item.setFieldValue("fFileName", fFileName);
        }
        else
        {
            item.setFieldValue("fFolderGUID", item.m_id);
            item.setFieldValue("fFolderName", fFolderName);
        }
        item.setFieldValue("fRealItemGUID", id);
        item.setFieldValue("fIsInTrash", "1");
        // change application on the item to that of a trash item
        String fApplication = item.getFieldValue("fApplication");
        item.setFieldValue("fApplication", "framework.trash");
        // we also need to change the parent of the item to the trash root folder.
        String fParentGUID = item.getFieldValue("fParentGUID");
        // The parent becomes the current user's trash folder, found through getTrashFolder, so
        // every dummy created here appears in that user's FLD_TRASH folder.
        item.setFieldValue("fParentGUID", getTrashFolder(framework).m_id);
        // make an entry in the WS
        // set it to current user
        item.setFieldValue("fLastModifier", framework.m_service.getUserData().m_name);
        // The insert runs before the two updates. All three take the same swapped fields, so the
        // updates act on the dummy GUID, not on the real item.
        workspace.execute(insertQuery, item);
        workspace.execute(updateRealItemGUIDQuery, item);
        workspace.execute(updateIsInTrashQuery, item);
        // change the value of the item back
        item.setFieldValue("fApplication", fApplication);
        item.setFieldValue("fParentGUID", fParentGUID);
        item.setFieldValue("fIsInTrash", "0");
        item.setFieldValue("fRealItemGUID", "");
        item.m_id = id;
        if (isLeaf)
        {
            item.setFieldValue("fFileGUID", item.m_id);
            item.setFieldValue("fFileName", fFileName);
        }
        else
        {
            item.setFieldValue("fFolderGUID", item.m_id);
            item.setFieldValue("fFolderName", fFolderName);
        }
    }

    /**
     * Marks the revision of the item as trashed, if the item has a revision ID
     * 
     * @param item The file item whose revision will be modified.
     * @param workspace
     * @param framework
     * @throws DataException
     */
    public static void setRevisionExpiredProcessingState(FolderItem item, Workspace workspace, BaseFolders framework) throws DataException
    {
        String dRevisionID = item.getFieldValue("dRevisionID");
        // Only an item with a non-blank dRevisionID is updated. A blank or missing ID makes this
        // method do nothing.
        if (dRevisionID != null && !dRevisionID.trim().isEmpty())
        {
            workspace.execute("UfldSetRevisionTrashed", item);
        }
    }

    /**
     * <p>
     * This method sets the revision ID on the item and updates that revision
     * </p>
     * 
     * @param item The file item whose revision will be modified.
     * @param workspace
     * @param dRevisionID
     * @throws DataException
     */
    public static void setRevisionReleaseState(FolderItem item, Workspace workspace, String dRevisionID) throws DataException
    {
        // The field is set before the query so that UfldSetRevisionUpdate reads the new ID from
        // item. Afterwards, item keeps that dRevisionID.
        item.setFieldValue("dRevisionID", dRevisionID);
        workspace.execute("UfldSetRevisionUpdate", item);
    }

    /**
     * <p>
     * This method unexpires the item's revision and sets the item's processing state to 'Y'
     * </p>
     * 
     * @param item The file item whose revision will be modified
     * @param workspace
     * @param framework
     * @throws DataException
     */
    public static void setRevisionActiveProcessingState(FolderItem item, Workspace workspace, BaseFolders framework) throws DataException
    {
        String dRevisionID = item.getFieldValue("dRevisionID");
        // The same blank check applies. dProcessingState "Y" is set only on the in-memory item,
        // not by a query here.
        if (dRevisionID != null && !dRevisionID.trim().isEmpty())
        {
            workspace.execute("UfldSetRevisionUnexpired", item);
            item.setFieldValue("dProcessingState", "Y");
        }
    }

    /**
     * <p>
     * This method unexpires the revisions of a file and sets the item's processing state to 'Y'.
     * </p>
     * 
     * @param item The file item whose revisions will be modified
     * @param workspace
     * @param framework
     * @throws DataException
     */
    public static void setActiveProcessingState(FolderItem item, Workspace workspace, BaseFolders framework) throws DataException
    {
        // Unlike setRevisionActiveProcessingState, this runs the plural UfldSetRevisionsUnexpired
        // without checking dRevisionID. Processing state "Y" is again set only in memory.
        workspace.execute("UfldSetRevisionsUnexpired", item);
        item.setFieldValue("dProcessingState", "Y");
    }

    /**
     * A simple utility function to retrieve the name of the user trash folder.
     * 
     * @see getTrashFolder call on the utility object for getting the FolderItem equivalent.
     * 
     * @return String guid id of the folder in use for trash.
     */
    public static String getTrashFolderID(String userName)
    {
        // each 'trash' folder has an ID in the form FLD_TRASH:[USER]
        return "FLD_TRASH:" + userName;
    }

    /**
     * Gets the revisions based on the file ID. The expired revisions are put into the binder as REVISIONS.
     * 
     * @return A result set with the revisions of the file, or null if no file ID is given
     */
    public static ResultSet getTrashedRevisions(BaseFolders framework) throws DataException, ServiceException
    {
        DataBinder binder = framework.m_binder;
        // getAllowMissing lets a request without fFileGUID go through. Then no query runs,
        // REVISIONS is not added, and null is returned.
        String fFileGUID = binder.getAllowMissing("fFileGUID");
        ResultSet revisionResultSet = null;
        if (fFileGUID != null)
        {
            // The whole request binder is the parameter source for QrevisionsByFileId.
            revisionResultSet = framework.m_ws.createResultSet("QrevisionsByFileId", binder);
            // Returns ALL revisions of that file. (current and non)
            DataResultSet drset = new DataResultSet();
            drset.copy(revisionResultSet);
            // dDocName is taken from the first row before filtering, since every row shares it. An
            // empty result leaves both dDocName and REVISIONS unset.
            if (drset.first() == true)
            {
                // dDocName is the id for all revisions for a file
                binder.putLocal("dDocName", drset.getStringValueByName("dDocName"));
                // keep only the revisions in the result set that are labeled as expired
                while (drset.isRowPresent())
                {
                    // The cursor advances only on kept rows. After deleteCurrentRow the loop tests
                    // whatever row is now current. Example: statuses RELEASED, EXPIRED, EXPIRED
                    // leave the two expired rows; the comparison ignores case.
                    if (drset.getStringValueByName("dStatus").equalsIgnoreCase("EXPIRED"))
                    {
                        drset.next();
                    }
                    else
                    {
                        drset.deleteCurrentRow();
                    }
                }
                binder.addResultSet("REVISIONS", drset);
            }
        }
        // The returned set is the raw query result with every revision, not the filtered copy.
        // Only the REVISIONS set in the binder holds just the expired ones.
        return revisionResultSet;
    }

    /**
     * This method creates a folder called _shortcuts inside the given source folder.
     * 
     * @param source the folder in which the _shortcuts folder is created.
     * @param framework passed in by the caller, can be any of the folder frameworks
     * 
     * @throws DataException
     * @throws ServiceException
     */
    public static FolderItem createShortcutsFolder(FolderItem source, BaseFolders framework) throws DataException, ServiceException
    {
        if (SystemUtils.m_verbose)
        {
            Report.trace("frameworkfolders", "Creating folder _shortcut inside the folder real item.", null);
        }
        MapParameters params = new MapParameters(new HashMap());
        // The folder gets a fresh GUID, source as its parent, the current user as owner, creator
        // and modifier, and the security group "Personal".
        params.setObject("fFolderGUID", StringUtils.createGUIDEx(32, 0, ""));
        params.setObject("fParentGUID", source.m_id);
        params.setObject("fFolderName", "_shortcuts");
        params.setObject("fOwner", framework.m_service.getUserData().m_name);
        params.setObject("fCreator", framework.m_service.getUserData().m_name);
        params.setObject("fLastModifier", framework.m_service.getUserData().m_name);
        params.setObject("fSecurityGroup", "Personal");
        // mark this folder as in the trash
        params.setObject("fIsInTrash", "1");
        // make an entry into the ws
        FolderItem shortcutsFolder = framework.constructItem(params, 1024);
        // constructItem builds the in-memory item from params with flags 1024. m_doesExist is set
        // by hand because the row is written directly with IfldFolder, and the item is not
        // reloaded afterwards.
        shortcutsFolder.m_doesExist = true;
        framework.m_ws.execute("IfldFolder", shortcutsFolder);
        return shortcutsFolder;
    }

    /**
     * Checks if the item is a user's trash folder or not
     */
    public static boolean isTrashFolder(FolderItem item) throws DataException, ServiceException
    {
        return isTrashFolder(item.m_id);
    }

    /**
     * Checks if the passed ID is for a user's trash folder or not
     */
    public static boolean isTrashFolder(String folderGUID) throws DataException, ServiceException
    {
        // All trash folders will start with FLD_TRASH: followed by the username
        if (folderGUID.startsWith("FLD_TRASH:"))
        {
            // The test is a prefix match, so any GUID starting with FLD_TRASH: counts. Example:
            // FLD_TRASH:user1 and FLD_TRASH:user1:REAL_ITEMS both give true, FLD_ROOT gives false.
            return true;
        }
        return false;
    }

    /**
     * Retrieves the user trash folder.
     */
    public static FolderItem getTrashFolder(BaseFolders framework) throws DataException, ServiceException
    {
        String username = framework.m_service.getUserData().m_name;
        // Example: for the user name user1 the identifier is fFolderGUID:FLD_TRASH:user1, which is
        // getTrashFolderID's result with the fFolderGUID: prefix. Flags 1280 are passed on
        // unchanged.
        String identifier = "fFolderGUID:FLD_TRASH:" + username;
        int flags = 1280;
        return framework.retrieveItemFromIdentifier(identifier, flags);
    }

    /**
     * Gets the realitem folder.
     */
    public static FolderItem getRealItemFolder(BaseFolders framework) throws DataException, ServiceException
    {
        String username = framework.m_service.getUserData().m_name;
        // The real-items folder uses the same prefix with :REAL_ITEMS appended, e.g.
        // fFolderGUID:FLD_TRASH:user1:REAL_ITEMS. isTrashFolder therefore also reports it as a
        // trash folder.
        String identifier = "fFolderGUID:FLD_TRASH:" + username + ":REAL_ITEMS";
        int flags = 1280;
        return framework.retrieveItemFromIdentifier(identifier, flags);
    }

    /**
     * Given a dummy item, returns the real item to which a dummy item is associated.
     * 
     * @param dummyItem from dummyItem we will get the real item
     */
    static public FolderItem getRealItemFromDummyItem(FolderItem dummyItem, BaseFolders framework) throws DataException, ServiceException
    {
        String fRealItemGUID = dummyItem.getFieldValue("fRealItemGUID");
        // A blank or missing fRealItemGUID means the item is not a dummy, and it is returned
        // unchanged at the end.
        if (fRealItemGUID != null && !fRealItemGUID.isEmpty())
        {
            StringBuffer identifier = new StringBuffer();
            // The identifier prefix follows the dummy's leaf flag, e.g. fFileGUID:<real GUID> for
            // a file dummy. The lookup itself uses flags 1.
            if (!dummyItem.m_isLeaf)
            {
                identifier.append("fFolderGUID:");
            }
            else
            {
                identifier.append("fFileGUID:");
            }
            identifier.append(fRealItemGUID);
            int flags = 1;
            // back up field dRevLabel, remove it and restore it if it existed
            String dRevLabel = framework.m_binder.getLocal("dRevLabel");
            framework.m_binder.removeLocal("dRevLabel");
            FolderItem realItem = framework.retrieveItemFromIdentifier(identifier.toString(), flags);
            if (dRevLabel != null)
            {
                framework.m_binder.putLocal("dRevLabel", dRevLabel);
            }
            // Assume that a null realitem means that the dummy item is out of sync, so we will handle it here (without throwing exceptions back to UI)
            // we delete the dummy item.
            if (realItem == null)
            {
                // Only the dummy's own row is removed, through deleteItemSimple. Parent child
                // counts and the folder cache are not adjusted, unlike in deleteDummyItems. null
                // is then returned to the caller.
                deleteItemSimple(dummyItem, framework.m_ws);
                if (SystemUtils.m_verbose)
                {
                    Report.trace("frameworkfolders", "DummyItem " + dummyItem.m_id + " doesn't associate with any realItem. Removed it.", null);
                }
            }
            return realItem;
        }
        return dummyItem;
    }

    /**
     * Gets the revisionID of an item that has the latest trashed revision. This is whatever revision the item was last expired to.
     * 
     * @param workspace For DB queries
     * @param dDocName used to get the dDocName-revision combination
     * @param excludeRevisionID This is to be EXCLUDED from the final result set. A value of -1 gets the latest trashed revision. A value of
     *            something else, (like the latest trashed revision) retrieves the second latest trashed revision (if exists).
     * @return The trashed Revision ID, or null if none is found.
     * @throws DataException
     */
    public static String getTrashedRevisionID(Workspace workspace, String dDocName, String excludeRevisionID) throws DataException
    {
        DataBinder binder = new DataBinder();
        binder.putLocal("dDocName", dDocName);
        // excludeRevisionID is passed as dRevisionID to QTrashedRevisionID. The callers here use
        // "-1" to get the most recent trashed revision.
        binder.putLocal("dRevisionID", excludeRevisionID);
        ResultSet previousRevisionResultSet = workspace.createResultSet("QTrashedRevisionID", binder);
        if (previousRevisionResultSet.isEmpty())
        {
            return null;
        }
        // Only the first row's first column is read, so the query's own ordering decides which
        // revision is returned.
        previousRevisionResultSet.first();
        return previousRevisionResultSet.getStringValue(0);
    }

    /**
     * <p>
     * This method looks for any trashed revisions of the item. If there are any, the dummy items are set to the latest trashed
     * revision (or the active revision for soft links).
     * <p>
     * If there are no trashed revisions left, we delete the dummy items (if the item is not a softlink)
     * 
     * @param framework
     * @param dummyItem retrieved from item
     * @param realItem to restore to
     * @throws DataException
     * @throws ServiceException
     */
    public static void handleDummyItemRevisionUpdate(BaseFolders framework, FolderItem dummyItem, FolderItem realItem) throws DataException, ServiceException
    {
        Workspace workspace = framework.m_ws;
        DataBinder binder = framework.m_binder;
        Service service = framework.m_service;
        String user = service.getUserData().m_name;
        ResultSet trashedRevisionsCountRset = workspace.createResultSet("QTrashedRevisionsCount", realItem);
        // The count query takes the real item, so it counts trashed revisions of the document, not
        // of the dummy. A blank result parses as 0.
        int trashedRevisionsCount = NumberUtils.parseInteger(trashedRevisionsCountRset.getStringValue(0), 0);
        // - no revision left, delete the item with dummy item
        // - soft link then revisions delete will not delete all revisions, do not delete realItem
        if (trashedRevisionsCount == 0 && !"soft".equalsIgnoreCase(realItem.getFieldValue("fFileType")))
        {
            // With zero trashed revisions on a non-soft file, this dummy is deleted, then every
            // dummy of the real item, and a "delete" task for the dummy goes into the binder's
            // TaskList. Example: restoring the last trashed revision of a document removes all its
            // dummies.
            deleteItemSimple(dummyItem, workspace);
            // delete all dummy items in the case of real item delete
            deleteDummyItems(realItem, framework);
            // creating tasklist for dummy item for WSS
            DataResultSet tasklist = (DataResultSet) binder.getResultSet("TaskList");
            framework.addToTaskList(tasklist, dummyItem, "delete", true, "");
        }
        else
        {
            String setRevisionID = "-1";
            String dDocName = realItem.getFieldValue("dDocName");
            String setFileName = realItem.getFieldValue("fFileName");
            if ("soft".equalsIgnoreCase(realItem.getFieldValue("fFileType")))
            {
                // A soft link follows the document's active revision and keeps the real item's
                // file name. Other files follow the latest trashed revision and take that
                // revision's primary file name.
                setRevisionID = FoldersUtils.getActiveRevisionID(workspace, dDocName, "-1");
            }
            else
            {
                setRevisionID = getTrashedRevisionID(workspace, dDocName, "-1");
                // Use the particular filename for the revision
                setFileName = FoldersUtils.getPrimaryFileNameByRevisionID(workspace, realItem.getFieldValue("dDocName"), setRevisionID);
            }
            // getDummyItemsFromItem with a real item is not filtered by user, so every user's
            // dummy for this document is updated the same way.
            List<FolderItem> retrievedDummyItems = getDummyItemsFromItem(realItem, framework);
            for (FolderItem retrievedDummyItem : retrievedDummyItems)
            {
                FoldersUtils.setRevision(framework, retrievedDummyItem, setRevisionID);
                FoldersUtils.setRevisionFileNameEx(framework, retrievedDummyItem, setFileName);
                // fFileName and fPublishedFileName are both taken from the dummy's display name
                // after the revision and file name have been applied.
                // updateTrashedItemRevisionData then stores the dummy.
                retrievedDummyItem.setFieldValue("fFileName", retrievedDummyItem.m_displayName);
                retrievedDummyItem.setFieldValue("fPublishedFileName", retrievedDummyItem.m_displayName);
                FoldersUtils.updateTrashedItemRevisionData(framework, retrievedDummyItem);
            }
        }
    }

    /**
     * Given a real item, retrieves the dummy item associated with it.
     * 
     * @param item the retrieved real item we need to check if there is a dummy item under it.
     * @param framework the framework object that provides the service object & workspace object to query with
     * @return the retrieved dummy item if it exists, otherwise null.
     * @throws DataException
     * @throws ServiceException
     */
    public static FolderItem getDummyItemFromItem(FolderItem item, BaseFolders framework) throws DataException, ServiceException
    {
        if (item == null)
        {
            return null;
        }
        // An item that already carries fRealItemGUID is its own dummy.
        String fRealItemGUID = item.getFieldValue("fRealItemGUID");
        if (fRealItemGUID != null && !fRealItemGUID.isEmpty())
        {
            // Item is already a dummy item, so return the original item
            return item;
        }
        FolderItem dummyItem = null;
        Workspace workspace = framework.m_ws;
        DataBinder binder = new DataBinder();
        binder.putLocal("fRealItemGUID", item.m_id);
        if (item.m_isLeaf)
        {
            // map query to user id
            binder.putLocal("fLastModifier", framework.m_service.getUserData().m_name);
            ResultSet dummyFileInfo = workspace.createResultSet("QFldFilesByUserAndRealItemGUID", binder);
            if (!dummyFileInfo.isEmpty())
            {
                // The item is built from the current row of the result, and m_doesExist is set
                // because the row came from the database. No match leaves the result null.
                dummyItem = FolderItemFactoryUtils.constructFolderItemFromFileInfo(framework, dummyFileInfo);
                dummyItem.m_doesExist = true;
            }
        }
        else
        {
            ResultSet dummyFolderInfo = workspace.createResultSet("QFldFoldersByRealItemGUID", binder);
            if (!dummyFolderInfo.isEmpty())
            {
                dummyItem = FolderItemFactoryUtils.constructFolderItemFromFolderInfo(framework, dummyFolderInfo);
                dummyItem.m_doesExist = true;
            }
        }
        return dummyItem;
    }

    /**
     * Function that has the same functionality as TrashFolderUtils.getDummyItemFromItem(). Because an item might have multiple dummy items, it will return a List
     * 
     * @param item the retrieved real item we need to check if there is a dummy item under it.
     * @param framework the framework object that provides the service object & workspace object to query with
     * @return the retrieved dummy items, an empty list if there are none.
     * @throws DataException
     * @throws ServiceException
     */
    public static List<FolderItem> getDummyItemsFromItem(FolderItem item, BaseFolders framework) throws DataException, ServiceException
    {
        List<FolderItem> dummyItems = new ArrayList<FolderItem>();
        String userTrashFolderID = getTrashFolderID(framework.m_service.getUserData().m_name);
        String fRealItemGUID = item.getFieldValue("fRealItemGUID");
        // A dummy sitting directly in the current user's trash folder is returned alone. A dummy
        // under any other parent falls through, and its fRealItemGUID is used below, so every
        // dummy of the same real item is returned, itself included.
        if (fRealItemGUID != null && !fRealItemGUID.isEmpty())
        {
            String dummyItemParent = item.getFieldValue("fParentGUID");
            if (dummyItemParent.equals(userTrashFolderID))
            {
                dummyItems.add(item);
                return dummyItems;
            }
        }
        String realItemGUID = (fRealItemGUID == null || fRealItemGUID.isEmpty()) ? item.m_id : fRealItemGUID;
        DataBinder binder = new DataBinder();
        binder.putLocal("fRealItemGUID", realItemGUID);
        // Neither query filters by user. Example: a file trashed by two users has two dummy rows,
        // and the list holds both.
        String query = item.m_isLeaf ? "QFldFilesByRealItemGUID" : "QFldFoldersByRealItemGUID";
        ResultSet dummyFileInfo = framework.m_ws.createResultSet(query, binder);
        if (!dummyFileInfo.isEmpty())
        {
            DataResultSet dummyFileInfoDrset = new DataResultSet();
            // The rows are copied so they can be walked while items are built from them. Each
            // constructed item is flagged as existing.
            dummyFileInfoDrset.copy(dummyFileInfo);
            dummyFileInfoDrset.first();
            while (dummyFileInfoDrset.isRowPresent())
            {
                FolderItem dummyItem = null;
                if (item.m_isLeaf)
                {
                    dummyItem = FolderItemFactoryUtils.constructFolderItemFromFileInfo(framework, dummyFileInfoDrset);
                }
                else
                {
                    dummyItem = FolderItemFactoryUtils.constructFolderItemFromFolderInfo(framework, dummyFileInfoDrset);
                }
                dummyItem.m_doesExist = true;
                dummyItems.add(dummyItem);
                dummyFileInfoDrset.next();
            }
        }
        return dummyItems;

    }

    /**
     * <p>
     * This method create all the nodes in the hierarchy and returns you the last folder at the given path.
     * <p>
     * 
     * @throws DataException
     * @throws ServiceException
     */
    static public FolderItem makeParentFolderAtOldPath(String originalPath, BaseFolders framework) throws DataException, ServiceException
    {
        if (SystemUtils.m_verbose)
        {
            Report.trace("frameworkfolders", "Making old path:" + originalPath, null);
        }
        // originalPath must contain a "/". The part before its last slash is the folder path, and
        // the final segment, the item's own name, is dropped. Example: "/Projects/Docs/report.txt"
        // gives "/Projects/Docs", whose segments are walked down from FLD_ROOT.
        int folderPathIndex = originalPath.lastIndexOf("/");
        String folderPath = originalPath.substring(0, folderPathIndex);
        List<String> fullPath = PathUtils.makeListFromPath(folderPath);
        FolderItem folderItem = framework.retrieveItemFromIdentifier("fFolderGUID:FLD_ROOT", 0);
        for (String folder : fullPath)
        {
            FolderItem parent = folderItem;
            // Each segment is looked up under the current parent with flags 65536.
            // framework.m_parentFolder is set to that parent on every step, so it ends on the last
            // parent visited.
            folderItem = parent.retrieveChild(folder, 65536);
            framework.m_parentFolder = parent;
            // A missing or non-existent child is created. The parent's fields whose names start
            // with "f" are copied into the request binder as defaults. The GUID and target keys
            // are then removed and the name and parent set, so the new folder does not take the
            // parent's identity.
            if (folderItem == null || (folderItem != null && folderItem.m_doesExist == false))
            {
                Map<String, String> fields = parent.getAllFieldValuesAsMap();
                for (String fieldName : fields.keySet())
                {
                    if (fieldName.startsWith("f"))
                    {
                        framework.m_binder.putLocal(fieldName, fields.get(fieldName));
                    }
                }
                framework.m_binder.removeLocal("fFolderGUID");
                framework.m_binder.removeLocal("fTargetGUID");
                framework.m_binder.putLocal("fFolderName", folder);
                framework.m_binder.putLocal("fParentGUID", parent.m_id);
                // Owner and metadata are validated against the binder before create, which
                // receives flags 2098176 unchanged. The new item is flagged as existing so the
                // next segment can be looked up beneath it.
                FoldersServiceUtils.validateFolderOwner(framework.m_binder, framework.m_service);
                FoldersServiceUtils.validateCreateFolderMeta(framework.m_ws, framework.m_binder, framework.m_service);
                folderItem = framework.create(parent, 2098176);
                folderItem.m_doesExist = true;
            }
        }
        // These keys are cleared after the walk. Other copied "f" fields stay in the shared
        // binder. An empty segment list returns the FLD_ROOT item itself.
        framework.m_binder.removeLocal("fFolderGUID");
        framework.m_binder.removeLocal("fTargetGUID");
        framework.m_binder.removeLocal("fFolderName");
        framework.m_binder.removeLocal("fParentGUID");
        return folderItem;
    }

    /**
     * This method batches the list of items and updates them to a state bsed on the isInTrash boolean
     * 
     * @param itemsToMark
     * @param isInTrash if true, sets to in trash esls not in trash
     * @param isFilesToMark if true, marks files if false, marks folders, we separate these fields out because related query edit different tables
     * @throws DataException
     * @throws ServiceException
     */
    public static void doMarking(String itemsToMark, boolean isInTrash, BaseFolders framework, boolean isFilesToMark) throws DataException, ServiceException
    {
        // Allow the list to be null or empty
        if (itemsToMark == null || itemsToMark.length() == 0) return;
        if (SystemUtils.m_verbose)
        {
            Report.trace("frameworkfolders", "Marking Items... isFiles?" + isFilesToMark + " GUIDs:" + itemsToMark, null);
        }
        Workspace workspace = framework.m_ws;
        MapParameters params = new MapParameters(new HashMap());
        String fLastModifier = framework.m_service.getUserData().m_name;
        params.setObject("fLastModifier", fLastModifier);
        // Every row gets fIsInTrash "1" or "0" from the flag and fLastModifier set to the current
        // user.
        String fIsInTrash = "0";
        if (isInTrash)
        {
            fIsInTrash = "1";
        }
        params.setObject("fIsInTrash", fIsInTrash);
        // remove a trailing ","
        if (itemsToMark.endsWith(","))
        {
            itemsToMark = itemsToMark.substring(0, itemsToMark.length() - 1);
        }
        List items = StringUtils.makeListFromSequenceSimple(itemsToMark);
        String identifier = "fFolderGUID";
        String query = "UfldTrashFolder";
        if (isFilesToMark)
        {
            identifier = "fFileGUID";
            query = "UfldTrashFile";
        }
        int batchSize = 0;
        FolderItem item = null;
        String itemIdentifier = null;
        for (int i = 0; i < items.size(); i++)
        {
            // Only the GUID key of the shared params changes between addBatch calls. Folders use
            // UfldTrashFolder keyed by fFolderGUID, files UfldTrashFile keyed by fFileGUID.
            params.setObject(identifier, items.get(i));
            workspace.addBatch(query, params);
            batchSize++;
            // need to flush this batch if it reaches size max
            if (batchSize >= QueryBatchData.BATCH_SIZE_MAX)
            {
                workspace.executeBatch();
                batchSize = 0;
            }
            itemIdentifier = identifier + ":" + (String) items.get(i);
            // Each GUID is reloaded with flags 0, so the item may be read before its batch has
            // run. History "moveToTrash" against the user trash folder is written only when
            // marking into trash and the item exists; marking out of trash writes no history here.
            item = framework.retrieveItemFromIdentifier(itemIdentifier, 0);
            if (isInTrash && item != null && item.m_doesExist)
            {
                FoldersSqlUtils.recordHistory(framework, item, getTrashFolder(framework), "moveToTrash");
            }
        }
        // any last batch
        workspace.executeBatch();
    }

    /**
     * Returns true only when the item and every child from retrieveChildren(1) pass
     * hasDeletePermissions with the same flags. Files, shortcuts and query folders are checked on
     * themselves alone. The && stops calling hasDeletePermissions once one check has failed.
     */
    static public boolean hasDeletePermission(FolderItem item, int flags) throws DataException, ServiceException
    {
        // the item and all its direct children need delete permission
        boolean hasPerms = item.hasDeletePermissions(flags);
        boolean isQueryFolder = false;
        String application = item.getFieldValue("fApplication");
        if (application != null && application.startsWith("query"))
        {
            isQueryFolder = true;
        }
        if (!item.m_isLeaf && !item.isShortcut() && !isQueryFolder)
        {
            List<FolderItem> childrenList = item.retrieveChildren(1);
            for (FolderItem child : childrenList)
            {
                hasPerms = hasPerms && child.hasDeletePermissions(flags);
            }
        }
        return hasPerms;
    }

    /**
     * This method finds the destinations to restore for the items. Items without a destination are removed from the binder.
     * 
     * @param service - the associated service object
     * @param binder - the binder containing info of items to restore
     * @param workspace - the workspace object to interact with the database
     * @throws DataException
     * @throws ServiceException
     */
    static public void calculateDestinationFolders(Service service, DataBinder binder, Workspace workspace) throws DataException, ServiceException
    {
        BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);
        // Identifiers come from the binder through FoldersUtils.getItemIdentifiersList. Each is
        // loaded with flags 257 and passed to locateDestinationFolder, which returns null instead
        // of throwing when the item cannot be restored.
        List<String> itemIdentifiersList = FoldersUtils.getItemIdentifiersList(binder);
        IdcStringBuilder newItemIdentifiersList = new IdcStringBuilder();
        IdcStringBuilder destinations = new IdcStringBuilder();
        for (int itemNo = 0; itemNo < itemIdentifiersList.size(); itemNo++)
        {
            String itemID = itemIdentifiersList.get(itemNo);
            int flags = 257;
            FolderItem dummyItem = framework.retrieveItemFromIdentifier(itemID, flags);
            FolderItem target = locateDestinationFolder(dummyItem, framework, workspace, binder);
            // The binder keys are 1-based, so list position itemNo matches "item"+(itemNo+1). The
            // first item may also be given as plain "item", and that key is removed as well.
            if (target == null)
            {
                // no destination for this item
                binder.removeLocal("item" + (itemNo + 1));
                if (itemNo == 0)
                // in case item1 is remove, we need to remove this one too.
                {
                    binder.removeLocal("item");
                }
                continue;
            }
            String idPref = target.m_isLeaf ? "fFileGUID:" : "fFolderGUID:";
            // items and destinations are rebuilt as parallel comma lists holding only restorable
            // items. Example: A, B, C where B has no destination gives items "A,C" and
            // destinations such as "fFolderGUID:X,fFolderGUID:Y".
            if (destinations.length() > 0)
            {
                destinations.append(",");
                newItemIdentifiersList.append(",");
            }
            destinations.append(idPref + target.m_id);
            newItemIdentifiersList.append(itemID);
            binder.removeLocal("item" + (itemNo + 1));
        }
        // Both lists replace any earlier "items" and "destinations" values. They are empty strings
        // when nothing can be restored.
        binder.putLocal("items", newItemIdentifiersList.toString());
        binder.putLocal("destinations", destinations.toString());
    }

    /**
     * This method can return null if it's determined that trashed is not restore-able. This usually means a wrong path will be set, or the parent doesn't exist.
     * 
     * @param item - the item to restore it's destination.
     * @param framework
     * @param workspace - we need this, because we will retrieve a result set to find out position in the hierarchy.
     * @return the targetFolder in which the item will be set to - Otherwise null.
     * @throws DataException
     * @throws ServiceException
     */
    public static FolderItem locateDestinationFolder(FolderItem item, BaseFolders framework, Workspace workspace, DataBinder binder) throws DataException, ServiceException
    {
        // realItem starts as item and is replaced only when item is a dummy, i.e. carries
        // fRealItemGUID.
        FolderItem realItem = item;
        String realItemGUID = item.getFieldValue("fRealItemGUID");
        // create a tasklist to track status to UI
        DataResultSet tasklist = framework.getOrCreateTaskList();
        String dUser = framework.m_service.getUserData().m_name;
        List<String> tasklistRow = null;
        try
        {
            // Check if item is in the read only folder
            if (FoldersUtils.isReadOnlySystemFolder(item.m_id, dUser) || isTrashFolder(item))
            {
                String message = LocaleResources.getString("csFldReadOnlyFolder", framework.m_service, item.m_displayName);
                tasklistRow = framework.addToTaskList(tasklist, item.m_id, "restore", false, message);
                framework.createServiceException(message);
            }
            FolderItem dummyItem = TrashFolderUtils.getDummyItemFromItem(item, framework);
            // A "restore" task row is recorded for an existing dummy, so any later failure in this
            // method can be marked on it in the catch block.
            if (dummyItem != null && dummyItem.m_doesExist)
            {
                // add task for the dummy item to tasklist
                tasklistRow = framework.addToTaskList(tasklist, dummyItem, "restore", false, "");
            }
            if (realItemGUID != null && realItemGUID.length() > 0)
            {
                // if realItemGuid != Null, we are dealing with a dummyItem
                realItem = TrashFolderUtils.getRealItemFromDummyItem(item, framework);
            }
            if (realItem == null)
            {
                String message = LocaleUtils.encodeMessage("csFldUnableToFindRealItem", null, item.m_displayName);
                framework.createServiceException(message);
            }
            if (SystemUtils.m_verbose)
            {
                Report.trace("frameworkfolders", "Finding target folder to restore for item:" + realItem.m_id, null);
            }
            FolderItem destinationFolder = null;
            FolderItem originalParent = null;
            String originalPath = null;
            String originalName = null;
            DataBinder tempBinder = new DataBinder();
            tempBinder.putLocal("fItemGUID", realItem.m_id);
            // QfldLastTrashHistoryById supplies the source parent, item name and recorded path
            // from the first history row of the real item. The parent is loaded with flags 1024.
            // With no history row, originalParent stays null and the restore fails as parent
            // missing.
            ResultSet rset = workspace.createResultSet("QfldLastTrashHistoryById", tempBinder);
            DataResultSet historySet = new DataResultSet();
            historySet.copy(rset);
            if (historySet.first())
            {
                // get most recent item
                String fParentGUID = historySet.getStringValueByName("fSourceParentGUID");
                originalParent = framework.retrieveItemFromIdentifier("fFolderGUID:" + fParentGUID, 1024);
                originalName = historySet.getStringValueByName("fItemName");
                originalPath = historySet.getStringValueByName("fItemPath");
            }
            if (originalParent == null)
            {
                String message = LocaleUtils.encodeMessage("csFldUnableToRestoreItemsParentMissing", null, item.m_displayName);
                binder.putLocal("skipGenericDialog", "1");
                framework.createServiceException(message);
            }
            String originalParentPath = originalParent.getPath();
            StringBuffer pathUnderParent = new StringBuffer();
            pathUnderParent.append(originalParentPath);
            // Example: parent path "/A" and name "f" give "/A/f". Parent path "/" already ends
            // with a slash and gives "/f".
            if (!originalParentPath.endsWith("/"))
            {
                pathUnderParent.append("/");
            }
            pathUnderParent.append(originalName);
            boolean parentInTrash = TrashFolderUtils.isInTrash(originalParent);
            String optionOnMoved = binder.getLocal("RestoreOptionOnMoved");
            boolean destinationDoesNotExist = false;
            if (SystemUtils.m_verbose)
            {
                Report.trace("frameworkfolders", "RestoreOptionOnMoved is set to " + optionOnMoved, null);
            }
            // A parent in trash fails. If the rebuilt path equals the recorded one, ignoring case,
            // or the option is NewLocationOnMoved, the original parent is used. OldLocationOnMoved
            // rebuilds the recorded folder path. UsersHomeOnMoved uses an existing personal
            // folder. Anything else fails. Example: recorded "/A/f" with the parent now at "/B"
            // gives "/B/f", so the option decides.
            if (parentInTrash)
            {
                String message = LocaleUtils.encodeMessage("csFldUnableToRestoreItemWhenParentIsInTrash", null, item.m_displayName);
                framework.createServiceException(message);
            }
            else if (pathUnderParent.toString().equalsIgnoreCase(originalPath) || "NewLocationOnMoved".equalsIgnoreCase(optionOnMoved))
            {
                destinationFolder = originalParent;
            }
            else if ("OldLocationOnMoved".equalsIgnoreCase(optionOnMoved))
            {
                destinationFolder = makeParentFolderAtOldPath(originalPath, framework);
            }
            else if ("UsersHomeOnMoved".equalsIgnoreCase(optionOnMoved))
            {
                if (dUser != null && !dUser.isEmpty())
                {
                    destinationFolder = FoldersUtils.getUsersPersonalFolder(framework, dUser);
                    if (destinationFolder == null || !(destinationFolder.m_doesExist))
                    {
                        destinationDoesNotExist = true;
                    }
                }
                else
                {
                    destinationDoesNotExist = true;
                }
            }
            else
            {
                destinationDoesNotExist = true;
            }
            if (destinationDoesNotExist)
            {
                String message = LocaleUtils.encodeMessage("csFldUnableToRestoreItemWhenParentHasMoved", null, item.m_displayName);
                framework.createServiceException(message);
            }
            // Restore the original name
            if (realItem.m_isLeaf)
            {
                // The name from the history row replaces the current name only on the in-memory
                // realItem. Files set both fFileName and fPublishedFileName.
                realItem.setFieldValue("fFileName", originalName);
                realItem.setFieldValue("fPublishedFileName", originalName);
            }
            else
            {
                realItem.setFieldValue("fFolderName", originalName);
            }
            return destinationFolder;
        } catch (IdcException ie)
        {
            // Any IdcException thrown inside the try is caught here. The recorded task row, if
            // any, is marked failed, and null is returned. A failure before any row exists leaves
            // no task mark.
            if (tasklistRow != null && !tasklistRow.isEmpty())
                framework.markFailedTask(tasklistRow, ie, false);
        }
        return null;
    }

    /**
     * 
     * @param shortcutItem the shortcut item which we restore
     * @param framework (in. out) the framework object is needed to help with basic path determination, and the item will get added to the tasklist as a side effect
     * @param workspace (in) the workspace object is just to help find the queries to get rsets.
     * @param binder
     * @return true if shortcut is restored. False if it is not restorable, in which case it is deleted.
     * @throws DataException
     * @throws ServiceException
     */
    public static boolean restoreShortcut(FolderItem shortcutItem, BaseFolders framework, Workspace workspace, DataBinder binder) throws DataException, ServiceException
    {
        // These flags are used both for validating the move and as the move's source flags.
        int flags = 67108864;
        FolderItem destinationFolder;
        try
        {
            // IsYieldException is set only while locateDestinationFolder runs, and the finally
            // block removes it whether or not that call throws.
            binder.putLocal("IsYieldException", "1");
            destinationFolder = locateDestinationFolder(shortcutItem, framework, workspace, binder);
        } catch (ServiceException e)
        {
            // A ServiceException escaping the lookup means the shortcut cannot be placed, so its
            // row is deleted and false is returned.
            deleteItemSimple(shortcutItem, workspace);
            return false;
        } finally
        {
            binder.removeLocal("IsYieldException");
        }
        if (destinationFolder == null)
        {
            // A null destination means the failure was absorbed inside locateDestinationFolder.
            // Any status keys it left in the binder are cleared before the shortcut's row is
            // deleted.
            binder.removeLocal("StatusCode");
            binder.removeLocal("StatusMessage");
            binder.removeLocal("StatusMessageKey");
            deleteItemSimple(shortcutItem, workspace);
            return false;
        }
        // Mark the shortcut as existed, otherwise the following move will fail
        shortcutItem.m_doesExist = true;
        shortcutItem.setParent(destinationFolder);
        framework.validateAndResolveOperation("move", shortcutItem, flags, null);
        // move the item out of the trash.
        destinationFolder.m_implementors.m_operations.moveItemInto(shortcutItem, destinationFolder, flags, 0);
        FoldersSqlUtils.recordHistory(framework, shortcutItem, destinationFolder, "restore");
        return true;
    }

    /**
     * Deletes an item's WS given a workspace object for the database operation
     * 
     * @param item The item to delete
     * @param workspace The workspace object to execute the SQL query with
     * @throws DataException
     */
    public static void deleteItemSimple(FolderItem item, Workspace workspace) throws DataException
    {
        String query = item.m_isLeaf ? "DfldFile" : "DfldFolder";
        MapParameters map = new MapParameters(new HashMap());
        // Both GUID keys get the item's id, so one parameter map serves DfldFile and DfldFolder.
        // Only this row is deleted; child counts, cache entries and children are not touched here.
        map.setObject("fFolderGUID", item.m_id);
        map.setObject("fFileGUID", item.m_id);
        workspace.execute(query, map);
    }

    /**
     * Gets the shortcuts of the query folder item. Shortcuts that have dummy items are not included in the list.
     * 
     * @param queryFolderItem
     * @param workspace
     * @param framework
     * @return A list of query folder's shortcuts
     * @throws DataException
     * @throws ServiceException
     */
    static public List<FolderItem> getShortcutsToQueryFolder(FolderItem queryFolderItem, Workspace workspace, BaseFolders framework) throws DataException, ServiceException
    {
        List<FolderItem> shortcutList = new ArrayList<FolderItem>();
        DataBinder binder = new DataBinder();
        binder.putLocal("fTargetGUID", queryFolderItem.m_id);
        ResultSet rset = workspace.createResultSet("QfldShortCuts", binder);
        DataResultSet shortcutsForFolder = new DataResultSet();
        shortcutsForFolder.copy(rset);
        if (shortcutsForFolder.getNumRows() != 0)
        {
            int shortcutGUIDIndex = shortcutsForFolder.getFieldInfoIndex("fFolderGUID");
            shortcutsForFolder.first();
            while (shortcutsForFolder.isRowPresent())
            {
                String shortcutGUID = shortcutsForFolder.getStringValue(shortcutGUIDIndex);
                int shortcutFlags = 1280;
                // Each shortcut row is loaded with flags 1280 and kept only when hasDummyItem is
                // false, i.e. it is neither a dummy itself nor the real item of any dummy.
                FolderItem shortcutItem = framework.retrieveItemFromIdentifier("fFolderGUID:" + shortcutGUID, shortcutFlags);
                boolean hasDummyItem = hasDummyItem(shortcutItem, workspace);
                if (!hasDummyItem)
                {
                    shortcutList.add(shortcutItem);
                }
                shortcutsForFolder.next();
            }
        }
        return shortcutList;
    }

    /**
     * Checks if shortcutItem has dummy items
     * 
     * @throws DataException
     */
    public static boolean hasDummyItem(FolderItem shortcutItem, Workspace workspace) throws DataException
    {
        // check if shortcutItem is itself a dummy item
        if (shortcutItem != null && shortcutItem.m_doesExist)
        {
            // An existing item that carries fRealItemGUID is itself a dummy and counts as having
            // one. Otherwise, the count query keyed by its GUID decides, and a blank count parses
            // as 0, giving false.
            String realItemGUID = shortcutItem.getFieldValue("fRealItemGUID");
            if (realItemGUID != null && !realItemGUID.isEmpty())
            {
                return true;
            }
        }
        String query = shortcutItem.m_isLeaf ? "QFldFilesCountByRealItemGUID" : "QFldFoldersCountByRealItemGUID";
        MapParameters map = new MapParameters(new HashMap());
        map.setObject("fRealItemGUID", shortcutItem.m_id);
        ResultSet rset = workspace.createResultSet(query, map);
        int count = NumberUtils.parseInteger(rset.getStringValue(0), 0);
        if (count == 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Deletes all dummy items based on the given real item
     * 
     * @param item the real item of the dummy items
     * @throws DataException
     */
    public static void deleteDummyItems(FolderItem item, BaseFolders framework) throws DataException
    {
        Workspace workspace = framework.m_ws;
        String deleteQuery = item.m_isLeaf ? "DfldDummyFiles" : "DfldDummyFolders";
        MapParameters map = new MapParameters(new HashMap());
        map.setObject("fRealItemGUID", item.m_id);
        String selectQuery = item.m_isLeaf ? "QFldFilesByRealItemGUID" : "QFldFoldersByRealItemGUID";
        // The delete query is keyed only by fRealItemGUID, so one statement removes every dummy
        // the select listed. It runs after the counts and cache are adjusted, and only when at
        // least one row was found.
        ResultSet dummyItems = workspace.createResultSet(selectQuery, map);
        DataResultSet dummyItemsDrset = new DataResultSet();
        dummyItemsDrset.copy(dummyItems);
        // For each dummyItem found
        dummyItemsDrset.first();
        while (dummyItemsDrset.isRowPresent())
        {
            // For each dummy, its parent's child count drops by one folder or one file, by leaf
            // flag. Example: two file dummies in the user's trash record (0, -1) twice. Folder
            // dummies are also dropped from the folder cache.
            String fItemGUID = dummyItemsDrset.getStringValueByName(item.m_isLeaf ? "fFileGUID" : "fFolderGUID");
            String fParentGUID = dummyItemsDrset.getStringValueByName("fParentGUID");
            // update child counts of parent items
            int childFoldersCountChange = !item.m_isLeaf ? -1 : 0;
            int childFilesCountChange = item.m_isLeaf ? -1 : 0;
            FoldersSqlUtils.recordChildCountsChange(framework, fParentGUID, childFoldersCountChange, childFilesCountChange);
            // remove from cache
            if (!item.m_isLeaf)
                FolderCacheUtils.invalidateCachedFolder(fItemGUID);
            // next dummy item
            dummyItemsDrset.next();
        }
        // if dummy items exist, delete them
        if (dummyItemsDrset.getNumRows() > 0)
            workspace.execute(deleteQuery, map);
    }

    /**
     * <p>
     * Check if a revision item needs to be trashed, (if its not the last one of that document)
     * </p>
     * 
     * @param framework
     * @param binder
     * @param item
     * @return boolean True for revision to be trashed, false otherwise
     * @throws DataException
     * @throws ServiceException
     */
    public static boolean isRevisionTrashing(BaseFolders framework, DataBinder binder, FolderItem item) throws DataException, ServiceException
    {
        if (item == null || !item.m_isLeaf)
        {
            return false;
        }
        boolean isRevisionDeletion = false;
        Workspace workspace = framework.m_ws;
        // REVISION DELETION
        String dDocName = item.getFieldValue("dDocName");
        // dDocName is put into the caller's binder because the label and revision queries below
        // read their parameters from it.
        binder.putLocal("dDocName", dDocName);
        String dRevLabel = binder.getLocal("dRevLabel");
        String fTrashRevID = binder.getLocal("dRevisionID");
        // if there is no dRevisionID but there is a dRevLabel
        // map the revision label to a revision ID
        if ((dRevLabel != null && !dRevLabel.trim().isEmpty()) && (fTrashRevID == null || fTrashRevID.trim().isEmpty()))
        {
            // A revision label is turned into an ID only when no dRevisionID was given, and the ID
            // found is written back to the binder. An unknown label leaves fTrashRevID empty, and
            // the method returns false.
            ResultSet revisionIdResultSet = framework.m_ws.createResultSet("QRevisionIDFromRevLabel", binder);
            if (!revisionIdResultSet.isEmpty())
            {
                revisionIdResultSet.first();
                fTrashRevID = revisionIdResultSet.getStringValue(0);
                binder.putLocal("dRevisionID", fTrashRevID);
            }
        }
        if (fTrashRevID != null && !fTrashRevID.trim().isEmpty())
        {
            String[] revList = FoldersUtils.getRevisionIDs(dDocName, workspace).split(",");
            String latestRevisionID = FoldersUtils.getLatestRevisionID(workspace, dDocName);
            // When the requested revision is the document's latest, the method returns false, and
            // neither binder nor item is changed by this branch.
            if (fTrashRevID.equals(latestRevisionID))
            {
                // if the revision to be deleted is the latest revision, no need to mark revision
            }
            else
            {
                // test before whether there is a revision with ID fTrashRevID
                ResultSet revisionResultSet = workspace.createResultSet("QtestForActivedRevisionID", binder);
                // An older revision must still be found active by QtestForActivedRevisionID.
                // Otherwise it is reported as already in trash, with the item GUID.
                if (revisionResultSet.isEmpty())
                {
                    framework.createServiceException("csFldRevisionIsAlreadyInTrash", new String[]
                    {
                        item.m_id
                    });
                }
                // trashing a non-latest revision (and there is more than 1 revision)
                if (revList.length > 1)
                {
                    // Example: revisions 3, 5, 8 with latest 8. Asking for 5 returns true and sets
                    // item's dRevisionID and dPublishedRevisionID to 5. Asking for 8 returns
                    // false. A document with a single revision never returns true.
                    isRevisionDeletion = true;
                    // override the dRevisionID and dPublishedRevision ID with trashed
                    // ID from label
                    item.setFieldValue("dRevisionID", fTrashRevID);
                    item.setFieldValue("dPublishedRevisionID", fTrashRevID);
                }
            }
        }
        return isRevisionDeletion;
    }

    /**
     * For revision trash, we need to expire whichever revision the user asks to delete and mimick a file update with the next available revision that's still active.
     * 
     * @param framework
     * @param item
     * @throws DataException
     * @throws ServiceException
     */
    public static void trashRevision(BaseFolders framework, FolderItem item) throws DataException, ServiceException
    {
        Workspace workspace = framework.m_ws;
        DataBinder binder = framework.m_binder;
        // set the revision to trash
        String dRevisionID = item.getFieldValue("dRevisionID");
        String dDocName = item.getFieldValue("dDocName");
        binder.putLocal("dDocName", dDocName);
        binder.putLocal("dRevisionID", dRevisionID);
        // dDocName and dRevisionID are copied from item into the request binder, so
        // QtestForActivedRevisionID checks this exact revision. A revision no longer active is
        // reported.
        ResultSet revisionResultSet = workspace.createResultSet("QtestForActivedRevisionID", binder);
        if (revisionResultSet.isEmpty())
        {
            framework.createServiceException("csFldRevisionIsAlreadyInTrash", new String[]
            {
                item.m_id
            });
        }
        // Order: the revision is expired first. Next a dummy is ensured, which for a file points
        // at the latest trashed revision. Then the item moves to the newest active revision other
        // than the trashed one. If none is found, the item keeps its fields.
        setRevisionExpiredProcessingState(item, workspace, framework);
        TrashFolderUtils.checkOrCreateDummyItem(item, workspace, framework);
        // get next latest active revision
        String previousRevisionID = FoldersUtils.getActiveRevisionID(workspace, dDocName, dRevisionID);
        if (previousRevisionID != null && previousRevisionID.length() > 0)
        {
            // switch revision to this previous (latest non-trashed) revision
            FoldersUtils.setRevision(framework, item, previousRevisionID);
            FoldersUtils.setRevisionFileName(framework, item, previousRevisionID);
            // update item table to learn about new revision
            FoldersUtils.updateItemRevisionData(framework, item);
        }
        DataResultSet tasklist = (DataResultSet) binder.getResultSet("TaskList");
        // The item's "move" task is looked up in the binder's TaskList and marked resolved with
        // code 6 and no exception.
        List<String> task = framework.getTasklistRow(tasklist, item, "move");
        framework.markResolvedTask(task, null, 6);
    }

    /**
     * Is a revision restore?
     * 
     * @param framework
     * @param binder
     * @param item the item to restore
     * @throws DataException
     * @throws ServiceException
     */
    public static boolean isRevisionRestore(BaseFolders framework, DataBinder binder, FolderItem item) throws DataException, ServiceException
    {
        // Folders and soft links never take the single-revision path and return false.
        if (item == null || !item.m_isLeaf || "soft".equalsIgnoreCase(item.getFieldValue("fFileType")))
        {
            return false;
        }
        // see if the binder holds a dRevLabel or dRevisionID, otherwise, restore all
        String dRevLabel = binder.getLocal("dRevLabel");
        String dRevisionID = binder.getLocal("dRevisionID");
        // FOR SINGLE REVISION RESTORE
        binder.putLocal("dDocName", item.getFieldValue("dDocName"));
        // if there is no dRevisionID but there is a dRevLabel
        // map the revision label to a revision ID
        if ((dRevLabel != null && !dRevLabel.trim().isEmpty()) && (dRevisionID == null || dRevisionID.trim().isEmpty()))
        {
            // As in isRevisionTrashing, a label is mapped to an ID only when no ID was given, and
            // the result is written to the binder.
            ResultSet revisionIdResultSet = framework.m_ws.createResultSet("QRevisionIDFromRevLabel", binder);
            if (!revisionIdResultSet.isEmpty())
            {
                revisionIdResultSet.first();
                dRevisionID = revisionIdResultSet.getStringValue(0);
                binder.putLocal("dRevisionID", dRevisionID);
            }
        }
        // Without any ID the whole document is to be restored, which the caller learns from false.
        if (dRevisionID == null || dRevisionID.trim().isEmpty())
        {
            // FOR ALL RESTORE
            return false;
        }
        ResultSet revisionResultSet = framework.m_ws.createResultSet("QtestForActivedRevisionID", binder);
        // test that the revision is not active
        if (!revisionResultSet.isEmpty())
        {
            framework.createServiceException("csFldRevisionIsNotInTrash", new String[]
            {
                item.m_id
            });
        }
        return true;
    }

    /**
     * <p>
     * Restores a given revision
     * </p>
     * 
     * @param framework
     * @param dummyItem item to restore
     * @param item
     * @param destination location to restore to
     * @param dRevisionID the revision ID to be restored
     * @throws DataException
     * @throws ServiceException
     */
    public static void restoreRevision(BaseFolders framework, FolderItem dummyItem, FolderItem item, FolderItem destination, String dRevisionID) throws DataException, ServiceException
    {
        Workspace workspace = framework.m_ws;
        Service service = framework.m_service;
        DataBinder binder = framework.m_binder;
        // A blank ID hands off to restoreAllRevisions. The shortcut, marking, history, filter and
        // dummy steps after the branch run in both cases.
        if (dRevisionID == null || dRevisionID.trim().isEmpty())
        {
            // no revision ID to restore, which leads to all revision restore
            restoreAllRevisions(framework, item);
        }
        else
        {
            // restore just the given revision
            setRevisionActiveProcessingState(dummyItem, workspace, framework);
            int dRestoreRevisionID = NumberUtils.parseInteger(dummyItem.getFieldValue("dRevisionID"), -1);
            String dDocName = item.getFieldValue("dDocName");
            // check if the restore is for an old version of the item
            String dActiveRevisionIDStr = FoldersUtils.getActiveRevisionID(workspace, dDocName, Integer.toString(dRestoreRevisionID));
            int dActiveRevisionID = NumberUtils.parseInteger(dActiveRevisionIDStr, -1);
            // Example: restoring 7 while 5 is active gives 5 < 7, so revision 5 gets
            // UfldSetRevisionUpdate and the item switches to 7, is validated and is stored.
            // Restoring 7 while 9 is active only updates revision 7, and the item stays on 9. No
            // active revision parses as -1, so the item switches and the first update is skipped.
            if (dActiveRevisionID < dRestoreRevisionID)
            {
                if (dActiveRevisionIDStr != null && !dActiveRevisionIDStr.trim().isEmpty())
                {
                    setRevisionReleaseState(item, workspace, dActiveRevisionIDStr);
                }
                FoldersUtils.setRevision(framework, item, Integer.toString(dRestoreRevisionID));
                FoldersUtils.setRevisionFileName(framework, item, Integer.toString(dRestoreRevisionID));
                framework.validateAndResolveOperation("restoreRevision", item, 1140850688, null);
                FoldersUtils.updateItemRevisionData(framework, item);
            }
            else
            {
                setRevisionReleaseState(item, workspace, Integer.toString(dRestoreRevisionID));
            }
        }
        // restore softlinks of the file items if shortcuts in trash have not been restored
        restoreFileShortcuts(framework, item);
        // The file is marked out of trash, and history is written for both the dummy and the real
        // item. item is cached as "folderItem" and isRestoreRevision=1 is set before the
        // fldPostRestoreRevision filter runs, so filters can read both.
        doMarking(item.m_id, false, framework, true);
        FoldersSqlUtils.recordHistory(framework, dummyItem, destination, "restoreRevision");
        FoldersSqlUtils.recordHistory(framework, item, destination, "restoreRevision");
        // in order for filters to access the item, add cached object folderItem
        service.setCachedObject("folderItem", item);
        binder.putLocal("isRestoreRevision", "1");
        PluginFilters.filter("fldPostRestoreRevision", workspace, binder, service);
        // The dummy update comes after the restore, so the trashed-revision count no longer
        // includes the restored revision. With none left, all dummies are deleted.
        handleDummyItemRevisionUpdate(framework, dummyItem, item);
        DataResultSet tasklist = (DataResultSet) binder.getResultSet("TaskList");
        List<String> task = framework.getTasklistRow(tasklist, item, "move");
        framework.markResolvedTask(task, null, 6);
        return;
    }

    /**
     * <p>
     * Restores all revisions of a document (so the latest active revision will be restored and will be set to the file)
     * </p>
     * 
     * @param framework
     * @param item item to restore
     * @throws DataException
     * @throws ServiceException
     */
    public static void restoreAllRevisions(BaseFolders framework, FolderItem item) throws DataException, ServiceException
    {
        Workspace workspace = framework.m_ws;
        // All revisions are unexpired first, so getActiveRevisionID with "-1" picks the newest.
        // That revision and its file name are set on the item before validation and storing.
        setActiveProcessingState(item, workspace, framework);
        // set the item to the latest active revisionID
        String dDocName = item.getFieldValue("dDocName");
        String dLatestRevisionIDStr = FoldersUtils.getActiveRevisionID(workspace, dDocName, "-1");
        FoldersUtils.setRevision(framework, item, dLatestRevisionIDStr);
        FoldersUtils.setRevisionFileName(framework, item, dLatestRevisionIDStr);
        framework.validateAndResolveOperation("restoreAllRevisions", item, 1140850688, null);
        FoldersUtils.updateItemRevisionData(framework, item);
        return;
    }

    /**
     * <p>
     * Restores file softlinks if shortcuts in trash of the file have not been restored
     * </p>
     * 
     * @param framework
     * @param item item to restore
     * @throws DataException
     * @throws ServiceException
     */
    public static void restoreFileShortcuts(BaseFolders framework, FolderItem item) throws DataException, ServiceException
    {
        Workspace workspace = framework.m_ws;
        // The method returns at once when item.hasShortcuts reports none for the workspace.
        if (!item.hasShortcuts(workspace))
        {
            return;
        }
        String shortcutIdsStr = "";
        DataBinder binder = framework.m_binder;
        // Finding shortcuts
        String dDocName = item.get("dDocName");
        String fileGUIDs = FoldersUtils.getFileGUIDs(dDocName, workspace);
        String[] linksGUIDs = fileGUIDs.split(",");
        for (int i = 0; i < linksGUIDs.length; i++)
        {
            String fileGUID = linksGUIDs[i];
            // Every GUID sharing the dDocName is loaded with flags 1. Only shortcuts that are in
            // trash and have no dummy are restored; those with a dummy stay in trash.
            FolderItem shortcutItem = framework.retrieveItemFromIdentifier("fFileGUID:" + fileGUID, 1);
            if (shortcutItem.isShortcut())
            {
                boolean isInTrash = TrashFolderUtils.isInTrash(shortcutItem);
                boolean hasDummyItem = hasDummyItem(shortcutItem, workspace);
                if (isInTrash && !hasDummyItem)
                {
                    boolean hasRestored = restoreShortcut(shortcutItem, framework, workspace, binder);
                    if (hasRestored)
                    {
                        // Only shortcuts that restoreShortcut actually moved are collected, then
                        // marked out of trash in one file batch. Those it could not place were
                        // deleted by it.
                        shortcutIdsStr += shortcutItem.m_id + ",";
                    }
                }
            }
        }
        doMarking(shortcutIdsStr, false, framework, true);
    }

    /**
     * <p>
     * Obtains a list of destination identifiers from the DataBinder
     * </p>
     * 
     * @throws DataException
     */
    public static List<String> getDestinationIdentifiersList(DataBinder binder) throws DataException
    {
        // get destination identifiers list from binder
        List<String> destinationIdentifiersList = FoldersUtils.getIdentifiersList(binder, "destination", false);
        return destinationIdentifiersList;
    }

    public static Object idcVersionInfo(Object arg)
    {
        // Returns a fixed release-information string. The argument is ignored.
        return "releaseInfo=dev,releaseRevision=$Rev: 172864 $";
    }
} // end class TrashFolderUtils

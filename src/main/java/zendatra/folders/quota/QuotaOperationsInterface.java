/*
 * Declares the quota operations that the folders framework calls to size items, set and check
 * quotas, keep allocator links and update stored folder sizes. init must be called with the
 * framework before any other method, since the other methods use its workspace and request. The
 * flags argument passes backend flags through; the trash bit changes which revision is sized.
 */
package zendatra.folders.quota;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.folders.BaseFolders;
import zendatra.folders.FolderItem;

import java.util.Map;

/**
 * The methods work together: sizes from getDocSize and the increment methods feed checkQuota and
 * history rows, and processHistory or syncFolderSizes turn those into stored folder sizes.
 */
public interface QuotaOperationsInterface {

    /**
     * Version string exposed as an interface constant.
     */
    String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 98768 $";

    /**
     * Supplies the framework whose workspace, binder and service the other methods use.
     */
    public void init(BaseFolders baseFolders);
    /**
     * Returns the size of input folderItem.
     *
     * @param item folder/document item for getting size
     * @return size of folder
     * @exception DataException, ServiceException
     */
    public long getItemSize(FolderItem item, int flags) throws DataException, ServiceException;

    /**
     * Returns the stored file size of the document's latest revision, or 0 when no revision or
     * size is found; the trash flag changes which revision counts as latest.
     */
    public long getDocSize(String dDocName, String revId, int flags) throws DataException, ServiceException;
    /**
     * Sets the quota on the folder
     *
     * @param quota Size to set in bytes
     */
    public void setQuota(FolderItem folderItem, long quota, int flags) throws DataException, ServiceException;

    /**
     * Rebuild the Quota Path.
     *
     * @param source folder item that is being moved or created
     * @param target folder the item is being moved or created in
     * @param action either create or move
     */
    public void rebuildQuotaPath(FolderItem source, FolderItem target, String action, int flags) throws DataException, ServiceException;

    /**
     * Check Quota Management based on sizeIncrement and fAllocatedFolderSize field.
     *
     * @param sizeIncrement for the item to add if it is a document
     * @param source item that is being moved or created
     * @param target item that is being moved or created in
     * @param action either create or move
     */
    public void checkQuota(long sizeIncrement, FolderItem source, FolderItem target, String action, int flags) throws DataException, ServiceException;

    /**
     * Get the sizeIncrement when a new revision
     * is being added to a document by getting
     * the sizes difference between the new revision and the current one.
     *
     * @param dDocName the name of the current document
     * @param oldRevNumber the revision number of the current document
     * @param newRevSize the total size of the content items of the new revision being added
     * @param flags any backend flags for trash
     * @return differences between the current revision and the newer one
     */
    public long getDocSizeIncrementOnNewRevision(String dDocName, String oldRevNumber, long newRevSize, int flags)
        throws DataException, ServiceException;

    /**
     * Get the size increment when a revision is deleted.
     *
     * @param dDocName the name of the document
     * @param revIdToDelete the revision which will be deleted
     * @return the sizeIncrement of the deleted revisions.
     */
    public long getDocSizeIncrementOnDeleteRevision(String dDocName, String revIdToDelete, int flags)
        throws DataException, ServiceException;

    // Update quota sizes per each folder
    public Map<String, Long> processHistory(DataResultSet historySet, int flags) throws DataException, ServiceException;

    /**
     * Update Quota to Determine Actual Size of the folders
     *
     */
    public void syncFolderSizes(int flags) throws DataException, ServiceException;
}

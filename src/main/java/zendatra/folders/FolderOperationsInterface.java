/*
 * Declares the operations an application supplies for changing folder items: creating, updating,
 * deleting, copying and moving items, propagating folder metadata, validating them and resolving
 * conflicts. FolderImplementors creates one implementation per application and calls init with the
 * framework before any other method. Every method takes an int flags argument, and the methods
 * that act on two items take a second flags value for the other item.
 */
package zendatra.folders;

import zendatra.common.ServiceException;
import zendatra.data.DataException;

public abstract interface FolderOperationsInterface 
{
    public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 97062 $";

    public abstract void init(final BaseFolders framework) throws DataException, ServiceException;
    
    public abstract void applyInhibitPropagationToItem(final FolderItem item, final int flags) throws DataException, ServiceException;
    
    /**
     * Copy and move each come in two forms taking the same pair of items; copyItemInto and
     * moveItemFrom return a FolderItem, while copyItemFrom and moveItemInto return nothing.
     */
    public abstract void copyItemFrom(final FolderItem item, final FolderItem otherItem, final int flags, final int otherFlags) throws DataException, ServiceException;
        
    public abstract FolderItem copyItemInto(final FolderItem item, final FolderItem otherItem, final int flags, final int otherFlags) throws DataException, ServiceException;
    
    public abstract FolderItem createItem(final FolderItem item, final int flags) throws DataException, ServiceException;
    
    public abstract void insertItemIntoParent(final FolderItem item, final FolderItem parent, final int flags) throws DataException, ServiceException;
    
    public abstract void deleteRecursiveRequest(FolderItem item, int flags) throws DataException, ServiceException;
    
    public abstract void deleteItem(final FolderItem item, final int flags) throws DataException, ServiceException;
    
    public abstract FolderItem moveItemFrom(final FolderItem item, final FolderItem otherItem, final int flags, final int otherFlags) throws DataException, ServiceException;
    
    public abstract void moveItemInto(final FolderItem item, final FolderItem otherItem, final int flags, final int otherFlags) throws DataException, ServiceException;
    
    public abstract void propagateFolderMetadataFrom(final FolderItem item, final int flags) throws DataException, ServiceException;
        
    public abstract void propagateFolderMetadataToItem(final FolderItem item, final int flags) throws DataException, ServiceException;
    
    public abstract void updateItem(final FolderItem item, final int flags) throws DataException, ServiceException;
    
    public abstract void updateMetaData(final FolderItem item, final int flags) throws DataException, ServiceException;
    
    public abstract void overrideItem(final FolderItem item, final FolderItem otherItem, final int flags) throws DataException, ServiceException;
    
    /**
     * validateItem and applyConflictResolution return an int whose values are set by each
     * implementation.
     */
    public abstract int validateItem(final FolderItem item, final int flags) throws DataException, ServiceException;
    
    public abstract int applyConflictResolution(final FolderItem item, final int flags) throws DataException, ServiceException;

}

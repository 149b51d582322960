/*
 * Contract for folder path utilities bound to a BaseFolders framework: init must be called before
 * building an item's path from its chain of parents or testing whether one item lies beneath
 * another.
 */
package zendatra.folders;

import zendatra.common.ServiceException;
import zendatra.data.DataException;

public interface FolderPathUtilitiesInterface
{
    public void init(BaseFolders framework)
        throws DataException, ServiceException;

    public String getPathFromItem(FolderItem item, int flags)
        throws DataException, ServiceException;

    public boolean isAncestorOfItem(FolderItem ancestor, FolderItem item, int flags)
        throws DataException, ServiceException;

    public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 89579 $";
}

/*
 * Contract for the folder security provider. After init binds it to a BaseFolders framework, it
 * computes the permission mask for an item row, fills unset security fields with defaults, and
 * answers yes-or-no checks on a FolderItem for reading, admin, writing, deleting, editing,
 * contributing, overriding and sharing. Each check takes a flags value that the implementation
 * interprets.
 */
package zendatra.folders;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;

public interface FolderSecurityInterface
{
  public void init(BaseFolders foldersFramework)
            throws DataException, ServiceException;

  /**
   * Returns 0 for no rights. In FolderSecurityImplementor, bits 1, 2, 4 and 8 are the ones tested
   * by the read, write, delete and admin checks.
   */
  public int getPermissions(DataResultSet itemRSet, int flags)
            throws DataException, ServiceException;

  public void applySecurityDefaults(FolderItem folderItem, int flags)
            throws DataException, ServiceException;

  public boolean hasReadPermissions(FolderItem item, int flags)
            throws DataException, ServiceException;

  public boolean hasAdminPermissions(FolderItem item, int flags)
            throws DataException, ServiceException;

  public boolean hasWritePermissions(FolderItem item, int flags)
            throws DataException, ServiceException;

  public boolean hasDeletePermissions(FolderItem item, int flags)
            throws DataException, ServiceException;

  public boolean hasEditPermissions(FolderItem item, int flags)
            throws DataException, ServiceException;

  public boolean hasContributePermissions(FolderItem item, int flags)
            throws DataException, ServiceException;

  public boolean hasOverridePermissions(FolderItem item, int flags)
            throws DataException, ServiceException;

  public boolean hasSharePermissions(FolderItem item, int flags)
            throws DataException, ServiceException;

  public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 146563 $";
}

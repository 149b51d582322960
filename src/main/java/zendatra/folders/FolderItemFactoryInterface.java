/*
 * Declares the item factory contract: start with init on the framework, then build items from
 * parameters, list or count a parent's children, find one child by name, and follow an item to its
 * parent or target. FolderImplementors creates one implementation per application and initialises
 * it before use.
 */
package zendatra.folders;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Parameters;

import java.util.List;

public abstract interface FolderItemFactoryInterface {
	public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 97172 $";

	public abstract void init(BaseFolders framework)
			throws DataException, ServiceException;

	public abstract FolderItem constructItemFromParameters(
			Parameters params, int flags) throws DataException,
			ServiceException;

	public abstract DataResultSet retrieveChildrenAsDataResultSet(
			FolderItem parent, int flags) throws DataException,
			ServiceException;

	public abstract List<FolderItem> retrieveChildren(
			FolderItem parent, int flags) throws DataException,
			ServiceException;

	public abstract FolderItem retrieveChildItem(FolderItem parent,
			String childName, int flags) throws DataException,
			ServiceException;

	public abstract FolderItem retrieveParentItem(FolderItem item,
			int flags) throws DataException, ServiceException;

	public abstract FolderItem retrieveTargetItem(FolderItem item,
			int flags) throws DataException, ServiceException;

	public abstract DataResultSet retrieveFolderMetadataDefaults(
			FolderItem folder, int flags) throws DataException,
			ServiceException;

	/**
	 * Unlike the other methods, the count methods take the framework as an argument, so callers
	 * pass it again even after init.
	 */
	public abstract int getChildFilesCount(BaseFolders framework,
			FolderItem parent, int flags) throws DataException,
			ServiceException;

	public abstract int getChildFoldersCount(BaseFolders framework,
			FolderItem parent, int flags) throws DataException,
			ServiceException;
}

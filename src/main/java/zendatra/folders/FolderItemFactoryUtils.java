/*
 * Turns folder and file records from the FolderFolders, FolderFiles and Revisions tables into
 * FolderItem objects and result sets for the folders framework. Lookups start from a prefixed
 * identifier or a path, which is walked one element at a time from FLD_ROOT. Retrieval methods
 * build an SQL where clause in an IdcStringBuilder through appendClause and hand it to
 * retrieveResultsForQueryEx, which may add a security clause and an ORDER BY. Methods pass sorting
 * and paging state to each other through binder locals (doSorting, itemSortField, itemStartRow,
 * itemCount, hasMoreResults), so those locals must be set before the query runs. Result sets are
 * then post-processed with extra columns and plugin filters that exchange data through objects
 * cached on the service.
 */
package zendatra.folders;

import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.PathUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.IdcProperties;
import zendatra.data.MapParameters;
import zendatra.data.MutableResultSet;
import zendatra.data.Parameters;
import zendatra.data.QueryUtils;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.SimpleResultSetFilter;
import zendatra.data.Workspace;
import zendatra.jdbc.JdbcManager;
import zendatra.server.Service;
import zendatra.server.UserProfileUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SecurityAccessListUtils;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.TopicInfo;
import zendatra.shared.UserData;
import zendatra.util.IdcVector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Utility class to handle the construction of the <code>FolderItem</code> from database storage.
 */
public class FolderItemFactoryUtils
{

	/**
	 * Retrieves database information based on the specified item identifier.
	 * 
	 * @param framework
	 *            Implementation of the Java folders framework.
	 * @param folderItemIdentifier
	 *            Unique identifier of the <code>FolderItem</code> to retrieve.
	 * @param flags
	 *            Bitwise mask for diverse actions.
	 * @return New reference to the <code>FolderItem</code> representing the requested
	 *         information. If not a single row is found, <code>null</code> is returned.
	 * @throws DataException
	 *             Thrown if a problem occurred while accessing the underlying data.
	 * @throws ServiceException
	 *             Thrown if a problem occurred generating the exception.
	 */
	public static FolderItem retrieveItemFromIdentifier(BaseFolders framework,
	                                                    String folderItemIdentifier,
	                                                    int flags) throws DataException,
	                                                    ServiceException
	{
		FolderItem item = null;
		String itemIdentifier = null;

		// The prefix picks the lookup. For "path:/A/B" the path after the prefix is walked from
		// the root; if nothing is found and bit 0x100 is clear, a placeholder for the missing last
		// element is built instead, and that placeholder is kept only when its parent exists.
		if (folderItemIdentifier.startsWith("path:"))
		{
			itemIdentifier = folderItemIdentifier.substring("path:".length());
			item = retrieveItemAtPath(framework, itemIdentifier, flags);
			if ((item == null) && ((flags & 0x100) == 0))
			{
				item = constructNonExistingItem(framework, itemIdentifier, flags);
			}
		}
		else if (folderItemIdentifier.startsWith("fFolderGUID:"))
		{
			// The GUID is looked up with the caller's flags unchanged. Bit 0x400 is added only
			// afterwards, so it reaches checkForRetrieveExceptions, which then rejects an item
			// whose m_type is not 1, without altering the query itself.
			itemIdentifier = folderItemIdentifier.substring("fFolderGUID:".length());
			item = retrieveFolderFromGUID(framework, itemIdentifier, flags);
			flags = (flags | 0x400);
		}
		else if (folderItemIdentifier.startsWith("fFileGUID:"))
		{
			// As with folders, bit 0x800 is added only after the lookup, so
			// checkForRetrieveExceptions raises csFldIsNotADocument when the item found has m_type
			// 1.
			itemIdentifier = folderItemIdentifier.substring("fFileGUID:".length());
			item = retrieveFileFromGUID(framework, itemIdentifier, flags);
			flags = (flags | 0x800);
		}
		else if (folderItemIdentifier.startsWith("dDocName:"))
		{
			itemIdentifier = folderItemIdentifier.substring("dDocName:".length());
			// retrieveDocumentFromDocName sets bit 0x100 only on its own copy of the flags, so the
			// checks below still see the caller's value.
			item = retrieveDocumentFromDocName(framework, itemIdentifier, flags);
		}
		else
		{
			// An identifier that carries none of the four recognised prefixes is reported with
			// csFldInvalidIdentifier, and the message includes the whole identifier.
			String msg = LocaleUtils.encodeMessage("csFldInvalidIdentifier", null,
			                                       folderItemIdentifier);
			framework.m_service.createServiceException(null, msg);
		}

		// Both checks run for every prefix. They see the flags as widened by the GUID branches,
		// and they see a null item when nothing was found.
		checkForRetrieveExceptions(framework, item, folderItemIdentifier, flags);
		checkForOthersFavoritesFolder(framework, item, folderItemIdentifier);
		return (item);
	}

	/**
	 * Lets a non-admin user open only their own favorites folder, whose GUID is
	 * "FLD_USER:<name>:FAVORITES". For example, user u1 asking for FLD_USER:u2:FAVORITES gets
	 * csFldUnableToAccessOthersFaveritesFolder, while FLD_USER:U1:FAVORITES passes because the
	 * comparison ignores case. A null item and any item whose m_type is not 1 are never checked.
	 */
	public static void checkForOthersFavoritesFolder(BaseFolders framework, FolderItem item,
	                                                 String folderItemIdentifier)
	                                                 throws ServiceException
	{

		if (Report.m_verbose)
		{
			Report.trace("frameworkfolders", "FolderItemFactoryUtils.checkForOthersFavoritesFolder() Method Start ", null);
		}

		if (item != null && item.m_type == 1)
		{
			String folderGUID = item.m_id;

			UserData userData = framework.m_service.getUserData();
			String userName = userData.m_name;

			// Admins skip the ownership test entirely.
			boolean isAdmin = SecurityUtils.isUserOfRole(userData, "admin");

			if (Report.m_verbose)
			{
				Report.trace("frameworkfolders", "FolderItemFactoryUtils.checkForOthersFavoritesFolder() Check the isAdmin= " + isAdmin, null);
			}
			if (!isAdmin)
			{
				if (FoldersUtils.isFavoritesFolder(folderGUID) && !folderGUID.equalsIgnoreCase("FLD_USER:" + userName + ":FAVORITES"))
				{
					framework.createServiceException("csFldUnableToAccessOthersFaveritesFolder", new String[] { folderItemIdentifier});
				}

			}
		}
	}

	/**
	 * Construct an item that does not exist.
	 * 
	 * @param framework
	 * @param itemIdentifier
	 * @param flags
	 * @return
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static FolderItem constructNonExistingItem(BaseFolders framework,
	                                                   String itemIdentifier, int flags)
	                                                   throws DataException, ServiceException
	{
		// The placeholder uses the implementors for a null application, because a path that does
		// not exist carries no fApplication value.
		FolderImplementors implementors = framework.getOrCreateImplementorsForApplication(null);
		FolderItem item = new FolderItem(implementors);
		String parentPath = null;
		// Only the last slash matters. The text before it is the parent path and the text after it
		// is the new item's name.
		int indexOfLastPathSep = itemIdentifier.lastIndexOf("/");

		item.setPath(itemIdentifier);

		// A path with no slash at all cannot name a parent, so it is rejected with
		// csFldNotAValidPath.
		if (indexOfLastPathSep < 0)
		{
			framework.createServiceException("csFldNotAValidPath",
			                                 new String[] { itemIdentifier });
		}
		else
		{
			// For "/A/B" the parent is "/A" and the name is "B". For "/B" the slash is at index 0,
			// so the parent becomes "/", which resolves to the root.
			parentPath = (indexOfLastPathSep == 0 ? "/" : itemIdentifier.substring(0,
			                                                                       indexOfLastPathSep));
			String itemName = itemIdentifier.substring(indexOfLastPathSep + 1);

			// No GUID exists yet, so the item's name stands in as its m_id and as its display
			// name.
			item.m_id = itemName;
			item.setDisplayName(itemName);

			// The parent is fetched through the full identifier path with the same flags. If the
			// parent is also missing and bit 0x100 is clear, this method is reached again one
			// level up. A parent built that way is never marked m_doesExist here, so it is
			// rejected below.
			FolderItem parent = retrieveItemFromIdentifier(framework, "path:" + parentPath, flags);
			// The placeholder is kept only when a parent was found and that parent is marked as
			// existing. Otherwise the method returns null.
			if ((null != parent) && ((parent == null) || (parent.m_doesExist)))
			{
				item.setParent(parent);
			}
			else
			{
				item = null;
			}
		}
		return item;
	}

	/**
	 * Verifies if there is a broken binding operation. Also checks if there is a match between the
	 * request and the retrieved items.
	 * 
	 * @param framework
	 * @param item
	 * @param identifier
	 * @param flags
	 * @throws ServiceException
	 */
	public static void checkForRetrieveExceptions(BaseFolders framework, FolderItem item,
	                                                String identifier, int flags)
	                                                throws ServiceException
	{
		Service service = framework.m_service;

		// Bit 0x100 turns a missing item into an error. The message carries code -16 rather than
		// the default used by the other checks.
		if ((null == item) && ((flags & 0x100) != 0))
		{
			String msg = LocaleUtils.encodeMessage("csFldThisItemDoesNotExist", null);
			service.createServiceExceptionEx(null, msg, -16);
		}

		// Bit 0x200 does the opposite: finding anything at the identifier raises
		// csFldLocationAlreadyExists.
		if ((null != item) && ((flags & 0x200) != 0))
		{
			String msg = LocaleUtils.encodeMessage("csFldLocationAlreadyExists", null, identifier);
			service.createServiceException(null, msg);
		}

		// Bit 0x800 rejects an item of type 1, and bit 0x400 rejects any other type. Each check
		// stands alone, so several can apply in one call.
		if ((null != item) && ((flags & 0x800) != 0))
		{
			if (item.m_type == 1)
			{
				String msg = LocaleUtils.encodeMessage("csFldIsNotADocument", null, identifier);
				service.createServiceException(null, msg);
			}
		}

		if ((null != item) && ((flags & 0x400) != 0))
		{
			if (item.m_type != 1)
			{
				String msg = LocaleUtils.encodeMessage("csFldIsNotAFolder", null, identifier);
				service.createServiceException(null, msg);
			}
		}
	}

	/**
	 * Retrieve the item from it's path. This retrieves either the parent or that item itself
	 * depending on the requested flags.
	 * 
	 * @param framework
	 * @param path
	 * @param flags
	 * @return
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static FolderItem retrieveItemAtPath(BaseFolders framework, String path, int flags)
	                                            throws ServiceException, DataException
	{
		FolderItem item = null;

		if ((path == null) || (0 == path.length()))
		{
			// Never retrieve items with a null or empty path.
			// If the user wants the root, ask for it properly.
			return null;
		}
		else
		{
			// The path is split into its elements. When there are none, the root folder is fetched
			// by GUID, using flags 0 so that no check or shortcut rule from the caller applies to
			// it.
			String[] pathArray = PathUtils.makeStringArrayFromPath(path);

			if (0 == pathArray.length)
			{
				item = retrieveItemFromIdentifier(framework, "fFolderGUID:FLD_ROOT", 0);
			}

			// Bit 0x40000 asks for shortcuts to be followed while resolving the parent elements of
			// the path, rather than for the final item.
			boolean followShortcutsToParent = ((flags & 0x40000) != 0);
			if (item == null)
			{
				// 3840 is 0xF00, so bits 0x100, 0x200, 0x400 and 0x800 are removed before walking.
				// Existence and type checks belong to the final item and must not fire on
				// intermediate folders.
				int nopassFlags = 3840;
				// With two or more elements, the parent is resolved first and the last element is
				// then looked up under it. For "/A/B/C", retrieveItemAtPathEx resolves "/A/B" at
				// index 1 and retrieveChild then looks up "C".
				boolean shouldGetParent = ((pathArray.length > 1));

				// When shortcuts are followed to the parent, bit 0x10000 is added so each
				// intermediate folder that is a shortcut resolves to its target.
				int passThroughFlags = (flags & ~nopassFlags)
				                       | ((shouldGetParent && followShortcutsToParent)
				                               ? 65536
				                               : 0);

				// With a single element such as "/A", index 0 is used and retrieveItemAtPathEx
				// returns the item itself, so no child lookup follows.
				item = retrieveItemAtPathEx(framework, pathArray,
				                            ((shouldGetParent) ? (pathArray.length - 2) : 0),
				                            passThroughFlags);
				if (shouldGetParent)
				{
					FolderItem parent = item;
					if (followShortcutsToParent)
					{
						// this is not part of the original flags
						passThroughFlags &= ~0x10000;
					}
					if (parent != null)
					{
						// The last element is asked of the resolved parent. Bit 0x10000 was
						// cleared just above, so a final shortcut stays as a shortcut.
						item = parent.retrieveChild(pathArray[pathArray.length - 1],
						                            passThroughFlags);
					}
				}
			}

			// If a shortcut folder was retrieved, shortcuts are not followed to the parent
			// and targets are requested, retrieve the target instead
			if (((item != null) && (item.m_type == 1))
			        && (!followShortcutsToParent))
			{
				// Bit 0x10000 in the caller's own flags swaps a folder for the folder its
				// fTargetGUID names. An empty fTargetGUID leaves the item unchanged.
				if ((flags & 0x10000) != 0)
				{
					if (item != null)
					{
						String targetGUID = item.getFieldValue("fTargetGUID");
						if ((targetGUID != null) && (targetGUID.length() > 0))
						{
							item = retrieveFolderFromGUID(framework, targetGUID, flags);
						}
					}
				}
			}

			// An item built from a row can still lack m_id. It is then filled from fFolderGUID for
			// type 1 and from fFileGUID for anything else.
			if ((item != null) && (item.m_id == null))
			{
				if (item.m_type == 1)
				{
					item.m_id = item.getFieldValue("fFolderGUID");
				}
				else
				{
					item.m_id = item.getFieldValue("fFileGUID");
				}
			}
		}
		return item;
	}

	/**
	 * Retrieves the item in the specified parent in the specified path array at the specified
	 * index.
	 * 
	 * @param framework
	 *            Implementation of the Java folders framework.
	 * @param pathArray
	 *            The existing path where we want to retrieve the specified item.
	 * @param index
	 *            The hierarchical level where we want to retrieve the specified item.
	 * @param flags
	 *            Bitwise mask for diverse actions.
	 * @return New reference to the <code>FolderItem</code> object;
	 *         <code>null</code> in case of a non-existent object.
	 * @throws ServiceException
	 *             Thrown if a problem occurred generating the exception.
	 * @throws DataException
	 *             Thrown if a problem occurred while accessing the underlying data.
	 */
	public static FolderItem retrieveItemAtPathEx(BaseFolders framework, String[] pathArray,
	                                              int index, int flags)
	                                              throws ServiceException, DataException
	{
		FolderItem item = null;
		int retrieveFolderFromParentAndNameFlags = flags;

		// Only the last element of the path can be a file, so bit 1 is cleared for folder lookups
		// at every earlier level.
		if (index < (pathArray.length - 1))
		{
			// As we are in the middle of the path, there's just no way that the folder
			// we are looking for is a file.
			retrieveFolderFromParentAndNameFlags &= ~1;
		}

		// Level 0 is looked up under FLD_ROOT. It is tried as a folder first and as a file second.
		// The file lookup keeps the original flags, so bit 1 survives there.
		if (index == 0)
		{
			FolderItem rootItem = retrieveItemFromIdentifier(framework, "fFolderGUID:FLD_ROOT",
			                                                 flags);
			item = retrieveFolderFromParentAndName(framework, rootItem, pathArray[0],
			                                       retrieveFolderFromParentAndNameFlags);
			if (null != item)
			{
				item.setPath("/" + pathArray[0]);
			}
			else
			{
				item = retrieveFileFromParentAndName(framework, rootItem, pathArray[0], flags);
				if (null != item)
				{
					item.setPath("/" + pathArray[0]);
				}
			}
		}
		else
		{
			// Recursion resolves every ancestor first. For "/A/B/C" at index 2, index 1 resolves
			// "/A/B", which in turn resolves "/A" at index 0.
			FolderItem parentItem = retrieveItemAtPathEx(framework, pathArray, index - 1, flags);
			if (null != parentItem)
			{
				String parentGUID = null;

				// Follow the target to the real parent (if any)
				String targetGUID = parentItem.getFieldValue("fTargetGUID");
				// When the parent is a shortcut, its target folder replaces it. Children are then
				// searched under the real folder, and that folder becomes the parent recorded on
				// the item.
				if (targetGUID.length() > 0)
				{
					parentGUID = targetGUID;
					parentItem = retrieveItemFromIdentifier(framework, "fFolderGUID:" + parentGUID,
					                                        flags);
				}

				item = retrieveFolderFromParentAndName(framework, parentItem, pathArray[index],
				                                       retrieveFolderFromParentAndNameFlags);
				// The path stored on the item is rebuilt from the first index+1 elements. For
				// index 1 of ["A","B","C"] it becomes the path of A/B.
				if (null != item)
				{
					String path = PathUtils.makePathFromArrayOfLength(pathArray, index + 1);
					item.setPath(path);
				}
				else if (index == (pathArray.length - 1))
				{
					// Files are only tried at the final element, so a file name in the middle of a
					// path never resolves.
					item = retrieveFileFromParentAndName(framework, parentItem, pathArray[index],
					                                     flags);
					if (null != item)
					{
						String path = PathUtils.makePathFromArrayOfLength(pathArray, index + 1);
						item.setPath(path);
					}
				}

				// The parent recorded is the resolved one, which is the shortcut's target when the
				// path went through a shortcut.
				if (null != item)
				{
					item.setParent(parentItem);
				}
			}
		}

		return item;
	}

	/**
	 * Retrieves the folder with the specified name under the specified parent.
	 * 
	 * @param framework
	 * @param parent
	 * @param folderName
	 * @param flags
	 * @return New reference to the <code>FolderItem</code> object.
	 * @throws DataException
	 *             Thrown if a problem occurred accessing the underlying data.
	 * @throws ServiceException
	 *             Thrown when an exception occurs.
	 */
	public static FolderItem retrieveFolderFromParentAndName(BaseFolders framework,
	                                                         FolderItem parent, String folderName,
	                                                         int flags)
	                                                         throws DataException, ServiceException
	{
		FolderItem item = null;
		DataResultSet drset = null;
		String parentGUID = null;

		// Children of a shortcut folder live under its target, so the query uses m_targetId
		// instead of the shortcut's own id.
		if (parent.isShortcut())
		{
			parentGUID = parent.m_targetId;
		}
		else
		{
			parentGUID = parent.m_id;
		}

		if (null == item)
		{
			drset = retrieveFolderFromParentAndNameEx(framework, parentGUID, folderName, flags);
			if ((null != drset) && (0 != drset.getNumRows()))
			{
				// With bit 0x10000, a matching shortcut row is swapped for its target folder. If
				// the target is empty or cannot be found, item stays null and the shortcut row
				// itself is built below.
				if ((flags & 0x10000) != 0)
				{
					drset.first();
					String targetGUID = ResultSetUtils.getValue(drset, "fTargetGUID");
					if (targetGUID.length() > 0)
					{
						item = retrieveFolderFromGUID(framework, targetGUID, flags);
					}
				}
			}
		}

		if ((null == item) && (null != drset) && (0 != drset.getNumRows()))
		{
			drset.first();
			// Only the first row is used. When more than one folder matches the name under the
			// parent, the others are ignored.
			item = constructFolderItemFromFolderInfo(framework, drset);
			item.m_doesExist = true;
		}
		return item;
	}

	/**
	 * Retrieves the file with the specified name under the specified parent.
	 * 
	 * @param framework
	 * @param parent
	 * @param fileName
	 * @param flags
	 * @return New reference to the <code>FolderItem</code> object.
	 * @throws DataException
	 *             Thrown if a problem occurred accessing the underlying data.
	 * @throws ServiceException
	 *             Thrown when an exception occurs.
	 */
	public static FolderItem retrieveFileFromParentAndName(BaseFolders framework,
	                                                       FolderItem parent, String fileName,
	                                                       int flags)
	                                                       throws DataException, ServiceException
	{
		Service service = framework.m_service;
		FolderItem item = null;
		DataResultSet drset = null;
		FieldInfo[] infos = null;
		// A doc name derived from the file name narrows the matches below. It can be null, which
		// the later steps treat differently from an empty value.
		String dDocName = PathUtils.getDocName(fileName);

		if (null == item)
		{
			drset = retrieveFileFromParentAndNameEx(framework, parent, fileName, flags);
			if ((null != drset) && (0 != drset.getNumRows()))
			{
				// The info list gives the column index of dDocName, so the loop can read it by
				// index on every row.
				infos = ResultSetUtils.createInfoList(drset, new String[] { "dDocName" }, true);
				drset.first();
				// The loop calls next() only for rows it keeps. A removed row leaves the cursor to
				// the deletion, so the loop never skips or revisits a row.
				for (; (null != drset) && drset.isRowPresent();)
				{
					boolean deleteCurrentRow = false;
					if ((false == deleteCurrentRow) && (null != dDocName))
					{
						String tmpDocName = drset.getStringValue(infos[0].m_index);
						// A row is dropped only when the derived doc name is non-empty and differs
						// from the row's dDocName. An empty doc name keeps every row.
						deleteCurrentRow = (dDocName.length() > 0)
						                   && (false == tmpDocName.equals(dDocName));
					}

					if (deleteCurrentRow)
					{
						drset.deleteCurrentRow();
					}
					else
					{
						drset.next();
					}
				}
			}
		}

		// More than one remaining match is ambiguous. With no derived doc name the result is
		// treated as not found. With a doc name, csFldDocumentAlreadyExistsWithThatName is raised
		// naming the file.
		if (null != drset && drset.getNumRows() > 1)
		{
			if (null == dDocName)
			{
				drset = null;
			}
			else
			{
				String msg = LocaleUtils.encodeMessage("csFldDocumentAlreadyExistsWithThatName",
				                                       null, fileName);
				service.createServiceException(null, msg);
			}
		}

		// Reset the cursor position so we can use our construction methods.
		if (null != drset)
		{
			drset.first();
		}

		if ((null == item) && (null != drset) && (0 != drset.getNumRows()))
		{
			// The row is built as a leaf through the file path and marked existing, because it
			// came from the database.
			item = constructFolderItemFromFileInfo(framework, drset);
			item.m_doesExist = true;
		}
		return item;
	}

	/**
	 * Creates a <code>FolderItem</code> from a set of Parameters (like
	 * m_binder.m_localData). For all unspecified property names we use the generic name
	 * (such as fFolderName or fFileName) instead of the doc-specific name (such as
	 * dDocTitle).
	 * 
	 * @param framework
	 * @param params
	 * @param flags
	 * @throws DataException
	 *             Thrown if a problem occurred reading the data.
	 * @throws ServiceException
	 *             Thrown if a problem occurred during the process.
	 */
	public static FolderItem constructFolderItemFromParameters(BaseFolders framework,
	                                                           Parameters params, int flags)
	                                                           throws DataException,
	                                                           ServiceException
	{
		boolean isLeaf;
		// 3072 is 0x400|0x800. Exactly one of the two bits must be set: 1024 builds a folder and
		// 2048 builds a file. With both bits set or neither, the result is null.
		int typeMask = 3072;

		switch (flags & typeMask)
		{
		case 1024:
			isLeaf = false;
			break;
		case 2048:
			isLeaf = true;
			break;
		default:
			return null;
		}

		// What application is this folder from?
		String application = FoldersUtils.getAllowMissingFromParameters(params, "fApplication");
		// The fApplication value in the row picks which implementors the item uses. When it is
		// missing, null is passed and the call makes the same choice as for a path that does not
		// exist.
		FolderImplementors implementors = framework.getOrCreateImplementorsForApplication(application);
		FolderItem item = new FolderItem(implementors);

		String id = FoldersUtils.getAllowMissingFromParameters(params,
		                                                       isLeaf ? "fFileGUID"
		                                                              : "fFolderGUID");
		// A missing GUID becomes an empty m_id, never null. Later code can then call string
		// methods on it.
		item.m_id = (id != null ? id : "");

		String parent = FoldersUtils.getAllowMissingFromParameters(params, "fParentGUID");
		// A blank or whitespace-only fParentGUID gives m_type 3. With a parent, folders get 1 and
		// files get 2.
		if ((parent != null) && !parent.trim().isEmpty())
		{
			item.m_type = isLeaf ? 2 : 1;
		}
		else
		{
			item.m_type = 3;
		}
		item.setParentId(parent != null ? parent : "");


		// Shortcut target is the resolved parent for documents
		String target = FoldersUtils.getAllowMissingFromParameters(params,
		                                                           isLeaf ? "dDocName"
		                                                                  : "fTargetGUID");
		// For files the target is the dDocName value. That value is copied into the fTargetGUID
		// field here, and a non-empty m_targetId later makes fFolderType "soft".
		item.setTargetId(target != null ? target : "");
		item.setFieldValue("fTargetGUID", item.m_targetId);


		String displayName = "";
		String displayDescription = "";
		String localizedName = "";

		if (isLeaf)
		{
			// Every document-file column known to BaseFolders that is present in params is copied
			// onto the item. Keys that are absent are skipped, so they never override values set
			// earlier.
			for (String key : BaseFolders.m_documentFilesFieldInfosMap.keySet())
			{
				String value = params.getSystem(key);
				if (null != value)
				{
					item.setFieldValue(key, value);
				}
			}

			// Load any extra field we may have specified.
			FoldersUtils.loadExtraDocFields(item, params, framework.m_service);
			// The dDocName field is rewritten from the target value read earlier, after the bulk
			// copy and the extra fields have run.
			if (target != null)
			{
				item.setFieldValue("dDocName", target);
			}

			// Acquaint the extra non-database properties.
			String dOriginalName = FoldersUtils.getAllowMissingFromParameters(params,
			                                                                  "dOriginalName");
			String fFileName = FoldersUtils.getAllowMissingFromParameters(params, "fFileName");
			// A missing fFileName falls back to dOriginalName. fPublishedFileName below follows
			// the same rule.
			if (fFileName == null)
			{
				fFileName = dOriginalName;
			}
			item.setFieldValue("fFileName", fFileName);

			String fPublishedFileName = FoldersUtils.getAllowMissingFromParameters(params,
			                                                                       "fPublishedFileName");
			if (fPublishedFileName == null)
			{
				fPublishedFileName = dOriginalName;
			}
			item.setFieldValue("fPublishedFileName", fPublishedFileName);

			// Which field supplies the display name depends on the field name returned for these
			// params. The localized name starts as the same text.
			String fileNameFieldName = FoldersUtils.getFileNameFieldName(params,
			                                                             framework.m_service);
			displayName = item.get(fileNameFieldName);
			localizedName = displayName;

			String fFileTypeStr = FoldersUtils.getAllowMissingFromParameters(params, "fFileType");
			// Anything other than "owner" marks the file as a link. A missing fFileType counts as
			// "owner".
			if (fFileTypeStr == null)
			{
				fFileTypeStr = "owner";
			}

			if (fFileTypeStr.equals("owner"))
			{
				item.m_isLink = false;
			}
			else
			{
				item.m_isLink = true;
			}
			item.setFieldValue("fFileType", fFileTypeStr);

			String fDocClass = FoldersUtils.getAllowMissingFromParameters(params, "fDocClass");
			if (fDocClass == null)
			{
				fDocClass = FoldersUtils.getAllowMissingFromParameters(params, "dDocClass");
			}

			// The class falls back from fDocClass to dDocClass, and then to "Base" when both are
			// missing or empty.
			item.setFieldValue("fDocClass", (fDocClass != null && fDocClass.length() != 0
			                        ? fDocClass
			                        : "Base"));
		}
		else
		{
			// Folders copy every folder column known to BaseFolders that is present in params,
			// then fill defaults for the name and description.
			for (String key : BaseFolders.m_foldersFieldInfosMap.keySet())
			{
				String value = params.getSystem(key);
				if (null != value)
				{
					item.setFieldValue(key, value);
				}
			}

			displayName = FoldersUtils.getAllowMissingFromParameters(params, "fFolderName");
			if (displayName == null)
			{
				displayName = "";
			}
			localizedName = displayName;

			displayDescription = FoldersUtils.getAllowMissingFromParameters(params,
			                                                                "fFolderDescription");
			if (displayDescription == null)
			{
				displayDescription = "";
			}

			// Localization runs only when the binder carries dUser. Without it, the raw name and
			// description are kept.
			String user = framework.m_binder.getLocal("dUser");

			String localizationKey = "";
			if (user != null)
			{
				// The user's name inside the GUID is replaced by "user" to form the lookup key.
				// With dUser "u1", "FLD_USER:u1:FAVORITES" becomes "FLD_USER:user:FAVORITES" and
				// is matched against the key column of FldLocalizationMap.
				localizationKey = item.m_id.replaceAll(user, "user");
				DataResultSet localeSet = SharedObjects.getTable("FldLocalizationMap");

				// find the display name
				String label = ResultSetUtils.findValue(localeSet, "key", localizationKey, "label");
				// A non-empty label is a resource key resolved for the service's locale. An empty
				// label keeps the folder's own name.
				if ((null != label) && (0 < label.length()))
				{
					localizedName = LocaleResources.getString(label, framework.m_service);
				}

				// find the description
				String desc = ResultSetUtils.findValue(localeSet, "key", localizationKey,
				                                       "description");
				if ((null != desc) && (0 < desc.length()))
				{
					// The description resource is resolved with the user name as an extra
					// argument, unlike the label.
					displayDescription = LocaleResources.getString(desc, framework.m_service, user);
				}
			}

			String promptForMetadata = FoldersUtils.getAllowMissingFromParameters(params,
			                                                                      "fPromptForMetadata");
			// Defaults when a value is missing or empty: fPromptForMetadata is "0",
			// fIsContribution is "1", and fDocClasses is dDocClass or else "".
			if ((promptForMetadata == null) || (promptForMetadata.length() == 0))
			{
				promptForMetadata = "0";
			}
			item.setFieldValue("fPromptForMetadata", promptForMetadata);

			String fIsContribution = FoldersUtils.getAllowMissingFromParameters(params,
			                                                                    "fIsContribution");
			if ((fIsContribution == null) || (fIsContribution.length() == 0))
			{
				fIsContribution = "1";
			}
			item.setFieldValue("fIsContribution", fIsContribution);

			String fDocClasses = FoldersUtils.getAllowMissingFromParameters(params, "fDocClasses");
			if (null == fDocClasses)
			{
				fDocClasses = FoldersUtils.getAllowMissingFromParameters(params, "dDocClass");
			}

			item.setFieldValue("fDocClasses", (null != fDocClasses ? fDocClasses : ""));
		}

		item.setDisplayName(displayName);
		item.setLocalizedName(localizedName);
		item.setDisplayDescription(displayDescription);
		// The leaf flag is set after the display values, and before updateInfoForFolderItem, which
		// reads it to choose between file and folder field names.
		item.m_isLeaf = isLeaf;

		// Check if the propagation of this folder is being inhibited.
		item.m_inhibitPropagation = isLeaf ? 0 : 0;
		String fInhibitPropagationString = FoldersUtils.getAllowMissingFromParameters(params,
		                                                                              "fInhibitPropagation");
		// A non-empty fInhibitPropagation is parsed, with the current value as the fallback. The
		// field keeps the original string even when it does not parse, while m_inhibitPropagation
		// keeps the fallback.
		if ((null != fInhibitPropagationString) && (0 != fInhibitPropagationString.length()))
		{
			item.m_inhibitPropagation = NumberUtils.parseInteger(fInhibitPropagationString,
			                                                     item.m_inhibitPropagation);
		}
		else
		{
			// not set - use the built in default
			fInhibitPropagationString = "" + item.m_inhibitPropagation;
		}
		// When the value was missing, the field gets the default written as text, so it is always
		// set.
		item.setFieldValue("fInhibitPropagation", fInhibitPropagationString);

		// Mark favorite if the flag doMarkFavorites is set to true
		if (DataBinderUtils.getBoolean(framework.m_binder, "doMarkFavorites", false))
		{
			String isFavorite = FoldersUtils.getAllowMissingFromParameters(params, "fIsFavorite");
			// fIsFavorite is added only when doMarkFavorites is on, and a missing value becomes
			// "0".
			item.setFieldValue("fIsFavorite", (isFavorite == null ? "0" : isFavorite));
		}

		// Permissions come from filePermissions or folderPermissions depending on the item type,
		// and are stored under the same name by updateInfoForFolderItem.
		String permissions = FoldersUtils.getAllowMissingFromParameters(params,
		                                                                isLeaf
		                                                                       ? "filePermissions"
		                                                                       : "folderPermissions");
		String fOwner = FoldersUtils.getAllowMissingFromParameters(params, "fOwner");
		// This call writes the GUID, parent, name and type defaults, application, owner and
		// permissions from the item's own members into its field values.
		updateInfoForFolderItem(item, fOwner, permissions);

		// Assign all the security parameters
		Map<String, String> securityFields = FoldersSecurityUtils.getFolderToDocumentSecurityFieldMap();
		// The map's keys are the folder-side security field names. Only those present in params
		// are copied, so missing ones stay unset.
		for (String fieldName : securityFields.keySet())
		{
			String fieldValue = FoldersUtils.getAllowMissingFromParameters(params, fieldName);
			if (null != fieldValue)
			{
				item.setFieldValue(fieldName, fieldValue);
			}
		}

		// Now that everything else is set, assign the folder type.
		item.setFieldValue("fFolderType", (item.m_targetId.length() == 0
		                        ? "owner"
		                        : "soft"));

		// The item comes back detached: no parent object is set and m_doesExist is left for the
		// caller to mark.
		return item;
	}

	/**
	 * Constructs a representation of the folder from the current row of the folder information.
	 * 
	 * @param framework
	 * @param folderInfo
	 * @throws DataException
	 *             Thrown if a problem occurred while accessing the underlying data.
	 * @throws ServiceException
	 *             Thrown if a problem occurred generating the exception.
	 */
	public static FolderItem constructFolderItemFromFolderInfo(BaseFolders framework,
	                                                           ResultSet folderInfo)
	                                                           throws DataException,
	                                                           ServiceException
	{
		IdcProperties params = new IdcProperties();
		// Only the current row is read, so callers must position the cursor first, for example
		// with first().
		Map map = ResultSetUtils.getCurrentRowMap(folderInfo);

		params.setMap(map);

		// 1024 builds a folder.
		FolderItem item = constructFolderItemFromParameters(framework, params, 1024);
		return item;
	}

	/**
	 * Constructs a representation of the file from the current row of the file information.
	 * 
	 * @param framework
	 * @param fileInfo
	 * @throws DataException
	 *             Thrown if a problem occurred while accessing the underlying data.
	 * @throws ServiceException
	 *             Thrown if a problem occurred generating the exception.
	 */
	public static FolderItem constructFolderItemFromFileInfo(BaseFolders framework,
	                                                         ResultSet fileInfo)
	                                                         throws DataException,
	                                                         ServiceException
	{
		IdcProperties params = new IdcProperties();
		Map map = ResultSetUtils.getCurrentRowMap(fileInfo);

		// Shortcut rows ("soft") keep their own security values. Every other row gets the
		// document's security values copied into the folder-side field names.
		String fileType = fileInfo.getStringValueByName("fFileType");
		if (null == fileType || !fileType.equals("soft"))
		{
			// For documents living in the document's security, we grab it from the replicated
			// folder's values. This is important for retrieving the item and managing the
			// permission bits.
			Map<String, String> securityFields = FoldersSecurityUtils.getFolderToDocumentSecurityFieldMap();
			for (String folderField : securityFields.keySet())
			{
				String documentField = securityFields.get(folderField);
				// The copy goes from each map value (the document field) to its key (the folder
				// field), and only when the document value is present.
				String value = (String)map.get(documentField);
				if (null != value)
				{
					map.put(folderField, value);
				}
			}
		}
		params.setMap(map);

		// The binder's browsing mode is added to params, which are also the params used to choose
		// the file-name field during construction.
		String browsingMode = framework.m_binder.getLocal("fldBrowsingMode");
		if (null != browsingMode)
		{
			params.put("fldBrowsingMode", browsingMode);
		}

		// 2048 builds a file.
		FolderItem item = constructFolderItemFromParameters(framework, params, 2048);
		return item;
	}

	/**
	 * Retrieves the folder from the specified GUID.
	 * 
	 * @param framework
	 *            Implementation of the Java folders framework.
	 * @param folderGUID
	 *            GUID of the folder that is to be retrieved.
	 * @param flags
	 *            Bitwise mask for diverse actions.
	 * @return New reference to a FolderItem object if a valid folder is
	 *         retrieved; <code>null</code> otherwise.
	 * @throws DataException
	 *             Thrown if a problem occurred accessing or retrieving
	 *             underlying data.
	 * @throws ServiceException
	 *             Thrown if a problem occurred during the process.
	 */
	public static FolderItem retrieveFolderFromGUID(BaseFolders framework, String folderGUID,
	                                                int flags)
	                                                throws DataException, ServiceException
	{
		FolderItem item = null;
		DataResultSet drset = null;

		// The GUID match ignores case; see retrieveFolderFromGUIDEx.
		drset = retrieveFolderFromGUIDEx(framework, folderGUID, flags);
		if ((null != drset) && (0 != drset.getNumRows()))
		{
			// With bit 0x10000, a shortcut resolves to its target by calling this method again
			// with the same flags, so a chain of shortcuts is followed to its end. An empty
			// fTargetGUID means the row is used as it is.
			if ((flags & 0x10000) != 0)
			{
				drset.first();
				String targetGUID = ResultSetUtils.getValue(drset, "fTargetGUID");
				if (targetGUID.length() > 0)
				{
					item = retrieveFolderFromGUID(framework, targetGUID, flags);
				}
			}
		}

		// The row itself is built when no target was followed or the target could not be found.
		if ((null == item) && (null != drset) && (0 != drset.getNumRows()))
		{
			drset.first();
			item = constructFolderItemFromFolderInfo(framework, drset);
			item.m_doesExist = true;
		}
		return item;
	}

	/**
	 * Retrieves the file from the specified GUID.
	 * 
	 * @param framework
	 *            Implementation of the Java folders framework.
	 * @param fileGUID
	 *            GUID of the file that is to be retrieved.
	 * @param flags
	 *            Bitwise mask for diverse actions.
	 * @return New reference to a FolderItem object if a valid file is
	 *         retrieved; <code>null</code> otherwise.
	 * @throws DataException
	 *             Thrown if a problem occurred accessing or retrieving
	 *             underlying data.
	 * @throws ServiceException
	 *             Thrown if a problem occurred during the process.
	 */
	public static FolderItem retrieveFileFromGUID(BaseFolders framework, String fileGUID, int flags)
	                                              throws DataException, ServiceException
	{
		FolderItem item = null;
		DataResultSet drset = null;

		// Unlike folders, a file found by GUID never has its target followed.
		drset = retrieveFileFromGUIDEx(framework, fileGUID, flags);
		if ((null != drset) && (0 != drset.getNumRows()))
		{
			drset.first();
			item = constructFolderItemFromFileInfo(framework, drset);
			item.m_doesExist = true;
		}
		return item;
	}

	/**
	 * Retrieves the document from the specified docName.
	 * 
	 * @param framework
	 *            Implementation of the Java folders framework.
	 * @param dDocName
	 *            Unique indetifier of the content item that is to be retrieved.
	 * @param flags
	 *            Bitwise mask for diverse actions.
	 * @return New reference to a FolderItem object if a valid document is
	 *         retrieved; <code>null</code> otherwise.
	 * @throws DataException
	 *             Thrown if a problem occurred accessing or retrieving
	 *             underlying data.
	 * @throws ServiceException
	 *             Thrown if a problem occurred during the process.
	 */
	public static FolderItem retrieveDocumentFromDocName(BaseFolders framework, String dDocName,
	                                                     int flags)
	                                                     throws ServiceException, DataException
	{
		DataBinder binder = framework.m_binder;
		Service cxt = framework.m_service;
		Workspace ws = framework.m_ws;

		// Bit 0x100 is set on this call's copy of the flags before the document query. What it
		// changes there is decided by the called method.
		flags |= 0x100;
		DataResultSet drset = FoldersUtils.retrieveDocumentInformation(binder, cxt, ws, dDocName, flags);
		FolderItem item = null;
		// first() is false on an empty set, so an empty result gives null.
		if ((null != drset) && drset.first())
		{
			item = constructFolderItemFromDocInfo(framework, drset);
			item.m_doesExist = true;
		}

		return item;
	}

	/**
	 * Constructs an item representation from the document information.
	 * 
	 * @param framework
	 * @param docInfo
	 * @throws DataException
	 *             Thrown if a problem occurred while accessing the underlying data.
	 * @throws ServiceException
	 *             Thrown if a problem occurred generating the exception.
	 */
	public static FolderItem constructFolderItemFromDocInfo(BaseFolders framework, ResultSet docInfo)
	                                                        throws DataException,
	                                                        ServiceException
	{
		DataResultSet itemInfo = new DataResultSet();
		// The copy gives a mutable set that can take the folder file columns.
		itemInfo.copy(docInfo);

		// Load document folder information
		// NOTE: The only reason we use itemInfo is becasue docInfo is const and
		// cannot mutate it.
		DataResultSet fileInfo = FoldersUtils.getFileInfoFromDocName(framework,
		                                                             itemInfo.getStringValueByName("dDocName"));
		// When the document is filed in a folder, its FolderFiles row is merged in by dDocName. A
		// document that is not filed keeps only its revision columns.
		if (null != fileInfo && !fileInfo.isEmpty())
		{
			itemInfo.mergeWithFlags("dDocName", fileInfo, 16, 0);
		}

		IdcProperties params = new IdcProperties();
		// The current row of the merged copy becomes the params of a file item.
		Map map = ResultSetUtils.getCurrentRowMap(itemInfo);

		params.setMap(map);

		return constructFolderItemFromParameters(framework, params, 2048);
	}

	/**
	 * Updates the existing information of the item associated with the specified instance of
	 * <code>zendatra.folders.FolderItem</code>.
	 * 
	 * @param item
	 *            An instance of the <code>FolderItem</code> class.
	 * @param owner
	 *            username of the person who is the intended owner.
	 * @param permissions
	 * @throws DataException
	 *             Thrown if a problem occurred while setting the field values.
	 */
	public static void updateInfoForFolderItem(FolderItem item, String owner, String permissions)
	                                           throws DataException
	{
		boolean isLeaf = item.m_isLeaf;
		// The GUID field always mirrors m_id, including the empty string set for a missing id.
		String fieldName = isLeaf ? "fFileGUID" : "fFolderGUID";
		item.setFieldValue(fieldName, item.m_id);

		if (null != item.m_parentId)
		{
			item.setFieldValue("fParentGUID", item.m_parentId);
		}

		if (null != item.m_displayName)
		{
			fieldName = isLeaf ? "fFileName" : "fFolderName";
			// A name field already present wins. Only a missing one is derived from the display
			// name.
			if (null == item.getFieldValue(fieldName))
			{
				String newName = item.m_displayName;
				if (isLeaf)
				{
					// For files, everything from the first dot on is dropped. "report.v2.doc"
					// becomes "report".
					int dotIndex = newName.indexOf('.');
					if (dotIndex >= 0)
					{
						newName = newName.substring(0, dotIndex);
					}
				}

				item.setFieldValue(fieldName, newName);
			}
		}

		// Make sure our type is filled in...
		fieldName = isLeaf ? "fFileType" : "fFolderType";
		// A missing type field defaults to "owner".
		if (null == item.getFieldValue(fieldName))
		{
			item.setFieldValue(fieldName, "owner");
		}

		item.setFieldValue("fApplication", item.m_implementors.m_application);

		// fOwner is written as given, including null, so any earlier value is replaced.
		item.setFieldValue("fOwner", owner);

		// Permissions are written only when supplied, so an existing value survives a null
		// argument.
		if (null != permissions)
		{
			fieldName = item.m_isLeaf ? "filePermissions" : "folderPermissions";
			item.setFieldValue(fieldName, permissions);
		}
	}

	/**
	 * Retrieves the folder with the specified GUID.
	 * 
	 * @param framework
	 *            Implementation of the Java folders framework.
	 * @param folderGUID
	 *            Unique identifier of the folder being retrieved.
	 * @param flags
	 *            Bitwise mask for diverse actions.
	 * @return New reference to the <code>DataResultSet</code> object; if
	 *         nothing is found, the resultset is empty.
	 * @throws DataException
	 *             Thrown if a problem occurred accessing or retrieving
	 *             underlying data.
	 * @throws ServiceException
	 *             Thrown when an exception occurs.
	 */
	public static DataResultSet retrieveFolderFromGUIDEx(BaseFolders framework, String folderGUID,
	                                                     int flags)
	                                                     throws DataException, ServiceException
	{
		// Both sides are lowered, so "fld_root" finds FLD_ROOT. The GUID is added as a quoted
		// literal by appendValueWithQuotes.
		IdcStringBuilder whereClause = new IdcStringBuilder("(LOWER(FolderFolders.fFolderGUID) = ");
		whereClause.append("LOWER(");
		QueryUtils.appendValueWithQuotes(whereClause, folderGUID);
		whereClause.append("))");
		// Sorting and paging are both off, so the whole match set is copied and no ORDER BY is
		// added.
		DataResultSet folders = retrieveFolders(framework, whereClause, flags, false, false);
		return folders;
	}

	/**
	 * Retrieves folders using given IDs.
	 * 
	 * @param framework
	 *            Implementation of the Java folders framework.
	 * @param folderGUIDs
	 * 			  Comma separated list of guids of the folders being retrieved.
	 * @param flags
	 *            Bitwise mask for diverse actions.
	 * @return New reference to the <code>DataResultSet</code> object; if
	 *         nothing is found, the resultset is empty.
	 * @throws DataException
	 *             Thrown if a problem occurred accessing or retrieving
	 *             underlying data.
	 * @throws ServiceException
	 *             Thrown when an exception occurs.
	 */
	public static DataResultSet retrieveFoldersFromGUIDsEx(BaseFolders framework, String folderGUIDs,
	                                                     int flags)
	                                                     throws DataException, ServiceException
	{
		// Unlike the single-GUID lookup, this IN list compares case-sensitively. "A,B" yields
		// "FolderFolders.fFolderGUID IN ('A','B')" once quoted.
		IdcStringBuilder whereClause = new IdcStringBuilder("FolderFolders.fFolderGUID IN (");
		List folderGUIDsList = StringUtils.makeListFromSequenceSimple(folderGUIDs);
		boolean isFirstID = true;
		for (int idNo = 0; idNo < folderGUIDsList.size(); idNo++)
		{
			if (isFirstID)
			{
				isFirstID = false;
			}
			else
			{
				whereClause.append(",");
			}
			String folderGUID = (String)folderGUIDsList.get(idNo);
			QueryUtils.appendValueWithQuotes(whereClause, folderGUID);
		}
		whereClause.append(")");
		return retrieveFolders(framework, whereClause, flags, false, false);
	}

	/**
	 * Retrieves target folders of the given shortcut folders
	 * @param framework
	 * @param folders
	 * @param flags
	 * @return New reference to the <code>DataResultSet</code> object; if
	 *         nothing is found, the resultset is empty.
	 * @throws DataException
	 * 			Thrown if a problem occured accessing or retrieving
	 * 			underlying data.
	 * @throws ServiceException
	 */
	public static DataResultSet retrieveTargetFolders(BaseFolders framework, MutableResultSet folders, int flags)
		throws DataException, ServiceException
	{
		DataResultSet targetFolders = new DataResultSet();
		// A null or empty input gives an empty set rather than null.
		if (folders == null || folders.getNumRows() == 0)
		{
			return targetFolders;
		}

		FieldInfo fTargetFieldInfo = new FieldInfo();
		folders.getFieldInfo("fTargetGUID", fTargetFieldInfo);

		IdcStringBuilder targetGUIDList = new IdcStringBuilder();
		// Each target is added once. Several shortcuts to the same folder add a single GUID to the
		// list.
		List processedTargetGUIDs = new ArrayList();

		// The loop leaves the input's cursor past the last row, and callers that reuse it must
		// reposition it.
		folders.first();
		while (folders.isRowPresent())
		{
			String fTargetGUID = folders.getStringValue(fTargetFieldInfo.m_index);

			if (fTargetGUID != null &&
				fTargetGUID.length() > 0 &&
				!processedTargetGUIDs.contains(fTargetGUID))
			{
				if (targetGUIDList.length() > 0)
				{
					targetGUIDList.append(",");
				}
				targetGUIDList.append(fTargetGUID);
				processedTargetGUIDs.add(fTargetGUID);
			}
			folders.next();
		}

		if (targetGUIDList.length() > 0)
		{
			// 0x7FFFFFFF clears bit 0x80000000, so this lookup cannot overwrite the hasMoreResults
			// local that belongs to the listing the shortcuts came from.
			targetFolders = retrieveFoldersFromGUIDsEx(framework, targetGUIDList.toString(), (flags & 0x7FFFFFFF));
		}

		return targetFolders;
	}

	/**
	 * Builds the query for folders with a given name under the parent GUID. Unless
	 * FldEnforceCaseInsensitiveNameUniqueness is set false (it defaults to true), names are
	 * compared in lower case, so "Docs" and "docs" collide.
	 */
	public static DataResultSet retrieveFolderFromParentAndNameEx(BaseFolders framework,
	                                                              String parentGUID,
	                                                              String folderName, int flags)
	                                                              throws DataException,
	                                                              ServiceException
	{
		IdcStringBuilder whereClause = new IdcStringBuilder("fParentGUID = ");
		QueryUtils.appendValueWithQuotes(whereClause, parentGUID);

		if (SharedObjects.getEnvValueAsBoolean(
				"FldEnforceCaseInsensitiveNameUniqueness", true))
		{
			whereClause.append(" AND LOWER(fFolderName) = ");
			QueryUtils.appendValueWithQuotes(whereClause, folderName.toLowerCase());
		}
		else
		{
			whereClause.append(" AND fFolderName = ");
			QueryUtils.appendValueWithQuotes(whereClause, folderName);
		}
		// No sorting or paging is applied, so every match is returned and callers pick the first
		// row.
		DataResultSet drset = retrieveFolders(framework, whereClause, flags, false, false);
		return drset;
	}

	/**
	 * Get the child folders count in the given parent folder
	 * @param framework
	 * @param parent
	 * @param flags
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static int getChildFoldersCount(BaseFolders framework, FolderItem parent, int flags)
		throws DataException, ServiceException
	{
		// The count is taken over all children of the parent, without the browse filters used by
		// retrieveChildFolders.
		String queryText = "SELECT COUNT(*) as childFoldersCount FROM FolderFolders";
		IdcStringBuilder whereClause = new IdcStringBuilder("fParentGUID = ");
		QueryUtils.appendValueWithQuotes(whereClause, parent.m_id);
		// Sorting is cleared so that no ORDER BY is added to the aggregate query.
		resetSorting(framework.m_binder);
		framework.m_binder.putLocal("doSorting", "0");
		DataResultSet countRset = retrieveResultsForQuery(framework, queryText, whereClause,
				framework.m_service, framework.m_binder, flags);
		// An empty result or a value that does not parse gives -1.
		if (countRset.first())
		{
			String childFoldersCount = countRset.getStringValue(0);
			return NumberUtils.parseInteger(childFoldersCount, -1);
		}
		return -1;
	}
	
	/**
	 * Get the child folders count in the given parents folder(s)
	 * @param framework
	 * @param parentGUIDs
	 * @param flags
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static int getChildFoldersCount(BaseFolders framework, String parentGUIDs, int flags)
		throws DataException, ServiceException
	{
		String queryText = "SELECT COUNT(*) as childFoldersCount FROM FolderFolders";
		List parentGUIDList = StringUtils.makeListFromSequenceSimple(parentGUIDs);
		IdcStringBuilder whereClause = new IdcStringBuilder();
		// A single GUID uses "=", and several use an IN list. "P1,P2" becomes "fParentGUID in
		// ('P1','P2')" once quoted.
		if (parentGUIDList.size() == 1)
		{
			whereClause.append("fParentGUID = ");
			QueryUtils.appendValueWithQuotes(whereClause, (String)parentGUIDList.get(0));
		}
		else
		{
			whereClause.append("fParentGUID in (");
			for (int parentNo = 0; parentNo < parentGUIDList.size(); parentNo++)
			{
				if (parentNo > 0)
				{
					whereClause.append(",");
				}
				QueryUtils.appendValueWithQuotes(whereClause, 
						(String)parentGUIDList.get(parentNo));
			}
			whereClause.append(")");
		}
		resetSorting(framework.m_binder);
		framework.m_binder.putLocal("doSorting", "0");
		DataResultSet countRset = retrieveResultsForQuery(framework, queryText, whereClause, 
				framework.m_service, framework.m_binder, flags);
		if (countRset.first())
		{
			String childFoldersCount = countRset.getStringValue(0);
			return NumberUtils.parseInteger(childFoldersCount, -1);
		}
		return -1;
	}
	
	/**
	 * Retrieves the child folders contained in the specified parent folder.
	 * 
	 * @param framework
	 *            Implementation of the Java folders framework.
	 * @param parent
	 *            Parent folder item that is to be considered.
	 * @param flags
	 *            Bitwise mask for diverse actions.
	 * @return New reference to the <code>DataResultSet</code> object; if
	 *         nothing is found the resultset is empty.
	 * @throws DataException
	 *             Thrown if a problem occurred accessing or retrieving
	 *             underlying data.
	 * @throws ServiceException
	 *             Thrown if a problem occurred generating localization related
	 *             messages.
	 */
	public static DataResultSet retrieveChildFolders(BaseFolders framework, FolderItem parent,
	                                                 int flags)
	                                                 throws DataException, ServiceException
	{
		DataBinder binder = framework.m_binder;
		IdcStringBuilder whereClause = new IdcStringBuilder("fParentGUID = ");
		QueryUtils.appendValueWithQuotes(whereClause, parent.m_id);

		// The quoted user has its first and last characters removed, leaving the quoted form's
		// inner text for embedding inside the literals below.
		IdcStringBuilder formattedUser = new IdcStringBuilder();
		QueryUtils.appendValueWithQuotes(formattedUser, binder.getLocal("dUser"));
		String sqlUser = formattedUser.toString();
		sqlUser = sqlUser.substring(1, sqlUser.length() - 1);
		// We may want all of the folders disregarding the filter.
		if ((flags & 0x4000000) == 0)
		{
			// The parent-aware filter also adds the restriction clause for the parent, such as the
			// single personal folder under FLD_USERS.
			setFoldersRetrieveFilter(framework, whereClause, binder, parent);
			// The unique-links filter must follow the other filters, because it copies the clause
			// built so far into its subquery.
			addRetrieveUniqueLinksFilter(framework, whereClause);
		}

		if (parent.m_id.equals("FLD_ROOT"))
		{
			// Under FLD_ROOT, bit 0x80000 hides the application and system library folders.
			if ((flags & 0x80000) != 0)
			{
				String excludeWhereClause = " AND fFolderGUID <> 'FLD_APPLICATION_LIBRARY'" 
											+ " AND fFolderGUID <> 'FLD_SYSTEM_LIBRARY'";
				whereClause.append(excludeWhereClause);
			}
		}
		else if (parent.m_id.equals("FLD_USER:" + binder.getLocal("dUser")))
		{
			// Under the user's own FLD_USER folder, the same bit hides that user's SHARED_BY_ME
			// and SHARED_WITH_ME folders.
			if ((flags & 0x80000) != 0)
			{
				String excludeWhereClause = " AND fFolderGUID <> 'FLD_USER:" + sqlUser + ":SHARED_BY_ME'"; 
				excludeWhereClause = excludeWhereClause + " AND fFolderGUID <> 'FLD_USER:" + sqlUser + ":SHARED_WITH_ME'"; 
				whereClause.append(excludeWhereClause);
			}
		}

		// When retrieving employees folders are excluded. This is done by excluding the folder FLD_USERS
		// from the results.
		if (parent.m_id.equals("FLD_ROOT"))
		{
			// Bit 0x200000 removes FLD_USERS from a root listing.
			if ((flags & 0x200000) != 0)
			{
				String excludeWhereClause = " AND fFolderGUID <> 'FLD_USERS'";
				whereClause.append(excludeWhereClause);
			}
		}
		
		// Exclude the folder FLD_ENTERPRISE_LIBRARY from the results if requested.
		if (parent.m_id.equals("FLD_ROOT"))
		{
			// Bit 0x400000 removes FLD_ENTERPRISE_LIBRARY from a root listing.
			if ((flags & 0x400000) != 0)
			{
				String excludeWhereClause = " AND fFolderGUID <> 'FLD_ENTERPRISE_LIBRARY'";
				whereClause.append(excludeWhereClause);
			}
		}
		
		// Retrieves only the Users and Enterprises folder for browsing. 
		if (parent.m_id.equals("FLD_ROOT"))
		{
			// Bit 0x800000 keeps only FLD_USERS and FLD_ENTERPRISE_LIBRARY. Combined with
			// 0x200000, only the enterprise library can match.
			if ((flags & 0x800000) != 0)
			{
				String excludeWhereClause = " AND (fFolderGUID = 'FLD_USERS' OR fFolderGUID = 'FLD_ENTERPRISE_LIBRARY')";
				whereClause.append(excludeWhereClause);
			}
		}

		// The builder is shared through the service cache, so the preProcessRetrievedFolders
		// filter can change or replace it. The object read back is what the queries use.
		framework.m_service.setCachedObject("whereClauseBuilder", 
				whereClause);
		PluginFilters.filter("preProcessRetrievedFolders", framework.m_ws, 
				framework.m_binder, framework.m_service);
		whereClause = (IdcStringBuilder)framework.m_service.getCachedObject("whereClauseBuilder");

		// The count runs first on its own copy of the clause. retrieveFolders then restores
		// sorting, which the count cleared.
		int totalCount = retrieveFoldersCount(framework, whereClause, flags);
		binder.putLocal("TotalChildFoldersCount", Integer.toString(totalCount));
		// Bit 0x80000000 makes computeHasMoreFlag publish hasMoreResults, which is read back here
		// as hasMoreChildFolders.
		DataResultSet childFolders = retrieveFolders(framework, whereClause, flags | 0x80000000, true, true);
		boolean hasMoreResults = DataBinderUtils.getBoolean(binder, "hasMoreResults", false);
		binder.putLocal("hasMoreChildFolders", (hasMoreResults ? "1" : "0"));
		return childFolders;
	}
	
	/**
	 * Retrieves the child folders contained in the specified parent folders.
	 * 
	 * @param framework
	 *            Implementation of the Java folders framework.
	 * @param parentGUIDs
	 *            Comma separated list of the parent folder GUIDs.
	 * @param flags
	 *            Bitwise mask for diverse actions.
	 * @return New reference to the <code>DataResultSet</code> object; if
	 *         nothing is found the resultset is empty.
	 * @throws DataException
	 *             Thrown if a problem occurred accessing or retrieving
	 *             underlying data.
	 * @throws ServiceException
	 *             Thrown if a problem occurred generating localization related
	 *             messages.
	 */
	public static DataResultSet retrieveChildFolders(BaseFolders framework, String parentGUIDs,
                                                     int flags)
                                                     throws DataException, ServiceException
    {
		// The multi-parent form has no parent restriction, no plugin pre-filter and no 0x4000000
		// bypass. The base filters always apply.
		DataBinder binder = framework.m_binder;
		List parentGUIDList = StringUtils.makeListFromSequenceSimple(parentGUIDs);
		IdcStringBuilder whereClause = new IdcStringBuilder();
		if (parentGUIDList.size() == 1)
		{
			whereClause.append("fParentGUID = ");
			QueryUtils.appendValueWithQuotes(whereClause, (String)parentGUIDList.get(0));
		}
		else
		{
			whereClause.append("fParentGUID in (");
			for (int parentNo = 0; parentNo < parentGUIDList.size(); parentNo++)
			{
				if (parentNo > 0)
				{
					whereClause.append(",");
				}
				QueryUtils.appendValueWithQuotes(whereClause, (String)parentGUIDList.get(parentNo));
			}
			whereClause.append(")");
		}

		setFoldersRetrieveFilter(framework, whereClause, binder);
		addRetrieveUniqueLinksFilter(framework, whereClause);

		int totalCount = retrieveFoldersCount(framework, whereClause, flags);
		binder.putLocal("TotalChildFoldersCount", Integer.toString(totalCount));
		DataResultSet childFolders =
		        retrieveFolders(framework, whereClause, flags | 0x80000000,
		                        true, true);
		boolean hasMoreResults = DataBinderUtils.getBoolean(binder, "hasMoreResults", false);
		binder.putLocal("hasMoreChildFolders", (hasMoreResults ? "1" : "0"));
		return childFolders;
	}

	/**
	 * Modifies where clause to filter out any secondary links to folders having
	 * all links to folder displayed.
	 * 
	 * @param framework
	 * @param whereClause
	 */
	public static void addRetrieveUniqueLinksFilter(BaseFolders framework, 
													IdcStringBuilder whereClause)
	{
		// The whole clause built so far is copied into a subquery, so shortcuts whose target also
		// matches the same listing are dropped. For example, if folder X and a shortcut to X both
		// sit under P, only X is returned.
		boolean isRetrieveUniqueLinks = FoldersUtils.isFlagRetrieveUniqueLinksSet(framework.m_binder, null);
		if (isRetrieveUniqueLinks)
		{
			String whereClauseStr = whereClause.toString();
			String inWhereClause = 
				" AND (fTargetGUID IS NULL OR fTargetGUID NOT IN (SELECT fFolderGUID FROM FolderFolders WHERE "
				+ whereClauseStr + "))";
			whereClause.append(inWhereClause);
		}
	}
	
	/**
	 * Retrieves the file with the specified GUID.
	 * 
	 * @param framework
	 *            Implementation of the Java folders framework.
	 * @param fileGUID
	 *            Unique identifier of the file being retrieved.
	 * @param flags
	 *            Bitwise mask for diverse actions.
	 * @return New reference to the <code>DataResultSet</code> object; if
	 *         nothing is found, the resultset is empty.
	 * @throws DataException
	 *             Thrown if a problem occurred accessing or retrieving
	 *             underlying data.
	 * @throws ServiceException
	 *             Thrown if a problem occurred generating the exception.
	 */
	public static DataResultSet retrieveFileFromGUIDEx(BaseFolders framework, String fileGUID,
	                                                   int flags)
	                                                   throws DataException, ServiceException
	{
		// An exact GUID match with no sorting. retrieveFiles still adds the Revisions join and
		// status rules.
		IdcStringBuilder whereClause = new IdcStringBuilder("fFileGUID = ");
		QueryUtils.appendValueWithQuotes(whereClause, fileGUID);

		return retrieveFiles(framework, whereClause, flags, false);
	}
	
	/**
	 * Retrieves files using given IDs.
	 * 
	 * @param framework
	 *            Implementation of the Java folders framework.
	 * @param fileGUIDs
	 * 			  Comma separated list of guids of the files being retrieved.
	 * @param flags
	 *            Bitwise mask for diverse actions.
	 * @return New reference to the <code>DataResultSet</code> object; if
	 *         nothing is found, the resultset is empty.
	 * @throws DataException
	 *             Thrown if a problem occurred accessing or retrieving
	 *             underlying data.
	 * @throws ServiceException
	 *             Thrown when an exception occurs.
	 */
	public static DataResultSet retrieveFilesFromGUIDsEx(BaseFolders framework, String fileGUIDs,
	                                                     int flags)
	                                                     throws DataException, ServiceException
	{
		// Builds a case-sensitive IN list of quoted GUIDs, the same way as the folder version.
		IdcStringBuilder whereClause = new IdcStringBuilder("fFileGUID IN (");
		List fileGUIDsList = StringUtils.makeListFromSequenceSimple(fileGUIDs);
		boolean isFirstID = true;
		for (int idNo = 0; idNo < fileGUIDsList.size(); idNo++)
		{
			if (isFirstID)
			{
				isFirstID = false;
			}
			else
			{
				whereClause.append(",");
			}
			String fileGUID = (String)fileGUIDsList.get(idNo);
			QueryUtils.appendValueWithQuotes(whereClause, fileGUID);
		}
		whereClause.append(")");
		return retrieveFiles(framework, whereClause, flags, false);
	}

	/**
	 * Retrieves the file with the specified fileName.
	 * 
	 * @param framework
	 *            Implementation of the Java folders framework.
	 * @param parent
	 *            Parent folderItem in which the childs are to be retrieved.
	 * @param fileName
	 *            Name of the file being accessed.
	 * @param flags
	 *            Bitwise mask for diverse actions.
	 * @return New reference to the <code>DataResultSet</code> object; if
	 *         nothing is found, the resultset is empty.
	 * @throws DataException
	 *             Thrown if a problem occurred accessing or retrieving
	 *             underlying data.
	 * @throws ServiceException
	 *             Thrown if a problem occurred generating the exception.
	 */
	public static DataResultSet retrieveFileFromParentAndNameEx(BaseFolders framework,
	                                                            FolderItem parent, String fileName,
	                                                            int flags)
	                                                            throws DataException,
	                                                            ServiceException
	{
		// The parent's own m_id is used. Callers that start from a shortcut folder pass the
		// resolved target, as retrieveItemAtPathEx does.
		IdcStringBuilder whereClause = new IdcStringBuilder("fParentGUID = ");
		QueryUtils.appendValueWithQuotes(whereClause, parent.m_id);

		boolean FileEnforceCaseInsensitiveNameUniqueness = SharedObjects
		        .getEnvValueAsBoolean("FileEnforceCaseInsensitiveNameUniqueness", true);

		// The folders configuration decides which name column is matched, and a missing value
		// means "contribution".
		String fldBrowsingMode = FoldersServiceUtils.getFoldersConfigurationValue("fldBrowsingMode", framework.m_binder, framework.m_service);
		if (fldBrowsingMode == null)
		{
			// Set Contribution mode as the default.
			fldBrowsingMode = "contribution";
		}

		// Consumption mode matches fPublishedFileName. Any other mode matches fFileName. Either
		// comparison is lower-cased unless FileEnforceCaseInsensitiveNameUniqueness is false.
		if (fldBrowsingMode.equalsIgnoreCase("consumption"))
		{
			if (FileEnforceCaseInsensitiveNameUniqueness)
			{
				whereClause.append(" AND LOWER(fPublishedFileName) = ");
				QueryUtils.appendValueWithQuotes(whereClause, fileName.toLowerCase());
			}
			else
			{
				whereClause.append(" AND fPublishedFileName = ");
				QueryUtils.appendValueWithQuotes(whereClause, fileName);
			}

		}
		else
		{
			// Checks for FileEnforceCaseInsensitiveNameUniqueness property
			if (FileEnforceCaseInsensitiveNameUniqueness)
			{
				whereClause.append(" AND LOWER(fFileName) = ");
				QueryUtils.appendValueWithQuotes(whereClause, fileName.toLowerCase());
			}
			else
			{
				whereClause.append(" AND fFileName = ");
				QueryUtils.appendValueWithQuotes(whereClause, fileName);
			}
		}

		return retrieveFiles(framework, whereClause, flags, false);
	}

	/**
	 * Get the child files count in the given parent folder
	 * @param framework
	 * @param parent
	 * @param flags
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static int getChildFilesCount(BaseFolders framework, FolderItem parent, int flags)
		throws DataException, ServiceException
	{
		// The count reads FolderFiles alone, without the Revisions join, so it also counts files
		// whose revision retrieveFiles would leave out.
		String queryText = "SELECT COUNT(*) as childFilesCount FROM FolderFiles";
		IdcStringBuilder whereClause = new IdcStringBuilder("fParentGUID = ");
		QueryUtils.appendValueWithQuotes(whereClause, parent.m_id);
		resetSorting(framework.m_binder);
		framework.m_binder.putLocal("doSorting", "0");
		DataResultSet countRset = retrieveResultsForQuery(framework, queryText, whereClause,
				framework.m_service, framework.m_binder, flags);
		if (countRset.first())
		{
			String childFilesCount = countRset.getStringValue(0);
			return NumberUtils.parseInteger(childFilesCount, -1);
		}
		return -1;
	}
	
	/**
	 * Get the child files count in the given parents folder(s)
	 * @param framework
	 * @param parentGUIDs
	 * @param flags
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static int getChildFilesCount(BaseFolders framework, String parentGUIDs, int flags)
		throws DataException, ServiceException
	{
		String queryText = "SELECT COUNT(*) as childFilesCount FROM FolderFiles";
		List parentGUIDList = StringUtils.makeListFromSequenceSimple(parentGUIDs);
		// An IN list is used even for a single GUID.
		IdcStringBuilder whereClause = new IdcStringBuilder("fParentGUID in (");
		for (int parentNo = 0; parentNo < parentGUIDList.size(); parentNo++)
		{
			if (parentNo > 0)
			{
				whereClause.append(",");
			}
			QueryUtils.appendValueWithQuotes(whereClause, (String)parentGUIDList.get(parentNo));
		}
		whereClause.append(")");
		resetSorting(framework.m_binder);
		framework.m_binder.putLocal("doSorting", "0");
		DataResultSet countRset = retrieveResultsForQuery(framework, queryText, whereClause,
				framework.m_service, framework.m_binder, flags);
		if (countRset.first())
		{
			String childFilesCount = countRset.getStringValue(0);
			return NumberUtils.parseInteger(childFilesCount, -1);
		}
		return -1;
	}
	
	/**
	 * Retrieves all of the file contained in the specified parent folder.
	 * 
	 * @param framework
	 *            Implementation of the Java folders framework.
	 * @param parent
	 *            Parent folder from which to access the contained files.
	 * @param flags
	 *            Bitwise mask for diverse actions.
	 * @return New reference to the <code>DataResultSet</code> object; if
	 *         nothing is found, the resultset is empty.
	 * @throws ServiceException
	 *             Thrown if a problem occurred generating localization related
	 *             messages.
	 * @throws DataException
	 *             Thrown if a problem occurred accessing or retrieving
	 *             underlying data.
	 */
	public static DataResultSet retrieveChildFiles(BaseFolders framework, FolderItem parent,
	                                               int flags)
	                                               throws ServiceException, DataException
	{
		DataBinder binder = framework.m_binder;

		// The parent test is wrapped in parentheses so the clauses appended later combine with it
		// as one unit.
		IdcStringBuilder whereClause = new IdcStringBuilder("(fParentGUID = ");
		QueryUtils.appendValueWithQuotes(whereClause, parent.m_id);
		whereClause.append(")");

		// We may want all of the files disregarding the filter.
		if ((flags & 0x4000000) == 0)
		{
			// Bit 0x4000000 bypasses the browse filters and lists every file of the parent.
			setFilesRetrieveFilter(framework, whereClause, framework.m_binder);
		}

		// The count gets a copy, because computeRetrieveFilesWhereClause appends the Revisions
		// join to whatever builder it receives.
		IdcStringBuilder countWhereClause = new IdcStringBuilder(whereClause.toString());
		int totalCount = retrieveFilesCount(framework, countWhereClause, flags);
		binder.putLocal("TotalChildFilesCount", Integer.toString(totalCount));
		// Bit 0x80000000 makes the hasMoreResults local get published for this listing.
		DataResultSet childFiles = retrieveFiles(framework, whereClause, flags | 0x80000000, true);
		boolean hasMoreResults = DataBinderUtils.getBoolean(binder, "hasMoreResults", false);
		binder.putLocal("hasMoreChildFiles", (hasMoreResults ? "1" : "0"));
		return childFiles;
	}
	
	/**
	 * Retrieves all of the file contained in the specified parent folders.
	 * 
	 * @param framework
	 *            Implementation of the Java folders framework.
	 * @param parentGUIDs
	 *            Comma separated list of the parent folder GUIDs.
	 * @param flags
	 *            Bitwise mask for diverse actions.
	 * @return New reference to the <code>DataResultSet</code> object; if
	 *         nothing is found, the resultset is empty.
	 * @throws ServiceException
	 *             Thrown if a problem occurred generating localization related
	 *             messages.
	 * @throws DataException
	 *             Thrown if a problem occurred accessing or retrieving
	 *             underlying data.
	 */
	public static DataResultSet retrieveChildFiles(BaseFolders framework, String parentGUIDs,
                                                   int flags)
                                                   throws ServiceException, DataException
    {
		DataBinder binder = framework.m_binder;
		List parentGUIDList = StringUtils.makeListFromSequenceSimple(parentGUIDs);
		IdcStringBuilder whereClause = new IdcStringBuilder();
		if (parentGUIDList.size() == 1)
		{
			whereClause.append("fParentGUID = ");
			QueryUtils.appendValueWithQuotes(whereClause, (String)parentGUIDList.get(0));
		}
		else
		{
			whereClause.append("fParentGUID in (");
			for (int parentNo = 0; parentNo < parentGUIDList.size(); parentNo++)
			{
				if (parentNo > 0)
				{
					whereClause.append(",");
				}
				QueryUtils.appendValueWithQuotes(whereClause, (String)parentGUIDList.get(parentNo));
			}
			whereClause.append(")");
		}

		// No bypass bit is checked here, so the file filters always apply.
		setFilesRetrieveFilter(framework, whereClause, framework.m_binder);
		int totalCount = retrieveFilesCount(framework, whereClause, flags);
		binder.putLocal("TotalChildFilesCount", Integer.toString(totalCount));
		DataResultSet childFiles = retrieveFiles(framework, whereClause, flags | 0x80000000, true);
		boolean hasMoreResults = DataBinderUtils.getBoolean(binder, "hasMoreResults", false);
		binder.putLocal("hasMoreChildFiles", (hasMoreResults ? "1" : "0"));
		return childFiles;
	}

	/**
	 * Appends clause to current clause if valid. The added clause is prefixed
	 * by the conjunction when the current clause is not empty.
	 * 
	 * @param whereClause
	 * @param additionalWhereClause
	 * @param conjunction
	 * @return
	 */
	public static IdcStringBuilder appendClause(IdcStringBuilder whereClause,
	                                            String additionalWhereClause, String conjunction)
	{
		int whereClauseLength = whereClause.length();
		// A null or empty addition leaves the clause untouched. Otherwise it is added in
		// parentheses, with the conjunction only when the clause is non-empty: "" becomes " (a=1)"
		// and "x" becomes "x AND (a=1)".
		if ((additionalWhereClause != null) && (additionalWhereClause.length() > 0))
		{
			if (whereClauseLength > 0)
			{
				whereClause.append(" ");
				whereClause.append(conjunction);
			}
			whereClause.append(" (");
			whereClause.append(additionalWhereClause);
			whereClause.append(")");
		}
		return whereClause;
	}

	/**
	 * Determine the sorting information applicable to BaseFolders objects.
	 * @param binder
	 *            Service parameters.
	 * @throws ServiceException
	 *             Thrown if an invalid parameter was specified by the caller.
	 */
	public static void setFoldersSorting(DataBinder binder)
	                                     throws ServiceException
	{
		// The requested field and order are checked before being stored, because
		// constructOrderByClauseForQuery puts them into the SQL text as they are.
		String sortField = binder.getLocal("foldersSortField");
		String sortOrder = binder.getLocal("foldersSortOrder");

		if ((sortField != null) && (sortField.length() > 0))
		{
			// "fItemName" is a generic alias that maps to the folder name column.
			if (sortField.equalsIgnoreCase("fItemName"))
			{
				sortField = "fFolderName";
			}

			// Make sure the field name is valid.
			//TODO: TEXT cannot be used in order by when it is ORACLE DB. Check if need to ignore if it is TEXT sort field 
			FieldInfo fieldInfo = BaseFolders.getFoldersFieldInfo(sortField);
			// Only columns known to BaseFolders for folders are accepted. Anything else raises
			// csFldInvalidParameter naming foldersSortField.
			if (fieldInfo == null)
			{
				String errorMsg = LocaleUtils.encodeMessage("csFldInvalidParameter", null,
				                                            sortField, "foldersSortField");
				throw new ServiceException(errorMsg);
			}
		}

		// ASC and DESC are accepted in any case. A missing order passes, and setSortingEx then
		// supplies the default.
		if ((sortOrder != null) && (!sortOrder.equalsIgnoreCase("ASC"))
		        && (!sortOrder.equalsIgnoreCase("DESC")))
		{
			String errorMsg = LocaleUtils.encodeMessage("csFldInvalidParameter", null, sortOrder,
			                                            "foldersSortOrder");
			throw new ServiceException(errorMsg);
		}
		// The defaults are fFolderName and ASC. setSortingEx also turns doSorting on.
		setSortingEx(binder, sortField, sortOrder, "fFolderName", "ASC");
	}

	/**
	 * Determine the sorting information applicable to BaseFolderFiles objects.
	 * 
	 * @param binder
	 *            Service parameters.
	 * @throws ServiceException
	 *             Thrown if an invalid parameter was specified by the caller.
	 */
	public static void setFilesSorting(DataBinder binder)
	                                   throws ServiceException
	{
		String sortField = binder.getLocal("filesSortField");
		String sortOrder = binder.getLocal("filesSortOrder");

		if ((sortField != null) && (sortField.length() > 0))
		{
			// For files, "fItemName" maps to fFileName.
			if (sortField.equalsIgnoreCase("fItemName"))
			{
				sortField = "fFileName";
			}

			//TODO: TEXT cannot be used in order by when ORACLE DB. Check if need to ignore if it is TEXT sort field
			FieldInfo fieldInfo = BaseFolders.getFolderFilesFieldInfo(sortField);
			if (fieldInfo == null)
			{
				String errorMsg = LocaleUtils.encodeMessage("csFldInvalidParameter", null,
				                                            sortField, "filesSortField");
				throw new ServiceException(errorMsg);
			}

			// Resolve edge conditions.
			if (sortField.equalsIgnoreCase("dDocName"))
			{
				// dDocName exists in both FolderFiles and Revisions, which the file queries join,
				// so the sort column is qualified.
				sortField = "FolderFiles.dDocName";
			}
		}

		if ((sortOrder != null) && (!sortOrder.equalsIgnoreCase("ASC"))
		        && (!sortOrder.equalsIgnoreCase("DESC")))
		{
			String errorMsg = LocaleUtils.encodeMessage("csFldInvalidParameter", null, sortOrder,
			                                            "filesSortOrder");
			throw new ServiceException(errorMsg);
		}
		// The defaults are fFileName and ASC.
		setSortingEx(binder, sortField, sortOrder, "fFileName", "ASC");
	}

	/**
	 * Sets sort field and sort order in the binder
	 * @param binder
	 * @param sortField
	 * @param sortOrder
	 * @param defaultSortField
	 * @param defaultSortOrder
	 */
	public static void setSortingEx(DataBinder binder, String sortField, String sortOrder,
									String defaultSortField, String defaultSortOrder)
	{
		// An empty or missing field or order falls back to the given default. The result is
		// published as itemSortField and itemSortOrder.
		if ((sortField == null) || (sortField.length() == 0))
		{
			binder.putLocal("itemSortField", defaultSortField);
		}
		else
		{
			binder.putLocal("itemSortField", sortField);
		}

		if ((sortOrder == null) || (sortOrder.length() == 0))
		{
			binder.putLocal("itemSortOrder", defaultSortOrder);
		}
		else
		{
			binder.putLocal("itemSortOrder", sortOrder);
		}
		// doSorting is what retrieveResultsForQueryEx reads to decide whether an ORDER BY is
		// added.
		binder.putLocal("doSorting", "1");
	}
	
	/**
	 * Removes the sort locals and sets doSorting to "0", so the next query built has no ORDER BY.
	 */
	public static void resetSorting(DataBinder binder)
	{
		binder.removeLocal("itemSortField");
		binder.removeLocal("itemSortOrder");
		binder.putLocal("doSorting", "0");
	}

	/**
	 * Counts the folders for given where clause
	 * @param framework
	 * @param whereClause
	 * @param flags
	 * @return number of folders, or -1 if it could not be determined
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static int retrieveFoldersCount(BaseFolders framework, IdcStringBuilder whereClause, 
	                                    int flags)
	                     throws ServiceException, DataException
	{
		DataBinder binder = framework.m_binder;
		Service service = framework.m_service;
		// Counting needs no order, and the sort locals would otherwise add an ORDER BY to the
		// aggregate.
		resetSorting(binder);
		String countQuery = "SELECT COUNT(*) FROM FolderFolders";
		// The caller's clause is copied, so the ROWNUM cap and any security clause do not change
		// it.
		IdcStringBuilder countWhereClause = new IdcStringBuilder(whereClause.toString());
		JdbcManager manager = (JdbcManager)framework.m_ws.getManagerObject();
		
		// A binder value wins over FldMaxTotalChildFoldersCount, and -1 means no cap.
		int maxTotalChildFoldersCount = DataBinderUtils.getInteger(binder, "maxTotalChildFoldersCount",
				SharedObjects.getEnvironmentInt("FldMaxTotalChildFoldersCount", -1));
		int combinedStartRow = DataBinderUtils.getInteger(binder, "combinedStartRow", 0);
		boolean doCombinedPagination = StringUtils.convertToBool(binder.getLocal("doCombinedBrowse"), false);
		boolean foldersFirst = StringUtils.convertToBool(binder.getLocal("foldersFirst"), true);
		// Raise the max limit to the combined start row when folders come first in a combined browse.
		if (doCombinedPagination && (maxTotalChildFoldersCount != -1) 
			    && (maxTotalChildFoldersCount < combinedStartRow) && foldersFirst)
		{
			// In a combined browse with folders first, a cap below combinedStartRow is raised to
			// it. A cap of 100 with start row 150 becomes 150.
			maxTotalChildFoldersCount = combinedStartRow;
		}
		// A cap of 0 answers 0 without running a query.
		if (maxTotalChildFoldersCount == 0) //no need to do the count if it is 0 anyway.
		{
			return 0;
		}
		else if ((maxTotalChildFoldersCount > -1) && manager.isOracle())
		{
			// On Oracle a positive cap bounds the scan with ROWNUM, so 5000 matches with a cap of
			// 100 count as 100. Other databases always count every match.
			countWhereClause.append(" AND (ROWNUM <= ").append(String.valueOf(maxTotalChildFoldersCount)).append(")");
		}

		// The Ex variant is used, so the itemStartRow and itemCount paging and the hasMoreResults
		// flag are not applied to the count.
		ResultSet countResultset = retrieveResultsForQueryEx(framework, countQuery, countWhereClause,
				service, binder, flags);
		DataResultSet dataResultSet = copyResults(countResultset);
		// The count is read from column 0 of the copied row. A value that does not parse gives -1.
		String count = dataResultSet.getStringValue(0);
		return NumberUtils.parseInteger(count, -1);
	}
	
	/**
	 * Retrieves folders for given where clause
	 * @param framework
	 * @param whereClause
	 * @param flags
	 * @param doSorting
	 * @param isPagination
	 * @return result set
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static DataResultSet retrieveFolders(BaseFolders framework, IdcStringBuilder whereClause, 
	                                            int flags, boolean doSorting, boolean isPagination)
	                     throws DataException, ServiceException
	{
		DataBinder binder = framework.m_binder;
		Service service = framework.m_service;
		
		String queryText = "SELECT * FROM FolderFolders";
		if (doSorting)
		{
			// Sorting validates the binder's folder sort request and may throw on bad input.
			// Without it, all sort locals are cleared.
			setFoldersSorting(binder);
		}
		else 
		{
			resetSorting(binder);
		}
		if (isPagination)
		{
			// The folder-specific paging locals are copied into the generic itemStartRow and
			// itemCount, which retrieveResultsForQuery reads.
			int folderStartRow = DataBinderUtils.getInteger(binder, "folderStartRow", 0);
			int folderCount = DataBinderUtils.getInteger(binder, "folderCount", -1);
			if (Report.m_verbose)
			{
				Report.trace("frameworkfolders", "FolderItemFactoryUtils.retrieveFolders() folderStartRow " + folderStartRow, null);
			}
			if (Report.m_verbose)
			{
				Report.trace("frameworkfolders", "FolderItemFactoryUtils.retrieveFolders() folderCount " + folderCount, null);
			}
			binder.putLocal("itemStartRow", Integer.toString(folderStartRow));
			binder.putLocal("itemCount", Integer.toString(folderCount));

			JdbcManager manager = (JdbcManager)framework.m_ws.getManagerObject();
			// When a page size is known on Oracle, a FIRST_ROWS hint is added.
			if ((folderCount> -1) && manager.isOracle())
			{
				// Start row 20 with count 10 gives FIRST_ROWS(31). The extra row is the one
				// hasMoreResults looks for.
				int rowEstimate = folderCount + folderStartRow + 1;
				queryText = "SELECT /*+ FIRST_ROWS(" + rowEstimate + ") */" + queryText.substring(6);
			}
		}
		else 
		{
			// Without paging, stale item locals are removed so the full result is copied.
			binder.removeLocal("itemStartRow");
			binder.removeLocal("itemCount");
		}
		
		DataResultSet foldersDataResultSet = retrieveResultsForQuery(framework, queryText, 
				whereClause, service, binder, flags);
		// Bit 0x80000000 is cleared before post-processing, so lookups made by the post-processors
		// leave hasMoreResults alone.
		foldersDataResultSet = postProcessRetrievedFolders(framework, foldersDataResultSet, flags & 0x7FFFFFFF); 
		return foldersDataResultSet;
	}

	/**
	 * Counts the files for given where clause
	 * @param framework
	 * @param whereClause
	 * @param flags
	 * @return number of files, or -1 if it could not be determined
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static int retrieveFilesCount(BaseFolders framework, IdcStringBuilder whereClause, 
	                                 int flags)
	                     throws ServiceException, DataException
	{
		DataBinder binder = framework.m_binder;
		Service service = framework.m_service;
		resetSorting(binder);

		// Files are counted over the FolderFiles and Revisions join, with the same revision rules
		// retrieveFiles applies.
		String countQuery = "SELECT COUNT(*) FROM FolderFiles, Revisions";

		String fldBrowsingMode = FoldersServiceUtils.getFoldersConfigurationValue("fldBrowsingMode", binder, service);
		if (fldBrowsingMode == null)
		{
			// Set Contribution mode as the default.
			fldBrowsingMode = "contribution";
		}

		// This appends to the builder the caller passed, and only the copy below gets the ROWNUM
		// cap.
		whereClause = computeRetrieveFilesWhereClause(framework, whereClause, flags, fldBrowsingMode);
		IdcStringBuilder countSpecificWhereClause = new IdcStringBuilder(whereClause.toString());
		JdbcManager manager = (JdbcManager)framework.m_ws.getManagerObject();
		
		// The cap logic mirrors the folder count. Here the cap is raised only when files come
		// first (foldersFirst false).
		int maxTotalChildFilesCount = DataBinderUtils.getInteger(binder, "maxTotalChildFilesCount",
				SharedObjects.getEnvironmentInt("FldMaxTotalChildFilesCount", -1));
		int combinedStartRow = DataBinderUtils.getInteger(binder, "combinedStartRow", 0);
		boolean doCombinedPagination = StringUtils.convertToBool(binder.getLocal("doCombinedBrowse"), false);
		boolean foldersFirst = StringUtils.convertToBool(binder.getLocal("foldersFirst"), true);
		// Raise the max limit to the combined start row when files come first in a combined browse.
		if (doCombinedPagination && (maxTotalChildFilesCount != -1) 
				&& (maxTotalChildFilesCount < combinedStartRow) && !foldersFirst)
		{
			maxTotalChildFilesCount = combinedStartRow;
		}
		if (maxTotalChildFilesCount == 0) //no need to do the count if it is 0 anyway.
		{
			return 0;
		}
		else if ((maxTotalChildFilesCount > -1) && manager.isOracle())
		{
			countSpecificWhereClause.append(" AND (ROWNUM <= ").append(String.valueOf(maxTotalChildFilesCount)).append(")");
		}

		// A raw count query: paging, hasMoreResults and broken-shortcut marking are not applied.
		ResultSet countResultset = retrieveResultsForQueryEx(framework, countQuery, countSpecificWhereClause, service, binder, flags);
		DataResultSet dataResultSet = copyResults(countResultset);
		String count = dataResultSet.getStringValue(0);
		return NumberUtils.parseInteger(count, -1);
	}

	/**
	 * Retrieves files for given where clause
	 * @param framework
	 * @param whereClause
	 * @param flags
	 * @param doSorting
	 * @return result set
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static DataResultSet retrieveFiles(BaseFolders framework, IdcStringBuilder whereClause, 
	                                          int flags, boolean doSorting)
	                     throws DataException, ServiceException
	{
		DataBinder binder = framework.m_binder;
		Service service = framework.m_service;
		

		String fldBrowsingMode = FoldersServiceUtils.getFoldersConfigurationValue("fldBrowsingMode", binder, service);
		if (fldBrowsingMode == null)
		{
			// Set Contribution mode as the default.
			fldBrowsingMode = "contribution";
		}

		// Only four Revisions columns are added to the FolderFiles columns. Anything else about a
		// document comes from the doc info merge in post-processing.
		String queryText = "SELECT FolderFiles.*, dRevLabel, dDocTitle, dID, dDocAuthor FROM FolderFiles, Revisions";
		whereClause = computeRetrieveFilesWhereClause(framework, whereClause, flags, fldBrowsingMode);
		if (doSorting)
		{
			setFilesSorting(binder);
			// doSorting is set right after setFilesSorting, which already turns it on.
			binder.putLocal("doSorting", "1");
		}
		else 
		{
			binder.putLocal("doSorting", "0");
			resetSorting(binder);
		}
		// Paging always applies to files. fileCount -1 (the default) means all rows from
		// fileStartRow.
		int fileStartRow = DataBinderUtils.getInteger(binder, "fileStartRow", 0);
		int fileCount = DataBinderUtils.getInteger(binder, "fileCount", -1);
		binder.putLocal("itemStartRow", Integer.toString(fileStartRow));
		binder.putLocal("itemCount", Integer.toString(fileCount));
		
		JdbcManager manager = (JdbcManager)framework.m_ws.getManagerObject();
		if ((fileCount> -1) && manager.isOracle())
		{
			// The Oracle hint follows the same arithmetic as for folders: count plus start plus
			// one.
			int rowEstimate = fileCount + fileStartRow + 1;
			queryText = "SELECT /*+ FIRST_ROWS(" + rowEstimate + ") */" + queryText.substring(6);
		}

		DataResultSet filesDataResultSet = retrieveResultsForQuery(framework, queryText, whereClause, service, binder, flags);
		// Bit 0x80000000 is cleared before post-processing.
		filesDataResultSet = postProcessRetrievedFiles(framework, filesDataResultSet, flags & 0x7FFFFFFF);
		// Display names are computed last, after the plugin filter may have replaced the set.
		FoldersUtils.calculateFileDisplayNames(filesDataResultSet, binder, service);
		return filesDataResultSet;
	}

	/**
	 * Computes the where clause for retrieve files based on the browsing mode given.
	 * @param framework
	 * @param whereClause
	 * @param flags
	 * @param fldBrowsingMode
	 * @return where clause for retrieving the files.
	 */
	public static IdcStringBuilder computeRetrieveFilesWhereClause(BaseFolders framework,
			IdcStringBuilder whereClause, int flags, String fldBrowsingMode)
	{
		// Join the folder files with their revisions
		DataBinder binder = framework.m_binder;
		// A dRevLabel local selects one labelled revision and overrides the browsing mode.
		int dRevLabel = DataBinderUtils.getLocalInteger(binder, "dRevLabel", -1);
		// The join to Revisions is appended to the caller's builder, which changes it for the
		// caller as well.
		whereClause = appendClause(whereClause, 
				"Revisions.dDocName = FolderFiles.dDocName", "AND");

		IdcStringBuilder innerSelect = new IdcStringBuilder("Revisions.dStatus<>'DELETED'");
		// Deleted revisions are always excluded. Expired ones are excluded too unless bit 1 is
		// set.
		if ((flags & 1) == 0)
		{
			innerSelect = appendClause(innerSelect, 
				"Revisions.dStatus<>'EXPIRED'", "AND");
		}
		if (dRevLabel != -1)
		{
			// The label is compared as a quoted string, for example "(Revisions.dRevLabel = '3')".
			innerSelect.append(" AND (Revisions.dRevLabel = ");
			QueryUtils.appendValueWithQuotes(innerSelect, Integer.toString(dRevLabel));
			innerSelect.append(')');
		}
		else if (fldBrowsingMode.equalsIgnoreCase("consumption"))
		{
			// Consumption mode shows the published revision with release state Y, U or I, and also
			// O when the action is "restore".
			innerSelect = appendClause(innerSelect,
					"Revisions.dRevisionID = FolderFiles.dPublishedRevisionID", "AND");
			String action = binder.getLocal("action");
			if ("restore".equals(action))
			{
				innerSelect = appendClause(innerSelect,
						"Revisions.dReleaseState in ('Y', 'U', 'I', 'O')", "AND");
			}
			else
			{
				innerSelect = appendClause(innerSelect,
						"Revisions.dReleaseState in ('Y', 'U', 'I')", "AND");
			}
		}
		else
		{
			// Contribution mode shows the revision the folder file currently points to.
			innerSelect = appendClause(innerSelect,
					"Revisions.dRevisionID = FolderFiles.dRevisionID", "AND");
		}
		// The revision rules go in one parenthesized group, giving for example "... AND
		// (Revisions.dDocName = FolderFiles.dDocName) AND (Revisions.dStatus<>'DELETED' AND (...)
		// AND (...))".
		whereClause = appendClause(whereClause, innerSelect.toString(), "AND");
		return whereClause;
	}

	/**
	 * Sets the folder retrieve filter and adds the restrictions that are associated
	 * with the parent folder.
	 * 
	 * @param framework
	 * @param whereClause
	 * @param binder
	 * @param parent
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static void setFoldersRetrieveFilter(BaseFolders framework,
	                                            IdcStringBuilder whereClause, DataBinder binder,
	                                            FolderItem parent)
	                                            throws DataException, ServiceException
	{
		// The base filters come first and the parent-specific restriction is appended after them.
		// An empty restriction adds nothing.
		setFoldersRetrieveFilter(framework, whereClause, binder);

		// The restriction is computed with flags 0 and may also set binder locals, such as
		// TotalChildFoldersCount.
		String restrictionClause = processRetrieveRestrictions(framework, parent, 0);
		if (Report.m_verbose)
		{
			Report.trace("frameworkfolders",
			             "processRetrieveRestrictions computed restriction clause "
			                     + restrictionClause, null);
		}
		appendClause(whereClause, restrictionClause, "AND");
	}

	/**
	 * Sets a filter for the folder retrieve query, depending on the parameters
	 * set in binder.
	 * @param framework
	 * @param whereClause
	 * @param binder
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static void setFoldersRetrieveFilter(BaseFolders framework,
	                                            IdcStringBuilder whereClause, DataBinder binder)
	                                            throws DataException, ServiceException
	{
		String folderFilterParams = binder.getLocal("foldersFilterParams");
		// foldersFilterParams names binder locals whose values must equal the folder column of the
		// same name.
		List filterParamsList = StringUtils.makeListFromSequenceSimple(folderFilterParams);

		IdcStringBuilder retrieveFilterClause = constructRetrieveFilter(filterParamsList, binder,
		                                                                BaseFolders.m_foldersFieldInfosMap);

		appendClause(whereClause, retrieveFilterClause.toString(), "AND");

		String foldersFilterQuery = binder.getLocal("foldersFilterQuery");
		if ((foldersFilterQuery != null) && (foldersFilterQuery.length() > 0))
		{
			// A free-form filter query is turned into a where clause by FoldersUtils.parseQuery
			// and added with AND.
			String foldersFilterQueryWhereClause =
			        FoldersUtils.parseQuery(framework, foldersFilterQuery);
			appendClause(whereClause, foldersFilterQueryWhereClause.toString(), "AND");
		}

		// Trash folders are hidden when trash is disabled globally or when the caller sets
		// IsIncludeTrash false. Both default to showing them.
		boolean isIncludeTrash = DataBinderUtils.getLocalBoolean(binder, "IsIncludeTrash", true);
		if ((!BaseFolders.m_isTrashEnabled) || (!isIncludeTrash))
		{
			String trashClause = "(NOT fFolderGUID LIKE 'FLD_TRASH:%')"; // Excludes Global Trash
			appendClause(whereClause, trashClause, "AND");
		}

		// set favorites filter if viewing contents of Favorites Folder
		setFoldersRetrieveFavoritesFilter(framework, whereClause, binder, true);

		// set follows (subscriptions) filter if viewing contents of Follows Folder
		setFoldersRetrieveSubscriptionsFilter(framework, whereClause, binder, true);

		// Do not return the folders inside the users' favorites folders.
		excludeFavoriteLinksFilter(framework, whereClause, binder, true, false);


	}

	/**
	 * Set favorites retrieve filter, which in effect sets this such that only user's favorites
	 * appear
	 * @param framework
	 * @param whereClause
	 * @param binder
	 * @param isFolders
	 */
	public static void setFoldersRetrieveFavoritesFilter(BaseFolders framework,
	                                            IdcStringBuilder whereClause, DataBinder binder,
	                                            boolean isFolders)
	{
		boolean isFavorite = FoldersUtils.getFilterFlag("filterFavorites", "Folders", binder);

		if (isFavorite)
		{
			// These filters apply only when the Folders filter flag for favorites or follows is
			// on.
			String userName = framework.m_service.getUserData().m_name;
			// Escape quotes in the user name for the SQL literal
			String sqlUserName = (userName == null) ? null : userName.replace("'", "''");
			// The container id is the user's favorites folder GUID as a quoted SQL literal.
			String usersFavoriteContainerID = "'FLD_USER:" + sqlUserName + ":FAVORITES'";
			if (isFolders)
			{
				// The subquery lists the targets of the shortcuts in the user's favorites folder.
				// A folder matches if it is such a target or a shortcut to one.
				String selectSQL =
				        "(SELECT fTargetGUID FROM FolderFolders WHERE fParentGUID = "
				                + usersFavoriteContainerID + ")";
				appendClause(whereClause, "(fFolderGUID IN " + selectSQL + ") OR (fTargetGUID IN "
				                                  + selectSQL + ")", "AND");
			}
			else
			{
				appendClause(whereClause,
				             "fFileGUID IN (SELECT fTargetGUID FROM FolderFiles WHERE fParentGUID = "
				                     + usersFavoriteContainerID + ")", "AND");
			}
		}
	}

	/**
	 * Set subscriptions (follows) retrieve filter, which in effect sets this such that only user's
	 * appear in Follows Folder
	 * @param framework
	 * @param whereClause
	 * @param binder
	 * @param isFolders
	 */
	public static void setFoldersRetrieveSubscriptionsFilter(BaseFolders framework,
	                                            IdcStringBuilder whereClause, DataBinder binder,
	                                            boolean isFolders)
	{
		boolean isSubscribed = FoldersUtils.getFilterFlag("filterFollows", "Folders", binder);

		if (isSubscribed)
		{
			String name = framework.m_service.getUserData().m_name;
			// Escape quotes in the user name for the SQL literal
			String userName = "'" + ((name == null) ? null : name.replace("'", "''")) + "'";
			if (isFolders)
			{
				// Follows are read from Subscription rows of alias type 'user' and subscription
				// type 'Folder'. Both the folder GUID and the shortcut target are tested.
				String selectSQL = "(SELECT dSubscriptionID FROM Subscription WHERE dSubscriptionAlias = " 
					+ userName + " AND dSubscriptionAliasType = 'user' AND dSubscriptionType = 'Folder')";
				appendClause(whereClause, "(fFolderGUID IN " + selectSQL + ") OR (fTargetGUID IN "
				                                  + selectSQL + ")", "AND");
			}
			else
			{
				// For files, follows are matched by dDocName against 'Basic' subscriptions.
				appendClause(whereClause, "FolderFiles.dDocName IN " +
						"(SELECT dSubscriptionID FROM Subscription WHERE dSubscriptionAlias = " 
						+ userName + " AND dSubscriptionAliasType = 'user' AND dSubscriptionType = 'Basic')", 
	             "AND");
			}
		}
	}


	/**
	 * Exclude items living in or being the users' favorites folders, depending on whether
	 * folders or files are retrieved and whether a search is done.
	 */
	public static void excludeFavoriteLinksFilter(BaseFolders framework,
            IdcStringBuilder whereClause, DataBinder binder,
            boolean isFolders, boolean isSearch)
    {
		// The LIKE pattern 'FLD_USER:%:FAVORITES' matches every user's favorites folder.
		String userFolderPrefix = "'FLD_USER:";
		String favoriteFolderSuffix = ":FAVORITES'";

		// A folder search drops both the favorites folders and their children. A file search drops
		// files inside favorites. A folder browse drops only the favorites folders themselves. A
		// file browse adds nothing.
		if (isFolders && isSearch)
		{
			appendClause(whereClause,
					"(fParentGUID NOT LIKE " + userFolderPrefix + "%" + favoriteFolderSuffix + ") AND" +
					" (fFolderGUID NOT LIKE " + userFolderPrefix + "%" + favoriteFolderSuffix + ")", "AND");
		}
		else if (!isFolders && isSearch)
		{
			appendClause(whereClause,
			        "(fParentGUID NOT LIKE " + userFolderPrefix + "%" + favoriteFolderSuffix + ")", "AND");
		}
		else if (isFolders && !isSearch)
		{
			appendClause(whereClause,
			        "(fFolderGUID NOT LIKE " + userFolderPrefix + "%" + favoriteFolderSuffix + ")", "AND");
		}
    }

	/**
	 * Exclude files which have having a status of DELETED or EXPIRED in the revision table
	 */
	public static void excludeDeletedExpiredItemsFilter(BaseFolders framework,
            IdcStringBuilder whereClause, DataBinder binder,
            boolean isFolders)
    {
		// Only file listings get the clause. For folders the builder is left unchanged.
		if (!isFolders)
		{
			appendClause(whereClause, "FolderFiles.dDocName IN " +
    				"(SELECT Revisions.dDocName FROM Revisions WHERE " +
    				"(Revisions.dDocName = FolderFiles.dDocName) " + 
    				"AND (Revisions.dStatus<>'DELETED') " + 
    				"AND (Revisions.dStatus<>'EXPIRED') " + 
    				"AND (Revisions.dRevisionID = FolderFiles.dRevisionID))", "AND");
		}
    }


	/**
	 * Set filter for file retrieval depending on given query parameters.
	 * @param framework
	 * @param whereClause
	 * @param binder
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static void setFilesRetrieveFilter(BaseFolders framework,
	                                          IdcStringBuilder whereClause, DataBinder binder)
	                                          throws DataException, ServiceException
	{
		// The file filters mirror the folder ones, using filesFilterParams, filesFilterQuery and
		// the Files filter flags.
		String folderFilterParams = binder.getLocal("filesFilterParams");
		List filterParamsList = StringUtils.makeListFromSequenceSimple(folderFilterParams);

		IdcStringBuilder retrieveFilterClause =
		        constructRetrieveFilter(filterParamsList, binder, BaseFolders.m_folderFilesFieldInfosMap);

		appendClause(whereClause, retrieveFilterClause.toString(), "AND");

		String filesFilterQuery = binder.getLocal("filesFilterQuery");
		if ((filesFilterQuery != null) && (filesFilterQuery.length() > 0))
		{
			String filesFilterQueryWhereClause =
			        FoldersUtils.parseQuery(framework, filesFilterQuery);
			appendClause(whereClause, filesFilterQueryWhereClause.toString(), "AND");
		}

		// set favorites filter if viewing contents of Favorites Folder
		boolean isFavorite = FoldersUtils.getFilterFlag("filterFavorites", "Files", binder);
		// The user name is escaped once here and used in both the favorites and the follows
		// subqueries.
		String userName = framework.m_service.getUserData().m_name;
		// Escape quotes in the user name for the SQL literal
		String sqlUserName = (userName == null) ? null : userName.replace("'", "''");

		if (isFavorite)
		{
			// A file is a favorite when its GUID is the target of a shortcut in the user's
			// favorites folder.
			String usersFavoriteContainerID = "'FLD_USER:" + sqlUserName + ":FAVORITES'";
			appendClause(whereClause,
			             "fFileGUID IN (SELECT fTargetGUID FROM FolderFiles WHERE fParentGUID = "
			                     + usersFavoriteContainerID + ")", "AND");
		}

		// set follows (subscriptions) filter if viewing contents of Follows Folder
		boolean isSubscribed = FoldersUtils.getFilterFlag("filterFollows", "Files", binder);

		if (isSubscribed)
		{
			String subAlias = "'" + sqlUserName + "'";
			appendClause(whereClause, "FolderFiles.dDocName IN " +
					"(SELECT dSubscriptionID FROM Subscription WHERE dSubscriptionAlias = " 
					+ subAlias + " AND dSubscriptionAliasType = 'user' AND dSubscriptionType = 'Basic')", 
        "AND");
		}
	}

	/**
	 * For each field specified in filterParamsList, adds a parenthesized clause
	 * verifying that the value of the field from the binder matches the
	 * field in the results.
	 * @param filterParamsList  Fields to process.
	 * @param binder  Binder to retrieve param values for clause.
	 * @param fieldInfos Field information for the results to check against.
	 * @return  Constructed filter clause, without leading conjunction (for passing
	 *          to appendClause())
	 */
	public static IdcStringBuilder constructRetrieveFilter(List filterParamsList,
														   DataBinder binder,
														   Map<String, FieldInfo> fieldInfos)
	                            			  throws DataException
	{
		IdcStringBuilder retrieveFilterClause = new IdcStringBuilder();
		// Each name in the list becomes a test "name=value" against the binder value of the same
		// name. The value is formatted by appendParam for the column's type.
		for (int paramNo =0; paramNo < filterParamsList.size() ;paramNo++)
		{
			IdcStringBuilder paramClause = new IdcStringBuilder();
			String param = (String)filterParamsList.get(paramNo);
			FieldInfo paramInfo = fieldInfos.get(param);
			String paramValue = binder.getLocal(param);
			// Names unknown to fieldInfos and empty values are skipped, so only known column names
			// reach the SQL text.
			if ((paramInfo != null) && (paramValue != null) && (paramValue.length() > 0))
			{
				paramClause.append(param);
				paramClause.append("=");
				QueryUtils.appendParam(paramClause, paramInfo.m_type, paramValue);
				// appendClause will add parenthesis if needed
				if (retrieveFilterClause.length() > 0)
				{
					// The first test goes in unwrapped and later ones are wrapped, giving "a=1 AND
					// (b=2)". The caller's appendClause wraps the whole result.
					appendClause(retrieveFilterClause, paramClause.toString(), "AND");
				}
				else
				{
					retrieveFilterClause.append(paramClause);
				}
			}
		}
		return retrieveFilterClause;
	}


	/**
	 * Both itemSortField and itemSortOrder must be present, or no clause is made. The order is
	 * upper-cased, for example "ORDER BY fFolderName ASC".
	 */
	public static String constructOrderByClauseForQuery(DataBinder binder)
	                                                    throws DataException
	{
		String orderClause = "";

		String sortField = binder.getLocal("itemSortField");
		String sortOrder = binder.getLocal("itemSortOrder");

		if ((sortField != null) && (sortField.length() > 0) && (sortOrder != null)
		        && (sortOrder.length() > 0))
		{
			orderClause = "ORDER BY " + sortField + ' ' + sortOrder.toUpperCase();
		}
		return orderClause;
	}

	/**
	 * 
	 * @param framework
	 * @param queryText
	 * @param whereClause
	 * @param service
	 * @param binder
	 * @param flags
	 * @return
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static DataResultSet retrieveResultsForQuery(BaseFolders framework, String queryText,
	                                                    IdcStringBuilder whereClause,
	                                                    Service service, DataBinder binder,
	                                                    int flags)
	                                                    throws DataException, ServiceException
	{
		ResultSet resultSet = retrieveResultsForQueryEx(framework, queryText, whereClause, service, binder, flags);

		// The generic paging locals set by retrieveFolders or retrieveFiles decide the window
		// copied. Defaults of 0 and -1 copy everything.
		int itemStartRow = DataBinderUtils.getInteger(binder, "itemStartRow", 0);
		int itemCount = DataBinderUtils.getInteger(binder, "itemCount", -1);
		if (Report.m_verbose)
		{
			Report.trace("frameworkfolders", "FolderItemFactoryUtils.retrieveResultsForQuery() itemCount " + itemCount, null);
		}
		if (Report.m_verbose)
		{
			Report.trace("frameworkfolders", "FolderItemFactoryUtils.retrieveResultsForQuery() itemCount " + itemStartRow, null);
		}
		// The copy reads from the live result set. hasMoreResults is computed after it, so it can
		// see whether a row remains past the window.
		DataResultSet dataResultSet = copyResults(resultSet, itemStartRow, itemCount);
		// For 25 rows with start 10 and count 10, the copy takes rows 11 to 20, and row 21 is
		// still present, so hasMoreResults becomes "1" when bit 0x80000000 is set.
		computeHasMoreFlag(framework, resultSet, binder, flags);
		// Broken shortcuts are marked on the copied rows only.
		markBrokenShortcuts(framework, dataResultSet, flags);
		return dataResultSet; 
	}


	/**
	 * 
	 * @param framework
	 * @param queryText
	 * @param whereClause
	 * @param service
	 * @param binder
	 * @param flags
	 * @return
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static ResultSet retrieveResultsForQueryEx(BaseFolders framework, String queryText,
	                                               IdcStringBuilder whereClause, 
	                                               Service service, DataBinder binder,
	                                               int flags)
	                                               throws DataException, ServiceException
	{
		Workspace workspace = framework.m_ws;

		// Add the security check only when permissions are to be applied
		if (0 != (flags & 0x20))
		{
			// Privilege level 1 is used unless the permissions local gives another. Only its first
			// character is mapped to rights.
			int privilegeLevel = 1;
			String permissions = binder.getLocal("permissions");
			if ((permissions != null) && (permissions.length() > 0))
			{
				privilegeLevel =
				        SecurityAccessListUtils.getPrivilegeRights(permissions.charAt(0));
			}

			String securityClause = FoldersSecurityUtils.constructSecurityClause(framework, privilegeLevel);
			// With AuthorDelete on, and bit 0x400 or 0x800 set, rows the user owns that are
			// shortcuts are also allowed. The clause becomes "<security> OR (fOwner LIKE '<user>'
			// AND fFolderType LIKE 'soft')".
			if (SharedObjects.getEnvValueAsBoolean("AuthorDelete", false) && securityClause != null && securityClause.length() > 0)
			{
				boolean isAddShortcutWhereClause = true;
				String shortcutWhereClause = "";
				if ((flags & 0x400) != 0)
				{
					shortcutWhereClause = " AND fFolderType LIKE 'soft')";
				}
				else if ((flags & 0x800) != 0)
				{
					shortcutWhereClause = " AND fFileType LIKE 'soft')";
				}
				else
				{
					isAddShortcutWhereClause = false;
				}
				if (isAddShortcutWhereClause)
				{
					IdcStringBuilder formattedUser = new IdcStringBuilder();
					QueryUtils.appendValueWithQuotes(formattedUser, binder.getLocal("dUser"));
					String sqlUser = formattedUser.toString();
					// Remove the '' at the beginning and the end.
					sqlUser = sqlUser.substring(1, sqlUser.length() - 1);
					securityClause = securityClause + " OR (fOwner LIKE '" + sqlUser + "'" + shortcutWhereClause;
				}
			}

			// The security clause is appended to the caller's builder itself, so a builder reused
			// for a second query carries it already.
			appendClause(whereClause, securityClause, "AND");

		}

		String orderClause = null;
		// doSorting is read from the binder, which is why callers set or reset the sort locals
		// before calling.
		boolean doSorting = DataBinderUtils.getBoolean(binder, "doSorting", false);
		if (doSorting)
		{
			orderClause = constructOrderByClauseForQuery(binder);
		}

		IdcStringBuilder query = new IdcStringBuilder(queryText);

		if ((whereClause != null) && (whereClause.length() > 0))
		{
			query.append(" WHERE ");
			// The clause goes through enclosingQueryWithSafeParenthesis before being placed after
			// WHERE.
			String whereClauseStr = QueryUtils.enclosingQueryWithSafeParenthesis(whereClause.toString());
			query.append(whereClauseStr);
		}

		if ((orderClause != null) && (orderClause.length() > 0))
		{
			query.append(" ");
			query.append(orderClause);
		}

		// The live result set is returned. Callers copy it before reading or paging it.
		ResultSet resultSet = workspace.createResultSetSQL(query.toString());
		return resultSet;
	}

	public static DataResultSet copyResults(ResultSet resultSet)
	{
		return copyResults(resultSet, 0, -1);
	}

	public static DataResultSet copyResults(ResultSet resultSet, int itemStartRow, int itemCount)
	{
		// Skip improves perf
		int numSkipped = resultSet.skip(itemStartRow);
		// Start rows beyond the data leave only the column definitions, so 5 rows with start 10
		// give an empty set that still has its fields.
		DataResultSet dataResultSet = new DataResultSet();
		if (itemCount != -1)
		{
			if (numSkipped < itemStartRow)
			{
				dataResultSet.copyFieldInfo(resultSet);
			}
			else
			{
				// The filter stops after itemCount rows, leaving the next row unread in the source
				// for computeHasMoreFlag.
				SimpleResultSetFilter filter = new SimpleResultSetFilter();
				filter.m_isFilterMaxRows = true;
				filter.m_maxRows = itemCount;
				dataResultSet.copyFilteredEx(resultSet, null, filter, false);
			}
		}
		else
		{
			// With count -1 every row after the skipped ones is copied, so start 10 copies from
			// row 11 to the end.
			dataResultSet.copy(resultSet);
		}
		return dataResultSet;
	}

	/**
	 * Reports whether the source still has a current row. The binder is written only when bit
	 * 0x80000000 is set, so internal lookups leave a listing's hasMoreResults alone.
	 */
	public static boolean computeHasMoreFlag(BaseFolders framework, ResultSet resultSet,
	                                         DataBinder binder, int flags)
	{
		boolean hasMoreResults = false;
		if (resultSet.isRowPresent())
		{
			hasMoreResults = true;
		}

		if ((flags & 0x80000000) != 0)
		{
			binder.putLocal("hasMoreResults", (hasMoreResults ? "1" : "0"));
		}
		return hasMoreResults;
	}

	/**
	 * Retrieves the doc infos for the specified files resultset from
	 * Revisions table
	 * @param framework
	 * @param filesResultSet
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static DataResultSet getDocInfosForFiles(BaseFolders framework, DataResultSet filesResultSet) 
	throws DataException, ServiceException
	{
		DataResultSet docInfos = null;
		
		int numOfQueryResultRows = filesResultSet.getNumRows();
		if (numOfQueryResultRows > 0)
		{

			FieldInfo queryResultNamefieldInfo = new FieldInfo();
			filesResultSet.getFieldInfo("dDocName", queryResultNamefieldInfo);

			// The array has one slot per row. Rows marked broken leave their slot null and are not
			// looked up.
			String[] dDocNames = new String[numOfQueryResultRows];
			List<String> linkDocNames = new ArrayList<String>();
			
			// Check if it is marked as broken
			FieldInfo brokenShortcut = new FieldInfo();
			// A missing fIsBrokenShortcut column (index -1) means no row was marked, because
			// markBrokenShortcuts adds the column only when it finds one.
			filesResultSet.getFieldInfo("fIsBrokenShortcut", brokenShortcut);
			FieldInfo isShortcut = new FieldInfo();
			filesResultSet.getFieldInfo("fFileType", isShortcut);
			// The result stays null when the set is empty or every row is a broken shortcut.
			boolean doGetDocInfos = false;
			boolean doGetLinkDocInfos = false;
			// For trash browsing, we need to get doc info for shortcuts in trash as well.
			boolean isExpired = StringUtils.convertToBool(framework.m_binder.getLocal("isExpired"), false);

			for (int rowNo = 0; rowNo < numOfQueryResultRows; rowNo++)
			{
				List rowValues = filesResultSet.getRowAsList(rowNo);
				String dDocName = (String)rowValues.get(queryResultNamefieldInfo.m_index);
				// Only retrieve doc info if it is not marked as broken.
				if ((brokenShortcut.m_index <= -1) || 
						!StringUtils.convertToBool((String)rowValues.get(brokenShortcut.m_index), false))
				{
					// Shortcut rows ("soft") are also collected apart, for the trash case below.
					doGetDocInfos = true;
					dDocNames[rowNo] = dDocName;
					// Need to retrieve dDocName of the link (including the shortcuts in trash)
					if ("soft".equalsIgnoreCase(
							(String)rowValues.get(isShortcut.m_index)))
					{
						doGetLinkDocInfos = true;
						linkDocNames.add(dDocName);
					}
				}
			}
			if (doGetDocInfos)
			{
				DataBinder binder = framework.m_binder;
				Service service = framework.m_service;
				Workspace ws = framework.m_ws;

				// Document info for all collected names is fetched in one call with flags 0.
				docInfos = FoldersUtils.retrieveDocumentInformation(binder, service, ws,
						dDocNames, 0);
				
				// If it is trash folder browsing, we need to retrieve the doc info of shortcuts in trash
				if (doGetLinkDocInfos && isExpired)
				{
					// Used in listing the correct view descriptor for the shortcut in trash
					binder.putLocal("isShortcutInTrash", "1");
					String[] dLinkDoc =  linkDocNames.toArray(new String[0]);

					// In trash browsing the shortcut documents are fetched again and appended.
					// When the first fetch was empty, they become the whole result.
					if (docInfos != null && !docInfos.isEmpty())
					{
						DataResultSet linkDocInfos = null;
						linkDocInfos = FoldersUtils.retrieveDocumentInformation(binder, service, ws, dLinkDoc, 0);
						if (linkDocInfos != null && !linkDocInfos.isEmpty())
						{
							docInfos.appendCompatibleRows(linkDocInfos);
						}
					}
					else
					{
						docInfos = FoldersUtils.retrieveDocumentInformation(binder, service, ws, dLinkDoc, 0);
					}
				}
			}
		}
		return docInfos;
	}
	
	/**
	 * Unify the files if requested, load their document information unless flagged otherwise,
	 * append the extra fields and invoke the "postProcessRetrievedFiles" filter.
	 * 
	 * @param framework
	 * @param filesResultSet
	 * @param flags
	 * @return
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static DataResultSet postProcessRetrievedFiles(BaseFolders framework, DataResultSet filesResultSet, int flags) 
		throws DataException, ServiceException
	{
		DataBinder binder = framework.m_binder;
		Service service = framework.m_service;

		// An empty or null set is returned at once, with no filter call.
		if (filesResultSet == null || filesResultSet.getNumRows() == 0)
		{
			return filesResultSet;
		}
		else
		{
			// Unify resultset if doRetrieveUniqueLinks has been set
			boolean doRetrieveUniqueLinks = FoldersUtils.isFlagRetrieveUniqueLinksSet(binder, service);
			if (doRetrieveUniqueLinks)
			{
				// Removes duplicate retrieved files which are shortcuts.
				if (Report.m_verbose)
				{
					Report.trace("frameworkfolders", "postProcessRetrievedFiles - " +
							"Unifying resultset for unique links.", null);
				}
				// Shortcut rows whose fTargetGUID matches another row's fFileGUID in the same set
				// are removed.
				postProcessUnifyResultset(framework, filesResultSet, "fTargetGUID", "fFileGUID");
			}

			filesResultSet.first();
			// Bit 0x20000 skips loading document information.
			if ((flags & 0x20000) == 0)
			{
				if (Report.m_verbose)
				{
					Report.trace("frameworkfolders", "postProcessRetrievedFiles - " +
								"Loading doc infos for the files", null);
				}
				// Check parent is the trash for trash folder browsing
				String parentGUID = filesResultSet.getStringValueByName("fParentGUID");
				// Only the first row's parent is checked. A parent under FLD_TRASH: sets the
				// isExpired local, which getDocInfosForFiles reads.
				if (parentGUID != null && !parentGUID.isEmpty() && 
						parentGUID.startsWith("FLD_TRASH:"))
				{
					binder.putLocal("isExpired", "1");
				}
				DataResultSet docInfos = getDocInfosForFiles(framework, filesResultSet);
				if (filesResultSet != null && filesResultSet.getNumRows() > 0 && 
						docInfos != null && docInfos.getNumRows() > 0)
				{
					// Document info is merged into the file rows by dDocName.
					filesResultSet.mergeWithFlags("dDocName", docInfos, 18, 0);
				}
			}
			// Extra fields are added before permissions, so the permission step and the plugin
			// filter see them.
			postProcessRetrievedFilesAppendExtraFields(framework, filesResultSet);
			filesResultSet.first();

			// Compute the permissions for each of the files if the flag 
			// computePermissions is set to true. Setting the flag knocks 
			// the browsing performance.
			boolean computePermissions = DataBinderUtils.getBoolean(binder, "computePermissions", false);
			// Permissions are computed only on request, through the computePermissions binder
			// value.
			if (computePermissions)
			{
				if (Report.m_verbose)
				{
					Report.trace("frameworkfolders", "postProcessRetrievedFiles - " +
								"Computing permissions for files", null);
				}
				filesResultSet = FoldersSecurityUtils.computeFilePermissions(framework, filesResultSet, flags);			
			}

			if (Report.m_verbose)
			{
				Report.trace("frameworkfolders", "postProcessRetrievedFiles - " +
							"Invoking a filter for postProcessRetrievedFiles", null);
			}

			// The set, a field list and the flags are cached on the service for the
			// postProcessRetrievedFiles filter.
			framework.m_service.setCachedObject("files", filesResultSet);
			// Provide a list of fields to check for skipping the execution of the post filter.
			String fieldList[] = {"fIsBrokenShortcut"};
			framework.m_service.setCachedObject("fieldListCheckForSkipPostFilter", fieldList);
			framework.m_service.setCachedObject("flags", flags);
			int filterReturn = PluginFilters.filter("postProcessRetrievedFiles", framework.m_ws, 
			                                        framework.m_binder, framework.m_service);

			// The cached set is read back only when the filter returns non-zero, so a filter that
			// returns 0 cannot replace it.
			if (filterReturn != 0)
			{
				filesResultSet = (DataResultSet)framework.m_service.getCachedObject("files");
			}

			return filesResultSet;
		}
	}

	/**
	 * Set the workflow flag for the files found in the user's workflow queue (QwfInQueueByUser).
	 * The in-queue workflow information from the user's topic is also considered for this purpose.  
	 */
	public static DataResultSet postProcessFilesForWorkflow(BaseFolders framework, DataResultSet filesResultSet, int flags) 
				throws DataException, ServiceException
	{
		if (filesResultSet == null || filesResultSet.getNumRows() == 0)
		{
			return filesResultSet;
		}
		else
		{
			if (Report.m_verbose)
			{
				Report.trace("frameworkfolders", "postProcessFilesForWorkflow - " +
							"post processing files to set workflow flag", null);
			}

			Service service = framework.m_service; 
			// Mark items in workflow with a flag
			String userName = service.getUserData().m_name;
			
			// Anonymous and nameless users are skipped and get no workflow column.
			if (userName != null && !userName.equals("anonymous") && (userName.length()>0)) 
			{
				DataResultSet queue = new DataResultSet();

				Workspace ws = framework.m_ws;
				// Add items in Workflow queue
				ResultSet rset = ws.createResultSet("QwfInQueueByUser", service.getBinder());
				if ((rset != null) && !rset.isEmpty())
				{
					queue.copy(rset);
				}
				
				// Add items from topic after the QwfInQueueByUser items
				TopicInfo topicInfo = UserProfileUtils.getTopicInfo(service, "wf_in_queue");
				// Rows from the user's wf_in_queue topic are added after the query rows, or used
				// alone when the query found none.
				if (topicInfo != null)
				{
					DataResultSet topicQueue = (DataResultSet)topicInfo.retrieveResultSet("WorkflowInQueue", service);
					if ((topicQueue != null) && !topicQueue.isEmpty())
					{
						if (queue.isEmpty())
						{
							queue = topicQueue;
						}
						else
						{
							queue.appendCompatibleRows(topicQueue);
						}
					}
				}
				
				if (!queue.isEmpty())
				{
					// The combined queue is indexed on dID so each file row is a single lookup.
					int dIDIndex = queue.getFieldInfoIndex("dID");
					queue.createIndex(null, new int [] {dIDIndex});
					
					// The workflow column is added only when the queue has rows. With an empty
					// queue, the files carry no such column.
					FieldInfo isInWorkflowField = FoldersUtils.addFieldWorkflow(filesResultSet);
					int childdIDIndex = filesResultSet.getFieldInfoIndex("dID");
					filesResultSet.first();
					while (filesResultSet.isRowPresent())
					{
						String dID = filesResultSet.getStringValue(childdIDIndex);
						List row = (List)queue.findRow(dIDIndex, dID, 0, 0);
						if (row != null)
						{
							if (Report.m_verbose)
							{
								Report.trace("frameworkfolders", "Found dID in WorkflowInQueue resultset " + dID, null);
							}
							// A file whose dID is in the queue gets "1", and every other file gets
							// "0".
							filesResultSet.setCurrentValue(isInWorkflowField.m_index, "1");
						}
						else
						{
							filesResultSet.setCurrentValue(isInWorkflowField.m_index, "0");
						}
						filesResultSet.next();
					}
				}
			}
			return filesResultSet;			
		}
	}

	/**
	 * @return modified dataResultSet. Invoke the "postProcessRetrievedFolders" filter.
	 * @throws ServiceException 
	 * @throws DataException 
	 */
	public static DataResultSet postProcessRetrievedFolders(BaseFolders framework, DataResultSet foldersResultSet, int flags) throws ServiceException, DataException

	{
		DataBinder binder = framework.m_binder;
		Service service = framework.m_service;

		if (foldersResultSet == null || foldersResultSet.getNumRows() == 0)
		{
			return foldersResultSet;
		}
		else
		{
			// Folder rows always get extra fields, because localization is always on, before
			// permissions and the plugin filter.
			postProcessRetrievedFoldersAppendExtraFields(framework, foldersResultSet);
			foldersResultSet.first();
			// Compute the permissions for each of the folders if the flag 
			// computePermissions is set to true. Setting the flag knocks 
			// the browsing performance.
			boolean computePermissions = FoldersUtils.isFlagComputePermissionsSet(binder, service);
			// Unlike files, the folders' permission flag goes through
			// FoldersUtils.isFlagComputePermissionsSet.
			if (computePermissions)
			{
				if (Report.m_verbose)
				{
					Report.trace("frameworkfolders", "postProcessRetrievedFolders - " +
								"Computing permissions for folders", null);
				}
				
				foldersResultSet = FoldersSecurityUtils.computeFolderPermissions(framework, foldersResultSet, flags);			
			}
			
			if (Report.m_verbose)
			{
				Report.trace("frameworkfolders", "postProcessRetrievedFolders - " +
							"Invoking a filter for postProcessRetrievedFolders", null);
			}

			// The folders, a field list and the flags are cached for the
			// postProcessRetrievedFolders filter, and the set is read back only on a non-zero
			// return.
			framework.m_service.setCachedObject("folders", foldersResultSet);
			// Provide a list of fields to check for skipping the execution of the post filter.
			String fieldList[] = {"fIsBrokenShortcut"};
			framework.m_service.setCachedObject("fieldListCheckForSkipPostFilter", fieldList);
			framework.m_service.setCachedObject("flags", flags);
			int filterReturn = PluginFilters.filter("postProcessRetrievedFolders", framework.m_ws, 
			                                        framework.m_binder, framework.m_service);

			if (filterReturn != 0)
			{
				foldersResultSet = (DataResultSet)framework.m_service.getCachedObject("folders");
			}

			return foldersResultSet;			
		}
	}

	/**
	 * Removes all tuples in <code>items</code> having at column
	 * <code>lookupKey</code> the same value as there exists a tuple in the
	 * ResultSet with the same value at column <code>searchKey</code>.
	 */
	public static void postProcessUnifyResultset(BaseFolders framework, DataResultSet items,
	                                             String lookupKey, String searchKey)
	                                             throws DataException, ServiceException
	{
		FieldInfo lookupKeyFieldInfo = new FieldInfo();
		FieldInfo searchKeyFieldInfo = new FieldInfo();

		// The lookup column holds values to find (for example fTargetGUID), and the search column
		// is where they are searched (for example fFileGUID).
		items.getFieldInfo(lookupKey, lookupKeyFieldInfo);
		items.getFieldInfo(searchKey, searchKeyFieldInfo);


		// Search on a fixed DataResultSet (copy of items) while deleting the rows on items.
		DataResultSet searchItems = new DataResultSet();
		// The search runs on a fixed copy, so a row is dropped even when the row it matched was
		// itself dropped earlier.
		searchItems.copy(items);
		items.first();

		for (; items.isRowPresent();)
		{
			String lookupValue = items.getStringValue(lookupKeyFieldInfo.m_index);

			// Search for another row having in its searchKey attribute the same value of our lookupKey
			List searchedRow = searchItems.findRow(searchKeyFieldInfo.m_index, lookupValue, 0, 0);
			// For a shortcut S targeting F with F also listed, S's lookup value finds F and S is
			// deleted. F's empty fTargetGUID matches only if some row has an empty fFileGUID.
			if (searchedRow != null)
			{
				// Only kept rows call next(), so the loop depends on deletion moving on to the
				// following row.
				items.deleteCurrentRow();
			}
			else
			{
				items.next();
			}
		}
	}

	/**
	 * Adds the localized name and description columns to every folder row, plus favorite and
	 * follow flags on request, in one pass over the rows.
	 */
	public static void postProcessRetrievedFoldersAppendExtraFields(BaseFolders framework, DataResultSet foldersResultSet) throws DataException,
	ServiceException
	{
		DataBinder binder = framework.m_binder;
		Service service = framework.m_service;
		String user = service.getUserData().m_name;
		
		boolean doAddExtraFields = false;
		boolean doAddFolderLocalization = true;
		boolean doAddFavorites =  FoldersUtils.isFlagMarkFavoritesSet(binder, service);
		boolean doAddSubscribed = FoldersUtils.isFlagMarkSubscribedSet(binder, service);
		
		// doAddFolderLocalization is always true, so this method never returns early.
		if (doAddFavorites || doAddSubscribed || doAddFolderLocalization) {
			doAddExtraFields = true;
		} else {
			return;
		}

		//add favorites field, if requested - 1 indicates favorite, 0 indicates not
		FieldInfo fFavoriteField = new FieldInfo();
		DataResultSet favorites = new DataResultSet();
		int favoriteTargetIndex = -1;
    // The user's favorites container GUID marks direct children of that folder as favorites.
    String usersFavoritesContainer = FoldersUtils.getUsersFavoritesContainerID(user);

    if (doAddFavorites)
    {
			if (Report.m_verbose)
			{
				Report.trace("frameworkfolders", "postProcessRetrievedFoldersAppendExtraFields - " +
				"Adding fIsFavorite", null);
			}

			// don't let the following call overwrite values in binder
			Properties oldLocalData = (Properties)binder.m_localData.clone();

			// remove folderStartRow & folderCount kept in binder that may cause favorites being accidently truncated
			String folderStartRow = binder.getLocal("folderStartRow");
			// Paging locals are removed while favorites are fetched, so the list of favorites is
			// not cut to the current page, and are put back afterwards.
			binder.removeLocal("folderStartRow");
			String folderCount = binder.getLocal("folderCount");
			binder.removeLocal("folderCount");
			// Remove doMarkFavorites flag (to avoid recursion)
			binder.removeLocal("doMarkFavorites");

			// A favorite column is added, and the user's favorite shortcuts are indexed by
			// fTargetGUID for lookup.
			fFavoriteField = FoldersUtils.addFieldFavorites(foldersResultSet);
			favorites = FoldersUtils.getUserFavoriteFolders(framework, user);
			favoriteTargetIndex = favorites.getFieldInfoIndex("fTargetGUID");
			favorites.createIndex(null, new int[]{favoriteTargetIndex});

			if (folderStartRow != null)
			{
				binder.putLocal("folderStartRow", folderStartRow);
			}
			if (folderCount != null)
			{
				binder.putLocal("folderCount", folderCount);
			}
			// The saved local data is restored as a whole, and doMarkFavorites is then set to "1"
			// whatever its earlier text was.
			binder.setLocalData(oldLocalData);
			// add doMarkFavorites flag back in
			binder.putLocal("doMarkFavorites", "1");
    }
		
		//add follows (subsriptions) field, if requested - 1 indicates follows, 0 indicates not
		FieldInfo fSubscribedField = new FieldInfo();
		if (doAddSubscribed)
		{
			if (Report.m_verbose)
			{
				Report.trace("frameworkfolders", "postProcessRetrievedFoldersAppendExtraFields - " +
				"Adding fIsSubscribed", null);
			}
			
			// The follows column is added here and filled per row below.
			fSubscribedField = FoldersUtils.addFieldSubscribed(foldersResultSet);
		}
		
		// add localized folder name and description
 		FieldInfo fFolderNameLocField = FoldersUtils.addFieldFolderNameLocalized(foldersResultSet);
 		FieldInfo fFolderDescLocField = FoldersUtils.addFieldFolderDescLocalized(foldersResultSet);
			
		foldersResultSet.first();

		// go through resultset and get targetguid for each row
		for (; foldersResultSet.isRowPresent();)
		{
			String itemGUID = foldersResultSet.getStringValueByName("fFolderGUID");
			String folderTargetGUID = foldersResultSet.getStringValueByName("fTargetGUID");
			String folderType = foldersResultSet.getStringValueByName("fFolderType");
			String parentGUID = foldersResultSet.getStringValueByName("fParentGUID");
			
			String targetGUID = null;

			// Shortcut rows use their target GUID for the favorite and follow lookups, so a
			// shortcut shows the state of the folder it points to.
			if (folderType.equals("soft"))
			{
				targetGUID = folderTargetGUID;
			}
			else
			{
				targetGUID = itemGUID;
			}
			
			// Get localized folder name and description
			if (itemGUID != null)
 			{
	 			// The key replaces the service user's name with "user", as in
	 			// constructFolderItemFromParameters, which instead uses the binder's dUser.
	 			String key = itemGUID.replaceAll(user, "user");
	 			DataResultSet localeSet = SharedObjects.getTable("FldLocalizationMap");
	 			
				// find the display name
	 			String label = ResultSetUtils.findValue(localeSet, "key", key, "label");
	 			if ((null != label) && (0 < label.length()))
	 			{
	 				foldersResultSet.setCurrentValue(fFolderNameLocField.m_index, 
 					                                 LocaleResources.getString(label, service));
	 			}
	 			else
	 			{
	 				// With no label, the localized name repeats fFolderName. The description falls
	 				// back to fFolderDescription.
	 				foldersResultSet.setCurrentValue(fFolderNameLocField.m_index, 
                             foldersResultSet.getStringValueByName("fFolderName"));
	 			}
	 			
	 			// find the description
	 			String desc = ResultSetUtils.findValue(localeSet, "key", key, "description");
	 			if ((null != desc) && (0 < desc.length()))
	 			{
					foldersResultSet.setCurrentValue(fFolderDescLocField.m_index, 
 						                             LocaleResources.getString(desc, service, user));
	 			}
	 			else
	 			{
	 				foldersResultSet.setCurrentValue(fFolderDescLocField.m_index, 
   							                         foldersResultSet.getStringValueByName("fFolderDescription"));
	 			}
 			}
			
			// mark the row as favorite
			if (doAddFavorites)
			{
				// A row whose parent is the user's favorites folder is marked favorite at once.
				// Other rows are favorites when their target GUID appears among the favorites'
				// targets.
				if (parentGUID.equalsIgnoreCase(usersFavoritesContainer))
				{
					foldersResultSet.setCurrentValue(fFavoriteField.m_index, "1");
				}
				else
				{
					// check if target is a favorite
					List favoriteRow = (List)favorites.findRow(favoriteTargetIndex, targetGUID, 0, 0);
					if (favoriteRow == null)
					{
						foldersResultSet.setCurrentValue(fFavoriteField.m_index, "0");
					}
					else
					{
						foldersResultSet.setCurrentValue(fFavoriteField.m_index, "1");
					}
				}
			}
			
			// set the row as subscribed (Follows)
			if (doAddSubscribed)
			{
				// "0" is set first. QisSubscribed then runs once per row, and any result marks the
				// row "1".
				foldersResultSet.setCurrentValue(fSubscribedField.m_index, "0");				
				if (targetGUID != null)
				{
					MapParameters map = new MapParameters(new HashMap());
					map.setObject("dSubscriptionAlias", framework.m_service.getUserData().m_name);
					map.setObject("dSubscriptionType", "Folder");
					map.setObject("dSubscriptionID", (targetGUID));
					ResultSet rset = framework.m_ws.createResultSet("QisSubscribed", map);
					if ((rset != null) && !rset.isEmpty())
					{
						foldersResultSet.setCurrentValue(fSubscribedField.m_index, "1");
					}
				}
			}
			
			foldersResultSet.next();
		}		
	}

	public static void postProcessRetrievedFilesAppendExtraFields(BaseFolders framework, DataResultSet filesResultSet)
	                                                              throws DataException,
	                                                              ServiceException
	{
		DataBinder binder = framework.m_binder;
		Service service = framework.m_service;
		String user = service.getUserData().m_name;

		boolean doAddExtraFields = false;
		// Files get extra fields only when favorites or document URLs are requested. Otherwise the
		// set is left unchanged.
		boolean doAddFavorites = FoldersUtils.isFlagMarkFavoritesSet(binder, service);
		boolean doRetrieveDocumentURL = FoldersUtils.isFlagRetrieveDocumentURLSet(binder, service);

		if (doAddFavorites || doRetrieveDocumentURL)
		{
			doAddExtraFields = true;
		}
		else
		{
			return;
		}

		//add favorites field if requested, 1=is favorite, O= not a favorite
		FieldInfo fFavoriteField = new FieldInfo();
		FieldInfo URLField = new FieldInfo();
		DataResultSet favorites = new DataResultSet();
		int favoriteTargetIndex = -1;
		int favoriteDocNameIndex = -1;
        String usersFavoritesContainer = FoldersUtils.getUsersFavoritesContainerID(user);

        // Only doMarkFavorites is removed while favorites are fetched. The files' paging locals
        // stay.
        if (doAddFavorites)
        {
    		if (Report.m_verbose)
    		{
    			Report.trace("frameworkfolders", "postProcessRetrievedFilesAppendExtraFields - " +
    					"Adding fIsFavorite", null);
    		}

    		// don't let the following call overwrite values in binder
			Properties oldLocalData = (Properties)binder.m_localData.clone();

			// Remove doMarkFavorites flag (to avoid recursion)
			framework.m_binder.removeLocal("doMarkFavorites");

            // Favorites are indexed twice, on fTargetGUID and on dDocName, for the two lookups
            // below.
            fFavoriteField = FoldersUtils.addFieldFavorites(filesResultSet);
            favorites = FoldersUtils.getUserFavoriteFiles(framework, user);
            favoriteTargetIndex = favorites.getFieldInfoIndex("fTargetGUID");
            favorites.createIndex(null, new int[]{favoriteTargetIndex});
            favoriteDocNameIndex = favorites.getFieldInfoIndex("dDocName");
            favorites.createIndex(null, new int[]{favoriteDocNameIndex});

			binder.setLocalData(oldLocalData);
			// add doMarkFavorites flag back in
			binder.putLocal("doMarkFavorites", "1");
        }

		if (doRetrieveDocumentURL)
        {
			if (Report.m_verbose)
			{
				Report.trace("frameworkfolders", "postProcessRetrievedFilesAppendExtraFields - " +
						"Adding URL", null);
			}

			URLField = FoldersUtils.addFieldURL(filesResultSet);
        }

		filesResultSet.first();

		while (filesResultSet.isRowPresent())
		{
			if (doAddFavorites)
			{
				String itemGUID = filesResultSet.getStringValueByName("fFileGUID");
				String itemTargetGUID = filesResultSet.getStringValueByName("fTargetGUID");
				String fileType = filesResultSet.getStringValueByName("fFileType");
				String parentGUID = filesResultSet.getStringValueByName("fParentGUID");
				// Files in the user's favorites folder are favorites themselves. Other files are
				// looked up by target GUID.
				if (parentGUID.equalsIgnoreCase(usersFavoritesContainer))
				{
					filesResultSet.setCurrentValue(fFavoriteField.m_index, "1");
				}
				else
				{
					String targetGUID = null;
					if (fileType.equals("soft"))
					{
						targetGUID = itemTargetGUID;
					}
					else
					{
						targetGUID = itemGUID;
					}

					// check if target is a favorite:
					// find a row in the favorites which has the same fTargetGUID, or the same
					// dDocName when there is no target GUID
					List favoriteRow = null;
					// When no target GUID is available, the favorite lookup falls back to matching
					// dDocName.
					if (null != targetGUID && !targetGUID.isEmpty())
					{
						favoriteRow = (List)favorites.findRow(favoriteTargetIndex, targetGUID, 0, 0);
					}
					else
					{
						String docName = filesResultSet.getStringValueByName("dDocName");
						favoriteRow = (List)favorites.findRow(favoriteDocNameIndex, docName, 0, 0);
					}
					if (favoriteRow == null)
					{
						filesResultSet.setCurrentValue(fFavoriteField.m_index, "0");
					}
					else
					{
						filesResultSet.setCurrentValue(fFavoriteField.m_index, "1");
					}
				}
			}

			if (doRetrieveDocumentURL)
			{
			    // computeDocUrl reads the current row, so it runs inside the loop before next().
			    String docUrl = FoldersUtils.computeDocUrl(filesResultSet, framework.m_service, true);
			    filesResultSet.setCurrentValue(URLField.m_index, docUrl);
			}

			filesResultSet.next();
		}
	}

	/**
	 * Populates the folder metadata based on its metadata defaults.
	 * 
	 * @param folder
	 *            Folder item that wishes to receive the metadata values.
	 * @param flags
	 *            Bitwise mask for diverse actions.
	 */
	public static void populateFolderMetadataDefaults(FolderItem folder, int flags)
	                                                  throws DataException, ServiceException
	{
		// Every metadata default is written over the folder's field value of the same name. Fields
		// without a default keep their value.
		Map<String, String> folderMetadataDefaults = folder.getMetadataDefaults();
		for (String fieldName : folderMetadataDefaults.keySet())
		{
			folder.setFieldValue(fieldName, folder.m_metadataDefaults.get(fieldName));
		}
	}

	/**
	 * Move pinToStartItems to start of items list 
	 * @param framework
	 * @param resultSet
	 * @param itemType
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static void pinToStart(BaseFolders framework, DataResultSet resultSet, int itemType) 
	                                  throws DataException, ServiceException
	{
		// Pinning needs the browsed folder in the binder's FolderInfo set. Without it nothing is
		// moved.
		DataResultSet browseParentRset = (DataResultSet)framework.m_binder.getResultSet("FolderInfo");
		if ((browseParentRset == null) || (browseParentRset.getNumRows() == 0))
		{
			return;
		}
		Service service = framework.m_service;
		DataBinder binder = framework.m_binder;
		FolderItem browseParent = constructFolderItemFromFolderInfo(framework, browseParentRset);
		// The browse parent is rebuilt from FolderInfo and treated as existing.
		browseParent.m_doesExist = true;
		List itemNamesList = null;
		String searchField = null;
		// Keep track of what has been already moved to front of the result set
		// across multiple calls
		int itemCount = 0;
		// Type 1 pins folders and type 2 pins files, by name column. Any other type leaves the
		// list null, so nothing happens.
		switch (itemType)
		{
		case 1:
			itemNamesList = BaseFolders.m_pinToStartFoldersList;
			searchField = "fFolderName";			
			// The pinned counters live in binder locals, so repeated calls in one request continue
			// the same count.
			itemCount = DataBinderUtils.getLocalInteger(binder, "pinnedNumFolders", 0);
			break;
		case 2:
			itemNamesList = BaseFolders.m_pinToStartFilesList;
			searchField = "fFileName";
			itemCount = DataBinderUtils.getLocalInteger(binder, "pinnedNumFiles", 0);
			break;
		}

		if (itemNamesList != null && itemNamesList.size() > 0)
		{
			FieldInfo searchFieldInfo = new FieldInfo();
			resultSet.getFieldInfo(searchField, searchFieldInfo);
			
			FieldInfo parentFieldInfo = new FieldInfo();
			resultSet.getFieldInfo("fParentGUID", parentFieldInfo);
			
			for (int iNo = 0; iNo < itemNamesList.size(); iNo++)
			{
				String itemPath =  (String)itemNamesList.get(iNo);
				try
				{
					// Each configured path is evaluated as a script before use, so it can contain
					// computed parts such as the user name.
					itemPath = service.getPageMerger().evaluateScript(itemPath);
					int lastIndexOfSlash = itemPath.lastIndexOf("/");
					String itemName = itemPath.substring(lastIndexOfSlash+1);
					itemName = itemName.trim();
					// "/Users/Docs" gives the name "Docs" and the parent "/Users". "/Docs" gives
					// an empty parent, which is turned into "/".
					String itemParentPath = itemPath.substring(0, lastIndexOfSlash);
					if (itemParentPath.length() == 0)
					{
						itemParentPath = "/";
					}

					// Check if in list and in same parent
					Vector searchedItemValues = resultSet.findRow(searchFieldInfo.m_index, itemName);
					// A listed item with the same name is moved to index 0 only if its parent GUID
					// matches the browsed folder, compared without case.
					if (searchedItemValues != null)
					{
						String searchedParentGUID = (String)searchedItemValues.get(parentFieldInfo.m_index);
						if (browseParent.m_id.equalsIgnoreCase(searchedParentGUID))
						{
							Report.trace("frameworkfolders", 
								"pinToStart moving row at the start of resultset for : " + itemName, null);
							resultSet.deleteCurrentRow();
							// Moved rows do not change the pinned counters. Only rows inserted
							// from the database do.
							resultSet.insertRowAt(searchedItemValues, 0);
							
						}
					}
					else if (browseParent.getPath().equalsIgnoreCase(itemParentPath))
					{
						// Item not found in resultSet and browse parent is parent of item.
						// Create new row and insert at start of list
						switch (itemType)
						{
						case 1:
							// A pinned folder missing from the page is fetched under the browse
							// parent with flag 0x20, so the security clause applies, then
							// localized and inserted first.
							DataResultSet pinFolder = retrieveFolderFromParentAndNameEx(framework, browseParent.m_id, 
									itemName, 0x20);
							if (pinFolder != null && pinFolder.getNumRows() > 0)
							{
								pinFolder = FoldersUtils.localizeResultset(framework, pinFolder);
								Report.trace("frameworkfolders", 
										"pinToStart adding row at the start of folder resultset for : " + itemName, null);
								resultSet.insertRowAt(pinFolder.getRowValues(0), 0);
								itemCount++;
								binder.putLocal("pinnedNumFolders", Integer.toString(itemCount));
							}
							break;
						case 2:
							// Pinned files get the workflow flag and localization before their
							// first row is inserted at the start.
							DataResultSet pinFile = retrieveFileFromParentAndNameEx(framework, browseParent, itemName, 0x20);
							if (pinFile != null && pinFile.getNumRows() > 0)
							{
								pinFile = postProcessFilesForWorkflow(framework, pinFile, 0);
								pinFile = FoldersUtils.localizeResultset(framework, pinFile);
								Report.trace("frameworkfolders", 
										"pinToStart adding row at the start of file resultset for : " + itemName, null);
								resultSet.insertRowAt(pinFile.getRowValues(0), 0);
								itemCount++;
								binder.putLocal("pinnedNumFiles", Integer.toString(itemCount));
							}
							break;
						}
					}
				}
				catch (Exception e)
				{
					// A failure on one path is logged and the loop goes on with the next path.
					Report.error("frameworkfolder", "Could not evaluate " + itemPath, e);
				}
			}
		}
	}

	/**
	 * Construct additional restriction clause (e.g., in string form) based on the
	 * current user and the folder to retrieve. Additionally, adjust the binder local
	 * values if needed.
	 * @param framework
	 * @param item  Parent folder item of the items to be retrieved.
	 * @param flags
	 * @return Additional query restriction clause
	 */
	public static String processRetrieveRestrictions(BaseFolders framework, FolderItem item, int flags)
		throws DataException, ServiceException
	{
		Service service = framework.m_service;
		DataBinder binder = framework.m_binder;
		IdcStringBuilder restrictionClause = new IdcStringBuilder();

		// Unrestricted users get an empty clause, which appendClause ignores.
		boolean isFolderRestricted = isFolderRestricted(item, binder, service);

		if (!isFolderRestricted)
		{
			return restrictionClause.toString();
		}

		// Only FLD_USERS is restricted. Its listing is cut to the user's personal folder, and
		// every other parent gets an empty clause.
		if (item.m_id.equalsIgnoreCase("FLD_USERS"))
		{
			String userName = service.getUserData().m_name;
			String personalFolderName = FoldersUtils.determineUsersPersonalFolderName(framework.m_ws, binder, service);
			FolderItem personalFolderItem = FoldersUtils.getUsersPersonalFolder(framework, userName);
			if (personalFolderItem != null)
			{
				// The name of an existing personal folder wins over the computed name, so a
				// renamed folder still matches.
				personalFolderName = personalFolderItem.get("fFolderName");
			}
			restrictionClause.append("fFolderName = ");
			QueryUtils.appendValueWithQuotes(restrictionClause, personalFolderName);
			// The listing is forced to a single child, so TotalChildFoldersCount is set to "1".
			binder.putLocal("TotalChildFoldersCount", "1");
		}
		return restrictionClause.toString();
	}

	/** 
	 * Checks if DisableFolderRestrictions environment variable OR local variable set to true and if
	 * the user is admin. If so, the folder is not restricted; otherwise, it is.
	 * @param item
	 * @param binder
	 * @param service
	 * @return
	 */
	public static boolean isFolderRestricted(FolderItem item, DataBinder binder, Service service)
	{
		// Check env flag - exit if isFolderRestricted is satisifed
		boolean disableFolderRedirect = SharedObjects.getEnvValueAsBoolean("DisableFolderRestrictions", false);
		// Restrictions lift only for users in the admin role, and only when
		// DisableFolderRestrictions is true in the environment or the binder. Everyone else stays
		// restricted.
		if (disableFolderRedirect && SecurityUtils.isUserOfRole(service.getUserData(), "admin"))
		{
			return false;
		}
    	
		// Check local parameter - exit if isFolderRestricted is satisifed
		disableFolderRedirect = DataBinderUtils.getBoolean(binder, "DisableFolderRestrictions", false);
		if (disableFolderRedirect && SecurityUtils.isUserOfRole(service.getUserData(), "admin"))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Flags each row whose item is a broken shortcut in a fIsBrokenShortcut column and blanks its
	 * revision columns. Nothing is done unless AuthorDelete is on and flags is non-zero.
	 */
	public static void markBrokenShortcuts(BaseFolders framework, DataResultSet dataResultSet, int flags)
		throws ServiceException, DataException
	{
		if (!SharedObjects.getEnvValueAsBoolean("AuthorDelete", false))
		{
			return;
		}
		
		// Nothing to mark when no flags are set.
		if (flags == 0)
		{
			return;
		}
		
		// The column is defined once and merged only when the first broken row is found, so sets
		// without broken rows gain no column.
		FieldInfo brokenField = new FieldInfo();
		brokenField.m_name = "fIsBrokenShortcut";
		brokenField.m_type = 1;
		Vector brokenFields = new IdcVector();
		brokenFields.add(brokenField);
		
		dataResultSet.first();
		while (dataResultSet.isRowPresent())
		{
			FolderItem item = null;
			String fFolderGUID = dataResultSet.getStringValueByName("fFolderGUID");
			String fFileGUID = dataResultSet.getStringValueByName("fFileGUID");
			// A row is built as a folder when it has fFolderGUID and as a file when it has
			// fFileGUID. A file GUID wins when both are present.
			if (null != fFolderGUID && (fFolderGUID.length() > 0))
			{
				item = constructFolderItemFromFolderInfo(framework, dataResultSet);
			}
			if (null != fFileGUID && (fFileGUID.length() > 0))
			{
				item = constructFolderItemFromFileInfo(framework, dataResultSet);
			}
			if (null != item)
			{
				boolean isBrokenShortcut = FoldersUtils.isBrokenShortcut(framework, item);
				if (isBrokenShortcut)
				{
					// The m_index check relies on the merge filling in brokenField's index. After
					// the first merge it is no longer -1.
					if (brokenField.m_index == -1)
					{
						dataResultSet.mergeFieldsWithFlags(brokenFields, 3);
					}
					dataResultSet.setCurrentValue(brokenField.m_index, "1");		
					// Revision columns that exist are emptied for broken rows, leaving only the
					// file's own values.
					String[] whiteOutList = new String[] {"dDocTitle", "dRevisionID", "dPublishedRevisionID", "dRevLabel"};
					
					// The only thing a broken shortcut can give us is its file specific properties.
					for (int i=0; i < whiteOutList.length; i++)
					{
						int index = dataResultSet.getFieldInfoIndex(whiteOutList[i]);
						if (index > -1)
						{
							dataResultSet.setCurrentValue(index, "");
						}
					}
				}
			}
			
			dataResultSet.next();
		}		
	}

	/**
	 * The default is MaxResults (50 if missing). Under IsFldPropagate with fApplication "query",
	 * it is raised to at least 200, so 50 becomes 200 while 500 stays 500. A fileCount value
	 * always wins.
	 */
	public static int getMaxFileCount(DataBinder binder, Service service)
	{
		int maxResults = NumberUtils.parseInteger(binder.getEnvironmentValue("MaxResults"), 50);
		String fApplication = binder.getAllowMissing("fApplication");
		if (service.isConditionVarTrue("IsFldPropagate") && 
			"query".equalsIgnoreCase(fApplication) && maxResults < 200)
		{
			maxResults = 200;
		}
		return DataBinderUtils.getInteger(binder, "fileCount", maxResults);
	}
		
    /**
     * Returns Idc Version info for this object.
     *
     * @param obj Sub-type specific object
     * @return baseline Idc version info.
     */
    public static Object idcVersionInfo(Object obj)
    {
        // Returns a fixed descriptor string, and the argument is ignored.
        return "releaseInfo=dev,releaseRevision=$Rev: 173910 $";
    }

}

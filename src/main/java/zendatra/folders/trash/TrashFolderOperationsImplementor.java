/*
 * Implements trash behaviour on top of the folder framework. Moving an item into the trash marks
 * it trashed and expired, creates a dummy entry that users see in the trash, parks the real item
 * in a hidden real-items folder, and pulls its linked file entries or folder shortcuts in with it.
 * Moving an item out restores either a single revision or the whole item: it revives shortcuts,
 * removes the dummy and puts back the name recorded in trash history. Deleting purges the item for
 * good, and copy and create are refused. State travels through m_binder locals such as action,
 * dRevLabel and ConflictResolutionMethod, and through service cached objects that plugin filters
 * read.
 */
package zendatra.folders.trash;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.folders.FolderItem;
import zendatra.folders.FolderOperationsImplementor;
import zendatra.folders.FoldersSqlUtils;
import zendatra.folders.FoldersUtils;
import zendatra.server.SubjectManager;
import zendatra.shared.PluginFilters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Folder operations for the trash folder.
 */
public class TrashFolderOperationsImplementor extends FolderOperationsImplementor
{

	/*
	 * deletes the item forever; differs from moveItemInto
	 */
	@Override
	public void deleteItem(FolderItem dummyItem, int flags) throws DataException, ServiceException
	{
		// The trash folder is refused up front because it is a container, not a trashed item, so
		// there is no real item behind it to purge.
		if (TrashFolderUtils.isTrashFolder(dummyItem))
		{
			m_framework.createServiceException("csFldCantDeleteTrashFolder");
		}
		// Callers pass the dummy shown in the trash, and all later work uses the real item it maps
		// to. If no real item is found, the purge quietly does nothing.
		FolderItem realItem = TrashFolderUtils.getRealItemFromDummyItem(dummyItem, m_framework);
		if (realItem == null)
		{
			return;
		}
		// Only plain files take the revision-aware path. Folders and shortcuts go straight to
		// framework.delete with bit 1 added, and then their dummy row is removed.
		if (realItem.m_isLeaf && !realItem.isShortcut())
		{
			/* revisions cases: */
			if (TrashFolderUtils.isInTrash(realItem))
			{
				// The caller's flags are not used for this purge; the fixed value 2049 is passed
				// instead.
				int itemFlags = 2049;
				super.deleteItem(realItem, itemFlags);
				String dDocName = realItem.get("dDocName");
				// Every folder file entry tied to the same dDocName is gathered as one
				// comma-joined GUID list and removed in a single DfldFiles call, so that no linked
				// entry is left behind.
				String fFileGUIDs = FoldersUtils.getFileGUIDs(dDocName, m_workspace);
				MapParameters map = new MapParameters( new HashMap<>());
				map.setObject("fFileGUIDs", fFileGUIDs);
				m_workspace.execute("DfldFiles", map);
			}
			else
			{
				// Item itself is not trashed: only remove its expired trashed revisions
				m_binder.putLocal("fFileGUID", realItem.m_id);
				// fFileGUID was placed on the shared request binder just before this lookup, which
				// is handed only the framework.
				ResultSet rset = TrashFolderUtils.getTrashedRevisions(m_framework);
				if (rset != null && !rset.isEmpty())
				{
					// Rows are copied so they can be walked with isRowPresent/next. Only rows
					// whose dStatus is EXPIRED, compared case-insensitively, are removed, one
					// Drevision per dID. One binder is reused and its dID is overwritten on each
					// pass.
					DataResultSet drset = new DataResultSet();
					drset.copy(rset);
					DataBinder binder = new DataBinder();
					while (drset.isRowPresent())
					{
						if (drset.getStringValueByName("dStatus").equalsIgnoreCase("EXPIRED"))
						{
							binder.putLocal("dID", drset.getStringValueByName("dID"));
							m_workspace.execute("Drevision", binder);
						}
						drset.next();
					}
				}
			}
		}
		else
		{
			flags |= 1;
			m_framework.delete(realItem, flags);
			TrashFolderUtils.deleteItemSimple(dummyItem, m_workspace);
		}
	}

	/*
	 * restores the item from the trash; differs from moveItemFrom
	 */
	@Override
	public FolderItem moveItemFrom(FolderItem dummyItem, FolderItem target, int sourceFlags, int targetFlags) throws ServiceException, DataException
	{
		// Each early failure below records a failed "restore" task keyed by the dummy id and
		// returns null instead of throwing, so a batch restore can go on to the next item.
		DataResultSet tasklist = m_framework.getOrCreateTaskList();
		if (TrashFolderUtils.isInTrash(target))
		{
			String message = LocaleResources.getString("csFldTargetItemIsInTheTrash", m_framework.m_service, target.m_displayName);
			m_framework.addToTaskList(tasklist, dummyItem.m_id, "restore", false, message);
			return null;
		}
		if (TrashFolderUtils.isTrashFolder(dummyItem))
		{
			String message = LocaleResources.getString("csFldCantMoveRestoreDeleteTrashFolder", m_framework.m_service);
			m_framework.addToTaskList(tasklist, dummyItem.m_id, "restore", false, message);
			return null;
		}
		FolderItem realItem = TrashFolderUtils.getRealItemFromDummyItem(dummyItem, m_framework);
		if (realItem == null)
		{
			String message = LocaleResources.getString("csFldUnableToFindRealItem", m_framework.m_service, dummyItem.m_displayName);
			m_framework.addToTaskList(tasklist, dummyItem.m_id, "restore", false, message);
			return null;
		}
		String conflictResolutionMethod = m_binder.getLocal("ConflictResolutionMethod");
		// With FailDuplicates, the real item is briefly parented under the target so validation
		// checks the destination folder, with bit 0x20000000 added. The parent is cleared again
		// before the actual move.
		if(!StringUtils.isNullOrEmpty(conflictResolutionMethod) && conflictResolutionMethod.equalsIgnoreCase("FailDuplicates"))
		{
			realItem.setParent(target);
			// Validate the restore with the target folder.
			m_framework.validateAndResolveOperation("restore", realItem, sourceFlags | 0x20000000, null);
			realItem.setParent(null);
		}

		sourceFlags |= 1;
		// The item returned by the base move replaces realItem, and every later step works on that
		// returned item.
		realItem = super.moveItemFrom(realItem, target, sourceFlags, targetFlags);

		Report.trace("frameworkfolders", "Restore Start - "+realItem.getQualifiedName(), null);
		/* Check delete permissions for the user */
		boolean hasDeletePerms = TrashFolderUtils.hasDeletePermission(realItem, 0);
		// Restoring requires delete permission on the item, not write permission. A failure is
		// raised with code -20.
		if (!hasDeletePerms)
		{
			String msg = LocaleUtils.encodeMessage("csFldNoPermissionToOperation",
												   null, "restore", realItem.m_displayName);
			m_service.createServiceExceptionEx(null, msg, -20);
		}
		String dDocName = realItem.getFieldValue("dDocName");
		// restoreDocName and, when it is present, restoreRevLabel are cached before
		// fldPreRestoreItem runs, so plugins see them before anything is changed.
		m_service.setCachedObject("restoreDocName", dDocName);
		String dRevLabel = m_binder.getLocal("dRevLabel");
		if(dRevLabel !=null)
			m_service.setCachedObject("restoreRevLabel", dRevLabel);
		PluginFilters.filter("fldPreRestoreItem", m_framework.m_ws, m_binder, m_service);

		// restoreItems always sets action=restore, so the condition variable is set even when the
		// whole item is restored. Whether only one revision is restored is decided separately on
		// the next check.
		if ("restore".equals(m_binder.getLocal("action")))
		{
			m_service.setConditionVar("isRevisionRestore", true);
		}
		/* Only restore a single revision if that is what is requested */
		boolean isRevisionRestore = TrashFolderUtils.isRevisionRestore(m_framework, m_binder, realItem);
		if(isRevisionRestore)
		{
			// In the single-revision path, the dummy is kept because other revisions stay trashed.
			// The indexer state is flagged, "move" history is recorded, and the parent is reset to
			// the original parent. Both items are marked isMoveHistoryRecorded before
			// fldPostRestoreItem runs.
			String dRevisionID = m_binder.getLocal("dRevisionID");

			TrashFolderUtils.restoreRevision(m_framework, dummyItem, realItem, target, dRevisionID);

			DataBinder args = new DataBinder();
			args.putLocal("dDocName", dDocName);
			m_workspace.execute("UfldSetIndexerState", args);
			SubjectManager.notifyChanged("indexerwork");
			SubjectManager.notifyChanged("documents");
			FoldersSqlUtils.recordHistory(m_framework, realItem, target, "move", false);
			realItem.setParent(realItem.getOriginalParent());
			realItem.setFieldValue("isMoveHistoryRecorded", "1");
			dummyItem.setFieldValue("isMoveHistoryRecorded", "1");
			m_service.setCachedObject("folderItem", realItem);
			m_binder.putLocal("isRestoreItem", "1");
			PluginFilters.filter("fldPostRestoreItem", m_workspace, m_binder, m_service);
			return realItem;
		}
		else // we are restoring all revisions, not only a single one.
		{
			// In the whole-item path, the item is checked and then marked untrashed and unexpired
			// before any shortcut work.
			TrashFolderUtils.preRestoreChecks(m_framework, realItem);
			TrashFolderUtils.markTrashOrUntrashWithExpireOrUnexpire(realItem, m_framework, m_service, false, true);

			// For type 2 items restored through the restore action, the item is repointed at the
			// latest revision of its dDocName. The file name is repointed too unless the item is a
			// shortcut, and then the revision data is saved.
			if (realItem.m_type == 2)
			{
				if ("restore".equals(m_binder.getLocal("action")))
				{
					String dLatestRevisionIDStr = FoldersUtils.getLatestRevisionID(m_workspace, dDocName);
					FoldersUtils.setRevision(m_framework, realItem, dLatestRevisionIDStr);
					if(!realItem.isShortcut())
					{
						FoldersUtils.setRevisionFileName(m_framework, realItem, dLatestRevisionIDStr);
					}
					FoldersUtils.updateItemRevisionData(m_framework, realItem);
				}
			}
			if (!realItem.isShortcut())
			{
				if (realItem.m_isLeaf)
				{
					// res collects the ids of shortcuts that were actually restored, each followed
					// by a comma, e.g. "g1,g2,". It is then marked in a single doMarking call.
					String res = "";
					String fileGUIDs = FoldersUtils.getFileGUIDs(dDocName, m_workspace);
					String[] linksGUIDs = fileGUIDs.split(",");
					for (int i = 0; i < linksGUIDs.length; i++)
					{
						String fileGUID = linksGUIDs[i];
						// The item and its dummy are skipped; only the other entries linked to the
						// same document are handled.
						if (fileGUID.equals(realItem.m_id) || fileGUID.equals(dummyItem.m_id))
						{
							continue;
						}
						FolderItem shortcutItem = m_framework.retrieveItemFromIdentifier("fFileGUID:" + fileGUID, 1);
						boolean isInTrash = TrashFolderUtils.isInTrash(shortcutItem);
						boolean hasDummyItem = TrashFolderUtils.hasDummyItem(shortcutItem, m_workspace);
						// A trashed shortcut that still has its own dummy is left in the trash.
						// Only shortcuts with no dummy, which were dragged in with this item, come
						// back.
						if (isInTrash && !hasDummyItem)
						{
							boolean hasRestored = TrashFolderUtils.restoreShortcut(shortcutItem, m_framework, m_workspace, m_binder);
							if (hasRestored)
							{
								res = res + shortcutItem.m_id + ",";
							}
						}
						// mark the touched links as unpublished
						DataBinder binder = new DataBinder();
						// Every linked entry visited here, restored or not, is marked unpublished
						// at the item's current revision and under the current user's name.
						binder.putLocal("fFileGUIDs", shortcutItem.m_id);
						binder.putLocal("fLastModifier", m_service.getUserData().m_name);
						binder.putLocal("dRevisionID", realItem.getFieldValue("dRevisionID"));
						m_framework.m_ws.execute("UfldFileUnPublishedID", binder);
					}
					TrashFolderUtils.doMarking(res, false, m_framework, true);
				}
				else // Folder shortcuts
				{
					// Ordinary folders keep their shortcuts under a "_shortcuts" child made when
					// they were trashed. Each shortcut there is restored and the holder folder is
					// removed. Query folders, whose fApplication starts with "query", find their
					// shortcuts by lookup instead.
					List<FolderItem> shortcutList = new ArrayList<FolderItem>();
					FolderItem shortcutFolder = null;
					boolean isQueryFolder = false;
					String application = realItem.getFieldValue("fApplication");
					if(application != null && application.startsWith("query"))
					{
						isQueryFolder = true;
					}
					if(!isQueryFolder)
					{
						shortcutFolder = realItem.retrieveChild("_shortcuts", sourceFlags);
						shortcutList = shortcutFolder.retrieveChildren(1);
						for (FolderItem shortcutItem : shortcutList)
						{
							TrashFolderUtils.restoreShortcut(shortcutItem, m_framework, m_workspace, m_binder);
						}
						//Delete the shortcuts folder itself
						TrashFolderUtils.deleteItemSimple(shortcutFolder, m_workspace);
					}
					else
					{
						String res = "";
						shortcutList = TrashFolderUtils.getShortcutsToQueryFolder(realItem, m_workspace, m_framework);
						for (FolderItem shortcutItem : shortcutList)
						{
							boolean hasRestored = TrashFolderUtils.restoreShortcut(shortcutItem, m_framework, m_workspace, m_binder);
							if (hasRestored)
							{
								res = res + shortcutItem.m_id + ",";
							}
						}
						TrashFolderUtils.doMarking(res, false, m_framework, false);
					}
				}
			}
			/*
			 * delete the dummy item
			 */
			TrashFolderUtils.deleteItemSimple(dummyItem, m_workspace);
			
			/* Lets find history for the restored item.*/
			DataBinder tempBinder = new DataBinder();
			// The latest trash history row for the item gives the name it had before it was
			// trashed. That name is written to fFileName and fPublishedFileName for files, or to
			// fFolderName for folders. If there is no history row, the names stay unchanged.
			tempBinder.putLocal("fItemGUID", realItem.m_id);
			ResultSet rset = m_workspace.createResultSet("QfldLastTrashHistoryById", tempBinder);
			DataResultSet historySet = new DataResultSet();
			historySet.copy(rset);

			if (historySet.first())
			{
				String originalName = historySet.getStringValueByName("fItemName");
				if (realItem.m_isLeaf)
				{
					realItem.setFieldValue("fFileName", originalName);
					realItem.setFieldValue("fPublishedFileName", originalName);
				}
				else
				{
					realItem.setFieldValue("fFolderName", originalName);
				}
			}
			
			// "restore" history is recorded last, after the name has been put back.
			FoldersSqlUtils.recordHistory(m_framework, realItem, target, "restore");
			return realItem;
		}
	}

	// ///////////////////////////////
	// Trash folder does NOT support move/copy operations
	// - Move Into == isDelete
	// - Move From == isRestore
	// ///////////////////////////////

	@Override
	public void moveItemInto(FolderItem item, FolderItem trashFolder, int sourceFlags, int targetFlags) throws DataException, ServiceException
	{
		/*
		 * item = item to be moved in trash folder = trash folder item
		 * Check to make sure this happens ONLY for "Trash" folder.
		 */		
		if (!TrashFolderUtils.isTrashFolder(trashFolder))
		{
			// Moving in is allowed only when the target is the trash folder itself, not any folder
			// inside the trash.
			m_framework.createServiceException("csFldCantMoveItemIntoTrashedFolder");
		}
		/* Check delete permissions for the user */
		boolean hasDeletePerms = TrashFolderUtils.hasDeletePermission(item, 0);
		// Trashing requires delete permission, and a failure is raised with code -20.
		if (!hasDeletePerms)
		{
			String msg = LocaleUtils.encodeMessage("csFldNoPermissionToOperation",
												   null, "delete", item.m_displayName);
			m_service.createServiceExceptionEx(null, msg, -20);
		}
		boolean isRevisionDeletion = TrashFolderUtils.isRevisionTrashing(m_framework, m_binder, item);
		// When only one revision is being trashed, the item is neither marked nor moved. Two
		// history rows are written, "moveRevisionToTrash" against the given folder and "move"
		// against the trash folder, and then the method returns.
		if (isRevisionDeletion)
		{
			TrashFolderUtils.trashRevision(m_framework, item);
			FoldersSqlUtils.recordHistory(m_framework, item, trashFolder, "moveRevisionToTrash");
			FoldersSqlUtils.recordHistory(m_framework, item, TrashFolderUtils.getTrashFolder(m_framework), "move");
			item.setFieldValue("isMoveHistoryRecorded", "1");
			m_service.setCachedObject("folderItem", item);
			m_binder.putLocal("isTrashRevision", "1");
			PluginFilters.filter("fldPostTrashRevision", m_workspace, m_binder, m_service);
			return;
		}
		// The whole item is marked trashed and expired before it is relocated.
		TrashFolderUtils.markTrashOrUntrashWithExpireOrUnexpire(item, m_framework, m_service, true, true);

		// Dummy Items of the folder or it's child dummy items will NOT
		// be created when item is locally created in trash folder
		if ((sourceFlags & 0x10) == 0)
		{
			// Bit 0x10 turns off dummy creation. The recursive shortcut moves below set it, so
			// dragged-in shortcuts get no dummy of their own.
			TrashFolderUtils.checkOrCreateDummyItem(item, m_workspace, m_framework);
		}

		// all "real" items go to the trash real items folder
		FolderItem trashRealItemFolder = TrashFolderUtils.getRealItemFolder(m_framework);

		// call super to do the actual move into the real items folder
		super.moveItemInto(item, trashRealItemFolder, sourceFlags, targetFlags);

		/*
		 * Now we handle shortcuts, minus Unlinking them
		 */
		if (!item.isShortcut())
		{
			// Only non-shortcut items pull related items along; a shortcut that is trashed on its
			// own moves alone.
			if (item.m_isLeaf)
			{
				DataResultSet taskList = m_framework.getOrCreateTaskList();
				String dDocName = item.get("dDocName");
				/* Find all files linked to the same document */
				String fileGUIDs = FoldersUtils.getFileGUIDs(dDocName, m_workspace);
				// Each other linked entry not already in the trash is validated as a move, logged
				// as a successful move task, and moved in recursively through the trash folder's
				// operations. sourceFlags keeps the added bits for the rest of the loop.
				String[] linksGUIDs = fileGUIDs.split(",");
				String shortcutGUIDList = "";
				for (int i = 0; i < linksGUIDs.length; i++)
				{
					String fileGUID = linksGUIDs[i];
					if(fileGUID.equals(item.m_id))
					{
						continue;
					}
					else
					{
						/* 
						 * Shortcuts pointing to the trashed item are put in the trash as well
						 */
						int shortcutFlags = 2049;
						FolderItem shortcutItem = m_framework.retrieveItemFromIdentifier("fFileGUID:" + fileGUID, shortcutFlags);
						boolean isInTrash = TrashFolderUtils.isInTrash(shortcutItem);
						if (!isInTrash)
						{
							m_binder.removeLocal("fFileName");
							sourceFlags = (sourceFlags | 0x10 | 0x4000000);
							shortcutItem.setParent(trashFolder);
							m_framework.validateAndResolveOperation("move", shortcutItem, sourceFlags, null);
							m_framework.addToTaskList(taskList, shortcutItem, "move", true, "");
							shortcutGUIDList = shortcutGUIDList + shortcutItem.m_id + ",";
							trashFolder.m_implementors.m_operations.moveItemInto(shortcutItem, trashFolder, sourceFlags, targetFlags);
						}
					}
				}
				if (!shortcutGUIDList.isEmpty())
				{
					// The GUIDs of the dragged-in shortcuts are exposed as shortcutFileGUIDs, e.g.
					// "g2,g3,". The key is left unset when there were none.
					m_binder.putLocal("shortcutFileGUIDs", shortcutGUIDList);
				}
			}

			else // Folder shortcuts
			{
				// Folder shortcuts move into a new holder folder made for this item. Query folders
				// use the shared real-items folder instead, which matches the lookup done on
				// restore.
				FolderItem targetFolder = null;
				boolean isQueryFolder = false;
				String application = item.getFieldValue("fApplication");
				if(application != null && application.startsWith("query"))
				{
					isQueryFolder = true;
				}
				if(!isQueryFolder)
				{
					// Create the shortcuts folder for the item
					targetFolder = TrashFolderUtils.createShortcutsFolder(item, m_framework);
				}
				else // query folder shortcuts go into the real items folder
				{
					targetFolder = TrashFolderUtils.getRealItemFolder(m_framework);
				}

				sourceFlags |= 0x4000000;
				TrashFolderUtils.processFolderShortcuts(item, m_framework, targetFolder, sourceFlags, targetFlags);
			}
		}
	}

	/**
	 * Copying out of the trash is refused.
	 */
	@Override
	public void copyItemFrom(FolderItem source, FolderItem target, int sourceFlags, int targetFlags) throws DataException, ServiceException
	{
		// Copy from the trash folder is not supported
		String errorMsg = LocaleUtils.encodeMessage("csFldCantCopyItemFromTrash", null);
		m_service.createServiceException(null, errorMsg);
	}

	/**
	 * Copying into the trash is refused.
	 */
	@Override
	public FolderItem copyItemInto(FolderItem source, FolderItem target, int sourceFlags, int targetFlags) throws DataException, ServiceException
	{
		// Copy to the trash folder is not supported
		String errorMsg = LocaleUtils.encodeMessage("csFldCantCopyItemIntoTrash", null);
		m_service.createServiceException(null, errorMsg);
		return target;
	}

	/**
	 * Creating items in the trash is refused.
	 */
	@Override
	public FolderItem createItem(FolderItem parent, int flags) throws DataException, ServiceException
	{
		// Creating items in the trash folder is not supported
		String errorMsg = LocaleUtils.encodeMessage("csFldCantCreateItemForTrash", null);
		m_service.createServiceException(null, errorMsg);
		return parent;
	}

	/**
	 * Inserting items into the trash is refused.
	 */
	@Override
	public void insertItemIntoParent(FolderItem parent, FolderItem item, int flags) throws DataException, ServiceException
	{
		// Creating items in the trash folder is not supported
		String errorMsg = LocaleUtils.encodeMessage("csFldCantCreateItemInTrash", null);
		m_service.createServiceException(null, errorMsg);
	}

	/**
	 * Returns a fixed version-info string and ignores arg.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 174564 $";
	}
}

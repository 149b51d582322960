/*
 * Computes document and folder sizes from stored file-size rows and enforces folder quotas against
 * them. getDocSize resolves a document's latest dID and reads its file size; getItemSize and the
 * revision-increment methods build on it. Quota folders are linked through
 * fAllocatorParentFolderGUID, which setQuota and rebuildQuotaPath maintain and checkQuota walks
 * upward. Folder sizes are kept current in two ways: syncFolderSizes recomputes them all from
 * owner file rows, and processHistory folds recorded size increments into a per-folder delta map.
 * init must run first, because every method relies on the workspace, service, binder and framework
 * it copies.
 */
package zendatra.folders.quota;

import zendatra.common.NumberUtils;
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
import zendatra.folders.FolderItem;
import zendatra.folders.FoldersSqlUtils;
import zendatra.folders.trash.TrashFolderUtils;
import zendatra.server.Service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the framework's workspace, binder and service, set by init, and uses them for every query
 * and update; it has no other state between calls.
 */
public class QuotaOperationsImplementor implements QuotaOperationsInterface
{

	/**
	 * Used to look up folder items by identifier, to report errors and to record history.
	 */
	public BaseFolders m_framework;
	public Workspace m_workspace;
	public Service m_service;
	/**
	 * Supplies the request parameters for the queries in getDocSizeIncrementOnDeleteRevision, so
	 * the binder must already hold the document being changed.
	 */
	public DataBinder m_binder;

	public QuotaOperationsImplementor()
	{
		// Empty constructor
	}

	@Override
	public void init(BaseFolders framework)
	{
		// Everything is taken from the same framework object, so the queries run on the
		// framework's own workspace and request.
		m_framework = framework;
		m_workspace = framework.m_ws;
		m_service = framework.m_service;
		m_binder = framework.m_binder;
	}

	/**
	 * Returns the size of the input item: the stored folder size for folders,
	 * the document size for files and zero for shortcuts
	 *
	 * @param item folder/document item for getting size
	 * @return size of the item
	 * @exception DataException, ServiceException
	 */
	@Override
	public long getItemSize(FolderItem item, int flags) throws DataException, ServiceException
	{
		long size = 0L;
		// Shortcuts always report zero so that the size of the target is not counted a second
		// time.
		if( !item.isShortcut() )
		{
			if( !item.m_isLeaf )
			{
				// folder
				String val = item.getFieldValue("fFolderSize");
				if( val != null && val.length() > 0 )
				{
					// A missing or unparsable fFolderSize parses to 0, so an unsized folder counts
					// as empty.
					size = NumberUtils.parseLong(val, 0L);
				}

			}
			else
			{
				String dDocName = item.getFieldValue("dDocName");
				String dRevId = item.getFieldValue("dRevisionID");
				size = getDocSize(dDocName, dRevId, flags);
			}
		}
		Report.trace("frameworkfolders", "Quota - Item:" + item.m_id + " has a size of " + size, null);
		return size;
	}

	@Override
	public long getDocSize(String dDocName, String revId, int flags) throws DataException, ServiceException
	{
		// Stays 0 when no revision or no file-size row is found, so a missing document adds
		// nothing to a folder's size.
		long size = 0L;
		String dID = null;
		MapParameters map = new MapParameters(new HashMap());
		map.setObject("dDocName", dDocName);

		// Get dID
		String query = "QlatestIDByName";
		// Items in the trash use a different query for the latest revision
		if( (flags & 1) != 0 )
		{
			query = "QlatestNonDeletedIDByName";
		}
		// The query is keyed only on dDocName, so the size returned is the one for the revision
		// this query picks.
		ResultSet rset = m_workspace.createResultSet(query, map);

		DataResultSet drset = new DataResultSet();
		// The rows are copied into a DataResultSet so they can be read with first and
		// getStringValue.
		drset.copy(rset);
		if( drset.first() )
		{
			dID = drset.getStringValue(0);
		}
		if( dID != null && dID.length() > 0 )
		{
			// Look up the stored file size for this dID
			map = new MapParameters(new HashMap());
			// A single dID is passed under the dIDs parameter, and only the first row's first
			// column is read as the size.
			map.setObject("dIDs", dID);
			ResultSet resultSet = m_workspace.createResultSet("QfileSizes", map);
			DataResultSet dataResultSet = new DataResultSet();
			dataResultSet.copy(resultSet);
			if( dataResultSet.first() )
			{
				String sizeString = dataResultSet.getStringValue(0);
				// A non-numeric size string gives 0 rather than an exception.
				size = NumberUtils.parseLong(sizeString, 0L);
			}
		}
		return size;
	}

	/**
	 * Sets the quota on the folder. If you already have a quota set, use this to
	 * overwrite it.
	 *
	 * @param quota Size to set in bytes. A value of -1 will remove the quota size
	 */
	@Override
	public void setQuota(FolderItem folderItem, long quota, int flags) throws DataException, ServiceException
	{
		// Validation runs before any update, so a folder it rejects is never written.
		QuotaUtils.setQuotaValidation(folderItem, m_framework);

		// Read before the updates below and used as the stored value, not a value re-read after
		// them.
		String fAllocatorParentFolderGUID = folderItem.getFieldValue("fAllocatorParentFolderGUID");
		String fFolderSize = folderItem.getFieldValue("fFolderSize");
		// Set it to the desire size
		if( quota == -1L ) // Remove Quota & corresponding fields
		{
			Report.trace("frameworkfolders", "Quota - Attempt to remove Quota......", null);
			MapParameters map = new MapParameters(new HashMap());
			// -1 is written as the allocated size, the same value checkQuota reads as no quota.
			map.setObject("fAllocatedFolderSize", "-1");
			map.setObject("fFolderGUID", folderItem.m_id);
			// After the folder's own quota is cleared, the second update hands the folders that
			// had this folder as their allocator on to this folder's own allocator, or to an empty
			// allocator when it has none.
			m_workspace.execute("UfldAllocatedFolderSize", map);

			map = new MapParameters(new HashMap());
			if( fAllocatorParentFolderGUID != null && fAllocatorParentFolderGUID.length() > 0 )
			{
				map.setObject("fAllocatorParentFolderGUID", fAllocatorParentFolderGUID); // Upper
																							// allocator
																							// is
																							// the
																							// new
																							// allocator
																							// from
																							// the
																							// this
																							// level
																							// down
			}
			else
			{
				map.setObject("fAllocatorParentFolderGUID", ""); // Null fields
																	// are
																	// stored as
																	// '' and not
																	// null in
																	// sql
			}
			map.setObject("fOriginalAllocatorParentFolderGUID", folderItem.m_id); // I
																					// allocated
																					// myself
																					// before
																					// removing
																					// quota
			m_workspace.execute("UfldAllocatorParentFolderGUID", map);
		}
		else
		{
			// check if fFolderSize against requested quota
			long folderSize = NumberUtils.parseLong(fFolderSize, 0L);
			// For example a request for 1000 bytes on a folder already holding 1200 bytes is
			// refused, while a request equal to the current size is accepted.
			if( quota < folderSize )
			{
				m_framework.createServiceException("csFldQuotaSizeSmallerThanFolderSize", new String[]
				{Long.toString(quota), fFolderSize});
			}
			else
			{
				MapParameters map = new MapParameters(new HashMap());
				// The new quota is written first, then folders below that still point at the old
				// allocator are pointed at this folder, so it becomes their nearest quota folder.
				map.setObject("fAllocatedFolderSize", Long.toString(quota));
				map.setObject("fFolderGUID", folderItem.m_id);
				m_workspace.execute("UfldAllocatedFolderSize", map);

				QuotaUtils.retrieveDownForSameAllocatorParentAndUpdate(folderItem, fAllocatorParentFolderGUID, folderItem.m_id, false, m_workspace);
			}
		}
	}

	/**
	 * Rebuild the Quota Path needed for an item. We want to use the closest
	 * parent folder with an allocated size to update quota size for us
	 *
	 * @param source folder item that is being moved or created
	 * @param target folder the item is being moved or created in
	 * @param action either create or move
	 */
	@Override
	public void rebuildQuotaPath(FolderItem source, FolderItem target, String action, int flags) throws DataException, ServiceException
	{
		// Moves and creates into the trash leave allocator links unchanged.
		if( TrashFolderUtils.isTrashFolder(target) )
		{
			return; // Ignore this operation
		}
		String application = source.getFieldValue("fApplication");
		if( application != null && application.startsWith("query") )
		{
			return; // Ignore Query
		}
		// Folders only; documents and shortcuts are skipped
		if( !source.m_isLeaf && !source.isShortcut() )
		{
			// Only folders carry allocator links; for a file or shortcut nothing is done.
			String sourceAllocator = source.getFieldValue("fAllocatorParentFolderGUID");
			String targetAllocator = target.getFieldValue("fAllocatorParentFolderGUID");
			String targetQuotaStr = target.getFieldValue("fAllocatedFolderSize");
			// For example a target with fAllocatedFolderSize 500 becomes the new allocator itself,
			// while one with no value parses to -1 and passes on its own allocator.
			long targetQuota = NumberUtils.parseLong(targetQuotaStr, -1); // Return
																			// -1
																			// if
																			// targetQuotaStr
																			// is
																			// null
			String allocator = "";
			if( targetQuota >= 0 )
			{
				allocator = target.m_id;
			}
			else
			{
				allocator = targetAllocator;
			}
			// When the nearest quota folder is the same before and after, no rows need rewriting.
			if( sourceAllocator.equals(allocator) )
			{
				Report.trace("frameworkfolders", "Quota - Move/Create operation didn't change quota path", null);
				return;
			}

			if( "move".equals(action) ) // for move operation
			{
				// A moved folder may have descendants pointing at the old allocator, so the update
				// runs down the subtree; a created folder has no descendants, so only its own row
				// is set.
				QuotaUtils.retrieveDownForSameAllocatorParentAndUpdate(source, sourceAllocator, allocator, true, m_workspace);
			}
			else if( "create".equals(action) ) // for create operation
			{
				MapParameters map1 = new MapParameters(new HashMap());
				map1.setObject("fAllocatorParentFolderGUID", allocator);
				map1.setObject("fFolderGUID", source.m_id);
				m_workspace.execute("UfldAllocatorParentFolderGUIDByGUID", map1);
				Report.trace("frameworkfolders", "Quota - Updated Quota for " + source.m_id, null);
			}
		}
	}

	/**
	 * Check Quota Management based on sizeIncrement and the fAllocatedFolderSize
	 * and fFolderSize fields of the target and its allocator folders.
	 * Used by Create and Move.
	 *
	 * @param sizeIncrement for the new document to add if it is newRevision
	 * becomes the size diff between current revision and the newest revision
	 * @param source item that is being moved or created
	 * @param target item that is being moved or created in
	 * @param action either create or move; for a move, folders that already
	 *            contain the source are not checked, as the size is already
	 *            accounted for in them
	 */
	@Override
	public void checkQuota(long sizeIncrement, FolderItem source, FolderItem target, String action, int flags) throws DataException, ServiceException
	{
		if( TrashFolderUtils.isTrashFolder(target) )
		{
			return; // Ignore this operation
		}
		// Holds every ancestor of the source before the move; those folders already include the
		// source's size, so the walk below stops on reaching one of them.
		Set sourceParentsSet = new HashSet();
		if( "move".equalsIgnoreCase(action) && source != null )
		{
			String parentGUID = source.m_parentId;
			// The walk ends at a null or empty parent or at the parent value "idcnull".
			while( !"idcnull".equals(parentGUID) && parentGUID != null && parentGUID.length() > 0 )
			{
				sourceParentsSet.add(parentGUID);
				parentGUID = QuotaUtils.getParentGUID(parentGUID, m_workspace);
			}
		}
		// Starts at the target and climbs through allocator links, so only folders with a quota,
		// and the target itself, are examined.
		while( target != null && !sourceParentsSet.contains(target.m_id) )
		{
			String fAllocatedFolderSize = target.getFieldValue("fAllocatedFolderSize");
			long allocatedSize = NumberUtils.parseLong(fAllocatedFolderSize, -1); // -1
																					// means
																					// no
																					// allocated
																					// size
			if( allocatedSize != -1 )
			{
				String fFolderSize = target.getFieldValue("fFolderSize");
				long folderSize = NumberUtils.parseLong(fFolderSize, 0L);

				// For example an allocated size of 100 with 80 used passes an increment of 20,
				// since 100 is not above 100, but an increment of 30 gives 110 and throws
				// csFldQuotaSizeExceeded naming the folder path.
				if( folderSize + sizeIncrement > allocatedSize )
				{
					String path = target.getPath();
					throw new ServiceException(null, "csFldQuotaSizeExceeded", new Object[]
					{path, fAllocatedFolderSize, fFolderSize});
				}
				else
				{
					Report.trace("frameworkfolders", "Quota - Quota Check Passed for folder " + target.m_id + ". sizeIncrement is " + sizeIncrement
						+ ", allocated size is " + allocatedSize + ", originalSize is " + folderSize, null);
				}
			}

			String fAllocatorParentFolderGUID = target.getFieldValue("fAllocatorParentFolderGUID");
			if( fAllocatorParentFolderGUID != null && fAllocatorParentFolderGUID.length() > 0 )
			{
				// Moves up to the next quota folder; a null result from the lookup also ends the
				// walk.
				target = m_framework.retrieveItemFromIdentifier("fFolderGUID:" + fAllocatorParentFolderGUID, 0);
			}
			else
			{
				target = null;
			}
		}
		return;
	}

	/**
	 * Get the sizeIncrement when a new revision
	 * is being added to a document by getting
	 * the sizes difference between the new revision and the current one.
	 *
	 * @param dDocName the name of the current document
	 * @param oldRevNumber the revision number of the current document
	 * @param newRevSize the total size of the content items of the new revision being added
	 * @return differences between the current revision and the newer one
	 */
	@Override
	public long getDocSizeIncrementOnNewRevision(String dDocName, String oldRevNumber, long newRevSize, int flags) throws DataException, ServiceException
	{
		long originalSize = getDocSize(dDocName, oldRevNumber, flags);
		// A negative result means the new revision is smaller, for example 300 bytes replacing 500
		// gives -200.
		return newRevSize - originalSize;
	}

	/**
	 * Get the size increment when a revision is deleted.
	 *
	 * @param dDocName the name of the document
	 * @param revIdToDelete the revision which will be deleted
	 * @return the sizeIncrement of the deleted revisions.
	 */
	@Override
	public long getDocSizeIncrementOnDeleteRevision(String dDocName, String revIdToDelete, int flags) throws DataException, ServiceException
	{
		long sizeIncrement = 0L;
		// The query reads its parameters from the request binder, not from dDocName, so both must
		// describe the same document.
		ResultSet rset = m_workspace.createResultSet("QlatestDocName", m_binder);
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		int revIdIndex = drset.getFieldInfoIndex("dRevisionID");
		// Deleting an older revision returns 0, because only the latest revision's size is counted
		// in folder sizes.
		if( drset.first() && drset.getStringValue(revIdIndex).equalsIgnoreCase(revIdToDelete) )
		{
			// Only get sizeIncrement when deleting the latest revision
			long originalSize = getDocSize(dDocName, "-1", flags);
			// Get the size of the second latest revision, i.e., the size after
			// the current revision is deleted
			long newSize = 0L;
			String dID = null;
			// Finds the revision that becomes latest once this one is deleted; if there is none,
			// newSize stays 0.
			rset = m_workspace.createResultSet("QdIDByDocNameAndNextRevRank", m_binder);
			DataResultSet result = new DataResultSet();
			result.copy(rset);
			if( result.first() )
			{
				dID = result.getStringValue(0);
			}
			if( dID != null && dID.length() > 0 )
			{
				// Look up the stored file size for this dID
				MapParameters map = new MapParameters(new HashMap());
				map.setObject("dIDs", dID);
				ResultSet resultSet = m_workspace.createResultSet("QfileSizes", map);
				DataResultSet dataResultSet = new DataResultSet();
				dataResultSet.copy(resultSet);
				if( dataResultSet.first() )
				{
					String sizeString = dataResultSet.getStringValue(0);
					newSize = NumberUtils.parseLong(sizeString, 0L);
				}
			}
			// For example deleting a 50-byte latest revision over a 30-byte earlier one gives -20,
			// and deleting the only revision gives -50.
			sizeIncrement = newSize - originalSize;
		}
		return sizeIncrement;
	}

	/**
	 * Update Quota to Determine Actual Size of the folders
	 *
	 */
	@Override
	public void syncFolderSizes(int flags) throws DataException, ServiceException
	{
		// A ConcurrentHashMap is used because the second loop removes and updates entries while
		// iterating over it, which its weakly consistent iterator allows without
		// ConcurrentModificationException.
		Map<String, Long> incrementMap = new ConcurrentHashMap<String, Long>();
		// Only owner rows are read, so each filed document is counted once, in its owning folder,
		// and shortcuts are left out.
		ResultSet rset = m_workspace.createResultSetSQL("SELECT * FROM FOLDERFILES WHERE fFileType='owner'");
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		int docNameIndex = drset.getFieldInfoIndex("dDocName");
		int revIdIndex = drset.getFieldInfoIndex("dRevisionID");
		int parentIdIndex = drset.getFieldInfoIndex("fParentGUID");
		int isInTrashIndex = drset.getFieldInfoIndex("fIsInTrash");

		if( drset.first() )
		{
			while( drset.isRowPresent() )
			{
				String dDocName = drset.getStringValue(docNameIndex);
				String revId = drset.getStringValue(revIdIndex);
				String parentGUID = drset.getStringValue(parentIdIndex);
				String isInTrashString = drset.getStringValue(isInTrashIndex);
				boolean isInTrash = StringUtils.convertToBool(isInTrashString, false);
				int oldFlags = flags;
				// documents in the trash are sized with the trash flag set
				if( isInTrash )
				{
					// The trash bit is set only for this row and restored below, so a trashed
					// document does not change the flags for the rows after it.
					flags |= 1;
				}
				long size = getDocSize(dDocName, revId, flags);
				// Sums document sizes per owning folder, so after this loop incrementMap holds
				// each folder's own documents only.
				QuotaUtils.addToMap(incrementMap, parentGUID, size);
				flags = oldFlags;
				drset.next();
			}
		}

		// Add each folder's size to all of its ancestors up to the top folder,
		// combining into a parent folder when it has its own entry
		Map<String, Long> completeIncrementMap = new HashMap<String, Long>();
		for( Iterator<Map.Entry<String, Long>> iterator = incrementMap.entrySet().iterator(); iterator.hasNext(); )
		{
			Map.Entry<String, Long> mapEntry = iterator.next();
			String folderGUID = mapEntry.getKey();
			long size = mapEntry.getValue().longValue();
			String parentGUID;
			while( true )
			{
				// For example with folder A holding 5 bytes and its child B holding 10: if B comes
				// first, its 10 is added to A's pending entry, making 15; if A comes first, B
				// climbs to A on its own; either way the result is A = 15 and B = 10.
				QuotaUtils.addToMap(completeIncrementMap, folderGUID, size);
				parentGUID = QuotaUtils.getParentGUID(folderGUID, m_workspace);
				if( parentGUID == null || parentGUID.length() == 0 )
				{
					// we have reached top of folder hierarchy
					incrementMap.remove(folderGUID);
					break;
				}
				// When the parent still has a pending entry, the size is merged into it and
				// carried up later with the parent's own, so the chain above is walked once rather
				// than once per child.
				if( incrementMap.containsKey(parentGUID) )
				{
					QuotaUtils.addToMap(incrementMap, parentGUID, size);
					incrementMap.remove(folderGUID);
					// abandon this folder, data has been put into its parent
					// folder
					break;
				}
				// Removing each visited folder keeps it from being processed again as its own
				// entry.
				incrementMap.remove(folderGUID);
				folderGUID = parentGUID;
			}
		}

		// All sizes are zeroed first, so a folder with no documents beneath it, which never enters
		// the map, does not keep an old size.
		m_workspace.executeSQL("Update FolderFolders SET fFolderSize=0");
		QuotaUtils.writeUpdatedFolderSizes(completeIncrementMap, m_workspace);
		// A history entry is recorded so the incremental update has a point to continue from after
		// this full recount.
		FoldersSqlUtils.recordHistory(m_framework, null, "updateFolderSizes");
	}

	/**
	 * update folder sizes from a DataResultSet
	 *
	 */
	@Override
	public Map<String, Long> processHistory(DataResultSet historySet, int flags) throws DataException, ServiceException
	{
		// Maps folder GUID to the net size change, which processHistory returns and the caller
		// writes out.
		Map<String, Long> updatedSizeMap = new HashMap<String, Long>();
		Map<String, String> folderParentMap = new HashMap<String, String>();
		Map<String, String> deletedFolderMap = new HashMap<String, String>();
		// An empty history yields an empty map, so nothing is written.
		if( historySet.getNumRows() == 0 )
		{
			return updatedSizeMap;
		}
		int actionIndex = historySet.getFieldInfoIndex("dAction");
		int itemIndex = historySet.getFieldInfoIndex("fItemGUID");
		int typeIndex = historySet.getFieldInfoIndex("fItemType");
		int subTypeIndex = historySet.getFieldInfoIndex("fItemSubType");
		int sizeIncrementIndex = historySet.getFieldInfoIndex("fSizeIncrement");
		int sourceParentIndex = historySet.getFieldInfoIndex("fSourceParentGUID");
		int targetParentIndex = historySet.getFieldInfoIndex("fTargetParentGUID");
		for( historySet.first(); historySet.isRowPresent(); historySet.next() )
		{
			// ignore shortcuts, the size has already been accounted for in the
			// original location
			if( "soft".equals(historySet.getStringValue(subTypeIndex)) )
			{
				continue;
			}
			String sizeIncrementString = historySet.getStringValue(sizeIncrementIndex);
			// A missing or unparsable increment counts as 0.
			long sizeIncrement = NumberUtils.parseLong(sizeIncrementString, 0L);

			String action = historySet.getStringValue(actionIndex);
			// skip size processing for zero increments, except for moves
			if( sizeIncrement != 0 || "move".equals(action) )
			{
				String type;
				String sourceFolderGUID = historySet.getStringValue(sourceParentIndex);

				if( "move".equals(action) )
				{
					String targetFolderGUID = historySet.getStringValue(targetParentIndex);
					type = historySet.getStringValue(typeIndex);
					if( "Folder".equals(type) )
					{
						String folderGUID = historySet.getStringValue(itemIndex);
						// When earlier rows already changed the moved folder's size, that
						// accumulated change is moved instead of the row's own increment.
						if( updatedSizeMap.containsKey(folderGUID) )
						{
							sizeIncrement = updatedSizeMap.get(folderGUID).longValue();
						}
					}
					// A move takes the size from the old parent and gives it to the new one, for
					// example 40 bytes moving from S to T gives S -40 and T +40.
					QuotaUtils.processSizeIncrease(sourceFolderGUID, -sizeIncrement, updatedSizeMap, folderParentMap, deletedFolderMap, m_workspace);
					QuotaUtils.processSizeIncrease(targetFolderGUID, sizeIncrement, updatedSizeMap, folderParentMap, deletedFolderMap, m_workspace);
				}
				else if( "create".equals(action) || "newRevision".equals(action) || "deleteRevision".equals(action) || "unfile".equals(action) )
				{
					// These actions carry a signed increment charged to the source parent, so a
					// deleted revision arrives as a negative number.
					QuotaUtils.processSizeIncrease(sourceFolderGUID, sizeIncrement, updatedSizeMap, folderParentMap, deletedFolderMap, m_workspace);
				}
				else if( "delete".equals(action) )
				{
					type = historySet.getStringValue(typeIndex);
					// Only file deletes change sizes here; a deleted folder has no entry in this
					// branch.
					if( "File".equals(type) )
					{
						QuotaUtils.processSizeIncrease(sourceFolderGUID, sizeIncrement, updatedSizeMap, folderParentMap, deletedFolderMap, m_workspace);
					}
				}

				if( SystemUtils.m_verbose )
				{
					Report.trace(
							"frameworkfolders",
							action + ": sizeIncrement is " + sizeIncrement,
							null);
				}
			}
		}
		return updatedSizeMap;
	}

	/*
	 * Returns the revision of this class
	 */
	public static Object idcVersionInfo(@SuppressWarnings("unused") Object argument)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 98768 $";
	}
}

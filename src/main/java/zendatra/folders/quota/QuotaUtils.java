/*
 * Maintains folder quota data: it repoints folders' fAllocatorParentFolderGUID, and it keeps
 * stored folder sizes current by replaying changes from FrameworkFoldersHistory. getHistorySet
 * supplies the history rows recorded since the last updateFolderSizes run. For each change,
 * processSizeIncrease walks up the ancestor chain with getLowestExistingAncestor and
 * getFolderSize, and adds the change to a pending size map. writeUpdatedFolderSizes then writes
 * that map to the database. The caller shares three maps across these calls: pending sizes, cached
 * parent links and deleted-folder redirects. addTimer schedules QuotaUpdateFolderSizeThread to run
 * repeatedly on a daemon timer.
 */
package zendatra.folders.quota;

import zendatra.common.ExecutionContext;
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
import zendatra.folders.trash.TrashFolderUtils;
import zendatra.jdbc.QueryBatchData;
import zendatra.shared.SharedObjects;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

public class QuotaUtils
{
	
	/**
	 * Rewrites the allocator parent to newAllocatorGUID for every folder in the subtree whose
	 * current allocator parent equals oldAllocatorGUID, skipping query and trash folders. The walk
	 * descends only into matching children, so a non-matching folder cuts off its whole branch.
	 * Each recursive call runs and flushes its own batch, so the deepest folders are written
	 * first. The root is included only when processRoot is true; recursive calls pass false
	 * because the parent has already added the child's id.
	 */
	public static void retrieveDownForSameAllocatorParentAndUpdate(FolderItem folderItem, String oldAllocatorGUID, String newAllocatorGUID, boolean processRoot, Workspace workspace)
			throws DataException, ServiceException
	{
		String application = folderItem.getFieldValue("fApplication");
		if(application != null && (application.startsWith("query") || application.endsWith("trash"))) {
			return;
		}

		StringBuffer ans = new StringBuffer();
		// A null old GUID is treated as empty, so it matches folders whose allocator parent is
		// null or empty.
		if (oldAllocatorGUID == null) {
			oldAllocatorGUID = "";
		}

		if (processRoot) {
			String fOriginalAllocatorParentFolderGUID = folderItem.getFieldValue("fAllocatorParentFolderGUID");
			if (fOriginalAllocatorParentFolderGUID == null) {
				fOriginalAllocatorParentFolderGUID = "";
			}

			if (fOriginalAllocatorParentFolderGUID.equals(oldAllocatorGUID)) {
				ans.append(folderItem.m_id + ",");
			}
		}

		List<FolderItem> children = folderItem.retrieveChildren(1024);
		for (FolderItem child : children) {

			application = child.getFieldValue("fApplication");
			if(application != null && (application.startsWith("query") || application.endsWith("trash"))) {
				continue;
			}

			String fOriginalAllocatorParentFolderGUID = child.getFieldValue("fAllocatorParentFolderGUID");
			if (fOriginalAllocatorParentFolderGUID == null) {
				fOriginalAllocatorParentFolderGUID = "";
			}

			if (fOriginalAllocatorParentFolderGUID.equals(oldAllocatorGUID)) {
				retrieveDownForSameAllocatorParentAndUpdate(child, oldAllocatorGUID, newAllocatorGUID, false, workspace);
				ans.append(child.m_id + ",");

			}
		}

		// The ids are collected as a comma-joined string and split back into a list below. For
		// example, "a,b," is trimmed to "a,b", which gives two batch entries.
		String folderGUIDs = ans.toString();
		if (folderGUIDs.endsWith(",")) {
			folderGUIDs = folderGUIDs.substring(0, folderGUIDs.length() - 1);
		}

		if (folderGUIDs.length() > 0) {
			int batchSize;
			MapParameters map = new MapParameters(new HashMap<String,String>());

			// updates new fAllocatorParentFolderGUID
			map.setObject("fAllocatorParentFolderGUID", newAllocatorGUID);

			List items = StringUtils.makeListFromSequenceSimple(folderGUIDs);

			batchSize = 0;
			for (int i = 0; i < items.size(); i++) {
				map.setObject("fFolderGUID", items.get(i));
				workspace.addBatch("UfldAllocatorParentFolderGUIDByGUID", map);
				batchSize++;
				// Flushes at QueryBatchData.BATCH_SIZE_MAX so no single batch grows past that
				// limit. The final executeBatch sends the remainder.
				if  (batchSize >= QueryBatchData.BATCH_SIZE_MAX) {
					workspace.executeBatch();
					batchSize = 0;
				}
			}

			// execute the remaining batch
			workspace.executeBatch();
			Report.trace("frameworkfolders", "Quota - Updated Quota for " + folderGUIDs, null);
		}

	}

	
	/**
	 * Returns the history rows needed to bring folder sizes up to date since the newest
	 * updateFolderSizes action. If no such action exists, it throws csFldPleaseSyncFolderSizes,
	 * because there is no starting point; a full size sync must be run first.
	 */
	public static DataResultSet getHistorySet(Workspace workspace) throws DataException, ServiceException
	{
		//Get last updateFolderSizes time
		ResultSet rset = workspace.createResultSetSQL("SELECT MAX(dActionDate) FROM FrameworkFoldersHistory WHERE dAction='updateFolderSizes'");
		String dActionDate = "";
		if(rset.first()) {
			dActionDate = rset.getStringValue(0);
		}
		if("".equals(dActionDate)) {
			Report.trace("frameworkfolders","First time update folder size. Do a FLD_SYNC_FOLDER_SIZES instead of seeding from FrameworkFoldersHistory table.", null);
			throw new ServiceException(null, "csFldPleaseSyncFolderSizes", new Object[0]);
		}

		MapParameters map = new MapParameters(new HashMap<String,String>());
		map.setObject("dActionDate", dActionDate);
		ResultSet set = workspace.createResultSet("QfldHistoryForUpdateFolderSizes", map);

		// The query result is copied into a DataResultSet, and that copy is what the caller
		// receives.
		DataResultSet drset = new DataResultSet();
		drset.copy(set);

		return drset;
	}

	/**
	 * Writes each accumulated absolute size with one UfldFolderSize statement per folder. These
	 * statements are not batched. The map holds final sizes, not deltas, despite its name.
	 */
	public static void writeUpdatedFolderSizes(Map<String,Long> completeIncrementMap, Workspace workspace) throws DataException, ServiceException
	{
		Report.trace("frameworkfolders", "Quota - Writing updated folder sizes to database...", null);
		for (Map.Entry<String, Long> entry : completeIncrementMap.entrySet()) {
				String folderGUID = entry.getKey();

				// skip the Trash folder and null folder ids
				if(TrashFolderUtils.isTrashFolder(folderGUID) || "idcnull".equals(folderGUID)) {
					continue;
				}

				long newSize = entry.getValue().longValue();

				// update folder size
				MapParameters map = new MapParameters(new HashMap<String,String>());
				map.setObject("fFolderGUID", folderGUID);
				map.setObject("fFolderSize", Long.toString(newSize));
				workspace.execute("UfldFolderSize", map);
				if(SystemUtils.m_verbose) {
					Report.trace("frameworkfolders", "FolderSizeUpdate: " + folderGUID + ". New size is " + newSize, null);
				}
		}
	}

	/**
	 * Returns the first column of the first QfldParentFolderGUID row, or null when the folder has
	 * no row. A null return ends the upward walk in processSizeIncrease.
	 */
	public static String getParentGUID (String folderGUID, Workspace workspace) throws DataException
	{
		MapParameters map = new MapParameters(new HashMap<String,String>());
		map.setObject("fFolderGUID", folderGUID);

		ResultSet result = workspace.createResultSet("QfldParentFolderGUID", map);
		DataResultSet drset = new DataResultSet();
		drset.copy(result);

		String parentGUID = null;
		if(drset.first()) {
			parentGUID = drset.getStringValue(0);
		}

		return parentGUID;
	}

	/**
	 * Accumulates a delta per folder. For example, an existing 100 plus a size of -30 stores 70,
	 * and a new key simply stores the size.
	 */
	public static void addToMap(Map<String,Long> incrementMap, String folderGUID, long size)
	{
		if(incrementMap.containsKey(folderGUID)) {
			size += incrementMap.get(folderGUID).longValue();
			incrementMap.put(folderGUID, size);
		} else {
			incrementMap.put(folderGUID, size);
		}
	}
	
	/**
	 * Adds sizeIncrement to the folder and to each of its ancestors, stopping at a null, empty or
	 * "idcnull" GUID. Sizes already in updatedSizeMap are used in place of database values, so
	 * several increments within one run build on each other before they are written. A result
	 * below zero is clamped to 0 and traced. For example, 50 + (-80) stores 0.
	 */
	public static void processSizeIncrease(String folderGUID, long sizeIncrement, Map<String,Long> updatedSizeMap, Map<String,String> folderParentMap, Map<String,String> deletedFolderMap, Workspace workspace) throws DataException
	{
		String parentGUID;
		while(!"idcnull".equals(folderGUID) && folderGUID != null && folderGUID.length() > 0) {

			// find possible ancestor which also existing in database.
			// an ancestor can be nonexisting in database because it can be a deleted folder.
			folderGUID = QuotaUtils.getLowestExistingAncestor(folderGUID, deletedFolderMap, workspace);

			// if a folder is in there it means it was changed before and therefore the retrieved size should be again updated because updated size increase has not been commited to db yet.
			long folderSize = 0;
			if(updatedSizeMap.containsKey(folderGUID)){
				folderSize = updatedSizeMap.get(folderGUID).longValue();
			} else {
				folderSize = QuotaUtils.getFolderSize(folderGUID, workspace, folderParentMap);
			}

			folderSize += sizeIncrement;
			if(folderSize < 0) {
				Report.trace("frameworkfolders", "folder: " + folderGUID + "'s size is going to be changed to below 0. A folder size synchronize is needed.", null);
				folderSize = 0;
			}

			updatedSizeMap.put(folderGUID, folderSize);

			parentGUID = null;
			// When folderParentMap is given, parent lookups are cached in it. getFolderSize has
			// usually filled the entry already, so the query here is skipped.
			if (folderParentMap != null) {
				if (folderParentMap.containsKey(folderGUID)){
					parentGUID = folderParentMap.get(folderGUID);
				} else {
					parentGUID = QuotaUtils.getParentGUID(folderGUID, workspace);
					folderParentMap.put(folderGUID, parentGUID);
				}
			} else {
				parentGUID = QuotaUtils.getParentGUID(folderGUID, workspace);
			}

			folderGUID = parentGUID;
		}

		return;
	}

	// get the lowest existing parent folder guid.
	// it is possible that a parent folder is removed, then its nearest existing ancestor is used.
	public static String getLowestExistingAncestor(String folderGUID, Map<String,String> deletedFolderMap, Workspace workspace) throws DataException {

		// Deleted folders met along the way are collected here, then all of them are pointed at
		// the final ancestor. For example, if A was deleted from B, B was deleted from C, and C
		// still exists, the map gets A→C and B→C, and C is returned.
		Set<String> deletedFolderSet = new HashSet<String>();

		while (true) {
			// an already known deleted folder maps directly to its existing ancestor.
			if (deletedFolderMap.containsKey(folderGUID)) {
				// A cached redirect already points to the resolved ancestor, so it is returned
				// without updating the other folders collected in this call.
				folderGUID = deletedFolderMap.get(folderGUID);
				return folderGUID;
			}

			DataBinder tempBinder = new DataBinder();
			tempBinder.putLocal("fItemGUID", folderGUID);
			tempBinder.putLocal("dAction", "delete");
			ResultSet rset = workspace.createResultSet("QfldHistoryByIdAndAction", tempBinder);
			DataResultSet historySet = new DataResultSet();
			historySet.copy(rset);

			// iterately find the lowest existing ancestor.
			if (historySet.first()) {
				// put it into a set for now and will update the deleteFolderMap after the whole search finished. it is better in order to avoid confusion.
				deletedFolderSet.add(folderGUID);

				// not parent GUID but source parent GUID
				String deletedFolderParent = historySet.getStringValueByName("fSourceParentGUID");
				folderGUID = deletedFolderParent;
			} else {
				// found an existing ancestor.
				break;
			}
		}

		for (String deletedFolderGUID : deletedFolderSet) {
			deletedFolderMap.put(deletedFolderGUID, folderGUID);
		}

		return folderGUID;
	}

	/**
	 * Reads the stored fFolderSize, returning 0 when the value does not parse as a long. As a side
	 * effect, it caches the folder's fParentGUID in folderParentMap when that map is given and
	 * lacks the folder.
	 */
	public static long getFolderSize(String folderGUID, Workspace workspace, Map<String, String> folderParentMap) throws DataException {
		MapParameters map = new MapParameters(new HashMap<String, String>());
		map.setObject("fFolderGUID", folderGUID);

		// get current folder size.
		ResultSet rset = workspace.createResultSet("QfldFolderById", map);
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);

		// save parent folder relationship
		if (folderParentMap != null && !folderParentMap.containsKey(folderGUID)) {
			int parentGUIDIndex = drset.getFieldInfoIndex("fParentGUID");
			String fParentGUID = drset.getStringValue(parentGUIDIndex);
			folderParentMap.put(folderGUID, fParentGUID);
		}

		int folderSizeIndex = drset.getFieldInfoIndex("fFolderSize");
		String folderSizeString = drset.getStringValue(folderSizeIndex);

		return NumberUtils.parseLong(folderSizeString, 0);
	}
	
    /**
     * Refuses quota on query folders, on the trash folder and on anything inside the trash, by
     * building the matching service exception through the framework.
     */
    public static void setQuotaValidation(FolderItem folderItem, BaseFolders framework) throws ServiceException, DataException
    {
		String application = folderItem.getFieldValue("fApplication");
		if(application!= null && application.startsWith("query")) {
			framework.createServiceException("csFldCantSetQuotaToQueryFolder");
		}

		boolean isInTrash = TrashFolderUtils.isInTrash(folderItem);
		boolean isTrashFolder = TrashFolderUtils.isTrashFolder(folderItem);

		if(isTrashFolder || isInTrash) {
			framework.createServiceException("csFldCantSetQuotaToTrashFolderOrFolderInTrash");
		}
    }
    
    public static void addTimer(Workspace ws, DataBinder binder, ExecutionContext cxt) throws ServiceException, DataException
    {
    	  try {
    		  // The interval setting is in minutes and defaults to 60. It is converted to
    		  // milliseconds for the period, so 60 gives 3,600,000 ms. The first run starts
    		  // immediately.
    		  int minutes = SharedObjects.getEnvironmentInt("UpdateFolderSizesInterval", 60);
    		  // The timer is a daemon, so it does not keep the JVM running.
    		  Timer timer = new Timer("QuotaFolderSizeUpdater", true);

    		  timer.schedule(new QuotaUpdateFolderSizeThread(ws), 0, minutes * 60 * 1000);
    	  } catch (Exception e) {
    		  Report.trace("frameworkfolders", "Failed to create Quota TimerTask", e);
    	  }
    }


    /**
     * Returns a fixed release-info string.
     */
    public static Object idcVersionInfo(Object parameter)
    {
     return "releaseInfo=dev,releaseRevision=$Rev: 174960 $";
   }
}

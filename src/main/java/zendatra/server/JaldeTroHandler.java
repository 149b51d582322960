/*
 * Serves the admin pages for file store configuration. It copies provider settings into the
 * request, and it keeps the partition list in sync in three places: the fsconfig.hda file under
 * the app data directory, the shared "PartitionList" table and the live partitioner. Storage rules
 * are edited inside the provider file across three tables: StorageRules, PathConstruction and
 * StorageRulesWormOption. Plugin filters run before and after each edit. It also reports the space
 * left for LOB content, worked out from several database queries. Every method reads and writes
 * the request binder m_binder, raises errors through m_service, and queries through m_workspace.
 * Writers hold a directory reservation across their read-modify-write and release it in finally.
 */
package zendatra.server;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.IdcMessageFactory;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.Validation;
import zendatra.data.CallableResults;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.filestore.BaseFileStore;
import zendatra.filestore.FileStoreLoaderFilter;
import zendatra.filestore.JaldeTroLoader;
import zendatra.filestore.filesystem.FileSystemPartitioner;
import zendatra.filestore.filesystem.FileSystemUtils;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.resource.ResourceUtils;
import zendatra.server.proxy.ProviderFileUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;
import zendatra.util.IdcVector;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Each public method is a service action on one request; inputs arrive as binder locals and
 * results go back as locals or result sets in that same binder.
 */
public class JaldeTroHandler extends ServiceHandler
{
	/**
	* Retrieves the file system information chosen to be edited.
	* @throws DataException
	* @throws ServiceException
	*/
	public void retrieveFileStoreInfo() throws DataException, ServiceException
	{
		// pName picks the provider, and its whole data binder is merged into the request so the
		// edit page can show every stored setting.
		String pName = m_binder.get("pName");
		Provider provider = Providers.getFromAllProviders(pName);
		DataBinder providerData = provider.getProviderData();
		m_binder.merge(providerData);
	}

 	/**
	 * Retrieves partition list table
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void retrievePartitionListInfo() throws DataException, ServiceException
	{
		// The list is read fresh from fsconfig.hda on disk rather than from the cached table, so
		// the page shows what is saved.
		String dir = DirectoryLocator.getAppDataDirectory() + "filestore/config/";
		DataBinder binder = ResourceUtils.readDataBinder(dir, "fsconfig.hda");
		DataResultSet partitionSet = (DataResultSet)binder.getResultSet("PartitionList");
		
		// The partitioner held in shared objects holds the live state of each partition, which can
		// differ from the saved IsActive flag.
		FileSystemPartitioner partitioner = (FileSystemPartitioner)SharedObjects.getObject("FileStoreSystemInfo",
				"Partitioner");
		// When the file has no PartitionList table, no loop runs and no result set is added.
		if (partitionSet != null)
		{
			int nameIndex = ResultSetUtils.getIndexMustExist(partitionSet, "PartitionName");
			int actIndex = ResultSetUtils.getIndexMustExist(partitionSet, "IsActive");

			for (partitionSet.first();partitionSet.isRowPresent(); partitionSet.next())
			{
				boolean isActive = StringUtils.convertToBool(
								partitionSet.getStringValue(actIndex), false);
				String name = partitionSet.getStringValue(nameIndex);
				// Only rows saved as active are checked against live state; for example, a row
				// with IsActive "1" whose live state has DisablePartition "true" is shown with
				// IsActive "0".
				if (isActive)
				{
					// The state map is read as non-null; it is queried with a null second
					// argument.
					Map partitionState = partitioner.getPartitionState(name, null);
				
					boolean isDisabled = StringUtils.convertToBool((String)partitionState.get("DisablePartition"), false);
					if (isDisabled)
					{
						// This changes only the in-memory copy sent to the page; fsconfig.hda is
						// not rewritten here.
						partitionSet.setCurrentValue(actIndex, "0");
					}
				}
			}
		}

		if (partitionSet != null)
		{
			// The adjusted set goes back under the same name the page reads.
			m_binder.addResultSet("PartitionList", partitionSet);
		}
	}
	
	/**
	 * Given a partition name to be edited this function will 
	 * retrieve and populate the other needed fields from the 
	 * PartitionList table. Existance of the partition name in 
	 * the PartitionList table is validated. Exception is thrown
	 * if not present.
	 * @throws DataException
	 * @throws ServiceException
	 */	 
	public void retrievePartitionInfo() throws DataException, ServiceException
	{
		//Get the cached partition list
		DataResultSet drset = SharedObjects.getTable("PartitionList");
		// The cached table is the one addOrEditPartition stores with SharedObjects.putTable after
		// saving the file.
		if (drset == null)
		{
			m_service.createServiceException(null, "!csFsPartitionListMissing");
		}

		// Only a local value is looked at here, so a PartitionName sent any other way is not seen.
		String partitionName = m_binder.getLocal("PartitionName");
		
		int index = ResultSetUtils.getIndexMustExist(drset, "PartitionName");
		// On a match, findRow leaves the set positioned on that row, which getCurrentRowProps
		// below depends on.
		Vector row = drset.findRow(index, partitionName);

		if (row == null)
		{
			String msg = LocaleUtils.encodeMessage("csFsPartitionExistsError", null,
						partitionName);
			m_service.createServiceException(null, msg);
		}

		// Every column of the found row is copied into the locals, so the edit form starts out
		// filled in.
		Properties props = drset.getCurrentRowProps();
		DataBinder.mergeHashTables(m_binder.getLocalData(), props);
		// isEdit marks the next submit as an edit, so updatePartition overwrites the row instead
		// of rejecting the name as a duplicate.
		m_binder.putLocal("isEdit", "1");
	}

  /**
	 * Add or modify the partition list table. The caller indicates
	 * editing info by setting local variables isEdit and isDelete.
	 * 
	 * If isEdit is true then it will align the new data underneath
	 * the original partition name.
	 * 
	 * If isDelete is true then it will delete the row from the
	 * partition list table. A partition that is still referenced
	 * cannot be deleted.
	 * @throws ServiceException 
	 * @throws DataException
	 */
	public void addOrEditPartition() throws DataException, ServiceException
	{
		//first thing, is to get the partition name to work on
		//a lock guards all calls to this service

		String partitionName = m_binder.get("PartitionName");
		
		//set this to 0 if not set 
		String isActive = m_binder.getLocal("IsActive");
		// An absent IsActive is stored as "0" before the row is built from the locals.
		if(isActive == null)
		{
			m_binder.putLocal("IsActive", "0");
		}

		// Delete requests are screened for references before the file is touched.
		boolean isDelete = DataBinderUtils.getBoolean(m_binder, "isDelete", false);

		if(isDelete)
		{
			// xPartitionId is the parameter of the QfilePartition query; any row it returns means
			// content still refers to the partition.
			m_binder.putLocal("xPartitionId", partitionName);
			ResultSet rset = m_workspace.createResultSet("QfilePartition", m_binder);
			//we do not allow to delete a partition if reference to it is
			//to be found in the DocMetaDefinition table

			if (!rset.isEmpty())
			{
				// The message carries the partition name so the admin can see which partition is
				// still in use.
				String errMsg = LocaleUtils.encodeMessage("csFsPartitionInUse", null,
					partitionName);
				m_service.createServiceException(null, errMsg);
			}			
		}

		
		// This is the same config directory and file that retrievePartitionListInfo reads.
		String dir = DirectoryLocator.getAppDataDirectory() + "filestore/config/";
		// The directory is created if needed and made ready for the reservation taken next.
		FileUtils.checkOrCreateDirectoryPrepareForLocks(dir, 2, true);

		// The reservation covers the whole read-modify-write of fsconfig.hda, so two concurrent
		// edits cannot each save over the other's change; finally releases it.
		FileUtils.reserveDirectory(dir);
		try 
		{
			//read the resource data
			DataBinder binder = ResourceUtils.readDataBinder(dir, "fsconfig.hda");
			// updatePartition changes this set in place, so the same object is then saved, cached
			// and passed on.
			DataResultSet drset = (DataResultSet)binder.getResultSet("PartitionList");

			//update resultset
			updatePartition(drset);

			//save new resource data
			ResourceUtils.serializeDataBinder(dir, "fsconfig.hda", binder, true, false);

			//put the cached object back
			SharedObjects.putTable("PartitionList", drset);

			//call partitioner to update the partition information
			FileSystemPartitioner partitioner = (FileSystemPartitioner)SharedObjects.getObject("FileStoreSystemInfo",
					"Partitioner");
			// The partitioner is told about the change only after the file is saved and the cache
			// is replaced, so all three agree.
			partitioner.updatePartitionInfo(partitionName, drset);
		}
		finally {
			// Released whether the update succeeds or fails.
			FileUtils.releaseDirectory(dir);
		}
	}

  /** 
	 * Part of the  partition addition/edit/deletion process. Upon 
	 * first entry into this function it will be determined whether 
	 * this is an edit or delete. Otherwise an add is assumed to 
	 * be in progress. The relevant conditions will be checked and 
	 * the new row added to the PartitionList table and error thrown 
	 * if adding already existing partition name.
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void updatePartition(DataResultSet drset)
		throws DataException, ServiceException
	{
		// Both flags come from the request; with neither set, the call is an add.
		boolean isEdit = DataBinderUtils.getBoolean(m_binder, "isEdit", false);
		boolean isDelete = DataBinderUtils.getBoolean(m_binder, "isDelete", false);

		// A user-typed name can hold only whitespace, so it is checked with all blanks removed.
		String partitionName = m_binder.get("PartitionName");

		//note that local variables (partitionName) that is inside a hash table
		//may be trimmed but that does not apply to variables like partitionName
		//which the user typed in from screen. Also hash table values may be 
		//different from binder values. We have to check that the partition 
		//name consists of all blanks.
				
		String pNameNoBlanks = partitionName.replaceAll("\\s", "");
		// For example, "   " becomes "" after the blanks are stripped and is reported as a missing
		// partition name.
		if (partitionName.length() == 0 || pNameNoBlanks.length() == 0)
		{
			m_service.createServiceException(null, "!csFsMissingPartitionName");
		}
		
		// The set is put into the response binder by reference, so the changes made below show up
		// there as well.
		m_binder.addResultSet("PartitionList", drset);
		
		Vector row;
		// The search looks only in column 0; on a match the current row points at it, which both
		// the delete branch and the edit branch depend on.
		row = drset.findRow(0, partitionName);
		if(row != null)
		{
			// A name that already exists, with neither flag set, is reported as a duplicate add.
			if(!isEdit && !isDelete)
			{
				String errMsg = LocaleUtils.encodeMessage("csFsPartitionExistsError", null,
					partitionName);
				m_service.createServiceException(null, errMsg);
			}
		}

		if (isDelete)
		{
			// Deleting a name that is not in the table leaves the table unchanged.
			if (row != null)
			{
				drset.deleteCurrentRow();
			}
		}
		else {
			// The new row is built from the fixed partition column list, each value taken from the
			// local of the same name.
			String[] clmns = FileStoreLoaderFilter.PARTITION_CLMNS;
			Map mp = new HashMap();
			for (int i=0; i< clmns.length; i++)
			{
				String key = clmns[i];
				String val = m_binder.getLocal(key);
				if (val == null)
				{
					// A missing value becomes "" so the check below can report that column by
					// name.
					val = "";	
				}

				// PartitionName is exempt because it was already checked, whitespace included.
				if(!StringUtils.isConfigValueCaseInsensitiveEquals(key, "PartitionName"))
				{
					String valNoBlanks = val.replaceAll("\\s", "");
					// Every other column must have a value that is not blank.
					if (val.length() == 0 || valNoBlanks.length() == 0)
					{
						String msg = LocaleUtils.encodeMessage("csFsPartitionFieldWithoutValue", null, key);
						m_service.createServiceException(null, msg);
					}
	
					// CapacityCheckInterval and SlackBytes must also parse as integers; for
					// example "10k" is rejected.
					if((StringUtils.isConfigValueCaseInsensitiveEquals(key, "CapacityCheckInterval")
						|| StringUtils.isConfigValueCaseInsensitiveEquals(key, "SlackBytes"))
						&& !NumberUtils.isInteger(val))
					{
						String msg = LocaleUtils.encodeMessage("csFsPartitionFieldInvalidValue", null,
							key);
						m_service.createServiceException(null, msg);
					}
				}


				// Each value is stored under its column name so createRow can place it in the
				// right field.
				mp.put(key, val);
			}

			//construct new row
			Parameters params = new MapParameters(mp);
			// createRow lays the map's values out in the table's field order.
			row = drset.createRow(params);
			if (isEdit)
			{
				// The current row is the one findRow found above, so the edit replaces that row in
				// place.
				int curRowIndex = drset.getCurrentRow();
				drset.setRowValues(row, curRowIndex);
			}
			else {
				// A new partition is appended at the end of the table.
				drset.addRow(row);
			}
		}
	}
	
	/**
	 * Called to reset the filestore provider information to its defaults.
	 */
	public void resetJaldeTro()
		throws DataException, ServiceException
	{
		// The provider is looked up by pName exactly as in retrieveFileStoreInfo.
		String pName = m_binder.get("pName");
		Provider provider = Providers.getFromAllProviders(pName);
		DataBinder	curProvData = provider.getProviderData();
		// The flag is set on the provider's current data before new defaults are registered in its
		// place.
		curProvData.putLocal("IsAllowConfigSystemProvider", "1");

		// The defaults are built fresh with the current service as context.
		DataBinder binder = JaldeTroLoader.createFileStoreDefaults(m_service);
		
		//register the default provider data
		Providers.addProviderData(pName, binder);

		// With IsRemoved gone from its state, the provider is no longer marked as removed.
		Properties provState = provider.getProviderState();
		provState.remove("IsRemoved");
	}

	/**
	 * Given a storage rule selected by admin to be edited this 
	 * routine returns the path construction, worm option and
	 * general storage rule information.
	 */
	public void getStorageRule() throws DataException, ServiceException
	{
		// The rule name is taken only from the locals; the provider name is taken through get.
		String storageRule = m_binder.getLocal("StorageRule");
		String provName = m_binder.get("pName");
		DataBinder provData = FileSystemUtils.readProviderFile(provName, true);
		// The whole provider file is merged in first, so the tables and settings it holds reach
		// the page.
		m_binder.merge(provData);

		//allow a way to turn on a check for editing an unused rule
		boolean allowEditUnusedStorageRules = SharedObjects.getEnvValueAsBoolean(
				"FspAllowEditUnusedStorageRules", false);
		// The document check runs only when this environment flag is on; otherwise
		// hasRuleDocuments stays unset.
		if(allowEditUnusedStorageRules)
		{
			// This result is written as "1" or "0" so the page always gets an explicit value when
			// the check runs.
			boolean hasRuleDocuments = FileSystemUtils.hasDocumentsWithStorageRule(storageRule);
			if(hasRuleDocuments)
			{
				//we set this to 1 if this is a rule that has some documents
				//associated with it
				m_binder.putLocal("hasRuleDocuments", "1");
			}else
			{
				//we set this to 0 if this is a rule that has no documents
				//associated with it
				m_binder.putLocal("hasRuleDocuments", "0");
			}
		}
		
		// For an edit, the rule's own rows are copied into the locals so the form starts out
		// filled in; for a new rule, nothing is copied.
		boolean isRuleEdit = DataBinderUtils.getBoolean(m_binder, "isRuleEdit", false);
		if (isRuleEdit)
		{
			//copy storage rule table row info
			DataResultSet storeSet = (DataResultSet)provData.getResultSet("StorageRules");
			if (storeSet != null)
			{
				int index = ResultSetUtils.getIndexMustExist(storeSet, "StorageRule");
				// findRow leaves the set positioned on the match, which getCurrentRowProps then
				// reads.
				Vector row = storeSet.findRow(index, storageRule);
				if (row != null)
				{
					Properties storeProps = storeSet.getCurrentRowProps();
					DataBinder.mergeHashTables(m_binder.getLocalData(), storeProps);
				}
			}

			//can not use StorageRule field in PathConstruction for findRow() -- might find more than
			//one row
			// Copy path rows that match the storage rule
			DataResultSet pathSet = (DataResultSet)provData.getResultSet("PathConstruction");
			if (pathSet != null)
			{
				DataResultSet storePathSet = new DataResultSet();
				// A rule has one PathConstruction row for each store, so every matching row is
				// copied into a new set instead of stopping at the first match.
				storePathSet.copySimpleFiltered(pathSet, "StorageRule",storageRule, false);
				m_binder.addResultSet("PathConstruction", storePathSet);
			}

			//copy storage rule worm option
			DataResultSet wormOptions = (DataResultSet)provData.getResultSet("StorageRulesWormOption");
			if (wormOptions != null)
			{
				int index = ResultSetUtils.getIndexMustExist(wormOptions, "StorageRule");
				// The WORM option row is merged into the locals the same way as the StorageRules
				// row.
				Vector row = wormOptions.findRow(index, storageRule);
				if (row != null)
				{
					Properties storeProps = wormOptions.getCurrentRowProps();
					DataBinder.mergeHashTables(m_binder.getLocalData(), storeProps);
				}
			}
		}

		//notify filters.
		ExecutionContext filterCtx = new ExecutionContextAdaptor();
		// Filters receive the provider data through the context, because it is not part of
		// m_binder.
		filterCtx.setCachedObject("provData", provData);
		// This filter runs whether or not the call is an edit.
		PluginFilters.filter("postGetStorageRule", m_workspace, m_binder, filterCtx);
	}

	/**
	 * Routine edits or alters the path construction, worm option and 
	 * general storage rule information. It first looks to see whether 
	 * the storage rule that user wants to edit exists. Then it makes 
	 * copies of data for each of the these three tables and modifies 
	 * the correct row information as per the specified storage rule. 
	 * The altered data from the three respective tables is then written
	 * back to the provider file.
	 * @throws DataException, ServiceException
	 */
	public void editStorageRule() throws DataException, ServiceException
	{
		String name = m_binder.get("pName");
		// Reserving the provider directory keeps the read, the changes and the write of the
		// provider file from mixing with another edit.
		String dir = DirectoryLocator.getProviderDirectory();
		FileUtils.reserveDirectory(dir);
		try {
			// The file is read under the reservation, so the write below is based on current
			// contents.
			DataBinder provData = ProviderFileUtils.readProviderFile(name, false);
			
			//notify filters
			ExecutionContext filterCtx = new ExecutionContextAdaptor();
			filterCtx.setCachedObject("provData", provData);
			// The pre-edit filter runs before validation, so it can still change the request or
			// the provider data.
			PluginFilters.filter("preEditStorageRule", m_workspace, m_binder, filterCtx);

			boolean isEdit = DataBinderUtils.getBoolean(m_binder, "isRuleEdit", false);
			String rule = m_binder.getLocal("StorageRule");
			// A new rule name must pass the URL/file segment check for a database value, with its
			// length limited by the storage rule column's maxLength setting.
			if (!isEdit)
			{
				BaseFileStore bfs  = (BaseFileStore) JaldeTroLoader.initFileStore(m_service);
				String field = FileSystemUtils.getStorageRuleColumn(bfs);

				// The setting is looked up as the column name plus ":maxLength"; when it is unset,
				// the limit is 30.
				int maxLen = SharedObjects.getEnvironmentInt(field + ":maxLength", 30);
				IdcMessage errMsg = Validation.checkUrlFileSegmentForDB(rule,"csFsStorageRuleName", maxLen,
						null);
				if (null != errMsg)
				{
					m_service.createServiceException(errMsg);
				}
			}
			else if (FileSystemUtils.hasDocumentsWithStorageRule(rule))
			{
				IdcMessage errMsg = IdcMessageFactory.lc("csFsStorageRuleEditExists", new Object[] {rule});
				m_service.createServiceException(errMsg);
			}

			// update the StorageRules result set
			updateTableRow("StorageRules", "StorageRule", 
						provData, FileStoreLoaderFilter.STORAGERULES_COLUMNS, isEdit);
			// update the PathConstruction result set
			updatePathSet(provData);
			// update the StorageRulesWormOption result set (depending on filestore flavor)
			validateWormOption(m_binder);
			// The WORM option row is written only after validateWormOption has accepted the vault
			// path.
			updateTableRow("StorageRulesWormOption", "StorageRule", 
					provData, FileStoreLoaderFilter.STORAGERULEWORM_COLUMNS, isEdit);
					
			//notify filters
			filterCtx.setCachedObject("provData", provData);
			// The post-edit filter sees the final provider data just before it is written.
			PluginFilters.filter("postEditStorageRule", m_workspace, m_binder, filterCtx);
			// The file is written while the reservation is still held.
			ProviderFileUtils.writeProviderFile(name, provData, false);
	 
			//refresh the storage rules subject now that the provider file is written
			SubjectManager.forceRefresh("StorageRulesSubject");
		}
		finally {
			// The reservation is released even when validation fails.
			FileUtils.releaseDirectory(dir);
			// The override error page is set in finally, so it applies to every outcome of this
			// call.
			m_service.setOverrideErrorPage("FILESTORE_STORERULE_MSG");
		}
	}

	/**
	 * Routine validates that the vault path contains a location that is
	 * a WORM-compliant volumne by finding the closest existing path 
	 * to the specified vault path. If the path isn't WORM-compliant,
	 * then the 'csVaultPathIsNotWorm' error is thown.
	 * @throws ServiceException
	 */
	public void validateWormOption(DataBinder binder) throws ServiceException
	{
		// WORM checking applies only when the vault file system is configured as WORM.
		if (!SharedObjects.getEnvValueAsBoolean("IsVaultFileSystemWorm", false))
		{
			return;
		}
		// It also applies only when the submitted rule turns on WORM archiving.
		boolean wormEnabled = StringUtils.convertToBool(binder.getLocal("StorageArchiverWormEnabled"), false);
		if (wormEnabled)
		{
			String vaultPath = binder.getLocal("vault");
			// The vault path expression is evaluated against the DefaultFileStore provider; if
			// that provider is missing, the check is skipped.
			Provider p = Providers.getProvider("DefaultFileStore");
			if (p != null)
			{
				Object prov = p.getProvider();
				if (prov instanceof BaseFileStore)
				{
					BaseFileStore fileStore = (BaseFileStore) prov;
					try
					{
						// This local is set on m_binder, not on the binder passed in, before the
						// path is evaluated.
						m_binder.putLocal("IgnoreNotFoundError", "1");
						String evaluatedPath = FileSystemUtils.evaluatePath(vaultPath,
								m_binder, m_service, fileStore);
						if (evaluatedPath == null)
						{
							// A null result is treated as an empty path, so the walk below starts
							// from "".
							evaluatedPath = "";
						}
						// The walk finds the deepest directory that exists; for "a/b/c" where only
						// "a/b" exists, validPath grows to "a/" and then "a/b/", and stops at c.
						String[] evaluatedPathParts = evaluatedPath.split("/");
						String validPath = "";
						// An absolute path keeps its root, because split returns an empty first
						// part for it.
						if (evaluatedPath.length() > 0 && evaluatedPath.charAt(0) == '/')
						{
							validPath = "/";
						}
						for (int i = 0; i < evaluatedPathParts.length; i++)
						{
							String tempPath = validPath;
							tempPath = tempPath + evaluatedPathParts[i] + "/";
							if (FileUtils.checkPathExists(tempPath))
							{
								validPath = tempPath;
							}
							else
							{
								break;
							}
						}
						// The check uses the nearest existing ancestor, so a vault that does not
						// exist yet is judged by the volume it would be created on.
						if (!FileSystemUtils.isFileSystemPathWorm
								(FileUtils.directorySlashes(validPath)))
						{
							// This error ends editStorageRule before any table is written.
							throw new ServiceException("!csVaultPathIsNotWorm");
						}
					}
					catch (DataException e)
					{
						m_service.createServiceException(e, "!csVaultPathIsNotWorm");
					}
				}
			}
		}
	}

	/**
	 * Upon entry into this function, it will be determined whether 
	 * this is an edit or a file type is being deleted assigned to 
	 * a particular storage rule. Otherwise an add is assumed to be 
	 * in progress. The copy of the path construction table is 
	 * passed to this routine. It makes copies of the relevant data
	 * from relevant rows to be modified. After this modification 
	 * is made this set is set as part of original parameter dataBinder.
	 * It is then used to write to provider file.
	 * @param provData path construction table or dataBinder within 
	 * which this is to be set after the modification has been made
	 * @throws DataException
	 */  

	public void updatePathSet(DataBinder provData) throws DataException
	{
		// storeMap records every store that already has a path row for this rule, so that store is
		// not added again below.
		Map storeMap = new HashMap();
		DataResultSet pathSet = (DataResultSet)provData.getResultSet("PathConstruction");
		// infos come back in the requested order: FileStore, StorageRule, PathExpression.
		FieldInfo[] infos = ResultSetUtils.createInfoList(pathSet,
				new String[] { "FileStore","StorageRule", "PathExpression"}, true);
		int storeIndex = infos[0].m_index;
		int ruleIndex = infos[1].m_index;
		int pathIndex = infos[2].m_index;
	
		// The rule name here is read through get, while editStorageRule reads it as a local.
		String name = m_binder.get("StorageRule");
		// The search starts from the set's current row.
		List row = pathSet.findRow(ruleIndex, name, pathSet.getCurrentRow(),
				2);
		while (row != null)
		{
			String store = pathSet.getStringValue(storeIndex);
			storeMap.put(store, row);

			// Each store's new path comes from the local named after the store; for example, store
			// "vault" reads the local "vault".
			String path = m_binder.getLocal(store);
			int offset = 1;
			// A blank path removes that store's row for this rule.
			if (path == null || path.trim().length() == 0)
			{
				// After a delete, the next row moves into the current position, so the next search
				// starts there; for example, if matches are at rows 3 and 4 and row 3 is deleted,
				// the old row 4 is found at 3.
				offset = 0;
				pathSet.deleteCurrentRow();
			}
			else
			{
				path = path.trim();				
				// A non-blank path overwrites the row's expression in place, trimmed first.
				pathSet.setCurrentValue(pathIndex, path);
			}

			// The offset moves the search past a row that was kept, or stays put after a delete.
			row = pathSet.findRow(ruleIndex, name, pathSet.getCurrentRow() + offset,
					2);
		}

		String storeList = m_binder.getLocal("StorageList");
		if (storeList == null)
		{
			// Without StorageList, this fixed set of stores is checked for new paths.
			storeList = "vault,web,weburl.file,dispersion,endDispMarker,FsWeblayoutDir,FsHttpWebRoot";
		}

		// The list is split on commas, with '^' as the escape character.
		List stores = StringUtils.makeListFromSequence(storeList, ',', '^', 
				0);

		int size = stores.size();
		for (int i = 0; i < size; ++i)
		{
			String store = (String)stores.get(i);
			Object obj = storeMap.get(store);
			// Stores that had no row get a new one only when a non-blank path was submitted.
			if (obj == null)
			{
				String path = m_binder.getLocal(store);
				if (path != null && path.trim().length() > 0)
				{
					Vector v = pathSet.createEmptyRow();
					v.setElementAt(store, storeIndex);
					v.setElementAt(name, ruleIndex);
					v.setElementAt(path, pathIndex);
					pathSet.addRow(v);
				}
			}
		}
	}
	
	/**
	 * Routine find the segment name for storing the Lob Data (BFILEDATA) and
	 * also find the tablespace containing this segment.
	 */
	public void calculateSpaceAvailableForLob() throws DataException, ServiceException
	{
		SystemUtils.trace("filestore", "calculateSpaceAvailableForLob: obtaining LOB segment name");
		// Query parameters go in their own binder, so the request binder is not changed by them.
		DataBinder params = new DataBinder();
		ResultSet rset = null;
		long spaceAvailable     = -1;
		Vector listQueriesEvaluated = new IdcVector();
		Vector listQueriesFailed    = new IdcVector();
		Vector listQueriesSkipped   = new IdcVector();
		// The first row gives the owner, segment name and tablespace that every later query uses.
		rset = m_workspace.createResultSet("QfileStorageLobSegmentName", params);
		rset.first();
		params.putLocal("segment_owner",    rset.getStringValueByName("USER"));
		params.putLocal("segment_name",     rset.getStringValueByName("SEGMENT_NAME"));
		params.putLocal("segment_type",     "LOB");
		params.putLocal("tablespace_name",  rset.getStringValueByName("TABLESPACE_NAME"));

		SystemUtils.trace("filestore", "calculateSpaceAvailableForLob: calling DBMS_SPACE");
		// The callable returns the segment's byte counts, split into used, expired and unexpired.
		CallableResults cresults = m_workspace.executeCallable("QfreeSpaceInLOB", params);

		long segmentTotalBytes           = cresults.getLong("segment_size_bytes");
		long segmentUsedBytes            = cresults.getLong("used_bytes");
		long segmentExpiredBytes         = cresults.getLong("expired_bytes");
		long segmentUnexpiredBytes        = cresults.getLong("unexpired_bytes");
		// Unused is what remains after the three counts; for example, total 1000, used 600,
		// expired 100 and unexpired 50 give unused 250.
		long segmentUnusedBytes          = segmentTotalBytes - segmentUsedBytes - segmentExpiredBytes - segmentUnexpiredBytes;
		// Available leaves out only used and unexpired bytes; with the same numbers it is 1000 -
		// 650 = 350, which is the expired 100 plus the unused 250.
		long segmentAvailableBytes          = segmentTotalBytes - ( segmentUsedBytes + segmentUnexpiredBytes);
		SystemUtils.trace("filestore", "calculateSpaceAvailableForLob: segment ("+params.getLocal("segment_name")+
		         "): totalBytes: "+segmentTotalBytes+" totalBytesAvailable: "+segmentAvailableBytes+
				     " usedBytes: "+segmentUsedBytes+
				     " unexpiredBytes: "+segmentUnexpiredBytes+
				     " expiredBytes: "+segmentExpiredBytes+
				     " unusedBytes: "+segmentUnusedBytes);

		// The last column marks whether each row's bytes count toward the space that can be used.
		DataResultSet drset = new DataResultSet( new String[] {"Name","Bytes","Description","Available for (re)use"});
		drset.addRowWithList(Arrays.asList("segmentTotalBytes", String.valueOf(segmentTotalBytes),"Total #bytes in FILESTORAGE.BFILEDATA LOB segment","FALSE"));
		drset.addRowWithList(Arrays.asList("segmentUsedBytes", String.valueOf(segmentUsedBytes),"#bytes in LOB segment containing active data","FALSE"));
		drset.addRowWithList(Arrays.asList("segmentUnexpiredBytes", String.valueOf(segmentUnexpiredBytes),"#bytes in LOB segment containing inactive unexpired data","FALSE"));
		drset.addRowWithList(Arrays.asList("segmentExpiredBytes", String.valueOf(segmentExpiredBytes),"#bytes in LOB segment containing inactive expired data","TRUE"));
		drset.addRowWithList(Arrays.asList("segmentUnusedBytes", String.valueOf(segmentUnusedBytes),"#bytes in LOB segment that have never been used","TRUE"));
		drset.addRowWithList(Arrays.asList("segmentAvailableBytes", String.valueOf(segmentAvailableBytes),"Total #bytes available in LOB segment to store new data","TRUE"));
		m_binder.addResultSet("LobSegmentInfo",drset);
		listQueriesEvaluated.addElement("QfreeSpaceInLOB");


		//note: oracle's definition of "tablespace" is a directory containing one or more datapaths (e.g., filestorage.dbf).
		rset = m_workspace.createResultSet("QfreeSpaceInLobTablespace", params);
		rset.first();
		// Free space in the tablespace is required; if this query fails, the call fails.
		long tablespaceFreeSpace   = Long.parseLong(rset.getStringValueByName("FREE_SPACE"));
		listQueriesEvaluated.addElement("QfreeSpaceInLobTablespace");

		// Growth space stays 0 if its query fails; the failure is recorded in the failed list and
		// the calculation goes on.
		long tablespaceExtendedFreeSpace = 0;
		try {
			rset = m_workspace.createResultSet("QmaxExtendedBytesAvailableInLobTablespace", params);
			rset.first();
			tablespaceExtendedFreeSpace = Long.parseLong(rset.getStringValueByName("MAX_EXTENDED_BYTES"));
			listQueriesEvaluated.addElement("QmaxExtendedBytesAvailableInLobTablespace");
		} catch (DataException d) {
			listQueriesFailed.addElement("QmaxExtendedBytesAvailableInLobTablespace");
			SystemUtils.trace("filestore", "Unable to determine max tablespace growth. User may not have permissions to select from SYS.DBA_DATA_FILES:");
			SystemUtils.trace("filestore", "Exception: "+d.getMessage());
		}

		SystemUtils.trace("filestore", "calculateSpaceAvailableForLob: tablespace ("+
		     params.getLocal("tablespace_name")+
		     "): bytesFree: "+tablespaceFreeSpace+
		     " bytesAvailabeThroughGrowth: "+tablespaceExtendedFreeSpace);

		drset = new DataResultSet( new String[] {"Name","Bytes","Description","Available for (re)use"});
		drset.addRowWithList(Arrays.asList("tablespaceFreeSpace", String.valueOf(tablespaceFreeSpace),"Unallocated space in tablespace","TRUE"));
		drset.addRowWithList(Arrays.asList("tablespaceExtendedFreeSpace", String.valueOf(tablespaceExtendedFreeSpace),"#bytes this tablespace can grow (autoextend)","TRUE"));
		m_binder.addResultSet("LobTablespaceInfo", drset);

		drset = new DataResultSet( new String[] {"DiskGroup", "Name","Bytes","Description","Available for (re)use"});
		// The disk group check is on unless IncludeDiskCheckForLobSpace is given as false.
		boolean checkSpaceOnDisk = StringUtils.convertToBool(m_binder.getAllowMissing("IncludeDiskCheckForLobSpace"),true);
		if (checkSpaceOnDisk) {

			try {
				rset = m_workspace.createResultSet("QfreeSpaceOnDiskgroupForLobTablespace", params);
			} catch (DataException d) {
				// A failed disk group query takes the same fallback as a tablespace with no disk
				// group.
				rset = null;
				listQueriesFailed.addElement("QfreeSpaceOnDiskgroupForLobTablespace");
				SystemUtils.trace("filestore", "Unable to access diskgroup information. User may not have permissions to select from SYS.V_$ASM_DISKGROUP or SYS.DBA_DATA_FILES:");
				SystemUtils.trace("filestore", "Exception: "+d.getMessage());
			}
			if (rset != null && !rset.isEmpty()){
				rset.first();
				String  diskgroupName = rset.getStringValueByName("NAME");
				long  diskgroupFreeSpace = Long.parseLong(rset.getStringValueByName("BYTES_FREE"));
				long  diskgroupUsedSpace = Long.parseLong(rset.getStringValueByName("BYTES_USED"));
				long  diskgroupTotalSize = Long.parseLong(rset.getStringValueByName("BYTES_TOTAL"));

				SystemUtils.trace("filestore", "calculateSpaceAvailableForLob: diskgroup ("+
				     diskgroupName+
				     "): diskgroupFreeSpace: "+diskgroupFreeSpace+
				     " diskgroupUsedSpace: "+diskgroupUsedSpace+
				     " diskgroupTotalSize: "+diskgroupTotalSize);
				drset.addRowWithList(Arrays.asList(diskgroupName,"diskgroupFreeSpace", String.valueOf(diskgroupFreeSpace),"#bytes available in ASM disk group","TRUE"));
				drset.addRowWithList(Arrays.asList(diskgroupName,"diskgroupUsedSpace", String.valueOf(diskgroupUsedSpace),"#bytes used in ASM disk group","FALSE"));
				drset.addRowWithList(Arrays.asList(diskgroupName,"diskgroupTotalSize", String.valueOf(diskgroupTotalSize),"Total #bytes ASM disk group","FALSE"));
				// Growth is capped by what the disk group can hold; for example, with available
				// 350, free 1000, growth 5000 and disk group free 2000, the result is 350 + 1000 +
				// 2000 = 3350.
				if (diskgroupFreeSpace < tablespaceExtendedFreeSpace) {
					spaceAvailable = segmentAvailableBytes + tablespaceFreeSpace + diskgroupFreeSpace;
				} else {
					spaceAvailable = segmentAvailableBytes + tablespaceFreeSpace + tablespaceExtendedFreeSpace;
				}
				// Could write extra code to check each datafile, and its extended growth availability vs the available space on
				// the diskgroup it is using.  For now this simpler implementation is sufficient.
				listQueriesEvaluated.addElement("QfreeSpaceOnDiskgroupForLobTablespace");
			} else {
				// With no disk group row, the tablespace's full growth space is counted.
				spaceAvailable = segmentAvailableBytes + tablespaceFreeSpace + tablespaceExtendedFreeSpace;
				// The datafile isn't on ASM? Okay, just assume it is all available. if this specific tablespace is running out of space, but there is remaining space on other tablespaces, then more tablespace management will need to be done.
				SystemUtils.trace("filestore", "calculateSpaceAvailableForLob: diskgroup not found (system may not be using ASM or LOB tablespace is not in ASM diskgroup). Returning SpaceAvailable as is.");
			}
		} else {
			// The same total is used when the disk check is turned off, and the query is recorded
			// as skipped.
			spaceAvailable = segmentAvailableBytes + tablespaceFreeSpace + tablespaceExtendedFreeSpace;
			listQueriesSkipped.addElement("QfreeSpaceOnDiskgroupForLobTablespace");
			SystemUtils.trace("filestore", "calculateSpaceAvailableForLob: diskgroup space check skipped (IncludeDiskCheckForLobSpace=false)" );
		}

		SystemUtils.trace("filestore", "calculateSpaceAvailableForLob: SpaceAvailable: "+spaceAvailable);
		// Every branch above assigns spaceAvailable, so the initial -1 is never what gets
		// returned.
		m_binder.putLocal("SpaceAvailable",String.valueOf(spaceAvailable));
		// The query lists are joined with commas and escaped with '^', the same rules used to
		// split StorageList.
		m_binder.putLocal("SpaceQueriesEvaluated",StringUtils.createString(listQueriesEvaluated,',','^'));
		m_binder.putLocal("SpaceQueriesFailed",StringUtils.createString(listQueriesFailed,',','^'));
		m_binder.putLocal("SpaceQueriesSkipped",StringUtils.createString(listQueriesSkipped,',','^'));
		m_binder.addResultSet("DiskGroupInfo",drset);
	}


	/**
	 * Routine copies data from the DataBinder values into new DataResultSet (newRow) 
	 * and adds the data into a DataResultSet with the name of tableName. If isEdit 
	 * is true and the primary key value has changed, then this new DataResultSet is 
	 * added into tableName. Otherwise the original row is updated with these new values.
	 * If the primary key specified in the DataBinder is already being used and isEdit
	 * wasn't set to true, then an error is thrown stating the tableName already exists
	 * and throws ServiceException.
	 *
	 * @param tableName name of the table to look for and add binder information
	 * @param key name of the primary key to be used for searching for existing table
	 * @param provData relevant DataBinder information for the particular table
	 * @param columns array of strings containing the column names of tableName
	 * @param isEdit boolean value indicating whether an edit took place
	 * @throws DataException, ServiceException
	 */
	public void updateTableRow(String tableName, String key, DataBinder provData, 
							String[] columns, boolean isEdit)
							throws DataException, ServiceException
	{
		// A missing table is created with the given columns and added to the provider data, so the
		// row below always has a table to go into.
		DataResultSet drset = (DataResultSet)provData.getResultSet(tableName);
		if (drset == null)
		{
			drset = new DataResultSet(columns);
			provData.addResultSet(tableName, drset);
		}

		// This filter runs before the values are read, so it can still change the locals that make
		// up the new row.
		PluginFilters.filter("editStorageRuleRow", m_workspace, m_binder, m_service);
		// construct a new row; doesn't match anything in the resultset
		Vector newRow = new Vector();
		// Values are matched to the table's actual field names, and a missing local becomes "".
		int size = drset.getNumFields();
		for (int i = 0; i < size; ++i)
		{
			String clmn = drset.getFieldName(i);
			String val = m_binder.getLocal(clmn);
			if (val == null)
			{
				val = "";	
			}
			newRow.add(val);
		}

		//find the matching row based on key
		int index = ResultSetUtils.getIndexMustExist(drset, key);
		String name = m_binder.get(key);
		// On a match, findRow positions the set, and setRowValues below uses that position.
		Vector row = drset.findRow(index, name);
		if (!isEdit && row != null)
		{
			String msg = LocaleUtils.encodeMessage("csFsStorageRuleExists", null, name);
			// A key already in use on an add is thrown directly as a ServiceException.
			throw new ServiceException(msg);
		}

		if (row == null)
		{
			// An edit whose row has disappeared is also added as a new row, and is traced below.
			drset.addRow(newRow);
		}
		else
		{
			int loc = drset.getCurrentRow();
			drset.setRowValues(newRow, loc);
		}

		if (isEdit && row == null)
		{
			// we were unexpectedly unable to find the row, trace it
			SystemUtils.trace("filestore", "Error in JaldeTroHandler.updateTableRow. Updating the row " + name + " in table " + tableName + " that no longer exists.");
		}

		// Only the StorageRules table is cached in shared objects and announced to subjects; the
		// other tables change only in the provider data.
		if (tableName.equals("StorageRules"))
		{
			SharedObjects.putTable(tableName, drset);
			SubjectManager.forceRefresh("StorageRulesSubject");
			SubjectManager.notifyChanged("schema");
		}
	}

	/**
	 * Returns a fixed release information string; the argument is not used.
	 */
	public static Object idcVersionInfo(Object staticObj)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 174526 $";
	}
}

/*
 * Exposes folder browsing steps as service actions that read request values from m_binder and
 * write result sets and local values back into it. Every action fetches the same BaseFolders
 * object through FoldersServiceUtils.getOrCreateBaseFoldersObject. An earlier step, such as
 * calculating the current location, fills m_currentItem, m_currentItems, m_target and m_targets,
 * and later steps read them. Child retrieval works either on one current item, resolved to its
 * shortcut target, or on a list of current items whose GUIDs are joined with commas into one
 * lookup. The combined browse runs the folder and file retrievals one after the other and uses the
 * first pass's counts to size and position the second pass. Markup and dialog steps act only when
 * their binder flags are set.
 */
package zendatra.folders;

import zendatra.common.IdcStringBuilder;
import zendatra.common.NumberUtils;
import zendatra.common.ResourceContainerUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.Table;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.server.IdcServiceAction;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;

/**
 * Action methods work on the m_service, m_binder, m_workspace and m_currentAction inherited from
 * ServiceHandler, so their inputs and outputs are binder values rather than parameters and return
 * values.
 */
public class FoldersServiceHandler extends ServiceHandler
{
    /**
     * Starts false and only checkScheduledJobState sets it; nothing in this class sets it back.
     */
    public boolean m_isScheduledJob = false;

    public static final int F_USE_DEFAULTS = 0;

    public static final int TRASH_ACTIVE_USERS_DISPLAY_COUNT = 25;

    /**
     * Paired by index with VCR_NODE_TYPES, so adding, removing or reordering a column here needs
     * the same change there; both arrays hold nine entries.
     */
    public static final String[] VCR_NODE_COLUMNS = {"name", "objectClass", "parentID", "path", "hasChildren",
        "createdBy", "createdDate", "modifiedBy", "modifiedDate"};

    /**
     * The entry at index i gives the type of VCR_NODE_COLUMNS[i], for example index 6 pairs with
     * "createdDate".
     */
    public static final int[] VCR_NODE_TYPES = {6, 6, 6, 6, 6, 6, 5, 6, 5};

    public Collection<String> m_foldersActedUpon;

    public Collection<String> m_documentsActedUpon;

    static Map<String, Object[]> mappedExtraInfoFields;

    /** Marks this handler as running inside a scheduled job when the service caches a job state. */
    public void checkScheduledJobState()
    throws DataException, ServiceException
    {
        // Only the presence of the cached object matters; its value is never inspected.
        Object o = m_service.getCachedObject("ScheduledJobState");

        if (o != null)
        {
            m_isScheduledJob = true;
        }
    }

    /** @BIInfo Looks up the configured folder browsing mode. */
    @IdcServiceAction
    public void determineBrowsingMode()
    throws ServiceException, DataException
    {
        // Any return value is discarded, so this action affects the request only through what the
        // helper does with m_binder and m_service.
        FoldersServiceUtils.getFoldersConfigurationValue("fldBrowsingMode", m_binder, m_service);
    }

	/** @BIInfo Provides the folder path information associated with the current location.*/
    @IdcServiceAction
	public void retrieveItemInfo()
	throws DataException, ServiceException
	{
        // The location is computed before the filter runs so that plug-ins already see FolderInfo
        // or FileInfo and the path values in the binder.
        calculateCurrentLocationInformation();
        PluginFilters.filter("fldPostRetrieveItemInfo", m_workspace, m_binder, m_service);
        // Written only after both steps return, so an exception from either leaves StatusCode
        // unset.
        m_binder.putLocal("StatusCode", Integer.toString(0));
	}

	/** @BIInfo Calculates the current item or folder information and returns it in the data binder. */
    @IdcServiceAction
    public void calculateCurrentLocationInformation()
    throws DataException, ServiceException
    {
        // The BaseFolders object is shared across actions of the service, so what it calculates
        // here is what retrieveChildFolders and retrieveChildFiles later read.
        BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
        baseFolders.calculateCurrentLocationInformation();

        // A single current item takes precedence; m_currentItems is used only when no single item
        // was found, and if neither exists nothing is written.
        if (baseFolders.m_currentItem != null)
        {
            // Type 1 items are published as FolderInfo with folder paths and shortcut target
            // details, type 2 items as FileInfo; any other type adds nothing to the binder.
            if (baseFolders.m_currentItem.m_type == 1)
            {
                // A shortcut may point to a non-existent folder; in that case
                // the target information is left out below.
                boolean isBrokenShortcut = FoldersUtils.isBrokenShortcut(baseFolders,
                  baseFolders.m_currentItem);

                DataResultSet folderInfo = baseFolders.m_currentItem.constructResultSet();

                // add the desirable query properties in if needed
                if (baseFolders.m_currentItem.m_implementors.m_application.equals("query"))
                {
                    // Query-backed folders get two extra columns appended to the row built by
                    // constructResultSet, and these are then filled on the current row.
                    DataResultSet favfollowRSet
                      = new DataResultSet(new String[] {"filterFavorites", "filterFollows"});
                    folderInfo.mergeFields(favfollowRSet);

                    // The booleans become "1" or "0"; for example, filterFavorites true and
                    // filterFollows false store "1" and "0".
                    String fav = (baseFolders.m_currentItem.filterFavorites ? "1" : "0");
                    String follow = (baseFolders.m_currentItem.filterFollows ? "1" : "0");

                    Vector curRow = folderInfo.getCurrentRowValues();
                    curRow.setElementAt(fav, folderInfo.getFieldInfoIndex("filterFavorites"));
                    curRow.setElementAt(follow, folderInfo.getFieldInfoIndex("filterFollows"));
                }

                m_binder.addResultSet("FolderInfo", folderInfo);

                // folderPath and path carry the raw path, while the localized form is kept apart
                // in folderPathLocalized.
                String folderPath = baseFolders.m_currentItem.getPath();
                m_binder.putLocal("folderPath", folderPath);

                String localizedPath = baseFolders.m_currentItem.getPathLocalized();
                m_binder.putLocal("folderPathLocalized", localizedPath);

                m_binder.putLocal("path", folderPath);

                if (m_binder.getLocal("path") == null)
                {
                    m_binder.putLocal("path", folderPath);
                }

                // TargetInfo and the target paths are added only when a target was resolved and
                // the shortcut is not broken, so callers must handle their absence.
                if (baseFolders.m_target != null && !isBrokenShortcut)
                {
                    m_binder.addResultSet("TargetInfo", baseFolders.m_target.constructResultSet());
                    m_binder.putLocal("targetPath", baseFolders.m_target.getPath());
                    m_binder.putLocal("targetPathLocalized", baseFolders.m_target.getPathLocalized());
                }

            }
            else if (baseFolders.m_currentItem.m_type == 2)
            {
                // The file branch mirrors the folder one but uses FileInfo, filePath and
                // filePathLocalized, and it never adds target information.
                String path = baseFolders.m_currentItem.getPath();
                m_binder.addResultSet("FileInfo", baseFolders.m_currentItem.constructResultSet());
                m_binder.putLocal("filePath", path);
                m_binder.putLocal("filePathLocalized", baseFolders.m_currentItem.getPathLocalized());
            }
        }
        else if (baseFolders.m_currentItems.size() > 0)
        {
            // These empty sets are placeholders; the first matching item's own result set replaces
            // each one, and rows of later items are merged into it.
            DataResultSet folderInfo = new DataResultSet();
            DataResultSet fileInfo = new DataResultSet();

            IdcStringBuilder filePathBuilder = new IdcStringBuilder();
            IdcStringBuilder folderPathBuilder = new IdcStringBuilder();

            for (int itemNo = 0; itemNo < baseFolders.m_currentItems.size(); itemNo++)
            {
                FolderItem item = baseFolders.m_currentItems.get(itemNo);

                ResultSet itemRset = item.constructResultSet();

                // Non-leaf items feed the folder set and folder path list, and leaf items feed the
                // file set and file path list.
                if (!item.m_isLeaf)
                {
                    if (folderInfo.getNumRows() > 0)
                    {
                        // Rows from later folders are merged keyed on fFolderGUID, so folder rows
                        // are identified by that column.
                        folderInfo.mergeWithFlags("fFolderGUID", itemRset, 16, 0);
                    }
                    else
                    {
                        // The first folder's set is adopted as is, and the query filter columns
                        // are added once, at this point, when that folder is query-backed.
                        folderInfo = (DataResultSet)itemRset;

                        if (item.m_implementors.m_application.equals("query"))
                        {
                            DataResultSet favRset = new DataResultSet(new String[]{"filterFavorites", "filterFollows"});
                            folderInfo.mergeFields(favRset);
                        }
                    }

                    // add the desirable query properties in if needed
                    if (item.m_implementors.m_application.equals("query"))
                    {
                        String fav = (item.filterFavorites ? "1" : "0");
                        String follow = (item.filterFollows ? "1" : "0");

                        Vector curRow = folderInfo.getRowValues(itemNo);
                        curRow.setElementAt(fav, folderInfo.getFieldInfoIndex("filterFavorites"));
                        curRow.setElementAt(follow, folderInfo.getFieldInfoIndex("filterFollows"));
                    }

                    // Paths are joined with "|", so folders "/a" and "/b" give "/a|/b".
                    if (folderPathBuilder.length() > 0)
                    {
                        folderPathBuilder.append("|");
                    }
                    folderPathBuilder.append(item.getPath());
                }
                else
                {
                    if (fileInfo.getNumRows() > 0)
                    {
                        // Rows from later files are merged keyed on fFileGUID, in the same way as
                        // folders.
                        fileInfo.mergeWithFlags("fFileGUID", itemRset, 16, 0);
                    }
                    else
                    {
                        fileInfo = (DataResultSet)itemRset;
                    }

                    if (filePathBuilder.length() > 0)
                    {
                        filePathBuilder.append("|");
                    }
                    filePathBuilder.append(item.getPath());
                }
            }

            // Both locals and both result sets are always written, as empty values when no item of
            // that kind was present.
            m_binder.putLocal("folderPath", folderPathBuilder.toString());
            m_binder.putLocal("filePath", filePathBuilder.toString());

            m_binder.addResultSet("FolderInfo", folderInfo);
            m_binder.addResultSet("FileInfo", fileInfo);

            // set a combined path only when none was given
            if (m_binder.getLocal("path") == null)
            {
                // Folder paths come first and file paths follow; folders "/a|/b" and file "/c.txt"
                // give "/a|/b|/c.txt", and with no folders the result is "|/c.txt".
                String path = folderPathBuilder.toString();

                if (filePathBuilder.length() > 0)
                {
                    path = path + "|" + filePathBuilder.toString();
                }
                m_binder.putLocal("path", path);
            }
        }
    }

	/** @BIInfo Merges the current folder or file information into the local data of the binder. */
    @IdcServiceAction
	public void setLocalCurrentLocationInformation()
	throws DataException, ServiceException
	{
        // Only a single current item is merged into the local data; when the location resolved to
        // m_currentItems or to nothing, the binder is left as it was.
        BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

		if (framework.m_currentItem != null)
		{
            FoldersUtils.mergeResultSetRowIntoDatabinder(framework.m_currentItem.constructResultSet(), m_binder, true);
		}
	}


	/** @BIInfo Calculates the parent folder or file information. */
    @IdcServiceAction
    public void calculateParentLocationInformation()
    throws DataException, ServiceException
    {
        BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

        // The result stays on the shared framework object for later actions; nothing is written to
        // the binder here.
        framework.calculateParentLocationInformation();
    }

	/** @BIInfo Calculates the shortcut target information of the current item. */
    @IdcServiceAction
    public void calculateTargetLocationInformation()
    throws DataException, ServiceException
    {
        BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

        // As with the parent lookup, the result is kept on the framework object for later steps
        // rather than put in the binder.
        framework.calculateTargetLocationInformation();
    }


	/** @BIInfo Retrieves all the revisions related to the current file.*/
	public void getFileRevisions()
	throws DataException, ServiceException
	{
        // The query takes its parameters from the binder, so the file identifier must already be
        // present there.
        ResultSet rset = m_workspace.createResultSet("QrevisionsByFileId", m_binder);

        DataResultSet drset = new DataResultSet();
        // Copied into a DataResultSet so the columns can be renamed in place and the set added to
        // the binder under its new names.
        drset.copy(rset);

        // The FldDocFieldMapping table pairs each fDocColumn with an fFoldersColumn, which is how
        // the rename below finds the new names.
        Table t = ResourceContainerUtils.getDynamicTableResource("FldDocFieldMapping");

        // map document column names to folder column names
        FoldersUtils.renameResultSetColumns(drset, t, "fDocColumn", "fFoldersColumn");
        m_binder.addResultSet("REVISIONS", drset);
	}


	/** @BIInfo Retrieves the child folders of the current folder. */
    @IdcServiceAction
	public void retrieveChildFolders()
	throws DataException, ServiceException
	{
        BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

        String folderCountStr = m_binder.getLocal("folderCount");
        // BaseFolders.m_fldDefaultFoldersLoadCount is the default, and the resolved number is
        // written back so later steps, including the combined browse, read the count actually
        // used.
        int folderCount = NumberUtils.parseInteger(folderCountStr, BaseFolders.m_fldDefaultFoldersLoadCount);
        m_binder.putLocal("folderCount", Integer.toString(folderCount));

		// With several current items, gather the GUIDs of all of them
		if (framework.m_currentItems.size() > 0)
		{
		    IdcStringBuilder parentGUIDs = new IdcStringBuilder();

		    for (int itemNo = 0; itemNo < framework.m_currentItems.size(); itemNo++)
			{
    		    FolderItem parent = framework.m_currentItems.get(itemNo);

    			// Broken shortcuts are left out entirely; otherwise the target at the same index
    			// replaces the item, so m_targets must stay index-aligned with m_currentItems.
    			if (!FoldersUtils.isBrokenShortcut(framework, parent))
    			{
    			    FolderItem target = framework.m_targets.get(itemNo);

    				if (target != null)
    				{
    				    parent = target;
    				}

    				if (parentGUIDs.length() > 0)
    				{
    					parentGUIDs.append(",");
    				}
    				// For items X and a shortcut S to folder T the list becomes "X-id,T-id"; if
    				// every item is skipped the string stays empty.
    				parentGUIDs.append(parent.m_id);
    			}
    		}

		    // All parents are fetched in one call instead of one call per item.
		    framework.m_childFolders
			  = FolderItemFactoryUtils.retrieveChildFolders(framework, parentGUIDs.toString(), 32);
		}
		else
		{
    	    // Locate the parent folder...
    	    FolderItem parent = framework.m_currentItem;

    	    if (parent == null)
    	    {
    	        framework.createServiceException(-16,
    	          "csRequiredFieldMissing2", new String[] {"folder Identifier"});
    	    }

    	    if (framework.m_target != null)
    	    {
    	        // resolve to the shortcut target if
    	        // current item is a shortcut
    	        parent = framework.m_target;
    	    }

    	    // For the root folder or the requesting user's own folder the 0x80000 bit is added, so
    	    // 1056 becomes 525344.
    	    int flags = 1056;

    	    // If we are the root folder OR if we are going
    	    // to retrieve the folders under the user folder
    	    // (for browse personal path), then we want to
    	    // additionally apply the folder inclusion
    	    // filter.
    	    if (parent.m_id.equalsIgnoreCase("FLD_ROOT")
    	        || parent.m_id.equalsIgnoreCase("FLD_USER:" + m_binder.getLocal("dUser")))
    	    {
    	        flags |= 0x80000;
    	    }

    	    // only if its not a broken shortcut
    	    if (!FoldersUtils.isBrokenShortcut(framework, framework.m_currentItem))
    	    {
    	        framework.m_childFolders = parent.retrieveChildrenAsDataResultSet(flags);
    	    }
		}

		// A null set and an empty set are handled the same way, both taking the no-results branch.
		if (framework.m_childFolders != null && framework.m_childFolders.getNumRows() > 0)
		{
			// We have results so return them.
			m_binder.addResultSet("ChildFolders", framework.m_childFolders);
			m_binder.putLocal("numFolders", "" + framework.m_childFolders.getNumRows());

	        // Handle the target information if needed for
            // client side link handling.
			boolean doRetrieveTargetInfo = DataBinderUtils.getBoolean(m_binder, "doRetrieveTargetInfo", false);

			if (doRetrieveTargetInfo == true)
			{
    	        // The target lookup runs only when doRetrieveTargetInfo is set, since it is an
    	        // extra query over the child folder rows.
    	        DataResultSet targetInfo
	    		  = FolderItemFactoryUtils.retrieveTargetFolders(framework, framework.m_childFolders,
	    			  32);

	    		m_binder.addResultSet("ChildTargetFolders", targetInfo);
			}
		}
		else
		{
			// We have no results so set the total number of children to 0.
    		if (m_binder.getLocal("TotalChildFoldersCount") == null)
    		{
                // Any total already present is kept, and 0 is written only when the value is
                // absent.
                m_binder.putLocal("TotalChildFoldersCount", "0");
    		}

			// These zeros are read back by retrieveChildFoldersAndFiles when it combines folder
			// and file paging.
			m_binder.putLocal("numFolders", "0");
			m_binder.putLocal("hasMoreChildFolders", "0");
		}

        // check if we need to fill in the
        // other view object related tasks.
        if (DataBinderUtils.getLocalBoolean(m_binder, "vcrAppendObjectClassInfo", false))
        {
             // The object-class filter runs only on request and runs after the child results are
             // in the binder.
             PluginFilters.filter("vcrAppendFoldersObjectClassInfo", m_workspace, m_binder, m_service);
        }

		m_binder.putLocal("StatusCode", Integer.toString(0));
	}


	/** @BIInfo Retrieve the child files of the current folder. */
    @IdcServiceAction
	public void retrieveChildFiles()
	throws DataException, ServiceException
	{
        BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

        String fileCountStr = m_binder.getLocal("fileCount");
        // As with folders, BaseFolders.m_fldDefaultFilesLoadCount is the default and the resolved
        // count is written back for later steps.
        int fileCount = NumberUtils.parseInteger(fileCountStr, BaseFolders.m_fldDefaultFilesLoadCount);
        m_binder.putLocal("fileCount", Integer.toString(fileCount));

        // With several current items, gather the GUIDs of all of them
        if (framework.m_currentItems.size() > 0)
        {
            IdcStringBuilder parentGUIDs = new IdcStringBuilder();

            for (int itemNo = 0; itemNo < framework.m_currentItems.size(); itemNo++)
            {
                FolderItem parent = framework.m_currentItems.get(itemNo);

                // Same GUID gathering as in retrieveChildFolders: broken shortcuts are skipped and
                // index-matched targets replace their shortcuts.
                if (!FoldersUtils.isBrokenShortcut(framework, parent))
                {
                    FolderItem target = framework.m_targets.get(itemNo);

                    if (target != null)
                    {
                        parent = target;
                    }

                    if (parentGUIDs.length() > 0)
                    {
                    	parentGUIDs.append(",");
                    }
                    parentGUIDs.append(parent.m_id);
                }
            }

            framework.m_childFiles = FolderItemFactoryUtils.retrieveChildFiles(framework, parentGUIDs.toString(),
                32);
        }
        else
        {
            // Locate the parent folder...
            FolderItem parent = framework.m_currentItem;

            if (framework.m_target != null)
            {
                // resolve to the shortcut target if
                // current item is a shortcut
                parent = framework.m_target;
            }

            // Unlike the folder case, no extra bit is added for the root or user folder.
            int flags = 2080;

            if ( FoldersUtils.isBrokenShortcut(framework, framework.m_currentItem) == false)
            {
                framework.m_childFiles = parent.retrieveChildrenAsDataResultSet(flags);
            }
        }

        // Unlike folders, a non-null set with zero rows still takes this branch, giving numFiles
        // "0" and an empty ChildFiles without resetting hasMoreChildFiles.
        if (framework.m_childFiles != null)
        {
            // workflow related post-processing of the files
            framework.m_childFiles = FolderItemFactoryUtils.postProcessFilesForWorkflow(framework,
                (DataResultSet)framework.m_childFiles, 0);

            // We have results so return them.
            m_binder.addResultSet("ChildFiles", framework.m_childFiles);
            m_binder.putLocal("numFiles", "" + framework.m_childFiles.getNumRows());
        }
        else
        {
        	// We have no results so set the total number of children to 0.
        	if (m_binder.getLocal("TotalChildFilesCount") == null)
        	{
                m_binder.putLocal("TotalChildFilesCount", "0");
        	}

        	m_binder.putLocal("numFiles", "0");
            m_binder.putLocal("hasMoreChildFiles", "0");
        }

        // check if we need to fill in the
        // other view object related tasks.
        if (DataBinderUtils.getLocalBoolean(m_binder, "vcrAppendObjectClassInfo", false))
        {
             PluginFilters.filter("vcrAppendFilesObjectClassInfo", m_workspace, m_binder, m_service);
        }

        m_binder.putLocal("StatusCode", Integer.toString(0));
	}


	/**
	 * @BIInfo Retrieves the child files and folders of the current folder,
	 * optionally paging them together as one combined list.
	 */
    @IdcServiceAction
	public void retrieveChildFoldersAndFiles()
	throws DataException, ServiceException
	{
        // Handle the simple cases here.
        String itemType = m_binder.getLocal("itemType");

        // check to see if we just grab the folders
        if (itemType != null && itemType.equalsIgnoreCase("Folder"))
        {
            retrieveChildFolders();
            FoldersUtils.setItemRetrieveFields(m_binder);
            return;
        }

        // check to see if we just grab the files
        if (itemType != null && itemType.equalsIgnoreCase("File"))
        {
            retrieveChildFiles();
            FoldersUtils.setItemRetrieveFields(m_binder);
            return;
        }

        // Without doCombinedBrowse each kind keeps its own count and start row from the request.
        boolean doCombinedPagination = StringUtils.convertToBool(m_binder.getLocal("doCombinedBrowse"), false);

        if (doCombinedPagination == false)
        {
            retrieveChildFolders();
            retrieveChildFiles();
            FoldersUtils.setItemRetrieveFields(m_binder);
            return;
        }

        // given that we have combined pagination we need to reconfigure
        // the view so that we do not use things we have already used before
        String[] invalidFieldsForCombined = new String[] {"folderCount", "folderStartRow", "fileCount", "fileStartRow"};

        // The per-kind paging values from the request are dropped so that the retrievals below see
        // only the values this method sets.
        for (int i = 0; i < invalidFieldsForCombined.length; i++)
        {
            m_binder.removeLocal(invalidFieldsForCombined[i]);
        }

        boolean foldersFirst = StringUtils.convertToBool(m_binder.getLocal("foldersFirst"), true);
        BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

        String countStr = m_binder.getLocal("combinedCount");
        // The default window is the sum of both default load counts.
        int count = NumberUtils.parseInteger(countStr, (BaseFolders.m_fldDefaultFilesLoadCount +
                                                        BaseFolders.m_fldDefaultFoldersLoadCount));
        int startRow = DataBinderUtils.getInteger(m_binder, "combinedStartRow", 0);

        String sortField = m_binder.getLocal("combinedSortField");
        String sortOrder = m_binder.getLocal("combinedSortOrder");

        // If either sort value is given, the missing one is defaulted and the pair is copied to
        // folders, files and the generic keys; combinedSortOrder "DESC" alone gives fItemName
        // DESC.
        if ((sortField != null) || (sortOrder != null))
        {
            if (sortField == null)
            {
                sortField = "fItemName";
            }

            if (sortOrder == null)
            {
                sortOrder = "ASC";
            }

            m_binder.putLocal("foldersSortField", sortField);
            m_binder.putLocal("filesSortField", sortField);
            m_binder.putLocal("SortField", sortField);

            m_binder.putLocal("foldersSortOrder", sortOrder);
            m_binder.putLocal("filesSortOrder", sortOrder);
            m_binder.putLocal("SortOrder", sortOrder);
        }

        int numChildItemsFirstPass = 0;
        int totalChildItemsFirstPass = 0;
        int hasMoreItems = 0;

        // The first kind gets the whole window, and its returned count, total and more-flag decide
        // whether the second kind is needed.
        if (foldersFirst == true)
        {
            m_binder.putLocal("folderCount", Integer.toString(count));
            m_binder.putLocal("folderStartRow", Integer.toString(startRow));

            retrieveChildFolders();

            numChildItemsFirstPass = DataBinderUtils.getInteger(m_binder, "numFolders", 0);
            totalChildItemsFirstPass = DataBinderUtils.getInteger(m_binder, "TotalChildFoldersCount", 0);
            hasMoreItems = DataBinderUtils.getInteger(m_binder, "hasMoreChildFolders", 0);
        }
        else
        {
            m_binder.putLocal("fileCount", Integer.toString(count));
            m_binder.putLocal("fileStartRow", Integer.toString(startRow));

            retrieveChildFiles();

            numChildItemsFirstPass = DataBinderUtils.getInteger(m_binder, "numFiles", 0);
            totalChildItemsFirstPass = DataBinderUtils.getInteger(m_binder, "TotalChildFilesCount", 0);
            hasMoreItems = DataBinderUtils.getInteger(m_binder, "hasMoreChildFiles", 0);
        }

        // The second kind fills the rest of the page; for count 20, startRow 0 and 5 folders,
        // files are fetched with count 15 from row 0.
        if (count > numChildItemsFirstPass)
        {
            if (startRow >= totalChildItemsFirstPass)
            {
                // When the window starts past all first-kind items, the offset moves into the
                // second kind; with startRow 30 and 12 folders in total, files start at row 18.
                startRow = startRow - totalChildItemsFirstPass;
            }
            else
            {
                // When the window began inside the first kind, the second kind starts at its first
                // row; for startRow 10, 12 folders and 2 returned, files start at 0 with count 18.
                startRow = 0;
            }

            if (foldersFirst == true)
            {
                m_binder.putLocal("fileCount", Integer.toString(count - numChildItemsFirstPass));
                m_binder.putLocal("fileStartRow", Integer.toString(startRow));

                retrieveChildFiles();

                hasMoreItems = DataBinderUtils.getInteger(m_binder, "hasMoreChildFiles", 0);
            }
            else
            {
                m_binder.putLocal("folderCount", Integer.toString(count - numChildItemsFirstPass));
                m_binder.putLocal("folderStartRow", Integer.toString(startRow));

                retrieveChildFolders();

                hasMoreItems = DataBinderUtils.getInteger(m_binder, "hasMoreChildFolders", 0);
            }
        }
        else
        {
            // Locate the parent folder...
            FolderItem parent = framework.m_currentItem;

            if (framework.m_target != null)
            {
                parent = framework.m_target; // resolve to the shortcut target if current item is a shortcut
            }

            if (parent != null)
            {
                // check if we have any non-paged children
                int flags = 1056;

                if (foldersFirst == true)
                {
                    // The flags select the other kind: files with 2080 when folders came first,
                    // otherwise folders with 1056 plus the root or user folder bit.
                    flags = 2080;
                }
                else
                {
                    // If we are the root folder OR if we are going
                    // to retrieve the folders under the user folder
                    // (for browse personal path), then we want to
                    // additionally apply the folder inclusion
                    // filter.
                    if (parent.m_id.equalsIgnoreCase("FLD_ROOT")
                        || parent.m_id.equalsIgnoreCase("FLD_USER:" + m_binder.getLocal("dUser")))
                    {
                        flags |= 0x80000;
                    }
                }

                DataResultSet otherChildren = parent.retrieveChildrenAsDataResultSet(flags);

                if (hasMoreItems == 0)
                {
                    // The more-flag changes only if the first kind reported none, and then it is 1
                    // when the other kind has any child.
                    hasMoreItems = (!otherChildren.isEmpty()) ? 1 : 0;
                }
            }
        }

        // given that we have combined pagination we need to reconfigure
        // the view so that we do not use things we have already used before
        for (int i = 0; i < invalidFieldsForCombined.length; i++)
        {
            // Removed again so the per-kind paging values set by this method don't remain in the
            // response.
            m_binder.removeLocal(invalidFieldsForCombined[i]);
        }

        // The per-kind more-flags are replaced by hasMoreChildItems, set below.
        m_binder.removeLocal("hasMoreChildFolders");
        m_binder.removeLocal("hasMoreChildFiles");

        // A count that is absent reads as 0, so when the second pass was skipped the total
        // reflects mainly the first kind.
        int totalFolders = DataBinderUtils.getInteger(m_binder, "TotalChildFoldersCount", 0);
        int totalFiles = DataBinderUtils.getInteger(m_binder, "TotalChildFilesCount", 0);
        int totalItems = totalFolders + totalFiles;

        m_binder.putLocal("TotalChildItemsCount", Integer.toString(totalItems));
        m_binder.putLocal("hasMoreChildItems", Integer.toString(hasMoreItems));
	}

	/** @BIInfo Builds the folder and file listing markup for the action given as first parameter.*/
    @IdcServiceAction
	public void constructListingMarkupFromTasks()
	throws DataException, ServiceException
	{
        // Nothing is built unless constructListingMarkup is set.
        boolean constructListingMarkup = DataBinderUtils.getBoolean(m_binder, "constructListingMarkup", false);

        if (constructListingMarkup == true)
        {
            BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

            // The first parameter of the current action names the task set, and the same value
            // drives both the folder and the file markup.
            String action = m_currentAction.getParamAt(0);

            framework.constructFolderListingMarkupFromTasks(action);
            framework.constructFileListingMarkupFromTasks(action);
	    }
	}

    /**
     * Builds folder listing markup on the shared framework object, only when
     * constructListingMarkup is set.
     */
    @IdcServiceAction
	public void constructFolderListingMarkup()
	throws DataException, ServiceException
	{
        boolean constructListingMarkup = DataBinderUtils.getBoolean(m_binder, "constructListingMarkup", false);

        if (constructListingMarkup == true)
        {
            BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

           baseFolders.constructFolderListingMarkup();
        }
	}

    /**
     * @BIInfo Builds the dialog that reports a created folder, when
     * constructDidCreateFolderDialog is set.
     */
    @IdcServiceAction
    public void constructCreatedFolderDialog()
    throws ServiceException, DataException

	{
	    // The dialog is built only when the binder has constructDidCreateFolderDialog set.
	    if (DataBinderUtils.getLocalBoolean(m_binder, "constructDidCreateFolderDialog", false))
	    {
			FoldersServiceUtils.constructStandardDialog("fld_did_create_folder_dialog", m_binder, m_service);
	    }
	}

    /**
     * The file counterpart of constructFolderListingMarkup, gated by the same
     * constructListingMarkup flag.
     */
    @IdcServiceAction
    public void constructFileListingMarkup()
    throws DataException, ServiceException
    {
        boolean constructListingMarkup
            = DataBinderUtils.getBoolean(m_binder, "constructListingMarkup", false);

        if (constructListingMarkup == true)
        {
            BaseFolders baseFolders
                = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

           baseFolders.constructFileListingMarkup();
        }
    }

    /**
     * Builds the created-link dialog only when constructDidCreateLinkDialog is set.
     */
    @IdcServiceAction
	public void constructCreatedFileDialog()
    throws ServiceException, DataException
	{
	    if (DataBinderUtils.getLocalBoolean(m_binder, "constructDidCreateLinkDialog", false))
	    {
			FoldersServiceUtils.constructStandardDialog("fld_did_create_link_dialog", m_binder, m_service);
	    }
	}
}

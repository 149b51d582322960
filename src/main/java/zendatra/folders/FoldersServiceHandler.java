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
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.shared.SecurityAccessListUtils;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;
import java.util.Date;
import zendatra.common.TableUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSetIterableOnSimpleParameters;
import zendatra.data.Parameters;
import zendatra.data.ResultSetUtils;
import zendatra.server.SecurityImplementor;
import java.util.List;
import zendatra.folders.trash.TrashFolderUtils;
import zendatra.server.DocProfileManager;
import zendatra.server.ProfileStorage;
import zendatra.server.Service;
import zendatra.server.utils.ComponentListEditor;
import zendatra.server.utils.ComponentListManager;
import zendatra.shared.DocProfileData;
import java.util.ArrayList;
import zendatra.data.FieldInfo;
import zendatra.data.Workspace;
import zendatra.server.DocumentAccessSecurity;
import zendatra.server.SearchLoader;
import zendatra.server.jobs.ScheduledJobManager;
import zendatra.shared.CommonSearchConfig;
import zendatra.shared.UserData;
import java.util.HashMap;
import java.util.Properties;
import zendatra.common.IdcCharArrayWriter;
import zendatra.common.PathUtils;
import zendatra.data.MapParameters;
import zendatra.server.PageMerger;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import zendatra.shared.MetaFieldData;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import zendatra.server.EntityValue;
import zendatra.common.EnvUtils;
import zendatra.common.FileUtils;
import zendatra.server.ComponentLoader;
import zendatra.server.SubjectManager;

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

                // folderPath and path (unless the request gave one) carry the raw path, while the
                // localized form is kept apart in folderPathLocalized.
                String folderPath = baseFolders.m_currentItem.getPath();
                m_binder.putLocal("folderPath", folderPath);

                String localizedPath = baseFolders.m_currentItem.getPathLocalized();
                m_binder.putLocal("folderPathLocalized", localizedPath);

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

                        Vector curRow = folderInfo.getRowValues(folderInfo.getNumRows() - 1);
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

    /*
     * Service actions for browsing, creating, editing and marking folders read-only, each reading
     * request values from m_binder and writing results back into it. Most actions first fetch the
     * shared BaseFolders object from FoldersServiceUtils, and its m_currentItem, m_parentFolder and
     * m_target fields carry the folders resolved for the request from one step to the next. Create and
     * edit run in two stages. A prepare step fills the binder with parent, target and security
     * defaults and checks permissions, then createFolder or editFolder writes the change. Plugin
     * filters bracket several steps, and a non-zero filter return ends that step early. The read-only
     * actions call completeOperation in a finally block, so it runs even when a check throws.
     */

    /**
     * Handler whose public methods run as service actions against the inherited m_binder, m_service
     * and m_workspace.
     */
	// Construct the standard mark read-only dialog if the
	// constructDidMarkFolderReadOnlyDialog flag is set.
	@IdcServiceAction
	public void	constructMarkFolderReadOnlyDialog() throws ServiceException, DataException
	{
		if (DataBinderUtils.getLocalBoolean(m_binder, "constructDidMarkFolderReadOnlyDialog", false))
		{
			// Both dialog actions share constructStandardDialog and differ only in the flag they
			// test and the dialog id they pass.
			FoldersServiceUtils.constructStandardDialog("fld_did_mark_folder_readonly_dialog", m_binder, m_service);
		}
	}

	// Construct the standard unmark read-only dialog if the
	// constructDidUnmarkFolderReadOnlyDialog flag is set.
	@IdcServiceAction
	public void	constructUnmarkFolderReadOnlyDialog() throws ServiceException, DataException
	{
		if (DataBinderUtils.getLocalBoolean(m_binder, "constructDidUnmarkFolderReadOnlyDialog", false))
		{
			FoldersServiceUtils.constructStandardDialog("fld_did_unmark_folder_readonly_dialog", m_binder, m_service);
		}
	}

	/**
	 * Fills the browse popup starting from the root folder whatever the request names, adds its
	 * child folders as ChildFolders, and adds its child files as ChildFiles when the target is
	 * file.
	 */
	@IdcServiceAction
	public void	prepareFoldersBrowsePopup()
		throws DataException, ServiceException
	{
		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		// Lookup is by a field:value identifier, here the root folder's GUID.
		baseFolders.m_currentItem = baseFolders.retrieveItemFromIdentifier("fFolderGUID:FLD_ROOT", 0);
		// Both values are put in the binder before the child retrieval below runs.
		m_binder.putLocal("folderCount", Integer.toString(50));
		m_binder.putLocal("computePermissions", "1");
		int	flags = 1056;
		// An extra flag bit is added when the current item is the root, or is the requesting
		// user's own folder (FLD_USER: plus dUser), compared case-insensitively. Because
		// m_currentItem was just set from the root lookup, the first test holds whenever that
		// lookup returns the root.
		if (baseFolders.m_currentItem.m_id.equalsIgnoreCase("FLD_ROOT") ||
			baseFolders.m_currentItem.m_id.equalsIgnoreCase("FLD_USER:"+m_binder.getLocal("dUser")))
		{
			flags |= 0x80000;
		}
		String action = m_binder.getLocal("action");
		String formName = m_binder.getLocal("formName");
		// Two more bits are added only for a move from a form whose name starts with
		// CHOOSE_DESTINATION_FORM and only when libType is exactly 1. If any of these values is
		// missing, this step is skipped.
		if (action != null && formName != null && action.equals("move") &&
			formName.startsWith("CHOOSE_DESTINATION_FORM"))
		{
			String libraryType = m_binder.getLocal("libType");
			if (libraryType != null && libraryType.equals("1"))
			{
				flags |= 0x200000 | 0x800000;
			}
		}

		baseFolders.m_childFolders = baseFolders.m_currentItem.retrieveChildrenAsDataResultSet(flags);
		m_binder.addResultSet("ChildFolders", baseFolders.m_childFolders);

		// A missing or empty target defaults to folder. Any value other than folder or file, in
		// any letter case, raises csFldNotAValidTarget.
		String target = m_binder.getLocal("target");
		if (target != null && target.length() != 0)
		{
			if (!target.equalsIgnoreCase("folder") && !target.equalsIgnoreCase("file"))
			{
				baseFolders.createServiceException("csFldNotAValidTarget", new String[]{target} );
			}
		}
		else
		{
			target = "folder";
		}

		if (target.equalsIgnoreCase("file"))
		{
			// File listing uses its own flag value, which replaces all the bits chosen above, and
			// sets its own fileCount.
			flags = 2080;
			m_binder.putLocal("fileCount", Integer.toString(50));
			baseFolders.m_childFiles = baseFolders.m_currentItem.retrieveChildrenAsDataResultSet(flags);
			m_binder.addResultSet("ChildFiles", baseFolders.m_childFiles);
		}
	}

	/**
	 * Runs the create or the edit preparation, then copies the plain and localized paths of the
	 * parent, target and current folder into the binder, but only for those folders that are set.
	 */
	@IdcServiceAction
	public void	prepareCreateEditFolderForm()
		throws ServiceException, DataException
	{
		// Any action other than exactly create takes the edit path.
		String action = m_binder.get("action");
		if (action.equals("create"))
		{
			prepareCreateFolderForm();
		}
		else
		{
			prepareEditFolderForm();
		}
		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		if (baseFolders.m_parentFolder != null)
		{
			String parentPath = baseFolders.m_parentFolder.getPath();
			m_binder.putLocal("parentPath", parentPath);
			String parentPathLoc = baseFolders.m_parentFolder.getPathLocalized();
			m_binder.putLocal("parentPathLocalized", parentPathLoc);
		}
		if (baseFolders.m_target != null)
		{
			String targetPath = baseFolders.m_target.getPath();
			m_binder.putLocal("targetPath", targetPath);
			String targetPathLoc = baseFolders.m_target.getPathLocalized();
			m_binder.putLocal("targetPathLocalized", targetPathLoc);
		}

		if (baseFolders.m_currentItem != null)
		{
			String targetPath = baseFolders.m_currentItem.getPath();
			m_binder.putLocal("folderPath", targetPath);
			String targetPathLocalized = baseFolders.m_currentItem.getPathLocalized();
			m_binder.putLocal("folderPathLocalized", targetPathLocalized);
		}
	}

	/**
	 * Form variant of create preparation: it calls the same shared routine as prepareCreateFolder
	 * but without that method's pre and post plugin filters.
	 */
	public void	prepareCreateFolderForm()
		throws ServiceException, DataException
	{
		prepareCreateFolderOrCreateFolderForm();
	}

	@IdcServiceAction
	public void	prepareCreateFolder()
		throws ServiceException, DataException
	{
		// A non-zero return from the pre filter skips both the shared preparation and the post
		// filter.
		int ret = PluginFilters.filter("fldPrePrepareCreateFolder", m_workspace, m_binder, m_service);
		if (ret != 0)
		{
			return;
		}
		prepareCreateFolderOrCreateFolderForm();
		PluginFilters.filter("fldPostPrepareCreateFolder", m_workspace, m_binder, m_service);
	}

	public void prepareEditFolderForm()
		throws ServiceException, DataException
	{
		prepareEditFolderOrEditFolderForm();
	}

	/**
	 * Edit has no form-specific behavior, so both edit entry points call the same routine.
	 */
	@IdcServiceAction
	public void	prepareEditFolder()
		throws ServiceException, DataException
	{
		prepareEditFolderOrEditFolderForm();
	}

	/**
	 * Checks that a folder may be created under m_parentFolder and seeds the binder with the
	 * parent's metadata and security defaults. For a soft folder, the target's permissions and
	 * security are used as well.
	 */
	public void prepareCreateFolderOrCreateFolderForm()
		throws ServiceException, DataException
	{
		if(Report.m_verbose)
		{
			Report.trace("frameworkfolders", "FoldersServiceHandler.prepareCreateFolderOrCreateFolderForm() Method Start ", null);
		}

		int ret = PluginFilters.filter("fldPrePrepareCreateFolderOrCreateFolderForm", m_workspace, m_binder, m_service);
		if (ret != 0)
		{
			return;
		}
		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		// A missing fFolderType defaults to owner and is written back, so later steps see the same
		// type.
		String folderType = m_binder.getLocal("fFolderType");
		if (folderType == null)
		{
			folderType = "owner";
			m_binder.putLocal("fFolderType", folderType);
		}
		m_binder.putLocal("computePermissions", "1");
		String parentFolderPermissions = null;
		FolderItem parent = baseFolders.m_parentFolder;
		if (parent != null)
		{
			m_binder.putLocal("fParentGUID", parent.m_id);
			m_binder.addResultSet("ParentInfo", parent.constructResultSet());
			parentFolderPermissions = parent.get("folderPermissions");
		}
		else
		{
			// A missing parent raises an error with code -16 that names the requested fParentGUID.
			baseFolders.createServiceException(-16, "csFldParentDoesNotExist",
			                                    new String[]{m_binder.getLocal("fParentGUID")});
		}

		// A read-only parent is rejected with code -19 unless the caller sets
		// SkipParentFolderReadOnlyValidation.
		Boolean skipParentFolderReadOnlyValidation = DataBinderUtils.getBoolean(
				m_binder, "SkipParentFolderReadOnlyValidation", false);
		if (!skipParentFolderReadOnlyValidation && FoldersUtils.isReadOnlyFolder(parent))
		{
			baseFolders.createServiceException(-19, "csFldReadOnlyFolder",
					new String[]{parent.m_displayName});
		}

		String application = parent.getFieldValue("fApplication");
		String serviceName = m_binder.getLocal("IdcService");
		// Only services whose name starts with FLD_CREATE are barred from creating under a parent
		// whose fApplication starts with query. Form preparation for other services passes this
		// check.
		if ((serviceName != null) && (serviceName.startsWith("FLD_CREATE")) &&
			(application != null) && (application.startsWith("query")))
		{
			String errorMsg = LocaleUtils.encodeMessage("csFldCantCreateFolderUnderQueryFolder", null);
			m_service.createServiceException(null, errorMsg);
		}

		String targetPermissions = null;
		FolderItem target = baseFolders.m_target;
		// Target permissions are computed only for a soft folder with a resolved target, and
		// whether they exist decides which permission check follows.
		if (folderType.equals("soft") && (target != null))
		{
			int targetPermissionsPriv = target.getPermissions(0);
			targetPermissions = SecurityAccessListUtils.makePrivilegeStr(targetPermissionsPriv);
		}

		if (targetPermissions == null)
		{
			// 87 is 'W', the write privilege
			if(parentFolderPermissions.indexOf(87) < 0)
			{
				String msg = LocaleUtils.encodeMessage("csFldCantWriteToFolder", null);
				m_service.createServiceException(null, msg);
			}
		}
		else
		{
			// The combined shortcut rights come from both the target's and the parent's privilege
			// strings. On success, the target GUID, application and info are copied into the
			// binder.
			String shortcutRights = FoldersSecurityUtils.getShortcutRights(targetPermissions, parentFolderPermissions);
			// 67 is 'C', the create privilege
			if(shortcutRights.indexOf(67) < 0)
			{
				baseFolders.createServiceException(-20,
					"csFldNoPermissionToOperation", new String[]{"create", target.m_displayName});
			}

			m_binder.putLocal("fTargetGUID", target.m_id);
			m_binder.putLocal("fApplication", target.get("fApplication"));

			m_binder.addResultSet("TargetInfo", target.constructResultSet());
		}

		if (parent != null)
		{
			String fInhibitPropagationString = m_binder.getLocal("fInhibitPropagation");
			// The value is parsed with a default of 0. Bit 1 blocks metadata inheritance and bit
			// 0x10 blocks security inheritance. For example, 17 sets both bits, so nothing is
			// taken from the parent unless isForceInheritSecurityForFolderCreation is true, in
			// which case security is still inherited. A value of 16 keeps metadata inheritance but
			// skips security.
			int fInhibitPropagation = NumberUtils.parseInteger(fInhibitPropagationString, 0);

			if (Report.m_verbose)
			{
				Report.trace("frameworkfolders", "Checking fInhibitPropagationString:" + fInhibitPropagationString +
				             "and fInhibitPropagation:" +  fInhibitPropagation, null);
			}


			if ((fInhibitPropagation & 1) == 0)
			{
				// The condition var is raised only around addFolderMetadata and lowered right
				// after it, which limits it to that one call.
				m_service.setConditionVar("SkipInheritMetaDefaultsFromParent", true);
				baseFolders.addFolderMetadata(parent, m_binder);
				m_service.setConditionVar("SkipInheritMetaDefaultsFromParent", false);
			}
			// fFolderGUID is removed after the parent's metadata is merged, so the binder no
			// longer holds a folder GUID when the create runs.
			m_binder.removeLocal("fFolderGUID");

			if (folderType.equals("soft"))
			{
				// Soft folders take security defaults from the target rather than the parent,
				// whatever the inhibit bits say.
				baseFolders.addFolderSecurityDefaultsGivenFolder(target, m_binder);
			}
			else
			{
				// Parent security has to be inherited unless the inhibitation is true and the force to
				// inherit security is false.
				boolean isForceInheritSecurityForFolderCreation = DataBinderUtils.getBoolean(m_binder,
						"isForceInheritSecurityForFolderCreation", false);
				if ((fInhibitPropagation & 0x10) == 0
						|| isForceInheritSecurityForFolderCreation)
				{
					baseFolders.addFolderSecurityDefaultsGivenFolder(parent, m_binder);
				}
			}
		}

		// These run after the inherited defaults are in place, so they act on the merged values.
		baseFolders.setDefaultSecurityGroup("fSecurityGroup", m_binder);
		FoldersServiceUtils.validateFolderOwner(m_binder, m_service);

		PluginFilters.filter("fldPostPrepareCreateFolderOrCreateFolderForm", m_workspace, m_binder, m_service);

		if(Report.m_verbose)
		{
			Report.trace("frameworkfolders", "FoldersServiceHandler.prepareCreateFolderOrCreateFolderForm() Method Ends ", null);
		}
	}

	/**
	 * Copies the current folder's stored fields into the binder, adds TargetInfo when a target
	 * exists, and then applies the default security group and the owner check.
	 */
	public void prepareEditFolderOrEditFolderForm()
		throws ServiceException, DataException
	{
		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		FolderItem folder = baseFolders.m_currentItem;
		if (baseFolders.m_target != null)
		{
			m_binder.addResultSet("TargetInfo", baseFolders.m_target.constructResultSet());
		}
		FoldersUtils.mergeResultSetRowIntoDatabinder(folder.constructResultSet(), m_binder, true);
		baseFolders.setDefaultSecurityGroup("fSecurityGroup", m_binder);
		FoldersServiceUtils.validateFolderOwner(m_binder, m_service);
		PluginFilters.filter("fldPrepareEditFolderOrEditFolderForm", m_workspace, m_binder, m_service);
	}

	// Validates the binder input sent for creating a folder.
	@IdcServiceAction
	public void validateCreateFolderMeta()
		throws DataException, ServiceException
	{
		FoldersServiceUtils.validateCreateFolderMeta(m_workspace, m_binder, m_service);
	}

	@IdcServiceAction
	public void validateEditFolderMeta()
		throws DataException, ServiceException
	{
		// A non-zero pre filter return skips all the validation below.
		int ret = PluginFilters.filter("fldValidateEditFolderMeta", m_workspace, m_binder, m_service);
		if (ret != 0)
		{
			return;
		}

		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		FolderItem folder = baseFolders.m_currentItem;

		if (folder == null)
		{
			baseFolders.createServiceException(-16, 
					"csRequiredFieldMissing2", new String[]{"folder Identifier"});
		}

		String folderName = m_binder.get("fFolderName");
		// Name validation runs only when the submitted fFolderName differs from the stored display
		// name, or when no display name is stored.
		if(folder.m_displayName == null || !folder.m_displayName.equals(folderName))
		{
			int flags = 512;
			folder.retrieveChild(folderName, flags); //To check if the child exists w/ the same name.
			FoldersServiceUtils.validateFolderName(folderName, baseFolders, m_service);
		}

		FoldersServiceUtils.validateOptionListField(m_service, m_binder, "fSecurityGroup", "securityGroups");
		// The type is read from the stored folder rather than from the request.
		String folderType = folder.get("fFolderType");
		if (!FoldersUtils.isValidType(folderType))
		{
			baseFolders.createServiceException("csFldInvalidTypeSpecified");
		}

		if (folderType.equals("soft"))
		{
			// A fTargetGUID in the request takes precedence; otherwise the stored target GUID is
			// used. The resolved target's id is then written back to the binder.
			String targetGUID = m_binder.getLocal("fTargetGUID");
			if (targetGUID == null)
			{
				targetGUID = folder.get("fTargetGUID");
			}
			int flags = 65792;
			FolderItem target = baseFolders.retrieveItemFromIdentifier("fFolderGUID:" +
					targetGUID, flags);

			m_binder.putLocal("fTargetGUID", target.m_id);

			FoldersSecurityUtils.fldShortcutUpdateCheck(folder, baseFolders, m_binder, true);
		}

		FoldersUtils.mergeResultSetRowIntoDatabinder(folder.constructResultSet(), m_binder, true);

		// The modification stamp is set after the merge above, so the merged row cannot replace
		// it. The date is in ODBC format and the modifier is the current user.
		Date date = new Date();
		String strDate = LocaleUtils.formatODBC(date);
		m_binder.putLocal("fLastModifiedDate", strDate);
		m_binder.putLocal("fLastModifier", m_service.getUserData().m_name);

		prepareSecurityFieldsForEdit(folder);
	}

	/**
	 * Brings the folder's account and collaboration fields into a consistent state before an
	 * update. Shortcuts skip all of it.
	 */
	public void prepareSecurityFieldsForEdit(FolderItem item)
		throws DataException, ServiceException
	{
		if (item.isShortcut())
		{
			return;
		}

		// If account/CLBRA feature are not enabled, we must maintain fields if they are set,
		// rather than clearing them.  These fields can hold data
		// for the prj feature or for collaboration.  Users who don't have those
		// features enabled still have to be able to set those fields.
		if (!SecurityUtils.m_useAccounts)
		{
			m_binder.putLocal("fDocAccount", item.get("fDocAccount"));
		}
		if (!SecurityUtils.m_useEntitySecurity)
		{
			m_binder.putLocal("fClbraUserList", item.get("fClbraUserList"));
			m_binder.putLocal("fClbraAliasList", item.get("fClbraAliasList"));
			m_binder.putLocal("fClbraRoleList", item.get("fClbraRoleList"));
		}

		// If collaboration is enabled, the fDocAccount property stores the
		// project name.  In this case, it doesn't make sense to maintain the
		// fDocAccount field value if it is set.
		if (SecurityUtils.m_useCollaboration)
		{
			String clbraName = m_binder.getLocal("dClbraName");
			if (clbraName != null && (clbraName.length() > 0))
			{
				// For example, dClbraName " Alpha " gives fDocAccount prj/Alpha, which replaces
				// any account value kept above.
				String account = "prj/" + clbraName.trim();
				m_binder.putLocal("fDocAccount", account);
			}
		}

		if (SecurityUtils.m_useEntitySecurity && !item.m_isLeaf)
		{
			// Migrate the folder security fields to the appropriate document fields,
			// to ensure that they are all in sync.
			Map<String, String> fieldMap = FoldersSecurityUtils.getFolderToDocumentSecurityFieldMap();
			// Only fClbra keys are copied, and only when the mapped document field is still unset,
			// so a value sent in the request is not overwritten.
			for (String key : fieldMap.keySet())
			{
				if (key.startsWith("fClbra"))
				{
					String mapField = fieldMap.get(key);

					String fieldValue = m_binder.getLocal(key);
					if (fieldValue != null && m_binder.getLocal(mapField) == null)
					{
						m_binder.putLocal(mapField, fieldValue);
					}
				}
			}
		}

		String[] fields = {"fDocAccount", "fClbraUserList",
			"fClbraAliasList", "fClbraRoleList"};
		// Any missing field becomes an empty string, so all four keys are present in the binder
		// for foldersCheckUpdateChange.
		for (String key : fields)
		{
			String value = m_binder.getLocal(key);
			if (value == null)
			{
				m_binder.putLocal(key, "");
			}
		}

		FoldersSecurityUtils.foldersCheckUpdateChange(item, m_binder, m_service);
	}

	/**
	 * Creates one folder under m_parentFolder from the binder values prepared earlier, rejects
	 * query.retention folders when IsPrileVelInstalled is set, and caches the result for later
	 * steps.
	 */
	@IdcServiceAction
	public void createFolder()
		throws DataException, ServiceException
	{
		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

		boolean isPrileVelInstalled = SharedObjects.getEnvValueAsBoolean("IsPrileVelInstalled", false);
		String fApplication = m_binder.get("fApplication");
		if(isPrileVelInstalled && fApplication.equalsIgnoreCase("query.retention"))
		{
			IdcMessage message = new IdcMessage("csCannotCreateRetentionFolderforDOD", new Object[0]);
			m_service.createServiceException(message);
		}

		String fApplGUID = m_binder.getLocal("fApplicationGUID");
		// A missing fApplicationGUID is stored as an empty string.
		if(fApplGUID == null)
		{
			m_binder.putLocal("fApplicationGUID", "");
		}

		FolderItem parent = framework.m_parentFolder;
		int flags = 1024;
		FoldersUtils.validateConflictResolutionMethod(m_service, m_binder, "create");
		// Flags start at 1024 and gain conflict-resolution bits from ResolveDuplicates, but only
		// after the resolution method has been validated for create.
		flags = FoldersUtils.appendConflictResolutionFlags(m_binder, flags, "ResolveDuplicates");
		FolderItem createdFolder = framework.create(parent, flags);
		postCreateFolder(framework, createdFolder);

		// Since this creates one and only one folder, set this as
		// the operated item for further processing.
		m_service.setCachedObject("OperatedFolderItem", createdFolder);

		// StatusCode is set to 0 unless PreserveStatusCode asks to keep a value set by an earlier
		// step.
		if(!m_service.isConditionVarTrue("PreserveStatusCode"))
			m_binder.putLocal("StatusCode", Integer.toString(0));
	}

	/**
	 * Sets the favorites flag on the TargetInfo rows, but only when the mark-favorites flag is set
	 * and TargetInfo is present and non-empty.
	 */
	public void postCreateFolder(BaseFolders framework, FolderItem createdFolder)
		throws DataException, ServiceException
	{
		boolean isMarkFavorites = FoldersUtils.isFlagMarkFavoritesSet(m_binder, m_service);
		if(isMarkFavorites == true)
		{
			DataResultSet targetInfo = (DataResultSet)m_binder.getResultSet("TargetInfo");
			if(targetInfo != null && ! targetInfo.isEmpty())
			{
				FoldersUtils.setFavoritesFlagForFolderInfo(framework, targetInfo);
			}
		}
	}


	@IdcServiceAction
	public void	editFolder()
		throws DataException, ServiceException
	{
		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		// Flags 1280 are used for the lookup. Adding 0x1000000 before the update gives 16778496.
		int flags = 1280;
		String folderID = "fFolderGUID:" + m_binder.get("fFolderGUID");
		FolderItem folder = baseFolders.retrieveItemFromIdentifier(folderID, flags);
		if (FoldersUtils.isReadOnlyFolder(folder))
		{
			baseFolders.createServiceException(-19, "csFldReadOnlyFolder",
					new String[]{folder.m_displayName});
		}
		flags |= 0x1000000;
		baseFolders.update(folder, flags);
		// The path is regenerated after the update, so getPath returns the path as it stands after
		// any rename.
		folder.regeneratePath(baseFolders);

		// The edit may have changed the folder's path; update the path fields to the new one,
		// replacing the sent path when it is missing or matches the old folder path.
		String path = m_binder.getLocal("path");
		String folderPath = m_binder.getLocal("folderPath");
		String newPath = folder.getPath();
		if(path == null || (path != null && path.equals(folderPath)))
		{
			// For example, if path and folderPath are both /Docs/Old and the new path is
			// /Docs/New, path becomes /Docs/New. If path was /Docs/Other, it is kept, while
			// folderPath still becomes /Docs/New.
			m_binder.putLocal("path", newPath);
		}
		m_binder.putLocal("folderPath", newPath);

		// also update localized folder path
		m_binder.putLocal("folderPathLocalized", folder.getPathLocalized());

		FoldersUtils.populateItemInfoInBinder(m_binder, folder, true, true);
		m_binder.putLocal("StatusCode", Integer.toString(0));
	}

	/**
	 * Marks one folder read-only. It requires fFolderGUID, checks canUpdateFolderReadOnly and edit
	 * permission, then calls markReadOnly and executes the workspace batch. completeOperation in
	 * the finally block runs on every exit, including the early ones.
	 */
	@IdcServiceAction
	public void	markFolderReadOnly()
		throws DataException, ServiceException
	{
		try
		{
			BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

			int flags = 1280;

			String folderGUID = m_binder.getLocal("fFolderGUID");

			if (folderGUID == null || folderGUID.trim().isEmpty())
			{
				String msg = LocaleUtils.encodeMessage(
						"csRequiredFieldMissing2", null, "fFolderGUID");
				// A missing or blank GUID fails with code -97 before initiateOperation is reached.
				m_service.createServiceExceptionEx(null, msg, -97);
			}

			FoldersUtils.initiateOperation(m_binder, m_service);

			FolderItem folder = baseFolders.retrieveItemFromIdentifier(
					"fFolderGUID:" + folderGUID, flags);

			// If the folder cannot be resolved, the action ends without error, and the finally
			// block still calls completeOperation.
			if (folder == null)
			{
				return;
			}

			if (!FoldersUtils.canUpdateFolderReadOnly(m_binder, folder, true))
			{
				// The message key is read from UpdateReadOnlyErrorString in the binder and raised
				// with no arguments.
				String msg = m_binder.getLocal("UpdateReadOnlyErrorString");
				IdcMessage message = new IdcMessage(msg, new Object[0]);
				m_service.createServiceException(message);
			}

			if (!folder.hasEditPermissions(flags))
			{
				baseFolders.createServiceException(-20,
				                                    "csFldNoPermissionToOperation", new String[]{"markreadonly",
				                                    folder.m_displayName});

			}

			// The folder's display name is stored in the binder before the change is made.
			m_binder.putLocal("folderName", folder.m_displayName);

			baseFolders.markReadOnly(folder, flags);
			m_workspace.executeBatch();
		}
		finally
		{
			FoldersUtils.completeOperation(m_binder, m_service);
		}
	}

	/**
	 * Mirror of markFolderReadOnly, with false passed to canUpdateFolderReadOnly and
	 * unmarkReadOnly making the change. It keeps the same order of checks and the same finally
	 * cleanup.
	 */
	@IdcServiceAction
	public void	unmarkFolderReadOnly()
		throws DataException, ServiceException
	{
		try
		{
			BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

			int flags = 1280;

			String folderGUID = m_binder.getLocal("fFolderGUID");

			if (folderGUID == null || folderGUID.trim().isEmpty())
			{
				String msg = LocaleUtils.encodeMessage(
						"csRequiredFieldMissing2", null, "fFolderGUID");
				// As with marking, a missing or blank GUID fails with code -97 before the
				// operation is initiated.
				m_service.createServiceExceptionEx(null, msg, -97);
			}

			FoldersUtils.initiateOperation(m_binder, m_service);

			FolderItem folder = baseFolders.retrieveItemFromIdentifier(
					"fFolderGUID:" + folderGUID, flags);

			if (folder == null)
			{
				return;
			}

			if (!FoldersUtils.canUpdateFolderReadOnly(m_binder, folder, false))
			{
				String msg = m_binder.getLocal("UpdateReadOnlyErrorString");
				IdcMessage message = new IdcMessage(msg, new Object[0]);
				m_service.createServiceException(message);
			}

			if (!folder.hasEditPermissions(flags))
			{
				// The permission error names the unmarkreadonly operation and the folder's display
				// name, using code -20.
				baseFolders.createServiceException(-20,
				                                    "csFldNoPermissionToOperation", new String[]{"unmarkreadonly",
				                                    folder.m_displayName});

			}

			m_binder.putLocal("folderName", folder.m_displayName);

			baseFolders.unmarkReadOnly(folder, flags);
			m_workspace.executeBatch();
		}
		finally
		{
			FoldersUtils.completeOperation(m_binder, m_service);
		}
	}

    /*
     * Service actions for a folders framework: each method reads request fields from m_binder, works
     * through the BaseFolders object that FoldersServiceUtils.getOrCreateBaseFoldersObject returns for
     * m_service, and writes results back into the binder as locals or named result sets. The
     * validation steps (validateCreateFileMeta, validateEditFileMeta) read BaseFolders state such as
     * m_parentFolder, m_currentItem and m_docInfo, and the matching create and edit steps then act on
     * that same object. Form preparation and submit actions share one helper each, so a form and its
     * operation run the same setup. moveItems wraps a batch move in initiateOperation and
     * completeOperation, and derives StatusCode from the TaskList left in the binder.
     */
	/**
	 * Prepares the create-link dialog in one of two modes. With fParentGUID it sets action to
	 * create and builds the create form under that parent. With only dDocName it loads the
	 * document into DOC_INFO. Either field must hold a non-blank value, and fFileType must first
	 * pass FoldersUtils.isValidType.
	 */
	@IdcServiceAction
	public void prepareConstructCreateLinkDialog()
		throws ServiceException, DataException
	{
		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		String fFileType = m_binder.getLocal("fFileType");
		if (!FoldersUtils.isValidType(fFileType))
		{
			String msg = LocaleUtils.encodeMessage("csFldInvalidTypeSpecified", null);
			m_service.createServiceException(null, msg);
		}
		String parentGUID = m_binder.getLocal("fParentGUID");
		String dDocName = m_binder.getLocal("dDocName");
		if ((parentGUID == null || parentGUID.trim().isEmpty())
			&& (dDocName == null || dDocName.trim().isEmpty()))
		{
			String msg = LocaleUtils.encodeMessage("csFldGUIDMandatory", null, "fParentGUID or dDocName");
			m_service.createServiceException(null, msg);
		}

		if (parentGUID != null)
		{
			// System library parents are refused, tested both by the literal id and by
			// FoldersUtils.isSystemLibrary.
			if (parentGUID.equals("FLD_SYSTEM_LIBRARY") || FoldersUtils.isSystemLibrary(parentGUID))
			{
				String msg = LocaleUtils.encodeMessage("csFldReadOnlyFolder", null, parentGUID);
				m_service.createServiceException(null, msg);
			}
			
			// prepareCreateEditFileForm routes on the binder's action value, so it must be set
			// before the call to reach the create branch.
			m_binder.putLocal("action", "create");
			prepareCreateEditFileForm();
		}
		else
		{
			int flags = 256;
			// Lookup identifiers take the form field:value, so the name is prefixed with dDocName:
			// before the lookup.
			FolderItem document = baseFolders.retrieveItemFromIdentifier("dDocName:"+ dDocName, flags);
			m_binder.addResultSet("DOC_INFO", document.constructResultSet());
			// Only owner-type links are checked against an existing owner link for the document.
			if (fFileType.equals("owner"))
			{
				baseFolders.validateOwnerLinkDoesNotExist(dDocName);
			}
		}
	}

	/**
	 * Checks both ends of a shortcut. The parent is given by fParentGUID or, failing that, by a
	 * non-blank fFolderName, and a non-blank fTargetGUID is mandatory. Each GUID is resolved with
	 * retrieveItemFromIdentifier, and nothing is written to the binder.
	 */
	@IdcServiceAction
	public void prepareConstructCreateShortcutDialog()
		throws ServiceException, DataException
	{
		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

		String parentGUID = m_binder.getLocal("fParentGUID");
		if (parentGUID != null && !parentGUID.trim().isEmpty())
		{
			// The returned item is not kept; only the lookup itself is performed.
			baseFolders.retrieveItemFromIdentifier("fFolderGUID:" + parentGUID, 256);
		}
		else
		{
			String parentFolderName = m_binder.getLocal("fFolderName");
			if (parentFolderName == null || parentFolderName.trim().isEmpty())
			{
				String msg = LocaleUtils.encodeMessage("csFldGUIDMandatory", null, "fParentGUID");
				m_service.createServiceException(null, msg);
			}
		}

		String targetGUID = m_binder.getLocal("fTargetGUID");
		if (targetGUID != null && !targetGUID.trim().isEmpty())
		{
			baseFolders.retrieveItemFromIdentifier("fFolderGUID:" + targetGUID, 256);
		}
		else
		{
			String msg = LocaleUtils.encodeMessage("csFldGUIDMandatory", null, "fTargetGUID");
			m_service.createServiceException(null, msg);
		}
	}

	/**
	 * Routes on the binder's action value: exactly create goes to the create preparation, and any
	 * other value goes to edit. It then copies the raw and localized paths of m_parentFolder and
	 * m_currentItem into the binder for display, skipping whichever one is unset.
	 */
	@IdcServiceAction
	public void prepareCreateEditFileForm()
		throws ServiceException, DataException
	{
		String action = m_binder.get("action");
		if (action.equals("create"))
		{
			prepareCreateFileForm();
		}
		else
		{
			prepareEditFileForm();
		}

		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

		/* Add the path information about the parent folder so we can display it in the dialog. */		
		if (baseFolders.m_parentFolder != null)
		{
			String parentPath = baseFolders.m_parentFolder.getPath();
			m_binder.putLocal("parentPath", parentPath);
			String parentPathLoc = baseFolders.m_parentFolder.getPathLocalized();
			m_binder.putLocal("parentPathLocalized", parentPathLoc);
		}
		
		if (baseFolders.m_currentItem != null)
		{
			String targetPath = baseFolders.m_currentItem.getPath();
			m_binder.putLocal("folderPath", targetPath);
			String targetPathLoc = baseFolders.m_currentItem.getPathLocalized();
			m_binder.putLocal("folderPathLocalized", targetPathLoc);
		}
	}

	/**
	 * Form and submit variants of create share one helper, so both run the same preparation.
	 */
	public void prepareCreateFileForm()
		throws ServiceException, DataException
	{
		prepareCreateFileOrCreateFileForm();
	}

	@IdcServiceAction
	public void prepareCreateFile()
		throws ServiceException, DataException
	{
		prepareCreateFileOrCreateFileForm();
	}

	public void prepareCreateFileOrCreateFileForm()
		throws ServiceException, DataException
	{
		FoldersServiceUtils.prepareCreateFileOrCreateFileForm(m_binder, m_service);
	}

	/**
	 * Form and submit variants of edit share prepareEditFileOrEditFileForm.
	 */
	public void prepareEditFileForm()
		throws ServiceException, DataException
	{
		prepareEditFileOrEditFileForm();
	}

	@IdcServiceAction
	public void prepareEditFile()
		throws ServiceException, DataException
	{
		prepareEditFileOrEditFileForm();
	}

	/**
	 * Resolves the file from m_currentItem, computing the current location first if it is unset.
	 * It rejects a file that is missing, does not exist, is not a leaf, or cannot be edited by the
	 * user. It then merges the file's row into m_binder, adds parent metadata when
	 * isForceFileInherit is true, defaults fSecurityGroup and validates the folder owner.
	 */
	public void prepareEditFileOrEditFileForm()
		throws ServiceException, DataException
	{
		/* Retrieve file information. */
		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		FolderItem file = framework.m_currentItem;
		if (file == null)
		{
			/* Compute the current location. */
			calculateCurrentLocationInformation();
			// Re-read after computing the location; the item can still be null, and the check
			// below catches that.
			file = framework.m_currentItem;
		}

		if ((file == null) || !file.m_doesExist || !file.m_isLeaf)
		{
			framework.createServiceException("csFldInvalidItem");
		}

		if (!file.hasEditPermissions(0))
		{
			String msg = LocaleUtils.encodeMessage("csFldCantEditThisFile", null);
			m_service.createServiceException(null, msg);
		}

		/* Take the result set and merge it into the form data. */
		FoldersUtils.mergeResultSetRowIntoDatabinder(file.constructResultSet(), m_binder, true);

		/* If file inheritance is forced, inherit the parent's metadata. */
		boolean isForceFileInherit = DataBinderUtils.getBoolean(m_binder, "isForceFileInherit", false);
		// Inheritance runs after the merge, so it works on a binder that already holds the file's
		// fields.
		FolderItem parent = file.getParent(0);
		if (parent != null &&  isForceFileInherit)
		{
			framework.addFileMetadata(parent, m_binder);
		}

		/* Default the security group field. */
		framework.setDefaultSecurityGroup("fSecurityGroup", m_binder);

		/* Validate the folder owner. */
		FoldersServiceUtils.validateFolderOwner(m_binder, m_service);
	}

	/**
	 * Runs before createFile. It rejects the enterprise library as a parent and allows only soft
	 * links in favorites folders. Write access to the parent is required except for soft links.
	 * fFileName defaults to the document's dOriginalName, and the name, type and owner-link
	 * uniqueness are checked before metadata and security-field preparation are delegated.
	 */
	@IdcServiceAction
	public void validateCreateFileMeta()
		throws DataException, ServiceException
	{
		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		
		String fileType = m_binder.getLocal("fFileType");
		
		/* A parent folder is required. */
		if (baseFolders.m_parentFolder == null)
		{
			baseFolders.createServiceException(-16,
					"csRequiredFieldMissing2", new String[]{"parentIdentifier"});
		}

		// Do not create file in Enterprise Folder
		if (baseFolders.m_parentFolder.m_id.equals("FLD_ENTERPRISE_LIBRARY"))
		{
			m_service.createServiceExceptionEx(null, LocaleUtils.encodeMessage(
					"csFldCantCreateFileInEnterprise", null), -1);
		}
		else if (FoldersUtils.isFavoritesFolder(baseFolders.m_parentFolder.m_id))
		{
			// check for favorites folder, do not create documents, only softLinks
			// are allowed
			if(fileType == null || !fileType.equalsIgnoreCase("soft"))
			{
				m_service.createServiceExceptionEx(null, LocaleUtils.encodeMessage(
					"csFldCantCreateFileInFavorites", null), -1);
			}
		}
		
		// The favorites check ignores case but this test does not, so a type of SOFT passes the
		// favorites check yet still gets the access check here.
		if (fileType == null || !fileType.equals("soft"))
		{
			/* Verify parent folder is writable. */
			FoldersSecurityUtils.foldersCheckAccess(m_binder, m_service, 2);
		}

		String dDocName = m_binder.get("dDocName");
		String fileName = m_binder.getLocal("fFileName");
		if (fileName == null || fileName.length() == 0)
		{
			// A missing or empty fFileName falls back to dOriginalName from m_docInfo. The binder
			// is updated too, so later steps see the same name.
			String dOriginalName = ResultSetUtils.getValue(baseFolders.m_docInfo,
					"dOriginalName");
			fileName = dOriginalName;
			m_binder.putLocal("fFileName", dOriginalName);
		}

		/* Validate the file name. */
		FoldersServiceUtils.validateFileName(fileName, baseFolders, m_service);

		// A missing fFileType is accepted; only a supplied value must be valid.
		if (fileType != null && !FoldersUtils.isValidType(fileType))
		{
			baseFolders.createServiceException("csFldInvalidTypeSpecified");
		}

		/* Prevent owner links from being created if an owner link
			already exists. */
		if (fileType != null && fileType.equals("owner"))
		{
			baseFolders.validateOwnerLinkDoesNotExist(dDocName);
		}

		/* Validate the file create metadata. */
		FoldersServiceUtils.validateCreateFileMeta(m_binder, m_service);
			
		/* Prepare security fields for creation. */
		FoldersServiceUtils.prepareSecurityFieldsForCreation(m_binder);
		
		/* Default the application type. */
		if (m_binder.getLocal("fApplication") == null)
		{
			// The default applies only when no local fApplication exists; an empty string is kept
			// as given.
			m_binder.putLocal("fApplication", "framework");
		}
	}

	/**
	 * Creates the file under m_parentFolder, adding conflict-resolution flags taken from the
	 * ResolveDuplicates setting. The created item is cached as OperatedFolderItem on the service.
	 */
	@IdcServiceAction
	public void createFile()
		throws DataException, ServiceException
	{
		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		FolderItem parent = framework.m_parentFolder;

		/* Validate and add the conflict resolution flag if the conflict is resolvable. */
		int flags = 2048;
		// The conflict method is validated for the create action before its flags are folded into
		// the base flag value.
		FoldersUtils.validateConflictResolutionMethod(m_service, m_binder, "create");
		flags = FoldersUtils.appendConflictResolutionFlags(m_binder, flags, "ResolveDuplicates");

		m_binder.putLocal("fInhibitPropagation",
			Integer.toString(0));
		FolderItem createdFile = framework.create(parent, flags);
		postCreateFile(framework, createdFile);
		m_service.setCachedObject("OperatedFolderItem", createdFile);
	}

	/**
	 * Flags the document info as a favorite only when the mark-favorites flag is set and DOC_INFO
	 * has at least one row; otherwise it does nothing.
	 */
	public void postCreateFile(BaseFolders framework, FolderItem createdFile)
		throws DataException, ServiceException
	{
		boolean isMarkFavorites = FoldersUtils.isFlagMarkFavoritesSet(m_binder, m_service);
		if (isMarkFavorites)
		{
			DataResultSet docInfo = (DataResultSet) m_binder.getResultSet("DOC_INFO");
			if (docInfo != null && !docInfo.isEmpty())
			{
				FoldersUtils.setFavoritesFlagForDocumentInfo(framework, docInfo);					
			}
		}		
	}

	/**
	 * Resolves the file from fFileGUID and copies each folder security column into its document
	 * column per FldSecurityFieldMapping, then updates the item. For non-links whose security
	 * changed, it pushes the new values to every soft link sharing the dDocName through
	 * UfldFileSecurity. It then regenerates the path, optionally marks documents for reindexing,
	 * and fills the binder with item info and StatusCode 0.
	 */
	@IdcServiceAction
	public void editFile()
		throws DataException, ServiceException
	{
		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

		int flags = 2304;

		String fileID = "fFileGUID:"+ m_binder.get("fFileGUID");
		FolderItem file = baseFolders.retrieveItemFromIdentifier(fileID, flags);

		/* Copy the folder security fields onto the document fields in the binder. */
		Table fieldMapTable = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
		int numRows = fieldMapTable.getNumRows();
		// cols[0] indexes fFoldersColumn and cols[1] indexes fRealColumn, in the order the names
		// are passed.
		int[] cols = TableUtils.getIndexList(fieldMapTable, new String[]{"fFoldersColumn", "fRealColumn"});
		for (int fieldNo = 0; fieldNo < numRows; fieldNo++)
		{
			String fileColumn = fieldMapTable.getString(fieldNo, cols[0]);
			String docColumn = fieldMapTable.getString(fieldNo, cols[1]);

			/* Map the security field (fSecurityGroup/fAccount) ==> (dSecurityGroup, dAccount). */
			String currentFileValue = m_binder.getAllowMissing(fileColumn);
			m_binder.putLocal(docColumn, currentFileValue);
		}

		/* Links are updated with their own flag. */
		flags = 0;
		if (file.m_isLink)
		{
			flags = 16777216;
		}

		/* Update the file in the database. */
		baseFolders.update(file, flags);

		if (file.m_isLink)
		{
			/* Links need no security update of soft links. */
		}
		else
		{
			/* Collect the new security values and see whether they changed. */
			boolean isSecurityChanged = false;
			// Collects the effective security values as parameters for UfldFileSecurity; the
			// fFileGUIDs list is added later.
			DataBinder queryBinder = new DataBinder();
			for (int fieldNo = 0; fieldNo < numRows; fieldNo++)
			{
				String fileColumn = fieldMapTable.getString(fieldNo, cols[0]);
				String fileValue = file.get(fileColumn);

				/* Fall back to the stored value if the binder holds none. */
				String currentFileValue = m_binder.getAllowMissing(fileColumn);

				// A field absent from the request takes the stored value, so it compares equal and
				// is not counted as a change.
				if (currentFileValue == null)
				{
					currentFileValue = fileValue;
				}

				// The comparison ignores case, so changing only letter case, such as Public to
				// public, does not trigger the soft-link update.
				if (!currentFileValue.equalsIgnoreCase(fileValue))
				{
					isSecurityChanged = true;
				}

				queryBinder.putLocal(fileColumn, currentFileValue);
			}

			/* Only update the soft links if the security changed. */
			if (isSecurityChanged)
			{
				DataBinder docNameBinder = new DataBinder();
				docNameBinder.putLocal("dDocName", file.get("dDocName"));

				/* Retrieve a list of the soft links with the specified dDocName. */
				ResultSet rset = m_workspace.createResultSet("QfldSoftFileByDocName", docNameBinder);
				DataResultSet softLinks = new DataResultSet();
				// The query rows are copied into a DataResultSet so they can be walked with first,
				// isRowPresent and next.
				softLinks.copy(rset);

				/* Concatenate the list of GUIDs out of the result set. */
				IdcStringBuilder fFileGUIDs = new IdcStringBuilder();
				softLinks.first();
				while (softLinks.isRowPresent())
				{
					// A parameter view over the current row reads that row's fFileGUID.
					Parameters params = new DataResultSetIterableOnSimpleParameters(softLinks, true);
					String softFileGUID = params.get("fFileGUID");
					// The comma goes before every GUID except the first, so links A, B and C give
					// A,B,C.
					if (fFileGUIDs.length() > 0)
					{
						fFileGUIDs.append(",");
					}

					fFileGUIDs.append(softFileGUID);
					softLinks.next();
				}

				queryBinder.putLocal("fFileGUIDs", fFileGUIDs.toString());
				m_workspace.execute("UfldFileSecurity", queryBinder);
			}
		}

		/* Regenerate the path information. */
		file.regeneratePath(baseFolders);
		String newPath = file.getPath();
		m_binder.putLocal("filePath", newPath);
		m_binder.putLocal("filePathLocalized", file.getPathLocalized());

		/* Mark old and new documents as needing to be reindexed. */
		if (SharedObjects.getEnvValueAsBoolean("FoldersIndexParentFolderValues", false))
		{
			String newDocName = m_binder.getLocal("dDocName");
			String oldDocName = file.getFieldValue("dDocName");
			// Reindexing applies only when the binder's dDocName differs from the item's; both
			// documents are then marked.
			if (!newDocName.equals(oldDocName))
			{
				FoldersServiceUtils.markDocAsNeedsIndexing(newDocName, m_workspace);
				FoldersServiceUtils.markDocAsNeedsIndexing(oldDocName, m_workspace);
			}
		}

		/* Add the relevant item information into the binder. */
		FoldersUtils.populateItemInfoInBinder(m_binder, file, true, true);
		m_binder.putLocal("StatusCode", Integer.toString(0));
	}

	/**
	 * Runs before editFile. It checks edit access, with shortcuts using their own check, and
	 * verifies that a changed dDocName names a document the user can view. It checks for a name
	 * clash when the display name changes, stamps the modification date and modifier, and prepares
	 * the security fields.
	 */
	@IdcServiceAction
	public void validateEditFileMeta()
		throws DataException, ServiceException
	{
		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		FolderItem file = baseFolders.m_currentItem;
		SecurityImplementor securityImpl = m_service.getSecurityImplementor();

		if (!file.isShortcut())
		{
			/* Verify that the user can actually edit the folder. */
			FoldersSecurityUtils.foldersCheckAccess(m_binder, m_service, 2);
		}
		else	/* Shortcuts are checked separately. */
		{
			FoldersSecurityUtils.fldShortcutUpdateCheck(file, baseFolders, m_binder, false);
		}
		
		/* If the user is trying to update the dDocName column, check if the user has access to the
			new dDocName. */
		String newDocName = m_binder.get("dDocName");
		String oldDocName = file.get("dDocName");
		if (!newDocName.equals(oldDocName))
		{
			/* Use the latest non-deleted revision. */
			m_binder.putLocal("RevisionSelectionMethod", "LatestNonDeleted");

			/* Check if the document is valid and available for the user to view. */
			int flags = 256;
			DataResultSet docInfo = FoldersUtils.retrieveDocumentInformation(m_binder, m_service, m_workspace, newDocName, flags);
			// Stored on baseFolders so the extension comparison below reads the new document's
			// dExtension.
			baseFolders.m_docInfo = docInfo;
			if ((docInfo == null) || !securityImpl.checkAccess(m_service, m_binder, docInfo,
						1))
			{
				String msg = LocaleUtils.encodeMessage("csFldInvalidContentID", null, newDocName);
				m_service.createServiceException(null, msg);
			}
		}

		/* The code that follows checks for a name conflict.  This can occur IF:
			(1) The fFileName is different.  2) The extension is different. */
		String newFileName = m_binder.get("fFileName");
		FoldersServiceUtils.validateFileName(newFileName, baseFolders, m_service);

		String oldFileName = file.get("fFileName");

		// Get the UCM File Extensions.
		String newExtension = null;
		String oldExtension = null;
		// With document info present, the new extension comes from it; otherwise both extensions
		// are the file's own, so only the name can differ.
		if (baseFolders.m_docInfo != null)
		{
			newExtension = ResultSetUtils.getValue(baseFolders.m_docInfo, "dExtension");
			oldExtension = file.get("dExtension");
		}
		else
		{
			newExtension = file.get("dExtension");
			oldExtension = newExtension;
		}

		String oldDisplayName = null;
		String newDisplayName = null;
		// The display name joins name and extension with a dot, so report and pdf give report.pdf;
		// an empty extension leaves the bare name.
		if (oldExtension != null && oldExtension.length() > 0)
		{
			oldDisplayName = oldFileName +'.'+ oldExtension;
		}
		else
		{
			oldDisplayName = oldFileName;
		}

		if (newExtension != null && newExtension.length() > 0)
		{
			newDisplayName = newFileName +'.'+ newExtension;
		}
		else
		{
			newDisplayName = newFileName;
		}

		// Only a changed display name leads to a retrieveChild lookup of the new name.
		if (!oldDisplayName.equals(newDisplayName))
		{
			int flags = 512;
			file.retrieveChild(newDisplayName, flags);
		}

		/* Record the modification date and modifier. */
		Date date = new Date();
		// The date is stored in the ODBC text form returned by formatODBC.
		String strDate = LocaleUtils.formatODBC(date);
		m_binder.putLocal("fLastModifiedDate", strDate);
		m_binder.putLocal("fLastModifier", m_service.getUserData().m_name);

		/* Prepare the security fields for the edit. */
		prepareSecurityFieldsForEdit(file);
	}

	/**
	 * Moves each listed item into one destination. The destination must exist, must not be a trash
	 * folder and must not be read-only. Each source and its parent must not be read-only, and the
	 * row cached for each moved source goes into FoldersMoved or ItemsMoved. The finally block
	 * always completes the operation, removes SourceID and sets StatusCode from the TaskList when
	 * one exists.
	 */
	@IdcServiceAction
	public void moveItems()
		throws DataException, ServiceException
	{
		try
		{
			FoldersUtils.initiateOperation(m_binder, m_service);

			DataBinder binder = m_binder;
			BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

			// These locals are set before any lookup, so steps later in this request see a move
			// with permissions computed.
			binder.putLocal("action", "move");
			binder.putLocal("computePermissions", "1");
			FoldersUtils.validateConflictResolutionMethod(m_service, m_binder, "move");

			String destination = FoldersUtils.getDestinationLocationIdentifier(binder);
			if (destination == null || destination.length() == 0)
			{
				String msg = LocaleUtils.encodeMessage("wwFldPleaseSpecifyDestination", null);
				framework.m_service.createServiceException(null, msg);
			}

			/* Validate the target folder. */
			FolderItem target = framework.retrieveItemFromIdentifier(destination, 65536);
			if (target == null)
			{
				String msg = LocaleUtils.encodeMessage("csFldDoesNotExist", null, destination);
				m_service.createServiceException(null, msg);
			}

			// Ids starting with FLD_TRASH: name trash folders, and moving items into them is
			// refused.
			if (target.m_id.startsWith("FLD_TRASH:"))
			{
				framework.createServiceException("csFldCantMoveItemIntoTrashFolder");
			}

			if (FoldersUtils.isReadOnlyFolder(target))
			{
				framework.createServiceException(-19,
					"csFldReadOnlyFolder", new String[]{target.m_displayName});
			}

			List<String> itemIdentifiersList = FoldersUtils.getItemIdentifiersList(binder);

			/* Initialize the result sets to hold lists of items and folders moved. */
			DataResultSet folderList = new DataResultSet();
			DataResultSet itemList = new DataResultSet();
			for (int itemNo = 0; itemNo < itemIdentifiersList.size(); itemNo++)
			{
				String sourceID = itemIdentifiersList.get(itemNo);

				/* Retrieve the source item. */
				int flags = 1;
				// SourceID names the item being moved and is removed in the finally block.
				m_binder.putLocal("SourceID", sourceID);

				FolderItem source = framework.retrieveItemFromIdentifier(sourceID, flags);
				if (source == null)
				{
					String msg = LocaleUtils.encodeMessage("csFldDoesNotExist", null, sourceID);
					m_service.createServiceException(null, msg);
				}

				if (FoldersUtils.isReadOnlyFolder(source))
				{
					framework.createServiceException(-19,
							"csFldReadOnlyFolder", new String[]{source.m_displayName});
				}

				// The conflict flags are folded in before the parent lookup and the move, and both
				// receive them.
				flags = FoldersUtils.appendConflictResolutionFlags(m_binder, flags, "ResolveDuplicates");

				/* Do not allow moving items out of read-only folders. */
				FolderItem parent = source.getParent(flags);
				if (FoldersUtils.isReadOnlyFolder(parent))
				{
					framework.createServiceException(-19,
							"csFldReadOnlyFolder", new String[]{parent.m_displayName});

				}

				/* Move the item. */
				framework.move(source, target, flags, 0);

				/* Add the result set returned back from framework to the list of items that
					have been successfully moved. */
				DataResultSet infoSet = (DataResultSet)m_service.getCachedObject("sourceResultSet");
				if (infoSet != null)
				{
					/* Point fParentGUID at the target folder. */
					int index = infoSet.getFieldInfoIndex("fParentGUID");
					if (index >= 0)
					{
						infoSet.setCurrentValue(index, target.m_id);
					}

					// Items with m_type 1 go to FoldersMoved and all others to ItemsMoved.
					// mergeFields first adds any new columns so that appendCompatibleRows can copy
					// the row.
					if (source.m_type == 1)
					{
						folderList.mergeFields(infoSet);
						folderList.appendCompatibleRows(infoSet);
					}
					else
					{
						itemList.mergeFields(infoSet);
						itemList.appendCompatibleRows(infoSet);
					}
				}
			}

			m_binder.addResultSet("FoldersMoved", folderList);
			m_binder.addResultSet("ItemsMoved", itemList);

			if (target.m_id.startsWith("FLD_TRASH:"))
			{
				m_binder.putLocal("destinationIsTrash", "1");
			}

			constructOperationCompleteDialog();
		}
		finally
		{
			FoldersUtils.completeOperation(m_binder, m_service);
			m_binder.removeLocal("SourceID");

			ResultSet taskList = m_binder.getResultSet("TaskList");
			if (taskList != null)
			{
				// findValue returns null when no row has taskWasSuccessful 0, so rows 1, 1 and 0
				// give StatusCode -1 and rows 1 and 1 give 0.
				boolean atLeastOneFailure = ResultSetUtils.findValue(taskList, "taskWasSuccessful", "0", "taskWasSuccessful") != null;
				m_binder.putLocal("StatusCode", "" + ((atLeastOneFailure) ? -1 : 0));
			}
		}
	}

    /*
     * Implements folder service actions on the request binder: deleting, unfiling, copying and sharing
     * items, and preparing or saving folder metadata rules. Each action gets the request's BaseFolders
     * object from the service, turns the item identifiers in the binder into FolderItem objects, and
     * hands each one to that framework for the work. The delete and copy actions wrap their work in
     * FoldersUtils.initiateOperation and completeOperation. In a finally block they turn the TaskList
     * result set into a StatusCode of -1 when any task failed, or 0 otherwise. unfileItems sets
     * isUnfile and PermanentDelete and then reuses deleteItems. The two metadata-rule preparations
     * share prepareEditMetadataRulesOrMetadataRulesForm, which puts FolderExtendedMeta in the binder
     * for them to read.
     */

    /**
     * Works through request state inherited from ServiceHandler: m_binder carries inputs and outputs,
     * m_service supplies user data and raises errors, and m_workspace runs the queries.
     */
	/**
	 * Deletes the items listed in the request, either by moving them to the trash
	 * or by deleting them permanently. When a dRevLabel is given for a file, only
	 * that revision is handled. Optional flags read here: isMoveToTrash,
	 * PermanentDelete, isExpire, isCheckin, isUnfile and isEmptyTrashWithNoItems.
	 */
	@IdcServiceAction
	public void deleteItems()
			throws DataException, ServiceException {
		// If the trash is disabled, drop the PermanentDelete flag.
		boolean isTrashEnabled = SharedObjects.getEnvValueAsBoolean("EnableFoldersTrash", true);
		if (!isTrashEnabled) {
			m_binder.removeLocal("PermanentDelete");
		}
		
		// The finally block runs completeOperation and sets StatusCode even when an item throws,
		// so a failure part-way still reports the tasks recorded so far.
		try {
			FoldersUtils.initiateOperation(m_binder, m_service);
			DataBinder binder = m_binder;
			BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
			// These locals are set before any item is retrieved, so they are in place for every
			// framework call in the loop below.
			binder.putLocal("action", "delete");
			binder.putLocal("computePermissions", "1");

			// Checking for existence of Trash (Start)
			String userName = m_service.getUserData().m_name;
			// Only a user named sysadmin, in any case, gets the trash check. The check passes the
			// trash folder ID as fFolderGUID, and that local stays in the binder afterward.
			if (userName.equalsIgnoreCase("sysadmin")) {
				boolean isExpire = DataBinderUtils.getBoolean(m_binder, "isExpire", false);
				boolean isMoveToTrash = DataBinderUtils.getBoolean(m_binder, "isMoveToTrash", false);
				boolean isPermanentDelete = DataBinderUtils.getBoolean(m_binder, "PermanentDelete", false);

				String trashFldId = TrashFolderUtils.getTrashFolderID(userName);
				binder.putLocal("fFolderGUID", trashFldId);

				ResultSet rset = m_workspace.createResultSet("QfldFolderById", binder);

				// If Trash doesn't exist, deleting items will throw error for sysadmin only, but not for other users
				if ((rset.isEmpty() || isExpire) && isTrashEnabled && isMoveToTrash && (!isPermanentDelete)) {
					// The error is raised when the trash query returns no row or isExpire is set,
					// but only if trash is enabled and a move to trash was asked for without
					// PermanentDelete. Example: isMoveToTrash=1, PermanentDelete=0, a trash row
					// present and isExpire=0 gives no error.
					framework.createServiceException(-16, "csFldTrashDoesNotExist", new String[] {
							userName });
				}
			}
			// Checking for existence of Trash (End)

			boolean shouldExpireDocument = (m_binder.getLocal("isUnfile") == null || (!m_binder.getLocal("isUnfile")
					.equals("1")));

			// With isEmptyTrashWithNoItems set, no item is processed, but the operation-complete
			// dialog is still built below.
			boolean isEmptyTrashWithNoItems = DataBinderUtils.getBoolean(m_binder, "isEmptyTrashWithNoItems", false);
			if (isEmptyTrashWithNoItems) {
				Report.trace("frameworkfolders", "Trash is empty.", null);
			}
			else {

				boolean isMoveToTrash = DataBinderUtils.getBoolean(m_binder, "isMoveToTrash", false);
				boolean isPermanentDelete = DataBinderUtils.getBoolean(m_binder, "PermanentDelete", false);

				// Trash moves are turned off when BaseFolders reports trash disabled or
				// PermanentDelete is set, so each item then goes to framework.delete instead.
				if (BaseFolders.m_isTrashEnabled == false || isPermanentDelete) {
					isMoveToTrash = false;
				}

				// Items are handled one at a time in list order with no catch, so an exception
				// from one item ends the loop and leaves the earlier items already moved or
				// deleted.
				List<String> itemIdentifiersList = FoldersUtils.getItemIdentifiersList(binder);
				for (int itemNo = 0; itemNo < itemIdentifiersList.size(); itemNo++) {
					try {
						FolderItem item;
						// Get dRevLabel in case it's a revDelete request
						String dRevLabel = m_binder.getLocal("dRevLabel");
						// dRevLabel is read from the request binder and then removed from the
						// framework's binder for each item; it is put back there only at the end
						// of the revision branch.
						framework.m_binder.removeLocal("dRevLabel");

						// Retrieval and delete flags for the item
						int flags = 0x40100 | (shouldExpireDocument ? 33554432
								: 0) | 1;

						// Actual delete operation
						String itemID = itemIdentifiersList.get(itemNo);

						// ItemID names the identifier being processed; it is replaced on each pass
						// and removed in the outer finally.
						m_binder.putLocal("ItemID", itemID);

						// The flags OR together two constant bit sets and add 33554432 only when
						// shouldExpireDocument is true, which holds unless isUnfile is exactly
						// "1". The same value is reused for the parent lookup, the permission
						// check and the delete.
						item = framework.retrieveItemFromIdentifier(itemID, flags);

						// A read-only folder is refused unless it is in the trash, so an item
						// already in the trash is not blocked by this check.
						if (FoldersUtils.isReadOnlyFolder(item) && !TrashFolderUtils.isInTrash(item)) {
							framework.createServiceException(-19, "csFldReadOnlyFolder",
									new String[] { item.m_displayName });
						}

						if (item != null) {
							// The parent gets the same check, so an item inside a read-only folder
							// outside the trash is refused too.
							FolderItem parent = item.getParent(flags);
							if (FoldersUtils.isReadOnlyFolder(parent) && !TrashFolderUtils.isInTrash(parent)) {
								framework.createServiceException(-19, "csFldReadOnlyFolder",
										new String[] { parent.m_displayName });
							}
						}

						// isRevPermanentDel records that DELETE_REV ran for this item, which skips
						// the trash move or delete of the whole item below.
						boolean isRevPermanentDel = false;

						// We delete the revision and not the file itself
						if (item != null && item.m_isLeaf && dRevLabel != null && dRevLabel.isEmpty() == false) {
							// Prepare a dummy service to delete the revision
							Service dummyService = FoldersServiceUtils.createDummyService(null, m_workspace);
							DataBinder tempBinder = dummyService.getBinder();
							// The revision is looked up through QdocRev by the item's dDocName and
							// the requested dRevLabel, using the temporary binder so the request
							// binder is not changed.
							tempBinder.putLocal("dDocName", item.getFieldValue("dDocName"));
							tempBinder.putLocal("dRevLabel", dRevLabel);
							tempBinder.putLocal("dUser", m_service.getUserData().m_name);
							ResultSet revResultSet = m_workspace.createResultSet("QdocRev", tempBinder);

							// When no revision matches, the error names the item's ID.
							if (revResultSet.isEmpty()) {
								framework.createServiceException("csFldRevisionDoesNotExist",
										new String[] { item.m_id });
							}

							// redirectDID and dDocName from the revision row go into the
							// framework's binder before any deletion, so they are set even when
							// the revision is kept.
							String dID = revResultSet.getStringValueByName("dID");
							framework.m_binder.putLocal("redirectDID", dID);
							framework.m_binder.putLocal("dDocName", revResultSet.getStringValueByName("dDocName"));

							boolean isCheckin = DataBinderUtils.getLocalBoolean(m_binder, "isCheckin", false);

							// The revision is deleted permanently if it is expired, or if it is
							// in a workflow and this is not a checkin.
							if ("EXPIRED".equalsIgnoreCase(revResultSet.getStringValueByName("dStatus"))
									|| (!("").equalsIgnoreCase(revResultSet.getStringValueByName("dWorkflowState")) && !isCheckin)) {
								// dID reaches DELETE_REV through the temporary binder; after the
								// call, redirectDID is refreshed from that binder's dID.
								tempBinder.putLocal("dID", dID);
								try {
									isRevPermanentDel = true;
									dummyService.executeServiceSimple("DELETE_REV");
									framework.m_binder.putLocal("redirectDID", tempBinder.getLocal("dID"));
								} catch (ServiceException srvEx) {
									// Running out of revisions is not treated as an error.
									String errMsg = srvEx.getMessage();
									// The message text is searched for csNoRevisions or
									// csAllRevisionsDeleted. On a match redirectDID is blanked;
									// any other failure is raised again with the same message.
									if ((errMsg.indexOf("csNoRevisions") > 0) || (errMsg.indexOf("csAllRevisionsDeleted") > 0)) {
										framework.m_binder.putLocal("redirectDID", "");
									} else
										framework.createServiceException(errMsg);
								}
							}
							// dRevLabel is put back in the framework's binder whether or not
							// DELETE_REV ran.
							framework.m_binder.putLocal("dRevLabel", dRevLabel);
						}

						// Reached both for whole items and for revision requests that did not
						// delete permanently, so a kept revision still leads to its file being
						// moved to the trash or deleted.
						if (item != null && !isRevPermanentDel) {
							String fIsInTrash = "false";
							if (item != null) {
								fIsInTrash = item.getFieldValue("fIsInTrash");
							}

							// fIsInTrash is read as a boolean with false as the default, so a
							// missing value counts as not in the trash.
							boolean isInTrash = StringUtils.convertToBool(fIsInTrash, false);
							// An item already in the trash is never moved again. With
							// isMoveToTrash set it is skipped, and only with isMoveToTrash cleared
							// does it go to framework.delete.
							if (isMoveToTrash && isInTrash == false) {
								/* When setting is on and item is not in trash */

								flags = FoldersUtils.appendConflictResolutionFlags(m_binder, flags, "ResolveDuplicates");

								// Permission is checked with the flags after ResolveDuplicates has
								// been added, and move receives those same flags.
								boolean hasDeletePermission = item.hasDeletePermissions(flags);

								if (hasDeletePermission) {
									// The trash folder is fetched for each moved item. Without
									// permission, the error wording is picked by m_isLeaf: one
									// message for files, another for folders.
									FolderItem targetFolder = TrashFolderUtils.getTrashFolder(framework);
									framework.move(item, targetFolder, flags, 0);
								} else {
									if (item.m_isLeaf) {
										framework.createServiceException(-20, "csFldNoPermissionToFileOperation",
												new String[] { "delete", item.m_displayName });
									} else {
										framework.createServiceException(-20, "csFldNoPermissionToOperation",
												new String[] { "delete", item.m_displayName });
									}
								}
							}

							else if (isMoveToTrash == false && item != null) {
								/* when setting is off i.e. delete items permanently */
								framework.delete(item, flags);
							}
						}

					} finally {
						// Clear the per-item flags
						m_binder.removeLocal("isExpired");
						m_binder.removeLocal("isShortcutInTrash");
					}
				}
			}

			// The dialog is built only when every item finished without an exception.
			constructOperationCompleteDialog();
		}

		finally {
			// ItemID is removed before completeOperation so the last processed identifier does not
			// stay in the binder.
			m_binder.removeLocal("ItemID");
			FoldersUtils.completeOperation(m_binder, m_service);
			ResultSet taskList = m_binder.getResultSet("TaskList");
			if (taskList != null) {
				// A task counts as failed when its taskWasSuccessful is "0". Any such row makes
				// StatusCode -1, otherwise it is 0; with three tasks and one failure the result is
				// -1. Without a TaskList, no StatusCode is set here.
				boolean atLeastOneFailure = ResultSetUtils.findValue(taskList, "taskWasSuccessful", "0", "taskWasSuccessful") != null;
				Report.trace("frameworkfolders", "Move completed with at least one failure? " + atLeastOneFailure, null);
				m_binder.putLocal("StatusCode", "" + (atLeastOneFailure ? -1 : 0));
			}
		}
	}

	/**
	 * This action edits the sharing rights for the listed items. When users is
	 * given, accessRights is required and must be one of R, RW or RWD.
	 */
	@IdcServiceAction
	public void editShare()
			throws DataException, ServiceException {
		try {
			// QFSkipChildrenRetrieval is set before any item is retrieved and is not removed
			// afterward.
			m_binder.putLocal("QFSkipChildrenRetrieval", "1");
			DataBinder binder = m_binder;
			BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

			String users = binder.get("users");
			String accessRights = null;
			// accessRights is read and checked only when users is non-empty; otherwise null is
			// passed to editShare for every item. Example: users set with accessRights "RW"
			// passes, while "W" or an empty value raises csFldInvalidAccessRights.
			if ((users != null) && (users.length() > 0)) {
				accessRights = binder.get("accessRights");
				if ((accessRights == null) || (accessRights.length() == 0)
						|| (!accessRights.equals("R") && !accessRights.equals("RW") && !accessRights.equals("RWD"))) {
					String msg = LocaleUtils.encodeMessage("csFldInvalidAccessRights", null);
					framework.m_service.createServiceException(null, msg);
				}
			}

			int flags = 256;
			flags = FoldersUtils.appendConflictResolutionFlags(m_binder, flags, "ResolveDuplicates");

			List<FolderItem> folderItemsList = new ArrayList<FolderItem>();
			List<String> itemIdentifiersList = FoldersUtils.getItemIdentifiersList(binder);
			// Each item is retrieved, shared and collected in list order. postEditShare runs only
			// if every item was shared without an exception.
			for (int itemNo = 0; itemNo < itemIdentifiersList.size(); itemNo++) {
				String itemID = itemIdentifiersList.get(itemNo);
				FolderItem item = framework.retrieveItemFromIdentifier(itemID, flags);

				framework.editShare(item, users, accessRights, flags);
				folderItemsList.add(item);
			}
			postEditShare(framework, folderItemsList);
		} finally {
			// This action has no initiate and complete pair, but it sets StatusCode from TaskList
			// the same way as deleteItems.
			ResultSet taskList = m_binder.getResultSet("TaskList");
			if (taskList != null) {
				boolean atLeastOneFailure = ResultSetUtils.findValue(taskList, "taskWasSuccessful", "0", "taskWasSuccessful") != null;
				m_binder.putLocal("StatusCode", "" + (atLeastOneFailure ? -1 : 0));
			}
		}
	}

	/**
	 * Adds the FolderInfo and FileInfo result sets for the shared items.
	 * 
	 * @param framework
	 *            BaseFolders object
	 * @param folderItemsList
	 *            List of FolderItems whose sharing rights has been changed
	 * @throws DataException
	 */
	public void postEditShare(BaseFolders framework, List<FolderItem> folderItemsList)
			throws DataException {
		// Rows are sorted by m_isLeaf: file rows merge into fileInfo with fFileGUID as the named
		// field, and folder rows merge into folderInfo with fFolderGUID.
		DataResultSet folderInfo = new DataResultSet();
		DataResultSet fileInfo = new DataResultSet();
		for (int itemNo = 0; itemNo < folderItemsList.size(); itemNo++) {
			FolderItem item = folderItemsList.get(itemNo);
			if (item.m_isLeaf) {
				fileInfo.mergeWithFlags("fFileGUID", item.constructResultSet(), 16, 0);
			} else {
				folderInfo.mergeWithFlags("fFolderGUID", item.constructResultSet(), 16, 0);
			}
		}
		// Empty sets are not added, so a request that shares only files returns no FolderInfo, and
		// the reverse.
		if (!folderInfo.isEmpty()) {
			m_binder.addResultSet("FolderInfo", folderInfo);
		}
		if (!fileInfo.isEmpty()) {
			m_binder.addResultSet("FileInfo", fileInfo);
		}
	}

	/**
	 * This action copies the listed items into the destination folder. The
	 * destination is required and must not be a read-only folder.
	 */
	@IdcServiceAction
	public void copyItems()
			throws DataException, ServiceException {
		try {
			FoldersUtils.initiateOperation(m_binder, m_service);
			DataBinder binder = m_binder;
			BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

			binder.putLocal("action", "copy");
			binder.putLocal("computePermissions", "1");

			/*
			 * We should make sure that user has requested for a destination folder
			 */
			String destination = FoldersUtils.getDestinationLocationIdentifier(binder);
			// A missing or empty destination is refused before any item is retrieved.
			if ((destination == null) || (destination.length() == 0)) {
				String msg = LocaleUtils.encodeMessage("wwFldPleaseSpecifyDestination", null);
				framework.m_service.createServiceException(null, msg);
			}

			// The destination is retrieved with its own flag value; a null result means it does
			// not exist.
			FolderItem target = framework.retrieveItemFromIdentifier(destination, 65536);
			if (target == null) {
				String msg = LocaleUtils.encodeMessage("csFldDoesNotExist", null, destination);
				m_service.createServiceException(null, msg);
			}
			if (FoldersUtils.isReadOnlyFolder(target)) {
				framework.createServiceException(-19, "csFldReadOnlyFolder",
						new String[] { target.m_displayName });
			}

			List<String> itemIdentifiersList = FoldersUtils.getItemIdentifiersList(binder);
			for (int itemNo = 0; itemNo < itemIdentifiersList.size(); itemNo++) {
				String sourceID = itemIdentifiersList.get(itemNo);

				// flags is reset to 256 for each source, so the ResolveDuplicates bits added for
				// one item never carry into the next retrieval.
				int flags = 256;
				FolderItem source = framework.retrieveItemFromIdentifier(sourceID, flags);
				// Copy operation
				flags = FoldersUtils.appendConflictResolutionFlags(m_binder, flags, "ResolveDuplicates");
				// Every source is copied into the same target in list order; an exception stops
				// the remaining copies.
				framework.copy(source, target, flags, 0);
			}
			constructOperationCompleteDialog();
		} finally {
			FoldersUtils.completeOperation(m_binder, m_service);
			ResultSet taskList = m_binder.getResultSet("TaskList");
			if (taskList != null) {
				// The row count decides the status message. With more than one task row, any
				// failure gives the generic check-the-task-list message; a single failed task
				// reports its own message. Example: two rows with one failure gives the generic
				// message.
				int numTaskListRows = ((DataResultSet) taskList).getNumRows();
				boolean atLeastOneFailure = false;
				taskList.first();
				while (taskList.isRowPresent()) {
					boolean wasSuccessful = "1".equals(taskList.getStringValueByName("taskWasSuccessful"));
					if (!wasSuccessful) {
						if (atLeastOneFailure || numTaskListRows > 1) {
							String statusMessage = LocaleUtils.encodeMessage("csCheckDetailsInTaskList", null);
							statusMessage = LocaleUtils.encodeMessage("csFldUnableToCopyItems", statusMessage);
							m_binder.putLocal("StatusMessage", statusMessage);
							m_binder.putLocal(
									"StatusMessageKey",
									"!csFldUnableToCopyItems!csCheckDetailsInTaskList");
						} else /*
								 * Only one task failed, so report its own message
								 */
						{
							String taskMessage = taskList.getStringValueByName("taskMessage");
							// The key joins the copy-failure key with the task's own message text.
							m_binder.putLocal("StatusMessageKey", "!csFldUnableToCopyItems" + taskMessage);
							// Rebuild the encoded message from the tokenized task message
							String[] taskMessageArray = taskMessage.split("!");
							String statusMessage = null;
							for (int i = taskMessageArray.length; i > 0; i--) {
								statusMessage = LocaleUtils.encodeMessage(taskMessageArray[i - 1], statusMessage);
							}
							statusMessage = LocaleUtils.encodeMessage("csFldUnableToCopyItems", statusMessage);
							m_binder.putLocal("StatusMessage", statusMessage);
						}
						atLeastOneFailure = true;
					}
					taskList.next();
				}
				// StatusCode is -1 if any row failed, else 0.
				m_binder.putLocal("StatusCode", "" + (atLeastOneFailure ? -1 : 0));
			}
		}
	}

	/**
	 * Removes the listed items from their folders by deleting them permanently
	 * without expiring the documents.
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	@IdcServiceAction
	public void unfileItems()
			throws DataException, ServiceException {
		try {
			// At least one of item, items or item1 must be present; otherwise the error is raised
			// with code -97 before any operation starts.
			if (m_binder.getLocal("item") == null && m_binder.getLocal("items") == null
					&& m_binder.getLocal("item1") == null) {
				String msg = LocaleUtils.encodeMessage("csRequiredFieldMissing2", null, "item, item1 or items");
				m_service.createServiceExceptionEx(null, msg, -97);
			}

			// deleteItems makes its own initiateOperation and completeOperation calls, nested
			// inside this pair.
			FoldersUtils.initiateOperation(m_binder, m_service);
			m_binder.putLocal("isUnfile", "1");
			// isUnfile keeps the expire bit out of each item's flags, and PermanentDelete turns
			// off the trash move, so the items go to framework.delete. Both locals remain in the
			// binder after deleteItems returns.
			m_binder.putLocal("PermanentDelete", "1");
			deleteItems();
		} finally {
			FoldersUtils.completeOperation(m_binder, m_service);
		}
	}

	/**
	 * Builds the operation complete dialog when constructDialog is set.
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void constructOperationCompleteDialog()
			throws DataException, ServiceException {
		// constructDialog is read from local data only and defaults to false.
		boolean constructDialog = DataBinderUtils.getLocalBoolean(m_binder, "constructDialog", false);
		if (constructDialog) {
			constructStandardDialog("fld_operation_complete_dialog");
		}
	}

	/**
	 * This action retrieves information about metadata rules for the current
	 * folder, for display in the edit form.
	 */
	@IdcServiceAction
	public void prepareEditMetadataRulesForm()
			throws ServiceException, DataException {
		// The shared checks run first. They fail when there is no current folder or no edit
		// permission, and they leave FolderExtendedMeta in the binder.
		prepareEditMetadataRulesOrMetadataRulesForm();

		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		m_binder.addResultSet("FolderInfo", baseFolders.m_currentItem.constructResultSet());

		String folderPath = baseFolders.m_currentItem.getPath();
		m_binder.putLocal("folderPath", folderPath);

		String folderPathLoc = baseFolders.m_currentItem.getPathLocalized();
		m_binder.putLocal("folderPathLocalized", folderPathLoc);

		// triggerValue stays null unless dpTriggerValue is given or isDpGlobalOnly turns it into
		// an empty string. Any non-null value stops the copying of folder defaults below.
		String triggerValue = m_binder.getLocal("dpTriggerValue");
		if (triggerValue == null) {
			boolean isGlobalOnly = DataBinderUtils.getLocalBoolean(m_binder, "isDpGlobalOnly", false);
			if (isGlobalOnly) {
				triggerValue = "";
			}
		}
		DataResultSet rset = (DataResultSet) m_binder.getResultSet("FolderExtendedMeta");
		// FolderExtendedMeta is removed, so the form never returns it. Its current row supplies
		// defaults only for fields the request did not already set in local data.
		m_binder.removeResultSet("FolderExtendedMeta");
		if (rset != null && rset.isRowPresent() && triggerValue == null) {
			// Dates are formatted with the binder's locale format before the values are read as
			// strings.
			rset.setDateFormat(m_binder.m_localeDateFormat);
			for (int i = 0; i < rset.getNumFields(); ++i) {
				String fieldName = rset.getFieldName(i);
				if (m_binder.getLocal(fieldName) == null) {
					m_binder.putLocal(fieldName, rset.getStringValue(i));
				}
			}
		}
		// Without a configured trigger field, the method ends here and adds no profile data.
		String triggerField = DocProfileManager.getTriggerField();
		if (triggerField == null || triggerField.length() <= 0) {
			return;
		}
		m_binder.putLocal("dpTriggerField", triggerField);
		// triggerValue is read again, from dpTriggerValue first and then from the trigger field's
		// own local, so the empty string from isDpGlobalOnly does not carry past this point.
		triggerValue = m_binder.getLocal("dpTriggerValue");
		if (triggerValue == null) {
			triggerValue = m_binder.getLocal(triggerField);
		}
		if (triggerValue == null || triggerValue.length() <= 0) {
			return;
		}
		// The value is stored under both names so templates can read either one.
		m_binder.putLocal("dpTriggerValue", triggerValue);
		m_binder.putLocal(triggerField, triggerValue);

		// get the display label
		ProfileStorage storage = DocProfileManager.getProfileStorage("DocumentProfiles");
		// Each entry pairs a trigger value at index 0 with the key passed to getData at index 1.
		// The first match supplies dpDisplayLabel and ends the search; with no match, no label is
		// set.
		Vector<String[]> list = storage.getTriggerMapList(m_service);
		for (String[] arr : list) {
			if (arr[0].equals(triggerValue)) {
				DocProfileData data = storage.getData(arr[1], m_service);
				m_binder.putLocal("dpDisplayLabel", data.getValue("dpDisplayLabel"));
				break;
			}
		}
	}

	/**
	 * This action is used to retrieve information about metadata rules for the
	 * current folder and to mark the selected rule of each field.
	 */
	@IdcServiceAction
	public void prepareEditMetadataRules()
			throws ServiceException, DataException {
		prepareEditMetadataRulesOrMetadataRulesForm();

		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

		FolderItem folder = baseFolders.m_currentItem;
		// Besides the system-folder check in the shared method, this action also refuses any
		// folder that FoldersUtils.isReadOnlyFolder reports as read-only.
		if (FoldersUtils.isReadOnlyFolder(folder)) {
			baseFolders.createServiceException(-19, "csFldReadOnlyFolder",
					new String[] { folder.m_displayName });
		}

		DataResultSet folderMeta = (DataResultSet) m_binder.getResultSet("FolderExtendedMeta");
		int numFields = folderMeta.getNumFields();
		// Column 0 is skipped. For each other column, the request's fieldName:metadataRule value
		// names a flag set to 1; for example, rule "x" on field F sets F:x to 1.
		for (int i = 1; i < numFields; i++) {
			String fieldName = folderMeta.getFieldName(i);

			String rule = m_binder.getLocal(fieldName + ":metadataRule");
			m_binder.putLocal(fieldName + ':' + rule, "1");
		}

		String triggerField = DocProfileManager.getTriggerField();
		String triggerValue = m_binder.getLocal(triggerField);
		// The trigger field is marked as default only when the request gives it a non-empty value.
		if (triggerValue != null && triggerValue.length() > 0) {
			m_binder.putLocal(triggerField + ":isDefault", "1");
		}
		m_binder.putLocal("dRevLabel", "1");
	}

	/**
	 * Checks the current folder and adds its flattened metadata defaults as the
	 * FolderExtendedMeta result set.
	 * 
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void prepareEditMetadataRulesOrMetadataRulesForm()
			throws ServiceException, DataException {
		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

		FolderItem folder = baseFolders.m_currentItem;
		// The current folder must exist; this error is raised before the folder's ID or name is
		// read.
		if (folder == null) {
			baseFolders.createServiceException(-16, "csRequiredFieldMissing2", new String[] { "folder Identifier" });
		}
		// The read-only system-folder check depends on both the folder ID and the current user's
		// name.
		if (FoldersUtils.isReadOnlySystemFolder(folder.m_id, m_service.getUserData().m_name)) {
			baseFolders.createServiceException("csFldReadOnlyFolder",
					new String[] { folder.m_displayName });
		}

		// fFolderGUID is set to the folder's ID for later steps of the request.
		m_binder.putLocal("fFolderGUID", folder.m_id);

		boolean hasPermission = folder.hasEditPermissions(0);
		if (hasPermission == false) {
			String msg = LocaleUtils.encodeMessage("csFldNoAccessToEditFolder", null);
			m_service.createServiceException(null, msg);
		}

		// The folder's metadata defaults are flattened on fFolderGUID before being added. Both
		// prepare actions read that result field by field.
		DataResultSet folderMetadataResultSet = folder.getMetadataDefaultsAsResultset();
		folderMetadataResultSet = FoldersMetadataUtils.flattenResultset(folderMetadataResultSet, "fFolderGUID");
		m_binder.addResultSet("FolderExtendedMeta", folderMetadataResultSet);
	}

	/**
	 * This action is used to get metadata rules associated with the target item,
	 * or with the current item when there is no target.
	 */
	@IdcServiceAction
	public void getMetadataRules()
			throws ServiceException, DataException {
		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

		FolderItem item = null;
		// The target item is used over the current item when both exist; if the item is a file,
		// nothing is added.
		if (framework.m_target != null) {
			item = framework.m_target;
		} else {
			item = framework.m_currentItem;
		}

		if (item.m_isLeaf == false) {
			DataResultSet folderMetadataResultSet = item.getMetadataDefaultsAsResultset();
			folderMetadataResultSet = FoldersMetadataUtils.flattenResultset(folderMetadataResultSet, "fFolderGUID");
			m_binder.addResultSet("FolderExtendedMeta", folderMetadataResultSet);
		}
	}

	/**
	 * This action updates the metadata rules of the folder given by fFolderGUID.
	 * Built-in folders cannot be edited.
	 */
	@IdcServiceAction
	public void editMetadataRules()
			throws ServiceException, DataException {
		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

		String folderGUID = m_binder.getLocal("fFolderGUID");
		int flags = 65792;
		// The folder is looked up with "fFolderGUID:" prefixed to the GUID, and it becomes the
		// framework's current item before any check runs.
		FolderItem folder = framework.retrieveItemFromIdentifier("fFolderGUID:" + folderGUID, flags);
		framework.m_currentItem = folder;

		// The built-in check uses the request's GUID, not the retrieved item.
		if (FoldersUtils.isBuiltInFolder(folderGUID)) {
			framework.createServiceException("csFldReadOnlyFolder",
					new String[] { folder.m_displayName });
		}

		FoldersUtils.ignoreEsigFields(m_binder);
		String xEventTrigger = m_binder.getLocal("xEventTrigger");
		// xEventTrigger is dropped when an editor is available and reports EventNotifications as
		// not enabled; with no editor the value is kept.
		if (xEventTrigger != null) {
			ComponentListEditor editor = ComponentListManager.getEditor();
			if (editor != null && !editor.isComponentEnabled("EventNotifications")) {
				m_binder.removeLocal("xEventTrigger");
			}
		}

		// The update uses the same flags as the lookup.
		framework.updateMetadata(folder, flags);
	}

    /*
     * Implements Folders service actions that prepare and run metadata propagation from a folder to
     * its descendants, search folders or files through database queries, turn folder GUID values into
     * display paths, and set flags for the move or copy destination dialog. Every action first gets
     * the per-service BaseFolders framework object from FoldersServiceUtils. It then works on the
     * request's DataBinder, reading request values from LocalData and writing results and flags back
     * into it. Propagation either runs at once through propagateMetadata or is queued as an
     * FLD_PROPAGATE scheduled job. Several methods swap LocalData for a clone or a fresh Properties
     * object and restore it later, so values written in between are lost unless they are copied back
     * on purpose.
     */

    /**
     * Handles IDC service actions for the Folders component.
     */

    /**
     * The PreparePropagate IdcService handler.
     * <p>
     * Puts the current folder's GUID and a "FolderInfo" ResultSet into the binder
     * and checks that the user may edit the folder.
     *
     * @throws ServiceException if no current folder is available, or if the client
     *                          does not have permission to edit the current folder.
     * @throws DataException if a database error occurs
     */
    @IdcServiceAction
    public void preparePropagate()
        throws ServiceException, DataException
    {
        // All the work is shared with preparePropagateForm, which calls the same method first and
        // then adds the form fields.
        preparePropagateOrPropagateForm();
    }

    /**
     * FldPreparePropagateForm IdcService Handler.
     * <p>
     * Use FolderInfo DataResultSet from the BaseFolders Framework
     * object to prepare the results required for this proposed operation.
     * <p>
     * This result will ultimately be put into the m_binder's "LocalData"
     * so that dynamic controls can be used to fill profile data into the
     * controls in the gui.
     *
     * @throws ServiceException if client does not have permission to edit
     *                          current folder.
     * @throws DataException if a database error occurs.
     */
    @IdcServiceAction
    public void preparePropagateForm()
        throws ServiceException, DataException
    {
        /*
         * Read in all the values required by the below methods.
         */
        preparePropagateOrPropagateForm();

        /*
         * Get reference to the Folders Framework
         */
        BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

        /*
         * Add field "folderPath" to LocalData, this will be the
         * standard full-path of the current item, for display labeling purposes.
         */
        String folderPath = baseFolders.m_currentItem.getPath();
        m_binder.putLocal("folderPath", folderPath);

        /*
         * Add field "folderPathLocalized" to LocalData, this will be the
         * localized full-path of the current item, for display labeling purposes.
         */
        String folderPathLoc =  baseFolders.m_currentItem.getPathLocalized();
        m_binder.putLocal("folderPathLocalized", folderPathLoc);

        /*
         * Retrieve the metadata defaults from the Folder item
         */
        Map<String, String> folderMetadataDefaults = baseFolders.m_currentItem.getMetadataDefaults();
        // Values already in LocalData, such as ones posted with the request, take priority over
        // the folder's defaults; only keys that are missing get filled.
        for (String fieldName : folderMetadataDefaults.keySet())
        {
            /*
             * Put all field names from metadataDefaults into the
             * LocalData if they are not already set.
             */
            if (null == m_binder.getLocal(fieldName))
            {
                m_binder.putLocal(fieldName, folderMetadataDefaults.get(fieldName));
            }
        }

        /*
         * If the metadataDefaults attribute was not set, then fallback to populating
         * the in-viewing-context folder's metadata values for associated metadata
         * fields.
         */
        if (folderMetadataDefaults.isEmpty())
        {
            // Each FldSecurityFieldMapping row pairs a folder column (fFoldersColumn) with a real
            // metadata field (fRealColumn). The folder's value is read under the folder column and
            // written under the real field name. Unlike the defaults loop above, this overwrites
            // any value already present in LocalData.
            Table t = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
            int[] indices = TableUtils.getIndexList(t, new String[] { "fFoldersColumn", "fRealColumn" });
            for (int i = 0; i < t.getNumRows(); ++i)
            {
                String fieldName = t.getString(i, indices[1]);
                String defaultValue = baseFolders.m_currentItem.get(
                t.getString(i, indices[0]));
                // Folder columns with no value are skipped, so they never clear a field in
                // LocalData.
                if (defaultValue != null)
                {
                    m_binder.putLocal(fieldName, defaultValue);
                }
            }
        }
        
        /*
         * Get the current trigger field from DocProfileManager
         */
        String triggerField = DocProfileManager.getTriggerField();
        // dpTriggerField is only published when the returned trigger field name is non-empty.
        if (null != triggerField && triggerField.length() > 0)
        {
            m_binder.putLocal("dpTriggerField", triggerField);
        }

        /*
         * Get propagation related information
         * If total child files count is not provided, then we try to calculate it
         * by retrieving the children of the current folder.
         */
        int totalChildFilesCount = NumberUtils.parseInteger(
                                      m_binder.getLocal("totalChildFilesCount"),
                                      -1);
        // -1 marks an absent or non-numeric count. The children are only counted when no count was
        // supplied and the IsFldPropagate condition is true; otherwise the count stays as it was.
        if (totalChildFilesCount < 0 && m_service.isConditionVarTrue("IsFldPropagate"))
        {
            // The child retrieval reports its total through LocalData's TotalRows. Cloning first
            // lets everything the retrieval left in LocalData be dropped once that count has been
            // read.
            Properties origProps = (Properties)m_binder.getLocalData().clone();
            baseFolders.m_currentItem.retrieveChildren(0);
            //Get total count.
            totalChildFilesCount = NumberUtils.parseInteger(
                                          m_binder.getLocal("TotalRows"),
                                          -1);
            m_binder.setLocalData(origProps); //Restore the original local data.
            // Written after the restore, which would otherwise discard it; a missing or
            // non-numeric TotalRows is stored as -1.
            m_binder.putLocal("totalChildFilesCount", "" + totalChildFilesCount);
        }
        int fileCount = FolderItemFactoryUtils.getMaxFileCount(m_binder,m_service);
        // Example: with a maximum file count of 500 and 1200 children, MaxResultCount becomes 500;
        // with 300 children, nothing is set.
        if (fileCount < totalChildFilesCount)
        {
            m_binder.putLocal("MaxResultCount", "" + fileCount);
        }
    }
     /**
     * Used by Prepare/Propagate Handlers
     * <p>
     * Use FolderInfo DataResultSet from the BaseFolders Framework
     * object to prepare the results required for this proposed operation.
     * <p>
     * This result will ultimately be put into the m_binder's "LocalData"
     * so that dynamic controls can be used to fill profile data into the
     * controls in the gui.
     *
     * @throws ServiceException if client does not have permission to edit
     *                          current folder.
     * @throws DataException if a database error occurs.
     */
    public void preparePropagateOrPropagateForm()
        throws ServiceException, DataException
    {

        /*
         * Get reference to the Folders Framework
         */
        BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

        /*
         * The current item of the framework is the folder to propagate.
         */
        FolderItem folder = baseFolders.m_currentItem;
        if (folder == null)
        {
            baseFolders.createServiceException(
                                -16,
                                "csRequiredFieldMissing2",
                                new String[] {"folder Identifier"});
        }

        /*
         * Add a reference to the folder being propagated to the LocalData
         */
        m_binder.putLocal("fFolderGUID", folder.m_id);

        /*
         * Add a ResultSet containing the attributes of the target folder.
         */
        m_binder.addResultSet("FolderInfo", folder.constructResultSet());

        /*
         * Check to make sure that user has permissions to this folder.
         */
        boolean hasPermission = folder.hasEditPermissions(0);
        // The permission check runs after fFolderGUID and FolderInfo are added, so those binder
        // entries are already set when a permission exception is raised.
        if (!hasPermission)
        {
            // The message key is encoded with no parent message and handed to the service as the
            // error text.
            String msg = LocaleUtils.encodeMessage("csFldNoAccessToEditFolder", null);
            m_service.createServiceException(null, msg);
        }
    }

    /**
     * This is a service method that will decide whether to perform propagation as a job or as a service.
     * If $FldScheduleJobForPropagate is TRUE and this handler is not running as a scheduled job, a
     * propagation job is scheduled; otherwise the propagation is performed directly.
     * @throws ServiceException
     * @throws DataException
     */
    @IdcServiceAction
    public void submitOrPerformPropagationJob()
            throws ServiceException, DataException
    {
        // Defaults to false, so without this setting propagation always runs within the current
        // request.
        boolean fldScheduledJobForPropagate = SharedObjects.getEnvValueAsBoolean("FldScheduleJobForPropagate",false);

        if(!m_isScheduledJob && fldScheduledJobForPropagate){
            // The job is recorded under the requesting user's name in the Folders category, with
            // FLD_PROPAGATE as its command. addTask receives the whole binder, including the
            // request's field selections and flags.
            m_binder.putLocal("dSjInitUser", m_service.getUserData().m_name);
            m_binder.putLocal("dSjCategory", "Folders");
            m_binder.putLocal("dSjDescription", "Folders propagation job.");
            m_binder.putLocal("dSjQueueType", "S");
            m_binder.putLocal("dSjType", "I");
            m_binder.putLocal("sjCommand", "FLD_PROPAGATE");
            Workspace ws = m_service.getWorkspace();
            ScheduledJobManager.getStorage(ws).addTask(m_binder, ws, m_service);
        }else{
            // Reached when job scheduling is off, or when this handler is already running as the
            // scheduled job.
            propagateMetadata();
        }
    }

    /**
     * Propagates the selected metadata fields of the target folder (or the current
     * item if there is no target) to its children.
     * <p>
     * The LocalData values "inheritParams" will contain the field names of
     * all fields that will be inherited.
     *
     * @throws DataException if a database error occurs
     * @throws ServiceException if an invalid field was selected for propagation, or
     *                          if no field was selected to be inherited.
     */
    public void propagateMetadata()
        throws ServiceException, DataException
    {
        // The finally block below always calls completeOperation to pair with initiateOperation.
        // It also sets StatusCode from TaskList, even when a validation exception ends the method
        // early.
        Properties inputBinderProps = null;
        try {
            /* Signal the start of the operation */
            FoldersUtils.initiateOperation(m_binder, m_service);

            /*
             * Get reference to the Folders Framework
             */
            BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

            FolderItem parent = null;
            // The framework's target, when it is set, takes priority over its current item as the
            // folder whose values are pushed down.
            if (framework.m_target != null)
            {
                parent = framework.m_target;
            } else
            {
                parent = framework.m_currentItem;
            }
            /*
             * Items of query applications always force file inheritance.
             */
            String application = parent.getFieldValue("fApplication");
            // For example, an fApplication value starting with "query" sets isForceFileInherit to
            // "true". The getBoolean read further down then turns that into the string "true" in
            // the propagation data.
            if (application != null && application.startsWith("query"))
            {
                m_binder.putLocal("isForceFileInherit", "true");
            }
            /*
             * Get the flags as to which parts the framework needs
             * to execute for this operation
             */
            int propagateFlags = FoldersUtils.getPropagationFlags(m_binder);

            /*
             * Get the parameters that were sent from client for this proposed operation.
             */
            Properties dataToPropagate = new Properties();
            boolean isSelected = false;
            IdcStringBuilder inheritParams = new IdcStringBuilder();
            // Only names in BaseFolders.m_inheritFieldNames can be propagated. A field is chosen
            // by posting fieldName:isSelected as true, and its value is then read from the binder.
            for (String fieldName : BaseFolders.m_inheritFieldNames)
            {
                isSelected = DataBinderUtils.getLocalBoolean(m_binder,
                                                             fieldName + ":isSelected",
                                                             false);
                if (isSelected)
                {
                    /* Check for Invalid fields */
                    if ("xESigHasElectronicSignatures".equalsIgnoreCase(fieldName) ||
                        "xChecksum".equalsIgnoreCase(fieldName))
                    {
                        // xESigHasElectronicSignatures and xChecksum are rejected by name,
                        // ignoring case, even when the client selects them.
                        String msg = LocaleUtils.encodeMessage("csFldInvalidPropagationField",
                                                               null, fieldName);
                        m_service.createServiceException(null, msg);
                    }

                    String value = m_binder.get(fieldName);
                    dataToPropagate.put(fieldName, value);
                    // Example: selecting xComments and then xProject gives inheritParams
                    // "xComments,xProject", in the order of m_inheritFieldNames.
                    if (inheritParams.length() > 0)
                    {
                        inheritParams.append(",");
                    }
                    inheritParams.append(fieldName);
                }
            }

            // An empty list means no field was selected, and the framework raises the
            // please-select message.
            if (inheritParams.length() == 0)
            {
                framework.createServiceException(
                                       "wwFldPleaseSelectAFieldToPropagate");
            }

            // The request's own LocalData object is kept here so it can be reinstated after the
            // framework has run on a LocalData holding only the propagation values.
            inputBinderProps = m_binder.getLocalData();
            dataToPropagate.put("inheritParams", inheritParams.toString());
            // The boolean options are normalized to the strings "true" or "false", with false when
            // they are absent, so the framework always finds them set.
            dataToPropagate.put("isForceRecursive", String.valueOf(DataBinderUtils.getBoolean(m_binder,
                                                                                          "isForceRecursive",
                                                                                          false)));
            dataToPropagate.put("propagateToFoldersOnly", String.valueOf(DataBinderUtils.getBoolean(m_binder,
                                                                                          "propagateToFoldersOnly",
                                                                                          false)));
            dataToPropagate.put("isForceFileInherit", String.valueOf(DataBinderUtils.getBoolean(m_binder,
                                                                                          "isForceFileInherit",
                                                                                          false)));
            dataToPropagate.put("FldAllowPropagatingEmptyValue", String.valueOf(DataBinderUtils.getLocalBoolean(m_binder, "FldAllowPropagatingEmptyValue", false)));
            // IdcService is carried over explicitly because the replacement LocalData would
            // otherwise lack it.
            dataToPropagate.put("IdcService", m_binder.getLocal("IdcService"));
            // From here until the restore below, a LocalData lookup sees only the keys in
            // dataToPropagate plus whatever setFoldersSecurityMetaFromProps adds.
            m_binder.setLocalData(dataToPropagate);
            FoldersSecurityUtils.setFoldersSecurityMetaFromProps(m_binder, m_binder.m_localData);
            
            // A separate locale-equivalent binder carries the propagation values into the parent's
            // pushOverrideFieldValues.
            DataBinder pushBinder = m_binder.createLocaleEquivalentDataBinder();
            pushBinder.setLocalData(m_binder.getLocalData());

            // Called before framework.propagateMetadata, which receives this same parent object.
            parent.pushOverrideFieldValues(pushBinder);

            /*
             * Propagate.
             */
            framework.propagateMetadata(parent, propagateFlags);

            // Preserve the status message across restoring the input local data
            String msgKey = m_binder.getLocal("StatusMessageKey");
            String statusMsg = m_binder.getLocal("StatusMessage");
            // Restoring the request's LocalData would drop the status fields set during
            // propagation. They are therefore read beforehand and written back only when present.
            m_binder.setLocalData(inputBinderProps);
            if (msgKey != null) {
                m_binder.putLocal("StatusMessageKey", msgKey);
            }
            if (statusMsg != null) {
                m_binder.putLocal("StatusMessage", statusMsg);
            }
            /*
             * Upon Completion, construct the dialog text of the resultSet that this operation returned.
             */
            constructOperationCompleteDialog();
        } finally {
            // Put the request's local data back if the propagation did not return normally
            if (inputBinderProps != null && m_binder.getLocalData() != inputBinderProps)
            {
                m_binder.setLocalData(inputBinderProps);
            }
            /* Signal the completion of the operation */
            FoldersUtils.completeOperation(m_binder, m_service);
            //Set the StatusCode based on whether there is a failure in the tasks

            ResultSet taskList = m_binder.getResultSet("TaskList");
            // When there is no TaskList result set, StatusCode is left as it is.
            if (taskList!=null)
            {
                // StatusCode is -1 when any TaskList row has taskWasSuccessful equal to "0", and 0
                // otherwise. Example: rows 1, 0, 1 give -1, and rows 1, 1 give 0.
                boolean atLeastOneFailure = ResultSetUtils.findValue(taskList,"taskWasSuccessful","0","taskWasSuccessful")!=null;
                m_binder.putLocal("StatusCode", ""+(atLeastOneFailure?-1:0));
            }
        }
    }

    /**
     * For each LocalData key named in the current action's parameters that holds a
     * folder GUID, puts the localized path of that folder into LocalData at
     * the key with the suffix "_display".
     *
     * @throws ServiceException if a folder cannot be retrieved.
     * @throws DataException if a database error occurs.
     */
    @IdcServiceAction
    public void retrieveFolderGUIDDisplayValues()
        throws ServiceException, DataException
    {
        /*
         * Get reference to the Folders Framework
         */
        BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
        // The current action's parameter list names the LocalData keys to translate, so the keys
        // are set per action rather than fixed here.
        Vector<String> params = m_service.getCurrentAction().m_params;

        for (String key : params)
        {
            String folderGUID = m_binder.getLocal(key);
            // Absent or empty keys are skipped and get no _display entry.
            if (folderGUID != null && folderGUID.length() > 0)
            {
                int flags = 1280;
                // Lookups use the "fFolderGUID:" identifier form. Example: if key xFolder holds a
                // GUID, the folder's localized path is stored under xFolder_display.
                FolderItem item = baseFolders.retrieveItemFromIdentifier("fFolderGUID:" + folderGUID, flags);
                String path = item.getPathLocalized();
                m_binder.putLocal(key +"_display", path);
            }
        }
    }

    /**
     * This service collect all the parameters for the search page and Create the ResultSet and
     * put the resultSet in the binder for the client.
     * @throws ServiceException
     * @throws DataException
     */
    @IdcServiceAction
    public void getFolderSearchResults()
        throws ServiceException, DataException
    {
        /*
         * Get reference to the Folders Framework
         */
        BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

        //Parse the query
        String queryText = m_binder.getLocal("QueryText");
        // A missing QueryText counts as empty. This skips the format check, so a folder search is
        // built only from the exclusion clauses added below.
        if(queryText != null)
        {
            queryText = queryText.trim();
        } else
        {
            queryText = "";
        }

        /*
         * Check to see if queryText is in valid format else throw exception
         */
        if (!queryText.isEmpty() && !FoldersUtils.validateQueryTextFormat(queryText))
        {
            String msg = LocaleUtils.encodeMessage("csFldInvalidQueryText",
                    null, queryText);
            // Thrown directly with the encoded message, rather than built through the service or
            // framework.
            throw new ServiceException(msg);
        }

        /*
         * Call filter foldersQueryTextSecurityValidator to allow customized queryText
         * validation from components.
         */
        PluginFilters.filter("foldersQueryTextSecurityValidator",
                m_service.getWorkspace(), m_binder, m_service);

        /* Put the original QueryText to be used in constructing the queries */
        m_binder.putLocal("OriginalQueryText", queryText);
        // OriginalQueryText keeps the trimmed user text from before any of the clauses below are
        // appended.
        m_binder.putLocal("SearchEngineName", "DATABASE.METADATA.FOLDERS");
        String itemType = m_binder.getAllowMissing("itemType");
        if(itemType == null || itemType.length() == 0)
        {
            // With no itemType given, the search defaults to TYPES[1], which is the branch that
            // queries FldFolders.
            itemType = FolderItem.TYPES[1];
        }

        // These defaults stay when itemType matches neither branch: an empty sort field, construct
        // flag 0, and no dataSource set here.
        String defaultSortField = "";
        int constructFlag = 0;
        boolean isFoldersSearch = false;
        if(itemType.equalsIgnoreCase(FolderItem.TYPES[1]))
        {
            FoldersUtils.setFolderFieldTypes(framework, m_binder);
            // Reject System defined field fParentGUID unless used with <matches>
            // Filter the Users folder
            if (queryText.contains("fParentGUID") && !queryText.contains("fParentGUID <matches>"))
            {
                // fParentGUID may appear only in the form "fParentGUID <matches>"; any other use,
                // such as "fParentGUID <contains> x", is rejected as invalid query text.
                String msg = LocaleUtils.encodeMessage("csFldInvalidQueryText",
                                                               null, queryText);
                throw new ServiceException(msg);
            } else if (queryText.contains("fParentGUID <matches> `FLD_USERS`"))
            {
                UserData userData = framework.m_service.getUserData();
                String userName = userData.m_name;
                // Example: for user user1, the text gains " <AND> fFolderGUID <matches>
                // `FLD_USER:user1`".
                String folderGUID = "FLD_USER:" + userName;
                
                
                //Don't restrict for Admin when folder restrictions are disabled
                boolean disableFolderRedirect = SharedObjects.getEnvValueAsBoolean("DisableFolderRestrictions", false);
                boolean isAdmin = SecurityUtils.isUserOfRole(userData, "admin");
                // The per-user restriction is dropped only when DisableFolderRestrictions is true
                // and the user has the admin role; every other combination keeps it.
                if (!disableFolderRedirect || !isAdmin) {
                    queryText += " <AND> fFolderGUID <matches> `" + folderGUID + "`";
                }
            }
            m_binder.putLocal("dataSource", "FldFolders");
            defaultSortField = "fFolderName";
            constructFlag = 1024;
            isFoldersSearch = true;

            // Append fLibraryType != 2 and !=3 to the user entered query
            // if the configuration is set for not allowing application
            // and system libraries

            boolean allowApplicationLibraries = StringUtils.convertToBool( SharedObjects.getEnvValue("FldAllowApplicationLibrariesInSearch"), false);
            boolean allowSystemLibraries = StringUtils.convertToBool(SharedObjects.getEnvValue("FldAllowSystemLibrariesInSearch"), false);

            // Each exclusion is joined with " <AND> " only when text comes before it. Example: an
            // empty query with both settings false starts "<isch>fLibraryType;notEquals;`2`</isch>
            // <AND> <isch>fLibraryType;notEquals;`3`</isch>", and the trash clauses follow.
            if (!allowApplicationLibraries)
            {
                queryText += (queryText.length() == 0 ? "" : " <AND> ")
                    + "<isch>fLibraryType;notEquals;`2`</isch>";
            }

            if (!allowSystemLibraries)
            {
                queryText += (queryText.length() == 0 ? "" : " <AND> ")
                    +"<isch>fLibraryType;notEquals;`3`</isch>";
            }

            // Trash folder, the _REAL_ITEMS folder and items in trash are always excluded in the results.
            queryText += (queryText.length() == 0 ? "" : " <AND> ") + "<isch>fFolderName;notEquals;`Trash`</isch>";
            // The Trash clause above ensures the text is not empty, so these two clauses always
            // need the <AND> prefix.
            queryText += " <AND> <isch>fFolderName;notEquals;`_REAL_ITEMS`</isch>";
            queryText += " <AND> <isch>fIsInTrash;notEquals;`1`</isch>";
        }

        // TYPES[2] selects the FldFiles branch, which appends no library or trash exclusions of
        // its own.
        if(itemType.equalsIgnoreCase(FolderItem.TYPES[2]))
        {
            FoldersUtils.setFileFieldTypes(framework, m_binder);
            m_binder.putLocal("dataSource", "FldFiles");
            defaultSortField = "fFileName";
            constructFlag = 2048;
        }
        //Parse the query
        FoldersUtils.parseQuery(framework, queryText);
        //Change the search engine config to our configEngineName
        CommonSearchConfig csc =
            (CommonSearchConfig)m_service.getCachedObject("CommonSearchConfig");
        // The current engine name is saved so that the config switched to DATABASE.METADATA can be
        // put back after the results are built.
        String savedEngineName = csc.getCurrentEngineName();
        csc.setCurrentConfig("DATABASE.METADATA");
        SearchLoader.retrieveSearchDesign("DATABASE.METADATA");
        
        
        // Maps each real metadata column to its folders column, which is the reverse of how
        // preparePropagateForm reads the same table.
        Map fieldMapping = new HashMap();
        Table t = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
        int[] indices = TableUtils.getIndexList(t, new String[] {"fFoldersColumn","fRealColumn"});
        for (int i=0;i<t.getNumRows();++i)
        {
            fieldMapping.put( t.getString(i,indices[1]), t.getString(i, indices[0]));
        }
        
        // Map the real security columns to the folders columns while building the clause
        DocumentAccessSecurity das = 
            m_service.getSecurityImplementor().getDocumentAccessSecurity();
        // The folder-column map is set only for this one security clause call and cleared straight
        // afterwards, so later clause building on the same object uses the real column names.
        das.m_fieldNameMap = fieldMapping;
        //Get Security clause
        String secClause = das.determineDocumentWhereClause(m_service.getUserData(), m_service, m_binder, 1, false);
        das.m_fieldNameMap = null;

        // QueryText is read back from the binder rather than from the local queryText, so the
        // where clause uses whatever the binder holds after parseQuery.
        String queryText2 = m_binder.getLocal("QueryText");
        if (queryText2 == null)
        {
            queryText2 = "";
        }

        if (queryText2.length() > 0)
        {
            // Example: query A and security clause S give "(A) AND (S)". If only one is present,
            // it stands alone, the query in parentheses and the security clause without.
            queryText2 = "(" + queryText2 + ")";
        }
        IdcStringBuilder whereClause = new IdcStringBuilder(queryText2);
        if(secClause == null)
        {
            secClause = "";
        }
        if(whereClause.length() > 0 && secClause.length() > 0)
        {
            whereClause.append(" AND (" + secClause + ")");
        }else
        {
            whereClause.append(secClause);
        }

        /*
         * Set the filter for retrieving Favorites if the call is not
         * for fetching subscribers of a folder.
         */
        FolderItemFactoryUtils.setFoldersRetrieveFavoritesFilter( framework, 
                                                                  whereClause, 
                                                                  m_binder, 
                                                                  isFoldersSearch);
        FolderItemFactoryUtils.setFoldersRetrieveSubscriptionsFilter( framework, 
                                                                  whereClause, 
                                                                  m_binder, 
                                                                  isFoldersSearch);

        FolderItemFactoryUtils.excludeFavoriteLinksFilter( framework, 
                                                           whereClause, 
                                                           m_binder, 
                                                           isFoldersSearch, 
                                                           true);

        /*
         * Apply the expiredItemsFilter
         */
        FolderItemFactoryUtils.excludeDeletedExpiredItemsFilter( framework, 
                                                                 whereClause, 
                                                                 m_binder, 
                                                                 isFoldersSearch);
        // whereClause now holds the user query, the security clause and the favorites,
        // subscription, link and expired-item filters that the factory utilities appended.
        m_binder.putLocal("whereClause", whereClause.toString());
      //Get file(s) Total count
        String origDataSource = m_binder.getLocal("dataSource");

        // Get total row count if possible
        int totalCount = 0;
        // dataSource is null only when no branch above set it and the request did not supply it;
        // in that case no count is run and TotalCount is not set.
        if (null != origDataSource)
        {
            // The count runs against the dataSource name plus "Count" (for example
            // FldFoldersCount) from row 0 into SEARCH_COUNT. The clone and restore keep these
            // settings out of the main query.
            Properties origProps = (Properties)m_binder.getLocalData().clone();
            m_binder.putLocal("dataSource", origDataSource + "Count");
            m_binder.putLocal("startRow", "0");
            m_binder.putLocal("resultName", "SEARCH_COUNT");
            m_service.createResultSetSQL();
            ResultSet countRset = m_binder.getResultSet("SEARCH_COUNT");
            // A missing, empty or non-numeric count result leaves the total at 0.
            if (null != countRset && countRset.first())
            {
                totalCount = NumberUtils.parseInteger(countRset.getStringValueByName("COUNT"),
                                                      totalCount);
            }
            m_binder.setLocalData(origProps);

            // Store Count
            m_binder.putLocal("TotalCount", Integer.toString(totalCount));
            // TotalCount is stored after the restore so it survives, and SEARCH_COUNT is removed
            // so it is not returned with the search results.
            m_binder.removeResultSet("SEARCH_COUNT");
        }

        // Only plain column names and ASC/DESC may go into the order clause
        String sortField = m_binder.getAllowMissing("SortField");
        // The sort field goes straight into ORDER BY, so only letters, digits, underscore and dot
        // are accepted. Anything else, such as "fFolderName;x", falls back to the default for the
        // item type.
        if(sortField == null || sortField.length() ==0 || !sortField.matches("[A-Za-z0-9_.]+"))
        {
            sortField = defaultSortField;
        }

        String sortOrder = m_binder.getAllowMissing("SortOrder");
        if(sortOrder == null || sortOrder.length()==0
            || !(sortOrder.equalsIgnoreCase("Asc") || sortOrder.equalsIgnoreCase("Desc")))
        {
            // Any value other than asc or desc, in any letter case, becomes "Asc".
            sortOrder = "Asc";
        }
        // Example: SortField fFileName with SortOrder desc gives "ORDER BY fFileName DESC".
        String orderClause = "ORDER BY " + sortField + ' ' + sortOrder.toUpperCase();
        m_binder.putLocal("orderClause", orderClause);
        m_binder.putLocal("QuerySortOrder", sortOrder);
        m_binder.putLocal("QuerySortField", sortField);
        m_binder.putLocal("resultName", "SEARCH_RESULTS");

        // Determine if there are more results
        int startRow = NumberUtils.parseInteger(m_binder.getLocal("startRow"), 0);
        // Number of items to be returned to the user in paging mode
        int maxCount = NumberUtils.parseInteger(m_binder.getLocal("itemCount"), 0);
        // A zero or missing itemCount leaves MaxQueryRows as it already was. Below, hasMoreResults
        // compares startRow plus the page size against TotalCount. Example: startRow 0, page size
        // 25 and 60 total give "1", while startRow 50 gives "0".
        if (maxCount > 0)
        {
            m_binder.putLocal("MaxQueryRows", Integer.toString(maxCount));
        }
        // create datasource query with max row set to the itemCount passed by the user.
        m_service.createResultSetSQL();
        // Total MaxResults Count got set inside the above call based on the results
        maxCount = NumberUtils.parseInteger(m_binder.getLocal("MaxQueryRows"), maxCount);
        // Propagate this information to the client
        m_binder.putLocal("hasMoreResults", (startRow + maxCount < totalCount) ? "1" : "0");

        // The cast requires createResultSetSQL to have stored SEARCH_RESULTS as a DataResultSet.
        DataResultSet results = (DataResultSet)m_binder.getResultSet("SEARCH_RESULTS");
        if(itemType.equalsIgnoreCase(FolderItem.TYPES[1]))
        {
            FolderItemFactoryUtils.postProcessRetrievedFoldersAppendExtraFields( framework, results );
        }
        if(itemType.equalsIgnoreCase(FolderItem.TYPES[2]))
        {
            FolderItemFactoryUtils.postProcessRetrievedFilesAppendExtraFields( framework, results );
        }

        //Add the path fields (and dID for files) to the results
        FieldInfo pathField = new FieldInfo();
        // path and pathLocalized are added for every item type, and dID only for TYPES[2]. The
        // merge assigns each FieldInfo the m_index that setCurrentValue uses below.
        pathField.m_name = "path";
        List<FieldInfo> fields = new ArrayList<FieldInfo>();
        fields.add(pathField);

        FieldInfo pathLocField = new FieldInfo();
        pathLocField.m_name = "pathLocalized";
        fields.add(pathLocField);

        FieldInfo dIDField = new FieldInfo();
        if(itemType.equalsIgnoreCase(FolderItem.TYPES[2]))
        {
            dIDField.m_name = "dID";
            fields.add(dIDField);
        }
        results.mergeFieldsWithFlags(fields, 2);

        // Each row is wrapped as parameters to build a FolderItem, and that item's computed paths
        // are written back into the same row.
        if (results.first())
        {
            while(results.isRowPresent())
            {
                Parameters params = new DataResultSetIterableOnSimpleParameters(results, true);
                FolderItem item = framework.constructItem(params, constructFlag);
                item.m_doesExist = true;//We know it exists

                String path = item.getPath();
                String locPath = item.getPathLocalized();
                //Now put back this value.
                results.setCurrentValue(pathField.m_index, path);
                results.setCurrentValue(pathLocField.m_index, locPath);
                // For type 2 items, the dID of the latest revision is looked up with
                // QlatestIDByName, using a separate binder that holds only the row's dDocName.
                if(item.m_type == 2)
                {
                    DataBinder binder = new DataBinder();
                    binder.putLocal("dDocName", item.get("dDocName"));
                    ResultSet rset = m_workspace.createResultSet("QlatestIDByName", binder);
                    DataResultSet drset = new DataResultSet();
                    // The result is copied into a DataResultSet and positioned on its first row
                    // before dID is read by name.
                    drset.copy(rset);
                    drset.first();
                    String dID = drset.getStringValueByName("dID");
                    results.setCurrentValue(dIDField.m_index, dID);

                }
                // Advancing after the row is filled keeps the values written with setCurrentValue
                // on the row the item was built from.
                results.next();
            }
        }


        //Restore CSC config
        csc.setCurrentConfig(savedEngineName);
    }

        /**
     * Prepares constructing the choose destination dialog by setting the necessary
     * fields internally and those fields will be used at other provided locations
     * to show or hide required fields.
     *
     * @throws ServiceException
     * @throws DataException
     */
    @IdcServiceAction
    public void prepareConstructChooseDestinationDialog()
        throws ServiceException, DataException
    {
        // Both option settings default to false; when one is off, its matching show flag is never
        // set.
        String action = m_binder.getAllowMissing("action");
        boolean fldShowCopySoftFilesOption = DataBinderUtils.getBoolean(m_binder,"FldShowCopySoftFilesOption",false);
        boolean fldShowAutoPropagateOption = DataBinderUtils.getBoolean(m_binder,"FldShowAutoPropagateOption",false);
        // Only the move and copy actions set any flags; any other action, or none, leaves the
        // binder unchanged.
        if ((null != action) && (action.equals("move") || action.equals("copy")))
        {
        BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
        List<String> items =
        FoldersUtils.getItemIdentifiersList(m_binder);
        // libType comes from the parent of the first item that is retrieved; later items never
        // change it.
        boolean isLibraryTypeSet = false;

        for (String itemIdentifier : items)
        {
            int flags = 131329;
            FolderItem item = baseFolders.retrieveItemFromIdentifier(itemIdentifier,
            flags);
            // Items that cannot be retrieved are skipped and set no flags.
            if (null != item)
            {
            if (!isLibraryTypeSet)
            {
                FolderItem parent = item.getParent(0);
                String libType = parent.getFieldValue("fLibraryType");
                // A missing library type is published as an empty string, so libType is always
                // present once any item is found.
                if (null == libType)
                {
                    libType="";
                }
                m_binder.putLocal("libType", libType);
                isLibraryTypeSet = true;
            }
            // Type 1 items are checked through fFolderType; all other items are checked through
            // fFileType.
            if (item.m_type == 1)
            {
                String folderType = item.get("fFolderType");
                // One owner folder anywhere in the selection is enough to show the copy-soft-files
                // option.
                if (null != folderType && folderType.equals("owner") &&
                fldShowCopySoftFilesOption)
                {
                    m_binder.putLocal("showCopySoftFilesOption", "1");
                }
                //If only one item is selected and that item is a folder then
                //mark it as a folder
                if (items.size()==1)
                {
                    // isFolder is set only when a single item is selected and it is of type 1;
                    // with several items it stays unset.
                    m_binder.putLocal("isFolder", "1");
                }
                // The auto-propagate option is only ever shown for move, never for copy.
                if (action.equals("move") && fldShowAutoPropagateOption && null != folderType &&
                folderType.equals("owner"))
                {
                    m_binder.putLocal("showAutoPropagateOption", "1");

                }
            } else
            {
                String type = item.get("fFileType");
                // For non-folder items, showCopySoftFilesOption needs fFileType "soft", while
                // showAutoPropagateOption needs fFileType "owner".
                if (null != type && type.equals("soft") &&
                fldShowCopySoftFilesOption)
                {
                    m_binder.putLocal("showCopySoftFilesOption", "1");
                }
                if (action.equals("move") && fldShowAutoPropagateOption && null != type &&
                type.equals("owner"))
                {
                    m_binder.putLocal("showAutoPropagateOption", "1");
                }
            }
            }
        }
        }
    }

    /*
     * Implements service actions for a folder hierarchy, all working through the inherited m_binder,
     * m_service and m_workspace. Reindexing walks a folder tree depth-first and moves released
     * revisions of its files back to release state U. Soft-link loading runs in order:
     * prepareLoadSoftLinksForDocument resolves a dID from dDocName, loadSoftLinksForDocument builds a
     * SoftLinks result set from the DOC_INFO row, and constructSoftLinkTableRows renders that set into
     * HTML rows. The pre-checkin action turns a CONTENTS list of relative paths into a
     * REQUIRES_METADATA_PROMPT table of two-character flags plus requested extra fields. Several
     * methods swap the binder's local data for a scratch Properties and restore it afterwards.
     */

    /**
     * The dialog id is the first parameter of the current service action.
     */
    @IdcServiceAction
    public void constructDialog()
            throws ServiceException, DataException
    {
        String dlgId = m_currentAction.getParamAt(0);
        constructStandardDialog(dlgId);
    }

    /**
     * Does nothing while m_isScheduledJob is true, so a scheduled run builds no dialog; otherwise
     * FoldersServiceUtils fills m_binder.
     */
    public void constructStandardDialog(String dlgId)
            throws ServiceException, DataException
    {
        // if it's a scheduled job, we don't bother
        if (m_isScheduledJob == true)
        {
            return;
        }

        FoldersServiceUtils.constructStandardDialog(dlgId, m_binder, m_service);

        return;
    }

    /**
     * Only users with the admin role get past the check; for others a csFldInsufficientPrivileges
     * message is passed to createServiceException. The starting folder comes from fFolderGUID in
     * the binder.
     */
    @IdcServiceAction
    public void reindexFolderContents()
            throws DataException, ServiceException
    {
        // security check -- admins only
        UserData userData = m_service.getUserData();
        if (SecurityUtils.isUserOfRole(userData, "admin") == false)
        {
            String msg = LocaleUtils.encodeMessage("csFldInsufficientPrivileges", null);
            m_service.createServiceException(null, msg);
        }

        BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

        // get folder ID
        String folderGUID = m_binder.get("fFolderGUID");

        // load in folder-item info
        int flags = 65792;
        // Items are looked up by a typed identifier of the form fFolderGUID:<guid>, and the
        // retrieved item's m_id is what the recursion receives.
        FolderItem folder = baseFolders.retrieveItemFromIdentifier("fFolderGUID:" + folderGUID, flags);

        reindexFolderContentsRecursive(folder.m_id, baseFolders);

        return;
    }

    /**
     * Handles one folder and then recurses into its real child folders, so recursion depth equals
     * the nesting depth of the tree. Files get one batch update per folder instead of one
     * statement per file, and shortcut folders are never followed.
     */
    protected void reindexFolderContentsRecursive(
        String folderGUID,
        BaseFolders baseFolders)
            throws DataException, ServiceException
    {
        DataResultSet files;
        DataResultSet folders;

        int flags = 1280;
        FolderItem folderItem = baseFolders.retrieveItemFromIdentifier("fFolderGUID:" + folderGUID, flags);

        // set the flags for the file query
        flags = 133184;
        files = folderItem.retrieveChildrenAsDataResultSet(flags);

        // get the files into an array so we don't screw with cursor position in the resultset
        if (files.getNumRows() > 0)
        {
            FieldInfo docNameField = new FieldInfo();
            files.getFieldInfo("dDocName", docNameField);

            // A HashSet sends each dDocName only once, even when several child rows share it;
            // children A, A and B yield the set {A, B}.
            Collection docNames = new HashSet();
            files.first();
            while (files.isRowPresent())
            {
                docNames.add(files.getStringValue(docNameField.m_index));
                files.next();
            }

            // Asks for dReleaseState='U' on Revisions rows whose dDocName is in the set and whose
            // state is Y or I; rows in any other state are left as they are.
            FoldersSqlUtils.batchUpdateRows("Revisions", "dReleaseState='U'", "dReleaseState='Y' OR dReleaseState='I'", "dDocName", docNames, m_workspace);

            docNameField = null;
            docNames = null;
        }

        files = null;

        // set the flags for the child folder query
        flags = 1088;
        // A second child query with different flags returns the subfolders, shortcuts included,
        // which the loop below filters.
        folders = folderItem.retrieveChildrenAsDataResultSet(flags);

        // OK, now, we have to rerun this function on all child
        // folders. That function will continue down the
        // hierarchy. We also throw out shortcuts.
        if (folders.getNumRows() > 0)
        {
            // build an array of folders GUIDs, throwing out shortcuts
            String[] fieldNames = new String[2];
            fieldNames[0] = "fFolderGUID";
            fieldNames[1] = "fTargetGUID";
            FieldInfo[] fis = ResultSetUtils.createInfoList(folders, fieldNames, true);

            // All GUIDs are collected before any recursive call, so recursion never starts while
            // this result set is still being iterated.
            Collection<String> folderGUIDs = new HashSet<String>();
            folders.first();
            while (folders.isRowPresent() == true)
            {
                // A row whose fTargetGUID is non-empty points at another folder; only rows with an
                // empty target are recursed into.
                String targetGUID = folders.getStringValue(fis[1].m_index);

                // ditch shortcuts
                if (targetGUID.length() == 0)
                {
                    folderGUIDs.add(folders.getStringValue(fis[0].m_index));
                }
                folders.next();
            }

            // we don't need this.
            folders = null;

            for (String thisGUID : folderGUIDs)
            {
                reindexFolderContentsRecursive(thisGUID, baseFolders);
            }

            // eliminate all references to this
            folderGUIDs = null;
        }
        return;
    }

    /**
     * Acts only when dDocName is given and dID is empty. In that case it fills dID with the latest
     * revision ID for the name from QlatestIDByName. If dDocName is absent or dID is already set,
     * nothing changes.
     */
    public void prepareLoadSoftLinksForDocument()
        throws ServiceException, DataException
    {
        String dDocName = m_binder.getAllowMissing("dDocName");
        String dID = m_binder.getAllowMissing("dID");

        if (dDocName != null && dDocName.length() > 0)
        {
            boolean isValidDocName = false;

            if (dID == null || dID.length() == 0)
            {
                // see if it's a valid docName
                Workspace workspace = m_service.getWorkspace();
                ResultSet rset;
                rset = workspace.createResultSet("QlatestIDByName", m_binder);
                // A null or empty result, or a first row with an empty dID, leaves isValidDocName
                // false and produces the csFldInvalidContentID message naming the dDocName.
                if (rset != null && rset.first() == true)
                {
                    dID = rset.getStringValueByName("dID");
                    if (dID != null && dID.length() > 0)
                    {
                        // Put into local data so later steps of the same service see the resolved
                        // dID.
                        m_binder.putLocal("dID", dID);
                        isValidDocName = true;
                    }
                }
                if (isValidDocName == false)
                {
                    String msg = LocaleUtils.encodeMessage("csFldInvalidContentID", null, dDocName);
                    m_service.createServiceException(null, msg);
                }
            }
        }
        return;
    }

    /**
     * Expects DOC_INFO in the binder and reads dDocName from its first row. It adds SoftLinks,
     * whose columns are those of the soft-file query followed by a final path column, with one row
     * per link the user may access that is not in the trash.
     */
    @IdcServiceAction
    public void loadSoftLinksForDocument()
        throws ServiceException, DataException
    {
        DataResultSet drset;
        DocumentAccessSecurity das =
            m_service.getSecurityImplementor().getDocumentAccessSecurity();
        BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

        DataResultSet docInfo = (DataResultSet)m_binder.getResultSet("DOC_INFO");
        docInfo.first();
        FieldInfo docNamefieldInfo = new FieldInfo();
        docInfo.getFieldInfo("dDocName", docNamefieldInfo);
        String dDocName = docInfo.getStringValue(docNamefieldInfo.m_index);

        Map args = new HashMap();
        args.put("dDocName", dDocName);

        // MapParameters holding only dDocName means the query sees that single value rather than
        // the whole binder.
        ResultSet rset = m_workspace.createResultSet("QfldSoftFileByDocName", new MapParameters(args));
        drset = new DataResultSet();
        drset.copy(rset);

        // Create soft links result set.
        DataResultSet softLinks = new DataResultSet();
        // The column layout is copied before the columns are renamed below, so SoftLinks keeps the
        // query's own column names.
        softLinks.copyFieldInfo(rset);

        // Map the folder columns to their real columns
        Table t = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
        FoldersUtils.renameResultSetColumns(drset, t, "fFoldersColumn", "fRealColumn");

        FieldInfo pathField = new FieldInfo();
        pathField.m_name = "path";
        List newFields = new ArrayList();
        newFields.add(pathField);
        softLinks.mergeFieldsWithFlags(newFields, 2);
        int numFields = softLinks.getNumFields();

        drset.first();
        while (drset.isRowPresent())
        {
            // Checks access against the current row of drset, and each rejected row advances the
            // cursor before continuing so the loop cannot stall.
            boolean hasAccess = das.checkAccess(m_service, m_binder, drset, 1);

            // we do not want it if user has no access or if it is in the trash.
            if (!hasAccess || drset.getStringValueByName("fIsInTrash").equals("1"))
            {
                drset.next();
                continue;
            }
            Parameters params = new DataResultSetIterableOnSimpleParameters(drset, true);
            // The FolderItem is built from the current row's values and marked as existing because
            // it comes from a stored row, not a retrieval.
            FolderItem file = baseFolders.constructItem(params, 2048);
            file.m_doesExist = true;
            DataResultSet fileInfo = file.constructResultSet();
            FoldersUtils.undoRenameResultSetColumns(fileInfo, t, "fFoldersColumn", "fRealColumn");
            // add it to the list, but we want path from fFolders not the foldersselectfields
            String path = file.getPath();
            // add the value for path
            List l = new ArrayList(numFields);
            // Every column except the last is filled from the item by column name, and the path is
            // appended last, so this relies on path being the final column after the merge.
            for (int i = 0; i < numFields - 1; i++)
            {
                String fieldName = softLinks.getFieldName(i);
                String fieldValue = file.get(fieldName);
                l.add(fieldValue);
            }
            l.add(path);
            softLinks.addRowWithList(l);
            drset.next();
        }
        m_binder.addResultSet("SoftLinks", softLinks);
    }

    /**
     * Needs the SoftLinks set from loadSoftLinksForDocument. It renders one
     * fld_folder_path_internal include per row into a single buffer and stores the trimmed text as
     * softLinkTableRows. Setting constructSoftLinkTableRows to false in local data skips it; the
     * default is true.
     */
    @IdcServiceAction
    public void constructSoftLinkTableRows()
        throws ServiceException, DataException
    {
        boolean constructRows = DataBinderUtils.getLocalBoolean(m_binder, "constructSoftLinkTableRows", true);
        if (!constructRows)
        {
            return;
        }

        Properties p = m_binder.getLocalData();
        // The new Properties uses the old data as defaults, so reads still see the request values
        // while linkifyPath, fldPath and lastPathElementFileGUID land only in the scratch layer.
        m_binder.setLocalData(new Properties(p));
        m_binder.putLocal("linkifyPath", "1");
        IdcCharArrayWriter str = new IdcCharArrayWriter();
        PageMerger pm = m_service.getPageMerger();
        try
        {
            DataResultSet softLinks = (DataResultSet)m_binder.getResultSet("SoftLinks");
            int pathIndex = softLinks.getFieldInfoIndex("path");
            int fileGUIDIndex = softLinks.getFieldInfoIndex("fFileGUID");
            // Both includes are evaluated once before the row loop, so whatever they define is
            // already in place for every row render.
            pm.evaluateResourceInclude("define_layout_image_files");
            pm.evaluateResourceInclude("fld_images_definition");
            for (softLinks.first(); softLinks.isRowPresent(); softLinks.next())
            {
                String path = softLinks.getStringValue(pathIndex);
                String fileGUID = softLinks.getStringValue(fileGUIDIndex);
                // These two locals change per row, and they are what the row include receives as
                // the path and the file GUID of its last element.
                m_binder.putLocal("fldPath", path);
                m_binder.putLocal("lastPathElementFileGUID", fileGUID);
                pm.evaluateResourceIncludeToWriter("fld_folder_path_internal", str);
            }
        }
        catch (IOException e)
        {
            throw new ServiceException(e);
        }
        finally
        {
            pm.releaseAllTemporary();
        }
        // Restoring the original data drops the per-row scratch values; the rendered rows are then
        // added as the only new local.
        m_binder.setLocalData(p);
        m_binder.putLocal("softLinkTableRows", str.toString().trim());
    }

    /**
     * The base folder comes from folderPath, falling back to path. Each CONTENTS row, column 0, is
     * a path relative to it, and the output row has FLAG = exists digit + prompt digit, a filtered
     * trigger value, then the requested extra fields. For example, 01 means a new item that needs
     * a metadata prompt, and 10 an existing item without one.
     */
    @IdcServiceAction
    public void getFFRequiredMetadataPromptSet()
        throws ServiceException, DataException
    {   
        String basePath=m_binder.getLocal("folderPath");
        if (basePath == null)
        {
            basePath=m_binder.getLocal("path");
        }
        if (basePath == null)
        {
            m_binder.putLocal("StatusReason","csFldPreCheckinPathMissing");
            m_service.createServiceExceptionEx(null,"!csFldPreCheckinPathMissing",-1);
        }
        ResultSet contents = m_binder.getResultSet("CONTENTS");
        if (contents == null)
        {
            m_binder.putLocal("StatusReason","csFldPreCheckinCONTENTSMissing");
            m_service.createServiceExceptionEx(null,"!csFldPreCheckinCONTENTSMissing",-1);
        }

        ArrayList requiresMetadataPromptCols = new ArrayList();
        requiresMetadataPromptCols.add("FLAG");
        requiresMetadataPromptCols.add("DP_TRIGGER_VALUE");
        ArrayList extraInfoFields = getValidExtraInfoFields(m_binder.getResultSet("EXTRA_INFO_FIELDS"));
        requiresMetadataPromptCols.addAll(extraInfoFields);

        // The columns are FLAG and DP_TRIGGER_VALUE, then only the extra fields that
        // getValidExtraInfoFields accepted, so the row width is 2 plus that list's size.
        DataResultSet requiresMetadataPrompt = new DataResultSet((String[])requiresMetadataPromptCols.toArray(new String[1]));

        BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);


        // Whichever key supplied the base path, it is written to path before the folder lookup.
        m_binder.putLocal("path",basePath);
        FolderItem baseFolder=getFolderItemByPath(baseFolders);

        if (baseFolder != null && !contents.isEmpty())
        {
            String triggerField = DocProfileManager.getTriggerField();
            boolean hasTriggerField = ((triggerField!=null) && (triggerField.trim().length() > 0 ));

            contents.first();

            // CONTENTS is known to be non-empty here, so the body runs at least once, and it stops
            // when next() reports no further row.
            while(true)
            {
                String exists="1";
                String prompt="1";
                String dptrigger="";
                String itemPath = contents.getStringValue(0);
                List itemList = PathUtils.makeListFromPath(itemPath);
                String file=null;
                // A trailing slash marks a folder entry. Otherwise the last path element is taken
                // as the file name and removed, so itemList holds only folder names: if
                // a/b/doc.txt splits into a, b and doc.txt, doc.txt becomes the file.
                if (itemPath.charAt(itemPath.length()-1) != '/')
                {
                    file = (String)itemList.remove(itemList.size()-1);
                }
                Report.trace("foldersdisprompt","item = "+itemPath +
                        "  [ "+(file==null?"folder":"FILE")+" ]",null);
                int size=itemList.size();
                FolderItem folder=baseFolder;
                FolderItem lowestExistingFolder = baseFolder;
                DataBinder queryBinder = new DataBinder();
                // Starts from the base folder's manual prompt setting, normalized to "1" or "0";
                // each folder found on the walk overwrites it, so the deepest existing folder
                // decides.
                prompt = folder.getFieldValue("fPromptForMetadata");
                prompt = (prompt != null && prompt.equals("1") ? "1":"0");

                // The trigger value is overwritten only when a folder has a metadata row for the
                // profile trigger field, so the deepest folder that has a value wins and others
                // inherit it.
                if( hasTriggerField == true )
                {
                    queryBinder.putLocal( "fFolderGUID", folder.m_id );
                    queryBinder.putLocal( "fFieldName", triggerField );
                    ResultSet rset = m_workspace.createResultSet("QfldFolderMetaByFieldName", queryBinder);
                    if (rset.isRowPresent())
                    {
                        dptrigger = ResultSetUtils.getValue( rset, "fFieldValue" );
                    }
                }
                int retrieveFlags = 1280;
                for(int i=0;i<size;i++)
                {
                    // When a path element is missing, folder becomes null, exists becomes "0" and
                    // the walk stops. lowestExistingFolder keeps the last folder that was found.
                    folder=folder.retrieveChild((String)itemList.get(i),retrieveFlags);
                    if (folder == null)
                    {
                        exists="0";
                        break;
                    }
                    prompt = folder.getFieldValue("fPromptForMetadata");
                    prompt = (prompt != null && prompt.equals("1") ? "1":"0");

                    if( hasTriggerField == true )
                    {
                        queryBinder.putLocal( "fFolderGUID", folder.m_id );
                        queryBinder.putLocal( "fFieldName", triggerField );
                        ResultSet rset = m_workspace.createResultSet("QfldFolderMetaByFieldName", queryBinder);
                        if (rset.isRowPresent())
                        {
                            dptrigger = ResultSetUtils.getValue( rset, "fFieldValue" );
                        }
                    }
                    lowestExistingFolder = folder;
                }
                Report.trace("foldersdisprompt","Prompting set manually on folder: "+prompt.equals("1"),null);
                Vector extraInfoFieldValues = null;
                if(file!=null)
                {
                    if (exists.equals("1"))
                    {
                        // A file is looked up only when its whole folder chain exists, and extra
                        // field values are read only for a file that was found.
                        FolderItem content = folder.retrieveChild(file,67840);
                        exists = (content==null ? "0" : "1");
                        if (exists.equals("1"))
                        {
                            extraInfoFieldValues = getExtraInfoFieldValues(extraInfoFields, content);
                        }
                    }
                }
                // Automatic calculation applies only to a new file whose deepest existing folder
                // has no manual prompt, and it is based on that folder and the inherited trigger
                // value.
                boolean autoCalculatePrompt= ((file != null) && exists.equals("0") && prompt.equals("0"));
                Report.trace("foldersdisprompt","autoCalculatePrompt = "+autoCalculatePrompt,null);
                if( dptrigger == null )
                {
                    dptrigger = "";
                }

                if(autoCalculatePrompt == true)
                {
                    prompt = (isPromptDialogNeeded(baseFolders,lowestExistingFolder,dptrigger) ? "1":"0");
                }
                // Unless allowPromptForExistingItem is true, existing items never prompt, whatever
                // was computed above.
                if (!StringUtils.convertToBool(m_binder.getLocal("allowPromptForExistingItem"), false))
                {
                    prompt = exists.equals("1") ? "0" : prompt;
                }

                String dDocType = null;
                if (folder != null)
                {
                    dDocType = folder.getFieldValue("dDocType");
                }

                // With ForceDocTypeChoice on and no dDocType on the final folder, a new item
                // always prompts. This includes a missing folder chain, where folder is null and
                // dDocType stays null.
                if (SharedObjects.getEnvValueAsBoolean("ForceDocTypeChoice", false) 
                        && ((dDocType == null) || dDocType.isEmpty()))
                {
                    prompt = exists.equals("0") ? "1" : prompt;
                }                

                String flag=exists+prompt;

                Properties p = new Properties();
                p.put("folderPath", basePath);
                // For flags
                p.put("relative_path",itemPath);
                p.put("flag", flag);
                // For unlocking
                p.put("dp_trigger_value", dptrigger);
                // The script sees only these four values as local data, and its trimmed output
                // replaces the raw trigger value in the row.
                String filtered_dptrigger = evaluateFoldersUnlockDisProfileScript( p );

                Vector row = new Vector();
                row.add(flag);
                row.add(filtered_dptrigger);
                // Padding keeps every row as wide as the column list, even when the file does not
                // exist and no values were read.
                row.addAll(makeSureVectorIsSizeN(extraInfoFields.size(), extraInfoFieldValues));
                requiresMetadataPrompt.addRow(row);

                Report.trace("foldersdisprompt","___ "+(prompt.equals("1") ? "*PROMPT*":"no prompt"),null);
                if (!contents.next())
                {
                    break;
                }
            }
        }

        m_binder.removeResultSet("CONTENTS");
        m_binder.addResultSet("REQUIRES_METADATA_PROMPT",requiresMetadataPrompt);
        // Local data and field types are replaced with empty ones after the result is added, so
        // the response carries only result sets from this step onward.
        m_binder.setLocalData(new Properties());
        m_binder.setFieldTypes(new HashMap());
    }

    /**
     * Copies the stored webview preference into local data only when it is non-empty; otherwise no
     * webview local is set.
     */
    @IdcServiceAction
    public void fldLoadUserConfig()
        throws ServiceException, DataException
    {
        String webViewVal = FoldersServiceUtils.getFldWebViewValue(m_service);
        if (webViewVal != null && !webViewVal.isEmpty())
        {
            m_binder.putLocal("webview", webViewVal);
        }
    }

    /**
     * A non-empty webview produces an updateKeys topic string, and an empty one a deleteKeys
     * string; a null value sets no topic at all.
     */
    @IdcServiceAction
    public void fldSaveUserConfig()
        throws ServiceException, DataException
    {
        String webViewVal = m_binder.get("webview");
        if (webViewVal != null && !webViewVal.isEmpty())
        {
            m_binder.putLocal("numTopics", "1");
            m_binder.putLocal("topicString1", "updateKeys:pne_frameworkFolders:webview:" + webViewVal);
        }
        if (webViewVal != null && webViewVal.isEmpty())
        {
            m_binder.putLocal("numTopics", "1");
            m_binder.putLocal("topicString1", "deleteKeys:pne_frameworkFolders:webview");
        }
    }

    /**
     * Pads with empty strings up to n and never shortens. A null argument becomes a new empty
     * vector, and a non-null one is changed in place and returned: n=3 and [x] give [x, "", ""].
     */
    Vector makeSureVectorIsSizeN(int n, Vector v)
    {
        if(v == null)
        {
            v = new Vector();
        }
        for(int i = v.size(); i < n; i++)
        {
            v.add("");
        }
        return v;
    }


    /**
     * While the include is evaluated, p is the binder's entire local data. The finally block
     * restores the caller's data and releases temporary merger state even when evaluation fails,
     * and any failure is rethrown as a ServiceException carrying only the message.
     */
    protected String evaluateFoldersUnlockDisProfileScript(Properties p)
        throws ServiceException, DataException
    {
        String result = "";
        Properties old = m_binder.getLocalData();
        m_binder.setLocalData(p);
        try
        {
            result = m_service.getPageMerger().evaluateScriptReportError("<$include folders_unlock_dis_profile$>");
        }
        catch(Exception ex)
        {
            throw new ServiceException(ex.getMessage());
        }
        finally
        {
            m_service.getPageMerger().releaseAllTemporary();
            m_binder.setLocalData(old);
        }
        return result.trim();
    }


    /**
     * Reads column 0 of every row. The four names getcontentlength, getcontenttype,
     * getlastmodified and creationdate are always accepted, and any other name must pass
     * isDocInfoField. Rejected names are logged with csInvalidPreCheckinField and dropped, and a
     * null or empty set gives an empty list.
     */
    protected ArrayList getValidExtraInfoFields(ResultSet extraInfoFieldsRequested)
    {
        ArrayList extraInfoFields = new ArrayList();
        if(extraInfoFieldsRequested == null
           || extraInfoFieldsRequested.isEmpty())
        {
            return extraInfoFields;
        }
        extraInfoFieldsRequested.first();
        do
        {
            String field = extraInfoFieldsRequested.getStringValue(0);
            if(field.equals("getcontentlength")
               || field.equals("getcontenttype")
               || field.equals("getlastmodified")
               || field.equals("creationdate")
               || isDocInfoField(field))
            {
                extraInfoFields.add(field);
            }
            else
            {
                Report.warning(null,null,"csInvalidPreCheckinField",new Object[]{field});
            }
        } while(extraInfoFieldsRequested.next());
        return extraInfoFields;
    }

    /**
     * Answers whether a name is a column of REVISIONS, DOCUMENTS, DOCMETA or REVCLASSES. Each
     * answer, including false, is cached in a shared map under FldPreCheckin, so a name is probed
     * at most once while that map lives.
     */
    protected boolean isDocInfoField(String field)
    {
        // lookup field, see if it's a valid db table field
        HashMap fields;
        synchronized (FoldersServiceHandler.class)
        {
            fields = (HashMap)SharedObjects.getObject("FldPreCheckin","ValidPreCheckinExtraInfoFields");
            if(fields == null)
            {
                fields = new HashMap();
                SharedObjects.putObject("FldPreCheckin","ValidPreCheckinExtraInfoFields",fields);
            }
        }
        Boolean fieldIsValid;
        synchronized (fields)
        {
            fieldIsValid = (Boolean)fields.get(field);
        }
        if(fieldIsValid == null)
        {
            // only plain column names may be put into the probe query
            if(field == null || !field.matches("[A-Za-z_][A-Za-z0-9_]*"))
            {
                fieldIsValid = new Boolean(false);
            }
            else
            {
                String[] ss = new String[]{"REVISIONS","DOCUMENTS","DOCMETA","REVCLASSES"};
                for(String table : ss)
                {
                    try
                    {
                        // WHERE 1=0 returns no rows, so success only shows that the column
                        // resolves in that table; a DataException moves on to the next table.
                        m_workspace.createResultSetSQL("SELECT "+field+" FROM "+table+" WHERE 1=0");
                        fieldIsValid = new Boolean(true);
                        break;
                    }
                    catch(DataException ex)
                    {
                        // eat & continue
                    }
                }
            }
            if(fieldIsValid == null)
            {
                fieldIsValid = new Boolean(false);
            }
            synchronized (fields)
            {
                fields.put(field,fieldIsValid);
            }
        }

        return fieldIsValid;
    }

    /**
     * Builds a comma-separated select list, translating the four special names to dFileSize,
     * dFormat, dInDate and dCreateDate. A name equal to did in any case becomes Documents.dID, and
     * other names pass through unchanged; for example, getcontentlength and did give
     * dFileSize,Documents.dID.
     */
    protected String getExtraInfoFieldSelectFields(ArrayList<String> extraInfoFields)
    {
        if(extraInfoFields == null || extraInfoFields.isEmpty())
        {
            return "Documents.dID";
        }

        String selectFields = null;
        for(String field : extraInfoFields)
        {
            // The first pass turns null into an empty string, so the list never starts with a
            // comma.
            selectFields = selectFields == null ? "" : selectFields+",";
            if(field.equals("getcontentlength"))
            {
                selectFields += "dFileSize";
            }
            else if(field.equals("getcontenttype"))
            {
                selectFields += "dFormat";
            }
            else if(field.equals("getlastmodified"))
            {
                selectFields += "dInDate";
            }
            else if(field.equals("creationdate"))
            {
                selectFields += "dCreateDate";
            }
            else
            {
                if(field.equalsIgnoreCase("did"))
                {
                    selectFields += "Documents.dID";
                }
                else
                {
                    selectFields += field;
                }
            }
        }
        return selectFields;
    }

    /**
     * Builds the map lazily on first use and returns the same instance afterwards.
     */
    static Map<String,Object[]> getMappedExtraInfoFields()
    {
        synchronized (FoldersServiceHandler.class)
        {
            if(mappedExtraInfoFields == null)
            {
                initMappedExtraInfoFields();
            }
            return mappedExtraInfoFields;
        }
    }

    static void initMappedExtraInfoFields()
    {
        Map<String,Object[]> mappedExtraInfoFields = new HashMap();

        // GMT is literal text in this pattern, and Locale.US fixes the English day and month
        // names.
        Object[] getlastmodified_field_format = new Object[]{"dDocLastModifiedDate AS getlastmodified",new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)};
        mappedExtraInfoFields.put("getlastmodified",getlastmodified_field_format);

        // Z is literal text in the pattern, and this formatter uses the default locale.
        Object[] creationdate_field_format = new Object[]{"dDocCreatedDate AS creationdate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")};
        mappedExtraInfoFields.put("creationdate",creationdate_field_format);

        Object[] getcontentlength_field_format = new Object[]{"dFileSize AS getcontentlength", null};
        mappedExtraInfoFields.put("getcontentlength",getcontentlength_field_format);

        Object[] getcontenttype_field_format = new Object[]{"dFormat AS getcontenttype", null};
        mappedExtraInfoFields.put("getcontenttype",getcontenttype_field_format);

        Object[] did_field_format = new Object[]{"Documents.dID AS did", null};
        mappedExtraInfoFields.put("did", did_field_format);

        // These two expressions carry no AS alias, unlike the entries above.
        Object[] docname_field_format = new Object[]{"Revisions.dDocName", null};
        mappedExtraInfoFields.put("ddocname", docname_field_format);

        Object[] revclassid_field_format = new Object[]{"Revisions.dRevClassID", null};
        mappedExtraInfoFields.put("drevclassid", revclassid_field_format);
        FoldersServiceHandler.mappedExtraInfoFields = mappedExtraInfoFields;
    }
	/** Capability Enum represents the capabilities **/
	public enum Capability {
		/**
		This capability determines if a user has the ability to create a new sub-folder inside a folder. 
		*/
		CREATE_CHILD_FOLDER,
		
		/**
		This capability determines if a user has the ability to create a new document inside a folder. 
		*/
		CREATE_CHILD_DOCUMENT,
		
		/**
		This capability determines if a user has the ability to file a document into a folder.
		*/
		FILE_DOCUMENT,
		
		/**
		This capability determines if a user has the ability to remove a shortcut document.
		*/
		UNFILE_DOCUMENT,
		
		/**
		This capability determines if a user has the ability to update the metadata of a folder/shortcut document. 
		*/
		UPDATE_METADATA,
		
		/**
		This capability determines if a user has the ability to update the security group of a folder/document. 
		*/
		UPDATE_SECURITY_GROUP,
		
		/**
		This capability determines if a user has the ability to update the account of a folder/document. 
		*/
		UPDATE_ACCOUNT,
		
		/**
		This capability determines if a user has the ability to update the access control list of a folder/document.
		*/
		UPDATE_ACCESS_CONTROL_LIST,
		
		/**
		This capability determines if a user has the ability to change the author of a folder/document.
		*/
		UPDATE_AUTHOR,
		
		/**
		This capability determines if a user has the ability to move a folder/shortcut document to a different location. 
		*/
		MOVE,
		
		/**
		This capability determines if a user has the ability to copy a folder/shortcut document to a different location. 
		*/
		COPY,
		
		/**
		This capability determines if a user has the ability to delete a folder/shortcut document.
		*/
		DELETE,
		
		/**
		This capability determines if a user has the ability to initiate the metadata propagation on a folder. 
		Note that users cannot initiate metadata propagation on the built-in shared folder (FLD_ENTERPRISE_LIBRARY).
		*/
		PROPAGATE_METADATA,
		
		/**
		This capability determines if a user has the ability to check-out a document. 
		*/
		CHECK_OUT,
		
		/**
		This capability determines if a user has the ability to cancel check-out a document.
		*/
		CANCEL_CHECK_OUT,
		
		/**
		This capability determines if a user has the ability to check-in a document. 
		*/
		CHECK_IN,
		
		/**
		This capability determines if a user has the ability to delete a document revision(s). 
		*/
		DELETE_REVISION,
		
		/**
		This capability determines if a user has the ability to restore a document revision(s). 
		*/
		RESTORE_REVISION,
		
		/**
		This capability determines if the document is the latest revision.
		*/
		LATEST_REVISION,
		
		/**
		This capability determines if a user has the ability to follow a folder/shortcut document. 
		*/
		FOLLOW,
		
		/**
		This capability determines if a user has the ability to unfollow a folder/shortcut document. 
		*/
		UNFOLLOW,
		
		/**
		This capability determines if a user has the ability to approve a document as a reviewer or approver. 
		The workflow state of the document is checked for this capability.
		*/
		APPROVE,
		
		/**
		This capability determines if a user has the ability to sign & approve a document as an approver. 
		The workflow state of the document is checked for this capability.
		*/
		SIGN_AND_APPROVE,
		
		/**
		This capability determines if a user has the ability to reject a document as a reviewer or approver. 
		The workflow state of the document is checked for this capability.
		*/
		REJECT,
		
		/**
		This capability determines if a user has the ability to create a docs share. 
		*/
		CREATE_DOCS_SHARE,
		
		/**
		This capability determines if a user has the ability to remove a docs share. 
		*/
		REMOVE_DOCS_SHARE
	}

  /**
   * Builds one SELECT over Revisions, DocMeta, Documents and RevClasses for the content's dDocName
   * and returns the values in the same order as extraInfoFields. It returns null when the list is
   * empty or no row matches. Each name is looked up in lower case among the mapped fields, whose
   * entry holds a column expression at index 0 and an optional date format at index 1; any other
   * name is used as given once isColumnName accepts it.
   */
  Vector getExtraInfoFieldValues(ArrayList<String> extraInfoFields, FolderItem content) throws DataException, ServiceException
  {
    if(extraInfoFields.size()==0)
    {
      return null;
    }
    Map<String, Object[]> mappedFields = getMappedExtraInfoFields();
    String dDocName = content.getFieldValue("dDocName");
    // Escape quotes so the name can be embedded in the SQL literal
    String quotedDocName = dDocName != null ? dDocName.replace("'", "''") : null;
    IdcStringBuilder selectClause = new IdcStringBuilder("SELECT ");
    for (String field : extraInfoFields)
    {
      String selectField;
      if (mappedFields.containsKey(field.toLowerCase()))
      {
        selectField = (String)mappedFields.get(field.toLowerCase())[0];
      }
      else
      {
        if (!isColumnName(field))
        {
          // An unmapped name that fails the identifier check stops the method before any SQL is
          // built, so only plain identifiers reach the select list.
          throw new ServiceException("Invalid field name '" + field + "'");
        }
        selectField = field;
      }
      selectClause.append(selectField).append(',');
    }
    // Drops the trailing comma, so "dDocTitle,xComments," becomes "dDocTitle,xComments"; the early
    // return on an empty list guarantees at least one comma is there.
    selectClause.truncate(selectClause.length() - 1);
    selectClause.append(" FROM Revisions,DocMeta,Documents,RevClasses ");
    IdcStringBuilder whereClause = new IdcStringBuilder("WHERE Revisions.dDocName='" + quotedDocName + "' AND " +
                                                        "Revisions.dID=DocMeta.dID AND " +
                                                        "Revisions.dID=Documents.dID AND " +
                                                        "RevClasses.dRevClassID=Revisions.dRevClassID ");
    //fldBrowsingMode config var determines if we show webFormat or prime file.
    String browsingMode = m_binder.getLocal("fldBrowsingMode");
    // When the request does not carry the mode, the configuration lookup is expected to place it
    // in the binder's local data, which is why the value is read again.
    if (browsingMode == null)
    {
      // Try to get it from config table
      FoldersServiceUtils.getFoldersConfigurationValue("fldBrowsingMode", m_binder, m_service);
      browsingMode = m_binder.getLocal("fldBrowsingMode");
    }
    // A missing mode counts as contribution. Contribution reads the primary file of the rank-0
    // revision; any other mode reads the web-format file of the highest dID that is not deleted
    // and is in one of the listed release states.
    boolean isContribution = (browsingMode == null) || (browsingMode.equals("contribution"));
    if (isContribution)
    {
      whereClause.append("AND dRevRank=0 AND dIsPrimary=1");
    }
    else
    {
      /* If web browsing (not contribution) grab webFormat file */
      /* Try to find latest released or unreleased revision */
      whereClause.append("AND dIsWebFormat=1 " +
                         "AND Revisions.dID IN (SELECT MAX(dID) FROM Revisions WHERE dDocName='"+quotedDocName+
                         "' AND dStatus<>'DELETED' AND dReleaseState IN ('Y', 'U', 'I'))");
    }
    selectClause.append(whereClause);
    ResultSet infoRs = m_workspace.createResultSetSQL(selectClause.toString());
    if (infoRs.isEmpty() || !infoRs.first())
    {
      return null;
    }
    Vector extraInfoFieldValues = new Vector();
    int i=0;
    for (String field : extraInfoFields)
    {
      // Reading by position works because the select list was appended in the same loop order as
      // extraInfoFields.
      String value = infoRs.getStringValue(i);
      if (mappedFields.containsKey(field) && (mappedFields.get(field)[1] != null))
      {
        // A mapped date column comes back as an ODBC timestamp string and is rewritten with that
        // field's format; an empty value stays empty.
        value = reformatDate(value, (SimpleDateFormat)mappedFields.get(field)[1]);
      }
      extraInfoFieldValues.add(value);
      ++i;
    }
    return extraInfoFieldValues;
  }

  /**
   * Accepts only letters, digits, '_', '.', '$' and '#'. For example "DocMeta.xTitle" passes,
   * while "x y" or "a;b" fails; null or empty input returns false.
   */
  private static boolean isColumnName(String name)
  {
    if (name == null || name.length() == 0)
    {
      return false;
    }
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '_' && c != '.' && c != '$' && c != '#')
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Null or empty input returns "" without parsing; anything else is parsed as an ODBC timestamp,
   * shifted by getGMTDate and formatted.
   */
  String reformatDate(String date, SimpleDateFormat df) throws ServiceException
  {
    if((date == null) || (date.length() == 0))
    {
      return "";
    }
    Date gmtDate = getGMTDate(LocaleUtils.parseODBC(date));
    synchronized (df)
    {
      return df.format(gmtDate);
    }
  }

  /**
   * Subtracts the local zone and DST offset: in a UTC+2 zone without DST, offset is -7,200,000 ms,
   * so 12:00 becomes 10:00. The offset is taken for the current moment rather than for the given
   * date, so a date on the other side of a DST change still shifts by today's offset.
   */
  static Date getGMTDate(Date date)
  {
    GregorianCalendar cal = new GregorianCalendar();
    // Check local time zone.
    int offset = -(cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET));
    return new Date(date.getTime() + offset);
  }

  /**
   * Lets baseFolders resolve its current location, then returns the current item only when its
   * m_type is 1; otherwise, including when there is no current item, it returns null.
   */
  FolderItem getFolderItemByPath(BaseFolders baseFolders) throws DataException, ServiceException
  {
    baseFolders.calculateCurrentLocationInformation();
    if(baseFolders.m_currentItem!=null && baseFolders.m_currentItem.m_type==1)
    {
      return baseFolders.m_currentItem;
    }
    else
    {
      return null;
    }
  }

  /**
   * This function creates an artificial m_binder and loads the document
   * profile for the given folder. If any required fields are missing
   * values, then return true.
   */
  protected boolean isPromptDialogNeeded(BaseFolders baseFolders,
                                         FolderItem folder, String colDpTrigger) throws ServiceException,DataException
  {
    // Restore the state of the binders before we leave this method
    DataBinder saveBinder = m_binder;
    DataBinder saveServiceBinder = m_service.getBinder();

    // These check-in flags go onto the service's own binder, which is put back at the end, so they
    // stay there after the method returns.
    saveServiceBinder.putLocal("dpAction", "CheckinNew");
    saveServiceBinder.putLocal("isCheckin", "1");
    saveServiceBinder.putLocal("isNew", "1");
    saveServiceBinder.putLocal("dpEvent", "OnRequest");
    // Create a new DataBinder and set it as the DataBinder for the service
    m_binder = new DataBinder();
    m_service.setBinder(m_binder);
    m_binder.putLocal("nearestAncestorFolder", folder.m_id);
    m_binder.putLocal("dpTriggerValue", colDpTrigger);

    Report.trace("foldersdisprompt", "DocumentProfile trigger value ='"
      + colDpTrigger + "'", null);
    Report.trace("foldersdisprompt", "nearestAncestorFolder ='" + folder.m_id
      + "', " + folder.m_path, null);

    DataBinder db = (DataBinder)m_service.getCachedObject("DataBinder");

    // Loading the profile may overwrite the cached binder's local data, so keep a copy
    Properties saveProps = (Properties)db.getLocalData().clone();

    DocProfileManager.loadDocumentProfile(m_binder, m_service, false);

    // restore the cached binder's local data
    db.setLocalData(saveProps);
    // Puts the binder with its restored local data back into the cache.
    m_service.setCachedObject("DataBinder", db);

    // add in the top level folder Metadata
    FolderItemFactoryUtils.populateFolderMetadataDefaults(folder,0);

    //Add folder metadata defaults not already set
    Map<String, FieldInfo> defaults = BaseFolders.m_foldersMetaDefaultsFieldInfosMap;
    // Only fields the profile left unset take the folder's value, so profile values win; folder
    // values that are null are skipped.
    for (String fieldName : defaults.keySet())
    {
      if(!m_binder.getLocalData().containsKey(fieldName))
      {
        //Only folders supplied values
        String fieldValue = folder.get(fieldName);
        if (fieldValue!=null)
        {
          m_binder.putLocal(fieldName,folder.get(fieldName));
        }
      }
    }

    // Doc type and security group first get the framework defaults; setDefaultValue then copies
    // from baseFolders.m_binder only if a value is still missing or empty.
    baseFolders.setDefaultDocType("dDocType", m_binder);
    baseFolders.setDefaultSecurityGroup("dSecurityGroup", m_binder);
    setDefaultValue("dDocType", baseFolders.m_binder);
    setDefaultValue("dSecurityGroup", baseFolders.m_binder);

    //Prompt is needed when any required field lacks a value
    boolean promptNeeded = !allFieldsContainData(getRequiredFields());
    // Swapping both references back returns the caller to its original binder; the temporary
    // binder and the defaults written into it are discarded.
    m_binder = saveBinder;
    m_service.setBinder(saveServiceBinder);
    return promptNeeded;
  }

  /**
   * Replaces only a missing or empty value in m_binder; a non-empty value is kept.
   */
  protected void setDefaultValue(String fieldName, DataBinder defaultValueBinder)
  {
    String fieldValue = m_binder.getLocal(fieldName);
    if(fieldValue == null || fieldValue.length()==0)
    {
      m_binder.putLocal(fieldName, defaultValueBinder.getLocal(fieldName));
    }
  }

  /**
   * Checks every field without stopping at the first gap, so each one is traced; an empty list
   * yields true.
   */
  protected boolean allFieldsContainData(ArrayList requiredFields)
  {
    boolean recomendPromptNotBeDisplayed = true;
    for (Iterator i = requiredFields.iterator(); i.hasNext();)
    {
      String field = (String) i.next();
      String value = m_binder.getLocal(field);
      boolean isMissing = value == null || value.length() < 1;
      Report.trace("foldersdisprompt", "Required field '" + field
              + "' set to value '" + value + "' isMissing=" + isMissing, null);
      if (isMissing)
      {
        recomendPromptNotBeDisplayed = false;
      }
    }
    return recomendPromptNotBeDisplayed;
  }

  /**
   * Collects the names marked required in DocMetaDefinition, always adds dDocType and
   * dSecurityGroup, and adds any field whose "<name>:isRequired" local is "1". As a side effect,
   * an empty required field receives its default, so a field with a non-empty default counts as
   * filled later. Names can appear twice, which does no harm because allFieldsContainData only
   * checks values.
   */
  protected ArrayList getRequiredFields()
  {
    ArrayList requiredFields = new ArrayList();
    MetaFieldData metaSetOriginal = (MetaFieldData)SharedObjects.getTable("DocMetaDefinition");
    MetaFieldData mfd = (MetaFieldData) metaSetOriginal.shallowClone();
    if(mfd.first()){

      do
      {
        if(mfd.getIsRequired())
        {
          String name = mfd.getStringValue(mfd.m_nameIndex);
          requiredFields.add(name);
          if(m_binder.getLocal(name)==null || m_binder.getLocal(name).length()==0){
            m_binder.putLocal(name,mfd.getDefaultValue());
          }
        }
      }
      while (mfd.next());
    }
    requiredFields.add("dDocType");
    requiredFields.add("dSecurityGroup");
    for (Iterator i = m_binder.getLocalData().keySet().iterator(); i
            .hasNext();)
    {
      String datakey = (String) i.next();
      String field = getRequiredField(datakey);
      String requiredValue = field != null ? m_binder.getLocal(datakey) : null;
      if (requiredValue != null && requiredValue.equals("1"))
      {
        requiredFields.add(field);
      }
    }
    return requiredFields;
  }

  /**
   * Strips the suffix at the first colon: "xTitle:isRequired" gives "xTitle" and "a:b:isRequired"
   * gives "a". ":isRequired" gives null because the colon is at index 0, and keys without the
   * suffix also give null.
   */
  protected String getRequiredField(String datakey)
  {
    String field = null;
    if (datakey.endsWith(":isRequired"))
    {
      int endIndex = datakey.indexOf(':');
      if (endIndex > 0)
      {
        field = datakey.substring(0, endIndex);
      }
    }
    return field;
  }

  @IdcServiceAction
  public void fldInternalTestCapabilities() throws ServiceException, DataException
  {
    String capabilities = m_binder.getLocal("testedCapabilities");
    // With no capabilities requested, the action returns without adding a TestResults table.
    if (capabilities == null || capabilities.length() <= 0) 
    {
      return;
    }

    Report.trace("capabilitytesting", "Start testing capability '" + capabilities + "'", null);

    List<String> capabilitiesList = StringUtils.parseArray(capabilities, ',', '^');

    // Check which field to use for checking (dID or dDocName).
    boolean isTestOnDocName = FoldersUtils.fldValidateTestedCapabilities(capabilitiesList, m_service);
    // The list is checked after validation, so if it is empty at that point the action ends with
    // no results; the validation's return value decides whether files are also tested by dDocName.
    if(capabilitiesList.size() <= 0) // Nothing left to test
    {
      return;
    }

    BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

    DataResultSet testResults = new DataResultSet();
    // Inserting at index 0 twice gives the order dType, dID, then the capabilities; "COPY,MOVE"
    // becomes dType,dID,COPY,MOVE. testItemCapabilities fills rows in that order and skips the
    // first two names.
    capabilitiesList.add(0, "dID");
    capabilitiesList.add(0, "dType");
    String[] capabilitiesArr = capabilitiesList.toArray(new String[0]);
    Vector finfo = ResultSetUtils.createFieldInfo(capabilitiesArr, 0);
    testResults.mergeFieldsWithFlags(finfo, 0);

    int fileCount = 0;
    int folderCount = 0;
    // Limits come from the request or the framework defaults, and the two counters are shared
    // across all tables scanned below.
    int maxFileCount = NumberUtils.parseInteger(m_binder.getLocal("testedFileCount"), BaseFolders.m_fldDefaultMaxTestedFilesCount);
    int maxFolderCount = NumberUtils.parseInteger(m_binder.getLocal("testedFolderCount"), BaseFolders.m_fldDefaultMaxTestedFoldersCount);

    // Keyed by "type:id", so an item present in several tables, such as ChildFiles and FileInfo,
    // is tested only once.
    HashMap testedItem = new HashMap();
    String[] tables = new String[] {"ChildFiles", "ChildFolders", "FileInfo", "FolderInfo", "DOC_INFO", "OperatedFolderItem"};
    for(String table : tables)
    {
      boolean isCachedFileInfoSet = false;
      boolean isCachedFolderInfoSet = false;
      ResultSet rset = m_binder.getResultSet(table);
      // If the binder has no usable table, a FolderItem cached under the table name is used
      // instead. Its rows are also registered as CachedFileInfo or CachedFolderInfo according to
      // m_isLeaf, and those flags choose the id column below; a table with neither source is
      // skipped.
      if (rset == null || !rset.first()) {
        FolderItem createdFolderItem = (FolderItem)m_service.getCachedObject(table); //Short-circuit for capability testing

        if (createdFolderItem != null) {
          rset = createdFolderItem.constructResultSet();

          if (createdFolderItem.m_isLeaf) {
            m_binder.addResultSet("CachedFileInfo", rset);
            isCachedFileInfoSet = true;
          } else {
            m_binder.addResultSet("CachedFolderInfo", rset);
            isCachedFolderInfoSet = true;
          }
        } else {
          continue;
        }
      }

      FieldInfo field;
      FieldInfo fieldAlt;
      String type = null;
      String typeAlt = null;
      boolean isFolder = false;
      if(table.equals("ChildFiles") || table.equals("FileInfo") || isCachedFileInfoSet)
      {
        type = "fFileGUID";
        // The choice is made from the row under the cursor and then applies to every row of this
        // table.
        String value = rset.getStringValueByName(type);
        // If fFileGUID column exists but is empty
        if(value == null || value.isEmpty()) { 
          type = "dID";
        }
        if(isTestOnDocName)
        {
          typeAlt = "dDocName";
        }
      }
      else if(table.equals("ChildFolders") || table.equals("FolderInfo") || isCachedFolderInfoSet)
      {
        type = "fFolderGUID";
        isFolder = true;
      }
      else if(table.equals("DOC_INFO"))
      {
        type = "dID";
        if(isTestOnDocName)
        {
          typeAlt = "dDocName";
        }
      }

      field = new FieldInfo();
      if (type != null)
      {
        // Fills field, whose m_index is used to read the id from each row below.
        rset.getFieldInfo(type, field);
      }

      fieldAlt = new FieldInfo();
      if (typeAlt != null)
      {
        rset.getFieldInfo(typeAlt, fieldAlt);
      }

      for(rset.first();rset.isRowPresent();rset.next())
      {
        String id = rset.getStringValue(field.m_index);
        if (id != null)
        {
          // Check max allowed count
          if (isFolder)
          {
            // Pre-increment: with a limit of 2, the third folder raises the count to 3 and breaks.
            // The break leaves only this table's row loop; later tables of the same kind stop at
            // their first row because the counter stays over the limit, while the other kind keeps
            // going.
            if (++folderCount > maxFolderCount)
            {
              Report.trace("capabilitytesting", "Max number of tested folders is reached.", null);
              break;
            }
          }
          else
          {
            if (++fileCount > maxFileCount)
            {
              Report.trace("capabilitytesting", "Max number of tested files is reached.", null);
              break;
            }
          }

          // The current child row is exposed as a one-row ChildFolderInfo or ChildFileInfo table
          // while its item is tested, and removed right afterwards.
          if(table.equals("ChildFolders"))
          {
            ResultSet folderInfo = ResultSetUtils.createResultSetFromProperties(ResultSetUtils.getCurrentRowProps(rset));
            m_binder.addResultSet("ChildFolderInfo", folderInfo);
          }
          else if (table.equals("ChildFiles"))
          {
            ResultSet fileInfo = ResultSetUtils.createResultSetFromProperties(ResultSetUtils.getCurrentRowProps(rset));
            m_binder.addResultSet("ChildFileInfo", fileInfo);
          }

          if ( type != null)
          {
            String item = type + ":" + id;
            String foundItem = (String) testedItem.get(item);
            if (foundItem == null)
            {
              testItemCapabilities(framework, item, capabilitiesList, testResults, true);
              testedItem.put(item, item);
            }
          }

          if (typeAlt != null)
          {
            boolean isFileShortcut = false;
            if (typeAlt.equals("dDocName"))
            {
              String fileType = rset.getStringValueByName("fFileType");
              // Files whose fFileType is "soft" in any case skip the dDocName test; their id-based
              // test above has already run.
              if (fileType != null && fileType.equalsIgnoreCase("soft"))
              {
                isFileShortcut = true;
              }
            }

            if (!isFileShortcut)
            {
              String idAlt = rset.getStringValue(fieldAlt.m_index);
              String item = typeAlt + ":" + idAlt;
              String foundItem = (String) testedItem.get(item);
              if (foundItem == null)
              {
                testItemCapabilities(framework, item, capabilitiesList, testResults, true);
                testedItem.put(item, item);
              }
            }
          }

          if(table.equals("ChildFolders"))
          {
            m_binder.removeResultSet("ChildFolderInfo");
          }
          else if (table.equals("ChildFiles"))
          {
            m_binder.removeResultSet("ChildFileInfo");
          }
        }
      }
      // Rewinds the cursor so later readers of this binder table start at the first row.
      rset.first();
    } // for tables

    // Helper tables that may have been added during testing are handed to the cleanup routine.
    String[] tablesToClean = new String[] {"ChildFolderInfo", "ChildFileInfo", "CachedFolderInfo", "CachedFileInfo"};
    FoldersUtils.fldCleanUpBinderAfterCapabilityTest(m_binder, tablesToClean);

    // TestResults is added only when at least one item was tested, unlike testCapabilities, which
    // always adds it.
    if (!testResults.isEmpty())
    {
      m_binder.addResultSet("TestResults", testResults);
    }

    Report.trace("capabilitytesting", "End testing capability.", null);
  }

  @IdcServiceAction
  public void testCapabilities() throws ServiceException, DataException
  {
    String capabilities = m_binder.getLocal("testedCapabilities");
    if (capabilities == null || capabilities.isEmpty()) {
      String msg = LocaleUtils.encodeMessage("csLocalVariableNotFoundOrEmpty", null, "testedCapabilities");
      m_service.createServiceException(null, msg);
    }

    // testedItems is a comma-separated list of "type:id" entries, such as "dID:42" or
    // "fFolderGUID:ABC".
    String items = m_binder.getLocal("testedItems");
    if (items == null || items.isEmpty()) {
      String msg = LocaleUtils.encodeMessage("csLocalVariableNotFoundOrEmpty", null, "testedItems");
      m_service.createServiceException(null, msg);
    }

    BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

    List<String> itemsList = StringUtils.parseArray(items, ',', '^');
    List<String> capabilitiesList = StringUtils.parseArray(capabilities, ',', '^');

    DataResultSet testResults = new DataResultSet();
    capabilitiesList.add(0, "dID");
    capabilitiesList.add(0, "dType");
    String[] capabilitiesArr = capabilitiesList.toArray(new String[0]);
    Vector finfo = ResultSetUtils.createFieldInfo(capabilitiesArr, 0);
    testResults.mergeFieldsWithFlags(finfo, 0);

    for (String item : itemsList)
    {
      Report.trace("capabilitytesting", "Start testing " + item, null);

      testItemCapabilities(framework, item, capabilitiesList, testResults, false);

      Report.trace("capabilitytesting", "End testing " + item, null);
    }

    // Added even when it has no rows.
    m_binder.addResultSet("TestResults", testResults);
  }

  /**
   * Splits the item at its first colon, so "fFolderGUID:A:B" gives type fFolderGUID and id "A:B".
   * The colon must come after at least one character; an item with no colon or a leading colon
   * goes to the error branch. Each row starts with the type and id, followed by one result per
   * capability.
   */
  protected void testItemCapabilities(BaseFolders framework, String item, List<String> capabilitiesList, DataResultSet testResults, boolean isInternalTest)
    throws ServiceException, DataException
  {
    int index = item.indexOf(':');
    if (index > 0)
    {
      String itemType = item.substring(0, index);
      String itemID   = item.substring(index+1);

      if (itemType == null || itemType.isEmpty() || itemID == null || itemID.isEmpty())
      {
        String msg = LocaleUtils.encodeMessage("csTestedItemTypeIDNotFoundOrEmpty", null);
        m_service.createServiceException(null, msg);
      }

      Vector itemCapabilitiesRow = new Vector();
      itemCapabilitiesRow.addElement(itemType);
      itemCapabilitiesRow.addElement(itemID);
      boolean isDocMetaLoaded = false;
      String docInfoName = "DOC_INFO";
      String docFileGUIDName = "docFileGUID";
      // Only external tests load document metadata into DOC_INFO for dDocName or dID items;
      // internal tests use the rows already in the binder.
      if (!isInternalTest && (itemType.equalsIgnoreCase("dDocName") || itemType.equalsIgnoreCase("dID")))
      {
        isDocMetaLoaded = FoldersUtils.loadDocMeta(docInfoName, itemType, itemID, m_binder, m_workspace);

        if(itemType.equalsIgnoreCase("dDocName")) {
          String itemTypeID = item;
          // When the document has a file GUID, the item is looked up as "fFileGUID:<guid>" instead
          // of by name, and the GUID stays in the docFileGUID local until the row is finished.
          String fileGUID = getFileGUIDByDocName(itemID, isInternalTest);  
          if (fileGUID != null && fileGUID.length() > 0) {
            m_binder.putLocal(docFileGUIDName, fileGUID);
            itemTypeID = "fFileGUID:" + fileGUID;
          }
          FolderItem folderItem = framework.retrieveItemFromIdentifier(itemTypeID, 2049);
          m_service.setCachedObject("testedFolderItem", folderItem);  
        }
      }
      else if(!isInternalTest && itemType.equalsIgnoreCase("fFileGUID")) 
      {
        FolderItem folderItem = framework.retrieveItemFromIdentifier(item, 2049);
        m_service.setCachedObject("testedFolderItem", folderItem);
      }
      else if(!isInternalTest && itemType.equalsIgnoreCase("fFolderGUID")) 
      {
        FolderItem folderItem = framework.retrieveItemFromIdentifier(item, 1024);
        m_service.setCachedObject("testedFolderItem", folderItem);                              
      }
      // The current item, and for external tests the resolved folder item, are cached so the
      // filter below can see what is being tested.
      m_service.setCachedObject("testedItem", item);

      // Allow developers to set capability values through sub filter
      m_service.setCachedObject("FrameworkFolders.UserCapabilities", null);
      PluginFilters.filter("fldPreTestUserCapabilities", m_workspace, m_binder, m_service);
      Map<String, String> userCapabilitiesMap = (m_service.getCachedObject("FrameworkFolders.UserCapabilities") instanceof Map) ? (Map)m_service.getCachedObject("FrameworkFolders.UserCapabilities") : null;

      for (int i = 2; i < capabilitiesList.size(); i++)   // note first two columns are type and ID
      {
        String capability = capabilitiesList.get(i);

        Capability capabilityVal = null;
        try
        {
          // valueOf is case-sensitive, so "copy" is not found and takes the csUndefinedCapability
          // branch, while a null name takes the csCapabilityNotFoundOrEmpty branch.
          capabilityVal = Capability.valueOf(capability);
        }
        catch (IllegalArgumentException iae)
        {
          String msg = LocaleUtils.encodeMessage("csUndefinedCapability",
                                                 null);
          m_service.createServiceException(iae, msg);
        }
        catch (NullPointerException npe)
        {
          String msg = LocaleUtils.encodeMessage("csCapabilityNotFoundOrEmpty",
                                                 null);
          m_service.createServiceException(npe, msg);
        }

        // Allow developers to set capability values from filter
        String testResultFromEvent = null;
        // A filter value replaces the test only when it is "-1" or "0"; any other value, such as
        // "1", still goes to testCapability.
        if (userCapabilitiesMap != null && userCapabilitiesMap.get(capability) != null)
        {
          testResultFromEvent = userCapabilitiesMap.get(capability);
        }
        String testResult = null;
        // If user cap is -1 or 0, the test
        // will be skipped and that value sticks.
        // Otherwise the test will be performed.
        if (("-1".equals(testResultFromEvent)) || ("0".equals(testResultFromEvent)))
        {
          testResult = testResultFromEvent;
        }
        else
        {
          testResult = testCapability(framework, itemType, itemID, capabilityVal, isInternalTest);
        }
        itemCapabilitiesRow.addElement(testResult);
      }
      // DOC_INFO is removed only when this call loaded it, while docFileGUID is always removed so
      // the next item starts without it.
      if (isDocMetaLoaded)
      {
          m_binder.removeResultSet(docInfoName);
      }
      m_binder.removeLocal(docFileGUIDName);
      // Each row has exactly one value per entry of capabilitiesList: the type, the id, then the
      // results in column order.
      testResults.addRow(itemCapabilitiesRow);
    }
    else
    {
      String msg = LocaleUtils.encodeMessage("csErrorParseTestedContentItemInfo", null);
      m_service.createServiceException(null, msg);
    }
  }

    /*
     * Decides whether the current user may perform one of a fixed set of folder and document actions
     * on an item named by a folder GUID, file GUID, dID or dDocName, and answers with the string "1",
     * "0" or "-1". testCapability first maps a dDocName to its file GUID where one exists. A switch on
     * the capability then loads the item through FoldersUtils.fldGetFolderItemForCapabilityTest and
     * chains permission helpers (read, write, edit, delete, admin, ACL, document and workflow tests),
     * each later step running only while the result is still "1". Built-in system folders, read-only
     * folders and items in the shared-with-me or shared-by-me views are refused by id or suffix,
     * either before or after the permission checks. A granted result for anything but a folder goes
     * last to the postTestCapability plugin filter, which reads binder locals and cached service
     * objects that are set just before the filter runs and cleared just after.
     */

    /**
     * Runs as a service handler, so m_binder, m_service and m_workspace belong to the request being
     * served. Every check takes the user from m_service and reads binder values such as docFileGUID
     * and fParentGUID that the caller may have put there.
     */

	/**
	* Given a capability, info about the item to check against and whether or not the call is internal,
	* testCapability will tell you if you can or cannot perform that action.
	*
	* @param folders - Instance of BaseFolders
	* @param type - The type of input (e.g. fFolderGUID, fFileGUID, dID, dDocName)
	* @param id - Identifier to check against
	* @param capability - Capability that need to be test (e.g. UPDATE_SECURITY_GROUP)
	* @param isInternal - If true, this is called from internal code and not through external service call
	* @return String result. "1" if allowed, "0" if not, "-1" if the capability does not apply to the type.
	* @throws DataException, ServiceException
	*/	
	protected String testCapability(BaseFolders folders, String type, String id
		, Capability capability,boolean isInternal) throws ServiceException, DataException {
		
		// print trace that testing started for type and id.
		Report.trace("capabilitytesting",
					"Start testing " + capability + " for " + type + "=" + id, null);
			
		// -1 is kept when the capability does not apply to the given type. For example, fFileGUID
		// with CHECK_OUT fails every type test and returns -1 unchanged.
		String result = "-1";
		// itemID is the typed key handed to the folder lookup; type fFolderGUID with id FLD_ROOT
		// gives fFolderGUID:FLD_ROOT. Type names are compared ignoring case throughout, while ids
		// are compared exactly.
		String itemID = type + ":" + id;
		if (type.equalsIgnoreCase("dDocName")) {
		// getting fileGUID if possible
			String fileGUID = m_binder.getLocal("docFileGUID");
			// getFileGUIDByDocName is asked only when the binder's docFileGUID is null or empty,
			// so a caller-supplied GUID always wins over the lookup by name.
			if (fileGUID == null || fileGUID.length() == 0) {
				fileGUID = getFileGUIDByDocName(id, isInternal);
			}
			// When a GUID is found, a document DOC1 whose file GUID is G1 is tested as
			// fFileGUID:G1; otherwise itemID stays dDocName:DOC1. The original type and id are
			// still what the type tests and checkout status calls below use.
			if (fileGUID != null && fileGUID.length() > 0) {
				itemID = "fFileGUID:" + fileGUID;
				}
			}
		// getting user name for validations			
		String userName = m_service.getUserData().m_name;
		// Every case ends in a break, including the early breaks inside nested ifs, so no case
		// runs into the next. An early break always follows setting result to 0, so it also skips
		// the post-test filter, which runs only on 1.
		switch (capability) {
		case CREATE_CHILD_FOLDER:
		case CREATE_CHILD_DOCUMENT: {
		// validating permissions
			if (type.equalsIgnoreCase("fFolderGUID")) {
				// Creating children is refused outright in the users folder, the current user's
				// favorites folder (FLD_USER:<user name>:FAVORITES) and any system library,
				// decided from the id before any lookup.
				if (id.equals("FLD_USERS") || id.equals("FLD_USER:" + userName + ":FAVORITES") 
						|| id.equals("FLD_SYSTEM_LIBRARY") 
						|| FoldersUtils.isSystemLibrary(id)) {
					result = "0";
					break;
					} else if (capability.equals(Capability.CREATE_CHILD_DOCUMENT) && id.equals("FLD_ENTERPRISE_LIBRARY")) {
						result = "0";
						break;
						} else if (itemID.endsWith(":SHARED_WITH_ME") || itemID.endsWith(":SHARED_BY_ME")){
							result = "0";
							break;
							} else {
							// Folder lookups in this method pass the flag value 1024 and file or
							// document lookups pass 2049; the value goes to
							// fldGetFolderItemForCapabilityTest unchanged.
							int flags = 1024;
							FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
							// A missing item or a shortcut leaves result at -1. A read-only folder
							// gives 0 before the contribute test is run.
							if (folderItem != null && !folderItem.isShortcut()) {
								if (FoldersUtils.isReadOnlyFolder(folderItem)) {
									result = "0";
									break;
									}
							// running test Contribute Permission	
								result = testContributePermissions(folderItem,0);
								}
							break;
							}
			} else {
				// Any type other than fFolderGUID leaves result at -1 for both create
				// capabilities.
				break;
				}
			}
		case FILE_DOCUMENT: {
			// Filing is tested only by document name, which is why itemID may already point at the
			// owning file GUID.
			if (type.equalsIgnoreCase("dDocName")) {
				int flags = 2049;
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null) {
			// performing Write Permission
					result = testWritePermissions(folderItem,0);
					// Write permission alone is not enough: a document that is already filed, or
					// whose item lacks its original name, is refused.
					if (result.equals("1") && isDocFiled(folderItem)) {
						result = "0";
						}
					if (result.equals("1") && !FoldersUtils.hasOriginalName(folderItem)) {
						result = "0";
						}
					}
				}
			break;
			}
		case UNFILE_DOCUMENT: {
			if (type.equalsIgnoreCase("fFileGUID") || type.equalsIgnoreCase("dDocName")) {
				int flags = 2049;
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				// A shortcut reached by file GUID is not tested here, but a dDocName lookup goes
				// ahead whether or not its item is a shortcut.
				if (folderItem != null && (!folderItem.isShortcut() || type.equalsIgnoreCase("dDocName")) ) {
			// performing Delete Permissions
					result = testDeletePermissions(folderItem, 0);
					// With the AuthorDelete setting on (it defaults to false), a user refused
					// delete rights may still proceed if they can read the item and are its
					// author. The author comes from dDocAuthor for document names and from fOwner
					// for file GUIDs.
					if (result.equals("0") && SharedObjects.getEnvValueAsBoolean("AuthorDelete", false)) {
						if (folderItem.hasReadPermissions(0)) {
							String authorField = "dDocAuthor";
							if (!type.equalsIgnoreCase("dDocName")) {
								authorField = "fOwner";
								}
							String author = folderItem.getFieldValue(authorField);
							if (author != null && author.equals(userName)) {
								result = "1";
								}
							}	
						}
					// These checks run after the author override, so they can still turn an
					// author's 1 into 0: the document must be filed and its parent folder must not
					// be read-only.
					if (result.equals("1") && !isDocFiled(folderItem)) {
						result = "0";
						}
					if (result.equals("1") && FoldersUtils.isReadOnlyFolder(folderItem.getParent(0))) {
						result = "0";
						}
					}
				}
			break;
			}
		case UPDATE_METADATA: {
			if (type.equalsIgnoreCase("fFolderGUID") || type.equalsIgnoreCase("fFileGUID")) {
				// System libraries, and folders that FoldersUtils reports read-only for this user,
				// never allow metadata updates; this is decided by id without loading the folder.
				if (type.equalsIgnoreCase("fFolderGUID")&& (id.equals("FLD_SYSTEM_LIBRARY") 
						|| FoldersUtils.isSystemLibrary(id) 
						|| FoldersUtils.isReadOnlySystemFolder(id, userName))) {
					result = "0";
					break;
					}
				int flags = 1024;
				if (type.equalsIgnoreCase("fFileGUID")) {
					flags = 2049; 
					}
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null) {
			// performing Edit permissions
					result = testEditPermissions(folderItem, 0);
					// The enterprise library also needs admin permission, so an editor without
					// admin rights ends with 0 there.
					if (result.equals("1") && type.equalsIgnoreCase("fFolderGUID") && id.equals("FLD_ENTERPRISE_LIBRARY")) {
						result = testAdminPermissions(folderItem, 0);
						}
					if (result.equals("1") && type.equalsIgnoreCase("fFolderGUID") && FoldersUtils.isReadOnlyFolder(folderItem)) {
						result = "0";
						break;
						} 
					// The parent is needed to spot shortcuts that sit directly inside a shared
					// view.
					if (result.equals("1")) {
						String parentGUID = null;
						// Internal callers may pass fParentGUID in the binder, and it takes the
						// place of the loaded parent. External calls always use the item's own
						// parent; a parent that does not exist leaves parentGUID null, which skips
						// the shortcut part of the test.
						if (isInternal) { 						
							parentGUID = m_binder.getAllowMissing("fParentGUID");
							}
						if (parentGUID == null) {							
							FolderItem parent = folderItem.getParent(0);
							if (parent != null && parent.m_doesExist) {
								parentGUID = parent.m_id;
								}
							}
						// Refused when the folder itself is a shared view, or when a shortcut's
						// parent id ends in :SHARED_WITH_ME or :SHARED_BY_ME.
						if ((type.equalsIgnoreCase("fFolderGUID") && 
								(itemID.endsWith(":SHARED_WITH_ME") || itemID.endsWith(":SHARED_BY_ME"))) ||
								(parentGUID != null && folderItem.isShortcut() && 
									(parentGUID.endsWith(":SHARED_WITH_ME") || parentGUID.endsWith(":SHARED_BY_ME")))) {
							result = "0";
							}
						}
					// The isUpdateRev workflow test comes last, so it is reached only after every
					// folder rule has passed.
					if (result.equals("1")) {
			// performing workFlow Permission	
						result = testWorkflowPermissions(folderItem, "isUpdateRev", false);
						}
					}
				} else if (type.equalsIgnoreCase("dID")) {
					// A revision id is tested with the document permission value 2, and then the
					// revision's workflow state is tested with isUpdateRev.
					result = testDocPermissions(id, 2, capability);
					if (result.equals("1")) {
						result = testWorkflowPermissions(type, id, "isUpdateRev", false);
						}
					}
			// Files and revisions must also have checkout status 0; any other value from
			// docCheckoutStatus turns an allowed update into 0. Folders skip this step.
			if ((type.equalsIgnoreCase("fFileGUID") || type.equalsIgnoreCase("dID")) && result.equals("1")) {
			// getting CheckoutStatus
				int status = FoldersUtils.docCheckoutStatus(type, id, false, m_binder, m_service, m_workspace);
					if (status != 0) {
						result = "0";
						}
					}
			break;
			} 
		case UPDATE_SECURITY_GROUP:
		case UPDATE_ACCOUNT: {
			if (type.equalsIgnoreCase("fFolderGUID")) {
				int flags = 1024; 
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null && !folderItem.isShortcut()) {
					// The folder's author needs only write permission, while anyone else needs
					// delete permission to change its security group or account.
					if (isAuthor(folderItem)) {
			// performing Write Permission
						result = testWritePermissions(folderItem,0);
						} else {
			// performing Delete Permission
							result = testDeletePermissions(folderItem,0);
							} 
					// Read-only system folders and read-only folders are refused only after the
					// permission check, so they yield 0 rather than -1.
					if (result.equals("1") && type.equalsIgnoreCase("fFolderGUID") && (FoldersUtils.isReadOnlySystemFolder(id, userName) || FoldersUtils.isReadOnlyFolder(folderItem))) {
						result = "0";
						}
					if (result.equals("1") && (itemID.endsWith(":SHARED_WITH_ME") || itemID.endsWith(":SHARED_BY_ME"))) {
						result = "0";
						}
					}				
				} else if (type.equalsIgnoreCase("dID")) {
					// Revision ids are tested with the value 8, must have checkout status 0, and
					// must then pass a workflow test whose action depends on which field is
					// changing.
					result = testDocPermissions(id, 8, capability);
					if (result.equals("1")) {
			// # get document Checkout Status
						int status = FoldersUtils.docCheckoutStatus(type, id, false, m_binder, m_service, m_workspace);
						if (status != 0) {
							result = "0";
							}
						}
					if (result.equals("1")) {
			// performing workFlow Permission	
							String action = "isUpdateRev";
							// UPDATE_SECURITY_GROUP asks the workflow about
							// isUpdateRevSecurityGroup, while UPDATE_ACCOUNT keeps isUpdateRev.
							if (capability.equals(Capability.UPDATE_SECURITY_GROUP)) {
								action = "isUpdateRevSecurityGroup";
								} 
							result = testWorkflowPermissions(type, id, action, false);
							}
					}
			break;
			} 
		case UPDATE_ACCESS_CONTROL_LIST: {
			if (type.equalsIgnoreCase("fFolderGUID")) {
				int flags = 1024;
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null && !folderItem.isShortcut()) {
					// An author may change a folder's ACL with write permission only while the
					// folder has no ACL yet. Once one exists, and for anyone who is not the
					// author, admin permission is tried first.
					if (isAuthor(folderItem) && !hasACL(folderItem)) {
			// performing Write Permission
						result = testWritePermissions(folderItem,0);
						} else {
			// performing Admin Permission
							result = testAdminPermissions(folderItem,0);
							// Without admin rights the user can still qualify by holding delete
							// permission and then passing the ACL permission test with the value
							// 8; failing either gives 0.
							if (result.equals("0")) {
								result = testDeletePermissions(folderItem,0);
								if (result.equals("1")) {
			// performing ACL Permission
									result = testACLPermissions(folderItem,8);
									} 
								}
							}
					if (result.equals("1") && (FoldersUtils.isReadOnlySystemFolder(id, userName) || FoldersUtils.isReadOnlyFolder(folderItem))) {
						result = "0";
						}
					if (result.equals("1") && (itemID.endsWith(":SHARED_WITH_ME") || itemID.endsWith(":SHARED_BY_ME"))) {
						result = "0";
						}
					}
				} else if (type.equalsIgnoreCase("dID")) {
					// The revision path follows the same order as UPDATE_SECURITY_GROUP: the
					// document test with 8, checkout status 0, then the isUpdateRev workflow test.
					result = testDocPermissions(id, 8, capability);
					if (result.equals("1")) {
			// # get document Checkout Status
						int status = FoldersUtils.docCheckoutStatus(type, id, false, m_binder, m_service, m_workspace);
						if (status != 0) {
							result = "0";
							}
						}
					if (result.equals("1")) {
			// performing workflow Permission	
							result = testWorkflowPermissions(type, id, "isUpdateRev", false);
							}
					}
			break;
			} 
		case UPDATE_AUTHOR: {
			if (type.equalsIgnoreCase("fFolderGUID")) {
				int flags = 1024;
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null && !folderItem.isShortcut()) {
			// performing Admin Permission
					result = testAdminPermissions(folderItem,0);
					// An owner without admin rights may change the author only when
					// AllowOwnerToChangeAuthor is enabled, which defaults to false. Read-only and
					// shared-view vetoes still apply afterwards.
					if (result.equals("0") && isAuthor(folderItem) && SharedObjects.getEnvValueAsBoolean("AllowOwnerToChangeAuthor", false)) {
						result = "1";
						}
					if (result.equals("1") && (FoldersUtils.isReadOnlySystemFolder(id, userName) || FoldersUtils.isReadOnlyFolder(folderItem))) {
						result = "0";
						}
					if (result.equals("1") && (itemID.endsWith(":SHARED_WITH_ME") || itemID.endsWith(":SHARED_BY_ME"))) {
						result = "0";
						}
					}
				} else if (type.equalsIgnoreCase("dID")) {
					// Revision ids go through the same three steps as the account and ACL
					// capabilities: document test with 8, checkout status 0, then workflow.
					result = testDocPermissions(id, 8, capability);
					if (result.equals("1")) {
			// # get document Checkout Status
						int status = FoldersUtils.docCheckoutStatus(type, id, false, m_binder, m_service, m_workspace);
						if (status != 0) {
							result = "0";
							}
						}
					if (result.equals("1")) {
			// performing Workflow Permission 
							result = testWorkflowPermissions(type, id, "isUpdateRev", false);
							}
					}
			break;
			} 
		case MOVE: {
			if (type.equalsIgnoreCase("fFolderGUID") || type.equalsIgnoreCase("fFileGUID") || type.equalsIgnoreCase("dDocName")) {
				// The system library, system libraries and folders that are read-only system
				// folders for this user cannot be moved; this is decided from the id before the
				// item is loaded.
				if (type.equalsIgnoreCase("fFolderGUID") && (id.equals("FLD_SYSTEM_LIBRARY") || 
						FoldersUtils.isReadOnlySystemFolder(id, userName) || FoldersUtils.isSystemLibrary(id))) {
					result = "0";
					break;
					}
				int flags = 1024;
				if (type.equalsIgnoreCase("fFileGUID") || type.equalsIgnoreCase("dDocName")) {
					flags = 2049;
					}
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null) {
					// A folder cannot be moved when it or its parent is read-only, and this is
					// checked before any permission test.
					if (type.equalsIgnoreCase("fFolderGUID") && (FoldersUtils.isReadOnlyFolder(folderItem) || FoldersUtils.isReadOnlyFolder(folderItem.getParent(0)))) {
						result = "0";
						break;
						}
					// Moving a shortcut needs only read permission on it, while moving a real
					// folder or file needs write permission.
					if (folderItem.isShortcut()) {
			// performing Read Permissions
						result = testReadPermissions(folderItem, 0);
						} else {
			// performing Write Permissions
							result = testWritePermissions(folderItem,0);
							}
					if (result.equals("1")) {
						FolderItem parent = folderItem.getParent(0);
						// Three vetoes apply once permission is granted: an unfiled document named
						// by dDocName, a folder that is itself a shared view, and a shortcut whose
						// existing parent is a shared view.
						if ((type.equalsIgnoreCase("dDocName") && !isDocFiled(folderItem)) ||
								( type.equalsIgnoreCase("fFolderGUID") && 
										(itemID.endsWith(":SHARED_WITH_ME") || itemID.endsWith(":SHARED_BY_ME"))) ||
								(parent != null && parent.m_doesExist && folderItem.isShortcut() && 
									(parent.m_id.endsWith(":SHARED_WITH_ME") || parent.m_id.endsWith(":SHARED_BY_ME")))) {
							result = "0";
							}
						}
					// Leaf items whose item lacks its original name cannot be moved; the m_isLeaf
					// test keeps folders out of this rule.
					if (result.equals("1") && folderItem.m_isLeaf && !FoldersUtils.hasOriginalName(folderItem)) {
						result = "0";
						}
					}
				}
			break;
			}
		case COPY: {
			if (type.equalsIgnoreCase("fFolderGUID") || type.equalsIgnoreCase("fFileGUID") || type.equalsIgnoreCase("dDocName")) {
				// Copy uses the same id-based exclusions as move but checks neither read-only
				// folders nor shared views, only permission, filing and the original-name rule.
				if (type.equalsIgnoreCase("fFolderGUID") && 
						(id.equals("FLD_SYSTEM_LIBRARY") || FoldersUtils.isReadOnlySystemFolder(id, userName) || FoldersUtils.isSystemLibrary(id))) {
					result = "0";
					break;
					}
				int flags = 1024;
				if (type.equalsIgnoreCase("fFileGUID") || type.equalsIgnoreCase("dDocName")) {
					flags = 2049;
					}
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null) {
					if (folderItem.isShortcut()) {
			// performing Read Permissions
						result = testReadPermissions(folderItem, 0);
						} else {
							result = testWritePermissions(folderItem,0);
							}
					if (result.equals("1") && type.equalsIgnoreCase("dDocName") && !isDocFiled(folderItem)) {
						result = "0";
						}
					if (result.equals("1") && folderItem.m_isLeaf && !FoldersUtils.hasOriginalName(folderItem)) {
						result = "0";
						}
					}
				}
			break;
			}
		case DELETE: {
			if (type.equalsIgnoreCase("fFolderGUID") || type.equalsIgnoreCase("fFileGUID") || type.equalsIgnoreCase("dDocName")) {
				// Unlike move and copy, delete also refuses the enterprise library by id.
				if (type.equalsIgnoreCase("fFolderGUID") && (FoldersUtils.isReadOnlySystemFolder(id, userName) 
						|| id.equals("FLD_ENTERPRISE_LIBRARY") || id.equals("FLD_SYSTEM_LIBRARY") 
						|| FoldersUtils.isSystemLibrary(id))) {
					result = "0";
					break;
					}
				int flags = 1024;
				if (type.equalsIgnoreCase("fFileGUID") || type.equalsIgnoreCase("dDocName")) {
					flags = 2049; 
					}
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null) {
					if (type.equalsIgnoreCase("fFolderGUID") && (FoldersUtils.isReadOnlyFolder(folderItem) || FoldersUtils.isReadOnlyFolder(folderItem.getParent(0)))) {
						result = "0";
						break;
						}
			// performing Delete Permission
					result = testDeletePermissions(folderItem, 0);
					// This is the same author override as UNFILE_DOCUMENT: a refused delete
					// becomes 1 for an author with read access when AuthorDelete is set.
					if (result.equals("0") && SharedObjects.getEnvValueAsBoolean("AuthorDelete", false)) {
						if (folderItem.hasReadPermissions(0)) {
							String authorField = "dDocAuthor";
							if (!type.equalsIgnoreCase("dDocName")) {
								authorField = "fOwner";
								}
							String author = folderItem.getFieldValue(authorField);
							if (author != null && author.equals(userName)) {
								result = "1";
								}
							}
						}
					// The shared-view test reuses the parent resolution from UPDATE_METADATA, so
					// internal callers can steer it through fParentGUID.
					if (result.equals("1")) {
						String parentGUID = null;
						if (isInternal) { 						
							parentGUID = m_binder.getAllowMissing("fParentGUID"); 						
							}
						if (parentGUID == null) {							
							FolderItem parent = folderItem.getParent(0);
							if (parent != null && parent.m_doesExist) {
								parentGUID = parent.m_id;
								}
							}
						if ((type.equalsIgnoreCase("fFolderGUID") && 
								(itemID.endsWith(":SHARED_WITH_ME") || itemID.endsWith(":SHARED_BY_ME"))) || 
								(parentGUID != null && folderItem.isShortcut() && 
										(parentGUID.endsWith(":SHARED_WITH_ME") || parentGUID.endsWith(":SHARED_BY_ME")))) {
							result = "0";
							}
						}
					// Only files and documents take the isDeleteRev workflow test; folders skip
					// it.
					if (result.equals("1") && !type.equalsIgnoreCase("fFolderGUID")) {
	// performing workflow Permission
						result = testWorkflowPermissions(folderItem, "isDeleteRev", false);
						}
					}
				} 
			break;
			} 
		case PROPAGATE_METADATA: {
			if (type.equalsIgnoreCase("fFolderGUID")) {
				// Propagation is never allowed on the enterprise library, the system library,
				// system libraries or read-only system folders, whatever the user's rights.
				if (id.equals("FLD_ENTERPRISE_LIBRARY") || id.equals("FLD_SYSTEM_LIBRARY") || 
						FoldersUtils.isSystemLibrary(id) || FoldersUtils.isReadOnlySystemFolder(id, userName)) {
					result = "0";
					break;
					}
				int flags = 1024;
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null && !folderItem.isShortcut()) {
			// Performing Edit Permission
					result = testEditPermissions(folderItem, 0);
					if (result.equals("1")) {
						// Folders whose fApplication is query.retention or framework.cloud are
						// refused even for editors, while a missing value does not block.
						String application = folderItem.getFieldValue("fApplication");
						if (application != null && (application.equals("query.retention") || application.equals("framework.cloud"))) {
							result = "0";
							}
						} 
					if (result.equals("1") && result.equals("1") && 
							(itemID.endsWith(":SHARED_WITH_ME") || itemID.endsWith(":SHARED_BY_ME"))) {
						result = "0";
						}
					}
				}
			break;
			}
		case CHECK_OUT: {
			if (type.equalsIgnoreCase("dDocName")) {
				int flags = 2049;
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null) {
					// An item in workflow needs only read permission to be checked out and other
					// items need edit permission; the workflow test that follows has the last word
					// for both.
					if (FoldersUtils.isItemInWorkflow(folderItem)) {
						result = testReadPermissions(folderItem, 0);
						} else {
			// Performing Edit Permission
						result = testEditPermissions(folderItem, 0);
						}
					if (result.equals("1")) {
			// # get document Checkout Status
						int status = FoldersUtils.docCheckoutStatus(type, id, false, m_binder, m_service, m_workspace);
						if (status != 0) {
							result = "0";
							}
						}
					if (result.equals("1")) {
	// performing Workflow Permission	
						result = testWorkflowPermissions(folderItem, "checkout", false);
						}
					}
				}
			break;
			}
		case CANCEL_CHECK_OUT: {
			if (type.equalsIgnoreCase("dDocName")) {
				int flags = 2049;
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null) {
					if (FoldersUtils.isItemInWorkflow(folderItem)) {
						result = testReadPermissions(folderItem, 0);
						} else {
			// Performing Edit Permission
							result = testEditPermissions(folderItem, 0);
							}
					if (result.equals("1")) {
						boolean isAdmin = false;
						// The user counts as admin when bit 8 is set in the item's permissions;
						// for example, permissions 15 give 15 & 8 = 8, so isAdmin is true.
						int permissions = folderItem.getPermissions(0);
						if ((permissions & 8) != 0) {
							isAdmin = true;
							}
						// Cancelling is allowed at status 1 for anyone who passed the permission
						// test, at status 2 only for admins, and at no other status. Status 2 with
						// permissions 3 gives 3 & 8 = 0, so the result is 0.
						int status = FoldersUtils.docCheckoutStatus(type, id, false, m_binder, m_service, m_workspace);
						if (status != 1) {
							if (status != 2 || !isAdmin) {
								result = "0";
								}
							}
						}
					}
				}
			break;
			}
		case CHECK_IN: {
			if (type.equalsIgnoreCase("dDocName")) {
				int flags = 2049;
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null) {
//# to get document Checkout Status
					int status = FoldersUtils.docCheckoutStatus(type, id, false, m_binder, m_service, m_workspace);
					if (status == 1) {
						if (FoldersUtils.isItemInWorkflow(folderItem)) {
			// Performing Read Permission
							result = testReadPermissions(folderItem, 0);
							} else {
								result = testWritePermissions(folderItem, 0);
								}
						if (result.equals("1")) {
	//Performing Workflow Permission	
							result = testWorkflowPermissions(folderItem, "isNewRev", false);
							}
						} else if (status  == 0) {
							if (FoldersUtils.isItemInWorkflow(folderItem)) {
			// Performing Read Permission
								result = testReadPermissions(folderItem, 0);
								} else {
									result = testEditPermissions(folderItem, 0);
									if (result.equals("1")) {
										result = testWritePermissions(folderItem, 0);
										}
									}
							if (result.equals("1")) {
	//Performing Workflow Permission	
								result = testWorkflowPermissions(folderItem, "checkout", false);
								}
							}
				// Any status other than 0 or 1 refuses check-in and replaces the -1 that would
				// otherwise be returned.
				if (status != 1 && status != 0) {
					result = "0";
					}
				}
				}
			break;
			}
		case DELETE_REVISION: {
			if (type.equalsIgnoreCase("dID")) {
			
			// Performing Document Permission	
			result = testDocPermissions(id, 4 , capability);
				if (result.equals("1")) {
					// The revision's workflow state is tested with isDeleteRev only after the
					// document permission test with 4 has passed.
					result = testWorkflowPermissions(type, id, "isDeleteRev", false);
					}
				if (result.equals("1")) {
					// The owning file GUID is taken from docFileGUID, then from fFileGUID for
					// internal callers only, and then from the dDocName in DOC_INFO or in a
					// QdocNameByID query on the dID, mapped through getOwnerFileGUID.
					String fileGUID = m_binder.getLocal("docFileGUID");
					if (fileGUID == null || fileGUID.length() == 0) {
						if (isInternal) {
							fileGUID = m_binder.getAllowMissing("fFileGUID");
							}
						if (fileGUID == null || fileGUID.length() == 0) {
							Map args = new HashMap();
							// A DOC_INFO result set already in the binder is used in place of a
							// query, so it has to describe this dID.
							ResultSet rset = m_binder.getResultSet("DOC_INFO");
							if (rset == null) {
								args.put("dID", id);															
								rset = m_workspace.createResultSet("QdocNameByID", new MapParameters(args));
								}
							if (rset != null && rset.first()) {
								fileGUID = FoldersUtils.getOwnerFileGUID(rset.getStringValueByName("dDocName"), m_workspace);
								}
							}
						}
					// When a file GUID is found, a revision whose parent folder is read-only
					// cannot be deleted. Without one, no folder check is made and the earlier
					// result stands.
					if (fileGUID != null && fileGUID.length() > 0) {
						String identifier = "fFileGUID:" + fileGUID;
						int flags = 2049;
						FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(identifier, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
						if (folderItem != null && FoldersUtils.isReadOnlyFolder(folderItem.getParent(0))) {
							result = "0";
							}						
						}
					}
				}
			break;
			}
		case RESTORE_REVISION: {
			if (type.equalsIgnoreCase("dID")) {
				
			// Performing Edit Permissions		
				result = testDocPermissions(id, 2 , capability);
				
				// After the document test with 2, the revision's row is taken from DOC_INFO or
				// from a QdocNameByID query on the dID.
				if (result.equals("1")) {
					Map args = new HashMap();
					ResultSet rset = m_binder.getResultSet("DOC_INFO");
					if (rset == null) {
						args.put("dID", id);															
						rset = m_workspace.createResultSet("QdocNameByID", new MapParameters(args));
						}
					
					if (rset != null && rset.first()) {
						String workflowState = rset.getStringValueByName("dWorkflowState");						
						// A revision with any non-blank workflow state cannot be restored, and the
						// break leaves the switch at once.
						if (workflowState != null && workflowState.trim().length() > 0) {
							result = "0";	
							break;
							}
						String docName = null;
						boolean isReloadDocInfo = true;
						docName = rset.getStringValueByName("dDocName");
						String revRank = rset.getStringValueByName("dRevRank");
						// A dRevRank of 0 tells docCheckoutStatus not to reload document info; any
						// other rank, or a missing one, makes it reload.
						if (revRank != null && revRank.equals("0")) {
							isReloadDocInfo = false;
							}
						int status = FoldersUtils.docCheckoutStatus("dDocName", docName, isReloadDocInfo, m_binder, m_service, m_workspace);						
						// Status 2 from docCheckoutStatus refuses the restore but does not break,
						// so the later test is simply skipped because result is no longer 1.
						if (status == 2) {
							result = "0";
							}
						
						if (result.equals("1") && docName != null) {
							args.put("dDocName", docName);													
							// The latest revision is read with QlatestDocInfoByName and copied
							// into a DataResultSet for the permission tests. The args map still
							// holds dID whenever the query branch above filled it.
							ResultSet latestDocInfo = m_workspace.createResultSet("QlatestDocInfoByName", new MapParameters(args));
							DataResultSet latestDocInfoRS = new DataResultSet();
							latestDocInfoRS.copy(latestDocInfo);
							
		// Performing Permissions test on Latest Document Revision
							result = testDocPermissions(latestDocInfoRS, 2 , capability);
							// The user must hold 2 on the latest revision. When isSecurityChanged
							// reports a difference between the latest and the restored revision,
							// the user must also hold 8.
							if (result.equals("1") && isSecurityChanged(latestDocInfoRS, rset)) {
								// Performing Permissions test on Latest Document Revision
								result = testDocPermissions(latestDocInfoRS, 8 , capability);
								}							
							}
						}
					}				
				}
			break;
			}
		case LATEST_REVISION: {
			if (type.equalsIgnoreCase("dID")) {
				// testLatestRevision alone decides this capability, with no folder lookup and no
				// workflow test.
				result = testLatestRevision(id);
				}
			break;
			}
		
		case FOLLOW: 
		case UNFOLLOW: {
			boolean isTestFollow = false;
			// FOLLOW and UNFOLLOW share this code and differ only in the isTestFollow flag given
			// to the permission test.
			if (capability.equals(Capability.FOLLOW)) {
				isTestFollow = true;
				}
			if (type.equalsIgnoreCase("fFolderGUID") || type.equalsIgnoreCase("dDocName")) {
				// The root, users, favorites, enterprise library and system library folders can be
				// neither followed nor unfollowed.
				if (type.equalsIgnoreCase("fFolderGUID") && ( id.equals("FLD_USERS") || id.equals("FLD_USER:" + userName + ":FAVORITES") ||
						id.equals("FLD_ENTERPRISE_LIBRARY") || id.equals("FLD_ROOT") || id.equals("FLD_SYSTEM_LIBRARY") || FoldersUtils.isSystemLibrary(id))) {
					result = "0";
					break;
					}
				int flags = 1024;
				if (type.equalsIgnoreCase("dDocName")) {
					flags = 2049;
					}
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				// Folder shortcuts are left at -1, but a document named by dDocName is tested even
				// when its item is a shortcut.
				if (folderItem != null && (!folderItem.isShortcut() || type.equalsIgnoreCase("dDocName"))) {
			// Performing Follow/Unfollow Permissions
					result = testFollowUnfollowPermissions(folderItem, type, isTestFollow, 0);
					}
				}
			break;
			}
		case APPROVE: {
			if (type.equalsIgnoreCase("dDocName")) {
				int flags = 2049;
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null) {
			// Performing Read Permissions
					result = testReadPermissions(folderItem, 0);
					// APPROVE, SIGN_AND_APPROVE and REJECT each need read permission and then a
					// workflow test with their own action name. Only dDocName applies to them.
					if (result.equals("1")) {
						result = testWorkflowPermissions(folderItem, "approve", false);
						}
					}
				}
			break;
			}
		case SIGN_AND_APPROVE: {
			if (type.equalsIgnoreCase("dDocName")) {
				int flags = 2049;
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null) {
			// Performing Read Permissions
					result = testReadPermissions(folderItem, 0);
					if (result.equals("1")) {
						result = testWorkflowPermissions(folderItem, "signAndApprove", false);
						}
					}
				}
			break;
			}
		case REJECT: {
			if (type.equalsIgnoreCase("dDocName")) {
				int flags = 2049;
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null) {
			// Performing Read Permissions
					result = testReadPermissions(folderItem, 0);
					if (result.equals("1")) {
						result = testWorkflowPermissions(folderItem, "reject", false);
						}
					}
				}
			break;
			}
		case CREATE_DOCS_SHARE:
		case REMOVE_DOCS_SHARE: {
			// Docs share capabilities accept any type and leave the decision to the
			// testDocsShareCapability filter. The item is cached as folderItem and
			// TestCapabilities_Result is preset to 0, and whatever value the filter leaves there
			// becomes the result.
			int flags = 1024;
			FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
			m_service.setCachedObject("folderItem", folderItem);
			m_binder.putLocal("TestCapabilities_Capability", capability.toString());
			m_binder.putLocal("TestCapabilities_Result", "0");
			PluginFilters.filter("testDocsShareCapability", m_workspace, m_binder, m_service);
			// The cached item and the result local are cleared afterwards so later tests do not
			// see them; TestCapabilities_Capability stays in the binder.
			m_service.setCachedObject("folderItem", null);
			result = m_binder.getLocal("TestCapabilities_Result");
			m_binder.removeLocal("TestCapabilities_Result");
			break;
			}
		// Every current Capability constant has its own case above, so no current value reaches
		// this default.
		default: String msg = LocaleUtils.encodeMessage("csUndefinedCapability", null); 
				m_service.createServiceException(null, msg);
				break;
			} 
		// A granted result on anything but a folder is passed to the postTestCapability filter,
		// which may keep it or replace it.
		if (result.equals("1")) {
			try {
				if (!type.equalsIgnoreCase("fFolderGUID")) {
					String fileGUID = null;
					int flags = 2049;
					FolderItem folderItem = null;
					// For a revision id the item is found through the same GUID chain as
					// DELETE_REVISION. When the query path finds no owning file GUID, the document
					// is looked up by name as dDocName:<name>.
					if (type.equalsIgnoreCase("dID")) {
						fileGUID = m_binder.getLocal("docFileGUID");
						if (fileGUID == null || fileGUID.length() == 0) {
							if (isInternal) {
								fileGUID = m_binder.getAllowMissing("fFileGUID");
								}
							if (fileGUID == null || fileGUID.length() == 0) {
								Map args = new HashMap();
								ResultSet rset = m_binder.getResultSet("DOC_INFO");
								if (rset == null) {
									args.put("dID", id);															
									rset = m_workspace.createResultSet("QdocNameByID", new MapParameters(args));
									}									
								if (rset != null && rset.first()) {
									String dDocName = rset.getStringValueByName("dDocName");
									fileGUID = FoldersUtils.getOwnerFileGUID(dDocName, m_workspace);
									if (fileGUID != null && fileGUID.length() > 0) {
										fileGUID = "fFileGUID:" + fileGUID;
										} else {
											fileGUID = "dDocName:" + dDocName;
											}
									}
								}
							}
						folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(fileGUID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
						} else {
							// Other types reuse itemID, so a dDocName that was mapped to its file
							// GUID at the start is looked up by GUID.
							folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
							}					
					// When no item is found, the filter is skipped and the 1 stands.
					if (folderItem != null) {						
						// The filter sees the item both as an object and as a result set, with
						// TestCapabilities_Result preset to 1. Both cached objects are set back to
						// null once it returns normally.
						m_service.setCachedObject("folderItem", folderItem);
						m_service.setCachedObject("folderItemResultset", folderItem.constructResultSet());
						m_binder.putLocal("TestCapabilities_Capability", capability.toString());
						m_binder.putLocal("TestCapabilities_Result", "1");
						PluginFilters.filter("postTestCapability", m_workspace, m_binder, m_service);
						m_service.setCachedObject("folderItem", null);
						m_service.setCachedObject("folderItemResultset", null);
						// The filter's value replaces the result, and the local is removed so it
						// does not carry over into the next capability test on the same binder.
						result = m_binder.getLocal("TestCapabilities_Result");
						m_binder.removeLocal("TestCapabilities_Result");
						}
					}
			} catch (Exception e) {
				// a failure in the post-test filter denies the capability
				Report.trace("capabilitytesting",
						"Post-test filter failed for " + capability + " on " + type + "=" + id, e);
				result = "0";
				}
		}
		// print trace that testing Ended for type and id.
		Report.trace("capabilitytesting", 
					"End testing " + capability + " for " + type + "=" + id, null);
		
		// The value is 1, 0 or -1 unless a filter stored some other string in
		// TestCapabilities_Result.
		return result;
	}

    /*
     * Decides what the current user may do with a folder or document, and runs the checks around
     * subscribing to and unsubscribing from folders. Each test returns a string: "1" grants, "0"
     * denies, and "-1" means the document row could not be found. Permission tests use FolderItem
     * permissions, document access through checkAccess with exceptions for authors, entity ACL checks,
     * and workflow checks. The workflow check runs a sub-service against a temporary binder. All
     * methods share m_service, m_binder and m_workspace from ServiceHandler, and the workflow check
     * must always hand the service its original binder back.
     */	

	/**
	 * Returns true if values specified by the FldSecurityFieldMapping 
	 * table from new ResultSet are different than the ones
	 * in the old ResultSet.
	 *
	 * @param oldDocInfo old result set containing folder/doc info
	 * @param newDocInfo new result set containing folder/doc info
	 * @return true if security has changed, false otherwise.
	 */

	protected boolean isSecurityChanged( ResultSet oldDocInfo, ResultSet newDocInfo )
	{
		// A missing row on either side is reported as no change rather than an error.
		if( oldDocInfo == null || newDocInfo == null )
		{
			return false;
		}

		Table securityFieldsMapTable = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
		// Only indices[1], the fRealColumn position, is read below; it names the column looked up
		// in both result sets.
		int[] indices = TableUtils.getIndexList(securityFieldsMapTable, new String[] {"fFoldersColumn", "fRealColumn"});

		// iterate over the column mapping names between folders and idoc
		for(int i=0; i<securityFieldsMapTable.getNumRows(); ++i)
		{
			String fieldName = securityFieldsMapTable.getString(i, indices[1]);
			// Account fields count only when accounts are in use, and xClbra fields only when
			// entity security is on. dDocAuthor never counts as a security change.
			if(!SecurityUtils.m_useAccounts && fieldName.equalsIgnoreCase("dDocAccount"))
			{
				continue;
			}
			if(!SecurityUtils.m_useEntitySecurity && fieldName.startsWith("xClbra"))
			{
				continue;
			}
			if (fieldName.equalsIgnoreCase("dDocAuthor")) 
			{
				continue;
			}        
			String oldValue = oldDocInfo.getStringValueByName(fieldName);
			String newValue = newDocInfo.getStringValueByName(fieldName);
			// A field missing from the new row is treated as unchanged. The comparison ignores
			// case, so "Public" against "public" is no change. A null old value against any
			// non-null new value counts as a change.
			if(newValue != null)
			{
				if(!newValue.equalsIgnoreCase(oldValue))
				{
					return true;
				}
			}
		}
		return false;
	}
    
	/**
	 * Compares dDocAuthor with the current user's name, case-sensitively; a missing author never
	 * matches.
	 */
	protected boolean isAuthor(ResultSet rset)
	{
		String dUser = m_service.getUserData().m_name;
		String author = rset.getStringValueByName("dDocAuthor");
		if (author != null && author.equals(dUser)) 
		{
			return true;
		}
		return false;
	}

	protected boolean isAuthor(FolderItem item)
	{
		String dUser = m_service.getUserData().m_name;
		String authorField = "dDocAuthor";
		// Folders keep their owner in fOwner, while documents use dDocAuthor.
		if (!item.m_isLeaf) 
		{
			authorField = "fOwner";
		}
		String author = item.getFieldValue(authorField);
		if (author != null && author.equals(dUser)) 
		{
			return true;
		}
		return false;
	}

	protected boolean hasACL(ResultSet rset) 
	{
		String xClbraUserList =	rset.getStringValueByName("xClbraUserList");
		String xClbraRoleList =	rset.getStringValueByName("xClbraRoleList");
		String xClbraAliasList = rset.getStringValueByName("xClbraAliasList");
		// True when any one of the three entity lists is non-empty; null and "" both count as no
		// entry.
		if ((xClbraUserList != null && xClbraUserList.length() > 0)
				|| (xClbraRoleList != null && xClbraRoleList.length() > 0)
				|| (xClbraAliasList != null && xClbraAliasList.length() > 0)) 
		{
			return true;
		}
		return false;
	}
	
	/**
	 * The folder-item form of the ACL check reads the f-prefixed copies of the same three lists.
	 */
	protected boolean hasACL(FolderItem item)
	{
		String fClbraUserList = item.getFieldValue("fClbraUserList");
		String fClbraRoleList = item.getFieldValue("fClbraRoleList");
		String fClbraAliasList = item.getFieldValue("fClbraAliasList");
		if ((fClbraUserList != null && fClbraUserList.length() > 0)
				|| (fClbraRoleList != null && fClbraRoleList.length() > 0)
				|| (fClbraAliasList != null && fClbraAliasList.length() > 0)) 
		{
			return true;
		}
		return false;
	}

	protected String testWorkflowPermissions(FolderItem item, String action, boolean isReloadDocInfo ) throws DataException, ServiceException
	{
		String result = "1";
		// Only make this call against actual documents.
		if(item != null && item.m_type != 1)
		{
			String docName = item.getFieldValue("dDocName");
			result = testWorkflowPermissions("dDocName", docName, action, isReloadDocInfo);
		}
		return result;
	}

	protected String testWorkflowPermissions(String type, String id, String action, boolean isReloadDocInfo) throws DataException, ServiceException
	{
		String result = "1";
		String docName = null;

		// Uses the cached SecurityProfileResultset when it is a DataResultSet. Otherwise it starts
		// from an empty set, which the query result below is copied into.
		DataResultSet docInfo = new DataResultSet();
		Object profileObj = m_service.getCachedObject("SecurityProfileResultset");
		if(profileObj instanceof DataResultSet)
		{
			docInfo = (DataResultSet)profileObj;
		}

		if (type.equalsIgnoreCase("dDocName"))
		{
			if (docInfo == null || !docInfo.isRowPresent())
			{
				ResultSet rset = FoldersUtils.fldGetDocInfoForCapabilityTest("QlatestDocInfoByName", 
						"dDocName", id, isReloadDocInfo, m_binder, m_workspace);
				// If the fetched row lacks any of the three workflow state columns, it is fetched
				// again with reload forced to true, so the workflow sub-service sees those states.
				if (rset.getFieldInfoIndex("dWorkflowState") < 0 ||
						rset.getFieldInfoIndex("dPublishState") < 0 ||
						rset.getFieldInfoIndex("dReleaseState") < 0)
				{
					rset = FoldersUtils.fldGetDocInfoForCapabilityTest("QlatestDocInfoByName", 
							"dDocName", id, true, m_binder, m_workspace);
				}
				
				docInfo.copy(rset);
			}
			docName = id;
		}
		else if (type.equalsIgnoreCase("dID"))
		{
			if (docInfo == null || !docInfo.isRowPresent())
			{
				ResultSet rset = FoldersUtils.fldGetDocInfoForCapabilityTest("QdocInfo",
						"dID", id, isReloadDocInfo, m_binder, m_workspace);
				if (rset.getFieldInfoIndex("dWorkflowState") < 0 ||
						rset.getFieldInfoIndex("dPublishState") < 0 ||
						rset.getFieldInfoIndex("dReleaseState") < 0)
				{
					rset = FoldersUtils.fldGetDocInfoForCapabilityTest("QdocInfo", 
							"dID", id, true, m_binder, m_workspace);
				}
				
				docInfo.copy(rset);
			}
			// The dID path needs a row to learn dDocName; with no row the test passes with "1".
			if (docInfo == null || !docInfo.first())
			{
				return result;
			}
			docName = docInfo.getStringValueByName("dDocName");
		}
		else
		{
			// A lookup type other than dDocName or dID skips the workflow check and passes.
			return result;
		}
		// retrieve local data of current binder
		DataBinder oldBinder = m_service.getBinder();
		// Snapshot of the request's local data, put back onto the service's binder in the finally
		// block so the sub-service cannot leave its values behind.
		Properties props = (Properties)m_binder.getLocalData().clone();
		oldBinder.m_localeDateFormat = null;
		DataBinder localBinder = new DataBinder();

		// copy local data
		localBinder.putLocal("dDocName",docName);

		String serviceName = null;
		// Both flags are recorded before the sub-service runs, so the finally block clears only
		// flags that the sub-service turned on.
		boolean isSignAndApprove = m_service.isConditionVarTrue("IsSignAndApprove");
		boolean isIgnoreAccounts = m_service.isConditionVarTrue("IgnoreAccounts");
		if (docInfo != null)
		{
			localBinder.addResultSet("DOC_INFO", docInfo);
		}

		// Actions are matched by substring in this order. "isUpdateRevSecurityGroup" picks the
		// update service here and is later denied if the document is in workflow. The match is
		// case-sensitive, so "signAndApprove" skips the "approve" branch.
		if(action.indexOf("checkout")>=0)
		{
			serviceName = "FLD_CHECK_WORKFLOW_FOR_CHECKOUT";
		}
		else if (action.indexOf("isNewRev") >= 0)
		{
			serviceName = "FLD_CHECK_WORKFLOW_FOR_CHECKIN";
		}
		else if (action.indexOf("isUpdateRev") >= 0)
		{
			serviceName = "FLD_CHECK_WORKFLOW_FOR_UPDATE";
		}
		else if (action.indexOf("isDeleteRev") >= 0)
		{
			serviceName = "FLD_CHECK_WORKFLOW_FOR_DELETE";
		}
		else if (action.indexOf("approve") >= 0)
		{
			// Approve, sign-and-approve and reject need the revision's dID; with no document row
			// the answer is "0" without running a service.
			serviceName = "FLD_CHECK_WORKFLOW_APPROVE";
			if (docInfo == null || !docInfo.first())
			{
				result = "0";
				return result;
			}
			String dID = docInfo.getStringValueByName("dID");
			localBinder.putLocal("dID",dID);
		}
		else if (action.indexOf("signAndApprove") >= 0)
		{
			serviceName = "FLD_CHECK_WORKFLOW_SIGN_AND_APPROVE";
			if (docInfo == null || !docInfo.first())
			{
				result = "0";
				return result;
			}
			String dID = docInfo.getStringValueByName("dID");
			localBinder.putLocal("dID",dID);
		}
		else if (action.indexOf("reject") >= 0)
		{
			serviceName = "FLD_CHECK_WORKFLOW_REJECT";
			if (docInfo == null || !docInfo.first())
			{
				result = "0";
				return result;
			}
			String dID = docInfo.getStringValueByName("dID");
			localBinder.putLocal("dID",dID);
		}
		else 
		{
			// error
			String msg = LocaleUtils.encodeMessage("csFldIllegalTestWFAction", null, action);
			m_service.createServiceException(null, msg);
		}

		// execute service using the local data of binder
		try 
		{
			// The sub-service sees only localBinder, holding dDocName, DOC_INFO and possibly dID.
			// Any exception it throws means the workflow forbids the action.
			m_service.setBinder(localBinder);
			m_service.setCachedObject("DataBinder", localBinder);
			m_service.executeServiceSimple(serviceName);
		} 
		catch(Exception e) 
		{
			result = "0";
		}
		finally 
		{
			// restore binder's local data safely
			oldBinder.setLocalData(props);
			// The binder and the cached DataBinder are restored together, so later code in the
			// request sees the same binder through both paths.
			m_service.setBinder(oldBinder);
			m_service.setCachedObject("DataBinder", oldBinder);
			if (!isSignAndApprove && m_service.isConditionVarTrue("IsSignAndApprove"))
			{
				m_service.setConditionVar("IsSignAndApprove",false);
			}
			if (!isIgnoreAccounts && m_service.isConditionVarTrue("IgnoreAccounts"))
			{
				m_service.setConditionVar("IgnoreAccounts",false);
			}
		}

		if (result.equals("1"))
		{
			// IsWorkflow is read from localBinder after the sub-service ran. A document in
			// workflow may pass other checks but may not have its security group changed.
			if (StringUtils.convertToBool(localBinder.getLocal("IsWorkflow"), false))
			{
				if (action.indexOf("isUpdateRevSecurityGroup") >= 0)
				{
					result = "0";
				}
			}
		}
		
		return result;
	}

	/**
	 * Builds the entity list from the row's ACL fields and asks whether the current user holds
	 * desiredPriv on it.
	 */
	protected String testACLPermissions(ResultSet rset, int desiredPriv) throws ServiceException, DataException
	{
		String result = "0";
		DocumentAccessSecurity das = m_service.getSecurityImplementor().getDocumentAccessSecurity();
		List<EntityValue> entityValues = das.createEntityList(true);
		das.populateEntityList(entityValues, null, rset, false, true);
		if(das.hasEntityPrivilege(m_service.getUserData().m_name, entityValues, desiredPriv))
			result = "1";
		return result;
	}

	protected String testACLPermissions(FolderItem item, int desiredPriv) throws ServiceException, DataException
	{
		String result = "0";
		DocumentAccessSecurity das = m_service.getSecurityImplementor().getDocumentAccessSecurity();
		// A folder item has no ResultSet, so its field map is wrapped into one for
		// populateEntityList, using the folders-specific entity list.
		List<EntityValue> entityValues = FoldersSecurityUtils.fldCreateEntityList();
		Properties props = new Properties();
		
		props.putAll(item.getAllFieldValuesAsMap());
		ResultSet rset = ResultSetUtils.createResultSetFromProperties(props);
		das.populateEntityList(entityValues, null, rset, false, true);
		if(das.hasEntityPrivilege(m_service.getUserData().m_name, entityValues, desiredPriv))
			result = "1";
		return result;
	}
	
	protected String testFollowUnfollowPermissions(
			FolderItem item,
			String type,
			boolean isTestFollow,
			int flags) throws ServiceException, DataException
	{
		String result = "0";
		String folderApp = item.getFieldValue("fApplication");
		// Query and framework.cloud folders can never be followed or unfollowed; everything else
		// first needs read permission.
		if(folderApp != null && (folderApp.equalsIgnoreCase("query") || folderApp.equalsIgnoreCase("framework.cloud")))
		{
			return result;
		}
		result = testReadPermissions(item, flags);

		if(result.equals("1")) 
		{
			String subscriptionID = item.m_id;
			int subscriptionType = item.m_type;
			// Following by dDocName subscribes to the document as type 3 ("Basic"). Otherwise the
			// item's own id and type are used, and type 1 maps to "Folder". Any other type sets no
			// dSubscriptionType.
			if (type.equals("dDocName")) {
				subscriptionID = item.getFieldValue("dDocName");
				subscriptionType = 3;
			}
			DataBinder db = new DataBinder();
			db.putLocal("dSubscriptionAlias", m_service.getUserData().m_name);
			db.putLocal("dSubscriptionID", subscriptionID);
			if (subscriptionType == 1) {
				db.putLocal("dSubscriptionType", "Folder");
			} else if (subscriptionType == 3) {
				db.putLocal("dSubscriptionType", "Basic");
			}
			ResultSet rset = m_workspace.createResultSet("QisSubscribed", db);
			// Follow is denied when a subscription already exists, and unfollow is denied when
			// none exists. For example, isTestFollow false with an empty QisSubscribed result
			// gives "0".
			if ((isTestFollow && rset != null && !rset.isEmpty()) ||
					(!isTestFollow && (rset == null || rset.isEmpty()))) {
				result = "0";
			}
		}

		return result;
	}

	/**
	 * Tests for Contribute permission.
	 * 
	 * @param item the folder or file item to check for
	 * @param flags the flags passed on to the permission check
	 * @return whether the current user has the Contribute permission for the object
	 */
	protected String testContributePermissions(FolderItem item, int flags) throws ServiceException, DataException
	{
		String result = null;
		// The flags go unchanged to FolderItem; the boolean is turned into "1" or "0" to match the
		// other tests here.
		if(item.hasContributePermissions(flags))
		{
			result = "1";
			}
		else
		{
			result = "0";
		}
		return result;
	}	
	
	/**
	 * Tests for Edit permission.
	 * 
	 * @param item the folder or file item to check for
	 * @param flags the flags passed on to the permission check
	 * @return whether the current user has the Edit permission for the object
	 */
	protected String testEditPermissions(FolderItem item, int flags) throws ServiceException, DataException
	{
		String result = null;
		// Same conversion as the Contribute test, for edit rights.
		if(item.hasEditPermissions(flags))
		{
			result = "1";
			}
		else
		{
			result = "0";
		}
		return result;
	}
	
	/**
	 * Tests for read permission.
	 * 
	 * @param item the folder or file item to check for
	 * @param flags the flags passed on to the permission check
	 * @return whether the current user has the Read permission for the object
	 */
	protected String testReadPermissions(FolderItem item, int flags) throws ServiceException, DataException
	{
		String result = null;
		// testFollowUnfollowPermissions relies on this read test before looking at subscriptions.
		if(item.hasReadPermissions(flags))
		{
			result = "1";
			}
		else
		{
			result = "0";
		}
		return result;
	}

	/**
	 * Tests for delete permission.
	 * 
	 * @param item the folder or file item to check for
	 * @param flags the flags passed on to the permission check
	 * @return whether the current user has the Delete permission for the object
	 */
	protected String testDeletePermissions(FolderItem item, int flags) throws ServiceException, DataException
	{
		String result = null;
		// Same "1"/"0" conversion for delete rights.
		if(item.hasDeletePermissions(flags))
		{
			result = "1";
			}
		else
		{
			result = "0";
		}
		return result;
	}
	
	/**
	 * Tests for write permission.
	 * 
	 * @param item the folder or file item to check for
	 * @param flags the flags passed on to the permission check
	 * @return whether the current user has the Write permission for the object
	 */
	protected String testWritePermissions(FolderItem item, int flags) throws ServiceException, DataException
	{
		String result = null;
		// Same "1"/"0" conversion for write rights.
		if(item.hasWritePermissions(flags))
		{
			result = "1";
			}
		else
		{
			result = "0";
		}
		return result;
	}
	
	/**
	 * Tests for admin permission.
	 * 
	 * @param item the folder or file item to check for
	 * @param flags the flags passed on to the permission check
	 * @return whether the current user has the Admin permission for the object
	 */
	protected String testAdminPermissions(FolderItem item, int flags) throws ServiceException, DataException
	{
		String result = null;
		// Unlike the other tests, this reads the whole permission mask. For example, a mask of 15
		// has bit 8 set and gives "1", while 7 gives "0".
		int permissions = item.getPermissions(flags);
		// admin permission bit
		if((permissions & 8) != 0)
		{
			result = "1";
			}
		else
		{
			result = "0";
		}
		return result;
	}

	protected String testDocPermissions(String dID, int desiredPriv, Capability capability) throws ServiceException, DataException
	{
		// Loads the revision row by dID without forcing a reload, then applies the same checks as
		// the ResultSet form.
		ResultSet rset = FoldersUtils.fldGetDocInfoForCapabilityTest("QdocInfo", "dID", dID, false, m_binder, m_workspace);
		
		return testDocPermissions(rset, desiredPriv, capability);
	}

	protected String testDocPermissions(ResultSet rset, int desiredPriv, Capability capability) throws ServiceException, DataException
	{
		String result = "-1";
		// With no row there is nothing to check, and "-1" tells callers the document was not
		// found.
		if (rset == null || !rset.first())
		{
			// error, something is wrong
			return result;
		}

		if(m_service.checkAccess(m_binder, rset, desiredPriv))
		{
			result = "1";
		}
		else
		{
			result = "0";
		}

		// authors may be granted some rights even if they otherwise lack
		// permission to do so
		if(result.equals("0") && desiredPriv == 4 &&
				m_service.checkAccess(m_binder, rset, 1) &&
				SharedObjects.getEnvValueAsBoolean("AuthorDelete", false) &&
				isAuthor(rset))
		{
			result = "1";
		}
		else if ((capability == Capability.UPDATE_SECURITY_GROUP || capability == Capability.UPDATE_ACCOUNT) && result.equals("0") &&
				desiredPriv == 8 && m_service.checkAccess(m_binder, rset, 2) &&
				isAuthor(rset))
		{
			result = "1";
		}
		else if (capability == Capability.UPDATE_AUTHOR && result.equals("0") &&
				desiredPriv == 8 &&
				SharedObjects.getEnvValueAsBoolean("AllowOwnerToChangeAuthor", false) &&
				isAuthor(rset))
		{
			result = "1";
		}
		else if ((capability == Capability.UPDATE_ACCESS_CONTROL_LIST || capability == Capability.RESTORE_REVISION) && result.equals("0") && desiredPriv == 8 &&
				m_service.checkAccess(m_binder, rset, 2) &&
				isAuthor(rset) && !hasACL(rset))
		{
			result = "1";
		}
		else if ((capability == Capability.UPDATE_ACCESS_CONTROL_LIST || capability == Capability.RESTORE_REVISION) && result.equals("0") && desiredPriv == 8 &&
				m_service.checkAccess(m_binder, rset, 2))
		{
			result = testACLPermissions(rset, 8);
		}
		return result;
	}

	protected String testLatestRevision(String dID) throws ServiceException, DataException
	{
		String result = "-1";
		// A DOC_INFO set already in the binder is trusted over a fresh query.
		ResultSet docInfo = m_binder.getResultSet("DOC_INFO");
		if (docInfo == null)
		{
			MapParameters map = new MapParameters(new HashMap<String,Object>());
			map.setObject("dID",dID);
			ResultSet rset = m_workspace.createResultSet("QlatestdID",map);
			// Compares dID with the first column of QlatestdID. For example, dID "42" with latest
			// "45" gives "0". An empty result leaves "-1".
			if (rset != null && !rset.isEmpty())
			{
				String latestdID = rset.getStringValue(0);
				if (dID.equals(latestdID))
				{
					result = "1";
				}
				else
				{
					result = "0";
				}
			}
		}
		else
		{
			String revRank = null;
			if (!docInfo.isEmpty())
			{
				revRank = docInfo.getStringValueByName("dRevRank");
			}
			// A dRevRank of "0" marks the latest revision; an empty DOC_INFO set has no rank and
			// gives "0".
			if ((revRank != null) && revRank.equals("0"))
			{
				result = "1";
			}
			else
			{
				result = "0";
			}
		}
		return result;
	}

	/**
	 * Returns the revision GUID (fFileGUID) for the file whose name is the specified
	 * docName. For an internal test the GUID is taken from the local data if present;
	 * otherwise, it is obtained from a query.
	 *
	 * @param docName the name of a file
	 * @param isInternalTest whether this a test of internal privilege
	 * @return the revision GUID
	 */
	protected String getFileGUIDByDocName( String docName, boolean isInternalTest )
			throws DataException, ServiceException
	{
		String fileGUID = null;

		if ( isInternalTest )
		{
			fileGUID = m_binder.getAllowMissing("fFileGUID");
		}
		// An absent or blank binder value, or any non-internal test, falls back to the owner file
		// GUID lookup.
		if ( fileGUID == null || fileGUID.isEmpty() )
		{
			fileGUID = FoldersUtils.getOwnerFileGUID(docName, m_workspace);
		}
		return fileGUID;
	}
	
	/**
	 * Returns whether a file item is filed or not.
	 *
	 * @param item the file item to check; folders are rejected
	 * @return true if the item is filed. false is the item is not filed.
	 */
	protected boolean isDocFiled( FolderItem item ) throws DataException, ServiceException
	{
		int itemType = item.m_type;
		// Folders are refused outright rather than answered false, because filing applies only to
		// files.
		if ( itemType == 1 )
		{
			String msg = LocaleUtils.encodeMessage("csFldUnableToCheckFileStatusForFolders", null);
			throw new ServiceException(msg);
		}

		boolean isFiled = false;
		// A file counts as filed when getParent(0) returns a parent folder.
		FolderItem parentFolder = item.getParent(0);
		if ( parentFolder != null )
		{
			isFiled = true;
		}
		return isFiled;
	}


	//----------------- Services -----------------//
	@IdcServiceAction
	public void preSubscribeFolder() throws ServiceException, DataException
	{
		String folderType = m_binder.getLocal("fFolderType");
		String folderApp = m_binder.getLocal("fApplication");
		String fIsInTrash = m_binder.getLocal("fIsInTrash");
		// If the request lacks any of the folder type, application or trash flag, all three are
		// read from the parent folder named by fParentGUID. A missing fParentGUID fails the
		// request.
		if(folderType == null || folderApp == null || fIsInTrash == null) {
			String parentGUID = m_binder.getLocal("fParentGUID");
			if(parentGUID == null) {
				String msg = LocaleUtils.encodeMessage("csRequiredFieldMissing2", null, "fParentGUID");
				throw new ServiceException(msg);
			}
			Map args = new HashMap();
			args.put("fFolderGUID", parentGUID);
			ResultSet rset = m_workspace.createResultSet("QfldFolderById", new MapParameters(args));
			if(rset != null && rset.first()) {
				folderType =  rset.getStringValueByName("fFolderType");
				folderApp = rset.getStringValueByName("fApplication");
				fIsInTrash = rset.getStringValueByName("fIsInTrash");
			}
		}
		// Items in the trash cannot be subscribed to.
		if(fIsInTrash.equals("1")) {
			String msg = LocaleUtils.encodeMessage("csFldCantActOnItemInTrash", null);
			m_service.createServiceException(null, msg);
		}
		// Soft folders and query folders are refused, matching the query-folder-or-shortcut
		// message.
		if((folderType != null && folderType.equalsIgnoreCase("soft")) || (folderApp != null && folderApp.equalsIgnoreCase("query"))) {
			String msg = LocaleUtils.encodeMessage("csFldUnableToSubscribeQueryFolderOrShortcut", null);
			throw new ServiceException(msg);
		}
		String userName = m_service.getUserData().m_name;
		String folderGUID =	m_binder.getLocal("fParentGUID");
		// The FLD_USERS root and the current user's own FAVORITES folder are treated as read-only
		// for subscription.
		if(folderGUID != null && ((folderGUID.equals("FLD_USERS"))||(folderGUID.equals("FLD_USER:" + userName + ":FAVORITES"))))
		{
			String msg = LocaleUtils.encodeMessage("csFldReadOnlyFolder",null,folderGUID);
			m_service.createServiceException(null, msg);
		}
	}
	
	@IdcServiceAction
	public void postSubscribeFolder() throws ServiceException, DataException
	{
		// add the fFolderName to the local data
		String folderGUID = m_binder.getLocal("fFolderGUID");
		// Without fFolderGUID no name is added, but the dialog can still be built.
		if ( null != folderGUID )
		{
			MapParameters map = new MapParameters(new HashMap<String,Object>());
			map.setObject("fFolderGUID",folderGUID);
			ResultSet rset = m_workspace.createResultSet("QfldFolderById", map);
			if ( null != rset )
			{
				String folderName = rset.getStringValueByName("fFolderName");
				m_binder.putLocal("fFolderName", folderName);
			}
		}
		boolean constructDialog = DataBinderUtils.getLocalBoolean(m_binder,"constructDialog",false);
		// Only when the request asks for constructDialog are the confirmation dialog and folder
		// listing markup built.
		if ( constructDialog )
		{
			FoldersServiceUtils.constructStandardDialog("fld_did_subscribe_folder_dialog", m_binder, m_service);
			BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
			baseFolders.constructFolderListingMarkup();
		}
	}
	
	@IdcServiceAction
	public void preUnsubscribeFolder() throws ServiceException, DataException
	{
		// default the subscription alias to the current user
		String aliasType = m_binder.getLocal("dSubscriptionAliasType");
		String alias = m_binder.getLocal("dSubscriptionAlias");
		// Empty or absent values are defaulted, so the unsubscribe removes the current user's own
		// user-type subscription.
		if ( aliasType == null || aliasType.length() == 0 )
		{
			aliasType = "user";
			m_binder.putLocal("dSubscriptionAliasType", aliasType);
		}
		if ( alias == null || alias.length() == 0 )
		{
			alias = m_service.getUserData().m_name;
			m_binder.putLocal("dSubscriptionAlias", alias);
		}
	}

    /*
     * Service actions for the folders framework: post-processing for the unsubscribe dialog and for
     * pending folder operations, management of a user's Favorites folder, and an admin-only folder
     * history report. Every action reads its inputs from the shared request binder m_binder and writes
     * its outputs back to it. The Favorites actions get the request's BaseFolders object through
     * FoldersServiceUtils, resolve the per-user Favorites root as the parent, and then loop over the
     * submitted items. For each item they set binder locals and then run a create, delete or edit
     * sub-service that reads those locals, so the locals must be in place before each executeService
     * call. A failure on one item becomes a row in the shared TaskList result set instead of stopping
     * the batch.
     */

    /**
     * Handler methods run inside the owning service and share its state through the inherited
     * m_binder, m_workspace and m_service fields.
     */
	/**
	 * Post processing handler for the "Unsubscribing" Folder dialog
	 * it retrieves Folder Name given Folder Guid
	 * @throws ServiceException 
	 * @throws DataException 
	 */
	@IdcServiceAction
	public void postUnsubscribeFolder() throws ServiceException, DataException
	{
		// The name lookup runs only when the request supplies a folder GUID; without one,
		// fFolderName is left as it was.
		String folderGUID = m_binder.getLocal("fFolderGUID");
		if (folderGUID != null)
		{
			//we need to get the Folder's name and append it to the unsubscribing from folder dialog
			MapParameters map = new MapParameters(new HashMap<>());
			map.setObject("fFolderGUID", folderGUID);
			// QfldFolderById reads its fFolderGUID parameter from this map, and the name is taken
			// from the current row of the result.
			ResultSet rset  = m_workspace.createResultSet("QfldFolderById", map);
			if (rset != null)
				m_binder.putLocal("fFolderName", rset.getStringValueByName("fFolderName"));
		}
		// The dialog and the folder listing markup are built only when constructDialog is true; a
		// missing value counts as false.
		boolean constructDialog = DataBinderUtils.getLocalBoolean(m_binder, "constructDialog", false);
		if (constructDialog)
		{

			// The dialog is built first, then the listing markup, from the same BaseFolders object
			// the request uses.
			FoldersServiceUtils.constructStandardDialog("fld_did_unsubscribe_folder_dialog", m_binder, m_service);

			BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
			baseFolders.constructFolderListingMarkup();
		}
	}

	/**
	 * Post processing service handler for all operations done on folders.
	 * Runs the pending operations of the folders framework.
	 * @throws ServiceException 
	 * @throws DataException 
	 */
	@IdcServiceAction
	public void postOperation() throws ServiceException, DataException
	{
		// The request's existing BaseFolders object is reused, so operations already pending on it
		// are the ones run here.
		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		framework.processPendingOperations();
	}

	/**
	 * Adds each submitted item to the user's Favorites folder as a soft shortcut that points at
	 * the item's owner entry. For a submitted item that is itself a soft shortcut, its fTargetGUID
	 * is followed, so the new favorite points at the real item rather than at another shortcut.
	 * Returns without output when dUser is missing or empty.
	 */
	public void fldAddFavorites() throws DataException, ServiceException
	{
		String userName = m_binder.getLocal("dUser");
		if (null == userName || userName.length() == 0)
			return;

		// calculate root favorites folder
		String favoritesFolderGUID = "FLD_USER:" + userName + ":FAVORITES";
		m_binder.putLocal("fParentGUID", favoritesFolderGUID);
		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		framework.calculateParentLocationInformation();
		// A null parent means the Favorites root could not be resolved for this user.
		if (framework.m_parentFolder == null)
		{
			IdcMessage message = new IdcMessage("csFldInvalidIdentifier", new Object[] { favoritesFolderGUID });
			// throw ServiceException with errorCode: csFldInvalidIdentifier
			m_service.createServiceException(message);
		}

		// Set once before the loop so it is present for every sub-service call below.
		m_binder.putLocal("computePermissions", "1");

		DataResultSet taskListSet = framework.getOrCreateTaskList();
		String items = m_binder.getLocal("items");
		// items and names are split separately and paired by index. names use colon separators
		// with a backslash escape, unlike the comma-separated items, and an index with no matching
		// name leaves name null.
		Vector itemList = StringUtils.parseArrayEx(items, ',', '^', true);
		String names = m_binder.getLocal("names");
		Vector nameList = StringUtils.parseArrayEx(names, ':', '\\', true);
		int numItems = itemList.size();

		for (int i = 0; i < numItems; ++i)
		{
			String item = (String)itemList.elementAt(i);
			// Empty entries are skipped and get no task row.
			if (item.length() == 0)
				continue;

			String name = null;
			if (i < nameList.size())
				name = (String)nameList.elementAt(i);

			// Any exception for one item, including one raised inside a sub-service, is caught
			// below and recorded as a failed task row, so the remaining items are still processed.
			try
			{
			// Each identifier carries its field name as a prefix, for example fFolderGUID:A1, and
			// that prefix selects folder or file handling.
			if (item.startsWith("fFolderGUID"))
			{
				// calculate the target folder information
				FolderItem folderItem = framework.retrieveItemFromIdentifier(item, 256);
                //check to see if folder in trash
                if ("1".equals(folderItem.getFieldValue("fIsInTrash")))
                    framework.createServiceException("csFldCantActOnItemInTrash");
				// An owner folder is its own target; a soft folder is followed to the folder named
				// in its fTargetGUID.
				String folderType = folderItem.get("fFolderType");
				if (folderType.equals("owner"))
				{
					// this is target because owner is explicitly specified
					framework.m_target = folderItem;
				}
				else if (folderType.equals("soft"))
				{
					// need to find target via GUID
					String targetGUID = folderItem.get("fTargetGUID");
					framework.m_target = FolderItemFactoryUtils.retrieveFolderFromGUID(framework, targetGUID, 256);
				}

				// reset the parameter
				m_binder.removeLocal("fFolderGUID");
				m_binder.putLocal("fParentGUID", favoritesFolderGUID);
				m_binder.putLocal("fFolderType", "soft");
				String targetGUID = framework.m_target.get("fFolderGUID");
				m_binder.putLocal("fTargetGUID", targetGUID);

				String folderName = name;
				// A blank or missing submitted name falls back to the target's own folder name.
				if (folderName == null || folderName.trim().isEmpty())
					folderName = framework.m_target.get("fFolderName");
				m_binder.putLocal("fFolderName", folderName); 
				boolean isResetConflictResMtd = false;
				// When fldGetFavoriteName returns a name, that name replaces the chosen one and
				// SkipDuplicates is set for this single create call. It is removed afterwards so
				// it does not carry over to later items.
				String favName = FoldersUtils.fldGetFavoriteName(framework.m_target, m_service, m_workspace);
				if (favName != null) {
				  isResetConflictResMtd = true;
				  m_binder.putLocal("fFolderName", favName);
				  m_binder.putLocal("ConflictResolutionMethod", "SkipDuplicates");
				}
				m_service.executeService("FLD_CREATE_FOLDER_SUB");
				if (isResetConflictResMtd) {
				  m_binder.removeLocal("ConflictResolutionMethod");
				}
			}
			else if (item.startsWith("fFileGUID") || item.startsWith("dDocName"))
			{
				// calculate the target file information
				FolderItem fileItem = framework.retrieveItemFromIdentifier(item, 256);
                //check to see if file in trash
                if ("1".equals(fileItem.getFieldValue("fIsInTrash")))
                    framework.createServiceException("csFldCantActOnItemInTrash");
				String fileType = fileItem.get("fFileType");

				// fFileType may be null for file items, so both branches test for null before
				// comparing.
				if (fileType != null && fileType.equals("owner"))
				{
					// this is target because owner is explicitly specified
					framework.m_target = fileItem;
				}
				else if (fileType != null && fileType.equals("soft"))
				{
					// need to find target via GUID
					String targetGUID = fileItem.get("fTargetGUID");
					framework.m_target = FolderItemFactoryUtils.retrieveFileFromGUID(framework, targetGUID, 256);
				}
							
				// reset the parameter
				m_binder.removeLocal("fFileGUID");
				m_binder.putLocal("fParentGUID", favoritesFolderGUID);
				m_binder.putLocal("fFileType", "soft");
				// fTargetGUID is set only when a target with a non-empty fFileGUID was resolved.
				if (framework.m_target != null) {
				  String targetGUID = framework.m_target.get("fFileGUID");
				  if (targetGUID != null && !targetGUID.isEmpty()) {
			    	m_binder.putLocal("fTargetGUID", targetGUID);
          }
				}
				String fileName = name;
				if (fileName == null || fileName.trim().isEmpty())
					fileName = framework.m_target.get("fFileName");
				m_binder.putLocal("fFileName", fileName);
				boolean isResetConflictResMtd = false;
				String favName = FoldersUtils.fldGetFavoriteName(framework.m_target, m_service, m_workspace);
				if (favName != null) {
				  isResetConflictResMtd = true;
				  m_binder.putLocal("fFileName", favName);
				  m_binder.putLocal("ConflictResolutionMethod", "SkipDuplicates");
				}
				m_service.executeService("FLD_CREATE_FILE_SUB");
				if (isResetConflictResMtd) {
				  m_binder.removeLocal("ConflictResolutionMethod");
				}
			}
			else
			{
				// throw ServiceException with errorCode: csFldInvalidGUID
				throw new ServiceException("csFldInvalidGUID");
			}
								
			}
			catch (Exception e)
			{
				// The item is recorded with action create, a failure flag and the exception
				// message.
				String errorMessage = e.getMessage();
				framework.addToTaskList(taskListSet, item, "create", false, errorMessage);
			}
		}

		// TaskList carries the per-item results. The binder locals and result sets used to drive
		// the sub-services are then removed so they do not appear in the response.
		m_binder.addResultSet("TaskList", taskListSet);
		// clean up extra binder data
		m_binder.removeResultSet("ParentInfo");
		m_binder.removeResultSet("TargetInfo");
		m_binder.removeResultSet("DOC_INFO");
		m_binder.removeLocal("fFolderGUID");
		m_binder.removeLocal("fFolderName");
		m_binder.removeLocal("fTargetGUID");
		m_binder.removeLocal("fParentGUID");
		m_binder.removeLocal("fParentPath");
		m_binder.removeLocal("fFolderType");
		m_binder.removeLocal("fFileGUID");
		m_binder.removeLocal("fFileType");
	}

	/**
	 * Removes favorites for the submitted items. For an owner folder or file, every shortcut in
	 * the Favorites root that targets it is deleted. For a soft item, the item itself is deleted,
	 * but only if it sits directly in the user's Favorites root.
	 */
	public void fldDeleteFavorites() throws DataException, ServiceException
	{

		String userName = m_binder.getLocal("dUser");
		if (null == userName || userName.length() == 0)
			return;

		// calculate root favorites folder
		String favoritesFolderGUID = "FLD_USER:" + userName + ":FAVORITES";
		m_binder.putLocal("fParentGUID", favoritesFolderGUID);
		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		framework.calculateParentLocationInformation();
		if (framework.m_parentFolder == null)
		{
			IdcMessage message = new IdcMessage("csFldInvalidIdentifier", new Object[] { favoritesFolderGUID });
			// throw ServiceException with errorCode: csFldInvalidIdentifier
			m_service.createServiceException(message);
		}

		DataResultSet taskListSet = framework.getOrCreateTaskList();

        java.util.Properties deletedGUIDMap = new java.util.Properties();
        
		String items = m_binder.getLocal("items");
		// Only items is read here; names play no part in deletion.
		Vector itemList = StringUtils.parseArrayEx(items, ',', '^', true);
		int numItems = itemList.size();

		for (int i = 0; i < numItems; ++i)
		{
            String item = (String)itemList.elementAt(i);
			if (item.length() == 0)
				continue;

			try
			{
				if (item.startsWith("fFolderGUID"))
				{
					// calculate the target folder information
					FolderItem folderItem = framework.retrieveItemFromIdentifier(item, 256);
					String folderGUID = folderItem.get("fFolderGUID");
					String folderType = folderItem.get("fFolderType");

					if (folderType.equals("owner"))
					{
						// find the favorites shortcuts that point to this folder
                        DataBinder queryBinder = new DataBinder();
                        queryBinder.putLocal("fParentGUID", favoritesFolderGUID);
                        queryBinder.putLocal("fTargetGUID", folderGUID);
    
                        // QfldChildShortCut reads both parameters from queryBinder. The result is
                        // copied into a DataResultSet so its rows can be walked with first,
                        // isRowPresent and next.
                        ResultSet rset = m_workspace.createResultSet("QfldChildShortCut", queryBinder);
                        DataResultSet shortcutSet = new DataResultSet();
                        shortcutSet.copy(rset);
    
                        for (shortcutSet.first(); shortcutSet.isRowPresent(); shortcutSet.next())
                        {
                            String shortcutGUID = ResultSetUtils.getValue(shortcutSet, "fFolderGUID");
                            // FLD_DELETE_SUB takes its target from the item local, so that local
                            // is reset before each call. Folder shortcuts are passed as the bare
                            // fFolderGUID value, whereas file shortcuts below are passed with an
                            // fFileGUID: prefix.
                            m_binder.putLocal("item", shortcutGUID);
                            m_service.executeService("FLD_DELETE_SUB");

                            deletedGUIDMap.put(item, "1");
                        }
					}
					else if (folderType.equals("soft"))
					{
						String parentGUID = folderItem.get("fParentGUID");
						// A soft folder whose parent is not the Favorites root is refused rather
						// than deleted.
						if (!parentGUID.equals(favoritesFolderGUID))
						{
							IdcMessage message = new IdcMessage("csFldNotFavoriteShortcut", new Object[] { folderGUID });
							// throw ServiceException with errorCode: csFldNotFavoriteShortcut
							m_service.createServiceException(message);
						}

                        // The submitted identifier, prefix included, is handed to FLD_DELETE_SUB.
                        m_binder.putLocal("item", item);
                        m_service.executeService("FLD_DELETE_SUB");

                        deletedGUIDMap.put(item, "1");
					}
				}
				else if (item.startsWith("fFileGUID") || item.startsWith("dDocName"))
				{
					// calculate the target file information
					FolderItem fileItem = framework.retrieveItemFromIdentifier(item, 256);
					String fileGUID = fileItem.get("fFileGUID");
					String fileType = fileItem.get("fFileType");

					if (fileType != null && fileType.equals("owner"))
					{
						// find the favorites shortcuts that point to this file
                        DataBinder queryBinder = new DataBinder();
                        queryBinder.putLocal("fParentGUID", favoritesFolderGUID);
                        queryBinder.putLocal("fTargetGUID", fileGUID);
                        String query = "QfldChildFileShortCut";
                        // A dDocName item whose resolved file has an empty fFileGUID is matched by
                        // document name through QfldChildDocumentShortCut instead of by target
                        // GUID.
                        if (item.startsWith("dDocName") && 
                            fileGUID.isEmpty())
                        {
                            query = "QfldChildDocumentShortCut";
                            String docName = fileItem.get("dDocName");
                            queryBinder.putLocal("dDocName", docName);
                        }
    
                        ResultSet rset = m_workspace.createResultSet(query, queryBinder);
                        DataResultSet shortcutSet = new DataResultSet();
                        shortcutSet.copy(rset);
    
                        for (shortcutSet.first(); shortcutSet.isRowPresent(); shortcutSet.next())
                        {
                            String shortcutGUID = ResultSetUtils.getValue(shortcutSet, "fFileGUID");
                            String shortcutIdenitifer = "fFileGUID:" + shortcutGUID;
                            m_binder.putLocal("item", shortcutIdenitifer);
                            m_service.executeService("FLD_DELETE_SUB");

                            deletedGUIDMap.put(shortcutIdenitifer, "1");
                        }
                    }
					else if (fileType != null && fileType.equals("soft"))
					{
						String parentGUID = fileItem.get("fParentGUID");
						if (!parentGUID.equals(favoritesFolderGUID))
						{
							IdcMessage message = new IdcMessage("csFldNotFavoriteShortcut", new Object[] { fileGUID });
							// throw ServiceException with errorCode: csFldNotFavoriteShortcut
							m_service.createServiceException(message);
						}

                        m_binder.putLocal("item", item);
                        m_service.executeService("FLD_DELETE_SUB");

                        deletedGUIDMap.put(item, "1");
                    }
                    }
                else
                {
                    // throw ServiceException with errorCode: csFldInvalidGUID
                    throw new ServiceException("csFldInvalidGUID");
                }
                }
			catch (Exception e)
            {
                String errorMessage = e.getMessage();
                framework.addToTaskList(taskListSet, item, "delete", false, errorMessage);
            }
            }
            
		// keep only the task entries under Favorites, one per item

		DataResultSet filteredTaskSet = new DataResultSet();
		// The filtered set gets the same columns, so rows from taskListSet can be added to it
		// unchanged.
		filteredTaskSet.copyFieldInfo(taskListSet);
        Properties filteredGUIDMap = new Properties();

		for (taskListSet.first(); taskListSet.isRowPresent(); taskListSet.next())
		{
			String path = ResultSetUtils.getValue(taskListSet, "fPath");
            if (path.indexOf("Favorites") == -1)
                continue;

            String item = ResultSetUtils.getValue(taskListSet, "fItemIdentifier");

            if (null == filteredGUIDMap.getProperty(item))
            {
                filteredGUIDMap.put(item, "1");
                Vector taskRow = taskListSet.getCurrentRowValues();
                filteredTaskSet.addRow(taskRow);
            }
		}

		// The filtered set replaces the TaskList result.
		m_binder.addResultSet("TaskList", filteredTaskSet);

		// clean up extra binder data
		m_binder.removeResultSet("ParentInfo");
	}

	/**
	 * Rename submitted items in favorites.
	 * items is a comma separated list such as fFolderGUID:A1,fFolderGUID:A3
	 * and names a matching list such as fFolderName:A Renamed,fFolderName:B1
	 * @throws ServiceException 
	 * @throws DataException 
	 */
	@IdcServiceAction
	public void fldRenameFavorites() throws DataException, ServiceException
	{
    // Unlike the add and delete actions, a whitespace-only dUser also counts as missing here.
    String userName = m_binder.getLocal("dUser");
    if (null == userName || userName.trim().length() == 0)
        return;

    // calculate root favorites folder
    String favoritesFolderGUID = "FLD_USER:" + userName + ":FAVORITES";
    m_binder.putLocal("fParentGUID", favoritesFolderGUID);
    BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
    framework.calculateParentLocationInformation();
    if (framework.m_parentFolder == null)
    {
        IdcMessage message = new IdcMessage("csFldInvalidIdentifier", new Object[] { favoritesFolderGUID });
        m_service.createServiceException(message);
        // throw ServiceException with errorCode: csFldInvalidIdentifier
    }

    // Blank items, blank names, and lists of different lengths are each passed to
    // createServiceException before any item is processed.
    String items = m_binder.getLocal("items");
    if (items == null || items.trim().length() == 0)
    {
        IdcMessage message = new IdcMessage("csFldInvalidGUID", new Object[] { items });
        // throw ServiceException with errorCode: csFldInvalidGUID
        m_service.createServiceException(message);
    }
    String names = m_binder.getLocal("names");
    if (names == null || names.trim().length() == 0)
    {
        IdcMessage message = new IdcMessage("csFldInvalidItem", new Object[] { });
        // throw ServiceException with errorCode: csFldInvalidItem
        m_service.createServiceException(message);
    }
    
    Vector itemsList = StringUtils.parseArrayEx(items, ',', '^', true);
    // Here names are split on commas with a backslash escape and paired with items by index.
    Vector namesList = StringUtils.parseArrayEx(names, ',', '\\', true);
    if (itemsList.size() != namesList.size())
    {
        IdcMessage message = new IdcMessage("csFldFavRenameInputMisMatch", new Object[] { });
        // throw ServiceException with errorCode: csFldFavRenameInputMisMatch
        m_service.createServiceException(message);
    }

		DataResultSet taskListSet = framework.getOrCreateTaskList();
		int numItems = itemsList.size();
		for (int i = 0; i < numItems; ++i)
		{
			String item = (String)itemsList.elementAt(i);
			String name = (String)namesList.elementAt(i);
			try
			{
				// Identifier locals left from the previous item are cleared, and items is narrowed
				// to the current entry, so each edit sub-service sees only this one item.
				m_binder.removeLocal("fFolderGUID");
      	m_binder.removeLocal("fFileGUID");
		    m_binder.removeLocal("dDocName");
				m_binder.removeLocal("names");
				m_binder.putLocal("items", item);
	
				// Item and name prefixes must agree: a folder identifier needs an fFolderName:
				// name, and a file or dDocName identifier needs an fFileName: name. Any other
				// pairing is reported as an invalid item.
				if (item.startsWith("fFolderGUID:") && name.startsWith("fFolderName:"))
				{
					FolderItem folderItem = framework.retrieveItemFromIdentifier(item, 256);
          //check to see if folder in trash
          if ("1".equals(folderItem.getFieldValue("fIsInTrash")))
              framework.createServiceException("csFldCantActOnItemInTrash");
					String folderName = folderItem.get("fFolderName");
					String parentGUID = folderItem.get("fParentGUID");
					// Only direct children of the Favorites root may be renamed.
					if (!favoritesFolderGUID.equals(parentGUID))
					{
						IdcMessage message = new IdcMessage("csFldNotFavoriteShortcut", new Object[] { folderName });
						// throw ServiceException with errorCode: csFldNotFavoriteShortcut
						m_service.createServiceException(message);
					}
					// For fFolderName:A Renamed, the new name is A Renamed.
					String newFolderName = name.substring("fFolderName:".length());
					m_binder.putLocal("fFolderName", newFolderName);
					m_service.executeService("FLD_EDIT_FOLDER_SUB");
				}
				else if ((item.startsWith("fFileGUID:") || item.startsWith("dDocName:")) && name.startsWith("fFileName:"))
				{
				  // A dDocName identifier is converted to the fFileGUID of its soft file through
				  // QfldSoftFileByDocName, and items is updated to match. If no row is found, the
				  // dDocName identifier is used as given.
				  if (item.startsWith("dDocName:")) {
				    DataBinder docNameBinder = new DataBinder();
				    docNameBinder.putLocal("dDocName", item.substring("dDocName:".length()));
			  	  ResultSet rset = m_workspace.createResultSet("QfldSoftFileByDocName", docNameBinder);
			  	  if (rset != null && !rset.isEmpty()) {
                item = "fFileGUID:"
                        + rset.getStringValueByName("fFileGUID");
                m_binder.putLocal("items", item);
			  	  }
				  }
					FolderItem fileItem = framework.retrieveItemFromIdentifier(item, 256);
					//check to see if file is in trash
          if ("1".equals(fileItem.getFieldValue("fIsInTrash")))
              framework.createServiceException("csFldCantActOnItemInTrash");
					String fileName = fileItem.get("fFileName");
					String parentGUID = fileItem.get("fParentGUID");
					if (!favoritesFolderGUID.equals(parentGUID))
					{
						IdcMessage message = new IdcMessage("csFldNotFavoriteShortcut", new Object[] { fileName });
						// throw ServiceException with errorCode: csFldNotFavoriteShortcut
						m_service.createServiceException(message);
					}
					String newFileName = name.substring("fFileName:".length());
					m_binder.putLocal("fFileName", newFileName);
					m_service.executeService("FLD_EDIT_FILE_SUB");
				}
				else
				{
			    IdcMessage message = new IdcMessage("csFldInvalidItem", new Object[] { });
					// throw ServiceException with errorCode: csFldInvalidItem
					m_service.createServiceException(message);
				}
			}
			catch (Exception e)
			{
				String errorMessage = e.getMessage();
				// Failures are recorded with action rename, a failure flag and the exception
				// message.
				framework.addToTaskList(taskListSet, item, "rename", false, errorMessage);
			}
		}
		m_binder.addResultSet("TaskList", taskListSet);
	}
	
	@IdcServiceAction
    public void fldGetFolderHistory() throws ServiceException, DataException
    {
        // Users without the admin role are sent to createServiceException with
        // csInsufficientPrivilege.
        if (!SecurityUtils.isUserOfRole(m_service.getUserData(), "admin"))
        {
            String msg = LocaleUtils.encodeMessage("csInsufficientPrivilege", null);
            m_service.createServiceException(null, msg);
        }
        Date d = null;
        long l;
        // The window starts 120000 ms, or two minutes, before actionDateGreaterThan when one is
        // given; otherwise it starts 3.5 times that, 420000 ms or seven minutes, before now.
        String actionDate = m_binder.getLocal("actionDateGreaterThan");
        if (actionDate != null && actionDate.length() > 0)
        {
            d = LocaleUtils.parseODBC(actionDate);
            l = d.getTime();
            l -= 120000;
        }
        else
        {
            d = new Date();
            l = d.getTime();
            // The product is a double; the compound assignment casts the result back to long.
            l -= 120000 * 3.5;
        }
        // These locals are the inputs read by createResultSetSQL. The where clause compares
        // dActionDate against the computed start time in ODBC format.
        m_binder.putLocal("dataSource", "FldHistory");
        m_binder.putLocal("whereClause", "dActionDate >= " + LocaleUtils.formatODBC(new Date(l)));
        m_binder.putLocal("MaxQueryRows", "1000");
        m_binder.putLocal("resultName", "HistoryReport");
        m_service.createResultSetSQL();
    }

    /*
     * Reshapes folder query results into new result sets and switches the folders trash feature on or
     * off. fldVcrCollateFolderInfo reads the FolderInfo result set and the folderPath (or path) local
     * value, drops disabled metadata columns, and publishes VcrNode and VcrPropertyValues in place of
     * FolderInfo and FileInfo. trashToggleConfig calls checkTrashSupportedForFA first, then
     * getNonEmptyTrashUsersCount to fill TRASH_USERS. It writes the new setting to the shared
     * environment and the component config file only when the setting changes and disabling would not
     * leave trashed content behind.
     */

	/**
	 * Process the FolderInfo result set and build two new result sets:
	 * 	- VcrNode
	 * 	- VcrPropertyValues
	 */
	@IdcServiceAction
	public void fldVcrCollateFolderInfo()
		throws ServiceException, DataException
	{
		// The caller must already have put FolderInfo into the binder; every later step works on a
		// copy of it.
		ResultSet rs = m_binder.getResultSet("FolderInfo");
		if (rs == null)
		{
			String msg = LocaleUtils.encodeMessage("csFldVcrUnableToRetrieveFolderInfo", null);
			m_service.createServiceException(null, msg);
		}

		DataResultSet vcrProperties = new DataResultSet();
		vcrProperties.copyEx(rs, 0, true);

		// retrieve col value for "fullPath"
		String folderPath = m_binder.getLocal("folderPath");
		if (folderPath == null)
		{
			folderPath = m_binder.getLocal("path");
		}
		// The path string yields one entry per FolderInfo row. Entries are matched to rows by
		// position, so a count mismatch is reported rather than mislabelling folders.
		List<String> pathList = StringUtils.parseArray(folderPath, '|', '^');
		if (pathList.size() != vcrProperties.getNumRows())
		{
			String msg = LocaleUtils.encodeMessage("csFldVcrUnableToRetrieveFolderPath", null);
			m_service.createServiceException(null, msg);
		}

		// Remove Disabled Metadata columns.
		DataResultSet docMetaDef = SharedObjects.getTable("DocMetaDefinition");
		// Collects the dName of each metadata definition whose dIsEnabled is "0", so those columns
		// are removed from the copied rows.
		String[] disabledFields =
			ResultSetUtils.createFilteredStringArrayForColumn(docMetaDef, "dName",
				"dIsEnabled", "0", false, false);
		vcrProperties.removeFields(disabledFields);

		// add new col to vcrProperties to capture fullpath
		FieldInfo fiFolderPath = new FieldInfo();
		fiFolderPath.m_name = "fFolderPath";
		fiFolderPath.m_maxLen = 1024;
		Vector fieldList = new Vector();
		fieldList.addElement(fiFolderPath);
		// Adds the fFolderPath column after the copy, so the path can be stored beside each row's
		// existing values.
		vcrProperties.mergeFieldsWithFlags(fieldList, 3);
		int folderPathIdx = ResultSetUtils.getIndexMustExist(vcrProperties, "fFolderPath");
		int count = 0;
		// Fills fFolderPath row by row with the parsed entries, in the same order as the path
		// list.
		for (vcrProperties.first(); vcrProperties.isRowPresent(); vcrProperties.next())
		{
			vcrProperties.setCurrentValue(folderPathIdx, pathList.get(count++));
		}

		// build VcrNode
		DataResultSet vcrNode = new DataResultSet();
		ArrayList fields = new ArrayList();
		for (int i = 0; i < VCR_NODE_TYPES.length; i++)
		{
			FieldInfo nodeField = new FieldInfo();
			nodeField.m_name = VCR_NODE_COLUMNS[i];
			nodeField.m_type = VCR_NODE_TYPES[i];
			fields.add(nodeField);
		}
		// VcrNode starts empty with the nine typed columns, and each row added below must list its
		// values in VCR_NODE_COLUMNS order.
		vcrNode.mergeFieldsWithFlags(fields, 0);
		for (vcrProperties.first(); vcrProperties.isRowPresent(); vcrProperties.next())
		{
			// Missing or non-numeric counts parse to 0, so such a folder is reported as having no
			// children.
			int childFilesCount = NumberUtils.parseInteger(ResultSetUtils.getValue(vcrProperties,
				"fChildFilesCount"), 0);
			int childFoldersCount = NumberUtils.parseInteger(ResultSetUtils.getValue(vcrProperties,
				"fChildFoldersCount"), 0);
			fields = new ArrayList();
			fields.add(ResultSetUtils.getValue(vcrProperties, "fFolderName"));
			fields.add("IDC:Folder");
			fields.add(ResultSetUtils.getValue(vcrProperties, "fParentGUID"));
			fields.add(ResultSetUtils.getValue(vcrProperties, "fFolderPath"));
			// hasChildren is "1" when files plus folders is above zero; for example, 0 files and 2
			// folders gives "1", and 0 and 0 gives "0".
			fields.add((childFilesCount + childFoldersCount) > 0 ? "1" : "0");
			fields.add(ResultSetUtils.getValue(vcrProperties, "fCreator"));
			fields.add(ResultSetUtils.getValue(vcrProperties, "fCreateDate"));
			fields.add(ResultSetUtils.getValue(vcrProperties, "fLastModifier"));
			fields.add(ResultSetUtils.getValue(vcrProperties, "fLastModifiedDate"));
			vcrNode.addRowWithList(fields);
		}

		// publish the new result sets and clean up the original ones
		m_binder.addResultSet("VcrNode", vcrNode);
		m_binder.addResultSet("VcrPropertyValues", vcrProperties);
		// The source sets are removed so that only the two collated sets go back in the response.
		m_binder.removeResultSet("FolderInfo");
		m_binder.removeResultSet("FileInfo");
	}
	/**
	 * this method will enable or disable the "Enable Trash & Restore"
	 * @throws DataException
	 * @throws ServiceException
	 * @throws IOException
	 */
	public void trashToggleConfig() throws DataException, ServiceException, IOException
	{
		checkTrashSupportedForFA();

		String componentDir = FileUtils.directorySlashes(ComponentLoader.getComponentDir("FrameworkFolders"));
		String configFileName = "frameworkfolders_environment.cfg";

		String configFileNamePath = componentDir + configFileName;
		String key = "EnableFoldersTrash";

		String trashCurrentStatus = SharedObjects.getEnvironmentValue(key);
		String trashStatusToBeUpdated = m_binder.get("trashStatus");

		// Any value other than "enabled", in any letter case, is treated as a request to disable.
		if (trashStatusToBeUpdated.equalsIgnoreCase("enabled"))
		{
			trashStatusToBeUpdated = "true";
		}
		else
		{
			trashStatusToBeUpdated = "false";
		}

		// An unchanged setting returns early, before any environment write, file write or
		// notification.
		if (trashStatusToBeUpdated.equalsIgnoreCase(trashCurrentStatus))
		{
			Report.trace("frameworkfolders", "Trash status is unchanged.", null);
			m_binder.putLocal("statusUnChanged", "true");
			return;
		}

		// Checking trash users to send it to the view
		getNonEmptyTrashUsersCount();
		// should not be able to disable when there is content.
		if(!Boolean.parseBoolean(trashStatusToBeUpdated) && !m_binder.getResultSet( "TRASH_USERS" ).isEmpty()) {
			m_binder.putLocal("isUpdateAttemted", "true");
			return;
		}

		// The in-memory environment is updated first, then the persisted config file, and then
		// listeners on the frameworkfoldersTrashUpdate subject are notified.
		SharedObjects.putEnvironmentValue(key, trashStatusToBeUpdated);
		FoldersUtils.updateConfig(configFileNamePath, key, trashStatusToBeUpdated);
		SubjectManager.notifyChanged("frameworkfoldersTrashUpdate");
		m_binder.putLocal("statusUpdated", "true");

	}
	public void getNonEmptyTrashUsersCount() throws DataException
	{
		int filesInTrashCount = 0;
		int foldersInTrashCount = 0;
		int usersDisplayCount = 0;
		Report.trace("frameworkfolders", "getNonEmptyTrashUsersCount, Getting the Users count having active(content present) trash folders.", null);

		// Execute the query
		DataBinder queryBinder = new DataBinder();
		// Each returned row is a folder with this name; its owner and fParentGUID drive the
		// per-owner counts below.
		queryBinder.putLocal("fFolderName", "_REAL_ITEMS");
		ResultSet rset = m_workspace.createResultSet("QfldFolderByName", queryBinder);
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);

		DataResultSet usersWithNonEmptyTrash = new DataResultSet(new String[] {"fOwner","fChildFoldersCount","fChildFilesCount"});
		// Count the trashed folders and files below each owner's trash folder
		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			String folderOwner = ResultSetUtils.getValue(drset, "fOwner");
			String parentGUID = ResultSetUtils.getValue(drset, "fParentGUID");
			// queryBinder is reused for every row, so fParentGUID and fIsInTrash are overwritten
			// on each pass and never carried over from a previous row.
			queryBinder.putLocal("fParentGUID", parentGUID);
			// for folders
			queryBinder.putLocal("fIsInTrash", "1");
			ResultSet trashedFoldersCountRset = m_workspace.createResultSet("QfldTrashedFoldersCount", queryBinder);
			// The count is taken from the first column of the query result; an empty or
			// non-numeric value parses to 0.
			foldersInTrashCount = NumberUtils.parseInteger(trashedFoldersCountRset.getStringValue(0), 0);
			// for files
			ResultSet trashedFilesCountRset = m_workspace.createResultSet("QfldTrashedFilesCount", queryBinder);
			filesInTrashCount = NumberUtils.parseInteger(trashedFilesCountRset.getStringValue(0), 0);
			// Skip the trash master folder if it doesnt has any children folder or file.
			if (filesInTrashCount > 0 || foldersInTrashCount > 0)
			{
				Vector row = new Vector();
				row.add(folderOwner);
				row.add(foldersInTrashCount);
				row.add(filesInTrashCount);

				usersWithNonEmptyTrash.addRow(row);
				usersDisplayCount++;
			}
			// Scanning stops once more than 25 owners have been collected, so TRASH_USERS holds at
			// most 26 rows and is not a full total.
			if (usersDisplayCount > TRASH_ACTIVE_USERS_DISPLAY_COUNT)
			{
				break;
			}

		}
		m_binder.addResultSet("TRASH_USERS", usersWithNonEmptyTrash);
		// activeTrashUsers is set only when at least one owner has trashed content; otherwise the
		// local value is left unset.
		if (usersDisplayCount > 0)
		{
			m_binder.putLocal("activeTrashUsers", "true");
		}
	}


	/**
	 * if running in fusion apps mode, don't enable folders trash.
	 * @throws ServiceException
	 */
	public void checkTrashSupportedForFA() throws ServiceException
	{
		// dont enable folders trash in fusionapps mode.
		if (EnvUtils.isFusionAppsMode())
		{
			Report.trace("frameworkfolders", "Trash is not supported for Fusion Apps.", null);
			String msg = LocaleUtils.encodeMessage("csFldTrashNotSupported", null);
			IdcMessage message = new IdcMessage(msg, new Object[0]);
			m_service.createServiceException(message);
		}
	}

	/**
	 * Returns a fixed release-info string of comma-separated key=value pairs and ignores its
	 * argument.
	 */
	public static Object idcVersionInfo(Object obj)
	{
		return ("releaseInfo=dev," + "releaseRevision=$Rev: 174565 $");
	}
}

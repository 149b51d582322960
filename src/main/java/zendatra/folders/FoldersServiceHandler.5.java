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
package zendatra.folders;

import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ResourceContainerUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.Table;
import zendatra.common.TableUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataResultSetIterableOnSimpleParameters;
import zendatra.data.FieldInfo;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DocProfileManager;
import zendatra.server.DocumentAccessSecurity;
import zendatra.server.IdcServiceAction;
import zendatra.server.SearchLoader;
import zendatra.server.ServiceHandler;
import zendatra.server.jobs.ScheduledJobManager;
import zendatra.shared.CommonSearchConfig;
import zendatra.shared.PluginFilters;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Handles IDC service actions for the Folders component.
 */
public class FoldersServiceHandler extends ServiceHandler
{
    /**
     * When false, submitOrPerformPropagationJob may queue the work as a scheduled job; when true,
     * it always propagates directly, so a run that is already a job does not queue itself again.
     * Nothing in this class assigns it, so it keeps its default of false unless it is set from
     * outside.
     */
    public boolean m_isScheduledJob = false;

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
            Properties inputBinderProps = m_binder.getLocalData();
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

}

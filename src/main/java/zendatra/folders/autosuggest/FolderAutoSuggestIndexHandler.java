/*
 * Keeps, for each indexed auto-suggest identifier, the list of folders on its path in a
 * FolderIdentifierInfoStorage tied to the context's active index. isValidContext, checked at each
 * entry point, limits the work to security contexts over the revisions, docmeta or dms tables or
 * over the two folder tables. The context's table picks a type code: 1 for folders, 2 for folder
 * files and 3 for documents. Document rows are first turned into file-info rows by process through
 * batched SQL. indexChangeHistory follows moved folders down through their children and moved
 * files to their document IDs, while indexQueues and remove apply queued additions and deletions.
 */
package zendatra.folders.autosuggest;

import zendatra.autosuggest.AutoSuggestConstants;
import zendatra.autosuggest.AutoSuggestContext;
import zendatra.autosuggest.datastore.AutoSuggestIdentifiersQueue;
import zendatra.autosuggest.datastore.ContextInfoStorage;
import zendatra.autosuggest.indexer.AutoSuggestIndexHandler;
import zendatra.autosuggest.records.ContextInfo;
import zendatra.autosuggest.records.MetaInfo;
import zendatra.autosuggest.records.SecurityIdentifierInfo;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.QueryUtils;
import zendatra.data.ResultSet;
import zendatra.folders.BaseFolders;
import zendatra.folders.FolderCacheUtils;
import zendatra.folders.FolderItem;
import zendatra.folders.FolderItemFactoryUtils;
import zendatra.folders.FoldersServiceUtils;
import zendatra.server.Service;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class FolderAutoSuggestIndexHandler
{

    /**
     * String.matches needs the whole name to match, so after lowercasing the table must be exactly
     * revisions, docmeta or dms. For example, dmsextra does not match.
     */
    public static String s_documentTableRegex = "revisions|docmeta|^"
            + "DMS".toLowerCase();

    /**
     * This is also matched against the whole lowercased table name, so only folderfolders and
     * folderfiles pass.
     */
    public static String s_foldersTableRegex = "folderfolders|folderfiles";

    public AutoSuggestContext m_context;

    public ContextInfo m_contextInfo;

    /**
     * Each handler creates its own instance over the context's active index. Entries are keyed by
     * AutoSuggestIdentifier.
     */
    public FolderIdentifierInfoStorage m_folderIdentifierInfoStorage;

    /**
     * @param context
     * @throws ServiceException
     * @throws DataException
     */
    public FolderAutoSuggestIndexHandler(AutoSuggestContext context) throws DataException,
            ServiceException
    {
        m_context = context;
        // The context must be non-null. Its context key selects the ContextInfo whose table and
        // security flag drive every method here.
        m_contextInfo = ContextInfoStorage.getContextInfo(m_context.m_contextKey);
        m_folderIdentifierInfoStorage = new FolderIdentifierInfoStorage(context);
    }

    /**
     * Indexes folder information for resultset indexResultSet
     * 
     * @throws ServiceException
     * @throws DataException
     */

    public void index(DataResultSet inputRset) throws DataException, ServiceException
    {
        String table = m_contextInfo.getTable();
        table = table.toLowerCase();

        // return if not valid
        if (!isValidContext())
        {
            return;
        }

        // Type stays -1 only for tables that isValidContext has already rejected, so a valid
        // context always gets 1, 2 or 3. Example: Revisions lowercases to revisions and gets 3,
        // while FolderFiles gets 2.
        int type = -1;

        if (table.matches(s_documentTableRegex))
        {
            type = 3;
        }

        if (table.equalsIgnoreCase("FolderFolders"))
        {
            type = 1;
        }

        if (table.equalsIgnoreCase("FolderFiles"))
        {
            type = 2;
        }

        index(inputRset, type);
    }

    /**
     * Indexes folder information for resultset indexResultSet
     * 
     * @throws ServiceException
     * @throws DataException
     */

    public void index(DataResultSet inputRset, int type) throws DataException, ServiceException
    {

        // return if not valid
        if (!isValidContext())
        {
            return;
        }

        // Folder and file rows are used directly. For documents they are replaced by the file-info
        // rows from process, which may be null.
        DataResultSet processResultSet = inputRset;

        // Get the dID from FileInfo table, if the input resultset is of type
        // documents (revisions or docmeta)
        if (type == 3)
        {
            processResultSet = process(inputRset, m_contextInfo);
        }

        // return if the result set is null or empty
        if (null == processResultSet || processResultSet.isEmpty())
        {
            return;
        }

        // getFieldInfo fills the given FieldInfo, and its m_index is the column read for each
        // row's identifier.
        FieldInfo identifierFieldInfo = new FieldInfo();
        processResultSet.getFieldInfo(AutoSuggestConstants.FIELD_AUTOSUGGEST_IDENTIFIER,
            identifierFieldInfo);

        // return if there is no identifiers (dID or fFolderGUID) to process
        if (null == identifierFieldInfo)
        {
            return;
        }

        // The optional GUID column lets the storage key (the identifier) differ from the value
        // used for the folder path lookup.
        FieldInfo GUIDFieldInfo = new FieldInfo();
        processResultSet.getFieldInfo(AutoSuggestConstants.FIELD_AUTOSUGGEST_GUID, GUIDFieldInfo);

        // The cursor is rewound here because callers may pass a set that has already been walked.
        processResultSet.first();
        while (processResultSet.isRowPresent())
        {
            String identifier = processResultSet.getStringValue(identifierFieldInfo.m_index);
            // Without a GUID column, the identifier itself is used for the path lookup, for
            // example a folder's fFolderGUID.
            String GUID = identifier;

            // Use the separate GUID field when it is present
            if (null != GUIDFieldInfo && GUIDFieldInfo.m_index > -1)
            {
                GUID = processResultSet.getStringValue(GUIDFieldInfo.m_index);
            }
            try
            {
                // The list starts empty, so for a type other than 1, 2 or 3 an entry is still
                // stored with no parents.
                Vector<String> parentFolders = new Vector<String>();

                // Use the fFolderGUID as identifier to get the parent folders
                // from cache
                if (type == 1)
                {
                    // Type 1 looks the GUID up as a folder. Types 2 and 3 look it up as a file,
                    // since documents arrive here as file rows.
                    parentFolders = FolderCacheUtils.getFoldersOnPathUsingFolderID(GUID);

                }
                if (type == 3 || type == 2)
                {
                    // use the file guid in the case of fFileGUIDs or dIDs
                    parentFolders = FolderCacheUtils.getFoldersOnPathUsingFileID(GUID);
                }

                // Create folder identifier info and put it in storage.
                FolderIdentifierInfo folderIdentifierInfo = new FolderIdentifierInfo(m_context);
                folderIdentifierInfo.init(identifier, parentFolders);
                // The entry is stored under the identifier, not the GUID, so remove must be given
                // that same identifier.
                m_folderIdentifierInfoStorage.put(identifier, folderIdentifierInfo);

                if (Report.m_verbose)
                {
                    Report.trace("autosuggest",
                        "Indexed Folder Identifier Info for Folder Filtering : "
                                + folderIdentifierInfo.toString(), null);
                }
            }
            catch (Exception e)
            {
                // Failures are handled per row: the error is reported with the item type name and
                // the GUID, and the loop goes on to the next row.
                String errorMsg = LocaleUtils.encodeMessage("csFailedIndexFolderFilterInfo", null,
                    FolderItem.TYPES[type], GUID);
                Report.error("autosuggest", errorMsg, e);
            }
            processResultSet.next();
        }
    }

    /**
     * Indexes folder information for AutoSuggestIdentifiersQueue
     * 
     * @param identifiersQueue
     * @throws ServiceException
     * @throws DataException
     */

    public void indexQueues(AutoSuggestIdentifiersQueue identifiersQueue) throws DataException,
            ServiceException
    {
        String table = m_contextInfo.getTable();
        table = table.toLowerCase();

        // return if not valid
        if (!isValidContext())
        {
            return;
        }

        // The temporary sets carry only the AutoSuggestIdentifier column. Folder and file rows
        // therefore use the identifier both as key and for the path lookup.
        List<FieldInfo> fieldInfosList = new ArrayList<FieldInfo>();

        FieldInfo identifierFieldInfo = new FieldInfo();
        identifierFieldInfo.m_name = AutoSuggestConstants.FIELD_AUTOSUGGEST_IDENTIFIER;
        fieldInfosList.add(identifierFieldInfo);

        // Create temp result sets for adding or removing identifiers
        DataResultSet inputIdentifiersAddRset = new DataResultSet();
        DataResultSet inputIdentifiersRemoveRset = new DataResultSet();
        inputIdentifiersAddRset.mergeFieldsWithFlags(fieldInfosList, 3);
        inputIdentifiersRemoveRset.mergeFieldsWithFlags(fieldInfosList, 3);

        // Queued additions go through index, which picks the type from the context table. In a
        // document context, these identifiers are therefore resolved by process first.
        Iterator<SecurityIdentifierInfo> additionIterator = identifiersQueue.additionIterator();
        while (additionIterator.hasNext())
        {
            SecurityIdentifierInfo securityIdentifierInfo = additionIterator.next();
            List addRow = new ArrayList<String>();
            addRow.add(securityIdentifierInfo.m_identifier);
            inputIdentifiersAddRset.addRowWithList(addRow);
        }
        index(inputIdentifiersAddRset);

        // Deletions are applied only after all additions have been indexed.
        Iterator<SecurityIdentifierInfo> deletionIterator = identifiersQueue.deletionIterator();
        while (deletionIterator.hasNext())
        {
            SecurityIdentifierInfo securityIdentifierInfo = deletionIterator.next();
            List deleteRow = new ArrayList<String>();
            deleteRow.add(securityIdentifierInfo.m_identifier);
            inputIdentifiersRemoveRset.addRowWithList(deleteRow);
        }
        remove(inputIdentifiersRemoveRset);
    }

    /**
     * Indexes folder information for moves
     * 
     * @throws ServiceException
     * @throws DataException
     */

    public void indexChangeHistory(AutoSuggestIndexHandler indexHandler, String action)
            throws DataException, ServiceException
    {
        // return if not valid
        if (!isValidContext())
        {
            return;
        }

        Service service = m_context.m_service;
        DataBinder binder = m_context.m_service.getBinder();

        // isRebuild defaults to true when absent. Change history is therefore indexed only when
        // the binder sets it false and the index handler has meta info.
        boolean isRebuild = DataBinderUtils.getBoolean(binder, "isRebuild", true);
        MetaInfo metaInfo = indexHandler.getMetaInfo();

        if (isRebuild || metaInfo == null)
        {
            return;
        }

        BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);

        // dAction is set on the service binder before the history data sources run, and it stays
        // there afterward.
        binder.putLocal("dAction", action);
        ResultSet folderChangeInfoRset = m_context.m_service.createResultSetFromDataSource(
            m_context.m_workspace, "FolderFolders_History_AutoSuggest");

        DataResultSet folderChangeInfoDataRset = new DataResultSet();
        // Copying into a DataResultSet gives a set that can be rewound and walked more than once.
        folderChangeInfoDataRset.copy(folderChangeInfoRset);

        if (null != folderChangeInfoDataRset && !folderChangeInfoDataRset.isEmpty())
        {
            // A move changes the path of everything under a folder, so each moved folder is
            // indexed together with every folder and file beneath it.
            recursiveIndexChangeHistory(framework, folderChangeInfoDataRset);
        }

        ResultSet fileChangeInfoRset = m_context.m_service.createResultSetFromDataSource(
            m_context.m_workspace, "FolderFiles_History_AutoSuggest");

        // For the case of files, create two resultSets of fFileGUIDs and dIDs
        DataResultSet fileChangeInfoDataRset = new DataResultSet();
        fileChangeInfoDataRset.copy(fileChangeInfoRset);

        // Retrieve fFileGUIDs
        IdcStringBuilder fFileGUIDs = new IdcStringBuilder();
        // Moved files are indexed by fFileGUID as type 2. index leaves the cursor at the end,
        // which is why the set is rewound next.
        index(fileChangeInfoDataRset, 2);

        fileChangeInfoDataRset.first();
        // Joins the file identifiers with commas; for example, rows F1 and F2 give F1,F2.
        while (fileChangeInfoDataRset.isRowPresent())
        {
            if (fFileGUIDs.length() > 0)
            {
                fFileGUIDs.append(',');
            }
            fFileGUIDs.append(fileChangeInfoDataRset
                    .getStringValueByName(AutoSuggestConstants.FIELD_AUTOSUGGEST_IDENTIFIER));
            fileChangeInfoDataRset.next();
        }
        if (fFileGUIDs.length() > 0)
        {
            // Set local data
            binder.putLocal("fFileGUIDs", fFileGUIDs.toString());

            // Retrieve all dIDs and process it with other document IDs - for
            // updating the info in folder identifier storage - which needs the
            // file id
            ResultSet dIDResultSet = m_context.m_workspace
                    .createResultSet("QdIDsByFileIds", binder);
            DataResultSet dIDDataRset = new DataResultSet();
            dIDDataRset.copy(dIDResultSet);
            // The column is renamed so index finds the dIDs under AutoSuggestIdentifier. Only a
            // document context indexes them, sending these dIDs through process.
            dIDDataRset.renameField("dID", AutoSuggestConstants.FIELD_AUTOSUGGEST_IDENTIFIER);

            if (m_contextInfo.getTable().toLowerCase().matches(s_documentTableRegex))
            {
                index(dIDDataRset, 3);
            }
        }
    }

    /**
     * Recursively Index the child folders and files for change history
     * 
     * @param framework
     * @param itemDataRset
     * @throws ServiceException
     * @throws DataException
     */

    public void recursiveIndexChangeHistory(BaseFolders framework, DataResultSet itemDataRset)
            throws DataException, ServiceException
    {
        // The given folders are indexed first, then each one's subtree, depth first. Recursion
        // stops at folders with no child folders, and the call depth grows with folder nesting
        // depth.
        index(itemDataRset, 1);

        // The set is rewound because index walked it to its end.
        itemDataRset.first();
        while (itemDataRset.isRowPresent())
        {
            String fFolderGUID = itemDataRset
                    .getStringValueByName(AutoSuggestConstants.FIELD_AUTOSUGGEST_IDENTIFIER);

            DataResultSet childFolders = FolderItemFactoryUtils.retrieveChildFolders(framework,
                fFolderGUID, 0);
            // Renamed so that both index and the recursive call read child folder GUIDs from
            // AutoSuggestIdentifier.
            childFolders.renameField("fFolderGUID", AutoSuggestConstants.FIELD_AUTOSUGGEST_IDENTIFIER);

            recursiveIndexChangeHistory(framework, childFolders);

            DataResultSet childFiles = FolderItemFactoryUtils.retrieveChildFiles(framework,
                fFolderGUID, 0);

            childFiles.renameField("fFileGUID", AutoSuggestConstants.FIELD_AUTOSUGGEST_IDENTIFIER);
            index(childFiles, 2);

            itemDataRset.next();
        }
    }

    /**
     * Drops the stored entry for each row's identifier, with no type handling or process step.
     * Rows must therefore carry the same identifiers that index stored.
     */
    public void remove(DataResultSet inputRset) throws DataException, ServiceException
    {
        String table = m_contextInfo.getTable();
        table = table.toLowerCase();

        // return if not valid
        if (!isValidContext())
        {
            return;
        }

        DataResultSet processResultSet = inputRset;

        FieldInfo identifierFieldInfo = new FieldInfo();
        processResultSet.getFieldInfo(AutoSuggestConstants.FIELD_AUTOSUGGEST_IDENTIFIER,
            identifierFieldInfo);

        if (null == identifierFieldInfo)
        {
            return;
        }

        // Starting from the first row processes the whole set, whatever the cursor position was.
        processResultSet.first();

        while (processResultSet.isRowPresent())
        {
            String identifier = processResultSet.getStringValue(identifierFieldInfo.m_index);

            // Remove folder identifier info from the storage
            m_folderIdentifierInfoStorage.remove(identifier);

            processResultSet.next();
        }
    }

    /**
     * Process the input resultset to retrieve identifiers required for
     * indexing.
     * 
     * @param inputRset
     * @param contextInfo
     * @return
     */
    public DataResultSet process(DataResultSet inputRset, ContextInfo contextInfo)
            throws DataException, ServiceException
    {
        // This is the service's binder, so the resultName, dataSource and identifiers values set
        // here remain in it after the call.
        DataBinder binder = m_context.m_service.getBinder();
        IdcStringBuilder identifiers = new IdcStringBuilder();
        FieldInfo identifierFieldInfo = new FieldInfo();
        inputRset.getFieldInfo(AutoSuggestConstants.FIELD_AUTOSUGGEST_IDENTIFIER,
            identifierFieldInfo);

        // Without an identifier column there is nothing to look up. index treats the null return
        // like an empty set.
        if (null == identifierFieldInfo || identifierFieldInfo.m_index == -1)
        {
            return null;
        }
        int identifiersCount = 0;
        DataResultSet fileGUIDsRset = null;

        // The result of each createResultSetSQL call is read back from the binder under the name
        // set in resultName.
        binder.putLocal("resultName", "FileInfoResultSet");
        binder.putLocal("dataSource", "Revisions_FileInfo_AutoSuggest");

        inputRset.first();

        while (inputRset.isRowPresent())
        {
            if (identifiers.length() > 0)
            {
                identifiers.append(",");
            }

            // Each value is formatted for the identifier column's type and separated from the
            // previous one by a comma.
            QueryUtils.appendParam(identifiers, identifierFieldInfo.m_type,
                inputRset.getStringValueByName(AutoSuggestConstants.FIELD_AUTOSUGGEST_IDENTIFIER));
            // Check whether we've reached the batch limit for IN clauses
            if (++identifiersCount >= 200)
            {
                binder.putLocal("identifiers", identifiers.toString());
                m_context.m_service.createResultSetSQL();
                DataResultSet drset = (DataResultSet) binder.getResultSet("FileInfoResultSet");
                if (null == fileGUIDsRset)
                {
                    fileGUIDsRset = drset;
                }
                else
                {
                    // Later batches are merged into the first batch's set, keyed by
                    // AutoSuggestIdentifier.
                    fileGUIDsRset.mergeWithFlags(
                        AutoSuggestConstants.FIELD_AUTOSUGGEST_IDENTIFIER, drset,
                        16, 0);
                }
                // A fresh builder and a zero count start the next batch.
                identifiers = new IdcStringBuilder();
                identifiersCount = 0;
            }
            inputRset.next();
        }

        // Sends the remaining partial batch. With empty input no query runs and null is returned.
        if (identifiers.length() > 0)
        {
            binder.putLocal("identifiers", identifiers.toString());
            m_context.m_service.createResultSetSQL();
            DataResultSet drset = (DataResultSet) binder.getResultSet("FileInfoResultSet");
            if (null == fileGUIDsRset)
            {
                fileGUIDsRset = drset;
            }
            else
            {
                fileGUIDsRset.mergeWithFlags(
                    AutoSuggestConstants.FIELD_AUTOSUGGEST_IDENTIFIER, drset,
                    16, 0);
            }
        }

        return fileGUIDsRset;
    }

    /**
     * Checks that the context is a security context on a document or folders
     * table.
     */
    public boolean isValidContext()
    {
        // Contexts that are not security contexts are never indexed for folder filtering.
        if (!m_contextInfo.isSecurityContext())
        {
            return false;
        }
        String table = m_contextInfo.getTable();
        table = table.toLowerCase();

        // Example: Revisions and FolderFolders pass, while any other table name fails.
        if (!(table.matches(s_documentTableRegex) || table.matches(s_foldersTableRegex)))
        {
            return false;
        }
        return true;
    }

    /**
     * Returns a fixed release string and ignores the argument.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 102998 $";
    }
}

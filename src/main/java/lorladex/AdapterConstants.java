/*
 * Holds the fixed names shared across the adapter code: binder field names, shared-table names,
 * table-name prefixes and suffixes, file-system subdirectories, column lists for building
 * DataResultSets, error codes, and numeric limits and flags. Every member is static final, so
 * values are read through the class without an instance. AdapterCommonHandler uses several of
 * them, including m_externalAppName as the binder key for the source,
 * m_externalNamespaceTablePrefix for namespace tables, m_externalSourceName for the shared source
 * table and m_createColumnKeys for create-table rows.
 */
package lorladex;

/**
 * This class contain RM Adapter only constants and strings
 */
public class AdapterConstants {

    /** Constants for the create table column definitions */
    final public static String[] m_createTableColumnKeys = { "dColumnName", "dFieldType", "dFieldLength", "dIsPrimary","idcComponentName" };
    /**
     * Holds the same text as m_externalCustomMetaDefinitionSuffix, so changing one without the
     * other makes them differ.
     */
    final public static String m_customMetaDefinition = "CustomMetaDefinition";

    /** constants referencing external directories */
    final public static String m_ermLocksBatchSubdir = "externalretentionmanager/locks/batch";
    /**
     * The lock and work directories are relative paths, and each freeze path sits under its
     * matching search or lock parent.
     */
    final public static String m_ermLocksSearchFreezeSubdir = "externalretentionmanager/locks/search/freeze";
    /**
     * Batch lock time in seconds: 1800 is 30 minutes.
     */
    final public static int m_batchLockTimeInSeconds = 1800;
    final public static String m_ermSubdir = "externalretentionmanager/config";
    final public static String m_ermBatchSubdir = "externalretentionmanager/batch";
    final public static String m_ermArchiveSubdir = "externalretentionmanager/archive";
    final public static String m_ermSearchSubdir = "externalretentionmanager/search";
    final public static String m_ermSearchFreezeSubdir = "externalretentionmanager/search/freeze";
    /**
     * Unlike the externalretentionmanager paths above, this value and the log directories below
     * end with a slash.
     */
    final public static String m_ermSearchSimpleDBSubdir = "simple_db/";
    final public static String m_ermLogSubdir = "groups/secure/logs/";
    /**
     * Built from m_ermLogSubdir, giving groups/secure/logs/externalsource/; changing the base path
     * moves both directories.
     */
    final public static String m_ermExtLogSubdir = m_ermLogSubdir+"externalsource/";
    final public static String m_ermLogFileName = "index.htm";
    final public static String m_ermLogHdaFileName = "index.hda";
    final public static String m_ermLogDirMapFileName = "logDirNameMap.hda";
    final public static String m_emrLogFielsRSName = "LogFiles";
    final public static String m_externalFileNameBase = "external";
    final public static String m_externalFileLoadedTimeStampKey = "ExternalSourcesFileLastUpdatedToShared";

    /** constants referencing external databases */
    final public static String m_namespace = "namespace";            // field name in namespace table
    final public static String m_namespaceDisplayName = "namespaceDisplayName";
    /**
     * The field name dSource, which getExternalSourceName reads from the binder and the batch
     * status column lists use as their first column.
     */
    final public static String m_externalAppName = "dSource";
    final public static String m_sourceDisplayName = "sourceDisplayName";
    final public static String m_externalTableName = "dTable";
    final public static String m_blockSizeName = "blockSize";
    final public static String m_keySizeName = "keySize";
    final public static String m_agentCapabilitiesName = "agentCapabilities";
    final public static String m_externalCustomMetaDefinition = "externalCustomMetaDefinition";  // category of the source meta definitions
    final public static String m_externalFieldMapName = "externalFieldMap";
    /**
     * m_fieldMapSuffix and m_externalCustomMetaDefinitionSuffix are suffix strings, while the
     * table suffixes further down are two letters each.
     */
    final public static String m_fieldMapSuffix = "Map";
    final public static String m_externalCustomMetaDefinitionSuffix = "CustomMetaDefinition";
    /**
     * Namespace tables are named NS followed by the namespace, such as NSLegal, as built by the
     * namespace SQL in AdapterCommonHandler.
     */
    final public static String m_externalNamespaceTablePrefix = "NS";
    final public static String m_externalTablePrefix = "";
    final public static String m_externalTransferPrefix = "external-";
    /**
     * These two-letter suffixes match the endings of the ExtItems table names below, such as
     * ExtItemsRM, ExtItemsPV, ExtItemsPH, ExtItemsRH and ExtItemsRS.
     */
    final public static String m_externalTableRMSuffix = "RM";             // suffix for in destination Retention Management table
    final public static String m_externalTableProcessingVitalSuffix = "PV"; // suffix for in destination Processing Vital table
    final public static String m_externalTablePendingVitalSuffix = "PH";          // suffix for in destination pending vitals table
    final public static String m_externalTableReviewHistorySuffix = "RH";   // suffix for in destination Retention Review History table
    final public static String m_externalTableExtraMetadataSuffix = "XM";    // suffix for in destination table for extra metadata values
    final public static String m_externalTableContentRetentionStepsSuffix = "RS"; // suffix for the table for retention content steps
    /**
     * These four hold the names of source flags, not their values.
     */
    final public static String m_customFieldsOnly = "customFieldsOnly";     // flag to indicate only custom fields from source being accepted
    final public static String m_excludeCustomFields = "excludeCustomFields";   // flag to indicate that no custom fields in use for the source
    final public static String m_includeRMFields = "includeRMFields";   // flag to indicate that RM Fields are also being included from source
    final public static String m_includeCustomPrefix = "includeCustomPrefix";    // flag to indicate that custom field names have prefix before storage

    final public static String m_externalDefaultName = "Physical";   // default name for external media app
    /**
     * AdapterCommonHandler reads this shared table for display names from the sourceDisplayName
     * column and for table names from the tableName column, falling back to ExtItems.
     */
    final public static String m_externalSourceName = "ExternalSource";  // name of internal table for external source definitions
    final public static String m_externalNamespaceList = "Namespaces"; // name of the Namespace definitions file
    final public static String m_externalNamespaceTableName = "ExternalRetentionManager.Namespace";  // name of internal table for Namespace definitions
    /**
     * Qualified names of the ExtItems table set, with the endings RM, DH, PS, PV, PH, RH and RS.
     */
    final public static String m_externalItemsTableName = "ExternalRetentionManager.ExtItems";
    final public static String m_externalItemsRMTableName = "ExternalRetentionManager.ExtItemsRM";
    final public static String m_externalItemsDHTableName = "ExternalRetentionManager.ExtItemsDH";
    final public static String m_externalItemsPSTableName = "ExternalRetentionManager.ExtItemsPS";
    final public static String m_externalItemsPVTableName = "ExternalRetentionManager.ExtItemsPV";
    final public static String m_externalItemsPHTableName = "ExternalRetentionManager.ExtItemsPH";
    final public static String m_externalItemsRHTableName = "ExternalRetentionManager.ExtItemsRH";    // rm history table
    final public static String m_externalItemsRSTableName = "ExternalRetentionManager.ExtItemsRS";
    /**
     * Meta definition names for the ExtItems tables; the Part name extends the RM name with the
     * word Part.
     */
    final public static String m_externalItemsMetaName = "ExtItemsMetaDefinition";
    final public static String m_externalItemsRMMetaName = "ExtItemsRMMetaDefinition";
    final public static String m_externalItemsRMMetaNamePart = "ExtItemsRMMetaDefinitionPart";
    final public static String m_externalExcludeMetaDataFields = "ExternalExcludeMetaDataFields";
    final public static String m_externalLogDirMap = "ExternalLogDirectoryMap";
    final public static String m_rmFieldName = "rmField";
    final public static String m_externalName = "externalField";
    final public static String m_externalCaption = "externalCaption";
    final public static String m_mapTruncateFlag = "isTruncate";
    final public static String m_createNameField = "dColumnName";
    final public static String m_createFieldLength = "dFieldLength";
    final public static String m_metaDefNameField = "dName";
    final public static String m_metaDefTypeField = "dType";
    final public static String m_metaDefLengthField = "dLength";
    final public static String m_extraMetaDataField = "dExtraMetaData";
    final public static String m_extIdKeyName    = "idKey";
    final public static int m_maxSourceNameLength     = 30;   // maximum length of source name
    final public static int m_maxTableNameLength      = 16;   // maximum length of source table name
    final public static int m_maxCaptionLength        = 50;   // maximum length of source caption names
    final public static int m_maxFieldNameLength      = 29;   // maximum length of field names

    /**
     * Column order of a field map: RM field, external field, external caption, truncate flag.
     */
    final public static String[] m_mapColumnKeys = { m_rmFieldName, m_externalName, m_externalCaption, m_mapTruncateFlag };
    /**
     * Column list of the create-table result set built by
     * verifyAndConvertMetaDefinitionToCreateRS, whose rows are added in this order, so reordering
     * it misaligns those rows.
     */
    final public static String[] m_createColumnKeys = { m_createNameField, "dFieldType", m_createFieldLength, "dIsPrimary" };

    /**
     * Namespace definition columns; m_namespace also appears in m_externalSourceColumnInfo.
     */
    final public static String[] m_externalNamespaceColumnInfo = { AdapterConstants.m_namespace, "sourceList", AdapterConstants.m_namespaceDisplayName };

    /**
     * Columns of the ExternalSource table rows; sourceName, tableName and sourceDisplayName are
     * the ones AdapterCommonHandler reads.
     */
    final public static String[] m_externalSourceColumnInfo = { "sourceName", "tableName", "hasFieldMapping",
                                                               "hasCustomFields", "sourceID", "isActive", m_blockSizeName, m_keySizeName,
                                                               "placeHolder", m_sourceDisplayName, "hasExtraMetaData", m_agentCapabilitiesName,
                                                               AdapterConstants.m_namespace, "federatedSearchEngines", "sesConnection",
                                                               "sesGroups", "sesMapping", "sesOnly", "agentType" };

    /**
     * Meta definition columns listed here are the ones named for exclusion.
     */
    final public static String[] m_externalMetaDataColumnExclusionList = { "dIsCECompField", "idcComponentName" };

    /**
     * Column lists for federated search result counts per source, search tasks, freeze tasks and
     * search criteria rows.
     */
    final public static String[] m_ermFederatedSearchResultsColumnsList = { "dSource", "dSearchTaskID", "itemCount", "fileItemCount", "fileCount", "searchCompleted" };

    final public static String[] m_ermFederatesSearchColummsList = new String[] { "dSearchTaskID", "dDocAuthor", "searchTaskName",
                                                                                  "sourceList", "searchCompletedList", "isIncludeContent",
                                                                                  "contentID", "searchEngine" };
    final public static String[] m_ermFederatedSearchFreezeColummsList = new String[] { "dTaskID", "dSearchTaskID", "searchTaskName", "sourceList", "dFreezeID", "dFreezeReason", "hasError", "status", "errorItemCount" };

    final public static String[] m_ermFederatedSearchCriteriaColumnsList = new String[] { "conjunction", "field", "operator", "value" };

    /**
     * Column lists for batch details, per-item batch errors keyed by idKey, and batch status
     * counts per source and per batch type.
     */
    final public static String[] m_externalBatchDetailsColumnInfo = { "dSourceDisplayName", "dBatchType", "dStartTime", "dCompletedTime", "dElapsedTime", "dNumberOfItems", "dHasErrors", "dBatchErrorMessage" };

    final public static String[] m_externalBatchErrorsColumnInfo = { m_extIdKeyName, "errorCode", "errorMessage", "batchType" };

    final public static String[] m_externalBatchStatusColumnInfo = { m_externalAppName, "dSourceDisplayName", "dPending", "dSucceeded", "dFailed", "dTotal" };

    final public static String[] m_externalBatchStatusChildrenColumnInfo = { m_externalAppName, "dBatchType", "dPending", "dSucceeded", "dFailed", "dTotal" };

    final public static String[] m_externalCustomFieldColumnInfo = { "dName", "dCaption", "dType", "dLength", "dIsRequired", "dIsEnabled", "dIsSearchable", "dIsOptionList", "dIsDisplayOnly" };

    /** constants referencing batch return and error results */
    final public static String m_statusCode = "ermStatusCode";
    /**
     * Status and error codes are held as strings, with "0" as the no-error code.
     */
    final public static String m_statusMessage = "ermStatusMessage";
    final public static String m_batchErrorCode = "errorCode";
    final public static String m_batchErrorMessage = "errorMessage";
    final public static String m_noErrorCode = "0";
    final public static String m_setupErrorCode = "301";
    final public static String m_dataErrorCode = "101";
    final public static String m_retrieveErrorCode = "102";

    /** constants used for agent capabilities field */
    final public static int m_agentPreserveRecords     = 1;
    /**
     * The agent capability values are distinct powers of two, so each occupies its own bit and any
     * set of them combines without overlap; for example, 1 | 4 = 5 holds both the preserve-records
     * bit and the RM-actions bit.
     */
    final public static int m_agentPreserveHolds       = 2;
    final public static int m_agentDoRMActions         = 4;
    final public static int m_agentDoFederatedSearches = 8;
    final public static int m_agentDoFulltextSearches  = 16;

    /** constants for federated search */
    final public static int m_federatedNative = 1;
    /**
     * Distinct values for the two federated search kinds, native and SES.
     */
    final public static int m_federatedSES    = 2;

   /**
     * Internal version / release information
     * @param obj
     * @return version info
     */
    public static Object idcVersionInfo(Object obj) {
        // Returns a fixed release string; obj is not used.
        return "releaseInfo=dev,releaseRevision=$Rev$";
    }

}

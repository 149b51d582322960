/*
 * Reacts to content-server filter events for external retention sources. doFilter reads the event
 * name from the context's "filterParameter" cached object and runs the matching branch. During
 * startup, initSubjects loads external.hda and related tables into SharedObjects, merges the
 * metadata definitions and registers a monitor that rebuilds the dynamic external queries.
 * extraAfterServicesLoadInit then aligns the Physical source with the installed Physical Content
 * Manager flag, adds import/export manifest rows for each active source, and registers monitors
 * that start the batch and general work threads. Request-time branches adjust form fields, search
 * text, scheduled events, group deletion and the security clause. State is shared through
 * SharedObjects tables named by the constants, so methods that read a table depend on earlier
 * calls having put it there.
 */
package lorladex;

import commonutils.cache.CUTimedSharedObjects;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.IdcSystemLoader;
import zendatra.server.ScheduledSystemEvents;
import zendatra.server.Service;
import zendatra.server.ServiceManager;
import zendatra.server.SubjectEventMonitor;
import zendatra.server.SubjectManager;
import zendatra.server.datastoredesign.DataDesignConfigInfo;
import zendatra.server.datastoredesign.DataDesignInstallUtils;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import norrano.RecordsProcessingUtils;
import norrano.RmaCommonHandler;
import norrano.RmaExternalHandler;
import norrano.RmaWorkManager;

import garroria.GarroRiaInstallFilter;

/**
 * Besides the constants below, this filter keeps no fields, so every event works only through its
 * arguments, SharedObjects tables and the monitors it registers. The constants name the binder key
 * for an external source (dSource), the data subdirectories created under the app data directory,
 * the suffixes that form per-source table names, and the default Physical source with its display
 * key and table.
 */
public class ErmFilters implements FilterImplementor
{
    /* ExternalApplicationName */
    public static final String m_externalAppName = "dSource";

    /* Subdirectory under ../data for Ext metadata definitions */
    public static final String m_ermSubdir = "externalretentionmanager/config";
    /**
     * Like the config directory above, these paths are relative to the app data directory;
     * loadExternalResultSets appends each one to it and creates the directory when missing.
     */
    public static final String m_ermBatchSubdir = "externalretentionmanager/batch";
    public static final String m_ermArchiveSubdir = "externalretentionmanager/archive";

    /**
     * The search directory is also where loadExternalResultSets reads the searchRequests table,
     * rewriting it when its column count is out of date.
     */
    public static final String m_ermSearchSubdir = "externalretentionmanager/search";
    public static final String m_ermSearchFreezeSubdir = "externalretentionmanager/search/freeze";
    public static final String m_ermWizardSubdir = "externalretentionmanager/wizard";

    /* ResultSet suffixes */
    public static final String m_fieldMapSuffix = "Map";
    /**
     * Appended to a source name to form that source's table names in external.hda and
     * SharedObjects: a source named Archive uses ArchiveMap for its field mapping and
     * ArchiveCustomMetaDefinition for its custom fields.
     */
    public static final String m_externalCustomMetaDefinitionSuffix = "CustomMetaDefinition";

    /* Shared Object table names */
    public static final String m_externalSourceName = "ExternalSource";
    /**
     * The default source. It is created inactive when external.hda is missing, has its active flag
     * kept in line with the Physical Content Manager setting, and is skipped when map and custom
     * meta tables are loaded.
     */
    public static final String m_externalDefaultName = "Physical";
    public static final String m_externalDisplayName = "wwPhysical";
    /**
     * Table name given to the Physical row only when a new external.hda is created.
     */
    public static final String m_externalDefaultTable = "ExtItems";

   /**
    * Handles the filter events this component is registered for,
    * selected by the "filterParameter" cached object.
    */
    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
                                throws DataException, ServiceException
    {
        // Return codes used below: 0 lets processing go on, 1 reports the scheduled event as
        // handled, and -1 asks the caller to stop the action that raised the filter (basket
        // conversion, group deletion). Events not named in any branch fall through to 0.
        String param = null;
        // The event name arrives as a cached object on the context; a missing value or one that is
        // not a String means the event is not for this filter.
        Object paramObj = cxt.getCachedObject("filterParameter");
        if(paramObj == null || (paramObj instanceof String) == false)
        {
            return 0;
        }

        param = (String)paramObj;
        // Taken before the try so that the finally block can report the elapsed time for every
        // branch, including the early returns.
        long lStartTime = System.currentTimeMillis();

        // Enable UI Enhancements tracing
        GarroRiaInstallFilter.startTrace(param, this.getClass(), "doFilter()");

        try
        {
            Service s = null;
            IdcExtendedLoader loader = null;
            // During startup the context is the loader, which also supplies a workspace when none
            // was passed. During requests it is the Service, and s is only set on that path, so
            // the branches that call s (basket conversion, group deletion, topic change, special
            // auth clause) need a Service context.
            if(cxt instanceof IdcExtendedLoader)
            {
                loader = (IdcExtendedLoader)cxt;
                if(ws == null)
                {
                    ws = loader.getLoaderWorkspace();
                }
            }
            else if(cxt instanceof Service)
            {
                s = (Service)cxt;
                loader = (IdcExtendedLoader)ComponentClassFactory.createClassInstance("IdcExtendedLoader",
                    "zendatra.server.IdcExtendedLoader", "!csCustomInitializerConstructionError");
            }

            if(param.equals("extraAfterServicesLoadInit"))
            {
				// Both work threads are initialised before registerServiceSubjects, at the end of
				// this branch, sets their work-to-do flags and registers the monitors that start
				// them.
				ErmApiBatchWorkThread.init();
                ErmGeneralWorkThread.init();

                // determine if external is default and enabled
                boolean isExternalDefaultActive = false;
                // A missing environment value counts as not installed.
                boolean isPCMenabled = SharedObjects.getEnvValueAsBoolean("IsEvvoTiaInstalled", false);

                // check if the default external source is active
                DataResultSet externalSourceRS = SharedObjects.getTable(m_externalSourceName);
                // Scans for the Physical row whose active flag, read from the column at position 5
                // of m_externalSourceColumnInfo, is exactly "1". The first match ends the scan.
                for(externalSourceRS.first(); externalSourceRS.isRowPresent(); externalSourceRS.next())
                {
                    String sourceName = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0]);
                    String isActive = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[5]);
                    if(sourceName.equals(m_externalDefaultName) && isActive.equals("1"))
                    {
                        isExternalDefaultActive = true;
                        break;
                    }
                }

                // Keeps the Physical source in step with the installed flag. For example,
                // installed true with Physical inactive runs ACTIVATE_EXTERNAL_APP with
                // dSource=Physical, and installed false with Physical active runs
                // DEACTIVATE_EXTERNAL_APP. When the two values are equal, nothing runs.
                if(isPCMenabled != isExternalDefaultActive)
                {
                    DataBinder pcm_db = new DataBinder();
                    pcm_db.putLocal(m_externalAppName, m_externalDefaultName);

                    String serviceName;
                    if(isPCMenabled)
                    {
                        serviceName = "ACTIVATE_EXTERNAL_APP";
                    }
                    else
                    {
                        serviceName = "DEACTIVATE_EXTERNAL_APP";
                    }

                    RecordsProcessingUtils.executeService(ws, serviceName, pcm_db);
                }

                // getNumRows does not depend on the cursor, which the scan above may have moved.
                // The do/while below rewinds with first() before reading.
                DataResultSet drs = SharedObjects.getTable(m_externalSourceName);
                if(drs != null && drs.getNumRows() > 0 )
                {
                    DataResultSet drsImportExportManifest = SharedObjects.getTable("ImportExportManifest");
                    if(drsImportExportManifest != null)
                    {
                        // Column order of the manifest rows. Every row added below must supply
                        // exactly these sixteen values in this order, because addRow places them
                        // by position.
                        DataResultSet drsImportExport = new DataResultSet(new String [] {"Name","Order","Caption","ResultSetName","ExportScript","ExportClass","ExportAction","ExportParameters","ImportScript","ImportClass","ImportAction","ImportParameters","UpdateClass","UpdateAction","Group","dSource"});
                        drs.first();
                        do
                        {
                            Vector row = new Vector();
                            String strSourceName = ResultSetUtils.getValue(drs, "sourceName");
                            String strTableName = ResultSetUtils.getValue(drs, "tableName");
                            // Unlike the scan above, the active flag here is read by column name
                            // and parsed as a boolean, defaulting to false when it cannot be
                            // parsed.
                            boolean isActive = StringUtils.convertToBool(ResultSetUtils.getValue(drs, "isActive"), false);

                            // Inactive sources add nothing to the manifest; each active source
                            // adds two rows.
                            if(isActive)
                            {
                                // Export files and metadata of external sources
                                row.add("aIncludeERM_" + strSourceName);
                                // Items row for source X with table T: Name aIncludeERM_X, Order
                                // 300, ResultSetName ExternalItemsT, export by
                                // EXPORT_EXTERNAL_ITEMS, import by CREATE_EXTERNAL_ITEM with no
                                // parameters, update by EDIT_EXTERNAL_ITEM, Group content and
                                // dSource X. Physical with ExtItems gives aIncludeERM_Physical and
                                // ExternalItemsExtItems.
                                row.add("300");
                                row.add("csaIncludeExternal");
                                row.add("ExternalItems" + strTableName);
                                // The Physical source checks the PCM rights for its export and
                                // import scripts, and every other source checks the ERM external
                                // rights. This name test ignores case.
                                if( strSourceName.equalsIgnoreCase("Physical") )
                                {
                                    row.add(" <$hasCustomRights(\"ecm.pcm.physical.read\")$>");
                                }
                                else
                                {
                                    row.add(" <$hasCustomRights(\"ecm.erm.external.read\")$>");
                                }
                                row.add("Service");
                                row.add("EXPORT_EXTERNAL_ITEMS");
                                // ExportParameters pairs the binder key with the source, for
                                // example dSource,Physical.
                                row.add(m_externalAppName +"," + strSourceName);
                                if( strSourceName.equalsIgnoreCase("Physical") )
                                {
                                    row.add(" <$hasCustomRights(\"ecm.pcm.physical.create\")$>");
                                }
                                else
                                {
                                    row.add(" <$hasCustomRights(\"ecm.erm.external.create\")$>");
                                }
                                row.add("Service");
                                row.add("CREATE_EXTERNAL_ITEM");
                                row.add("");
                                row.add("Service");
                                row.add("EDIT_EXTERNAL_ITEM");
                                row.add("content");
                                row.add(strSourceName);
                                drsImportExport.addRow(row);

                                // Export dispositions history of external sources
                                row = new Vector();
                                // History row: Name aIncludeERM_XDispositionsHistory, Order 400,
                                // ResultSetName TRECORD_DISPOSITIONS_HISTORY, export by the query
                                // XQdispositionRecordHistoryAll, import by
                                // CREATE_RECORD_DISPOSITION_HISTORY, with an empty update class
                                // and action. Both scripts require the admin.performactions RMA
                                // right. Physical with ExtItems gives
                                // PhysicalQdispositionRecordHistoryAll and
                                // ExtItemsRECORD_DISPOSITIONS_HISTORY.
                                row.add("aIncludeERM_" + strSourceName + "DispositionsHistory");
                                row.add("400");
                                row.add("csaIncludeExternalDispositionsHistory");
                                row.add(strTableName+"RECORD_DISPOSITIONS_HISTORY");
                                row.add("<$hasRmaRights(\"admin.performactions\")$>");
                                row.add("Query");
                                row.add(strSourceName+"QdispositionRecordHistoryAll");
                                row.add("");
                                row.add("<$hasRmaRights(\"admin.performactions\")$>");
                                row.add("Service");
                                row.add("CREATE_RECORD_DISPOSITION_HISTORY");
                                row.add(m_externalAppName+"," + strSourceName);
                                row.add("");
                                row.add("");
                                row.add("content");
                                row.add(strSourceName);
                                drsImportExport.addRow(row);
                            }
                        }
                        while(drs.next());

                        // The new rows are merged into the shared manifest keyed on Name, and the
                        // table is put back so that SharedObjects returns the updated manifest
                        // from now on.
                        drsImportExportManifest.merge("Name", drsImportExport, false);
                        SharedObjects.putTable("ImportExportManifest", drsImportExportManifest);
                    }
                }
                // Registered last, after both threads were initialised at the top of this branch.
                registerServiceSubjects();
            } // extraAfterServicesLoadInit

            else if(param.equals("extraAfterConfigInit") ||
                    param.equals("extraBeforeCacheLoadInit"))
            {
                return 0;
            }
            else if(param.equals("initSubjects"))
            {
                // Create the permanent data-structures and fill them
                loadExternalResultSets();

                // Runs after loadExternalResultSets has put ExternalSource and the per-source
                // tables into SharedObjects. The later steps read shared tables, and
                // registerQuerySubjects rebuilds the dynamic queries at once, so these calls must
                // keep this order.
                loadExternalLogDirMapRS();

                // merge the external meta definitions with DocMetaDefinition
                if(ws != null)
                {
                    // Gated on a workspace, although the merge itself reads only shared tables.
                    mergeExternalMetaWithDocMeta();
                }

                // build ExtItemsRMMetaDefinitionPart
                loadRMPartMetaDefinition();

                // Snapshot the current state
                CUTimedSharedObjects.setLastUpdatedTime("ExternalSourcesFileLastUpdatedToShared", "file", ErmHandler.getExternalSourceFileFullPath());

                // the work manager the monitors hand their batch work threads to
                RmaWorkManager.init(ws);

                // The monitor's first rebuild runs inside this call, with version checking on.
                registerQuerySubjects();

                // Returns at once when no workspace is available.
                checkAdapterUpgrade(ws);
            }

            else if(param.equals("preConfigComponentTables"))
            {
                // Adds and fills dLength in the ExtItems meta definitions before component tables
                // are configured. The shared tables must already exist, or the call fails on a
                // null table.
                updateRecordMetaFieldColumns(ws, cxt);
                try
                {
                    // Sets the storage type of the Storage row whose dObjectID is 1. Any exception
                    // is swallowed, so a failing update never stops this event.
                    String sql = "UPDATE Storage SET dStorageType='Warehouse' WHERE dObjectID='1'";
                    ws.executeSQL(sql);
                }
                catch(Exception e)
                {
                    // ignore this.
                }
            }

            else if(param.equals("scheduledSystemEvent"))
            {
                // check action
                String action = binder.getLocal("action");
                // Only the ErmScheduledTasks action is handled here. Any other action falls
                // through to return 0 so that other handlers can take it.
                boolean isErmScheduledTasks = action.equals("ErmScheduledTasks");
                if(isErmScheduledTasks)
                {
                    // The event state is written before and after the search service. If
                    // RUN_SCHEDULED_SEARCHES throws, the exception leaves doFilter and the
                    // finished state is never written.
                    updateActiveState(action, LocaleUtils.encodeMessage(
                        "csScheduledEventStart", null, action), ws);

                    // call service
                    RecordsProcessingUtils.executeService(ws, "RUN_SCHEDULED_SEARCHES", binder);

                    updateActiveState(action, LocaleUtils.encodeMessage(
                        "csScheduledEventFinished", null, action), ws);

                    // filter handled event
                    return 1;
                }
            }

            else if(param.equals("convertBasketItemToFolioItem"))
            {
                // Element 1 of the cached parameter array holds the item's properties. When it is
                // null, the conversion goes ahead unchanged.
                Object[] params = (Object[])s.getCachedObject(
                    "convertBasketItemToFolioItem:params");
                Properties props = (Properties)params[1];
                if(props == null)
                {
                    return 0;
                }

                // don't convert items whose renFlag is "e"
                String renFlag = (String)props.get("renFlag");
                // Items flagged "e" are refused with -1; any other flag value lets the conversion
                // go on.
                if(renFlag.equals("e"))
                {
                    return -1;
                }
            }
            else if(param.equals("deleteGroup"))
            {
                try
                {
                    // Any exception from this query across all sources is taken to mean that
                    // external items still belong to the group. The localized message is cached
                    // under errorMessage and -1 refuses the deletion. A query that completes lets
                    // the deletion proceed.
                    RmaCommonHandler.executeDynamicQueryOnAllSources("QgroupDocMeta", "selectQuery",
                        16, binder, s);
                }
                catch(Exception e)
                {
                    String retMsg = LocaleResources.getString("csExternalItemsExistBelongingToGroup", cxt);
                    cxt.setCachedObject("errorMessage", retMsg);
                    return -1;
                }
            }
            else if(param.equals("handleTopicSettingFormFieldValueChange"))
            {
                // Points the binder at the CreateExternalItem form's xClassifiedDerivedFromTopic
                // field for the topic named in dTopicName. These locals stay in the binder after
                // the filter returns.
                String changeType = binder.get("topicChangeType");
                binder.putLocal("dFormName", "CreateExternalItem");
                binder.putLocal("dFormField", "xClassifiedDerivedFromTopic");
                binder.putLocal("dFieldValue", binder.get("dTopicName"));

                // A create change needs the form field row to exist first. With no row, the
                // ServiceException names the missing field as
                // CreateExternalItem.xClassifiedDerivedFromTopic.
                ResultSet rset = ws.createResultSet("QuieFormField", binder);
                // Raise error if row doesn't exist in FormField Table and changeType is created
                if((rset == null || rset.isRowPresent() == false) && changeType.equals("create"))
                {
                    throw new ServiceException(LocaleResources.getString(
                        "csFormFieldDoesNotExist", cxt,
                        binder.get("dFormName") +
                        ".xClassifiedDerivedFromTopic"));
                }

                // Only create adds a value, through the subservice run on the current service with
                // the binder set above; update and delete change nothing.
                if(changeType.equals("create"))
                {
                    s.executeService("CREATE_FORM_FIELD_VALUE_SUB");
                }
                else if(changeType.equals("update"))
                {
                    // nothing to do
                }
                else if(changeType.equals("delete"))
                {
                    // nothing to do
                }
            }
            else if(param.equals("handleFormFieldValueChange"))
            {
                // sync up the form field value change across all forms
                String formName = binder.get("dFormName");
                String formField = binder.get("dFormField");
                // Only changes to the Checkin form's xClassifiedDerivedFromTopic field are copied
                // to the CreateExternalItem form.
                if(formName.equals("Checkin") && formField.equals(
                        "xClassifiedDerivedFromTopic"))
                {
                    String changeType = binder.get("formFieldChangeType");

                    // The local data is cloned so the dFormName override can be undone after the
                    // query and update. An exception from the workspace skips the restore.
                    Properties oldLocalData = (Properties)binder.
                                              getLocalData().clone();
                    binder.putLocal("dFormName", "CreateExternalItem");
                    ResultSet rset = ws.createResultSet("QuieFormField", binder);
                    if(rset != null && rset.isRowPresent())
                    {
                        // Update and delete are mirrored only when the CreateExternalItem form has
                        // this field. Other change types, create included, do nothing here.
                        if(changeType.equals("update"))
                        {
                            // Update FormFieldValue Table
                            ws.execute("UuieFormFieldValue", binder);
                        }
                        else if(changeType.equals("delete"))
                        {
                            // delete from FormFieldValue Table
                            ws.execute("DuieFormFieldValue", binder);
                        }
                    }
                    binder.setLocalData(oldLocalData);
                }
            }
            else if(param.equals("postFixUpAndValidateQuery"))
            {
                // Read through getActiveAllowMissing, so the flag may come from local or
                // environment data; a missing or unparseable value means false.
                boolean isExternalSearch = StringUtils.convertToBool(binder.
                    getActiveAllowMissing("IsExternalSearch"), false);
                if(isExternalSearch == true)
                {
                    String queryText = binder.getAllowMissing("QueryText");
                    // The lower-case test catches the prefix in any casing. Only the exact forms
                    // Revisions. and REVISIONS. are then removed, and the first form found wins.
                    // For example, Revisions.dDocName <matches> `A` is written back as dDocName
                    // <matches> `A`.
                    if(queryText != null && queryText.toLowerCase().indexOf("revisions.") > -1)
                    {
                        if(queryText.indexOf("Revisions.") > -1)
                        {
                            queryText = queryText.replaceAll("Revisions.", "");
                        }
                        else if(queryText.indexOf("REVISIONS.") > -1)
                        {
                            queryText = queryText.replaceAll("REVISIONS.", "");
                        }
                        binder.putLocal("QueryText", queryText);
                    }
                }
            }
            else if(param.equals("specialAuthUserClause"))
            {
                // Four flags, each false when missing. Record screening counts only when dSource
                // is exactly Physical.
                boolean isExternalSearch = StringUtils.convertToBool(binder.getActiveAllowMissing("IsExternalSearch"), false);
                boolean isExternalSearchFreeze = StringUtils.convertToBool(binder.getActiveAllowMissing("isExternalSearchFreeze"), false);
                boolean isRecordScreening = StringUtils.convertToBool(binder.getActiveAllowMissing("isRecordScreening"), false);
                boolean isReservationSearchResults = StringUtils.convertToBool(binder.getActiveAllowMissing("isReservationSearchResults"), false);
                String source = binder.getActiveAllowMissing("dSource");
                if(isExternalSearch || isExternalSearchFreeze || isReservationSearchResults || (isRecordScreening && m_externalDefaultName.equals(source)))
                {
                    // Sets the service return value to true when any of the conditions holds;
                    // otherwise the return value is left as it was.
                    s.setReturnValue(new Boolean(true));
                }
            }
        }
        finally
        {
            // Disable UI Enhancements tracing
            GarroRiaInstallFilter.endTrace(param, this.getClass(), "doFilter()", lStartTime);
        }

        return 0;
    }

    /**
     * Creates a monitor for the externalDynamicQueries subject and calls it once directly, so the
     * queries are built at startup. It then registers the monitor with SubjectManager so that
     * later notifications rebuild them.
     */
    public void registerQuerySubjects()
    {
        SubjectEventMonitor dynamicQueryMonitor = new SubjectEventMonitor()
        {
            // True only for the first rebuild, which is the direct startup call. The finally block
            // clears it even when that rebuild fails.
            boolean m_checkVersion = true;
            // Counts every handleChange call, including the startup call.
            int m_counter = 0;
            // Never reports a change itself, so this monitor only reacts to notifications for its
            // subject.
            public boolean checkForChange(String subject, long curTime)
            {
                return false;
            }

            /*
             * Rebuilds the dynamic external queries and data sources.
             */
            public void handleChange(String subject, boolean isExternal, long counter,  long curTime)
            {
                // Example: the startup call makes the counter 1, and the first notification after
                // registration makes it 2. That notification is skipped only if it is external;
                // every later call rebuilds.
                ++m_counter;
                // skip the second notification when it is external
                if(m_counter == 2 && isExternal )

                {
                    return;
                }
                try
                {
                    // The workspace is looked up from the SystemDatabase provider on every
                    // rebuild. With no provider, the rebuild is skipped.
                    Provider wsProvider = Providers.getProvider("SystemDatabase");
                    if(wsProvider == null)
                    {
                        return;
                    } // unexpected

                    // Reconfigure the cached results-sets, it has changed
                    Workspace ws = (Workspace)wsProvider.getProvider();
                    ErmHandler.createDynamicExternalQueriesAndDataSources(ws, m_checkVersion);
                }
                catch(Exception e)
                {
                    // Failures are traced and printed but not thrown, so the next notification
                    // simply tries the rebuild again.
                    Report.trace(null, LocaleResources.getString(
                        "Failed Updating External Dynamic Query Cache", null, e.getMessage()), null);
                    e.printStackTrace();
                }
                finally
                {
                    m_checkVersion = false; //after the first time, revert to false.
                }
            }
        };

        // Fire once on startup
        dynamicQueryMonitor.handleChange("externalDynamicQueries", false, 0, System.currentTimeMillis());

        // Setup to catch changes.
        SubjectManager.addSubjectMonitor("externalDynamicQueries", dynamicQueryMonitor);
    }


    /**
     * Registers two monitors that start the API batch thread and the general work thread through
     * RmaWorkManager. Each thread is marked as having work before its monitor is registered, so
     * once the startup pause below has passed, the first polls start a run.
     */
    public void registerServiceSubjects()
    {
        // Register an API based batch thread
        ErmApiBatchWorkThread.setWorkToDo(true);
        SubjectEventMonitor externalBatchMonitor = new SubjectEventMonitor()
        {
            int m_startPause = 0;
            int m_counter = 0;
            // Polled for the externalScheduledBatch subject. While a serialized run is working it
            // reports no change, so at most one run is pending.
            public boolean checkForChange(String subject, long curTime)
            {
                // Allow only one pending work if not already working
                if(ErmApiBatchWorkThread.isSerializedWorking())
                {
                    return false;
                }
                // ignore the first few reports of work to do
                boolean isChanged = ErmApiBatchWorkThread.hasWorkToDo();
                // The first five polls that see work are swallowed, and the pause counter is never
                // reset, so the delay applies only after startup. Example: with work pending,
                // polls 1 to 5 return false and poll 6 returns true.
                if(isChanged == true && m_startPause < 5)
                {
                    m_startPause++;
                    isChanged = false;
                }
                return isChanged;
            }

            /*
             * Runs the batch work thread when there is work to do.
             */
            public void handleChange(String subject, boolean isExternal, long counter,  long curTime)
            {
                // Only the very first callback can be skipped, and only when it is external.
                ++m_counter;
                // skip the first notification when it is external
                if(m_counter == 1 && isExternal )
                {
                    return;
                }

                // This is call back after the work to do message was given.
                if(ErmApiBatchWorkThread.isSerializedWorking())
                {
                    return;
                }
                // State is checked again here because the thread may have started or finished
                // between the poll and this callback.
                if(ErmApiBatchWorkThread.hasWorkToDo())
                {
                    // Run the thread
                    try
                    {
                        // A new thread object is made for each run and handed to RmaWorkManager.
                        ErmApiBatchWorkThread workThread = new ErmApiBatchWorkThread();
                        RmaWorkManager.handleWork(workThread);
                    }
                    catch(Exception e)
                    {
                        // Failures are traced under scheduledevents and printed but not thrown.
                        Report.trace("scheduledevents", LocaleResources.getString("wwFailedExternalScheduledBatch", null, e.getMessage()), null);
                        e.printStackTrace();
                    }
                }
            }
        };

        // Setup to catch changes.
        SubjectManager.addSubjectMonitor("externalScheduledBatch", externalBatchMonitor);


        // Register an general based batch thread
        ErmGeneralWorkThread.setWorkToDo(true);
        // Same scheme as the batch monitor, driven by ErmGeneralWorkThread on the
        // externalScheduledGeneral subject, with its own pause and callback counters.
        SubjectEventMonitor externalGeneralMonitor = new SubjectEventMonitor()
        {
            int m_startPause = 0;
            int m_counter = 0;
            public boolean checkForChange(String subject, long curTime)
            {
                // Allow only one pending work if not already working
                if(ErmGeneralWorkThread.isSerializedWorking())
                {
                    return false;
                }
                // ignore the first few reports of work to do
                boolean isChanged = ErmGeneralWorkThread.hasWorkToDo();
                if(isChanged == true && m_startPause < 5)
                {
                    m_startPause++;
                    isChanged = false;
                }
                return isChanged;
            }

            /*
             * Runs the general work thread when there is work to do.
             */
            public void handleChange(String subject, boolean isExternal, long counter,  long curTime)
            {
                // As above, only an external first callback is skipped.
                ++m_counter;
                // skip the first notification when it is external
                if(m_counter == 1 && isExternal )
                {
                    return;
                }

                // This is call back after the work to do message was given.
                if(ErmGeneralWorkThread.isSerializedWorking())
                {
                    return;
                }
                if(ErmGeneralWorkThread.hasWorkToDo())
                {
                    // Run the thread
                    try
                    {
                        ErmGeneralWorkThread workThread = new ErmGeneralWorkThread();
                        RmaWorkManager.handleWork(workThread);
                    }
                    catch(Exception e)
                    {
                        // Reports with the same message key as the batch monitor.
                        Report.trace("scheduledevents", LocaleResources.getString("wwFailedExternalScheduledBatch", null, e.getMessage()), null);
                        e.printStackTrace();
                    }
                }
            }
        };

        // Setup to catch changes.
        SubjectManager.addSubjectMonitor("externalScheduledGeneral", externalGeneralMonitor);
    }


    /**
     * Makes sure ExtItemsMetaDefinition and ExtItemsRMMetaDefinition have a dLength column, then
     * fills it from the matching create-table details. Both tables are updated in place as they
     * sit in SharedObjects.
     */
    public void updateRecordMetaFieldColumns(Workspace ws, ExecutionContext cxt) throws DataException, ServiceException
    {
        // Make sure the meta definitions have a dLength column and fill it in
        Vector extraFieldList = new Vector();
        // One-field list naming dLength; mergeFieldsWithFlags adds the column to a table that
        // lacks it.
        FieldInfo efi = new FieldInfo();
        efi.m_name = "dLength";
        extraFieldList.add(efi);
        // Output holder for getFieldInfo, which returns false when the column is absent.
        FieldInfo finfo = new FieldInfo();

        // Both shared tables must exist here; a missing one fails on the getFieldInfo call.
        DataResultSet ExtMetaSet = SharedObjects.getTable("ExtItemsMetaDefinition");
        DataResultSet ExtTableSet = SharedObjects.getTable("ExternalRetentionManager.ExtItems");
        if(!ExtMetaSet.getFieldInfo("dLength", finfo))
        {
            ExtMetaSet.mergeFieldsWithFlags(extraFieldList, 0);
        }
        // Each meta row's dName is matched to a create-table row's dColumnName to find its length.
        setDefaultMetaDataLengthValues(ExtMetaSet, ExtTableSet);

        DataResultSet ExtRMMetaSet = SharedObjects.getTable("ExtItemsRMMetaDefinition");
        DataResultSet ExtRMTableSet = SharedObjects.getTable("ExternalRetentionManager.ExtItemsRM");
        if(!ExtRMMetaSet.getFieldInfo("dLength", finfo))
        {
            ExtRMMetaSet.mergeFieldsWithFlags(extraFieldList, 0);
        }
        setDefaultMetaDataLengthValues(ExtRMMetaSet, ExtRMTableSet);
    }


    /**
     * Copies the fields defined by the RecordsManager, FenmeRex and RetentionManager
     * components in CreateDocMetaDefinition into the ExtItemsRM table definition, as new columns,
     * and into a fresh ExtItemsRMMetaDefinition. It then fills dLength for both meta definitions.
     * A newer field version sets ExtItemsRM:IsForceUpdate on the context.
     */
    public void addRecordMetaFields(Workspace ws, ExecutionContext cxt) throws DataException, ServiceException
    {
        // properties for storing which field definition components we've retrieved
        Properties compVersionMap = new Properties();
        // Only rows whose component name is a key here are copied.
        Properties compIncludeMap = new Properties();
        compIncludeMap.put("RecordsManager", "1");
        compIncludeMap.put("FenmeRex", "1");
        compIncludeMap.put("RetentionManager", "1");

        // properties for indicating which ExtItemsRM fields are already defined
        Properties extFieldMap = new Properties();

        // determine whether we need to update because of a new field version
        boolean isUpdateTable = false;

        // fields that are never copied
        Properties excludeFieldMap = new Properties();
        // Fields named here are never copied, whichever component defines them.
        excludeFieldMap.put("xIsExternal", "1");
        excludeFieldMap.put("xExternalLocation", "1");
        excludeFieldMap.put("xExternalLocation2", "1");
        excludeFieldMap.put("xMediaType", "1");

        // Get external item meta table
        DataResultSet extMetaSet = SharedObjects.getTable("ExternalRetentionManager.ExtItemsRM");
        // If either shared table is missing, the method ends without changes.
        if(extMetaSet == null)
        {
            return;
        }
        // Column indices are looked up once; the rows built below place values by these m_index
        // positions.
        FieldInfo[] extFieldInfo = ResultSetUtils.createInfoList(extMetaSet, new String[]{"dColumnName", "dFieldType",
            "dFieldLength", "dIsPrimary"}, true);
        int numExtItemFields = extFieldInfo.length;

        // Get master doc meta table
        DataResultSet docMetaSet = SharedObjects.getTable("CreateDocMetaDefinition");
        if(docMetaSet == null)
        {
            return;
        }
        FieldInfo[] metaFieldInfo = ResultSetUtils.createInfoList(docMetaSet, new String[]{"dComponentName", "dVersion",
            "dName", "dType"}, false);

        // create temporary result set to hold newly added meta fields
        DataResultSet recordMetaSet = new DataResultSet();
        // Copying and then removing all rows leaves an empty table with the doc meta columns,
        // which holds only the fields added in this pass.
        recordMetaSet.copy(docMetaSet, 1);
        recordMetaSet.removeAll();

        for(docMetaSet.first(); docMetaSet.isRowPresent(); docMetaSet.next())
        {
            // is this a field we want to add
            String fieldName = docMetaSet.getStringValue(metaFieldInfo[2].m_index);
            // extFieldMap starts empty and records each name added below, so a field listed more
            // than once is added only once.
            if(extFieldMap.getProperty(fieldName) != null || excludeFieldMap.getProperty(fieldName) != null)
            {
                continue;
            }

            // Make sure it belongs to an included component
            String compName = docMetaSet.getStringValue(metaFieldInfo[0].m_index);
            if(compIncludeMap.getProperty(compName) == null)
            {
                continue;
            }

            // is a newer version of the field installed
            String compVersion = compVersionMap.getProperty(compName);
            // The installed version is queried once per component and cached. A component with no
            // recorded version is treated as version "0".
            if(compVersion == null)
            {
                // find out what version of the component is installed
                DataDesignConfigInfo ddci = new DataDesignConfigInfo();
                ddci.setQueryInfo("QonlyComponentVersion", "ComponentDBInstallComponent");
                compVersion = DataDesignInstallUtils.getComponentVersion(ws, compName, ddci);
                if(compVersion == null)
                {
                    compVersion = "0";
                }
                compVersionMap.put(compName, compVersion);
            }
            String fieldVersion = docMetaSet.getStringValue(metaFieldInfo[1].m_index);
            // When compareComponentVersion returns true for the installed and field versions, the
            // ExtItemsRM table is flagged for a forced update.
            if(DataDesignInstallUtils.compareComponentVersion(compVersion, fieldVersion) == true)
            {
                isUpdateTable = true;
            }

            // get field type and size
            String fieldType = docMetaSet.getStringValue(metaFieldInfo[3].m_index);
            // Column type and length are both derived from the doc meta field type.
            String tableFieldType = RecordsProcessingUtils.getTableFieldType(fieldType);
            String tableFieldLength = RecordsProcessingUtils.getTableFieldLength(fieldType);

            // default all new columns to not primary
            Vector row = new Vector();
            // The row is sized to every ExtItemsRM column. Columns not set stay null, and a new
            // column is never primary.
            row.setSize(numExtItemFields);
            row.setElementAt(fieldName, extFieldInfo[0].m_index);
            row.setElementAt(tableFieldType, extFieldInfo[1].m_index);
            row.setElementAt(tableFieldLength, extFieldInfo[2].m_index);
            row.setElementAt("0", extFieldInfo[3].m_index);
            extMetaSet.addRow(row);
            extFieldMap.put(fieldName, "1");

            // add field to temporary meta result set
            Vector metaRow = docMetaSet.getCurrentRowValues();
            recordMetaSet.addRow(metaRow);
        }

        // see if we need to update
        if(isUpdateTable)
        {
            // The flag is left on the context under ExtItemsRM:IsForceUpdate for later steps to
            // read.
            cxt.setCachedObject("ExtItemsRM:IsForceUpdate", "1");
        }

        // update dLength for meta
        Vector extraFieldList = new Vector();
        FieldInfo efi = new FieldInfo();
        efi.m_name = "dLength";
        extraFieldList.add(efi);
        FieldInfo finfo = new FieldInfo();
        // ExtItemsMetaDefinition gets the same dLength treatment as in
        // updateRecordMetaFieldColumns.
        DataResultSet defaultRecordMetaSet = SharedObjects.getTable("ExtItemsMetaDefinition");
        DataResultSet defaultExtMetaSet = SharedObjects.getTable("ExternalRetentionManager.ExtItems");
        if(!defaultRecordMetaSet.getFieldInfo("dLength", finfo))
        {
            defaultRecordMetaSet.mergeFieldsWithFlags(extraFieldList, 0);
        }
        setDefaultMetaDataLengthValues(defaultRecordMetaSet, defaultExtMetaSet);
        // The new record meta lengths come from extMetaSet, which now includes the columns just
        // added.
        if(!recordMetaSet.getFieldInfo("dLength", finfo))
        {
            recordMetaSet.mergeFieldsWithFlags(extraFieldList, 0);
        }
        setDefaultMetaDataLengthValues(recordMetaSet, extMetaSet);

        // Move to first row of the data structures
        recordMetaSet.first();
        // Both cursors are rewound before the tables are shared, because the loops above left them
        // past the last row.
        extMetaSet.first();

        // insert external item meta fields into shared objects
        SharedObjects.putTable("ExtItemsRMMetaDefinition", recordMetaSet);
        SharedObjects.putTable("ExternalRetentionManager.ExtItemsRM", extMetaSet);
    }


    /**
     * For each meta row, sets dLength from the create-table row whose dColumnName equals its
     * dName. Example: field xAuthor with a detail length of 100 gets 100. No detail row, a null
     * length or a non-numeric length gives 0.
     */
    public void setDefaultMetaDataLengthValues(DataResultSet metaDataRS, DataResultSet createTableDetailRS) throws DataException
    {
        for(metaDataRS.first(); metaDataRS.isRowPresent(); metaDataRS.next())
        {
            String fieldName = ResultSetUtils.getValue(metaDataRS, "dName");

            // Fetch the corresponding row from create table detail
            Vector fieldRow = RecordsProcessingUtils.findRowFromDataResultSet(createTableDetailRS, "dColumnName", fieldName);
            String lengthStr = "0";
            if(fieldRow != null)
            {
                // Check for valid length. If not, default it to 0
                lengthStr = ResultSetUtils.getValue(createTableDetailRS, "dFieldLength");
                if(lengthStr == null)
                {
                    lengthStr = "0";
                }
                else
                {
                    try
                    {
                        // The parse only validates the value; the original string is kept, so
                        // "100" stays "100".
                        Integer.parseInt(lengthStr);
                    } catch (NumberFormatException e)
                    {
                        lengthStr = "0";
                    }
                }
            }

            RecordsProcessingUtils.setCurrentValueForDataResultSet(metaDataRS, "dLength", lengthStr);
        }
    }


    public static DataResultSet getDispositionActionsList(boolean isExcludeCustom)
    {
        return RecordsProcessingUtils.getDispositionActionsList(isExcludeCustom);
    }


    /**
     * Creates the external data directories, reads (or creates) external.hda,
     * fills in missing defaults in its tables, puts the external source,
     * mapping and custom meta tables into shared objects and writes the
     * file back. Also upgrades the columns of the saved search requests.
     */
    public static void loadExternalResultSets() throws ServiceException, DataException
    {
        // Tables and file names
        String externalSourceTableName = m_externalSourceName;
        // external.hda holds the ExternalSource, Namespaces, disposition action, field map and
        // custom meta tables that are read and rewritten below.
        String extFileName = "external.hda";

        // The ExternalRetentionManager data subdirectories
        String dataDir = DirectoryLocator.getAppDataDirectory();
        // Each path is the app data directory with the relative subdirectory appended directly.
        // All six directories are created before the file is read.
        String ermDataDir = dataDir + m_ermSubdir;
        FileUtils.checkOrCreateDirectory(ermDataDir, 3);

        String ermBatchDataDir = dataDir + m_ermBatchSubdir;
        FileUtils.checkOrCreateDirectory(ermBatchDataDir, 3);

        String ermArchiveDataDir = dataDir + m_ermArchiveSubdir;
        FileUtils.checkOrCreateDirectory(ermArchiveDataDir, 3);

        String ermSearchDataDir = dataDir + m_ermSearchSubdir;
        FileUtils.checkOrCreateDirectory(ermSearchDataDir, 3);

        String ermSearchFreezeDataDir = dataDir + m_ermSearchFreezeSubdir;
        FileUtils.checkOrCreateDirectory(ermSearchFreezeDataDir, 3);

        String ermWizardDataDir = dataDir + m_ermWizardSubdir;
        FileUtils.checkOrCreateDirectory(ermWizardDataDir, 3);

        //-----------------------------------------------------------------------
        // Wait for the external file to appear, checking once a second
        boolean fileExists = false;
        String extFilePath = ermDataDir + "/" + extFileName;
        extFilePath = FileUtils.fileSlashes(extFilePath);
        // Checks for external.hda up to 46 times, sleeping one second after each miss, so startup
        // can block for about 46 seconds before a new file is made.
        for(int checkFileCount = 0; checkFileCount <= 45; checkFileCount++)
        {
            // A return value of 0 from checkFile means the file is present.
            if(FileUtils.checkFile(extFilePath, true, false) == 0)
            {
                fileExists = true;
                Report.trace("erm.debug", "external.hda file loop found in " + checkFileCount + " trys.", null);
                break;
            }
            // An interrupt cuts one sleep short and is ignored; the loop continues.
            try
            {
                //wait for 1 second
                Thread.sleep(1000);
                Report.trace("erm.debug", "external.hda file loop sleeping for " + checkFileCount + " times.", null);
            }
            catch(InterruptedException e)
            {
            }
        }

        //-----------------------------------------------------------------------
        // Read the external.hda
        DataBinder externalDataBinder;
        DataResultSet externalSourceRS;

        // Check if external.hda file exists
        if(!fileExists)
        {
            // Create externalSources table and default Physical record
            Report.trace("erm.debug", "external.hda file is missing so creating a new one.", null);
            // With no file, a new binder gets a single default source row and is written out at
            // once.
            externalDataBinder = new DataBinder();
            externalSourceRS = new DataResultSet(AdapterConstants.m_externalSourceColumnInfo);
            String[] keys =  {"sourceName","tableName", "hasFieldMapping", "hasCustomFields",
                "sourceID", "isActive", "sourceDisplayName"
            };
            // Column positions are looked up by name, so the row below does not depend on column
            // order.
            FieldInfo[] fi = ResultSetUtils.createInfoList(externalSourceRS, keys, true);

            // create new row
            Vector physicalSourceRow = externalSourceRS.createEmptyRow();
            // Default row: Physical, table ExtItems, no field mapping, custom fields on, sourceID
            // 1, inactive, display name wwPhysical.
            physicalSourceRow.set(fi[0].m_index, m_externalDefaultName);
            physicalSourceRow.set(fi[1].m_index, m_externalDefaultTable);
            physicalSourceRow.set(fi[2].m_index, "0");
            physicalSourceRow.set(fi[3].m_index, "1");
            physicalSourceRow.set(fi[4].m_index, "1");
            physicalSourceRow.set(fi[5].m_index, "0");//default to be inactive
            physicalSourceRow.set(fi[6].m_index, m_externalDisplayName);
            externalSourceRS.addRow(physicalSourceRow);

            // merge with the external databinder table
            externalDataBinder.addResultSet(externalSourceTableName, externalSourceRS);

            // Reconstruct an external source file.
            ResourceUtils.serializeDataBinder(ermDataDir, extFileName, externalDataBinder, true, false);
        }
        else
        {
            // An existing file is read as is, and its ExternalSource table is the starting point.
            externalDataBinder = ResourceUtils.readDataBinder(ermDataDir, extFileName);
            externalSourceRS = (DataResultSet)externalDataBinder.getResultSet(externalSourceTableName);
        }

        // update external source table
        DataResultSet tempRS = new DataResultSet(AdapterConstants.m_externalSourceColumnInfo);
        // Merging into a table built from the current column list gives files written with fewer
        // columns the new columns, left empty for old rows.
        tempRS.merge(null, externalSourceRS, false);
        externalSourceRS = tempRS;

        // update external databinder
        externalDataBinder.addResultSet(externalSourceTableName, externalSourceRS);

        // Fill in missing display names with the source name
        for(externalSourceRS.first(); externalSourceRS.isRowPresent(); externalSourceRS.next())
        {
            // A row whose display name at position 9 is missing or blank takes the source name. A
            // name made only of spaces counts as blank.
            String sourceDisplayName = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[9]);
            if(sourceDisplayName == null || sourceDisplayName.trim().length() == 0)
            {
                String sourceName = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0]);
                externalSourceRS.setCurrentValue(9, sourceName);
            }
        }

        // Shared only after the column upgrade and the display-name fixups.
        SharedObjects.putTable(externalSourceTableName, externalSourceRS);


        // Load Namespaces
        String namespaceTableName = "Namespaces";
        String[] namespaceColumns = AdapterConstants.m_externalNamespaceColumnInfo;
        DataResultSet namespaceSet = (DataResultSet) externalDataBinder.getResultSet(namespaceTableName);
        // The Namespaces table is optional. A missing one is created empty, and an existing one is
        // rebuilt to the current columns.
        if(namespaceSet == null)
        {
            namespaceSet = new DataResultSet(namespaceColumns);
        }
        else
        {
            tempRS = new DataResultSet(AdapterConstants.m_externalNamespaceColumnInfo);
            tempRS.merge(null, namespaceSet, false);
            namespaceSet = tempRS;
        }

        // update external databinder
        externalDataBinder.addResultSet(namespaceTableName, namespaceSet);

        // Fill in missing namespace display names with the namespace
        for(namespaceSet.first(); namespaceSet.isRowPresent(); namespaceSet.next())
        {
            // A missing or empty display name at position 2 defaults to the namespace at position
            // 0.
            String displayName = ResultSetUtils.getValue(namespaceSet, namespaceColumns[2]);
            if(displayName == null || displayName.length() == 0)
            {
                String namespace = ResultSetUtils.getValue(namespaceSet, namespaceColumns[0]);
                namespaceSet.setCurrentValue(2, namespace);
            }
        }

        // Load the internal external sources table
        ErmHandler.loadInternalExternalSourcesRS(externalSourceRS);

        // A map table whose column count differs from this is rebuilt to the current map columns.
        int numMapFields = AdapterConstants.m_mapColumnKeys.length;

        // Update dLength for each MetaDefinition
        Vector extraFieldList = new Vector();
        FieldInfo efi = new FieldInfo();
        efi.m_name = "dLength";
        extraFieldList.add(efi);
        FieldInfo finfo = new FieldInfo();

        //Loop through external sources
        externalSourceRS.first();
        // The cursor is advanced only at the end of the loop body, so a continue added inside the
        // loop would repeat the same row forever.
        while(externalSourceRS.isRowPresent())
        {
            // Get external source settings
            String sourceName = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0]);
            String isActive = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[5]);

            // load external Disposition Actions List for each source
            DataResultSet sourceDispositionActions = (DataResultSet) externalDataBinder.getResultSet(sourceName + "MarkCompleteDispositionActionsList");
            // A source's disposition actions come from the file, or else from SharedObjects. Only
            // a non-empty list is updated and written back to both places.
            if(sourceDispositionActions == null)
            {
                // check to see if actions exist in shared objects
                sourceDispositionActions = SharedObjects.getTable(sourceName + "MarkCompleteDispositionActionsList");
            }
            if(sourceDispositionActions != null && sourceDispositionActions.getNumRows() != 0)
            {
                RmaExternalHandler.updateDispositionActionsList(sourceDispositionActions, sourceName);
                externalDataBinder.addResultSet(sourceName + "MarkCompleteDispositionActionsList", sourceDispositionActions);
                SharedObjects.putTable(sourceName + "MarkCompleteDispositionActionsList", sourceDispositionActions);
            }

            // Update external source metas and meta mappings
            if(isActive.equals("1"))
            {
                // Map and custom meta tables are loaded only for active sources other than
                // Physical.
                if(!sourceName.equals(m_externalDefaultName))
                {
                    String hasFieldMapping = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[2]);
                    String hasCustomFields = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[3]);

                    // Load meta mappings for enabled sources that support mapping
                    if(hasFieldMapping.equals("1"))
                    {


                        // Load meta mappings
                        String mapName = sourceName + m_fieldMapSuffix;
                        // A source with hasFieldMapping "1" is expected to have its map table in
                        // the file; a missing table fails on getNumFields.
                        DataResultSet externalFieldMapRS = (DataResultSet) externalDataBinder.getResultSet(mapName);

                        // Check if any row columns are added.
                        if(externalFieldMapRS.getNumFields() != numMapFields)
                        {
                            // Add new columns to result set
                            DataResultSet tempMapRS = new DataResultSet(AdapterConstants.m_mapColumnKeys);
                            // The rebuilt table replaces the old one in the binder, so the file
                            // saved below carries the new columns.
                            tempMapRS.merge(null, externalFieldMapRS, false);
                            externalFieldMapRS = tempMapRS;
                            externalDataBinder.addResultSet(mapName, externalFieldMapRS);
                        }

                        // Put mapping table to shared object
                        SharedObjects.putTable(mapName, externalFieldMapRS);
                    }

                    // Load custom meta definitions
                    if(hasCustomFields.equals("1"))
                    {
                        // Load custom meta definitions
                        String customMetaDefinitionName = sourceName + m_externalCustomMetaDefinitionSuffix;
                        // A custom meta table gains a dLength column when missing, but no lengths
                        // are filled in here.
                        DataResultSet externalCustomMetaDefinitionRS = (DataResultSet) externalDataBinder.getResultSet(customMetaDefinitionName);

                        // Check if dLength exist, if not add it
                        if(!externalCustomMetaDefinitionRS.getFieldInfo("dLength", finfo))
                        {
                            externalCustomMetaDefinitionRS.mergeFieldsWithFlags(extraFieldList, 0);

                            // Add the result set into databinder
                            externalDataBinder.addResultSet(customMetaDefinitionName, externalCustomMetaDefinitionRS);
                        }

                        // Put custom meta to shared object
                        SharedObjects.putTable(customMetaDefinitionName, externalCustomMetaDefinitionRS);
                    }
                }
            }


            //get next external source
            externalSourceRS.next();
        }

        // Write metadata and mappings to file
        ResourceUtils.serializeDataBinder(ermDataDir, extFileName, externalDataBinder, true, false);

        // The saved searchRequests table is rebuilt to the current column list and saved only when
        // its column count differs. A missing table is left alone.
        DataBinder searchBinder = ErmHandler.loadExternalData(m_ermSearchSubdir, "search");
        DataResultSet searchRequestsRS = (DataResultSet) searchBinder.getResultSet("searchRequests");
        if(searchRequestsRS != null)
        {
            if(searchRequestsRS.getNumFields() != AdapterConstants.m_ermFederatesSearchColummsList.length)
            {
                DataResultSet tempSearchRS = new DataResultSet(AdapterConstants.m_ermFederatesSearchColummsList);
                tempSearchRS.merge(null, searchRequestsRS, false);
                searchRequestsRS = tempSearchRS;
                searchBinder.addResultSet("searchRequests", searchRequestsRS);
                ErmHandler.saveExternalData(searchBinder, m_ermSearchSubdir, "search", false);
            }
        }

        // Key future state changes with this snapshot.
        CUTimedSharedObjects.setLastUpdatedTime("ExternalSourcesFileLastUpdatedToShared", "file", ErmHandler.getExternalSourceFileFullPath());
    }

    /**
     * Runs the named service internally as sysadmin on the SystemDatabase workspace, skipping
     * token validation. With no provider nothing runs. Any exception is wrapped in a
     * ServiceException, and the finally block always releases the workspace connection and clears
     * the service.
     */
    protected void executeService(String command) throws DataException, ServiceException
    {
        DataBinder db = new DataBinder();
        db.putLocal("dUser", "sysadmin");
        Workspace ws = null;
        Service service = null;
        try
        {
            // The user is read back from the binder and also set as REMOTE_USER before the service
            // is built.
            String user = db.getLocal("dUser");
            db.putLocal("IdcService", command);
            db.setEnvironmentValue("REMOTE_USER", user);
            Provider wsProvider = Providers.getProvider("SystemDatabase");
            if(wsProvider != null)
            {
                ws = (Workspace)wsProvider.getProvider();
                service = ServiceManager.getInitializedService(command, db, ws);
                service.fillUserData(user);
                service.setConditionVar("SkipIdcTokenValidation", true);
                service.doRequestInternal();
            }
        }
        catch(Exception e)
        {
            throw new ServiceException(e);
        }
        finally
        {
            if(ws != null)
            {
                ws.releaseConnection();
            }
            if(service != null)
            {
                service.clear();
                Report.trace("erm", "clean up service", null);
            }
        }
    }




    /**
     * Loads the map from log ID to external log directory name from
     * logDirNameMap.hda (creating an empty file if missing) and puts it
     * into shared objects as ExternalLogDirectoryMap.
     *
     * @throws ServiceException
     * @throws DataException
     */
    protected static void loadExternalLogDirMapRS() throws ServiceException, DataException
    {
        // The log directory sits under the web layout directory's secure logs path and is created
        // when missing.
        String extLogsSubdir = SharedObjects.getEnvironmentValue("WeblayoutDir") + "groups/secure/logs/externalsource/";
        FileUtils.checkOrCreateDirectory(extLogsSubdir, 2);

        // Read the external logs map from the file
        String fileName = "logDirNameMap.hda";
        String[] columns = {"logID", "logDirName"};
        DataResultSet drset = new DataResultSet(columns);
        File file = new File(extLogsSubdir + fileName);
        DataBinder db = new DataBinder();
        // An existing file supplies the table's contents. Otherwise an empty logID/logDirName
        // table is written to a new file.
        if(file.exists())
        {
            db = ResourceUtils.readDataBinder(extLogsSubdir, fileName);
            ResultSet rs = db.getResultSet("ExternalLogDirectoryMap");
            drset.copy(rs);
        }
        else
        {
            db.clearResultSets();
            db.addResultSet("ExternalLogDirectoryMap", drset);
            ResourceUtils.serializeDataBinder(extLogsSubdir, fileName, db, true, false);
        }

        // Shared in both cases; the table is empty when the file was just created.
        SharedObjects.putTable("ExternalLogDirectoryMap", drset);
    }

    protected void updateActiveState(String action, String msg, Workspace ws)
        throws ServiceException, DataException
    {
        // Records the message as the event's state, stamped with the current time.
        long curTime = System.currentTimeMillis();
        ScheduledSystemEvents sse = IdcSystemLoader.
                                    getOrCreateScheduledSystemEvents(ws);
        sse.updateEventState(action, msg, curTime);
    }

     /**
      * Copies the rows of ExtItemsRMMetaDefinition into
      * ExtItemsRMMetaDefinitionPart, leaving out FenmeRex
      * fields when that component is not enabled.
      * @throws DataException
      * @throws ServiceException
      */
     protected void loadRMPartMetaDefinition() throws DataException, ServiceException
    {
         DataResultSet drset = SharedObjects.getTable("ExtItemsRMMetaDefinition");
         if(drset == null)
         {
             return;
         }

         DataResultSet newDrset = new DataResultSet();
         // The new table takes only the columns; rows are added selectively below.
         newDrset.copyFieldInfo(drset);

         // is classified enabled
         boolean isClassifiedEnabled = true;
         DataResultSet enabledComponents = SharedObjects.getTable("Components");
         // FenmeRex counts as enabled only when the Components table has a row with
         // that name.
         String name = ResultSetUtils.findValue(enabledComponents, "name", "FenmeRex", "name");

         if(name == null || name.length() < 1)
         {
             isClassifiedEnabled = false;
         }

         // A row is kept when the component is enabled or when its dIsCECompField is not true.
         // Example: with the component off, a row with dIsCECompField 1 is dropped, while one with
         // 0 or no value is kept.
         for(drset.first(); drset.isRowPresent(); drset.next())
         {
             boolean isCECompField = false;

             // add fields if FenmeRex is enabled or if field does
             // not belong to FenmeRex
             if(isClassifiedEnabled ||
                 !(isCECompField = StringUtils.convertToBool(
                 ResultSetUtils.getValue(drset, "dIsCECompField"), false)))
             {
                 newDrset.addRow(drset.getCurrentRowValues());
             }
         }

         // put the ExtItemsRMMetaDefinitionPart into shared objects
         SharedObjects.putTable("ExtItemsRMMetaDefinitionPart", newDrset);
     }


     /**
      * Builds a new ExtItemsMetaDefinition with the fields of
      * DocMetaDefinition merged with the fields and rows of the current
      * ExtItemsMetaDefinition.
      *
      * @throws DataException
      * @throws ServiceException
      */
     protected void mergeExternalMetaWithDocMeta() throws DataException, ServiceException
    {
         DataResultSet drset = new DataResultSet();

         // merge ExtItemsMetaDefinition into the DocMetaDefinition layout
         DataResultSet docMetaDef = SharedObjects.getTable("DocMetaDefinition");
         // The result starts with DocMetaDefinition's columns, adds any extra columns from
         // ExtItemsMetaDefinition, then takes that table's rows merged by dName; no
         // DocMetaDefinition rows are copied. With no ExtItemsMetaDefinition, nothing is replaced.
         drset.copyFieldInfo(docMetaDef);
         DataResultSet tableDef = SharedObjects.getTable("ExtItemsMetaDefinition");
         if(tableDef != null)
         {
             drset.mergeFields(tableDef);
             drset.merge("dName", tableDef, false);
             SharedObjects.putTable("ExtItemsMetaDefinition", drset);
         }
     }

     /**
      * Disables the RMA batch services when the Config table marks the
      * adapter upgrade as pending.
      *
      * @param ws
      * @throws DataException
      */
     protected void checkAdapterUpgrade(Workspace ws) throws DataException
     {
         if(ws == null)
         {
             return;
         }
         // Only a value of exactly "0" disables the batch services. Any other value, or no
         // matching row, leaves the environment unchanged.
         String query = "SELECT dValue FROM Config WHERE dSection='DevUpdate' AND dName='AdapterUpgrade' AND dVersion='1'";
         ResultSet rset = ws.createResultSetSQL(query);
         if(rset.isRowPresent())
         {
             String value = ResultSetUtils.getValue(rset, "dValue");
             if(value.equals("0"))
             {
                 SharedObjects.putEnvironmentValue("DisableRmaBatchServices", "1");
             }
         }
     }

    /**
     * Return project's version information.
     */
    public static Object idcVersionInfo(Object arg)
    {
        // Returns a fixed string of comma-separated name=value pairs, whatever the argument.
        return "releaseInfo=dev,releaseRevision=$Rev: 151177 $";
    }
}

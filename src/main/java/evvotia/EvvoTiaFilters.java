/*
 * Dispatches named filter hooks for physical item management: doFilter reads the hook name from
 * the context's "filterParameter" cached object and runs the matching branch. Most branches return
 * 0; deleteGroup returns -1 when its check fails, and the scheduled event branch returns the
 * result of processBatchOrScheduledTasks. At startup, hooks load district and batch-date data,
 * barcode format templates and admin environment settings, and register subject monitors. During
 * requests, hooks adjust binder values, validate barcodes and locations, keep container depth,
 * root parent and child status in line, and clean up storage after deletion or disposition. Report
 * hooks write XML sample or data files through a writer cached on the service, driven by metadata
 * definition tables from SharedObjects.
 */
package evvotia;

import commonutils.streambinder.StreamDataBinder;
import commonutils.util.CUCommonUtils;
import commonutils.util.CUTaskLocker;

import lorladex.ErmHandler;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.IdcSystemLoader;
import zendatra.server.ScheduledSystemEvents;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.server.SubjectEventMonitor;
import zendatra.server.SubjectManager;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.shared.schema.SchemaViewData;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;

import norrano.NorraNoTables;
import norrano.RecordsProcessingUtils;
import norrano.RmaAccessSecurityHandler;
import norrano.RmaCommonHandler;
import norrano.RmaExternalHandler;
import norrano.RmaWorkManager;

import beltenia.RPUtils;
import beltenia.RPXmlWriter;

import garroria.GarroRiaInstallFilter;

/**
 * Filters for physical content manager
 */
public class EvvoTiaFilters
    implements FilterImplementor
{
    /**
     * Passed with a storage ID to PcmProcessingUtils.getCachedQuery in getStorageDataFile to fetch
     * the items held by that storage; the second element names the binder field, dObjectID, that
     * getStorageDataFile fills in its temporary binder before the call.
     */
    public static String[] m_StorageItemsQuery =
    { "QstorageItems2", "dObjectID" };

    public EvvoTiaFilters()
    {
    }

    /**
     * Each branch is picked by an exact, case-sensitive match on the filter parameter, and an
     * unmatched name falls through to return 0. Only a String parameter is accepted. Every path
     * after the trace starts passes through the finally block, which closes the trace with the
     * start time taken just before it. ws may be null on entry; it is replaced by the loader's
     * workspace only when the context is an IdcExtendedLoader.
     */
    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
            throws DataException, ServiceException
    {
        String param = null;
        Object paramObj = cxt.getCachedObject("filterParameter");
        param = null;
        if (paramObj != null && (paramObj instanceof String))
        {
            param = (String)paramObj;
        }
        else
        {
            // Returning here, before startTrace, means no trace is opened for a missing or
            // non-String parameter, so the finally block never has to close one.
            return 0;
        }


        long lStartTime = System.currentTimeMillis();
        GarroRiaInstallFilter.startTrace(param, getClass(),
                       "doFilter()");
        // Read once per call; only the extraAfterServicesLoadInit branch uses it, to skip
        // registering the storagecleanup and pcmadminconfig monitors.
        boolean disableSubjectNotification = SharedObjects.getEnvValueAsBoolean("DisablePcmSubjectNotifications", false);

        try
        {
            Service service = null;
            IdcExtendedLoader loader = null;

            // The context decides what is available. A loader context supplies a workspace but
            // leaves service null, while a Service context sets service and gets a newly created
            // IdcExtendedLoader. Branches that call methods on service expect to be reached from a
            // service request.
            if (cxt instanceof IdcExtendedLoader)
            {
                loader = (IdcExtendedLoader) cxt;
                if (ws == null)
                {
                    ws = loader.getLoaderWorkspace();
                }
            }
            else if (cxt instanceof Service)
            {
                service = (Service)cxt;
                loader = (IdcExtendedLoader) ComponentClassFactory
                        .createClassInstance("IdcExtendedLoader",
                                             "zendatra.server.IdcExtendedLoader",
                                             "!csCustomInitializerConstructionError");
            }

            if (param.equals("extraAfterServicesLoadInit"))
            {
                // Every load below needs a workspace, so without one the hook returns 0 and does
                // nothing.
                if (ws == null)
                {
                    return 0;
                }

                // Rewrites irmt.hda with its districts and batch dates and copies the
                // IrmtEnvironment values into the shared environment before the object types are
                // loaded.
                loadIrmtResultSets();
                PcmCommonHandler.loadObjectTypes(binder, ws);

                if (!disableSubjectNotification)
                {
                    registerSubjects();
                }

                try
                {
                    // A failure of this service is traced under "scheduledevents" with its message
                    // and printed, but startup goes on and the hook still returns 0.
                    CUCommonUtils.executeService(ws, "PCM_UPDATE_USER_OPTION_LISTS", binder);
                }
                catch (Exception e)
                {
                    Report.trace("scheduledevents", LocaleResources.getString("wwFailedUpdatingUserOptionLists", null, e.getMessage()), null);
                    e.printStackTrace();
                }

                return 0;
            }
            else if (param.equals("extraAfterConfigInit"))
            {
                //Force full retrieval of External Items and RM metadata at startup.
                cxt.setCachedObject("ExternalRetentionManager:ExtItems:IsForceUpdate", "1");
                cxt.setCachedObject("ExternalRetentionManager:ExtItemsRM:IsForceUpdate", "1");
                cxt.setCachedObject("ExternalRetentionManager:ExtItemsPV:IsForceUpdate", "1");
                cxt.setCachedObject("ExternalRetentionManager:ExtItemsPS:IsForceUpdate", "1");
                cxt.setCachedObject("ExternalRetentionManager:ExtItemsDH:IsForceUpdate", "1");
                cxt.setCachedObject("ExternalRetentionManager:ExtItemsPH:IsForceUpdate", "1");
                cxt.setCachedObject("ExternalRetentionManager:ExtItemsRH:IsForceUpdate", "1");
                return 0;
            }
            else if (param.equals("initSubjects"))
            {
                //Load cached custom metadata and the barcode formats.
                PcmCustomMetaHandler.loadCached(ws);
                // Reads fieldFormatMeta.hda when it exists, overlays the configured barcode
                // formats and writes the file back, so it runs on every initSubjects call.
                loadAndSaveBarcodeFormat();

                //Load the PCM admin environment settings.
                String filename = "custom_environment.hda";
                String environmentNameKey = "PCM_ENVIRONMENT";
                String metaDefName = "PcmAdminEnvironmentMetaDefinition";
                String metaDir = "evvotia/config";
                // The pcmadminconfig monitor added in registerSubjects repeats this same load,
                // with the same file, key, definition and directory, whenever that subject is
                // notified.
                NorraNoTables.loadToSharedObjectsEnvironment(filename, environmentNameKey, metaDefName, metaDir);

                /* add the IRMT disposition actions to the DispositionActionsList */
                boolean isIrmtEnabled = SharedObjects.getEnvValueAsBoolean("PcmEnableIRMT", false);
                // Here PcmEnableIRMT comes from the shared environment, whereas other branches
                // read it from the binder's active values. When it is on, the IRMT rows are merged
                // into DispositionActionsList, keyed on dValue.
                if( isIrmtEnabled )
                    PcmCommonHandler.mergeResultSet ("DispositionActionsList", "IRMT_DispositionActionsList", "dValue", false);

                return 0;
            }
            else if( param.equals("schemaPublishViewFragment") ){
                return 0;
            }
            else if (param.equals("updateRootParentContainerChildStatus"))
            {
                //Update child status for root parent  item
                String sourceName = binder.getLocal("dSource");
                // Only items whose dSource equals "Physical" in any letter case are handled; a
                // missing dSource counts as not physical and the hook just returns 0.
                if (sourceName != null && sourceName.equalsIgnoreCase("Physical"))
                {
                    updateParentChildStatus(ws, binder);
                    return 0;
                }
                return 0;
            }
            else if (param.equals("setRootParentAndDepth"))
            {
                //Calculate the value of depth and rootparentID for creating new item for edit
                String sourceName = binder.getLocal("dSource");
                if (sourceName != null && sourceName.equalsIgnoreCase("Physical"))
                {
                    // service is null when the context is a loader; setRootParentAndDepth only
                    // calls into it when an edit moves the item under a different root parent.
                    setRootParentAndDepth(ws, binder, service);
                }
                return 0;
            }
            else if (param.equals("updateExternalItemsInFolders"))
            {
                //update the record processing State for external items in a physical folder which is hold
                updatePhysicalRecordProcessStateInFolders(ws, binder);
                return 0;
            }
            else if (param.equals("propagateProcessingStateToOForExternal"))
            {
                // Unlike the other item hooks, this runs without any dSource check and calls
                // service.executeService once per candidate item.
                propagateProcessingStateToOForPhysical(ws, binder, service);
                return 0;
            }
            else if (param.equals("checkExtendedSecurityModelDocAccess"))
            {
                // The check needs a service request; from a loader context it leaves
                // securityResult unset.
                if (service == null)
                {
                    return 0;
                }
                try
                {
                    String securityGroup = binder.getAllowMissing("dSecurityGroup");
                    String docType = binder.getAllowMissing("dDocType");
                    String docName = binder.getAllowMissing("dDocName");
                    if (securityGroup != null && docType != null && docName != null)
                    {
                        // Access is granted, by caching securityResult as TRUE, only for a
                        // document of type REQUEST in the Reservation group (letter case ignored
                        // for both) whose dDocName is exactly "res" followed by dRequestID. For
                        // example, dRequestID 42 matches dDocName "res42" but not "RES42".
                        if (securityGroup.equalsIgnoreCase("Reservation") && docType
                                .equalsIgnoreCase("REQUEST"))
                        {
                            String requestID = binder.getAllowMissing("dRequestID");
                            if (docName.equals("res" + requestID))
                            {
                                cxt.setCachedObject("securityResult", new Boolean("true"));
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                   // Any exception leaves securityResult unset, so this filter grants nothing and
                   // processing continues with 0.
                   return 0;
                }
                return 0;
            }
            else if (param.equals("validateUserMetaData"))
            {
                // The old barcode comes from the target user's stored properties and the new one
                // from the request, so validateBarcode can compare them; isAdd tells it whether
                // the user is being created.
                UserData userData = (UserData) service.getCachedObject("TargetUserData");
                String oldBarcode = userData.getProperty("uBarcode");
                String barcode = binder.getLocal("uBarcode");
                boolean isCreate = StringUtils.convertToBool(binder.getLocal("isAdd"), false);
                PcmCommonHandler.validateBarcode(isCreate, "user", barcode, oldBarcode, binder, service);
                String locationField = "uPcmLocation";
                String[] locValues = null;
                String barcodeKey = locationField + "_Barcode";
                barcode = binder.getLocal(barcodeKey);
                if (barcode != null && !barcode.equals(""))
                {
                    // The location barcode is upper-cased before lookup, so a lowercase entry
                    // still matches. On success, the first element of the returned array replaces
                    // uPcmLocation in the binder; a barcode with no location raises
                    // csPCMErrorBarcodeLocationInvalid. An empty or missing barcode leaves
                    // uPcmLocation as sent.
                    barcode = barcode.toUpperCase();
                    locValues = PcmLocationUtils.getLocationFromBarcode(barcode, false, ws, binder);
                    if (locValues == null)
                    {
                        String errorMsg = LocaleUtils.encodeMessage("csPCMErrorBarcodeLocationInvalid", null, locationField);
                        throw new ServiceException(errorMsg);
                    }
                    else
                    {
                        //set the full location value to user meta data
                        binder.putLocal(locationField, locValues[0]);
                    }
                }
                return 0;
            }
            //for GET_USER_INFO, set the uPcmLocation_Barcode and uPcmLocation_Path fields in 'binder'.
            else if (param.equals("onEndServiceRequestActions"))
            {
                ServiceData sd = service.getServiceData();
                // Only GET_USER_INFO and LOGIN are handled; any other service returns 0 with the
                // binder untouched.
                if (sd.m_name.equals("GET_USER_INFO"))
                {
                    String barcodeValue = "";
                    String path = "";
                    DataResultSet drset = (DataResultSet) binder.getResultSet("USER_INFO");
                    drset.first();
                    String location;
                    String[] barcode;
                    // Every USER_INFO row is visited, but the two output values are overwritten
                    // each time a row's location yields a barcode. So they end up with the barcode
                    // and path of the last such row, and stay empty if none does. The path is
                    // looked up only when a barcode was found.
                    while (drset.isRowPresent())
                    {
                        location = ResultSetUtils.getValue(drset, "uPcmLocation");
                        barcode = PcmLocationUtils.getBarcodeFromLocation(location, null, false, ws, binder);
                        if (barcode != null && barcode[0] != null )
                        {
                            barcodeValue = barcode[0];
                        }

                        if (barcode != null && barcode[0] != null)
                        {
                            path = PcmLocationUtils.getPathFromLocation(location, null, false, ws, binder, cxt);
                        }
                        drset.next();
                    }
                    // Rewinds USER_INFO so whatever reads it after this hook starts at the first
                    // row.
                    drset.first();
                    binder.putLocal("uPcmLocation_Barcode", barcodeValue);
                    binder.putLocal("uPcmLocation_Path", path);
                    return 0;
                }
                else if (sd.m_name.equals("LOGIN"))
                {
                    //if uBarcode is missing in user meta data, then we need to re-generate this barcode value for the corresponding user
                    binder.putLocal("dName", binder.getLocal("dUser"));
                    // Looks the user up through Quser with dName copied from dUser. An existing
                    // uBarcode ends the hook. Otherwise validateBarcode runs with empty new and
                    // old values, and UuserBarcode is then executed with the same binder.
                    ResultSet rset = ws.createResultSet("Quser", binder);
                    String barcode = ResultSetUtils.getValue(rset, "uBarcode");
                    if (barcode != null && !barcode.isEmpty())
                    {
                        return 0;
                    }
                    PcmCommonHandler.validateBarcode(false, "user", "", "", binder, service);
                    ws.execute("UuserBarcode", binder);
                }
                else
                {
                    return 0;
                }
            }
            else if (param.equals("handleDeleteApprovalForPhyiscalItem"))
            {
                // A separate binder carries only the item ID (taken from tempDID) and the current
                // time in ODBC form, so the queries and reservation cleanup below do not see the
                // request's other local values.
                DataBinder dataBinder = new DataBinder();
                String dID = binder.getLocal("tempDID");
                dataBinder.putLocal("dLastModifiedDate", LocaleUtils.formatODBC(new Date()));
                dataBinder.putLocal("dID", dID);
                boolean isScrub = StringUtils.convertToBool(binder.getLocal("isScrub"), false);
                boolean isScrubAll = StringUtils.convertToBool(binder.getLocal("isScrubAll"), false);
                // Storage content is cleared only for a plain delete with an existing storage
                // link. A scrub or scrub-all skips that step, but reservations are cleaned up in
                // every case.
                if (!isScrub && !isScrubAll)
                {
                    ResultSet rset = ws.createResultSet("QstorageExternalItems", dataBinder);
                    if (rset != null && rset.isRowPresent())
                    {
                        EvvoTiaHandler.clearStorageContent(dID, "both", ws);
                        // Setting RunStorageCleanup to "1", recording the time and notifying
                        // "storagecleanup" lets the storagecleanup monitor from registerSubjects
                        // return true from checkForChange and hand a PcmProcessWorkThread to
                        // RmaWorkManager.
                        SharedObjects.putEnvironmentValue("RunStorageCleanup", "1");
                        PcmReservationHandler.m_lastRunStorageCleanupTime = new Date().getTime();
                        SubjectManager.notifyChanged("storagecleanup");
                    }
                }
                EvvoTiaHandler.cleanUpReservations(dataBinder, service);
                return 0;
            }
            else if (param.equals("getReportDir"))
            {
                String dirType = binder.getLocal("dirType");
                // Only the value "PCM" fills reportDir; any other dirType leaves the binder as it
                // was.
                if (dirType.equals("PCM"))
                {
                    String dir = PcmCommonHandler.getPcmReportDir();
                    binder.putLocal("reportDir", dir);
                }
                return 0;
            }
            else if (param.equals("metadataset_physical"))
            {
                UserData userData = service.getUserData();
                // Editing the physical metadata set requires the admin.rm right; without it the
                // request fails with the localized csNorraNoDeniedAccess message.
                if (!RmaAccessSecurityHandler.hasRmaRightsEx(userData, "admin.rm"))
                {
                    String retMsg = LocaleResources.getString("csNorraNoDeniedAccess", cxt);
                    throw new ServiceException(retMsg);
                }
                return 0;
            }
            else if (param.equals("metadataset_change_physical"))
            {
                // After the physical metadata set changes, the externalDynamicQueries subject is
                // notified so its listeners can react.
                SubjectManager.notifyChanged("externalDynamicQueries");
                return 0;
            }
            else if (param.equals("uieImportArchive"))
            {
                StreamDataBinder importBinder = (StreamDataBinder) cxt.getCachedObject("ImportBinder");
                if (importBinder == null)
                {
                    return 0;
                }
                // When the combined flag is set, it is split into aIncludeStorage and
                // aIncludeStorageTypes, cleared, and the manifest is rebuilt in order. The row
                // named aIncludeStorageAndStorageTypes is replaced by rows 0 and 1 of
                // StorageUpdatedImportManifest, and every other row is copied as it is. For
                // example, manifest rows A, aIncludeStorageAndStorageTypes, B become A, S0, S1, B.
                boolean includeStorageAndStorageTypes = StringUtils.convertToBool(importBinder.getLocal("aIncludeStorageAndStorageTypes"), false);
                DataResultSet manifestSet = (DataResultSet) cxt.getCachedObject("manifestSet");
                if(includeStorageAndStorageTypes)
                {
                    DataResultSet manifestSetNew = new DataResultSet();
                    manifestSetNew.copyFieldInfo(manifestSet);
                    importBinder.putLocal("aIncludeStorage", "1");
                    importBinder.putLocal("aIncludeStorageTypes", "1");
                    importBinder.putLocal("aIncludeStorageAndStorageTypes", "0");
                    manifestSet.first();
                    Vector row;
                    while (manifestSet.isRowPresent())
                    {
                        String name = ResultSetUtils.getValue(manifestSet, "Name");
                        if(name.equals("aIncludeStorageAndStorageTypes"))
                        {
                            DataResultSet drset = SharedObjects.getTable("StorageUpdatedImportManifest");
                            if(drset != null && drset.isRowPresent())
                            {
                                // idcComponentName is removed from the shared table before its
                                // first two rows are read, so those rows are added to the new
                                // manifest without that field.
                                String[] removeFields = { "idcComponentName" };
                                drset.removeFields(removeFields);
                                row = drset.getRowValues(0);
                                manifestSetNew.addRow(row);
                                row = drset.getRowValues(1);
                                manifestSetNew.addRow(row);
                            }
                        }
                        else
                        {
                            row = manifestSet.getCurrentRowValues();
                            manifestSetNew.addRow(row);
                        }
                        manifestSet.next();
                    }
                    // Replacing the cached manifest makes later import steps read the rebuilt one;
                    // without the flag the original manifest stays in place.
                    cxt.setCachedObject("manifestSet", manifestSetNew);
                }
                return 0;
            }
            else if(param.equals("scheduledSystemEvent"))
            {
               // The only branch whose return value comes from a helper: 0 for actions it does not
               // handle, 1 for the two IRMT batch actions.
               return processBatchOrScheduledTasks(ws, binder, cxt);
            }
            else if (param.equals("rpExportXmlData"))
            {
                // rpReportType picks which sample file is written; any type other than Reservation
                // or Storage writes nothing and leaves exportFile unset.
                String reportType = (String) cxt.getCachedObject("rpReportType");
                if (reportType.equals("Reservation"))
                {
                    exportReservationXmlData(binder, cxt);
                }
                if (reportType.equals("Storage"))
                {
                    exportStorageXmlData(binder, cxt);
                }
                return 0;
            }
            else if (param.equals("rpGetReportDataFile"))
            {
                String reportType = (String) cxt.getCachedObject("rpReportType");
                if (reportType.equals("Reservation"))
                {
                    getReservationDataFile(binder, service);
                    // wroteData "1" tells the report caller that this filter wrote the data
                    // through the cached xmlWriter.
                    cxt.setCachedObject("wroteData", "1");
                }
                if (reportType.equals("Storage"))
                {
                    getStorageDataFile(binder, service, ws);
                    cxt.setCachedObject("wroteData", "1");
                }
                return 0;
            }
            else if (param.equals("loadExteranlDefaultValues"))
            {
                String sourceName = binder.getLocal("dSource");
                // Here the flag comes from the binder's active values with a default of false; the
                // defaults below apply only to physical items.
                boolean isIrmtEnabled = StringUtils.convertToBool(binder.getActiveAllowMissing("PcmEnableIRMT"),
                		                                              false );

                // The district ID is filled only when IRMTDefaultDistrictID is configured.
                // PendingTransfer status and FILE type are set only on create, and only when
                // AutoSetTransferNew is on, so edits keep their values.
                if(isIrmtEnabled && sourceName.equals("Physical"))
                {
                    String districtID = PcmIrmtHandler.getIrmtEnviromentValue("IRMTDefaultDistrictID");
                    if (districtID != null)
                    {
                       binder.putLocal("xdIrmtDistrictID", districtID);
                    }

                    boolean isAutoSet = SharedObjects.getEnvValueAsBoolean("AutoSetTransferNew", false);
                    boolean isCreate  = service.isConditionVarTrue("IsCreate");

                    if (isCreate && isAutoSet)
                    {
                       binder.putLocal("xdIrmtTransferStatus", "PendingTransfer");
                       binder.putLocal("xdIrmtFileType", "FILE");
                    }
                }
            	return 0;
            }
            else if (param.equals("postDeleteExternalItem"))
            {
                //Update child counts
                DataResultSet drset = (DataResultSet) binder.getResultSet("EXTERNAL_ITEM_INFO");
                if (drset != null)
                {
                    // The deleted item's actual and permanent containers both lose a child, so the
                    // counts of each are recomputed through ErmHandler.
                    String dActualContainer = ResultSetUtils.getValue(drset,"dActualContainer");
                    String dPermContainer = ResultSetUtils.getValue(drset,"dPermContainer");
                    ErmHandler.updateExtItemChildCounts("actual", null, dActualContainer, service);
                    ErmHandler.updateExtItemChildCounts("permanent", null, dPermContainer, service);
                }
                return 0;
            }
            else if(param.equals("preIndexList"))
            {
               return 0;
            }
            else if (param.equals("processSingleBarcodeItem"))
            {
                // get() throws when one of these fields is missing
                binder.getAllowMissing("dTransType");
                // Only dTransType may be absent; the three get calls serve as required-field
                // checks and their values are thrown away.
                binder.get("dBarcode");
                binder.get("dLocationType");
                binder.get("dLocation");
                return 0;
            }
            else if (param.equals("rmaExportUpdateExternalInfo"))
            {
                // Values arrive under temp-prefixed names. Passing true as setOtherLocation moves
                // an item that is not being deleted to the storage location after its disposition.
                String dID = binder.getLocal("tempDID");
                String dSource = binder.getLocal("tempdSource");
                String dispAction = binder.getLocal("tempDispAction");
                dispositionPhysicalDataCleanup(dispAction, dSource, dID, binder, service, ws, true);
                return 0;
            }
            else if (param.equals("updateLocationInfo"))
            {
                String dID = binder.getLocal("dID");
                String dSource = binder.getLocal("dSource");
                String dispAction = binder.getLocal("dDispAction");

                // Any custom service mapped to the action in CustomDispositionActionsList replaces
                // it. With setOtherLocation false, only the delete-style actions change the item's
                // location here.
                String custDispAction = custDispActionCheck (binder, dispAction);
                if (custDispAction != null)
                    dispAction = custDispAction;
                /* we want to update location and save the external item */
                dispositionPhysicalDataCleanup(dispAction, dSource, dID, binder, service, ws, false);
                return 0;
            }
            else if (param.equals("deleteGroup"))
            {
                try
                {
                    // Any exception from the existence check is reported as reservation items
                    // still belonging to the group: the localized message is cached as
                    // errorMessage and -1 is returned to signal failure.
                    RmaCommonHandler.executeItemExistenceQuery("QgroupReservations", "selectQuery", 16, binder, service);
                }
                catch (Exception e)
                {
                    String retMsg = LocaleResources.getString("csReservationItemsExistBelongingToGroup", cxt);
                    cxt.setCachedObject("errorMessage", retMsg);
                    return -1;
                }

                return 0;
            }
            else if (param.equals("postGetExternalItemSearchResult"))
            {
                // creates a new result set containing the list of
    			// fields available to the user for the advanced search
    			// of external items
    			//
	    		// the search fields result set has the name of the field
		    	// and the caption of the field
		    	// uPhysicalSearchFieldList contains (separated by commas)
		    	// the field names; custom fields may carry a caption after "#:"
                DataResultSet userSearchFields = new DataResultSet (
                                new String[] {"columnName",
    			                "columnCaption",
	    			            "isScripted"} );
                DataResultSet userSearchFieldsList =
                	  SharedObjects.getTable("PhysicalSearchFieldList");
                UserData userData = service.getUserData();
                Properties userProperties = userData.getProperties();
                // A user without properties gets an empty set, which leads to an empty field list
                // and no UserSearchFields result set.
                if (userProperties == null)
    			{
    				userProperties = new Properties();
    			}
                String userFields =
                    (String)userProperties.get("uPhysicalSearchFieldList");
                if (userFields == null)
                {
                    userFields = "";
                }
                int optionIndex =
                    userSearchFieldsList.getFieldInfoIndex("dOption");
                int valueIndex =
                    userSearchFieldsList.getFieldInfoIndex("dValue");
    			// The list is wrapped in separators before parsing; the empty entries this
    			// produces are skipped by the length check below. For example,
    			// "dTitle,xNote#:Note" is parsed as ", dTitle,xNote#:Note," and yields the entries
    			// dTitle and xNote#:Note.
    			userFields = ", " + userFields.trim() + ",";
                Vector columnList =
                    StringUtils.parseArrayEx(userFields, ',', '^', true);
                int count = columnList.size();
                for (int colIndex = 0; colIndex < count; colIndex++)
    			{
    				String columnName = (String) columnList.elementAt(colIndex);
					if (columnName.length() > 0)
                    {
    					String columnCaption = "";
                        boolean customField = false;
                        // A field listed in PhysicalSearchFieldList takes its caption from the
                        // dOption of the row whose dValue matches; findRow leaves that row current
                        // so getStringValueIfExists reads from it.
                        if (userSearchFieldsList.findRow(valueIndex,
                                columnName) != null)
    					{
    						columnCaption = ResultSetUtils.getStringValueIfExists(
    								userSearchFieldsList, optionIndex);
    					}
    					else
    					{
    	                    // A field not in the list is marked as scripted, and any text after
    	                    // "#:" becomes its caption. "xNote#:Note" gives column xNote with
    	                    // caption Note; without "#:" the caption stays empty.
    	                    customField = true;
    	                    columnCaption = "";

                            int indexOfCaption = columnName.indexOf("#:");
    	                    if(indexOfCaption >= 0)
    	                    {
    	                        columnCaption = columnName.substring(indexOfCaption + 2);
    	                        columnName = columnName.substring(0, indexOfCaption);  // remove custom string that is used to make caption unique
    	                    }
                        }

                        Vector row = userSearchFields.createEmptyRow();
                        row.setElementAt(columnName, 0);
                        row.setElementAt(columnCaption, 1);
                        // isScripted holds a Boolean object rather than a string such as "1".
                        row.setElementAt(customField, 2);

                        userSearchFields.addRow(row);
                    }
                }
    			// UserSearchFields is added only when at least one field was kept, so callers must
    			// allow for it being absent.
    			if (!userSearchFields.isEmpty())
    			{
    			     binder.addResultSet("UserSearchFields", userSearchFields);
    			}
                return 0;
            }
            else if( param.equals("schemaPublishView") )
            {
                SchemaViewData data = ( SchemaViewData )cxt.getCachedObject( "SchemaViewData" );
                String schemaName = data.m_name;

                // Object types are reloaded into the binder only for the ObjectTypesNoAll schema
                // view; other views pass through unchanged.
                if( schemaName.equals( "ObjectTypesNoAll" ) )
                {
                    PcmCommonHandler.loadObjectTypes( binder, ws );
                }

                return 0;
            }

            return 0;
        }
        finally
        {
            // Closes the trace opened at the start, using the same parameter, class and method
            // label, so the elapsed time covers the whole dispatch.
            GarroRiaInstallFilter.endTrace(param, getClass(),
                "doFilter()", lStartTime);
        }
    }

    /* process scheduled SystemEvents */
    protected int processBatchOrScheduledTasks(Workspace ws, DataBinder binder, ExecutionContext cxt)
            throws ServiceException, DataException
    {
       // action must be present in the binder. Any action other than IrmtGenerateBatch or
       // IrmtFtpProcessBatch returns 0 before a lock is requested. The two supported actions
       // return 1 whether or not the lock was obtained or IRMT is enabled.
       String action = binder.getLocal("action");
       boolean isGeneralBatchAction = action.equals("IrmtGenerateBatch");
       boolean isFtpBatchAction = action.equals("IrmtFtpProcessBatch");

       /* return if it is not the batches we support */
       boolean enableIRMT = StringUtils.convertToBool(binder.getActiveAllowMissing("PcmEnableIRMT"), false);
       if( !isGeneralBatchAction && !isFtpBatchAction )
          return 0;

       String globalIrmtLockTask = "IrmtBatchServices";
       String globalIrmtLockSegment = "";
       // One lock on task IrmtBatchServices with an empty segment covers both batch kinds, held
       // for BATCH_PROCESSING_TASK_LOCK_TIME. A null key skips the run entirely.
       String globalIrmtLockKey = CUTaskLocker.requestLock(ws, globalIrmtLockTask,
             globalIrmtLockSegment, RmaCommonHandler.BATCH_PROCESSING_TASK_LOCK_TIME);

       /* we need a lock for IRMT batch processing, and gives up if not success */
       if( globalIrmtLockKey != null )
       {
          try
          {
              // IRMT must be enabled in the binder's active values; if it is off, the lock is
              // taken and released with no service run.
              if( enableIRMT && isGeneralBatchAction )
              {
                 updateActiveState(action, "Starting OffSite Generate Batch Services...", ws);

                 ResultSet servicesRset = SharedObjects.getTable("IrmtGenerateBatchServices");
                 // The lock key, task and segment are passed down so each batch service's binder
                 // carries the lock held for it.
                 processBatchOrScheduledTasks(servicesRset, ws, globalIrmtLockKey, globalIrmtLockTask, globalIrmtLockSegment);
                 updateActiveState(action, "Event "+ action +" has finished", ws);
              }

              if( enableIRMT && isFtpBatchAction )
              {
                updateActiveState(action, "Starting OffSite FTP Batch Services...", ws);

                ResultSet servicesRset = SharedObjects.getTable("IrmtFtpProcessBatchServices");
                processBatchOrScheduledTasks(servicesRset, ws, globalIrmtLockKey, globalIrmtLockTask, globalIrmtLockSegment);

                updateActiveState(action, "Event "+ action +" has finished", ws);
              }
          }
          finally
          {
             // Released in finally, so a failure while running the services never leaves the lock
             // held until it times out; the literal task name and segment match those requested.
             CUTaskLocker.releaseLock(ws, globalIrmtLockKey, "IrmtBatchServices", "");
          }
       }
       return 1;
    }

    /**
     * Runs each row of the services table in order as an internal request under the row's user.
     * Rows with an empty service name are skipped. A failing service is logged and the next row
     * still runs, so one bad entry does not stop the batch. A null table does nothing.
     */
    protected void processBatchOrScheduledTasks(ResultSet servicesRset, Workspace ws,
    	                String globalIrmtLockKey, String globalIrmtLockTask, String globalIrmtLockSegment)
    {
        if(servicesRset != null)
        {
            // The secure environment is cloned once, before the loop, and that clone is the
            // environment for each service binder built below.
            Properties env = (Properties)SharedObjects.getSecureEnvironment().clone();
            servicesRset.first();
            String serviceName,caption,user;

            while( servicesRset.isRowPresent() )
            {
                serviceName = ResultSetUtils.getValue(servicesRset, "service");
                caption = ResultSetUtils.getValue(servicesRset, "caption");
                user = ResultSetUtils.getValue(servicesRset, "user");
                if( serviceName != null && serviceName.length() > 0 )
                {
                    if( caption == null || caption.length() <= 0 )
                        caption = serviceName;

                    Service service = null;
                    try
                    {
                        // Each service gets a new binder holding its IdcService name and the three
                        // lock values, with REMOTE_USER set to the row's user.
                        DataBinder data = new DataBinder(env);
                        data.putLocal("IdcService", serviceName);
                        data.putLocal("globalIrmtLockKey", globalIrmtLockKey);
                        data.putLocal("globalIrmtLockTask", globalIrmtLockTask);
                        data.putLocal("globalIrmtLockSegment", globalIrmtLockSegment);
                        data.setEnvironmentValue("REMOTE_USER", user);
                        service = ServiceManager.getInitializedService(serviceName, data, ws);
                        service.fillUserData(user);
                        // Every batch service is run with SkipIdcTokenValidation set, after
                        // fillUserData loads the row's user.
                        service.setConditionVar("SkipIdcTokenValidation", true);
                        service.doRequestInternal();
                    }
                    catch (Exception e)
                    {
        	            // The log line starts with the service name, so a failure can be traced to
        	            // its row; clear() in finally then releases the service either way.
        	            SystemUtils.err(e, (serviceName + " : " + e.getMessage()));
                    }
                    finally
                    {
                        if( service != null)
                        {
                            service.clear();
                        }
        	        }
                }
                servicesRset.next();
            }
        }
    }

    /* update the state message of this event */
    protected void updateActiveState(String action, String msg, Workspace ws) throws ServiceException, DataException
    {
       // Records msg as the current state of the event named by action, stamped with the current
       // time, in the workspace's scheduled system events.
       long curTime = System.currentTimeMillis();
       ScheduledSystemEvents sse = IdcSystemLoader.getOrCreateScheduledSystemEvents(ws);
       sse.updateEventState(action, msg, curTime);
    }

    protected void loadAndSaveBarcodeFormat() throws DataException, ServiceException
    {
        // The same three steps repeat for the CreateStorage, CreatePhysicalItem and CreateUser
        // sets. A shared table's barcode row gets its dFFTFormat overridden from the environment.
        // That table is then merged onto the saved set by dFFTFieldName when the saved set has
        // rows, or else replaces it. The whole binder is then written back to fieldFormatMeta.hda.
        String fileName = "fieldFormatMeta.hda";
        DataBinder binder = new DataBinder();

        String dir = DirectoryLocator.getAppDataDirectory();
        // The subdirectory is created if needed so both the read below and the serialize at the
        // end have a directory to work in.
        FileUtils.checkOrCreateSubDirectory(dir,
                                            "fieldformattemplate/");
        dir += "fieldformattemplate/";

        File file = new File(dir + fileName);
        // On a first run there is no file, the binder stays empty, and each of the three sets is
        // taken straight from its shared table.
        if (file.exists())
        {
            binder = ResourceUtils.readDataBinder(dir, fileName);
        }

        ResultSet rset = binder
                .getResultSet("CreateStorage");
        DataResultSet drset = new DataResultSet();
        drset = SharedObjects
                .getTable("BarcodeFormatForStorageRS");
        if (drset != null)
        {
            int indexOfFieldName = ResultSetUtils.getIndexMustExist(drset,
                    "dFFTFieldName");
            int indexOfFormat = ResultSetUtils.getIndexMustExist(drset,
                    "dFFTFormat");
            // findRow makes the dBarcode row current, so setCurrentValue below writes the format
            // into that row.
            drset.findRow(indexOfFieldName, "dBarcode");
            String format = SharedObjects
                    .getEnvironmentValue("BarcodeFormatForStorage");
            // BarcodeFormatForStorage overrides the configured format only when that environment
            // value is set.
            if (format != null)
            {
                drset.setCurrentValue(indexOfFormat, format);
            }
        }
        if (rset != null && rset.isRowPresent())
        {
            DataResultSet baseRS = new DataResultSet();
            baseRS.copy(rset);
            // The saved rows are copied first, then the shared table's rows are merged in by
            // dFFTFieldName, and the merged copy replaces CreateStorage in the binder.
            baseRS.merge("dFFTFieldName",
                    drset, false);
            binder.addResultSet("CreateStorage",
                    baseRS);
        }
        else
        {
            binder.addResultSet("CreateStorage",
                    drset);
        }
        rset = binder
                .getResultSet("CreatePhysicalItem");
        drset = SharedObjects
                .getTable("BarcodeFormatForPhysicalItemRS");
        if (drset != null)
        {
            int indexOfFieldName = ResultSetUtils
                    .getIndexMustExist(
                            drset,
                            "dFFTFieldName");
            int indexOfFormat = ResultSetUtils
                    .getIndexMustExist(
                            drset,
                            "dFFTFormat");
            drset
                    .findRow(
                            indexOfFieldName, "dBarcode");
            String format = SharedObjects
                    .getEnvironmentValue("BarcodeFormatForPhysicalItem");
            if (format != null)
            {
                drset.setCurrentValue(indexOfFormat, format);
            }
        }
        if (rset != null && rset.isRowPresent())
        {
            DataResultSet baseRS = new DataResultSet();
            baseRS.copy(rset);
            baseRS
                    .merge(
                            "dFFTFieldName",
                            drset, false);
            binder.addResultSet(
                    "CreatePhysicalItem",
                    baseRS);
        }
        else
        {
            binder.addResultSet(
                    "CreatePhysicalItem",
                    drset);
        }

        rset = binder
                .getResultSet("CreateUser");
        drset = SharedObjects
                .getTable("BarcodeFormatForUserRS");
        if (drset != null)
        {
            int indexOfFieldName = ResultSetUtils.getIndexMustExist(drset,
                            "dFFTFieldName");
            int indexOfFormat = ResultSetUtils.getIndexMustExist(drset,
                            "dFFTFormat");
            // The user format table is keyed on uBarcode rather than dBarcode, matching the user
            // metadata field checked in validateUserMetaData.
            drset.findRow(indexOfFieldName, "uBarcode");
            String format = SharedObjects
                    .getEnvironmentValue("BarcodeFormatForUser");
            if (format != null)
            {
                drset.setCurrentValue(indexOfFormat, format);
            }
        }
        if (rset != null && rset.isRowPresent())
        {
            DataResultSet baseRS = new DataResultSet();
            baseRS.copy(rset);
            baseRS.merge("dFFTFieldName", drset,
                    false);
            binder.addResultSet("CreateUser",
                            baseRS);
        }
        else
        {
            binder.addResultSet("CreateUser",
                    drset);
        }
        // Any other result sets read from the file stay in the binder and are written back
        // unchanged along with the three updated sets.
        ResourceUtils.serializeDataBinder(
                dir,
                fileName,
                binder, true, false);
    }


    /**
     * function to update the chidren status of parent item of rootID
     */
    public static void updateParentChildStatus(Workspace ws, DataBinder binder)
            throws DataException
    {
        // The item's row comes from the binder result set named in CHILD_INFO_RS_NAME when that
        // set exists and has rows; otherwise it is queried by dID. The root parent's current
        // dChildStatus (0 when missing or unparsable) is then handed to
        // PcmCommonHandler.updateChildStatus.
        String dID = binder.getLocal("dID");
        String resultSetName = binder.getLocal("CHILD_INFO_RS_NAME");
        ResultSet rset = null;
        if (resultSetName != null && resultSetName.length() > 0)
        {
            rset = binder.getResultSet(resultSetName);
        }
        Properties queryProps = new Properties();
        // PropParameters reads from queryProps, so clearing and refilling queryProps before the
        // second query reuses the same args object.
        PropParameters args = new PropParameters(queryProps);
        queryProps.put("dID", dID);
        if (rset == null || rset.isEmpty())
        {
            rset = ws.createResultSet(
                    "PhysicalQexternalDocInfo", args);
        }
        String rootParentID = ResultSetUtils.getValue(rset,
                "dRootParentID");
        // An empty root parent, the value -1 (used in this code for no root) or a missing dID
        // stops the update, since there is no root item to refresh.
        if (rootParentID.equals("")
                || rootParentID.equals("-1")
                || dID == null  || dID.length() <= 0)
        {
            return;
        }

        queryProps.clear();
        queryProps.put("dID", rootParentID);
        rset = ws.createResultSet("PhysicalQexternalDocInfo", args);
        String currentChildStatusStr = ResultSetUtils.getValue(rset,
                "dChildStatus");
        int currentChildStatus = NumberUtils.parseInteger(currentChildStatusStr, 0);
        PcmCommonHandler.updateChildStatus(ws, rootParentID, currentChildStatus);

    }

    /**
     * Sets dDepth and dRootParentID from the permanent container and, on edit,
     * moves the root parent of the contained items along.
     */
    public void setRootParentAndDepth(Workspace ws, DataBinder binder, Service service)
            throws DataException, ServiceException
    {

        // Depth and root parent default to 1 and -1 for an item with no container or with
        // container -1. Under a container with depth 2 and root 7, the item gets depth 3 and root
        // 7. Under a container of depth 1 whose own root is -1 and whose dID is 7, it gets depth 2
        // and root 7, so the container becomes the root.
        boolean isEdit = StringUtils.convertToBool(binder.getLocal("isEdit"), false);
        Properties queryProps = new Properties();
        PropParameters args = new PropParameters(queryProps);
        String permContainerID = binder
                .getLocal("dPermContainer");
        int depthOfParent = 0;
        int depth = depthOfParent + 1;
        String rootParentID = "-1";
        // The environment key MaximunContainerDepth is read as spelled, with a default of 5.
        int maxDepthAllowed = SharedObjects.getEnvironmentInt("MaximunContainerDepth", 5);
        // set depth and rootparent id to parent id
        if (permContainerID != null
                && !permContainerID.equals("-1"))
        {
            queryProps.put("dID",
                    permContainerID);
            ResultSet rset = ws.createResultSet(
                    "PhysicalQexternalItem", args);
            if (rset.isRowPresent())
            {
                // A container row without a dDepth is treated as depth 1.
                depthOfParent = NumberUtils
                    .parseInteger(ResultSetUtils
                            .getValue(rset,
                                    "dDepth"),
                            1);
                depth = depthOfParent + 1;
                String parentName = ResultSetUtils.getValue(rset,
                        "dDocName");
                binder.putLocal("parentContainerName", parentName);

                String tempRootParentID = ResultSetUtils.getValue(rset,
                        "dRootParentID");
                if (tempRootParentID == null || tempRootParentID.equals("")
                        || tempRootParentID.equals("-1"))
                {
                    tempRootParentID = ResultSetUtils.getValue(rset,
                            "dID");
                }
                rootParentID = tempRootParentID;
            }

            // A container already at the limit cannot take children. With the default limit 5, a
            // parent of depth 5 raises csItemCanNotContainItems and a parent of depth 4 is
            // accepted, giving a child of depth 5. When the container row is not found,
            // depthOfParent stays 0 and the check passes.
            if (depthOfParent >= maxDepthAllowed)
            {
                String parentName = binder.getLocal("parentContainerName");
                String msg = LocaleUtils.encodeMessage("csItemCanNotContainItems", null, parentName);
                throw new ServiceException(msg);
            }
        }
        if (isEdit)
        {
            // The item's previous values come from the result set named in
            // EXTERNAL_ITEM_INFO_OLD_RS_NAME when it has rows; otherwise they are queried with the
            // whole binder as parameters.
            String dID = binder.getLocal("dID");
            String resultSetName = binder.getLocal("EXTERNAL_ITEM_INFO_OLD_RS_NAME");
            ResultSet rset = null;
            if (resultSetName != null && resultSetName.length() > 0)
            {
                rset = binder.getResultSet(resultSetName);
            }
            if (rset == null || rset.isEmpty())
            {
                rset = ws.createResultSet("PhysicalQexternalDocInfo", binder);
            }
            String oldPermContainer = ResultSetUtils.getValue(rset,
                "dPermContainer" );
            String oldRootParentID = ResultSetUtils.getValue(rset,
                "dRootParentID");
            boolean isUpdateRootParentID = false;
            boolean isMoved = false;
            // edit the old item, not create new one
            if (oldPermContainer != null && oldPermContainer.length() > 0
                    && !oldPermContainer.equals(permContainerID))
            {
                // The item counts as moved only when its old container is non-empty and differs
                // from the new one. Its descendants need a new root only when, in addition, its
                // old root is non-empty and differs from the new root.
                isMoved = true;
                if (oldRootParentID != null && oldRootParentID.length() > 0
                        && !oldRootParentID.equals(rootParentID))
                {
                    isUpdateRootParentID = true;
                }
            }

            Vector containedWithinIDs = new Vector();
            if (isMoved)
            {
                // A move must keep the whole subtree within the limit: with parent depth 3, a
                // farthest-leaf depth of 3 and limit 5, the sum 6 exceeds 5 and the move is
                // refused with both messages joined. The call also fills containedWithinIDs, which
                // is used for the root update below.
                int depthOfFarthestLeafChild =
                    RmaExternalHandler.getLeafChildDepthAndContainedWithinIDs(ws, dID, containedWithinIDs);
                if (depthOfParent + depthOfFarthestLeafChild > maxDepthAllowed)
                {
                    String newParentName = binder.getLocal("parentContainerName");
                    String dDocName = binder.getLocal("dDocName");
                    String msg = LocaleUtils.encodeMessage("csItemCanNotBeMovedTo", null, dDocName, newParentName);
                    String msg2 = LocaleUtils.encodeMessage("csDepthExceedsMaxAllowed", null);
                    throw new ServiceException(msg + msg2);
                }
            }

            if (isUpdateRootParentID)
            {
                // Sets the isUpdateChildrenContainer condition on the service for later steps of
                // the same request.
                service.setConditionVar("isUpdateChildrenContainer", true);


                String rootParentIDForChildren = rootParentID;
                // Moving to the top level, where the root is -1, makes the item itself the root of
                // everything inside it, so its children get its own dID.
                if (rootParentIDForChildren.equals("-1"))
                {
                    rootParentIDForChildren = dID;
                }
                if (containedWithinIDs != null && containedWithinIDs.size() > 0)
                {
                    containedWithinIDs.add(dID);
                    Vector idList = new Vector();
                    for (int i = 0; i < containedWithinIDs.size(); i++)
                    {
                        // Each ID is normalized to a plain decimal long through toIdLiteral before
                        // it goes into the IN list; a non-numeric ID raises DataException and no
                        // update runs. The moved item's own dID is added to the list too.
                        idList.add(toIdLiteral(String.valueOf(containedWithinIDs.elementAt(i))));
                    }
                    String containedWithinListString = RecordsProcessingUtils.createInListForStrings(idList, "", false);

                    /* Update the root parent of the moved item and of all
                     * items contained within it in a single statement.
                     */
                    String updateQuery =
                        "UPDATE ExtItems"
                        + " SET dRootParentID= "
                        + toIdLiteral(rootParentIDForChildren)
                        + " WHERE dID"
                        + " IN " + "(" + containedWithinListString + ")";

                    // One statement rewrites dRootParentID for the moved item and its whole
                    // subtree in ExtItems; it runs only when containedWithinIDs had entries before
                    // the item's own ID was added.
                    ws.executeSQL(updateQuery);
                }

                if ( oldRootParentID != null && oldRootParentID.length() > 0
                        && !oldRootParentID.equals("-1") )
                {
                    // The old root loses part of its tree, so its child status is recomputed,
                    // unless the item had no old root.
                    PcmCommonHandler.updateChildStatus(ws, oldRootParentID);
                }
            }
        }

        // Both values are written on every path, including create and edits that do not move the
        // item, so a later save always carries a depth and root parent.
        binder.putLocal("dDepth", "" + depth);
        binder.putLocal("dRootParentID", rootParentID);
    }

    private static String toIdLiteral(String value) throws DataException
    {
        try
        {
            // Trims and parses as a long, so " 0042 " becomes "42". Empty, non-numeric or
            // out-of-range text raises DataException with the offending value.
            return Long.toString(Long.parseLong(value.trim()));
        }
        catch (NumberFormatException e)
        {
            throw new DataException("Invalid item ID: " + value);
        }
    }


    /**
     * Sets the processing state of the top level physical items linked to the
     * folder to 'hold in situ [Q]'.
     */
    public void updatePhysicalRecordProcessStateInFolders(Workspace ws, DataBinder binder)
            throws DataException, ServiceException
    {
        // Quotes in the folder ID are doubled so the value can sit inside a single-quoted SQL
        // string.
        String folderID = binder.getLocal("dFolderID");
        if (folderID != null)
        {
            // escape quotes for the SQL string literal
            folderID = folderID.replace("'", "''");
        }

        String query = "SELECT dID" +
                       " FROM RecordsFoldersMap" +
                       " WHERE dFolderID='" + folderID + "'" +
                       " AND dSource='Physical'";

        ResultSet rset = ws.createResultSetSQL(query);
        DataResultSet drset = new DataResultSet();
        drset.copy(rset);
        drset.first();

        // The IDs are copied into a DataResultSet first and then walked while updates run. Each
        // physical item mapped to the folder is set to process state Q only when its dRootParentID
        // is -1, so items inside a container keep their state.
        while (drset.isRowPresent())
        {
            String dID = ResultSetUtils.getValue(drset, "dID");
            String updateQuery =
                "UPDATE ExtItems SET " +
                "dRmaProcessState='Q'" +
                " WHERE dRootParentID=-1" + " AND " +
                "dID =" +  dID;
            ws.executeSQL(updateQuery);
            drset.next();
        }
    }

    /**
     * Runs EDIT_EXTERNAL_RECORD_UPDATE_CONTAINER_CHILDREN for the physical items
     * whose tree processing state is out of date.
     */
    public void propagateProcessingStateToOForPhysical(Workspace ws, DataBinder binder, Service service)
            throws DataException, ServiceException
    {
        // Counts the candidates once. Then, in each pass, the query by depth is run again,
        // EDIT_EXTERNAL_RECORD_UPDATE_CONTAINER_CHILDREN runs for each row, and the rows handled
        // are added to count. The loop ends once count reaches totalCount or a pass finds nothing,
        // so it stops even if the query keeps returning the same rows.
        Properties originalLocalData = binder.getLocalData();
        boolean continueSearch = true;
        int maxCopyRows = SharedObjects.getEnvironmentInt("RmaMaxNumRsetCopy",
                                                          200);
        int totalCount = 0;
        int count = 0;
        String query = "QphysicalWithOldTreeProcessStateCount";

        ResultSet rset = ws.createResultSet(query, binder);
        String countStr = ResultSetUtils.getValue(rset, "count");
        totalCount =  NumberUtils.parseInteger(countStr, 0);

        while (continueSearch && count < totalCount)
        {
            query = "QphysicalWithOldTreeProcessStateByDepth";
            rset = ws.createResultSet(query, binder);
            if (rset == null || rset.isEmpty())
            {
                return;
            }

            MutableResultSet drset = new DataResultSet();
            // maxCopyRows limits each pass. Zero or less copies all rows, with 0 first turned into
            // -1. A positive value copies up to one extra row, and if the copy reports it was
            // aborted, that last row is deleted. With 200, at most 201 rows are copied and the
            // pass handles at most 200.
            if (maxCopyRows <= 0)
            {
                if (maxCopyRows == 0)
                {
                    maxCopyRows = -1;
                }
                drset.copy(rset);
            }
            else if (maxCopyRows > 0)
            {
                drset.copy(rset, maxCopyRows + 1);
                if (drset.isCopyAborted())
                {
                    drset.last();
                    drset.deleteCurrentRow();
                }
            }
            else
            {
                drset.copy(rset);
            }

            HashSet itemSet = new HashSet();
            // Snapshot of the local data taken before the pass; each item's service call starts by
            // setting the binder's local data back to it and then puts the item's dID and the
            // Physical source.
            Properties oldLocalData = (Properties) binder.getLocalData().clone();
            drset.first();

            while (drset.isRowPresent())
            {
                String dID = ResultSetUtils.getValue(drset, "dID");
                if (!itemSet.contains(dID))
                {
                     binder.setLocalData(oldLocalData);
                     binder.putLocal("dID", dID);
                     binder.putLocal("dSource", "Physical");
                     service.executeService("EDIT_EXTERNAL_RECORD_UPDATE_CONTAINER_CHILDREN");
                }
                drset.next();
            }

            // After the pass, the caller's original local data is put back and EXT_DOC_INFO is
            // removed from the binder before the next pass or the return.
            binder.setLocalData(originalLocalData);
            binder.removeResultSet("EXT_DOC_INFO");
            if (drset != null && !drset.isEmpty())
            {
                continueSearch = true;
                count += drset.getNumRows();
            }
            else
            {
                continueSearch = false;
            }

            // The connection is released after each pass, so a long run does not hold it across
            // passes.
            ws.releaseConnection();
        }
    }

    public void customizeMediaTypeSchema(Workspace ws, DataBinder binder,
            Service service) throws DataException
    {

        // Acts only when the published table is mediatypes_view, its result set is present and
        // ParentValue is given. Each added row holds, in order, the parent value, the media type
        // ID, its name key and that name localized for the service.
        String publishedTableName = binder.getLocal("PublishedTableName");
        if (publishedTableName != null
                && publishedTableName.equals("mediatypes_view"))
        {
            DataResultSet publishSet = (DataResultSet) binder
                    .getResultSet(publishedTableName);
            if (publishSet == null)
            {
                return;
            }
            String parentValue = binder.getLocal("ParentValue");
            if (parentValue == null)
            {
                return;
            }
            // For parent "All", every MediaTypes row except the one with ID "Mixed" is appended
            // under parent "All".
            if (parentValue.equalsIgnoreCase("All"))
            {
                String sql = "SELECT * FROM MediaTypes";
                ResultSet rset = ws.createResultSetSQL(sql);
                DataResultSet drset = new DataResultSet();
                drset.copy(rset);
                drset.first();
                while (drset.isRowPresent())
                {
                    String typeID = ResultSetUtils.getValue(drset,
                            "dMediaTypeID");
                    String typeName = ResultSetUtils.getValue(drset,
                            "dMediaTypeName");
                    if (typeID.equals("Mixed"))
                    {
                        drset.next();
                        continue;
                    }
                    Vector row = new Vector();
                    row.addElement("All");
                    row.addElement(typeID);
                    row.addElement(typeName);
                    row.addElement(LocaleResources.getString(typeName, service));
                    DataResultSet localeConfig = SharedObjects
                            .getTable("LocaleConfig");
                    localeConfig.first();
                    while (localeConfig.isRowPresent())
                    {
                        Properties props = localeConfig.getCurrentRowProps();
                        String langId = props
                                .getProperty("lcLanguageId");
                        boolean isEnabled = StringUtils
                                .convertToBool(
                                        props.getProperty("lcIsEnabled"),
                                        false);
                        if (isEnabled)
                        {
                            String localizedTypeName = LocaleResources
                                    .getStringInternal(langId + "." + typeName);
                            if (localizedTypeName == null)
                            {
                                localizedTypeName = "";
                            }
                        }
                        localeConfig.next();
                    }
                    publishSet.addRow(row);
                    drset.next();
                }
            }
            else
            {
                // For any other parent, a Mixed row with key wwMixed is put first, but only when
                // the published set already holds more than one type.
                int numOfRows = publishSet.getNumRows();
                if (numOfRows > 1)
                {
                    Vector row = new Vector();
                    row.addElement(parentValue);
                    row.addElement("Mixed");
                    row.addElement("wwMixed");
                    row.addElement(LocaleResources.getString("wwMixed", service));
                    DataResultSet localeConfig = SharedObjects
                            .getTable("LocaleConfig");
                    localeConfig.first();
                    while (localeConfig.isRowPresent())
                    {
                        Properties props = localeConfig.getCurrentRowProps();
                        String langId = props
                                .getProperty("lcLanguageId");
                        boolean isEnabled = StringUtils
                                .convertToBool(
                                        props.getProperty("lcIsEnabled"),
                                        false);
                        if (isEnabled)
                        {
                            String localizedTypeName = LocaleResources
                                    .getStringInternal(langId + ".wwMixed");
                            if (localizedTypeName == null)
                            {
                                localizedTypeName = "";
                            }
                        }
                        localeConfig.next();
                    }
                    publishSet.insertRowAt(row, 0);
                }
            }
            return;
        }
    }

    public String getTableFieldType(String fieldType)
    {
        // Maps a field type to a column type, ignoring letter case: Date gives m_date, Int gives
        // m_integer, and any other type, including Text or an unknown one, gives m_varchar.
        if (fieldType.equalsIgnoreCase("Date"))
        { // date
            fieldType = "m_date";
        }
        else if (fieldType.equalsIgnoreCase("Int"))
        { // int
            fieldType = "m_integer";
        }
        else
        {
            fieldType = "m_varchar";
        }

        return fieldType;
    }

    public String getTableFieldLength(String fieldType)
    {
        // Returns a length as text: the word "null" for Date and Int, 200 for BigText, 1000 for
        // Memo, and 30 for Text and any unmatched type. The result is always a string, never a
        // Java null.
        String length = "30";

        if (fieldType.equalsIgnoreCase("Date"))
        { // date
            length = "null";
        }
        else if (fieldType.equalsIgnoreCase("Int"))
        { // int
            length = "null";
        }
        else if (fieldType.equalsIgnoreCase("Text"))
        { // text
            length = "30";
        }
        else if (fieldType.equalsIgnoreCase("BigText"))
        { // bigText
            length = "200";
        }
        else if (fieldType.equalsIgnoreCase("Memo"))
        { // memo
            length = "1000";
        }
        return length;
    }

    public static void loadIrmtResultSets() throws ServiceException,
            DataException 
    {
        // Produces irmt.hda holding the districts table and the IrmtBatchServices dates, then
        // pushes the file's IrmtEnvironment values into the shared environment through
        // PcmIrmtHandler.
        String irmtDistrictsTableName = "IrmtDistricts";
        String irmtFileName = "irmt.hda";
        String irmtDataDir = PcmCommonHandler.getPcmIrmtDir();

        String extFilePath = irmtDataDir + "/" + irmtFileName;
        extFilePath = FileUtils.fileSlashes(extFilePath);

        DataBinder irmtDataBinder;
        DataResultSet irmtRS;

        // Default batch dates: one row per IRMT service (NewBox, MntBox, NewFolder, MntFolder,
        // Requests, PickupRequests), each with an empty last-processed date. They are used
        // whenever the file has no IrmtBatchServices set.
        DataResultSet irmtDatesRS = new DataResultSet(new String[] {
                "dService",
                "dLastProcessedDate"});
        Vector newRow = new Vector();
        newRow.addElement("NewBox");
        newRow.addElement("");
        irmtDatesRS.addRow(newRow);
        newRow = new Vector();
        newRow.addElement("MntBox");
        newRow.addElement("");
        irmtDatesRS.addRow(newRow);
        newRow = new Vector();
        newRow.addElement("NewFolder");
        newRow.addElement("");
        irmtDatesRS.addRow(newRow);
        newRow = new Vector();
        newRow.addElement("MntFolder");
        newRow.addElement("");
        irmtDatesRS.addRow(newRow);
        newRow = new Vector();
        newRow.addElement("Requests");
        newRow.addElement("");
        irmtDatesRS.addRow(newRow);
        newRow = new Vector();
        newRow.addElement("PickupRequests");
        newRow.addElement("");
        irmtDatesRS.addRow(newRow);

        // A nonzero status from checkFile sends startup down the default path: an empty binder
        // with the shared IrmtDistricts table. Otherwise the file is loaded, and each missing set
        // falls back to its default.
        if (FileUtils.checkFile(extFilePath, true, false) != 0)
        {
            irmtDataBinder = new DataBinder();
            // default IRMT districts
            irmtRS = SharedObjects
                    .getTable(irmtDistrictsTableName);
        }
        else
        {
            irmtDataBinder = EvvoTiaHandler.loadPcmData(irmtDataDir,
                    "irmt", true);
            irmtRS = (DataResultSet) irmtDataBinder
                    .getResultSet(irmtDistrictsTableName);
            if (irmtRS == null)
            {
                irmtRS = SharedObjects
                        .getTable(irmtDistrictsTableName);
            }
            DataResultSet irmtDatesRSTemp = (DataResultSet) irmtDataBinder
                    .getResultSet("IrmtBatchServices");
            if (irmtDatesRSTemp != null)
            {
                irmtDatesRS = irmtDatesRSTemp;
            }

        }
        irmtDataBinder.addResultSet(irmtDistrictsTableName, irmtRS);
        irmtDataBinder.addResultSet("IrmtBatchServices", irmtDatesRS);
        // Saving here means irmt.hda exists after the first startup, with any defaults filled in,
        // so later runs take the file branch.
        ResourceUtils.serializeDataBinder(irmtDataDir, irmtFileName,
                irmtDataBinder, true, false);

        // irmt env
        DataResultSet irmtEnvironment = (DataResultSet) irmtDataBinder
                .getResultSet("IrmtEnvironment");
        PcmIrmtHandler.writeIrmtEnvValuesToSharedObjs(irmtEnvironment);
    }

    public void exportReservationXmlData(DataBinder binder, ExecutionContext cxt)
            throws ServiceException
    {

        // Writes a sample file with three Request elements, each holding one RequestItem with
        // placeholder values numbered 1 to 3. exportFile is cached only after the writer has been
        // closed; an IOException becomes a ServiceException and exportFile stays unset.
        String filePath = RPUtils.getTemporaryFile(binder, "xml");
        RPXmlWriter xmlWriter = null;
        try
        {
            xmlWriter = new RPXmlWriter();
            xmlWriter.init(filePath);
            xmlWriter.writeStartTag("Reservation");

            for (int i = 1; i <= 3; i++)
            {
                xmlWriter.writeStartTag("Request");
                writeMetadataSet(xmlWriter, "ReservationMetaDefinition", i);
                xmlWriter.writeStartTag("RequestItem");
                writeMetadataSet(xmlWriter, "ReservationItemMapMetaDefinition", i);
                writeMetadataSet(xmlWriter, "ExtItemsMetaDefinition", i);
                writeMetadataSet(xmlWriter, "ExtraReservationExternalMetaDefinition", i);
                xmlWriter.writeEndTag("RequestItem");
                xmlWriter.writeEndTag("Request");
            }
            xmlWriter.writeEndTag("Reservation");
        }
        catch (IOException e)
        {
            throw new ServiceException(e);
        }
        finally
        {
            RPUtils.closeObject(xmlWriter);
        }
        cxt.setCachedObject("exportFile", filePath);
    }

    public void exportStorageXmlData(DataBinder binder, ExecutionContext cxt)
            throws ServiceException
    {

        String filePath = RPUtils.getTemporaryFile(binder, "xml");
        RPXmlWriter xmlWriter = null;
        try
        {
            xmlWriter = new RPXmlWriter();
            xmlWriter.init(filePath);
            xmlWriter.writeStartTag("Storage");
            for (int i = 1; i <= 3; i++)
            {
                xmlWriter.writeStartTag("StorageItem");
                writeMetadataSet(xmlWriter, "StorageMetaDefinition", i);
                writeMetadataSet(xmlWriter, "StorageTypeMetaDefinition", i);
                xmlWriter.writeStartTag("ExternalItem");
                writeMetadataSet(xmlWriter, "StorageItemMapMetaDefinition", i);
                writeMetadataSet(xmlWriter, "ExtItemsMetaDefinition", i);
                // Read inside the loop, so the flag is checked for each of the three sample items;
                // when it is on, the PCM custom and RM field sets are added to each ExternalItem.
                boolean includeCustomFields = SharedObjects.getEnvValueAsBoolean("StorageReportIncludePCMCustomFields", false);
                if (includeCustomFields)
                {
                    writeMetadataSet(xmlWriter, "ExtItemsRMMetaDefinition", i);
                    writeMetadataSet(xmlWriter, "PhysicalCustomMetaDefinition", i);
                }
                xmlWriter.writeEndTag("ExternalItem");
                xmlWriter.writeEndTag("StorageItem");
            }
            xmlWriter.writeEndTag("Storage");
        }
        catch (IOException e)
        {
            throw new ServiceException(e);
        }
        finally
        {
            RPUtils.closeObject(xmlWriter);
        }

        cxt.setCachedObject("exportFile", filePath);
    }

    public void writeMetadataSet(RPXmlWriter xmlWriter, String metaSetName,
            int index) throws IOException
    {
        DataResultSet drset;
        drset = SharedObjects.getTable(metaSetName);
        // Writes one tag per row of the named definition table, using its dName as the tag name
        // and "name(index)" as the value; dName "dLocation" with index 2 gives the value
        // "dLocation(2)".
        drset.first();
        while (drset.isRowPresent())
        {
            String fieldName = ResultSetUtils.getValue(drset, "dName");
            String fieldValue = fieldName + "(" + index + ")";
            // The three barcode fields are upper-cased and wrapped in asterisks, so dBarcode with
            // index 2 becomes "*DBARCODE(2)*". dSpacesAvail and dSpacesUsed always get "1".
            if (fieldName.equals("dBarcode") || fieldName.equals("dActualLocation_Barcode")  || fieldName
                                            .equals("dRequestor_Barcode"))
            {
                fieldValue = "*"
                        + fieldValue.toUpperCase()
                        + "*";
            }
            else if(fieldName.equals("dSpacesAvail"))
            {
                fieldValue = "1";
            }
            else if(fieldName.equals("dSpacesUsed"))
            {
                fieldValue = "1";
            }

            xmlWriter.writeTag(fieldName, fieldValue);
            drset.next();
        }
    }

    public void getReservationDataFile(DataBinder binder, Service service)
            throws ServiceException, DataException
    {
        // The writer is taken from the service's cached "xmlWriter" and is never closed here, so
        // the caller owns its start and end. ReportData must list all rows of one request next to
        // each other, since a new Request element starts whenever dRequestID changes from the row
        // before.
        RPXmlWriter xmlWriter = (RPXmlWriter) service.getCachedObject("xmlWriter");
        try
        {
            DataResultSet drset = (DataResultSet) binder.getResultSet("ReportData");
            IdcDateFormat rsetDateFormat = drset.getDateFormat();
            String requestID = null;
            DataResultSet requestMetadataSet = SharedObjects
                    .getTable("ReservationMetaDefinition");
            DataResultSet requestItemMetadataSet = SharedObjects
                    .getTable("ReservationItemMapMetaDefinition");
            ResultSet tempMetadataSet = SharedObjects
                    .getTable("ExtItemsMetaDefinition");
            requestItemMetadataSet.merge("dName", tempMetadataSet, false);
            tempMetadataSet = SharedObjects
                    .getTable("ExtraReservationExternalMetaDefinition");
            requestItemMetadataSet.merge("dName", tempMetadataSet, false);

            boolean isLocalized = StringUtils.convertToBool(
                    binder.getAllowMissing("reservationResultSetLocalized"), false);
            // Skipped when reservationResultSetLocalized is true. Otherwise the five listed fields
            // are localized, and drset is fetched again by name so the loop reads the localized
            // set the binder now holds.
            if (!isLocalized)
            {
                if (drset != null && drset.isRowPresent())
                {
                    // localize values
                    String strResultSet = "ReportData";
                    MutableResultSet auditResultSet = null;

                    auditResultSet = drset;

                    String[] fields =
                    { "YesNodIsComplete", "dTransferMethod",
                        "dRequestStatus", "dRequestPriority",
                        "YesNodOverrideDueDate" };
                    PcmCommonHandler.localizeResultSetValuesEx(strResultSet,
                    		auditResultSet, fields, binder, service);

                    // re-init drset if localization was successful
                    drset = (DataResultSet) binder.getResultSet(strResultSet);
                }
            }

            boolean hasRequest = false;
            drset.first();
            while (drset.isRowPresent())
            {
                hasRequest = true;
                String requestIDNew = ResultSetUtils.getValue(drset,
                        "dRequestID");
                // Rows with dRequestID 5, 5, 6 give two Request elements, the first holding two
                // RequestItems. The previous Request is closed only when one was open.
                if (requestID == null || !requestID.equals(requestIDNew))
                {
                    if (requestID != null)
                    {
                        xmlWriter.writeEndTag("Request");
                    }
                    xmlWriter.writeStartTag("Request");

                    requestMetadataSet.first();
                    while (requestMetadataSet.isRowPresent())
                    {
                        String fieldName = ResultSetUtils.getValue(
                                requestMetadataSet, "dName");
                        String fieldType = ResultSetUtils.getValue(
                                requestMetadataSet,
                                "dType");
                        if (fieldName != null)
                        {
                            String fieldValue = ResultSetUtils.getValue(drset,
                                    fieldName);
                            // Date fields are parsed with ReportData's own date format and written
                            // in the binder's m_blDateFormat; a value that fails to parse aborts
                            // the file with a ServiceException.
                            if (fieldType.equals("Date")
                                    && fieldValue.length() > 0)
                            {
                                try
                                {
                                    Date date = rsetDateFormat.parseDate(
                                            fieldValue, null, null);
                                    fieldValue = binder.m_blDateFormat.format(
                                            date, null);
                                }
                                catch (Exception e)
                                {
                                    throw new ServiceException(e);
                                }
                            }
                            xmlWriter.writeTag(fieldName, fieldValue);
                        }
                        requestMetadataSet.next();
                    }
                    requestID = requestIDNew;
                }

                // Each row becomes one RequestItem holding the reservation item, external item and
                // extra reservation fields merged into one definition by dName.
                xmlWriter.writeStartTag("RequestItem");
                requestItemMetadataSet.first();
                while (requestItemMetadataSet.isRowPresent())
                {
                    String fieldName = ResultSetUtils.getValue(
                            requestItemMetadataSet,
                            "dName");
                    String fieldType = ResultSetUtils.getValue(
                            requestItemMetadataSet,
                            "dType");
                    if (fieldName != null)
                    {
                        String fieldValue = ResultSetUtils.getValue(drset,
                                fieldName);
                        if (fieldType.equals("Date")
                                && fieldValue != null && fieldValue.length() > 0)
                        {
                            try
                            {
                                Date date = rsetDateFormat.parseDate(
                                        fieldValue, null, null);
                                fieldValue = binder.m_blDateFormat.format(date,
                                        null);
                            }
                            catch (Exception e)
                            {
                                throw new ServiceException(e);
                            }
                        }
                        xmlWriter.writeTag(fieldName, fieldValue);
                    }
                    requestItemMetadataSet.next();
                }
                xmlWriter.writeEndTag("RequestItem");
                drset.next();
            }
            // The last open Request is closed only when at least one row was written, so an empty
            // ReportData leaves the writer untouched.
            if (hasRequest)
            {
                xmlWriter.writeEndTag("Request");

            }
        }
        catch (IOException e)
        {
            throw new ServiceException(e);
        }

    }

    public void getStorageDataFile(DataBinder binder, Service service,
            Workspace ws) throws ServiceException, DataException
    {
        RPXmlWriter xmlWriter = (RPXmlWriter) service.getCachedObject("xmlWriter");
        try
        {
            // Writes one StorageItem per ReportData row, with its storage and storage-type fields.
            // Inside it goes one ExternalItem per item that the cached storage query returns for
            // that row's dObjectID.
            DataResultSet drset = (DataResultSet) binder.getResultSet("ReportData");
            IdcDateFormat rsetDateFormat = drset.getDateFormat();

            DataResultSet storageMetadataSet = SharedObjects
                    .getTable("StorageMetaDefinition");
            ResultSet tempMetadataSet = SharedObjects
                    .getTable("StorageTypeMetaDefinition");
            storageMetadataSet.merge("dName",
                    tempMetadataSet, false);

            DataResultSet externalItemMetadataSet = SharedObjects
                    .getTable("StorageItemMapMetaDefinition");
            tempMetadataSet = SharedObjects
                    .getTable("ExtItemsMetaDefinition");
            externalItemMetadataSet.merge("dName",
                    tempMetadataSet, false);

            boolean includeCustomFields = SharedObjects.getEnvValueAsBoolean("StorageReportIncludePCMCustomFields", false);
            if (includeCustomFields)
            {
                tempMetadataSet = SharedObjects
                        .getTable("ExtItemsRMMetaDefinition");
                externalItemMetadataSet.merge("dName",
                        tempMetadataSet, false);

                tempMetadataSet = SharedObjects
                       .getTable("PhysicalCustomMetaDefinition");
                externalItemMetadataSet.merge("dName",
                        tempMetadataSet, false);
            }
            drset.first();
            while (drset.isRowPresent())
            {
                xmlWriter.writeStartTag("StorageItem");

                storageMetadataSet.first();
                while (storageMetadataSet.isRowPresent())
                {
                    String fieldName = ResultSetUtils.getValue(
                            storageMetadataSet, "dName");
                    String fieldType = ResultSetUtils.getValue(
                            storageMetadataSet,
                            "dType");
                    if (fieldName != null)
                    {
                        String fieldValue = ResultSetUtils.getValue(drset,
                                fieldName);
                        // A null value or the placeholder "<lcemptykey>" is written as an empty
                        // string.
                        if (fieldValue == null || fieldValue.equals("<lcemptykey>"))
                        			fieldValue = "";
                        if (fieldType.equals("Date")
                                && fieldValue.length() > 0)
                        {
                            try
                            {
                                Date date = rsetDateFormat.parseDate(
                                        fieldValue, null, null);
                                fieldValue = binder.m_blDateFormat.format(date,
                                        null);
                            }
                            catch (Exception e)
                            {
                                throw new ServiceException(e);
                            }
                        }
                        else if(fieldName.equals("dObjectName") || fieldName.equals("dObjectDescription") || fieldName.equals("dStatus")
                        		|| fieldName.equals("dStorageTypeName"))
                        {
                            fieldValue = LocaleResources.getString(fieldValue,service);
                        }
                        xmlWriter.writeTag(fieldName, fieldValue);
                    }
                    storageMetadataSet.next();
                }

                // The items for each storage are fetched through
                // PcmProcessingUtils.getCachedQuery, keyed by the storage ID, with dObjectID set
                // in a fresh binder so no report values leak into the query.
                String storageID = ResultSetUtils.getValue(drset, "dObjectID");
                DataBinder tempBinder = new DataBinder();
                tempBinder.putLocal("dObjectID", storageID);
                DataResultSet drsetExternal = PcmProcessingUtils.getCachedQuery(
                                         storageID, m_StorageItemsQuery, ws, tempBinder);
                drsetExternal.first();
                while (drsetExternal.isRowPresent())
                {
                    xmlWriter.writeStartTag("ExternalItem");

                    externalItemMetadataSet.first();
                    while (externalItemMetadataSet.isRowPresent())
                    {
                        String fieldName = ResultSetUtils.getValue(
                                externalItemMetadataSet,
                                "dName");
                        String fieldType = ResultSetUtils.getValue(
                                externalItemMetadataSet,
                                "dType");
                        if (fieldName != null)
                        {
                            String fieldValue = ResultSetUtils.getValue(
                                    drsetExternal, fieldName);
                            if (fieldType
                                    .equals("Date")
                                    && fieldValue.length() > 0)
                            {
                                try
                                {
                                    Date date = rsetDateFormat.parseDate(
                                            fieldValue, null, null);
                                    fieldValue = binder.m_blDateFormat.format(
                                            date, null);
                                }
                                catch (Exception e)
                                {
                                    throw new ServiceException(e);
                                }
                            }
                            xmlWriter.writeTag(fieldName, fieldValue);
                        }
                        externalItemMetadataSet.next();
                    }
                    xmlWriter.writeEndTag("ExternalItem");
                    drsetExternal.next();
                }
                xmlWriter.writeEndTag("StorageItem");
                drset.next();
            }
        }
        catch (IOException e)
        {
            throw new ServiceException(e);
        }

    }

    public void registerSubjects()
    {

        SubjectEventMonitor storageCleanupMonitor = new SubjectEventMonitor()
        {
            public boolean checkForChange(String subject, long curTime)
            {

                // Returns false, delaying cleanup, while external batch work is running and
                // DisableStorageCleanupDuringBatch is on, while a serialized work thread is
                // active, or while PcmDisableStorageCleanup is on. In any other case the result is
                // RunStorageCleanup, which defaults to true.
                boolean isDisableDuringBatch = SharedObjects.getEnvValueAsBoolean("DisableStorageCleanupDuringBatch", false);
                if (isDisableDuringBatch && RmaExternalHandler.m_externalBatchWorkToDo)
                {
                    Report.trace("pcm", "External Batch work in process. Aborting storage cleanup update will be delayed.", null);
                    return false;
                }
                if (PcmProcessWorkThread.isSerializedWorking())
                {
                    Report.trace("pcm", "Storage cleanup update is in process....", null);
                    return false;
                }

                boolean isDisableStorageCleanup = SharedObjects.getEnvValueAsBoolean("PcmDisableStorageCleanup", false);
                if (isDisableStorageCleanup)
                {
                    Report.trace("pcm", "Storage Cleanup update is disabled.", null);
                    return false;
                }
                return SharedObjects.getEnvValueAsBoolean("RunStorageCleanup", true);
            }

            public void handleChange(String subject, boolean isExternal,
                    long counter, long curTime)
            {
                // The same gates are checked again, along with IsPcmInitComplete, before a new
                // PcmProcessWorkThread for "storagecleanup" is handed to RmaWorkManager. Any
                // failed gate drops the change without queuing work.
                boolean isPcmInitCompleted = SharedObjects.getEnvValueAsBoolean("IsPcmInitComplete", false);
                boolean isPcmDisableStorageCleanup = SharedObjects.getEnvValueAsBoolean("PcmDisableStorageCleanup", false);
                if (!isPcmInitCompleted)
                {
                    return;
                }
                if (isPcmDisableStorageCleanup)
                {
                    return;
                }
                boolean isDisableDuringBatch = SharedObjects.getEnvValueAsBoolean("DisableStorageCleanupDuringBatch", false);
                if (isDisableDuringBatch && RmaExternalHandler.m_externalBatchWorkToDo)
                {
                    return;
                }
                if (PcmProcessWorkThread.isSerializedWorking())
                {
                    return;
                }
                PcmProcessWorkThread workThread = new PcmProcessWorkThread(
                        "storagecleanup");
                RmaWorkManager.handleWork(workThread);
            }
        };
        SubjectManager.addSubjectMonitor(
                "storagecleanup",
                storageCleanupMonitor);

        SubjectEventMonitor adminConfigMonitor = new SubjectEventMonitor()
        {
            public boolean checkForChange(String subject, long curTime)
            {
                // Always returns false, so this monitor only acts when the pcmadminconfig subject
                // is notified.
                return false;
            }

            public void handleChange(String subject, boolean isExternal,
                    long counter, long curTime)
            {
                try
                {
                    String filename = "custom_environment.hda";
                    String metaDir = "evvotia/config";
                    String environmentNameKey = "PCM_ENVIRONMENT";
                    String metaDefName = "PcmAdminEnvironmentMetaDefinition";

                    // Reloads the same admin environment file that initSubjects loads; a failure
                    // is logged with its message and the previous values stay in place.
                    NorraNoTables.loadToSharedObjectsEnvironment(filename,
                            environmentNameKey, metaDefName, metaDir);
                }
                catch (Exception e)
                {
                    SystemUtils.err(e.getMessage());
                }
            }
        };
        SubjectManager.addSubjectMonitor("pcmadminconfig", adminConfigMonitor);
    }

    /**
    * Updates the locations and storage of a physical item after a disposition action.
    */
    public int dispositionPhysicalDataCleanup(String dispAction, String dSource, String dID, DataBinder binder, Service service,
            Workspace ws, boolean setOtherLocation) throws DataException, ServiceException
    {
        // Any source other than physical (letter case ignored) returns 0 at once. Otherwise the
        // item must exist, and the binder's local data is restored once the update is done. The
        // method returns 0 on every path.
        if (!dSource.equalsIgnoreCase("physical"))
        {
            return 0;
        }

        DataResultSet drsetExtItem = PcmLocationUtils.getObjectInfo(dID, ws);
        if ((drsetExtItem != null) && (drsetExtItem.isRowPresent()))
        {
            // Snapshot of the local data, restored at the end, so the dID and dLocation put here
            // do not outlive the cleanup in the caller's binder.
            Properties oldLocalData = (Properties)binder.getLocalData().clone();
            binder.putLocal("dID", dID);
            // For the two delete-revisions actions that keep metadata, a checked-out item is
            // checked in first. Its storage content is then cleared, its locations are set to
            // "destoryed", and its reservations are cleaned up through a binder holding only the
            // ID and the current time.
            if (dispAction.equalsIgnoreCase("wwRmaDeleteAllRevisionsNotMeta") || dispAction.equalsIgnoreCase("wwRmaDeleteAllRevsNotMetaComp"))
            {
                String checkedOutUser = ResultSetUtils.getValue(drsetExtItem,
                        "dCheckedOutUser");
                if ((checkedOutUser != null) && (checkedOutUser.length() > 0))
                {
                    PcmReservationHandler.checkinExtItem(ws, binder, service);
                }
                EvvoTiaHandler.clearStorageContent(dID, "both", ws);

             // Set locations to destroyed
                PcmReservationHandler.extItemLocationUpdate(dID, "destoryed", "", ws, binder, service);

                DataBinder dataBinder = new DataBinder();
                dataBinder.putLocal("dLastModifiedDate", LocaleUtils.formatODBC(new Date()));
                dataBinder.putLocal("dID", dID);
                EvvoTiaHandler.cleanUpReservations(dataBinder, service);
            }
            else
            {
               // For any other action, the actual and permanent locations move to location 1 as
               // wwStorageLocation, but only when setOtherLocation is true.
               if (setOtherLocation)
               {
                  binder.putLocal("dLocation", "1");
                  PcmReservationHandler.transferExtItem(false, "actual", "wwStorageLocation", binder, service);
                  PcmReservationHandler.transferExtItem(false, "permanent", "wwStorageLocation", binder, service);
               }
            }
            // Both location contents are updated on every path that found the item, whether it was
            // destroyed, moved or left in place.
            PcmReservationHandler.updateExtItemContent("permanent", binder, service, false);
            PcmReservationHandler.updateExtItemContent("actual", binder, service, false);

            binder.setLocalData(oldLocalData);
        }
        return 0;
    }

   /*
    * Returns the custom action mapped to the disposition action in the
    * CustomDispositionActionsList, or the given action if there is none.
    */
   public String  custDispActionCheck (DataBinder binder, String dDispAction) throws DataException
   {
       // Returns the action unchanged when the custom table is missing or has no current row.
       DataResultSet custDispActions = SharedObjects.getTable("CustomDispositionActionsList");
       if (custDispActions == null || !custDispActions.isRowPresent())
           return dDispAction;

       Vector<String> customDispActionV;
       FieldInfo[] daFieldInfo = ResultSetUtils.createInfoList(custDispActions, new String[]{ "dActionID", "dActionService1" }, true);
       custDispActions.first();
       // Searches dActionID and, when a row matches, returns that row's dActionService1; a row
       // with dActionID X and dActionService1 Y turns X into Y. createInfoList is called with
       // true, so both fields must be present in the table.
       customDispActionV = custDispActions.findRow(daFieldInfo[0].m_index, dDispAction);
       if (customDispActionV != null)
       {
           dDispAction  = customDispActionV.elementAt(daFieldInfo[1].m_index);
       }

       return dDispAction;
   }

   /**
    * Method called for versioning information.
    */
   public static Object idcVersionInfo (Object arg)
   {
       // Ignores arg and returns a constant descriptor string.
       return "releaseInfo=dev,releaseRevision=$Rev$";
   }

}

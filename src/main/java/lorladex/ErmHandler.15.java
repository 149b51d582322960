package lorladex;

import zendatra.common.ClassHelper;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.data.MutableResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.server.FileService;
import zendatra.server.ServiceHandler;
import zendatra.server.alert.AlertUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.zip.ZipFunctions;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

import norrano.NorraNoHandler;
import norrano.RecordsProcessingUtils;
import norrano.RmaAccessSecurityHandler;
import norrano.RmaEncryption;
import norrano.simplestorage.SimpleStorage;

public class ErmHandler extends ServiceHandler {
    public void getExternalBatchStatusInfo() throws DataException {
        Workspace ws = m_service.getWorkspace();

        DataResultSet currentCountsRS = (DataResultSet) SharedObjects.getTable("ErmBatchStatusCounts");
        ResultSet rset = ws.createResultSet("QermBatchStatusCounts", m_binder);
        DataResultSet processedCountsRS = new DataResultSet();
        processedCountsRS.copy(rset);
        DataResultSet externalTasksRS=new DataResultSet(AdapterConstants.m_externalBatchStatusColumnInfo);
        DataResultSet externalTasksChildrenRS=new DataResultSet(AdapterConstants.m_externalBatchStatusChildrenColumnInfo);
        Vector newRow = null;
        String pendingField = "dBatchesPending";
        String succeededField = "dBatchesSucceeded";
        String failedField = "dBatchesFailed";
        String viewSubType =  m_binder.getAllowMissing("viewSubType");
        
        if (viewSubType == null){
            viewSubType = "batch";
            m_binder.putLocal("viewSubType","batch");
        }else if (viewSubType.equals("item")) {
            pendingField = "dItemsPending";
            succeededField = "dItemsSucceeded";
            failedField = "dItemsFailed";
        }
  
        long totalSucceeded = 0;
        long totalPending = 0;
        long totalFailed = 0;
        //loop through external source table - show only active sources
        DataResultSet externalSourceRS = (DataResultSet) SharedObjects.getTable("ExternalSource");
        DataResultSet sourceTasksRS=new DataResultSet();
        DataResultSet sourceTasksCurrentRS=new DataResultSet();
        
        externalSourceRS.first();
        while (externalSourceRS.isRowPresent()) {
            String sourceName = ResultSetUtils.getValue(externalSourceRS,(String) AdapterConstants.m_externalSourceColumnInfo[0]);
            String sourceDisplayName = ResultSetUtils.getValue(externalSourceRS,(String) AdapterConstants.m_externalSourceColumnInfo[9]);
            String isActive = ResultSetUtils.getValue(externalSourceRS, (String) AdapterConstants.m_externalSourceColumnInfo[5]);
            if (sourceName.equals("Physical")){
                // dont show info for physical
            } else{
                if (isActive.equals("1")) {
                    long succeeded = 0;
                    long pending = 0;
                    long failed = 0;
                    //copy processed and current external batches for the current external source

                    sourceTasksRS.copySimpleFiltered(processedCountsRS,"dSource",sourceName);
                    sourceTasksCurrentRS.copySimpleFiltered(currentCountsRS,"dSource",sourceName);
                    sourceTasksRS.first();
                    while(sourceTasksRS.isRowPresent()){
                        long childPending = NumberUtils.parseLong(ResultSetUtils.getValue(sourceTasksRS, pendingField), 0);
                        long childSucceeded = NumberUtils.parseLong(ResultSetUtils.getValue(sourceTasksRS, succeededField), 0);
                        long childFailed = NumberUtils.parseLong(ResultSetUtils.getValue(sourceTasksRS, failedField), 0);
                        String batchType=ResultSetUtils.getValue(sourceTasksRS, "dBatchType");
                        Vector  row=sourceTasksCurrentRS.findRow(1,ResultSetUtils.getValue(sourceTasksRS, batchType));
                        if(row!= null){//we have both processed and current batches for the same source and type
                            childPending += NumberUtils.parseLong(ResultSetUtils.getValue(sourceTasksCurrentRS, pendingField), 0);
                            childSucceeded += NumberUtils.parseLong(ResultSetUtils.getValue(sourceTasksCurrentRS, succeededField), 0);
                            childFailed  += NumberUtils.parseLong(ResultSetUtils.getValue(sourceTasksCurrentRS, failedField), 0);
                        }
                        newRow = new Vector();
                        newRow.add(sourceName);
                        newRow.add(batchType);
                        newRow.add(Long.valueOf(childPending));
                        newRow.add(Long.valueOf(childSucceeded));
                        newRow.add(Long.valueOf(childFailed));
                        newRow.add(Long.valueOf(childPending+childSucceeded+childFailed));
                        externalTasksChildrenRS.addRow(newRow);
                        pending += childPending;
                        succeeded += childSucceeded;
                        failed += childFailed;
                        sourceTasksRS.next();
                    }
                    //find out if external task occurence exists only in current
                    sourceTasksCurrentRS.first();
                    while (sourceTasksCurrentRS.isRowPresent()){
                        String batchType=ResultSetUtils.getValue(sourceTasksCurrentRS, "dBatchType");
                        Vector  row=sourceTasksRS.findRow(1,ResultSetUtils.getValue(sourceTasksCurrentRS, batchType));
                        if(row== null){//external task only in current
                            long childPending = NumberUtils.parseLong(ResultSetUtils.getValue(sourceTasksCurrentRS, pendingField), 0);
                            long childSucceeded = NumberUtils.parseLong(ResultSetUtils.getValue(sourceTasksCurrentRS, succeededField), 0);
                            long childFailed  = NumberUtils.parseLong(ResultSetUtils.getValue(sourceTasksCurrentRS, failedField), 0);
                            newRow = new Vector();
                            newRow.add(sourceName);
                            newRow.add(batchType);
                            newRow.add(Long.valueOf(childPending));
                            newRow.add(Long.valueOf(childSucceeded));
                            newRow.add(Long.valueOf(childFailed));
                            newRow.add(Long.valueOf(childPending+childSucceeded+childFailed));
                            externalTasksChildrenRS.addRow(newRow);
                            pending += childPending;
                            succeeded += childSucceeded;
                            failed += childFailed;
                        }
                        sourceTasksCurrentRS.next();
                    }
                    newRow = new Vector();
                    newRow.add(sourceName);
                    newRow.add(sourceDisplayName);
                    newRow.add(Long.valueOf(pending));
                    newRow.add(Long.valueOf(succeeded));
                    newRow.add(Long.valueOf(failed));
                    newRow.add(Long.valueOf(pending + succeeded + failed));
                    externalTasksRS.addRow(newRow);

                    totalPending += pending;
                    totalSucceeded += succeeded;
                    totalFailed += failed;
                }
            }
            externalSourceRS.next();
        }

        newRow = new Vector();
        newRow.add("total");
        newRow.add("wwErmTotal");
        newRow.add(Long.valueOf(totalPending));
        newRow.add(Long.valueOf(totalSucceeded));
        newRow.add(Long.valueOf(totalFailed));
        newRow.add(Long.valueOf(totalSucceeded + totalPending + totalFailed));
        externalTasksRS.addRow(newRow);

        m_binder.addResultSet("EXTERNAL_BATCHES_PARENTS", externalTasksRS);
        m_binder.addResultSet("EXTERNAL_BATCHES_CHILDREN", externalTasksChildrenRS);
        m_binder.putLocal("TotalRows", "" + externalTasksRS.getNumRows());
    }

    public int getNumberofItemsInBatch(String rsetName, DataBinder binder) {
        int numberOfItems = 0;
        DataResultSet drset = (DataResultSet)m_binder.getResultSet(rsetName);

        if (drset != null && !drset.isEmpty()) {
            numberOfItems = drset.getNumRows();
        }

        return numberOfItems;
    }

    public void verifyFederatedFreezePermissions() throws DataException, ServiceException {
        UserData userData;
        userData = (UserData) m_service.getUserData();
        //check permissions
        if(!RmaAccessSecurityHandler.hasRmaRightsEx(userData,"record.read")   ||
                    !RmaAccessSecurityHandler.hasRmaRightsEx(userData,"record.freeze"))
            throw new ServiceException(LocaleResources.getString("csErmFederatedFreezePermissionDenied", m_service));
    }

    public void downloadSearchResultsToWorkspace() throws ServiceException, DataException{
        
        //Get the user information
        DataBinder db = new DataBinder(); 
        UserData currentUser = (UserData) m_service.getUserData();
        db.putLocal("dName", currentUser.m_name);
        ResultSet userInfo = m_workspace.createResultSet("Quser", db);
        
        if (userInfo.first()){
            String uWorkspaceType = userInfo.getStringValueByName("uWorkspaceType");
            String uWorkspaceLocation = userInfo.getStringValueByName("uWorkspaceLocation");
            
            //Get the federated search info and search task folder name
            ResultSet rs = m_workspace.createResultSet("QfederatedSearch", m_binder);
            rs.first();
            String folderLabel = rs.getStringValueByName("searchTaskName");
            rs = null;
    
            //Get federated search zip files
            rs = m_workspace.createResultSet("QfederatedSearchZips", m_binder);
            MutableResultSet searchZips = new DataResultSet();
            searchZips.copy(rs);
            int ct = 1;
            String parentFolderName = folderLabel + "_" + m_binder.getLocal("dSearchTaskID");

            if (uWorkspaceType.equalsIgnoreCase("Other") || uWorkspaceType.equals("")){
                try{
                    //Create the parent directory
                    String tempDir = DataBinder.getTemporaryDirectory();
                    String parentFolderPath = FileUtils.directorySlashes(tempDir + parentFolderName);
                    FileUtils.checkOrCreateDirectory(parentFolderPath, 1);
    
                    searchZips.first();
                    while (searchZips.isRowPresent()){
                        String dDocName = searchZips.getStringValueByName("dDocName");
                        String prefix = "FedSrchRes_" + m_binder.getLocal("dSearchTaskID") + "_";
                        String folderName = dDocName.substring(prefix.length());
    
                        //Create folder for each search record
                        FileUtils.checkOrCreateDirectory(parentFolderPath + folderName, 1);
    
                        //Find the primary file of the search zip
                        int currentRow = searchZips.getCurrentRow();
                        m_binder.addResultSet("SearchZips", searchZips);
                        m_binder.putLocal("dDocName", dDocName);
                        m_service.executeServiceEx("DOC_INFO_BY_NAME", true);
    
                        DataResultSet docInfo = (DataResultSet)m_binder.getResultSet("DOC_INFO");
                        JaldeTro fs = m_service.m_fileStore;
                        Map map = new HashMap();
                        MapParameters paramMap = new MapParameters(map);
                        map.put("RenditionId", "primaryFile");
    
                        Properties p = docInfo.getCurrentRowProps();
                        PropParameters pp = new PropParameters(p, paramMap);
                        IdcFileDescriptor file = fs.createDescriptor(pp, null, m_service);
                        String downloadFile = file.getProperty("path");
                        downloadFile = FileUtils.fileSlashes(downloadFile);
    
                        //extract the contents of the zip file in the appropriate job id-zip id folder
                        ZipFunctions.extractZipFiles(downloadFile, parentFolderPath + folderName);
    
                        searchZips = (DataResultSet) m_binder.getResultSet("SearchZips");
                        searchZips.setCurrentRow(currentRow + 1);
                        ct++;
                    }
    
                    //zip up the contents of the parent directory
                	String fileName = DataBinder.getNextFileCounter() + ".zip";
                	String zipPath = tempDir + fileName;
                	m_binder.addTempFile(zipPath);
                	File zFile = new File(zipPath);
                	ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zFile));
                	ZipFunctions.addDirectory(parentFolderName, parentFolderPath, true, zos);
                	zos.close();
                	FileUtils.deleteDirectory(new File(parentFolderPath), true);
    
                	//Set up for download
                	FileService fileService = (FileService)m_service;
                	fileService.setSendFile(true);
                	fileService.setFile(zipPath);
                	fileService.setDownloadName(parentFolderName + ".zip");
                	fileService.setDownloadFormat("application/zip");
                	m_binder.putLocal("dExtension", "zip");
                }catch(IOException e){
                    String msg = LocaleUtils.encodeMessage("errorMsg", e.toString());
                    throw new ServiceException(msg);
                }
            }else{
                if(uWorkspaceLocation != null && !uWorkspaceLocation.equals("")){
                    m_binder.putLocal("uWorkspaceLocation", uWorkspaceLocation);
    
                    //Get the type of simple storage service to use
                    String storageImplementor = null;
                    DataResultSet drs = (DataResultSet)SharedObjects.getTable("SimpleStorageImplementors");
                    drs.first();
                    while(drs.isRowPresent()){
                        if (uWorkspaceType.equalsIgnoreCase((String)drs.getStringValueByName("storageType"))){
                            storageImplementor = drs.getStringValueByName("storageImplementor");
                            break;
                        }
                        drs.next();
                    }
    
                    if (storageImplementor != null){
                        //Create the instance
                        Object[] params = new Object[3];
                        params[0] = m_workspace;
                        params[1] = m_binder;
                        params[2] = m_service;
    
                        ClassHelper helper = new ClassHelper();
                        helper.init(storageImplementor, params);
                        SimpleStorage storage = (SimpleStorage)helper.getClassInstance();
    
                        Properties prop = new Properties();
                        prop.setProperty("parentFolderName", parentFolderName);
                        
                        RmaEncryption rcrypt = new RmaEncryption();
                                                 
                        /*create storage specific properties 
                           dParameters contains a list of properties that are specified by the implementing package*/
                        String paramList = m_binder.getLocal("dParameters");
                        if (paramList.length()>1){
                            String[] dispParams = paramList.split(",");
                            for (int i = 0; i < dispParams.length; i++){
                                String[] paramPairs = dispParams[i].split("=");
                                rcrypt.init(paramPairs[1]);
                                String encryptedValue = rcrypt.encrypt();
                                prop.setProperty(paramPairs[0], encryptedValue);
                            }
                        }
    
                        searchZips.first();
                        while (searchZips.isRowPresent()){
                            String dDocName = searchZips.getStringValueByName("dDocName");
                            String prefix = "FedSrchRes_" + m_binder.getLocal("dSearchTaskID") + "_";
                            String folderName = dDocName.substring(prefix.length());
    
                            //Find the primary file of the search zip
                            int currentRow = searchZips.getCurrentRow();
                            m_binder.addResultSet("SearchZips", searchZips);
    
                            //set folder to be created
                            prop.setProperty("folderName", folderName);
    
                            m_binder.putLocal("dDocName", dDocName);
                            m_service.executeServiceEx("DOC_INFO_BY_NAME", true);
    
                            DataResultSet docInfo = (DataResultSet)m_binder.getResultSet("DOC_INFO");
                            JaldeTro fs = m_service.m_fileStore;
                            Map map = new HashMap();
                            MapParameters paramMap = new MapParameters(map);
                            map.put("RenditionId", "primaryFile");
    
                            Properties p = docInfo.getCurrentRowProps();
                            PropParameters pp = new PropParameters(p, paramMap);
                            IdcFileDescriptor file = fs.createDescriptor(pp, null, m_service);
                            String downloadFile = file.getProperty("path");
                            downloadFile = FileUtils.fileSlashes(downloadFile);
    
                            try{
                                storage.insertFileUnpacked(downloadFile, prop);
                            }catch(Exception e){
                                String msg = LocaleUtils.encodeMessage("errorMsg", e.getMessage(), storageImplementor);
                                throw new ServiceException(msg);
                            }
    
                            searchZips = (DataResultSet)m_binder.getResultSet("SearchZips");
                            searchZips.setCurrentRow(currentRow + 1);
                            ct++;
                        }
                    }
                }
                //Prepare to redirect back to the Get Federated Search List service
                Vector<String> params = new Vector<String>();
                String msg = LocaleResources.getString("wwErmDownloadedToWorkspace", m_service);
                params.add("IdcServiceForOk=GET_FEDERATED_SEARCH_LIST&IdcService=INFO_RESPONSE_FORM&PageTitle=" + msg);
                m_service.doCodeWithActionParameters("prepareRedirect",params);
            }
        }
    }
        
    public void notifyExternalBatchStatusAlerts() throws DataException, ServiceException {
        Workspace ws = m_service.getWorkspace();
        boolean sendAlert = false;
        String alertRecipent = (String) SharedObjects.getEnvironmentValue("RmaPerformanceAlertReviewer");

        if (alertRecipent == null || alertRecipent.length() == 0) {
            alertRecipent = "sysadmin";
        }

        long failedBatchAlert = NumberUtils.parseLong(SharedObjects.getEnvironmentValue("ErmFailedBatchesAlert"), 0);
        long faildItemAlert = NumberUtils.parseLong(SharedObjects.getEnvironmentValue("ErmFailedItemsAlert"), 0);

        DataResultSet MonitoringDataRS = (DataResultSet) SharedObjects.getTable("ErmBatchStatusCounts");
        ResultSet rset = ws.createResultSet("QermBatchStatusCounts", m_binder);
        MonitoringDataRS.copy(rset);

        MonitoringDataRS.first();
        while (MonitoringDataRS.isRowPresent()) {
            RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
            long failedBatches = NumberUtils.parseLong(ResultSetUtils.getValue(MonitoringDataRS, "dBatchesFailed"),0);
            long failedItems = NumberUtils.parseLong(ResultSetUtils.getValue(MonitoringDataRS, "dItemsFailed"),0);

            if (failedBatchAlert > 0 && (failedBatches > failedBatchAlert)) {
                sendAlert = true;
                break;
            } else if (faildItemAlert > 0 && failedItems > faildItemAlert) {
                sendAlert = true;
                break;
            }

            MonitoringDataRS.next();
        }

        if (sendAlert) {
            DataBinder db = new DataBinder();
            db.putLocal("alertId", "RmaExternalBatchStatusFailed");
            db.putLocal("alertMsg", "wwErmExternalBatchStatusFailedAlert");
            db.putLocal("alertUrl", "?IdcService=GET_EXTERNAL_BATCH_STATUS_DETAILS_FORM&dSource=total&status=failed");
            DataResultSet drset = new DataResultSet(AlertUtils.TRIGGER_RSET_COLS);
            String[] trigger1 = {"rmaRights", "admin.rm"};
            drset.addRowWithList(StringUtils.convertToList(trigger1));
            trigger1 = new String[]{"rmaUser", alertRecipent};
            drset.addRowWithList(StringUtils.convertToList(trigger1));
            db.addResultSet("AlertTriggers", drset);

            if (AlertUtils.existsAlert("RmaExternalBatchStatusFailed", 1)) {
                DataBinder alertBinder = new DataBinder();
                alertBinder.putLocal("alertId", "RmaExternalBatchStatusFailed");
                AlertUtils.deleteAlert(alertBinder);
            }

            AlertUtils.setAlert(db);
        }

        sendAlert = false;
        MonitoringDataRS  = (DataResultSet) SharedObjects.getTable("ExternalBatchesInfo");
        rset = ws.createResultSet("QermBatchStatusDetails", m_binder);

        if (rset !=null) {
            MonitoringDataRS.merge("dTaskID", rset, false);
        }

        long elapsedTimeAlert = NumberUtils.parseLong(SharedObjects.getEnvironmentValue("ErmElapsedTimeAlert"), 0);

        MonitoringDataRS.first();
        while (MonitoringDataRS.isRowPresent()) {
            RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
            long dElapsedTime = NumberUtils.parseLong(ResultSetUtils.getValue(MonitoringDataRS, "dElapsedTime"),0);
            long elapsedTime = NumberUtils.parseLong(NorraNoHandler.parseMonitoringTimeValueEx(dElapsedTime, "inSeconds", m_binder, m_service), 0);

            if (elapsedTimeAlert > 0 && (elapsedTime > elapsedTimeAlert)) {
                sendAlert = true;
                break;
            }

            MonitoringDataRS.next();
        }

        if (sendAlert) {
            DataBinder db = new DataBinder();
            db.putLocal("alertId", "RmaExternalBatchStatusElapsed");
            db.putLocal("alertMsg", "wwErmExternalBatchStatusElapsedAlert");
            db.putLocal("alertUrl", "?IdcService=GET_EXTERNAL_BATCH_STATUS_DETAILS_FORM&dSource=total&status=total");
            DataResultSet drset = new DataResultSet(AlertUtils.TRIGGER_RSET_COLS);
            String[] trigger1 = {"rmaRights", "admin.rm"};
            drset.addRowWithList(StringUtils.convertToList(trigger1));
            trigger1 = new String[]{"rmaUser", alertRecipent};
            drset.addRowWithList(StringUtils.convertToList(trigger1));
            db.addResultSet("AlertTriggers", drset);

            if (AlertUtils.existsAlert("RmaExternalBatchStatusElapsed", 1)) {
                DataBinder alertBinder = new DataBinder();
                alertBinder.putLocal("alertId", "RmaExternalBatchStatusElapsed");
                AlertUtils.deleteAlert(alertBinder);
            }

            AlertUtils.setAlert(db);
        }
    }

    public void resetExternalBatchStatusAlerts() throws DataException, ServiceException {
        DataBinder dBinder = new DataBinder();
        dBinder.putLocal("alertId", "RmaExternalBatchStatusElapsed");
        AlertUtils.deleteAlert(dBinder);

        dBinder.putLocal("alertId", "RmaExternalBatchStatusFailed");
        AlertUtils.deleteAlert(dBinder);
    }
}

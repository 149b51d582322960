package evvotia;
import folios.FolioHandler;
import zendatra.common.FileUtils;
import zendatra.common.IntervalData;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import norrano.NorraNoAudit;
import norrano.RecordsProcessingUtils;

public class PcmIrmtHandler extends ServiceHandler
{
  public static final String m_pcmWizardSubdir = "evvotia/wizard";
  public static final String m_pcmIrmtSubdir = "evvotia/OffSite/";
  public static final String m_pcmIrmtFileName = "irmt";
  public static final String m_pcmIrmtLocalUploadDir = "toplus";
  public static final String m_pcmIrmtLocalDownloadDir = "fromplus";


  protected FolioHandler m_folioHandler = null;

  @Override
  public void init(Service service) throws ServiceException, DataException
  {
    super.init(service);
    m_folioHandler = (FolioHandler)m_service.getHandler( "folios.FolioHandler" );

  }

  public void processIrmtDownloadedHistoryFiles() throws DataException, ServiceException, IOException
  {
    /*****
    ** This method reads the downloaded history files,
    ** and takes the appropriate actions for the items referenced
    ** within the file.  The items can be checked out, refiled, new,
    ** moved from the box, or destroyed.
    ** Each processed item is also written to the audit history.
    *****/
    Workspace ws = m_service.getWorkspace();
    Report.trace("offsite.processing", "Offsite - Starting Processing of Offsite History Files", null);

    String filePath = PcmCommonHandler.getPcmIrmtDir();
    FileUtils.checkOrCreateSubDirectory(filePath, "fromplus/");
    FileUtils.checkOrCreateSubDirectory(filePath, "fromplus/Processed/");
    filePath = filePath + "fromplus" + "/";

    /* get the list of matching files */
    String[] fileList;
    fileList = FileUtils.getMatchingFileNames(filePath, "*.dat|*.csv");

    String[] fields = {
      "dType",
      "dFormat",
      "dRecordID",
      "dFileID",
      "dCustomerID",
      "dField2",
      "dField3",
      "dField4",
      "dField5",
      "dField6",
      "dField7",
      "dField8",
      "dField9",
      "dField10",
      "dField11",
      "dField12",
      "dField13",
      "dField14",
      "dField15",
      "dField16",
      "dField17",
      "dField18",
      "dField19",
      "dField20",
      "dField21",
      "dField22",
      "dField23",
      "dField24",
      "dField25",
      "dField26",
      "dField27",
      "dField28",
      "dField29",
      "dField30",
      "dField31",
      "dField32",
      "dField33",
      "dField34",
      "dField35",
      "dField36",
      "dField37",
      "dField38",
      "dField39"};

    DataResultSet drset = new DataResultSet(fields);
    DataResultSet processingErrors = new DataResultSet(new String[] {"dKey", "dRowData", "dError", "dIsError"});

    Report.trace("offsite.processing", "Offsite - Files to process - " + fileList.length, null);
    for (int i = 0; i < fileList.length; i++)
    {

      ///extend the task locks to keep the task from self-canceling.
      RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder,
        "globalIrmtLockKey",
        "globalIrmtLockTask",
        "globalIrmtLockSegment");

      RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);

      drset.removeAll();
      processingErrors.removeAll();

      IntervalData timerInterval = new IntervalData();
      timerInterval.reset();
      //start timer
      timerInterval.start();

      String fileName = fileList[i];
      int count=0;
      int totalCount=0;
      int errCount=0;

      try
      {
        File file = new File(filePath + fileName);
        BufferedReader reader = FileUtils.openDataReader(file);

        String line = reader.readLine();
        String tempLine = "";

        while (line != null)
        {
          ///still processing
          RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder,
            "globalIrmtLockKey",
            "globalIrmtLockTask",
            "globalIrmtLockSegment");

          RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);

          boolean invaildData = false;
          if (line.length() > 0)
          {
            Vector newRow = new Vector();
            //a line not ending in a quote is joined with the following line,
            //unless that line starts a new record
            if (!line.endsWith("\""))
            {
              tempLine = reader.readLine();
              if (tempLine != null && tempLine.startsWith("\""))
              {
                invaildData = true;
              }
              else if (tempLine != null)
              {
                line = line + " " + tempLine;
              }
            }
            Vector v = new Vector();
            if (invaildData)
            {
              newRow.addElement(Integer.toString(count));
              newRow.addElement(line);
              newRow.addElement("csIrmtInvalidData");
              newRow.addElement("1");
              processingErrors.addRow(newRow);
              v.addElement("InvaildData");
            }
            else
            {
              newRow.addElement(Integer.toString(count));
              newRow.addElement(line);
              newRow.addElement("");
              newRow.addElement("0");
              processingErrors.addRow(newRow);
              v = PcmCommonHandler.parseArrayEx(line, ',', ',', '"', true, true);
            }


            ///pad remaining fields if exist
            int fieldsCount = v.size();
            int fieldsTotal = 43;
            if (fieldsTotal > fieldsCount)
            {
              do
              {
                v.addElement("");
              }
              while (fieldsTotal > ++fieldsCount);
            }

            drset.addRow(v);
            count++;
            totalCount++;

            int maxItemsToProcess = SharedObjects.getEnvironmentInt("IrmtMaxHistoryItemsToProcess", 1000);
            if (count >= maxItemsToProcess)
            {
              //process some data
              processHistoryData(drset, processingErrors);
              errCount += processHistoryDataErrors(processingErrors, fileName);
              drset.removeAll();
              processingErrors.removeAll();
              count = 0;
              Report.trace("offsite.processing", "Offsite - Processed  " + totalCount + " items.", null);
              Report.trace("offsite.processing", "Offsite - " + errCount + " had issues.", null);
            }
          } //end if (line length > 0)

          if (SystemUtils.m_verbose)
            Report.trace("", "Offsite - Processing  " + totalCount + " items.", null);

          if (invaildData)
            line = tempLine;
          else
            line = reader.readLine();
        }
        reader.close();


        ///move the files to the processed directory and delete the control files
        FileUtils.copyFile(filePath + fileName, filePath + "Processed/" + fileName);
        FileUtils.deleteFile(filePath + fileName);
        FileUtils.deleteFile(filePath + fileName + ".ctl");

        //process the remaining items
        processHistoryData(drset, processingErrors);
        errCount += processHistoryDataErrors(processingErrors, fileName);

        //Add a table entry as to what file was processed:
        String guid = StringUtils.createGUIDEx(15, 0, null).toLowerCase();

        timerInterval.start();
        Properties queryProps = new Properties();
        PropParameters args = new PropParameters(queryProps);
        queryProps.put("dHistoryGUID", guid);
        queryProps.put("dElapsedProcessingTime", Long.toString(timerInterval.getInterval()));
        queryProps.put("dProcessedDate", LocaleUtils.formatODBC(new Date()));
        queryProps.put("dOutData", fileName + ".err");
        queryProps.put("dNumberOfErrors", Integer.toString(errCount));
        ws.execute("IirmtFileProcessingHistory", args);
        Report.trace("offsite.processing", "Offsite - Processed  History File - " + fileName, null);
        Report.trace("offsite.processing", "Offsite - Processed  " + totalCount + " items.", null);

      }
      catch(Exception e)
      {
        //we wish to pass it along....
        //do this so that the service can decide to exit or continue
        String msg = LocaleUtils.encodeMessage("csIrmtErrorProcessinghistoryFile", null, fileName);
        throw new ServiceException(msg, e);
      }

    } //end for loop
  }

  protected int processHistoryDataErrors(DataResultSet processingErrors, String fileName) throws ServiceException, FileNotFoundException, IOException
  {
    DataResultSet errors = new DataResultSet();
    errors.copySimpleFiltered( processingErrors, "dIsError", "1" );

    String errorFile = "";
    if (errors.isRowPresent())
    {
      errorFile = fileName + ".err";
      String dataDir = DirectoryLocator.getAppDataDirectory();
      dataDir = dataDir + m_pcmIrmtSubdir;
      dataDir = FileUtils.fileSlashes(dataDir + "Archive/");

      //make sure directory exists or else we need to (re)create it
      FileUtils.checkOrCreateDirectory(dataDir, 3);

      FileOutputStream fos = new FileOutputStream(dataDir + errorFile, true);
      errors.first();
      while (errors.isRowPresent())
      {
        String errorString = ResultSetUtils.getValue(errors, "dError");
        String dataString = ResultSetUtils.getValue(errors, "dRowData");
        RecordsProcessingUtils.writeStreamLine(fos, dataString, true);
        RecordsProcessingUtils.writeStreamLine(fos, errorString, true);
        errors.next();
      }
      fos.close();
    }
    return errors.getNumRows();
  }

  protected void processHistoryData(DataResultSet drset, DataResultSet processingErrors) throws DataException, ServiceException
  {
    //This is where the history action will take place

    DataBinder binder = new DataBinder();
    ResultSet rset;
    Workspace ws = m_service.getWorkspace();
    int count = 0;
    drset.first();
    while (drset.isRowPresent())
    {
      ///extend the task locks to keep the task from self-canceling.
      RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder,
        "globalIrmtLockKey",
        "globalIrmtLockTask",
        "globalIrmtLockSegment");

      RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);

      try
      {
        String type = ResultSetUtils.getValue(drset, "dType");
        String objectType = ResultSetUtils.getValue(drset, "dFormat");
        String fieldName = "";
        String uniqueID = "";
        String query = "";
        String dID = "";
        String dDocName = "";
        String xdIrmtSkpNumber = "";
        String dExtObjectType = "";

        if (objectType.equalsIgnoreCase("box"))
        {
          uniqueID = ResultSetUtils.getValue(drset, "dField2");
          fieldName = getIrmtEnviromentValue("dCustBoxNumber");

          String recordID = ResultSetUtils.getValue(drset, "dRecordID");
          xdIrmtSkpNumber = recordID;
          dExtObjectType = "Box";
        }
        else if (objectType.equalsIgnoreCase("fil") ||
          objectType.equalsIgnoreCase("in1") ||
          objectType.equalsIgnoreCase("in2") ||
          objectType.equalsIgnoreCase("act") ||
          objectType.equalsIgnoreCase("lon") ||
          objectType.equalsIgnoreCase("law") ||
          objectType.equalsIgnoreCase("med"))
        {
          String recordID = ResultSetUtils.getValue(drset, "dFileID");
          xdIrmtSkpNumber = recordID;
          dExtObjectType = "Folder";
           uniqueID = ResultSetUtils.getValue( drset, "dField27" );
          fieldName = "dBarcode";
        }
        else
        {
          if (type.equalsIgnoreCase("invailddata"))
          {
            throw new ServiceException(LocaleResources.getString("csIrmtInvalidData", null), null);
          }
          else
          {
            throw new ServiceException(LocaleResources.getString("csIrmtInvalidFileType", null, objectType), null);
          }
        }

        //Get the item information
        query = "Select * FROM ExtItems WHERE " + fieldName + " = '"
          + (uniqueID == null ? null : uniqueID.replace("'", "''")) + "'";
        rset = ws.createResultSetSQL(query);
        DataResultSet objectdrset = new DataResultSet();
        objectdrset.copy(rset);
        if (objectdrset == null || objectdrset.isEmpty())
        {
          throw new ServiceException(LocaleResources.getString("csErmPhysicalItemDoesNotExist", null, uniqueID), null);
        }

        dID = ResultSetUtils.getValue(objectdrset, "dID");
        dDocName = ResultSetUtils.getValue(objectdrset, "dDocName");
        binder.addResultSet("IRMT_EXTERNAL_ITEM_INFO_OLD", objectdrset);
        String[] Fields = null;
        PcmCommonHandler.mapResultSetValuesEx(objectdrset, Fields, binder);
        binder.putLocal("xdIrmtSkpNumber", xdIrmtSkpNumber);
        binder.putLocal("dExtObjectType", dExtObjectType);


        //process update to item
        boolean changeRequestStatus = false;
        boolean setSkpNumber = false;
        boolean transferItem = false;
        boolean clearStatus = false;
        String dRequestStatusNew = "";

        if (type.equalsIgnoreCase("new"))
        {
          setSkpNumber = true;
          transferItem = true;
          clearStatus = true;
        }
        else if (type.equalsIgnoreCase("rfl"))
        {
          dRequestStatusNew = "wwReturned";
          changeRequestStatus = true;
          transferItem = true;
          clearStatus = true;
        }
        else if (type.equalsIgnoreCase("out")
          || type.equalsIgnoreCase("wth"))
        {
          dRequestStatusNew = "wwCheckedOut";
          changeRequestStatus = true;
          clearStatus = true;
        }
        else if (type.equalsIgnoreCase("dst"))
        {
          clearStatus = true;
        }
        else if (type.equalsIgnoreCase("mnt"))
        {
          clearStatus = true;
        }
        else if (type.equalsIgnoreCase("rsh")
          || type.equalsIgnoreCase("nif"))
        {
          dRequestStatusNew = "wwNotFound";
          changeRequestStatus = true;
          clearStatus = true;
        }


        if (setSkpNumber)
        {
          query = "UextitemsSkpNumber";
          ws.execute(query, binder);
        }
        if (changeRequestStatus)
        {
          rset = ws.createResultSet("QirmtRequestItemExisting", binder);
          if (rset != null && rset.isRowPresent())
          {
            m_binder.putLocal("dRequestID", ResultSetUtils.getValue(rset, "dRequestID"));
            m_binder.putLocal("dID", dID);
            m_binder.putLocal("dRequestStatusNew", dRequestStatusNew);
            m_service.executeService("EDIT_RESERVATION_ITEM_STATUS_SUB");
          }
          else
          {
            if (!type.equalsIgnoreCase("rfl"))
            {
              throw new DataException(LocaleResources.getString("csIrmtRequestDoesNotExist", null, dID), null);
            }
          }
        }
        if (transferItem)
        {
         
          if (objectType.equalsIgnoreCase("box"))
          {
            //Transfer the box to storage location 2
            binder.putLocal("dLocation", "2");
            PcmReservationHandler.transferExtItem(false, "actual",
            "wwStorageLocation", binder, m_service);
            PcmReservationHandler.transferExtItem(false, "permanent",
            "wwStorageLocation", binder, m_service);
          }
          else
          {
            //Transfer the file into its permanent box if it has one,
            //otherwise to storage location 2
            String permContainer = ResultSetUtils.getValue(objectdrset, "dPermContainer");
            if(permContainer != null && !permContainer.equals("0") && !permContainer.equals("-1"))
            {
              binder.putLocal("dLocation", permContainer);
              PcmReservationHandler.transferExtItem(false, "actual",
                "Box", binder, m_service);
            }
            else
            {
              binder.putLocal("dLocation", "2");
              PcmReservationHandler.transferExtItem(false, "actual",
              "wwStorageLocation", binder, m_service);
              PcmReservationHandler.transferExtItem(false, "permanent",
              "wwStorageLocation", binder, m_service);
            }
          }
        }
        if (clearStatus)
        {
          //clear up the xdIrmtTransferStatus value
          binder.putLocal("xdIrmtTransferStatus", "");
          //clear up the xdIrmtStatus value
          binder.putLocal("xdIrmtStatus", "");
          binder.putLocal("dLastModifiedDate", LocaleUtils.formatODBC(new Date()));

          query = "UextItemsIrmtStatuses";
          ws.execute(query, binder);
        }

        String details = "";
        String comments = "";

        IrmtAuditHistoryProcessedItem(type, dID, dDocName, details, comments, binder);

      } //end of try
        catch(Exception e)
        {
          //mark the matching row of processingErrors as an error
          String msg = e.getMessage();
          String value = Integer.toString(count);
          Vector row = processingErrors.findRow(0, value);
          if (row != null && !row.isEmpty())
          {
            processingErrors.setCurrentValue(2, msg);
            processingErrors.setCurrentValue(3, "1");
          }
        }
        ///increase count seeker
        count++;
        drset.next();
    } //end of while loop
    ws.releaseConnection();
  }


  public void IrmtAuditHistoryProcessedItem(String type, String objectID, String objectName, String details, String comments, DataBinder binder)
  throws DataException, ServiceException
  {
    String action = "";
    if (type.equalsIgnoreCase("new"))
    {
      action = "wwIrmtNewItem";
    }
    else if (type.equalsIgnoreCase("rfl"))
    {
      action = "wwIrmtItemRefiled";
    }
    else if (type.equalsIgnoreCase("out"))
    {
      action = "wwIrmtItemCheckedout";
    }
    else if (type.equalsIgnoreCase("wth"))
    {
      action = "wwIrmtItemPermWithdrawan";
    }
    else if (type.equalsIgnoreCase("dst"))
    {
      action = "wwIrmtItemDestroyed";
    }
    else if (type.equalsIgnoreCase("mnt"))
    {
      action = "wwIrmtMaintenace";
    }
    else if (type.equalsIgnoreCase("rsh"))
    {
      action = "wwIrmtItemInResearch";
    }
    else if (type.equalsIgnoreCase("nif"))
    {
      action = "wwIrmtFileNotInBox";
    }


    binder.putLocal("auditObjectType", "wwIrmtHistoryItemProcessed");
    binder.putLocal("auditActionClass", "wwEdit");
    binder.putLocal("auditAction", action);
    binder.putLocal("auditResultSet", "IRMT_EXTERNAL_ITEM_INFO_OLD");

    //Traceevent the audit information.
    Workspace ws = m_service.getWorkspace();
    NorraNoAudit.traceEventSuccess(ws, m_service, binder, objectID, objectName, details, comments);
  }

}

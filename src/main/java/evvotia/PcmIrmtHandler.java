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
import zendatra.common.DateUtils;
import java.text.SimpleDateFormat;
import zendatra.data.FieldInfo;
import zendatra.common.NumberUtils;
import zendatra.data.MutableResultSet;
import norrano.RmaEncryption;
import java.io.FileInputStream;
import java.net.UnknownHostException;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import folios.FolioDataHelper;
import folios.FolioManager;
import zendatra.shared.RevisionSpec;
import zendatra.util.IdcMessage;
import zendatra.server.FileService;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.SocketException;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;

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
        try
        {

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
        }
        finally
        {
          reader.close();
        }


        ///move the files to the processed directory and delete the control files
        FileUtils.copyFile(filePath + fileName, filePath + "Processed/" + fileName);
        FileUtils.deleteFile(filePath + fileName);
        FileUtils.deleteFile(filePath + fileName + ".ctl");

        //process the remaining items
        processHistoryData(drset, processingErrors);
        errCount += processHistoryDataErrors(processingErrors, fileName);

        //Add a table entry as to what file was processed:
        String guid = StringUtils.createGUIDEx(15, 0, null).toLowerCase();

        timerInterval.stop();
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

  // Service handler whose methods read their inputs from m_binder, run queries through the service
  // workspace and take the transfer type from the current action's first parameter.


	public void writeIrmtTransferFile() throws DataException, ServiceException, IOException {
		Workspace ws = m_service.getWorkspace();
		// Expected values are NewBox, MntBox, NewFolder, MntFolder, Requests and PickupRequests.
		// Any other value writes no file but still reaches the last-processed-date update at the
		// end.
		String transferType = m_currentAction.getParamAt(0);
		FileOutputStream fos = null;
		String districtID = "";
		String previousDistrictID = "";
		String fileType = "";
		String previousFileType = "";
		// The customer ID is mandatory because it forms the .ord and .pickup file names and is
		// passed to every line writer.
		String irmtCustomerID = m_binder.getActiveAllowMissing("IRMTCustomerID");
		
		// verify IRMT customer ID exists, required for file naming
		if (irmtCustomerID == null || irmtCustomerID.equals("")) {
			String msg = LocaleUtils.encodeMessage("wwIrmtNoCustomerNumber", null);
			throw new ServiceException(msg);
		}
		
		// get formatted date and time for transfer file names
		SimpleDateFormat frmt = new SimpleDateFormat("MMddyyyy");
		// Date and time are concatenated into a fourteen-digit stamp, eight digits of MMddyyyy
		// followed by six of HHmmss, so a new box file is named "<district>-EX-TRANS-<14
		// digits>.add".
		String currDate = frmt.format(new Date());
		frmt = new SimpleDateFormat("HHmmss");
		String currTime = frmt.format(new Date());
		
		// build file path for target file
		String filePath = PcmCommonHandler.getPcmIrmtDir();
		// The subdirectory is created if absent before any FileOutputStream is opened inside it.
		FileUtils.checkOrCreateSubDirectory(filePath, "toplus/");
		filePath = filePath + "toplus/";
		String fileName = "";
		String fileNamePrefix = "";
		String fileNameSuffix = "";
		String query = "";
		
		// get last date job was run
		String lastProcessedDate = getIrmtServiceLastProcessedDate(transferType);

		// default to 7 days ago if no last processed date value exists
		if (lastProcessedDate.equals("")) {
			lastProcessedDate = LocaleUtils.formatODBC(DateUtils
					.getDateXDaysAgo(7));
		}
		// Placed in the binder so the transfer queries below, which all receive m_binder, can
		// select rows changed since the previous run.
		m_binder.putLocal("dLastProcessed", lastProcessedDate);
		// Only the Requests branch uses this count. It totals kept lines from an existing file,
		// headers and request lines, and pickup lines, and the sum goes into the footer.
		int recCount = 0;
		
		// create transfer file
		if (transferType.equals("NewBox") || transferType.equals("MntBox")) {
			// format file name
			if (transferType.equals("MntBox")) {
				fileName = "-EX-BOXMNT-" + currDate + currTime + ".mnt";
				query = "QirmtMntBoxes";
			} else {
				fileName = "-EX-TRANS-" + currDate + currTime + ".add";
				query = "QirmtNewBoxes";
			}

			// copy original result set
			ResultSet rset = ws.createResultSet(query, m_binder);
			DataResultSet drset = new DataResultSet();
			// The query result is copied into a DataResultSet so the loop can rewind it with
			// first() and pass rows to the helper methods by name.
			drset.copy(rset);
			DataResultSet fieldMappings = new DataResultSet();

			// loop through each box record and write to file
			for (drset.first(); drset.isRowPresent(); drset.next()) {
				// extend task lock
				RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder, "globalIrmtLockKey", "globalIrmtLockTask", "globalIrmtLockSegment");
				RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
					
				// get IRMT district for current box being processed
				districtID = getIrmtDistrictID(drset);

				// if first record or district has changed, change open the file
				// and get updated district cabinet box field mappings
				if (previousDistrictID.equals("")
						|| !previousDistrictID.equals(districtID)) {
					// Rows are expected to arrive grouped by district. A stream is opened without
					// append, so a district that reappears after another would restart its file
					// and replace what was written.
					previousDistrictID = districtID;

					// create file stream output
					if (fos != null)
						fos.close();
					fos = new FileOutputStream(filePath + districtID + fileName);
					// get district-cabinet-box field mapping values
					fieldMappings = getIrmtDistrictMappingValues(districtID,
							"BOX");
				}

				// write new box line to file
				writeIRMTTransferBoxLine(fos, drset, fieldMappings,
						irmtCustomerID, transferType);

				// update box transfer status flag
				Properties queryProps = new Properties();
				PropParameters args = new PropParameters(queryProps);
				queryProps.put("dID",
						ResultSetUtils.getValue(drset, "dID"));
				// Marks the row as sent. Updates are only queued with addBatch, and the batch runs
				// once after the loop, so an exception mid-loop leaves every row unflagged.
				queryProps.put("xdIrmtStatus", "S");
				queryProps.put("dLastModifiedDate",
						LocaleUtils.formatODBC(new Date()));
				ws.addBatch("UextItemsIrmtStatus", args);
			}
			ws.executeBatch();
		} else if (transferType.equals("NewFolder")
				|| transferType.equals("MntFolder")) {
			// format file name and get query of folders to process
			if (transferType.equals("MntFolder")) {
				fileNamePrefix = "-EX-";
				// For example, district D1 with file type INS1 gives "D1-EX-SPFLINS1MNT-<14
				// digits>.mnt", while a NewFolder row of type INS1 gives "D1-EX-SPFLINS1-<14
				// digits>.add".
				fileNameSuffix = "MNT-" + currDate + currTime + ".mnt";
				query = "QirmtMntFolders";
			} else {
				fileNamePrefix = "-EX-";
				fileNameSuffix = "-" + currDate + currTime + ".add";
				query = "QirmtNewFolders";
			}
			ResultSet rset = ws.createResultSet(query, m_binder);
			DataResultSet drset = new DataResultSet();
			drset.copy(rset);

			// merge additional new folder records and sort by district and file type
			if (transferType.equals("NewFolder")) {
				// New folder exports draw rows from a second query as well and merge them on dID.
				rset = ws
						.createResultSet("QirmtNewFolders2", m_binder);
				if (rset.isRowPresent()) {
					drset.merge("dID", rset, false);
					// The merged rows are re-sorted by district and file type because the
					// file-switching logic below depends on that grouping. The sort runs only when
					// the second query returned rows.
					ResultSetUtils.sortResultSet(drset, new String[] {
							"xdIrmtDistrictID", "xdIrmtFileType" });
				}
			}

			// loop through each folder record and write to file
			DataResultSet fieldMappings = new DataResultSet();
			for (drset.first(); drset.isRowPresent(); drset.next()) {
				// extend task lock
				RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder, "globalIrmtLockKey", "globalIrmtLockTask", "globalIrmtLockSegment");
				RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
				districtID = getIrmtDistrictID(drset);
				fileType = ResultSetUtils.getValue(drset, "xdIrmtFileType");

				// if first record, district or file type has changed, open a new file
				// and get updated district field mappings
				if (previousDistrictID.equals("")
						|| !previousDistrictID.equals(districtID)
						|| previousFileType.equals("")
						|| !previousFileType.equals(fileType)) {
					previousDistrictID = districtID;
					previousFileType = fileType;

					// append SPFL type to file name suffix
					fileName = fileNamePrefix + "SPFL" + fileType
							+ fileNameSuffix;

					// Type FILE omits the SPFL prefix: district D1 gives "D1-EX-FILE-<14
					// digits>.add".
					if (fileType.equals("FILE")) {
						fileName = fileNamePrefix + fileType + fileNameSuffix;
					}

					// create file stream output
					if (fos != null)
						fos.close();
					fos = new FileOutputStream(filePath + districtID + fileName);

					// get district field mapping values for the file type
					fieldMappings = getIrmtDistrictMappingValues(districtID,
							fileType);
				}

				// write folder line to file
				if (fileType.equals("FILE")) {
					writeIRMTTransferStdFolderLine(fos, drset,
							fieldMappings, irmtCustomerID, transferType);
				} else if (fileType.equals("INS1")) {
					writeIRMTTransferIns1FolderLine(fos, drset,
							fieldMappings, irmtCustomerID, transferType);
				} else if (fileType.equals("INS2")) {
					writeIRMTTransferIns2FolderLine(fos, drset,
							fieldMappings, irmtCustomerID, transferType);
				} else if (fileType.equals("LAW")) {
					writeIRMTTransferLawFolderLine(fos, drset,
							fieldMappings, irmtCustomerID, transferType);
				} else if (fileType.equals("ACCT")) {
					writeIRMTTransferAcctFolderLine(fos, drset,
							fieldMappings, irmtCustomerID, transferType);
				} else if (fileType.equals("LOAN")) {
					writeIRMTTransferLoanFolderLine(fos, drset,
							fieldMappings, irmtCustomerID, transferType);
				} else if (fileType.equals("MED")) {
					writeIRMTTransferMedFolderLine(fos, drset,
							fieldMappings, irmtCustomerID, transferType);
				}
				// update folder transfer status flag
				Properties queryProps = new Properties();
				PropParameters args = new PropParameters(queryProps);
				queryProps.put("dID",
						ResultSetUtils.getValue(drset, "dID"));
				queryProps.put("xdIrmtStatus", "S");
				queryProps.put("dLastModifiedDate",
						LocaleUtils.formatODBC(new Date()));
				ws.addBatch("UextItemsIrmtStatus", args);
			}
			ws.executeBatch();
		} else if (transferType.equals("Requests")) {
			// open or create file
			fileName = irmtCustomerID + currDate + ".ord";
			// A result of 0 is treated as the file already existing.
			int fileExists = FileUtils.checkFile(filePath + fileName, true,
					true);

			// if file exists, remove EOF from contents
			if (fileExists == 0) {
				// create output stream for temp file
				fos = new FileOutputStream(filePath + fileName + ".temp", true);

				// create input stream for existing file
				File file = new File(filePath + fileName);

				// open file reader
				BufferedReader reader = FileUtils.openDataReader(file);

				String line = reader.readLine();
				while (line != null) {
					// Every line containing "EOF" is dropped so the old footer does not sit in the
					// middle once new records are appended. Kept lines are counted: three record
					// lines plus a footer yields recCount 3.
					if (line.indexOf("EOF") == -1) {
						RecordsProcessingUtils.writeStreamLine(fos, line, true);
						recCount = recCount + 1;
					}
					line = reader.readLine();
				}

				// copy the temp file over the existing file and delete the temp file
				reader.close();
				fos.close();
				// The filtered temp copy replaces the original, and then the temp file is removed.
				FileUtils.copyFile(filePath + fileName + ".temp", filePath
						+ fileName);
				FileUtils.deleteFile(filePath + fileName + ".temp");
			}

			// open output stream
			fos = new FileOutputStream(filePath + fileName, true);

			// process high priority permanent requests
			ResultSet rset = ws.createResultSet(
					"QirmtRequestsHighPermanent", m_binder);
			DataResultSet drset;
			if (rset.isRowPresent()) {
				drset = new DataResultSet();
				drset.copy(rset);

				// write records to file
				recCount = recCount + processIrmtRequests(fos, drset,
						irmtCustomerID, "5", "E");
			}

			// process low priority permanent requests
			rset = ws.createResultSet("QirmtRequestsLowPermanent",
					m_binder);
			if (rset.isRowPresent()) {
				drset = new DataResultSet();
				drset.copy(rset);

				// write records to file
				recCount = recCount + processIrmtRequests(fos, drset,
						irmtCustomerID, "5", "N");
			}

			// process high priority standard requests
			rset = ws.createResultSet("QirmtRequestsHighStandard",
					m_binder);
			if (rset.isRowPresent()) {
				drset = new DataResultSet();
				drset.copy(rset);

				// write records to file
				recCount = recCount + processIrmtRequests(fos, drset,
						irmtCustomerID, "1", "E");
			}

			// process low priority standard requests
			rset = ws.createResultSet("QirmtRequestsLowStandard",
					m_binder);
			if (rset.isRowPresent()) {
				drset = new DataResultSet();
				drset.copy(rset);

				// write records to file
				recCount = recCount + processIrmtRequests(fos, drset,
						irmtCustomerID, "1", "N");
			}

			// add any pickup request lines to requests file
			recCount = recCount + addIrmtPickupRequests(fos);

			// write file footer
			String irmtEmail = m_binder.getActiveAllowMissing("dIrmtEmail");
			// A missing email becomes an empty string so the footer always receives a non-null
			// value.
			if (irmtEmail == null) {
				irmtEmail = "";
			}
			writeIRMTRequestFooter(fos, recCount, irmtEmail);
		} else if (transferType.equals("PickupRequests")) {
			generateIrmtPickupRequest();
		}

		if (fos != null)
			fos.close();

		// update last processed date for transfer type
		updateIrmtLastProcessedDate(transferType, LocaleUtils
				.formatODBC(new Date()));
	}
	
	/**
	 * Writes one .pickup file per district. Within it, rows sharing a district and location form
	 * one order, written as a header followed by a single line of box and folder counts.
	 */
	public void generateIrmtPickupRequest() throws ServiceException, DataException, FileNotFoundException, IOException {
		Workspace ws = m_service.getWorkspace();
		String irmtCustomerID = m_binder
				.getActiveAllowMissing("IRMTCustomerID");
		if (irmtCustomerID == null || irmtCustomerID.equals("")) {
			String msg = LocaleUtils.encodeMessage("wwIrmtNoCustomerNumber",
					null);
			throw new ServiceException(msg);
		}

		// get formatted date for pickup file name
		SimpleDateFormat frmt = new SimpleDateFormat("MMddyyyy");
		String currDate = frmt.format(new Date());

		// build file path for target file
		String filePath = PcmCommonHandler.getPcmIrmtDir();
		FileUtils.checkOrCreateSubDirectory(filePath, "toplus/");
		filePath = filePath + "toplus/";
		// Prefixed with the district when the stream opens: district "07" and customer "ABC" give
		// "07ABC<MMddyyyy>.pickup". The embedded "pickup" is what addIrmtPickupRequests later
		// matches on.
		String fileName = irmtCustomerID + currDate + ".pickup";

		// get database result set
		ResultSet rset = ws.createResultSet(
				"QirmtPickRequestItems", m_binder);

		// copy original result set
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);

		// tracking variables
		String districtID = "";
		String previousDistrictID = "";
		String location = "";
		String previousLocation = "";
		String locationType = "";
		int newBoxes = 0;
		int newFolders = 0;
		int refileBoxes = 0;
		int refileFolders = 0;

		FileOutputStream fos = null;
		for (drset.first(); drset.isRowPresent(); drset.next()) {
			// get IRMT district id
			districtID = ResultSetUtils.getValue(drset,
					"xdIrmtDistrictID");

			// get user location value, fall back to storage location
			location = ResultSetUtils.getValue(drset, "dCheckedOutUser");
			// The order location is the checked-out user. When that is empty, it falls back to the
			// storage location, and locationType records which one was used for the header.
			locationType = "user";
			if ((location == null || location.length() <= 0)) {
				location = ResultSetUtils.getValue(drset, "dActualLocation");
				locationType = "storage";
			}

			// check for new district or location to start new header
			if (previousDistrictID.equals("")
					|| !previousDistrictID.equals(districtID)
					|| previousLocation.equals("")
					|| !previousLocation.equals(location)) {

				// close previous location/district order
				if (!previousDistrictID.equals("")) {
					writeIrmtPickupRequestLine(fos, newBoxes, newFolders,
							refileBoxes, refileFolders);
				}

				// open file stream if district changes
				if (previousDistrictID.equals("")
						|| !previousDistrictID.equals(districtID)) {
					// close file stream before opening one for new output
					if (fos != null)
						fos.close();
					fos = new FileOutputStream(filePath + districtID + fileName);

				}

				// update local binder variables for location of order
				m_binder.putLocal("pickupRequestLocationType", locationType);
				m_binder.putLocal("pickupRequestLocation", location);
				// write the order request header
				writeIRMTRequestHeader(fos, irmtCustomerID, "2", "N", currDate,
						drset);

				// initialize tracking variables
				newBoxes = 0;
				newFolders = 0;
				refileBoxes = 0;
				refileFolders = 0;
			}
			
			// get current status and type
			String status = ResultSetUtils.getValue(drset, "xdIrmtTransferStatus");
			String objectType = ResultSetUtils.getValue(drset, "dExtObjectType");

			// increment box and folder counts based on status
			if (status.equals("PendingTransfer")) {
				if (objectType.equals("Box"))
					newBoxes = newBoxes + 1;
				else
					newFolders = newFolders + 1;
			}
			if (status.equals("PendingReturn")) {
				if (objectType.equals("Box"))
					refileBoxes = refileBoxes + 1;
				else
					refileFolders = refileFolders + 1;
			}

			// save tracking variables
			previousDistrictID = districtID;
			previousLocation = location;
		}

		// write last pickup request line if any records were found
		if (!drset.isEmpty())
			writeIrmtPickupRequestLine(fos, newBoxes, newFolders, refileBoxes,
					refileFolders);
		
		if (fos != null)
			fos.close();
	}
	
	/**
	 * Writes a header and then one line per row. A new header starts whenever the delivery date or
	 * district changes, and each reservation is marked sent. Returns headers plus lines: rows
	 * dated A, A, B in one district give 2 headers and 3 lines, returning 5.
	 */
	public int processIrmtRequests(FileOutputStream fos, DataResultSet drset,
			String irmtCustomerID, String orderType, String deliveryPriority)
			throws IOException, ServiceException, DataException {
		// initialize tracking variables
		Workspace ws = m_service.getWorkspace();
		int recCount = 0;

		// get initial delivery date
		String deliveryDate = getIrmtFormattedRequestedByDate(drset,
				"dRequiredByDate");

		// get initial district id
		String districtID = getIrmtDistrictID(drset);
		String previousFileType = "";

		// get box field mappings for current district
		DataResultSet fieldMappingsBoxes = getIrmtDistrictMappingValues(
				districtID, "BOX");
		DataResultSet fieldMappingsFolders = null;

		// write the request header
		writeIRMTRequestHeader(fos, irmtCustomerID, orderType,
				deliveryPriority, deliveryDate, drset);
		// The header counts as a record so the footer total includes it.
		recCount = recCount + 1;

		// process request lines
		for (drset.first(); drset.isRowPresent(); drset.next()) {

			// get new delivery date
			String deliveryDateNew = getIrmtFormattedRequestedByDate(drset,
					"dRequiredByDate");

			// get new district id
			String districtIDNew = getIrmtDistrictID(drset);

			// check for new delivery date or district to create a new header
			if (!deliveryDate.equals(deliveryDateNew)
					|| !districtIDNew.equals(districtID)) {
				// write header
				writeIRMTRequestHeader(fos, irmtCustomerID, orderType,
						deliveryPriority, deliveryDateNew, drset);
				recCount = recCount + 1;
				deliveryDate = deliveryDateNew;

				// check if district also changed to update box field mappings
				if (!districtIDNew.equals(districtID)) {
					districtID = districtIDNew;

					// update box field mapping for new district id
					fieldMappingsBoxes = getIrmtDistrictMappingValues(
							districtID, "BOX");
				}
			}

			// update folder field mapping for file type if folder request
			String fileType = ResultSetUtils.getValue(drset,
					"xdIrmtFileType");
			// A nonempty file type loads that type's folder mappings for the current district; an
			// empty type falls back to the FILE mappings.
			if (fileType != null && fileType.length() > 0
					&& (previousFileType.equals("")
							|| !previousFileType.equals(fileType)))
				fieldMappingsFolders = getIrmtDistrictMappingValues(
						districtID, fileType);
			if (fileType == null || fileType.length() == 0)
				fieldMappingsFolders = getIrmtDistrictMappingValues(
						districtID, "FILE");

			// write request line
			writeIRMTRequestLine(fos, drset, fieldMappingsBoxes,
					fieldMappingsFolders);

			recCount = recCount + 1;

			// update item status request sent
			String dRequestID = ResultSetUtils.getValue(drset,
					"dRequestID");
			String dID = ResultSetUtils.getValue(drset, "dID");

			// execute query to change item status
			Properties queryProps = new Properties();
			PropParameters args = new PropParameters(queryProps);
			queryProps.put("dRequestID", dRequestID);
			queryProps.put("dID", dID);
			queryProps.put("dLastModifiedDate",
					LocaleUtils.formatODBC(new Date()));
			// Executed immediately per row rather than batched, so rows processed before a failure
			// are already marked sent.
			ws.execute("UreservationIrmtSent", args);
		}

		return recCount;
	}
	
	/**
	 * Copies the lines of each pickup file in the toplus directory, which the callers create
	 * beforehand, into the order stream and then removes the file. Returns the number of lines
	 * copied.
	 */
	public int addIrmtPickupRequests(FileOutputStream fos)
			throws ServiceException, DataException, IOException {
		int recCount = 0;

		// IRMT requests variables
		String outputLine = null;
		String irmtDataDir = PcmCommonHandler.getPcmIrmtDir();
		File file = new File(irmtDataDir + "toplus");
		File[] files = file.listFiles();

		// Loop through files in the directory and add one at a time
		for (int i = 0; i < files.length; i++) {
			String fileName = files[i].getName();

			// if file name contains "pickup", add data to import file being
			// prepared
			if (fileName.indexOf("pickup") > 0) {
				String filePath = files[i].getPath();

				// read the data file one line at a time until end or an empty line
				BufferedReader br = FileUtils.openDataReader(filePath);
				do {
					outputLine = br.readLine();
					// The write happens before the loop test, so a blank line is itself written
					// and counted before reading stops. Anything after a blank line is not copied.
					if (outputLine != null) {
						// write request line to output
						RecordsProcessingUtils.writeStreamLine(fos, outputLine,
								true);
						recCount = recCount + 1;
					}

				} while ((outputLine != null) && (outputLine.length() != 0));

				br.close();

				// change the file extension to .sent
				FileUtils.renameFile(filePath, filePath + ".sent");

				// delete the renamed file
				FileUtils.deleteFile(filePath + ".sent");
			}
		}

		return recCount;
	}

	/**
	 * Builds one quoted, comma-separated request line. Both branches produce 19 fields: the "L"
	 * marker, YES/NO, five item fields, requestor, comments, request type, seven empty fields and
	 * two trailing fields.
	 */
	private void writeIRMTRequestLine(FileOutputStream fos, DataResultSet drset, DataResultSet fieldMappingsBoxes, DataResultSet fieldMappingsFolders) throws IOException, ServiceException, DataException {
		String outputLine = "";
		String objType = ResultSetUtils.getValue(drset, "dExtObjectType");
		String requestType = ResultSetUtils.getValue(drset, "dTransferMethod");

		// replace value with supported IRMT format
		if (requestType.equals("wwCopy"))
			requestType = "P";
		else if (requestType.equals("wwFax"))
			requestType = "R";
		else if (requestType.equals("wwFaxDeliver")
				|| requestType.equals("wwPermFax"))
			requestType = "F";
		else
			requestType = "N";

		// write constant values to output line
		outputLine = outputLine + "\"L\"" + ",";

		// write box related line item values if type is Box
		if (objType.equals("Box")) {
			// Box lines take both box numbers from the box mappings and leave the two file
			// descriptions and the folder number empty.
			outputLine = outputLine + "\"YES\"" + ",";
			outputLine = outputLine
					+ "\""
					+ getIrmtMappedFieldValue(drset, fieldMappingsBoxes,
							"dSkpBoxNumber", objType) + "\",";
			outputLine = outputLine
					+ "\""
					+ getIrmtMappedFieldValue(drset, fieldMappingsBoxes,
							"dCustBoxNumber", objType) + "\",";
			outputLine = outputLine + "\"\","; // file desc 1
			outputLine = outputLine + "\"\","; // file desc 2
			outputLine = outputLine + "\"\","; // folder number
		} else {
			// Folder lines take the box and folder numbers from the box mappings, while the
			// customer box number and descriptions come from the folder mappings of the row's file
			// type.
			outputLine = outputLine + "\"NO\"" + ",";
			outputLine = outputLine
					+ "\""
					+ getIrmtMappedFieldValue(drset, fieldMappingsBoxes,
							"dSkpBoxNumber", objType) + "\",";
			outputLine = outputLine
					+ "\""
					+ getIrmtFolderCustBoxNumberFieldValue(drset,
							fieldMappingsFolders) + "\",";
			outputLine = outputLine
					+ "\""
					+ getIrmtMappedFieldValue(drset, fieldMappingsFolders,
							"dFileDesc1", objType) + "\",";
			outputLine = outputLine
					+ "\""
					+ getIrmtMappedFieldValue(drset, fieldMappingsFolders,
							"dFileDesc2", objType) + "\",";
			outputLine = outputLine
					+ "\""
					+ getIrmtMappedFieldValue(drset, fieldMappingsBoxes,
							"dSkpFolderNumber", objType) + "\",";
		}

		// add request information for applicable line items
		outputLine = outputLine + "\"" + getIrmtRequestor(drset) + "\",";
		outputLine = outputLine + "\""
				+ getIrmtResultSetValue(drset, "dRequestComments") + "\",";
		outputLine = outputLine + "\"" + requestType + "\",";
		// Seven fixed empty fields separate the request type from the trailing volume and barcode
		// fields.
		outputLine = outputLine + "\"\"" + ",";
		outputLine = outputLine + "\"\"" + ",";
		outputLine = outputLine + "\"\"" + ",";
		outputLine = outputLine + "\"\"" + ",";
		outputLine = outputLine + "\"\"" + ",";
		outputLine = outputLine + "\"\"" + ",";
		outputLine = outputLine + "\"\"" + ",";
		// The last field has no trailing comma, so the line ends with a closing quote in both
		// branches.
		if (objType.equals("Box")) {
			outputLine = outputLine + "\"\"" + ","; // folder volume number
			outputLine = outputLine + "\"\"";
		} else {
			outputLine = outputLine
					+ "\""
					+ getIrmtMappedFieldValue(drset, fieldMappingsFolders,
							"dVolumeNumber", objType) + "\",";
			outputLine = outputLine
					+ "\""
					+ getIrmtMappedFieldValue(drset, fieldMappingsFolders,
							"dUniqueBarcode", objType) + "\"";
		}

		// write to output stream
		RecordsProcessingUtils.writeStreamLine(fos, outputLine, true);
	}



  // Service handler whose private writers share one output convention: every value is wrapped in
  // double quotes. Header and footer lines separate fields with commas, while box lines separate
  // them with single spaces.


/**
 * Builds the header line from the fixed record type H, from the caller's customer id, order type,
 * delivery priority and delivery date, and from values read out of drset by column name. The line
 * carries no field names, so position alone identifies each field; adding, removing or reordering
 * a field shifts every field after it. The last field, attention country, has no trailing comma.
 */
private void writeIRMTRequestHeader(FileOutputStream fos, String custID, String orderType, String deliveryPriority, String deliveryDate, DataResultSet drset)
throws IOException, DataException, ServiceException
{
    // writes the request header record as a comma separated line of quoted values

    String outputLine = "";

    // record type
    outputLine += "\"H\",";
    // district id
    outputLine += "\""+ getIrmtResultSetValue(drset, "xdIrmtDistrictID") +"\",";
    // filler
    outputLine += "\"0\",";
    // customer id
    outputLine += "\""+ custID +"\",";
    // ship to city
    outputLine += "\""+ getIrmtResultSetValue(drset, "dShipToCity") +"\",";
    // ship to city
    outputLine += "\""+ getIrmtResultSetValue(drset, "dShipToCity") +"\",";
    // order type
    outputLine += "\""+ orderType +"\",";
    // delivery priority
    outputLine += "\""+ deliveryPriority +"\",";
    // delivery date
    outputLine += "\""+ deliveryDate +"\",";

    // orderType must be non-null because equals is called on it. Only the exact string "2" selects
    // the block from getPickupRequestLocationInfo, which takes no row data. Any other value,
    // including an empty string, uses the block built from drset by getShipToLocationInfo. Each
    // helper's text is appended as is, so it must supply its own quotes and trailing comma for the
    // next field to start correctly.
    if (orderType.equals("2"))
    {
        // return block of fields for pickup request
        outputLine += getPickupRequestLocationInfo();
    }
    else
    {
        // return block of fields for non-pickup request
        outputLine += getShipToLocationInfo(drset);
    }

    // attention name
    outputLine += "\""+ getIrmtResultSetValue(drset, "dAttnName") +"\",";
    // attention address1
    outputLine += "\""+ getIrmtResultSetValue(drset, "dAttnAddress1") +"\",";
    // attention address2
    outputLine += "\""+ getIrmtResultSetValue(drset, "dAttnAddress2") +"\",";
    // attention address3, not used
    outputLine += "\"\",";
    // attention city
    outputLine += "\""+ getIrmtResultSetValue(drset, "dAttnCity") +"\",";
    // attention state
    outputLine += "\""+ getIrmtResultSetValue(drset, "dAttnState") +"\",";
    // attention zip
    outputLine += "\""+ getIrmtResultSetValue(drset, "dAttnZip") +"\",";
    // attention floor
    outputLine += "\""+ getIrmtResultSetValue(drset, "dAttnFloor") +"\",";
    // attention contact
    outputLine += "\""+ getIrmtResultSetValue(drset, "dAttnContact") +"\",";
    // attention phone
    outputLine += "\""+ getIrmtResultSetValue(drset, "dAttnPhone") +"\",";

    // special instructions
    outputLine += "\""+ getIrmtResultSetValue(drset, "dSpecialInstr") +"\",";
    // PO number
    outputLine += "\""+ getIrmtResultSetValue(drset, "dPONumber") +"\",";
    // ship to code
    outputLine += "\""+ getIrmtResultSetValue(drset, "dShipToCode") +"\",";
    // division id
    outputLine += "\""+ getIrmtResultSetValue(drset, "dDivisionID") +"\",";
    // billing division id
    outputLine += "\""+ getIrmtResultSetValue(drset, "dBillDivisionID") +"\",";
    // ship to country
    outputLine += "\""+ getIrmtResultSetValue(drset, "dShipToCountry") +"\",";
    // attention country
    outputLine += "\""+ getIrmtResultSetValue(drset, "dAttnCountry") +"\"";

    // write output line to file
    RecordsProcessingUtils.writeStreamLine(fos, outputLine, true);
}

/**
 * Writes the closing record, with commas between fields: the type F, a total line count, an EOF
 * marker and the contact email. The count passed in is the number of lines written after the
 * header; one is added for the header itself, so the footer line is not counted.
 */
private void writeIRMTRequestFooter(FileOutputStream fos, int recCount, String email)
throws IOException
{
    // recCount is a local copy of the int argument, so incrementing it leaves the caller's counter
    // unchanged. Example: after a header and 12 transfer lines the caller passes 12 and the footer
    // carries "13".
    String outputLine = "";

    // increment record count to account for header record
    recCount++;

    // record type
    outputLine += "\"F\",";
    // total record count
    outputLine += "\""+ recCount +"\",";
    // end of file marker
    outputLine += "\"EOF\",";
    // contact email
    outputLine += "\""+ email +"\"";

    // write output line to file
    RecordsProcessingUtils.writeStreamLine(fos, outputLine, true);
}

/**
 * Builds one box transfer line from the current drset row, looking up each field under the Box
 * section of fieldMappings. transferType must be non-null. When it is exactly MntBox, one constant
 * field is inserted after the destruction indicator, so MntBox lines carry one more field than
 * other box lines. The long description is spread over a fixed block of quoted fields, and the
 * remaining mapped fields follow that block. The last field has no trailing space.
 */
private void writeIRMTTransferBoxLine(FileOutputStream fos, DataResultSet drset,
                                      DataResultSet fieldMappings,
                                      String irmtCustomerID,
                                      String transferType)
throws IOException, ServiceException
{
    // writes a box transfer record as a space separated line of quoted values

    String outputLine = "";
    // Number of 50-character description fields every box line carries, whether or not the
    // description fills them. Changing it changes the field count of every box line and shifts all
    // later fields.
    int irmtArraySize = 8;

    // customer id
    outputLine = "\""+ irmtCustomerID +"\" ";
    // filler 1
    outputLine += "\"\" ";
    // box number
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dCustBoxNumber", "Box") +"\" ";
    // department id
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dDeptID", "Box") +"\" ";
    // record type id
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dRecordCode", "Box") +"\" ";
    // creation date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dFromDate", "Box") +"\" ";
    // discontinued date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dToDate", "Box") +"\" ";
    // title
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dMajorDesc", "Box") +"\" ";
    // sub title
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dMinorDesc", "Box") +"\" ";
    // destruction date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dDestructionDate", "Box") +"\" ";
    // destruction indicator
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dDestructionIndicator", "Box") +"\" ";

    if (transferType.equals("MntBox"))
    {
        // books papers mixed
        outputLine += "\"N\" ";
    }

    // long description up to 50 chars per array element
    String longDesc = getIrmtMappedFieldValue(drset, fieldMappings, "dLongDesc", "Box");
    // desc holds the chunk for the current array field. It is reset at the top of each pass, so
    // once longDesc is used up the remaining fields are written as empty quotes rather than
    // repeating the last chunk.
    String desc = "";
    // The loop always runs irmtArraySize times, so the line has a fixed number of description
    // fields. Example: a 120-character description gives chunks of 50, 50 and 20 characters
    // followed by five empty fields. A description longer than 400 characters fills all eight
    // fields, and the text past character 400 is not written.
    for (int line=0; line<irmtArraySize; line++)
    {
        // get next 50 char substring of longDesc
        desc = "";
        // An empty remainder skips the split, leaving desc empty for this field.
        if (!longDesc.equals(""))
        {
            // check if more than one block of 50 chars remains
            if (longDesc.length() > 50)
            {
                // Takes the first 50 characters as this field's value.
                desc = longDesc.substring(0, 50);
                // Keeps the rest for the next pass; this is how the loop walks through the text 50
                // characters at a time.
                longDesc = longDesc.substring(50);
            }
            else
            {
                // A remainder of 50 characters or fewer goes into one field whole. Exactly 50
                // characters lands here too, because the test is strictly greater than 50.
                desc = longDesc;
                // Clearing longDesc makes every later pass take the empty branch.
                longDesc = "";
            }
        }

        // add array field to output
        outputLine += "\""+ desc +"\" ";
    }

    // house keeping
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dExtra1", "Box") +"\" ";
    // section container
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dExtra2", "Box") +"\" ";
    // division id
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dDivisionID", "Box") +"\" ";
    // create date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dCreateDate", "Box") +"\" ";
    // event date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dEventDate", "Box") +"\" ";
    // reference
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dReference", "Box") +"\" ";
    // box hold code
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dBoxHoldCode", "Box") +"\"";

    // write output line to file
    RecordsProcessingUtils.writeStreamLine(fos, outputLine, true);
}

/**
 * Builds one standard folder transfer line, reading fields under the FILE section of
 * fieldMappings. The exception is the customer box number, which comes from
 * getIrmtFolderCustBoxNumberFieldValue with no section tag. transferType must be non-null and
 * changes the line in two places. MntFolder adds a folder key, giving those lines one more field.
 * The slot between section container and division id holds either a constant or the third party
 * id.
 */
private void writeIRMTTransferStdFolderLine(FileOutputStream fos, DataResultSet drset, DataResultSet fieldMappings,
                                            String irmtCustomerID,
                                            String transferType)
throws IOException, DataException, ServiceException
{
    // writes a standard folder transfer record as a space separated line of quoted values

    String outputLine = "";

    // customer id
    outputLine = "\""+ irmtCustomerID +"\" ";

    // parent box number
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dSkpBoxNumber", "FILE") +"\" ";

    // customer box number
    outputLine += "\""+ getIrmtFolderCustBoxNumberFieldValue(drset, fieldMappings) +"\" ";

    // Only an exact MntFolder adds the folder key right after the customer box number. Every later
    // field in a MntFolder line therefore sits one position further right than in other transfer
    // types.
    if (transferType.equals("MntFolder"))
    {
        // folder key
        outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dSkpFolderNumber", "FILE") +"\" ";
    }
    // department code
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dDeptID", "FILE") +"\" ";
    // record type id
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dRecordCode", "FILE") +"\" ";
    // creation date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dFromDate", "FILE") +"\" ";
    // discontinued date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dToDate", "FILE") +"\" ";
    // title
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc1", "FILE") +"\" ";
    // sub title
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc2", "FILE") +"\" ";
    // destruction date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dDestructionDate", "FILE") +"\" ";
    // house keeping
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dExtra1", "FILE") +"\" ";
    // section container
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dExtra2", "FILE") +"\" ";

    // This slot is present for every transfer type, but its content differs. MntFolder always
    // writes the constant N; other types write the mapped third party id. The fields after it keep
    // the same order either way.
    if (transferType.equals("MntFolder"))
    {
        // advise UPC
        outputLine += "\"N\" ";
    }
    else
    {
        // third party id
        outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dThirdPartyID", "FILE") +"\" ";
    }
    // division id
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dDivisionID", "FILE") +"\" ";
    // description line 3
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc3", "FILE") +"\" ";
    // description line 4
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc4", "FILE") +"\" ";
    // create date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dCreateDate", "FILE") +"\" ";
    // birth date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dBirthDate", "FILE") +"\" ";
    // discharge date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dDischargeDate", "FILE") +"\" ";
    // social security number
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dSocialSecurityNumber", "FILE") +"\" ";
    // volume number
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dVolumeNumber", "FILE") +"\" ";
    // barcode
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dUniqueBarcode", "FILE") +"\" ";

    // write output line to file
    RecordsProcessingUtils.writeStreamLine(fos, outputLine, true);
}

/**
 * Builds one ins1 folder transfer line from the INS1 section of fieldMappings. It shares the
 * folder frame: customer id, parent box number and customer box number first, then the MntFolder
 * switch, volume number and barcode at the end. Its middle fields are the claim indicator, office,
 * expiration year, symbol, type and eis values, in place of the standard line's department, record
 * type and dates.
 */
private void writeIRMTTransferIns1FolderLine(FileOutputStream fos, DataResultSet drset, DataResultSet fieldMappings,
                                             String irmtCustomerID,
                                             String transferType)
throws IOException, ServiceException, DataException
{
    // writes an ins1 folder transfer record as a space separated line of quoted values

    String outputLine = "";

    // customer id
    outputLine = "\""+ irmtCustomerID +"\" ";

    // parent box number
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dSkpBoxNumber", "INS1") +"\" ";

    // customer box number
    outputLine += "\""+ getIrmtFolderCustBoxNumberFieldValue(drset, fieldMappings) +"\" ";

    // As in the other folder writers, only an exact MntFolder adds the folder key, making the line
    // one field longer.
    if (transferType.equals("MntFolder"))
    {
        // folder key
        outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dSkpFolderNumber", "INS1") +"\" ";
    }
    // claim indicator
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dClaimIndicator", "INS1") +"\" ";
    // office
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dOffice", "INS1") +"\" ";
    // expiration year
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dExpirationYear", "INS1") +"\" ";
    // symbol
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dSymbol", "INS1") +"\" ";
    // type
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dType", "INS1") +"\" ";
    // eis
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dEIS", "INS1") +"\" ";
    // title
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc1", "INS1") +"\" ";
    // sub title
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc2", "INS1") +"\" ";
    // destruction date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dDestructionDate", "INS1") +"\" ";
    // house keeping
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dExtra1", "INS1") +"\" ";
    // section container
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dExtra2", "INS1") +"\" ";

    // The slot before volume number holds the constant N for MntFolder and the mapped third party
    // id otherwise, so both layouts keep the same field count from here on.
    if (transferType.equals("MntFolder"))
    {
        // advise UPC
        outputLine += "\"N\" ";
    }
    else
    {
        // third party id
        outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dThirdPartyID", "INS1") +"\" ";
    }
    // volume number
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dVolumeNumber", "INS1") +"\" ";
    // barcode
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dUniqueBarcode", "INS1") +"\" ";

    // write output line to file
    RecordsProcessingUtils.writeStreamLine(fos, outputLine, true);
}

/**
 * Builds one ins2 folder transfer line from the INS2 section of fieldMappings, in the same frame
 * as the other folder writers. Its type-specific fields are title, sub title, date of loss and
 * ccl. It is the shortest folder layout, with no department, record type, division or description
 * 3 and 4 fields.
 */
private void writeIRMTTransferIns2FolderLine(FileOutputStream fos, DataResultSet drset, DataResultSet fieldMappings,
                                             String irmtCustomerID,
                                             String transferType)
throws IOException, ServiceException, DataException
{
    // writes an ins2 folder transfer record as a space separated line of quoted values

    String outputLine = "";

    // customer id
    outputLine = "\""+ irmtCustomerID +"\" ";

    // parent box number
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dSkpBoxNumber", "INS2") +"\" ";

    // customer box number
    outputLine += "\""+ getIrmtFolderCustBoxNumberFieldValue(drset, fieldMappings) +"\" ";

    // Only an exact MntFolder inserts the folder key. Any other transferType omits it, so the
    // title sits one position earlier in those lines.
    if (transferType.equals("MntFolder"))
    {
        // folder key
        outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dSkpFolderNumber", "INS2") +"\" ";
    }
    // title
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc1", "INS2") +"\" ";
    // sub title
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc2", "INS2") +"\" ";
    // date of loss
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dDateOfLoss", "INS2") +"\" ";
    // ccl
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dCCL", "INS2") +"\" ";
    // destruction date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dDestructionDate", "INS2") +"\" ";
    // house keeping
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dExtra1", "INS2") +"\" ";
    // section container
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dExtra2", "INS2") +"\" ";

    // MntFolder writes N here and other types the mapped third party id; the choice changes the
    // content of the slot, not the field count.
    if (transferType.equals("MntFolder"))
    {
        // advise UPC
        outputLine += "\"N\" ";
    }
    else
    {
        // third party id
        outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dThirdPartyID", "INS2") +"\" ";
    }
    // volume number
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dVolumeNumber", "INS2") +"\" ";
    // barcode
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dUniqueBarcode", "INS2") +"\" ";

    // write output line to file
    RecordsProcessingUtils.writeStreamLine(fos, outputLine, true);
}

/**
 * Builds one law folder transfer line from the LAW section of fieldMappings, using the shared
 * folder frame. Its type-specific fields carry two lawyers, matter number, letter, sub number and
 * description, file type, number of files and closing date. Here dType is written as the file
 * type, while the ins1 line reads the same column name under INS1 for its type field.
 */
private void writeIRMTTransferLawFolderLine(FileOutputStream fos, DataResultSet drset, DataResultSet fieldMappings,
                                            String irmtCustomerID,
                                            String transferType)
throws IOException, ServiceException, DataException
{
    // writes a law folder transfer record as a space separated line of quoted values

    String outputLine = "";

    // customer id
    outputLine = "\""+ irmtCustomerID +"\" ";

    // parent box number
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dSkpBoxNumber", "LAW") +"\" ";

    // customer box number
    outputLine += "\""+ getIrmtFolderCustBoxNumberFieldValue(drset, fieldMappings) +"\" ";

    // As in the other folder writers, only an exact MntFolder adds the folder key field after the
    // customer box number.
    if (transferType.equals("MntFolder"))
    {
        // folder key
        outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dSkpFolderNumber", "LAW") +"\" ";
    }
    // lawyer 1
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dLawyer1", "LAW") +"\" ";
    // lawyer 2
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dLawyer2", "LAW") +"\" ";
    // title
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc1", "LAW") +"\" ";
    // sub title
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc2", "LAW") +"\" ";
    // matter number
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dMatterNumber", "LAW") +"\" ";
    // matter letter
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dLetter", "LAW") +"\" ";
    // sub number
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dSubNumber", "LAW") +"\" ";
    // matter description
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dMatterDesc", "LAW") +"\" ";
    // file type
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dType", "LAW") +"\" ";
    // number of files
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dNumberOfFiles", "LAW") +"\" ";
    // destruction date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dDestructionDate", "LAW") +"\" ";
    // closing date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dClosingDate", "LAW") +"\" ";
    // house keeping
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dExtra1", "LAW") +"\" ";
    // section container
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dExtra2", "LAW") +"\" ";

    // Last branch in the line: N for MntFolder, the mapped third party id otherwise. Volume number
    // and barcode always close the line. In all four folder layouts the barcode field ends with a
    // trailing space, unlike the box line.
    if (transferType.equals("MntFolder"))
    {
        // advise UPC
        outputLine += "\"N\" ";
    }
    else
    {
        // third party id
        outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dThirdPartyID", "LAW") +"\" ";
    }
    // volume number
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dVolumeNumber", "LAW") +"\" ";
    // barcode
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dUniqueBarcode", "LAW") +"\" ";

    // write output line to file
    RecordsProcessingUtils.writeStreamLine(fos, outputLine, true);
}



  // ServiceHandler supplies m_service, m_binder and m_workspace from the running service. Every
  // method is private, and the class keeps no fields of its own between calls.

	/**
	 * Writes one space-separated line of double-quoted values from drset's current row, with every
	 * value followed by a space. A non-MntFolder line has 16 columns: customer ID, box, customer
	 * box, department, record code, from date, to date, two descriptions, destruction date, two
	 * extras, third-party ID, division, volume and barcode. A MntFolder line inserts the folder
	 * number as column 4, which gives 17.
	 */
	private void writeIRMTTransferAcctFolderLine(FileOutputStream fos, DataResultSet drset, DataResultSet fieldMappings, String irmtCustomerID, String transferType)
			throws IOException, ServiceException, DataException
	{
		String outputLine = "";
		outputLine = "\"" + irmtCustomerID + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dSkpBoxNumber", "ACCT") + "\" ";

		//Customer box number of the folder's box
		outputLine = outputLine + "\"" + this.getIrmtFolderCustBoxNumberFieldValue(drset, fieldMappings) + "\" ";
		
		// equals is called on transferType, so a null transfer type throws NullPointerException
		// here before anything is written.
		if (transferType.equals("MntFolder"))
    	{
			outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dSkpFolderNumber", "ACCT") + "\" ";
    	}
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dDeptID", "ACCT") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dRecordCode", "ACCT") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dFromDate", "ACCT") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dToDate", "ACCT") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc1", "ACCT") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc2", "ACCT") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dDestructionDate", "ACCT") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dExtra1", "ACCT") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dExtra2", "ACCT") + "\" ";

		//For folder maintenance transfers this attribute is 'N'
		if (transferType.equals("MntFolder"))
    	{
			outputLine = outputLine + "\"N\" ";
      	}
		else
    	{
			// Both branches add exactly one column, so the third-party position is the same for
			// every transfer type.
			outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dThirdPartyID", "ACCT") + "\" ";
    	}
  
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dDivisionID", "ACCT") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dVolumeNumber", "ACCT") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dUniqueBarcode", "ACCT") + "\" ";
		// The whole line is assembled in memory first, so an exception from any lookup above
		// leaves nothing written for this row.
		RecordsProcessingUtils.writeStreamLine(fos, outputLine, true);
	}

	/**
	 * Uses the same first three columns as the ACCT writer, but maps values under the "LOAN" tag
	 * and adds loan-specific columns, with no division column. That gives 15 columns, or 16 for
	 * MntFolder with the folder number at position 4.
	 */
	private void writeIRMTTransferLoanFolderLine(FileOutputStream fos, DataResultSet drset, DataResultSet fieldMappings, String irmtCustomerID, String transferType)
			throws IOException, ServiceException, DataException
	{
		String outputLine = "";
		outputLine = "\"" + irmtCustomerID + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dSkpBoxNumber", "LOAN") + "\" ";

		//Customer box number of the folder's box
		outputLine = outputLine + "\"" + this.getIrmtFolderCustBoxNumberFieldValue(drset, fieldMappings) + "\" ";
		
		if (transferType.equals("MntFolder"))
    	{
			outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dSkpFolderNumber", "LOAN") + "\" ";
     	}

		// The column order here (description, old loan number, second description) differs from
		// the ACCT layout, so the two writers cannot share a column list.
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc1", "LOAN") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dOldLoanNumber", "LOAN") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc2", "LOAN") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dCostCenter", "LOAN") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dFileType", "LOAN") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dAquisitionCode", "LOAN") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dDestructionDate", "LOAN") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dExtra1", "LOAN") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dExtra2", "LOAN") + "\" ";

	//For folder maintenance transfers this attribute is 'N'
		if (transferType.equals("MntFolder"))
    	{
      		outputLine = outputLine + "\"N\" ";
    	}
		else
    	{
    		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dThirdPartyID", "LOAN") + "\" ";
    	}

		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dVolumeNumber", "LOAN") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dUniqueBarcode", "LOAN") + "\" ";
		RecordsProcessingUtils.writeStreamLine(fos, outputLine, true);
	}

	/**
	 * Uses the same first three columns, mapped under the "MED" tag and followed by the person and
	 * date columns. That gives 14 columns, or 15 for MntFolder. There is neither a division column
	 * nor a cost-center column.
	 */
	private void writeIRMTTransferMedFolderLine(FileOutputStream fos, DataResultSet drset, DataResultSet fieldMappings, String irmtCustomerID, String transferType)
			throws IOException, ServiceException, DataException
	{
		String outputLine = "";
		outputLine = "\"" + irmtCustomerID + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dSkpBoxNumber", "MED") + "\" ";

		//Customer box number of the folder's box
		outputLine = outputLine + "\"" + this.getIrmtFolderCustBoxNumberFieldValue(drset, fieldMappings) + "\" ";
  
  	if (transferType.equals("MntFolder"))
    {
      outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dSkpFolderNumber", "MED") + "\" ";
    }
  
    outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc1", "MED") + "\" ";
    outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dBirthDate", "MED") + "\" ";
    outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc2", "MED") + "\" ";
    outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dFirstName", "MED") + "\" ";
    outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dDestructionDate", "MED") + "\" ";
    outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dEntryYear", "MED") + "\" ";
    outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dExtra1", "MED") + "\" ";
    outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dExtra2", "MED") + "\" ";

	//For folder maintenance transfers this attribute is 'N'
    if (transferType.equals("MntFolder"))
    {
    	outputLine = outputLine + "\"N\" ";
    }
    else
    {
    	outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dThirdPartyID", "MED") + "\" ";
    }
    outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dVolumeNumber", "MED") + "\" ";
    outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dUniqueBarcode", "MED") + "\" ";
    RecordsProcessingUtils.writeStreamLine(fos, outputLine, true);
	}
  
  /**
   * Writes at most four lines in a fixed order: new boxes, refile boxes, new folders, refile
   * folders. A zero or negative count writes nothing. Example: newBoxes=3, refileFolders=2 and the
   * rest 0 write ("1","1",3) and then ("2","3",2).
   */
  private void writeIrmtPickupRequestLine(FileOutputStream fos, int newBoxes, int newFolders, int refileBoxes, int refileFolders) throws IOException
  {
    if (newBoxes > 0) {
      writeIrmtPickupRequestLine(fos, "1", "1", newBoxes);
    }
    if (refileBoxes > 0) {
      writeIrmtPickupRequestLine(fos, "1", "2", refileBoxes);
    }
    if (newFolders > 0) {
      writeIrmtPickupRequestLine(fos, "2", "4", newFolders);
    }
    if (refileFolders > 0)
      writeIrmtPickupRequestLine(fos, "2", "3", refileFolders);
  }

  /**
   * Builds a comma-separated line of 19 quoted fields: "L", a YES/NO flag, eight empty fields, the
   * pickup type, one empty field, two count fields and five empty fields. Unlike the folder lines,
   * fields are joined by commas with no spaces.
   */
  private void writeIrmtPickupRequestLine(FileOutputStream fos, String itemsType, String pickupType, int totalItems)
    throws IOException
  {
    String outputLine = "";

    outputLine = outputLine + "\"L\",";

    // The four-count overload above passes only "1" or "2", so its lines always carry "YES".
    if ((itemsType.equals("1")) || (itemsType.equals("2")))
    {
      outputLine = outputLine + "\"YES\",";
    }
    else
    {
      outputLine = outputLine + "\"NO\",";
    }

    outputLine = outputLine + "\"\",";

    outputLine = outputLine + "\"\",";

    outputLine = outputLine + "\"\",";

    outputLine = outputLine + "\"\",";

    outputLine = outputLine + "\"\",";

    outputLine = outputLine + "\"\",";

    outputLine = outputLine + "\"\",";

    outputLine = outputLine + "\"\",";

    outputLine = outputLine + "\"" + pickupType + "\",";

    outputLine = outputLine + "\"\",";

    // The item count goes into the first count field and "0" into the second. Example: ("2","4",5)
    // yields "5","0". Any other items type swaps the two fields.
    if ((itemsType.equals("1")) || (itemsType.equals("2")))
    {
      outputLine = outputLine + "\"" + totalItems + "\",";
      outputLine = outputLine + "\"0\",";
    }
    else
    {
      outputLine = outputLine + "\"0\",";
      outputLine = outputLine + "\"" + totalItems + "\",";
    }

    outputLine = outputLine + "\"\",";

    outputLine = outputLine + "\"\",";

    outputLine = outputLine + "\"\",";

    outputLine = outputLine + "\"\",";

    // The last field has no trailing comma. The location helpers below return comma-terminated
    // fields instead, so their output can be joined in front of further fields.
    outputLine = outputLine + "\"\"";
    RecordsProcessingUtils.writeStreamLine(fos, outputLine, true);
  }
  
  /**
   * Picks a storage location ID from the binder, looks it up and returns ten comma-terminated
   * quoted fields: name, two address lines, an empty field, city, state, zip, contact location,
   * contact and phone. If the lookup finds no row it returns "".
   */
  private String getPickupRequestLocationInfo() throws DataException, ServiceException
  {
    Workspace ws = this.m_service.getWorkspace();
    String outputLine = "";

    String locationType = this.m_binder.getLocal("pickupRequestLocationType");
    String location = this.m_binder.getLocal("pickupRequestLocation");

    // isManual is optional in the binder and defaults to false when it is missing.
    boolean isManual = StringUtils.convertToBool(this.m_binder.getAllowMissing("isManual"), false);
    boolean isBarcode = false;
    if (isManual) {
      // In manual mode the stored location type is ignored. The ship-to code is used as an object
      // ID, or the barcode is used when the code is empty.
      locationType = "storage";
      location = this.m_binder.getLocal("dShipToCode");
      if ((location == null) || (location.length() == 0)) {
        // isBarcode sends the lookup below to getStorageInfoFromBarcode instead of getStorageInfo.
        location = this.m_binder.getLocal("dShipToCode_Barcode").toUpperCase();
        isBarcode = true;
      }
    }
    else if ((locationType == null) || (location == null))
    {
      // When the type or the location is missing, the location falls back to the ID "1".
      location = "1";
    }
    else if (locationType.equals("user"))
    {
      // The current user name is read before fillUserData replaces the user data, so that it can
      // be reloaded afterwards.
      String dUser = this.m_binder.getLocal("dUser");

      // Load the location user's data to read its location, then restore the current user
      this.m_service.fillUserData(location);
      location = this.m_binder.getAllowMissing("uPcmLocation");
      this.m_service.fillUserData(dUser);
      // A location user with no uPcmLocation also falls back to "1".
      if ((location == null) || (location.length() <= 0))
      {
        location = "1";
      }

    }

    // Only an empty value reaches this exception. That happens in manual mode with an empty
    // barcode, or when a non-user type arrives with an empty location, which the branches above
    // pass through unchanged.
    if ((location == null) || (location.length() == 0))
    {
      throw new ServiceException(LocaleResources.getString("csPickupRequestLocationMissing", null));
    }

    // This empty set is replaced in both branches below. It only gives rset a non-null starting
    // value.
    DataResultSet rset = new DataResultSet();
    if (isBarcode) {
      rset = PcmLocationUtils.getStorageInfoFromBarcode(location, ws);
    }
    else {
      // A separate binder carries dObjectID for the lookup, so m_binder is left unchanged.
      DataBinder tempBinder = new DataBinder();
      tempBinder.putLocal("dObjectID", location);
      rset = PcmLocationUtils.getStorageInfo(location, tempBinder, ws);
    }

    if (rset.isRowPresent())
    {
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dObjectName") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dAddress1") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dAddress2") + "\",";
      outputLine = outputLine + "\"\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dCity") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dState") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dZipCode") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dContactLocation") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dContact") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dPhone") + "\",";
    }

    return outputLine;
  }
  
  /**
   * Returns ten comma-terminated fields in the same layout as getPickupRequestLocationInfo. It
   * uses the storage record whose dObjectID equals the row's dShipToCode, but contact location and
   * contact always come from drset. If no record matches, it falls back to the row's own ship-to
   * columns.
   */
  private String getShipToLocationInfo(DataResultSet drset)
    throws DataException
  {
    Workspace ws = this.m_service.getWorkspace();

    String outputLine = "";

    String phone = "";
    String phoneOverride = "";
    String irmtShipToCode = "";
    boolean locationInfoSet = false;

    String shipToCode = ResultSetUtils.getValue(drset, "dShipToCode");
    if ((shipToCode != null) && (!shipToCode.equals(""))) {
      Properties queryProps = new Properties();
      PropParameters args = new PropParameters(queryProps);
      queryProps.put("dObjectID", shipToCode);
      // The row's ship-to code is the key of the Qstorage query.
      ResultSet rset = ws.createResultSet("Qstorage", args);
      if (rset.isRowPresent())
      {
        outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dObjectName") + "\",";
        outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dAddress1") + "\",";
        outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dAddress2") + "\",";
        outputLine = outputLine + "\"\",";
        outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dCity") + "\",";
        outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dState") + "\",";
        outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dZipCode") + "\",";
        outputLine = outputLine + "\"" + ResultSetUtils.getValue(drset, "dContactLocation") + "\",";
        outputLine = outputLine + "\"" + ResultSetUtils.getValue(drset, "dContact") + "\",";

        irmtShipToCode = ResultSetUtils.getValue(rset, "dIrmtShipToCode");
        phone = ResultSetUtils.getValue(rset, "dPhone");
        locationInfoSet = true;
      }
    }

    // This branch runs when the code is empty or no storage row matched. In that case phone stays
    // "", so only dShipToPhone can supply a phone value.
    if (!locationInfoSet)
    {
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(drset, "dShipToCode") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(drset, "dShipToAddress1") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(drset, "dShipToAddress2") + "\",";
      outputLine = outputLine + "\"\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(drset, "dShipToCity") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(drset, "dShipToState") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(drset, "dShipToZip") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(drset, "dShipToFloor") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(drset, "dShipToContact") + "\",";
    }
  
    // A non-empty dShipToPhone in the row overrides the storage phone. Otherwise the storage phone
    // is used, or "" when no storage row matched.
    phoneOverride = ResultSetUtils.getValue(drset, "dShipToPhone");
    if ((phoneOverride != null) && (!phoneOverride.equals("")))
      outputLine = outputLine + "\"" + phoneOverride + "\",";
    else {
      outputLine = outputLine + "\"" + phone + "\",";
    }

    // Replace the ship-to code in the current row with the IRMT ship-to code
    FieldInfo temp = new FieldInfo();
    // The current row's dShipToCode is replaced with the storage record's dIrmtShipToCode, or with
    // "" when nothing matched. Call this only once per row, because a second call would look up
    // the replaced code.
    drset.getFieldInfo("dShipToCode", temp);
    int index = temp.m_index;

    if (irmtShipToCode != null)
      drset.setCurrentValue(index, irmtShipToCode);
    else {
      drset.setCurrentValue(index, "");
    }

    return outputLine;
  }
  
  /**
   * Uses the mapped dCustBoxNumber value under the "Folder" tag as a dID for PhysicalQexternalItem
   * and returns that item's dDocName, or "" when the query returns no row. Unlike
   * getShipToLocationInfo, it queries through m_workspace.
   */
  private String getIrmtFolderCustBoxNumberFieldValue(DataResultSet drset, DataResultSet fieldMappings) throws DataException, ServiceException
  {
    String fieldValue = this.getIrmtMappedFieldValue(drset, fieldMappings, "dCustBoxNumber", "Folder");
    String custBoxNumber = "";

    Properties queryProps = new Properties();
    PropParameters args = new PropParameters(queryProps);
    queryProps.put("dID", fieldValue);
    ResultSet rset = this.m_workspace.createResultSet("PhysicalQexternalItem", args);
     
    if (!rset.isEmpty()) {
      custBoxNumber = ResultSetUtils.getValue(rset, "dDocName");
    }

    return custBoxNumber;
  }

  private String getIrmtFormattedRequestedByDate(DataResultSet drset, String fieldName)
  {
    Date requestedByDate = ResultSetUtils.getDateValue(drset, fieldName);
    // A new formatter is created on each call, so no SimpleDateFormat instance is shared between
    // requests.
    SimpleDateFormat frmt = new SimpleDateFormat("MM/dd/yyyy");
    String deliveryDate = "";

    if ((requestedByDate != null) && (!requestedByDate.equals(""))) {
      deliveryDate = frmt.format(requestedByDate);
    }
    else {
      // A missing date defaults to the current day, formatted in the same MM/dd/yyyy pattern.
      deliveryDate = frmt.format(new Date());
    }

    return deliveryDate;
  }

  /**
   * Returns the row's value for fieldName, with null turned into "", so callers can concatenate
   * the result without checks.
   */
  private String getIrmtResultSetValue(DataResultSet drset, String fieldName)
  {
    String value = ResultSetUtils.getValue(drset, fieldName);

    if (value == null) {
      value = "";
    }
    return value;
  }

  /**
   * Uses the row's xdIrmtDistrictID. When that is missing or empty, it falls back to
   * IRMTDefaultDistrictID from the binder's active data. When both are missing or empty it throws,
   * so a line is never built without a district.
   */
  private String getIrmtDistrictID(DataResultSet drset) throws ServiceException
  {
    String districtID = ResultSetUtils.getValue(drset, "xdIrmtDistrictID");

    if ((districtID == null) || (districtID.equals("")))
    {
      String defaultDestrictID = this.m_binder.getActiveAllowMissing("IRMTDefaultDistrictID");
      if ((defaultDestrictID == null) || (defaultDestrictID.equals("")))
      {
        String msg = LocaleUtils.encodeMessage("wwIrmtNoDefaultDistrict", null);
        throw new ServiceException(msg);
      }

      districtID = defaultDestrictID;
    }
    return districtID;
  }
  
  /**
   * Uses the general requestor when dUseGeneralIrmtRequestor is true and that value is non-empty.
   * In every other case it uses the row's dRequestor.
   */
  private String getIrmtRequestor(DataResultSet drset) throws ServiceException
  {
    String requestor = "";
    boolean useGeneralRequestor = StringUtils.convertToBool(getIrmtEnviromentValue("dUseGeneralIrmtRequestor"), false);
    if (useGeneralRequestor) {
        requestor = getIrmtEnviromentValue("dIrmtGeneralRequestor");
    }
    if ((requestor == null) || (requestor.length() == 0)) {
      requestor = ResultSetUtils.getValue(drset, "dRequestor");
    }

    // The requestor keeps at most five characters. Example: "abcdefg" becomes "abcde", and "abc"
    // is unchanged.
    if (requestor.length() > 5) {
      requestor = requestor.substring(0, 5);
    }

    return requestor;
  }


  public void saveIrmtConfig()
    throws ServiceException, DataException
  {
    String type = m_currentAction.getParamAt(0);

    String wizardFile = m_binder.getLocal("wizardFile");

    String irmtDistrictId = m_binder.getLocal("districtID");

    String tooltype = m_binder.getLocal("irmtType");

    DataBinder activeBinder = EvvoTiaHandler.loadPcmData("evvotia/OffSite/", "irmt", false);

    DataResultSet irmtDistrictRes = (DataResultSet)activeBinder.getResultSet("IrmtDistricts");

    FieldInfo fi = new FieldInfo();
    irmtDistrictRes.getFieldInfo("dDistrictID", fi);
    Vector row = irmtDistrictRes.findRow(fi.m_index, irmtDistrictId);

    if (row == null) {
      throw new ServiceException(LocaleResources.getString("csPcmDistrictIDNotExist", null, irmtDistrictId));
    }

    boolean updateOK = false;
    if (type.equals("metadata"))
    {
      String irmtMapping = getSavedIrmtMappingString(wizardFile, tooltype);

      irmtDistrictRes.getFieldInfo("irmt" + tooltype + "Mapping", fi);
      String oldMappingValue = (String)row.elementAt(fi.m_index);
      if (!oldMappingValue.equals(irmtMapping)) {
        row.setElementAt(irmtMapping, fi.m_index);
        updateOK = true;
      }
    }

    if (updateOK)
    {
      EvvoTiaHandler.savePcmData(activeBinder, "evvotia/OffSite/", "irmt", false);
      SharedObjects.putTable("IrmtDistricts", irmtDistrictRes);
    }
  }

  public void saveIrmtEnvironmentConfig()
    throws ServiceException, DataException
  {
    String activePath = PcmCommonHandler.getPcmIrmtDir();
    String targetName = "irmt";

    DataResultSet metaRes = SharedObjects.getTable("IrmtAdminConfigMetaDefinition");
    ResultSet metaRes2 = SharedObjects.getTable("IrmtAdminMetaConfigMetaDefinition");
    metaRes.merge("dName", metaRes2, false);

    DataResultSet drset = getSavedIrmtValues("IrmtEnvironment", metaRes);

    DataBinder activeBinder = EvvoTiaHandler.loadPcmData(activePath, targetName, true);

    activeBinder.addResultSet("IrmtEnvironment", drset);

    EvvoTiaHandler.savePcmData(activeBinder, activePath, targetName, true);

    writeIrmtEnvValuesToSharedObjs(drset);
  }

  public static void writeIrmtEnvValuesToSharedObjs(DataResultSet irmtEnvironment)
  {
    if ((irmtEnvironment == null) || (irmtEnvironment.getNumRows() <= 0)) {
      return;
    }
    irmtEnvironment.first();
    String dCustBoxNumberField = irmtEnvironment.getStringValueByName("dCustBoxNumber");

    if ((null != dCustBoxNumberField) && (dCustBoxNumberField.length() > 0)) {
      SharedObjects.putEnvironmentValue("IrmtEnvironment_dCustBoxNumber_field", dCustBoxNumberField);
    }

    String dAutoSetTransferNew = irmtEnvironment.getStringValueByName("dAutoSetTransferNew");
    SharedObjects.putEnvironmentValue("AutoSetTransferNew", dAutoSetTransferNew);

    String dAutoSetPendingReturn = irmtEnvironment.getStringValueByName("dAutoSetPendingReturn");
    SharedObjects.putEnvironmentValue("AutoSetPendingReturn", dAutoSetPendingReturn);

    String dEnableIrmtWorkflow = irmtEnvironment.getStringValueByName("dEnableIrmtWorkflow");
    SharedObjects.putEnvironmentValue("EnableIrmtWorkflow", dEnableIrmtWorkflow);
  }

  public void saveIrmtMetadataConfig()
    throws ServiceException, DataException
  {
    String pcmWizardSubdir = PcmCommonHandler.getPcmWizardDir();

    String filename = m_binder.getLocal("wizardFile");
    checkWizardFileName(filename);

    String irmtMapping = m_binder.getLocal("irmtMapping");

    String irmtType = m_binder.getLocal("irmtType");

    DataResultSet drset = getIrmtMappingResultSet(irmtMapping, irmtType);

    ResultSetUtils.sortResultSet(drset, new String[] { "attributeID" });

    DataBinder activeBinder = EvvoTiaHandler.loadPcmData(pcmWizardSubdir, filename, true);

    activeBinder.addResultSet("irmt" + irmtType + "Mapping", drset);

    EvvoTiaHandler.savePcmData(activeBinder, pcmWizardSubdir, filename, true);
  }

  private MutableResultSet loadSavedIrmtResultSet(String wizardFile, String tooltype)
    throws ServiceException, DataException
  {
    String pcmWizardSubdir = PcmCommonHandler.getPcmWizardDir();
    checkWizardFileName(wizardFile);

    DataBinder activeBinder = EvvoTiaHandler.loadPcmData(pcmWizardSubdir, wizardFile, true);

    MutableResultSet mrset = null;
    if (tooltype.equals("environment"))
    {
      mrset = (MutableResultSet)activeBinder.getResultSet("IrmtEnvironment");
    }
    else
      mrset = (MutableResultSet)activeBinder.getResultSet("irmt" + tooltype + "Mapping");

    if (mrset == null)
    {
      mrset = new DataResultSet();
    }

    return mrset;
  }

  private static void checkWizardFileName(String name)
    throws ServiceException
  {
    if (name == null)
    {
      return;
    }
    if ((name.indexOf('/') >= 0) || (name.indexOf('\\') >= 0) || (name.indexOf('\u0000') >= 0)
      || (name.equals(".")) || (name.equals("..")))
    {
      throw new ServiceException("Invalid wizard file name: " + name);
    }
  }

  public void loadSavedIrmtDataIntoWizardFile()
    throws Exception, ServiceException
  {
    String activeNum = m_binder.getLocal("position");
    if (!activeNum.equals("0"))
    {
      return;
    }

    String irmtDistrictId = m_binder.getLocal("districtID");

    DataBinder activeBinder = EvvoTiaHandler.loadPcmData("evvotia/OffSite/", "irmt", false);

    DataResultSet irmtDistrictsRes = (DataResultSet)activeBinder.getResultSet("IrmtDistricts");

    if (irmtDistrictsRes == null)
    {
      irmtDistrictsRes = SharedObjects.getTable("IrmtDistricts");
      activeBinder.addResultSet("IrmtDistricts", irmtDistrictsRes);
      EvvoTiaHandler.savePcmData(activeBinder, "evvotia/OffSite/", "irmt", false);
    }

    FieldInfo fi = new FieldInfo();
    irmtDistrictsRes.getFieldInfo("dDistrictID", fi);

    Vector row = irmtDistrictsRes.findRow(fi.m_index, irmtDistrictId);
    if (row != null)
    {
      String savedType = m_binder.getLocal("irmtType");
      if (savedType == null)
      {
        savedType = "";
      }

      String irmtMapping = irmtDistrictsRes.getStringValueByName("irmtBOXMapping");
      m_binder.putLocal("irmtMapping", irmtMapping);
      m_binder.putLocal("irmtType", "BOX");
      saveIrmtMetadataConfig();

      DataResultSet irmtFileTypesRes = SharedObjects.getTable("IrmtFileTypes");

      irmtFileTypesRes.first();
      while (irmtFileTypesRes.isRowPresent())
      {
        String irmtType = ResultSetUtils.getValue(irmtFileTypesRes, "dFileTypeID");
        irmtMapping = irmtDistrictsRes.getStringValueByName("irmt" + irmtType + "Mapping");
        m_binder.putLocal("irmtMapping", irmtMapping);
        m_binder.putLocal("irmtType", irmtType);
        saveIrmtMetadataConfig();
        irmtFileTypesRes.next();
      }

      m_binder.putLocal("irmtType", savedType);
    }
  }

  public void loadSavedIrmtEnvironment()
    throws ServiceException, DataException
  {
    String resultsetName = m_currentAction.getParamAt(0);
    loadSavedIrmtEnvironmentEx(resultsetName);
  }

  public void loadSavedIrmtEnvironmentEx(String resultsetName)
    throws ServiceException, DataException
  {
    DataBinder activeBinder = EvvoTiaHandler.loadPcmData("evvotia/OffSite/", "irmt", false);

    DataResultSet rset = (DataResultSet)activeBinder.getResultSet(resultsetName);

    if (rset == null)
    {
      rset = new DataResultSet();
    }

    int valueIndex = rset.getFieldInfoIndex("dIrmtFtpPd");

    if (valueIndex >= 0)
    {
      String ftpPd = ResultSetUtils.getValue(rset, "dIrmtFtpPd");

      RmaEncryption rcrypt = new RmaEncryption();
      rcrypt.init(ftpPd);
      ftpPd = rcrypt.decrypt();

      rset.setCurrentValue(valueIndex, ftpPd);
    }

    m_binder.addResultSet(resultsetName, rset);
  }

  public void loadSavedIrmtMetadataConfig()
    throws ServiceException, DataException
  {
    String wizardFile = m_binder.getLocal("wizardFile");

    String irmtType = m_binder.get("irmtType");

    String irmtResultSet = "Irmt" + irmtType + "Attributes";

    MutableResultSet irmtttrmRes = new DataResultSet();

    if (irmtType.equals("BOX"))
    {
      DataResultSet irmattrRes = SharedObjects.getTable(irmtResultSet);

      irmtttrmRes.copy(irmattrRes);
    }
    else
    {
      DataResultSet irmaattrRes = SharedObjects.getTable("IrmtFolderAttributes");

      irmtttrmRes.copy(irmaattrRes);
      MutableResultSet irmattrRes = SharedObjects.getTable(irmtResultSet);
      irmtttrmRes.merge("dName", irmattrRes, false);
    }

    MutableResultSet savedMapping = loadSavedIrmtResultSet(wizardFile, irmtType);

    if ((savedMapping != null) && (!savedMapping.isEmpty()))
    {
      int attributeIndex = savedMapping.getFieldInfoIndex("attributeID");

      int defaultIndex = irmtttrmRes.getFieldInfoIndex("dDefaultValue");

      irmtttrmRes.first();
      String dName = null;
      String attributeID = null;
      String field = null;

      while (irmtttrmRes.isRowPresent())
      {
        dName = irmtttrmRes.getStringValueByName("dName");

        Vector row = savedMapping.findRow(attributeIndex, dName);

        if (row != null)
        {
          attributeID = savedMapping.getStringValueByName("attributeID");
          field = savedMapping.getStringValueByName("field");
          m_binder.putLocal(attributeID, field);
        }
        else {
          m_binder.putLocal(dName, "");
          irmtttrmRes.setCurrentValue(defaultIndex, "");
        }
        irmtttrmRes.next();
      }
    }
    m_binder.addResultSet("IRMTMapping", irmtttrmRes);
  }

  public DataResultSet getSavedIrmtValues(String strResultSet, DataResultSet metaRset)
    throws DataException, ServiceException
  {
    DataResultSet rset = new DataResultSet();

    if ((metaRset != null) && (metaRset.first()))
    {
      int count = metaRset.getNumRows();
      String[] fields = new String[count];
      Vector fieldValues = new Vector();
      String fieldName = null; String fieldtype = null; String value = null;
      for (int i = 0; i < count; ++i)
      {
        fieldName = (String)metaRset.getCurrentRowProps().get("dName");
        fieldtype = (String)metaRset.getCurrentRowProps().get("dType");
        if ((fieldName != null) && (!fieldName.equals("")))
        {
          fields[i] = fieldName;

          value = m_binder.getActiveAllowMissing(fieldName);
          if (value != null)
          {
            if ((fieldtype != null) && (fieldtype.trim().equalsIgnoreCase("date")))
            {
              Date tempDate = null;
              tempDate = LocaleResources.parseDate(value, m_service);
              value = LocaleUtils.formatODBC(tempDate);
              fieldValues.addElement(value);
            } else if ((fieldtype != null) && (fieldtype.trim().equalsIgnoreCase("checkbox")))
            {
              if (StringUtils.convertToBool(value, false))
              {
                value = "1";
              }
              else
              {
                value = "0";
              }

              fieldValues.addElement(value);
            }
            else
            {
              fieldValues.addElement(value);
            }
          }
          else
          {
            fieldValues.addElement("");
          }
        }
        metaRset.next();
      }
      rset = new DataResultSet(fields);
      rset.addRow(fieldValues);
    }
    return rset;
  }

  // Serializes the saved mapping as "attributeID,field##" pairs.
  private String getSavedIrmtMappingString(String wizardFile, String tooltype)
    throws ServiceException, DataException
  {
    MutableResultSet savedMapping = loadSavedIrmtResultSet(wizardFile, tooltype);
    String irmtMapping = "";
    for (savedMapping.first(); savedMapping.isRowPresent(); savedMapping.next())
    {
      irmtMapping = irmtMapping + savedMapping.getStringValueByName("attributeID") + ",";

      irmtMapping = irmtMapping + savedMapping.getStringValueByName("field") + "##";
    }

    return irmtMapping;
  }

  private DataResultSet getIrmtDistrictMappingValues(String irmtDistrictId, String tooltype)
    throws DataException, ServiceException
  {
    DataResultSet fieldMappings = new DataResultSet();

    DataBinder activeBinder = EvvoTiaHandler.loadPcmData("evvotia/OffSite/", "irmt", false);

    DataResultSet irmtDistrictRes = (DataResultSet)activeBinder.getResultSet("IrmtDistricts");

    if (irmtDistrictRes == null)
    {
      irmtDistrictRes = SharedObjects.getTable("IrmtDistricts");
    }

    FieldInfo fi = new FieldInfo();
    irmtDistrictRes.getFieldInfo("dDistrictID", fi);

    Vector row = irmtDistrictRes.findRow(fi.m_index, irmtDistrictId);
    if (row != null)
    {
      String irmtMapping = irmtDistrictRes.getStringValueByName("irmt" + tooltype + "Mapping");

      fieldMappings = getIrmtMappingResultSet(irmtMapping, tooltype);
    }
    return fieldMappings;
  }

  private DataResultSet getIrmtMappingResultSet(String irmtMapping, String irmtType)
    throws DataException, ServiceException
  {
    DataResultSet drset = new DataResultSet(new String[] { "attributeID", "field", "type", "length" });

    if (irmtMapping.length() > 0)
    {
      String[] mapping2 = irmtMapping.split("##");

      for (int i = 0; i < mapping2.length; ++i)
      {
        String[] values = mapping2[i].split(",");
        Vector row = new Vector();

        row.add(values[0]);
        row.add(values[1]);

        MutableResultSet irmtattrRM = SharedObjects.getTable("Irmt" + irmtType + "Attributes");
        if (!irmtType.equals("BOX"))
        {
          MutableResultSet irmaattrRM = SharedObjects.getTable("IrmtFolderAttributes");
          irmtattrRM.merge("dName", irmaattrRM, false);
        }

        FieldInfo fi = new FieldInfo();
        irmtattrRM.getFieldInfo("dName", fi);
        Vector rowIrmt = irmtattrRM.findRow(fi.m_index, values[0]);
        String value;
        if (rowIrmt != null)
        {
          irmtattrRM.getFieldInfo("dIrmtType", fi);
          value = (String)rowIrmt.elementAt(fi.m_index);
          row.add(value);

          irmtattrRM.getFieldInfo("dIrmtLength", fi);
          value = (String)rowIrmt.elementAt(fi.m_index);
          row.add(value);

          drset.addRow(row);
        }
      }
    }
    return drset;
  }

  private String getIrmtMappedFieldValue(DataResultSet drset, DataResultSet fieldMappings, String irmtFieldName, String objectType)
    throws ServiceException
  {
    String urmFieldName;
    String fieldType;
    String value = "";

    if (irmtFieldName.equals("dCustBoxNumber"))
    {
      if (!objectType.equalsIgnoreCase("box"))
      {
        FieldInfo fi = new FieldInfo();
        fieldMappings.getFieldInfo("attributeID", fi);
        Vector row = fieldMappings.findRow(fi.m_index, irmtFieldName);
        if (row != null)
        {
          urmFieldName = fieldMappings.getStringValueByName("field");
          value = ResultSetUtils.getValue(drset, urmFieldName);
        }
      }
      else
      {
        urmFieldName = getIrmtEnviromentValue("dCustBoxNumber");

        value = ResultSetUtils.getValue(drset, urmFieldName);

        if (value.length() > 11)
        {
          value = value.substring(0, 11);
        }
      }
    }
    else if ((irmtFieldName.equals("dSkpBoxNumber")) || (irmtFieldName.equals("dSkpFolderNumber")))
    {
      value = ResultSetUtils.getValue(drset, "xdIrmtSkpNumber");

      // Non-box numbers carry the folder part in their last five characters.
      if ((!objectType.equalsIgnoreCase("box")) && (value != null) && (value.length() > 0))
      {
        if (irmtFieldName.equals("dSkpBoxNumber"))
        {
          value = value.substring(0, value.length() - 5);
        }
        else
        {
          value = value.substring(value.length() - 5);
        }
      }
    }
    else
    {
      FieldInfo fi = new FieldInfo();
      fieldMappings.getFieldInfo("attributeID", fi);
      Vector row = fieldMappings.findRow(fi.m_index, irmtFieldName);
      if (row != null)
      {
        urmFieldName = fieldMappings.getStringValueByName("field");
        fieldType = fieldMappings.getStringValueByName("type");
        String fieldLength = fieldMappings.getStringValueByName("length");

        FieldInfo fiRM = new FieldInfo();
        drset.getFieldInfo(urmFieldName, fiRM);
        int rmFieldType = fiRM.m_type;
        if (rmFieldType == 5)
        {
          Date dateValue = ResultSetUtils.getDateValue(drset, urmFieldName);
          if (dateValue == null)
          {
            value = "";
          }
          else {
            value = LocaleResources.localizeDate(dateValue, m_service);
          }
        }
        else
        {
          value = ResultSetUtils.getValue(drset, urmFieldName);
          if (value == null)
          {
            value = "";
          }
        }

        if (fieldType.equals("Number"))
        {
          value = Long.toString(NumberUtils.parseLong(value, 0L));
        }
        else if (fieldType.equals("Date"))
        {
          try {
            Date dateValue = LocaleResources.parseDate(value, m_service);
            if (dateValue == null)
            {
              value = "";
            }
            else
            {
              SimpleDateFormat frmt = new SimpleDateFormat("MMddyyyy");
              value = frmt.format(dateValue);
            }
          }
          catch (ServiceException e)
          {
            value = "";
          }
        }
        else if (value.length() > Integer.parseInt(fieldLength))
        {
          value = value.substring(0, Integer.parseInt(fieldLength));
        }
      }
    }

    return value;
  }

  private String getIrmtServiceLastProcessedDate(String transferType)
    throws ServiceException
  {
    DataBinder activeBinder = EvvoTiaHandler.loadPcmData("evvotia/OffSite/", "irmt", false);

    DataResultSet irmtRS = (DataResultSet)activeBinder.getResultSet("IrmtBatchServices");

    String lastProcessedDate = "";

    FieldInfo fi = new FieldInfo();
    irmtRS.getFieldInfo("dService", fi);
    Vector row = irmtRS.findRow(fi.m_index, transferType);
    if (row != null)
    {
      irmtRS.getFieldInfo("dLastProcessedDate", fi);
      lastProcessedDate = (String)row.elementAt(fi.m_index);
    }
    return lastProcessedDate;
  }

  public static String getIrmtEnviromentValue(String fieldName)
    throws ServiceException
  {
    DataBinder activeBinder = EvvoTiaHandler.loadPcmData("evvotia/OffSite/", "irmt", false);

    DataResultSet drset = (DataResultSet)activeBinder.getResultSet("IrmtEnvironment");

    String value = "";
    if ((drset != null) && (drset.isRowPresent()))
    {
      value = ResultSetUtils.getValue(drset, fieldName);
    }
    return value;
  }

  private void updateIrmtLastProcessedDate(String transferType, String processedDate)
    throws ServiceException
  {
    DataBinder activeBinder = EvvoTiaHandler.loadPcmData("evvotia/OffSite/", "irmt", false);

    DataResultSet irmtRS = (DataResultSet)activeBinder.getResultSet("IrmtBatchServices");

    FieldInfo fi = new FieldInfo();
    irmtRS.getFieldInfo("dService", fi);
    Vector row = irmtRS.findRow(fi.m_index, transferType);
    if (row != null)
    {
      irmtRS.getFieldInfo("dLastProcessedDate", fi);
      row.setElementAt(processedDate, fi.m_index);
      EvvoTiaHandler.savePcmData(activeBinder, "evvotia/OffSite/", "irmt", false);
    }
  }



	public void uploadIrmtFiles() throws java.net.SocketException, java.io.IOException, ServiceException, DataException, Exception
	{
		String irmtDataDir = PcmCommonHandler.getPcmIrmtDir();
		FileUtils.checkOrCreateSubDirectory(irmtDataDir, "toplus/");
		// Get IRMT FTP Settings
		loadSavedIrmtEnvironmentEx("IrmtEnvironment");
		ResultSet ftprset = m_binder.getResultSet("IrmtEnvironment");
		String protocol = ResultSetUtils.getValue(ftprset, "dIrmtFtpProtocol");
		m_binder.removeResultSet("IrmtEnvironment");
		if (protocol.toLowerCase().equals("sftp"))
		{
			uploadIrmtFilesSecure(irmtDataDir);
		}
		else
		{
			uploadIrmtFilesStd(irmtDataDir);
		}
	}

	public void uploadIrmtFilesStd(String irmtDataDir) throws java.net.SocketException, java.io.IOException, ServiceException, DataException, Exception
	{
		FTPClient ftp = new FTPClient();
		try
		{
			connectAndLoginToIrmtFtpServer(ftp);
			ftp.addProtocolCommandListener(new FtpCommandListener());
			ftp.enterLocalPassiveMode();
			Report.trace("urm.ftp", "Working Directory - " + ftp.printWorkingDirectory(), null);

			String irmtUploadDir = SharedObjects.getEnvironmentValue("IrmtFtpUploadDir");
			if (irmtUploadDir == null)
			{
				irmtUploadDir = "toplus";
			}
			// Change to the upload directory.
			boolean response = ftp.changeWorkingDirectory(irmtUploadDir);
			if (!response)
			{
				Report.trace("urm.ftp", "Change Direcotry error - " + ftp.getReplyString(), null);
				String msg = LocaleUtils.encodeMessage("wwIrmtFTPCannotChangeDir", null, irmtUploadDir);
				throw new ServiceException(msg);
			}
			Report.trace("urm.ftp", "Working Directory Chagned - " + ftp.printWorkingDirectory(), null);
			// Get a list of all the files in the directory
			File file = new File(irmtDataDir + "toplus");
			File[] files = file.listFiles();
			// Loop thru each file uploading and then renaming it.
			for (int i = 0; i < files.length; i++)
			{
				RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder, "globalIrmtLockKey", "globalIrmtLockTask", "globalIrmtLockSegment");
				RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
				String path = irmtDataDir + "toplus" + "/";
				String fileName = files[i].getName();
				if (fileName.indexOf(".sent") == -1 && fileName.indexOf(".pickup") == -1)
				{
					if (checkFileIsNotEmpty(path + fileName)) // Only process files > 0 length. 0 length files are invalid.
					{
						boolean results = uploadFtpFile(path + fileName, fileName, ftp);
						Report.trace("urm.ftp", "File - " + fileName + " uploaded.", null);
						if (results)
						{
							// Files with a ".wip" suffix are renamed on the server to drop it.
							if (fileName.indexOf(".wip") > 0)
							{

								ftp.rename(fileName, fileName.substring(0, fileName.length() - 4));
								Report.trace("urm.ftp", "File - " + fileName + " renamed.", null);
							}

							// Marks the uploaded file as being ".sent" so we
							// can keep a history locally.
							FileUtils.renameFile(path + fileName, path + fileName + ".sent");
						}
					}
				}
			}
			ftp.logout();
		}
		catch (FTPConnectionClosedException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (ftp.isConnected())
			{
				try
				{
					ftp.disconnect();
					Report.trace("urm.ftp", "FTP Connection disconnected.", null);
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}

	/**
	 * Downloads any IRMT files from the FTP server to the local IRMT data
	 * directory.
	 */
	public void downloadIrmtFiles() throws java.net.SocketException, java.io.IOException, ServiceException, DataException, Exception
	{
		String irmtDataDir = PcmCommonHandler.getPcmIrmtDir();
		// Check or create the directory (just in case).
		FileUtils.checkOrCreateSubDirectory(irmtDataDir, "fromplus/");
		// Get IRMT FTP Settings
		loadSavedIrmtEnvironmentEx("IrmtEnvironment");
		ResultSet ftprset = m_binder.getResultSet("IrmtEnvironment");
		String protocol = ResultSetUtils.getValue(ftprset, "dIrmtFtpProtocol");
		m_binder.removeResultSet("IrmtEnvironment");
		if (protocol.toLowerCase().equals("sftp"))
		{
			downloadIrmtFilesSecure(irmtDataDir);
		}
		else
		{
			downloadIrmtFilesStd(irmtDataDir);
		}
	}

	public void downloadIrmtFilesStd(String irmtDataDir) throws java.net.SocketException, java.io.IOException, ServiceException, DataException, Exception
	{
		FTPClient ftp = new FTPClient();
		try
		{
			connectAndLoginToIrmtFtpServer(ftp);
			ftp.addProtocolCommandListener(new FtpCommandListener());
			ftp.enterLocalPassiveMode();
			Report.trace("urm.ftp", "Working Directory - " + ftp.printWorkingDirectory(), null);

			String irmtDownloadDir = SharedObjects.getEnvironmentValue("IrmtFtpDownloadDir");
			if (irmtDownloadDir == null)
			{
				irmtDownloadDir = "fromplus";
			}

			// Change to the download directory.
			boolean response = ftp.changeWorkingDirectory(irmtDownloadDir);
			if (!response)
			{
				Report.trace("urm.ftp", "Change Direcotry error - " + ftp.getReplyString(), null);
				String msg = LocaleUtils.encodeMessage("wwIrmtFTPCannotChangeDir", null, "fromplus");
				throw new ServiceException(msg);
			}
			Report.trace("urm.ftp", "Working Directory Chagned - " + ftp.printWorkingDirectory(), null);

			FTPFile[] files = ftp.listFiles(ftp.printWorkingDirectory());
			for (int i = 0; i < files.length; i++)
			{
				RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder, "globalIrmtLockKey", "globalIrmtLockTask", "globalIrmtLockSegment");
				RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
				String fileName = files[i].getName();
				boolean results = downloadFtpFile(fileName, irmtDataDir + "fromplus" + "/" + fileName, ftp);
				if (results)
				{
					ftp.deleteFile(fileName);
					Report.trace("urm.ftp", "File: " + fileName + " deleted.", null);
				}
			}
			ftp.logout();
		}
		catch (FTPConnectionClosedException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (ftp.isConnected())
			{
				try
				{
					ftp.disconnect();
					Report.trace("urm.ftp", "FTP Connection disconnected.", null);
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}

	/**
	 * This method holds the logic for connecting and logging into the FTP
	 * server.
	 *
	 * @param ftp
	 *            A reference to the FTPClient.
	 * @return True if the login succeeded.
	 * @throws IOException
	 * @throws UnknownHostException
	 * @throws FTPConnectionClosedException
	 * @throws ServiceException
	 * @throws DataException
	 */
	private boolean connectAndLoginToIrmtFtpServer(FTPClient ftp) throws IOException, UnknownHostException, FTPConnectionClosedException, ServiceException, DataException
	{
		boolean success = false;
		// Get the IRMT Fields
		loadSavedIrmtEnvironmentEx("IrmtEnvironment");
		ResultSet ftprset = m_binder.getResultSet("IrmtEnvironment");
		String host = ResultSetUtils.getValue(ftprset, "dIrmtFtpAddress");
		String userName = ResultSetUtils.getValue(ftprset, "dIrmtFtpUser");
		String strPd = ResultSetUtils.getValue(ftprset, "dIrmtFtpPd");
		success = connectAndLoginToIrmtFtpServer(ftp, host, userName, strPd);
		return success;
	}

	private boolean connectAndLoginToIrmtFtpServer(FTPClient ftp, String host, String userName, String strPd) throws IOException, UnknownHostException,
			FTPConnectionClosedException, ServiceException, DataException
	{
		boolean success = false;
		ftp.connect(host);
		int reply = ftp.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply))
		{
			ftp.disconnect();
			String msg = LocaleResources.getString("wwIrmtFTPConnectionRefused", m_service);
			throw new ServiceException(msg);
		}
		Report.trace("urm.ftp", "Connected to " + host + ".", null);
		Report.trace("urm.ftp", ftp.getReplyString(), null);

		// And finally, try to login.
		success = ftp.login(userName, strPd);
		Report.trace("urm.ftp", "Logged in to " + host + ".", null);
		strPd = "0000000"; // Overwrite the local password value.
		return success;
	}

	/**
	 * The purpose of this (modified) service action is to take the IRMT values
	 * populated in the m_binder and save them to the SharedObjects within the
	 * container (so there is only 1). In some instances the values need to come
	 * from the binder, while in others from the SharedObjects structures. This
	 * is mostly due to the fact if the user had set up the fields on a previous
	 * visit, those values will only be in the SharedObjects already. If they
	 * are only viewing that page during their session then they will already be
	 * in the binder. 3rd Param is a special param for IRMT only. If this service
	 * action is called with the third parameter of
	 * 'removeIrmtMetadataNotMappable then the all fields listed in the
	 * environment config. entry 'IrmtMetaDataFieldsNotToMap' will not be loaded
	 * into the share object structures.
	 */
	public void saveToSharedObjectsFromBinderIrmt() throws ServiceException, DataException
	{
		int size = m_currentAction.getNumParams();
		if (size < 2)
		{
			String msg = "saveToSharedObjectsFromBinder() requires at least the name of a result set and the name it should use to save it as";
			throw new ServiceException(msg);
		}
		String currentName = m_currentAction.getParamAt(0);
		String newName = m_currentAction.getParamAt(1);
		String param3 = null;
		if (m_currentAction.getNumParams() > 2)
		{
			param3 = m_currentAction.getParamAt(2);
		}
		DataResultSet shareddrset = new DataResultSet();
		shareddrset = (DataResultSet) m_binder.getResultSet(currentName); // This is the equivalent of the Result returned from GetSavedIrmtValues
		DataResultSet drset = new DataResultSet();
		// Only do this if we see the 3rd param and the 3rd param is "removeIrmtMetadataNotMappable
		drset.copy(shareddrset);
		if (param3 != null)
		{
			if (param3.equals("removeIrmtMetadataNotMappable"))
			{
				String fieldsListStr = SharedObjects.getEnvironmentValue("IrmtMetaDataFieldsNotToMap");
				String[] fieldsList = fieldsListStr.split(",");
				int columnIndex = drset.getFieldInfoIndex("dName");
				// Get each field name to delete.
				for (int i = 0; i < fieldsList.length; i++)
				{
					if (drset.findRow(columnIndex, fieldsList[i]) != null)
					{
						drset.deleteCurrentRow();
					}
					drset.first();
				}
			}
		}

		if (drset != null)
		{
			SharedObjects.putTable(newName, drset);
		}
		else
		{
			// drset is null, but an empty result table is better than no table at all
			SharedObjects.putTable(newName, new DataResultSet());
		}
	}

	// *****************************************************************************
	/**
	 * Downloads the serverFile file on the ftp server to the local path
	 * localFile.
	 *
	 * @param serverFile
	 *            The name of the file on the ftp server.
	 * @param localFile
	 *            What you want the file to be called on the local machine.
	 * @return Whether the file was downloaded successfully.
	 * @throws FTPConnectionClosedException
	 *             Thrown if the ftp server closes the connection.
	 */
	private boolean downloadFtpFile(String serverFile, String localFile, FTPClient ftp) throws IOException, FTPConnectionClosedException
	{

		FileOutputStream out = new FileOutputStream(localFile);

		boolean result = ftp.retrieveFile(serverFile, out);

		out.close();
		return result;
	}

	// *****************************************************************************
	/**
	 * Uploads the localFile file to the current working directory on the ftp
	 * server.
	 *
	 * @param localFile
	 *            The name of the local file to be uploaded.
	 * @param serverFile
	 *            What to call the file on the server.
	 * @param ftp
	 *            The FTPClient to use.
	 * @return Whether the file was uploaded successfully.
	 * @throws IOException
	 * @throws FTPConnectionClosedException
	 * @throws Exception
	 */
	private boolean uploadFtpFile(String localFile, String serverFile, FTPClient ftp) throws IOException, FTPConnectionClosedException, Exception
	{

		try
		{
			FileInputStream in = new FileInputStream(localFile);
			try
			{
				return ftp.storeFile(serverFile, in);
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	// Functions to manage IRMT processed files interface

	public void loadIrmtProcessedUploadedFiles() throws ServiceException, DataException
	{
		String fileDir = PcmCommonHandler.getPcmIrmtDir() + "toplus" + "/";
		String[] fileList = FileUtils.getMatchingFileNames(fileDir, "*.sent");
		DataResultSet drset = new DataResultSet(new String[] { "fileName" });
		if (fileList != null)
		{
			for (int i = 0; i < fileList.length; i++)
			{
				String imageFile = fileList[i];
				Vector listRow = new Vector();
				listRow.addElement(imageFile);
				drset.addRow(listRow);
			}
		}
		m_binder.addResultSet("IRMT_UPLOADED_FILES", drset);
	}

	public void resendIrmtUploadedFile() throws DataException, ServiceException
	{
		String fileName = m_binder.get("fileName");
		String fileDir = PcmCommonHandler.getPcmIrmtDir() + "toplus" + "/";
		if (isFileInDirectory(fileDir, fileName) && FileUtils.checkFile(fileDir + fileName, true, true) == 0)
		{
			if (fileName.indexOf(".sent") == (fileName.length() - 5))
			{
				String newFileName = fileName.substring(0, fileName.length() - 5);
				FileUtils.renameFile(fileDir + fileName, fileDir + newFileName);
			}
		}
	}

	public void deleteIrmtUploadedFile() throws DataException, ServiceException
	{
		String fileName = m_binder.get("fileName");
		String fileDir = PcmCommonHandler.getPcmIrmtDir() + "toplus" + "/";
		if (isFileInDirectory(fileDir, fileName) && FileUtils.checkFile(fileDir + fileName, true, true) == 0)
		{
			FileUtils.deleteFile(fileDir + fileName);
		}
	}

	private boolean isFileInDirectory(String dir, String fileName)
	{
		if (fileName == null)
		{
			return false;
		}
		try
		{
			File base = new File(dir).getCanonicalFile();
			File parent = new File(dir, fileName).getCanonicalFile().getParentFile();
			while (parent != null)
			{
				if (parent.equals(base))
				{
					return true;
				}
				parent = parent.getParentFile();
			}
			return false;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public void deleteIrmtProcessedHistoryFile() throws DataException, ServiceException
	{
		ResultSet rset = m_binder.getResultSet("IRMT_HISTORY_FILE_INFO");
		if (rset != null)
		{
			String fileName = ResultSetUtils.getValue(rset, "dOutData");
			String fileDir = PcmCommonHandler.getPcmIrmtDir() + "Archive" + "/";
			if (isFileInDirectory(fileDir, fileName) && FileUtils.checkFile(fileDir + fileName, true, false) == 0)
			{
				FileUtils.deleteFile(fileDir + fileName);
			}
		}
	}

	public void createIrmtPickupRequest() throws ServiceException, DataException, java.io.FileNotFoundException, java.io.IOException
	{
		String irmtCustomerID = m_binder.getActiveAllowMissing("IRMTCustomerID");
		if (irmtCustomerID != null && !irmtCustomerID.equals(""))
		{
			// Create file name using pattern CUSTOMERID + TODAYSDATE + .pickup
			SimpleDateFormat frmt = new SimpleDateFormat("MMddyyyy");
			String currDate = frmt.format(new Date());
			String filePath = PcmCommonHandler.getPcmIrmtDir();
			FileUtils.checkOrCreateSubDirectory(filePath, "toplus/");
			filePath = filePath + "toplus/";
			String fileName = irmtCustomerID + currDate + ".pickup";
			String districtID = m_binder.getActiveAllowMissing("dDistrictID");
			if (districtID == null)
			{
				districtID = "";
			}
			String email = m_binder.getActiveAllowMissing("dIrmtEmail");
			if (email == null)
			{
				email = "";
			}
			FileOutputStream fos = new FileOutputStream(filePath + districtID + fileName, true);
			DataResultSet metaRset = SharedObjects.getTable("IrmtPickupRequestMetaDefinition");
			DataResultSet drset = getSavedIrmtValues("IrmtPickupRequest", metaRset);
			writeIRMTRequestHeader(fos, irmtCustomerID, "2", "N", currDate, drset);
			for (int i = 1; i < 5; i++)
			{
				int totalItems = getNumberofItemsToPickup(Integer.toString(i), drset);
				if (totalItems > 0)
				{
					writeIrmtPickupRequestLine(fos, Integer.toString(i), Integer.toString(i), totalItems);
				}
			}
			fos.close();
		}
		else
		{
			// throw error no customer number.
			String msg = LocaleUtils.encodeMessage("wwIrmtNoCustomerNumber", null);
			throw new ServiceException(msg);
		}
	}

	public int getNumberofItemsToPickup(String itemType, DataResultSet drset) throws DataException
	{
		String fieldName = "";
		String fieldValue = "";
		int intFieldValue = 0;

		if (itemType.equals("1"))
		{
			fieldName = "dNewBoxesQty";
		}
		else if (itemType.equals("2"))
		{
			fieldName = "dReFileBoxesQty";
		}
		else if (itemType.equals("3"))
		{
			fieldName = "dReFileFoldersQty";
		}
		else if (itemType.equals("4"))
		{
			fieldName = "dInterFilesQty";
		}

		fieldValue = ResultSetUtils.getValue(drset, fieldName);
		if (fieldValue != null && !fieldValue.equals("") && NumberUtils.isInteger(fieldValue))
		{
			intFieldValue = Integer.parseInt(fieldValue);
		}

		return intFieldValue;

	}

	public void getConfiguredMetadataDistricts() throws ServiceException, DataException
	{
		String districtID = "";
		DataResultSet districts = (DataResultSet) m_binder.getResultSet("IrmtDistricts");
		FieldInfo fi = new FieldInfo();
		fi.m_name = "dIsConfigured";
		fi.m_type = 6;
		Vector fieldList = new Vector();
		fieldList.addElement(fi);
		districts.appendFields(fieldList);
		int fieldIndex = ResultSetUtils.getIndexMustExist(districts, "dIsConfigured");

		districts.first();
		while (districts.isRowPresent())
		{
			districtID = ResultSetUtils.getValue(districts, "dDistrictID");
			DataResultSet fieldMappings = getIrmtDistrictMappingValues(districtID, "BOX");
			if (fieldMappings != null && fieldMappings.isRowPresent())
			{
				// This district already has BOX field mappings.
				districts.setCurrentValue(fieldIndex, "1");
			}
			else
			{
				districts.setCurrentValue(fieldIndex, "0");
			}
			districts.next();
		}
		m_binder.addResultSet("IrmtDistricts", districts);
	}

	public void getIrmtExternalTableFields() throws DataException, ServiceException
	{
		String Source = m_binder.get("dSource");
		String allowedFields = SharedObjects.getEnvironmentValue("AllowedIrmtExtItemBoxIdentifierFields");
		DataResultSet extItemMetaDefinitionRS = SharedObjects.getTable("ExtItemsMetaDefinition");
		SharedObjects.getTable("ExtItemsRMMetaDefinition");
		DataResultSet extItemCustomMetaDefinitionRS = SharedObjects.getTable(Source + "CustomMetaDefinition");
		DataResultSet combinedMetaDefinitionRS = new DataResultSet();
		combinedMetaDefinitionRS.copyFieldInfo(extItemMetaDefinitionRS);
		extItemMetaDefinitionRS.first();
		while (extItemMetaDefinitionRS.isRowPresent())
		{
			String name = ResultSetUtils.getValue(extItemMetaDefinitionRS, "dName");
			if (allowedFields.indexOf(name) >= 0)
			{
				Vector row = extItemMetaDefinitionRS.getCurrentRowValues();
				combinedMetaDefinitionRS.addRow(row);
			}
			extItemMetaDefinitionRS.next();
		}
		extItemCustomMetaDefinitionRS.first();
		while (extItemCustomMetaDefinitionRS.isRowPresent())
		{
			String name = ResultSetUtils.getValue(extItemCustomMetaDefinitionRS, "dName");
			String type = ResultSetUtils.getValue(extItemCustomMetaDefinitionRS, "dType");
			if (!type.equalsIgnoreCase("date"))
			{
				if (allowedFields.indexOf(name) >= 0)
				{
					Vector row = extItemCustomMetaDefinitionRS.getCurrentRowValues();
					combinedMetaDefinitionRS.addRow(row);
				}
			}
			extItemCustomMetaDefinitionRS.next();
		}

		m_binder.addResultSet("externalTableFields", combinedMetaDefinitionRS);
	}




  public void validateIrmtData()
    throws DataException, ServiceException
  {
    // The IsCreate condition decides whether the previous transfer status is looked up below.
    boolean isCreate = m_service.isConditionVarTrue("IsCreate");

    String objectType = m_binder.getLocal("dExtObjectType");
    String districtID = m_binder.getLocal("xdIrmtDistrictID");

    String irmtBox = SharedObjects.getEnvironmentValue("IRMT_ObjectType_Box");
    String irmtFile = SharedObjects.getEnvironmentValue("IRMT_ObjectType_File");

    String skpNumber = m_binder.getLocal("xdIrmtSkpNumber");

    // The unique ID is read from whatever binder field getIrmtEnviromentValue maps the key
    // dCustBoxNumber to, so it can live under a configured field name.
    String urmFieldName = getIrmtEnviromentValue("dCustBoxNumber");
    String irmtUniqueID = m_binder.getLocal(urmFieldName);

    if ((districtID == null) || (districtID.length() == 0))
    {
      m_service.createServiceException(new IdcMessage("csIrmtExternalItemDistirctIDMissing", new Object[0]));
    }

    if ((objectType == null) || (objectType.length() == 0))
    {
      m_service.createServiceException(new IdcMessage("csIrmtExternalItemObjectTypeMissing", new Object[0]));
    }

    // When no ID was supplied, one is generated into that same field and then read again, so the
    // length check below applies to the generated value too.
    if ((irmtUniqueID == null) || (irmtUniqueID.length() == 0))
    {
      PcmCommonHandler.generateObjectNumber(objectType, urmFieldName, m_binder, m_service);
      irmtUniqueID = m_binder.getLocal(urmFieldName);
    }

    // Box IDs are capped at 11 characters; for example, a 12-character ID on a box object is
    // rejected, while file objects have no ID length limit here.
    if ((irmtUniqueID.length() > 11) && (objectType.equals(irmtBox))) 
    {
      m_service.createServiceException(new IdcMessage("csIrmtExternalItemNameInvalid", new Object[0]));
    }

    // SKP number limits depend on the type: 11 characters for boxes and 16 for files, and files
    // also need xdIrmtFileType; other object types skip these checks.
    if (objectType.equals(irmtBox)) {
      if (skpNumber.length() > 11) {
        m_service.createServiceException(new IdcMessage("csIrmtExternalItemSkpNumberInvalid", new Object[0]));
      }
    }
    else if (objectType.equals(irmtFile)) {
      String fileType = m_binder.getLocal("xdIrmtFileType");

      if ((fileType == null) || (fileType.length() == 0))
      {
        m_service.createServiceException(new IdcMessage("csIrmtExternalItemFileTypeMissing", new Object[0]));
      }

      if (skpNumber.length() > 16)
      {
        m_service.createServiceException(new IdcMessage("csIrmtExternalItemSkpNumberInvalid", new Object[0]));
      }

    }

    String irmtTransferStatus = m_binder.getLocal("xdIrmtTransferStatus");
    String irmtTransferStatusOld = "";

    // On an edit, the previous status comes from EXTERNAL_ITEM_INFO_OLD, or from
    // EXTERNAL_DOC_INFO_OLD when the first is absent; on a create it stays empty, so any pending
    // status counts as a change.
    if (!isCreate)
    {
      ResultSet rset = m_binder.getResultSet("EXTERNAL_ITEM_INFO_OLD");

      if (rset == null)
      {
        rset = m_binder.getResultSet("EXTERNAL_DOC_INFO_OLD");
      }

      irmtTransferStatusOld = ResultSetUtils.getValue(rset, "xdIrmtTransferStatus");
    }

    // Status N is set only on a change into PendingTransfer or PendingReturn, and PendingMnt sets
    // A whether or not it changed; for example, an unchanged PendingTransfer status matches
    // neither branch and leaves xdIrmtStatus as it was.
    if ((!irmtTransferStatus.equals(irmtTransferStatusOld)) && ((irmtTransferStatus.equals("PendingTransfer")) || (irmtTransferStatus.equals("PendingReturn"))))
    {
      m_binder.putLocal("xdIrmtStatus", "N");
    }
    else if (irmtTransferStatus.equals("PendingMnt"))
    {
      m_binder.putLocal("xdIrmtStatus", "A");
    }
  }

  /**
   * Acts only when the item has no transfer status yet: with no SKP number it becomes
   * PendingTransfer, and with one it becomes PendingReturn, both with status N.
   */
  public void moveExternalItemToIrmt()
    throws DataException
  {
    Workspace ws = m_service.getWorkspace();

    String dID = m_binder.get("dID");
    String irmtID = m_binder.getAllowMissing("xdIrmtSkpNumber");
    String irmtStatus = m_binder.getAllowMissing("xdIrmtTransferStatus");

    if ((irmtStatus == null) || (irmtStatus.length() == 0))
    {
      if ((irmtID == null) || (irmtID.length() == 0))
      {
        updateExtItemIrmtStatus(dID, "PendingTransfer", "N", ws);
      }
      else
      {
        updateExtItemIrmtStatus(dID, "PendingReturn", "N", ws);
      }
    }
  }

  public void irmtLoadAdminMetaDefinitions()
    throws DataException, ServiceException
  {
    String tablename = "IrmtAdminConfigMetaDefinition";
    // When the shared table is not loaded, nothing is added and no error is raised.
    ResultSet rset = SharedObjects.getTable(tablename);
    if (rset != null)
    {
      m_binder.addResultSet(tablename, rset);
    }
  }

  public void IrmtValidateEnvironment()
    throws DataException, ServiceException
  {
    // The first action parameter names the metadata result set used for validation at the end.
    String strMetaResultSet = m_currentAction.getParamAt(0);

    String fieldName = "dIrmtFtpPd";
    RmaEncryption rcrypt = new RmaEncryption();

    String fieldValue = m_binder.getLocal(fieldName);
    // A non-empty dIrmtFtpPd is replaced in the binder by its RmaEncryption output, so validation
    // and anything saved later see only the encrypted form.
    if ((fieldValue != null) && (fieldValue.length() > 0))
    {
      rcrypt.init(fieldValue);
      fieldValue = rcrypt.encrypt();
      m_binder.putLocal(fieldName, fieldValue);
    }

    boolean useGeneralRequestor = StringUtils.convertToBool(m_binder.getAllowMissing("dUseGeneralIrmtRequestor"), false);
    String generalRequestor = m_binder.getAllowMissing("dIrmtGeneralRequestor");

    // Requestor rules: with the flag off the field is cleared, with it on a given value must be at
    // most 5 characters, and an empty value defaults to "admin".
    if (!useGeneralRequestor)
    {
      m_binder.putLocal("dIrmtGeneralRequestor", "");
    }
    else if ((generalRequestor != null) && (generalRequestor.length() > 0))
    {
      if (generalRequestor.length() > 5)
      {
        String errorMsg = LocaleResources.getString("csIrmtGeneralRequestorLength", m_service);
        throw new ServiceException(errorMsg);
      }
    }
    else
    {
      m_binder.putLocal("dIrmtGeneralRequestor", "admin");
    }

    // Metadata validation runs after the rewrites above, so it checks the encrypted and defaulted
    // values.
    PcmCommonHandler.loadMetaFieldDataTable(strMetaResultSet);
    PcmCommonHandler.validateMetaDataEx(strMetaResultSet, false, m_binder, m_service);
  }

  public void approveIrmtRequestItems()
    throws DataException
  {
    Workspace ws = m_service.getWorkspace();

    String requestID = m_binder.get("dRequestID");

    Properties queryProps = new Properties();
    PropParameters args = new PropParameters(queryProps);

    queryProps.put("dRequestID", requestID);

    ResultSet rset = ws.createResultSet("QreservationItems", args);

    // The reservation rows are copied into a DataResultSet before the loop, so the updates run
    // while a detached copy is walked rather than the live query result.
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);

    drset.first();
    while (drset.isRowPresent())
    {
      String dID = ResultSetUtils.getValue(drset, "dID");

      String irmtStatus = ResultSetUtils.getValue(drset, "dIrmtStatus");
      boolean isIrmt = StringUtils.convertToBool(ResultSetUtils.getValue(drset, "dIsIrmt"), false);

      // Only rows flagged dIsIrmt with status N move to A; queryProps backs args, so refilling it
      // each pass gives every update the current row's request, ID, status and date.
      if ((isIrmt) && (irmtStatus.equals("N")))
      {
        String currentDate = LocaleUtils.formatODBC(new Date());

        queryProps.put("dRequestID", requestID);
        queryProps.put("dID", dID);
        queryProps.put("dIrmtStatus", "A");
        queryProps.put("dLastModifiedDate", currentDate);

        ws.execute("UrequestItemIrmtStatus", args);
      }

      drset.next();
    }
  }

  public void checkinIrmtWorkflowFile()
    throws DataException, ServiceException, IOException
  {
    Workspace ws = m_service.getWorkspace();
    ResultSet rset = null;

    String flag = m_currentAction.getParamAt(0);
    // The "update" parameter takes items already in the binder under
    // WORKFLOW_REVIEW_ITEMS_UPDATED, and any other value queries the new workflow items; the copy
    // lets later loops rewind the rows with first().
    boolean isUpdate = flag.equalsIgnoreCase("update");
    if (isUpdate)
    {
      rset = m_binder.getResultSet("WORKFLOW_REVIEW_ITEMS_UPDATED");
    }
    else
    {
      rset = ws.createResultSet("QirmtNewWorkflowItems", m_binder);
    }
    DataResultSet drsetIrmtItem = new DataResultSet();
    drsetIrmtItem.copy(rset);

    checkinIrmtWorkflowFile(isUpdate, m_binder, m_service, drsetIrmtItem);
  }

  public void checkinIrmtWorkflowFile(boolean isUpdate, DataBinder binder, Service service, DataResultSet drsetIrmtItem)
    throws ServiceException, DataException, IOException
  {
    Workspace ws = m_service.getWorkspace();
    boolean isIrmtWorkflow = SharedObjects.getEnvValueAsBoolean("EnableIrmtWorkflow", true);


    // A snapshot of the local data is restored at the end, so the checkin's local values such as
    // dDocName, dID and dRevLabel do not stay in the caller's binder.
    Properties oldLocalData = (Properties)m_binder.getLocalData().clone();

    if (isIrmtWorkflow)
    {
      // With no item rows, nothing is checked in and no statuses change.
      if (drsetIrmtItem.isEmpty())
      {
        return;
      }
      String tmpFileName = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + ".xml";
      try
      {
        // The generated "OffSite" name is used for a new folio, or for an update whose binder has
        // no dDocName.
        String docNameNew = "OffSite" + PcmCommonHandler.getNewRandomIDEx(true);
        ResultSet docInfo = null;
        boolean isNew = true;
        // In update mode folioID names an existing revision; when QdocIDMeta finds it, its
        // metadata is mapped into the binder and the checkin revises that content instead of
        // creating new content.
        if (isUpdate)
        {
          String folioID = binder.getLocal("folioID");

          Properties queryProps = new Properties();
          PropParameters args = new PropParameters(queryProps);

          queryProps.put("dID", folioID);

          docInfo = ws.createResultSet("QdocIDMeta", args);

          if ((docInfo != null) && (!docInfo.isEmpty()))
          {
            isNew = false;
          }

          if (!isNew)
          {
            String[] Fields = null;
            PcmCommonHandler.mapResultSetValuesEx(docInfo, Fields, binder);
          }

          String dDocName = m_binder.getAllowMissing("dDocName");
          if ((dDocName == null) || (dDocName.length() == 0))
          {
            binder.putLocal("dDocName", docNameNew);
          }
        }
        // A new folio gets the checkin defaults loaded under the "Irmt" prefix before its
        // generated name is set.
        if (isNew)
        {
          EvvoTiaHandler.pcmLoadCheckinDefaultsEx("Irmt", true, m_binder);
          binder.putLocal("dDocName", docNameNew);
        }

        String docTitle = binder.getLocal("dDocTitle");
        // The title and account are filled in when missing: a missing title becomes "OffSite
        // Transfer Request" and a missing account becomes empty.
        if (docTitle == null)
        {
          docTitle = "OffSite Transfer Request";
        }
        binder.putLocal("dDocTitle", docTitle);
        String docAccount = binder.getLocal("dDocAccount");
        if (docAccount == null)
        {
          binder.putLocal("dDocAccount", "");
        }

        String dID = null;
        String workflowState = null;
        DataResultSet drset = new DataResultSet();
        // For existing content the full document info is reloaded and becomes the binder's only
        // result set, DOC_INFO; if the query finds nothing, the flow falls back to a new checkin.
        if (!isNew)
        {
          dID = ResultSetUtils.getValue(docInfo, "dID");
          if ((dID != null) && (dID.length() > 0))
          {
            binder.putLocal("dID", dID);
            docInfo = ws.createResultSet("QdocInfo", binder);
            if ((docInfo != null) && (!docInfo.isEmpty()))
            {
              drset.copy(docInfo);
              binder.clearResultSets();
              binder.addResultSet("DOC_INFO", drset);
              workflowState = ResultSetUtils.getValue(drset, "dWorkflowState");
            }
            else
            {
              isNew = true;
            }
          }
        }

        // The folio is built first and then written to tmpFileName, which the checkin below picks
        // up.
        createIrmtDataFolio(drsetIrmtItem, isUpdate, ws, binder);
        PcmCommonHandler.writeFolioItem(tmpFileName, ws, binder, service);
        try
        {
          // A new folio uses CHECKIN_NEW_SUB, and existing content uses CHECKIN_SEL_SUB, or
          // WORKFLOW_CHECKIN_SUB when the document has a workflow state.
          String command = "CHECKIN_NEW_SUB";
          if (!isNew)
          {
            command = "CHECKIN_SEL_SUB";
            if (workflowState.length() > 0)
            {
              command = "WORKFLOW_CHECKIN_SUB";
            }
          }

          // Existing content is checked out first, pointing CurRevID and latestID at the current
          // revision and labelling the new one with the next label from RevisionSpec, or the
          // invalid label when there is none.
          if (!isNew)
          {
            binder.putLocal("CurRevID", dID);
            binder.putLocal("latestID", dID);

            String revLabel = ResultSetUtils.getValue(drset, "dRevLabel");
            String nextRev = RevisionSpec.getNext(revLabel);
            if (nextRev == null)
            {
              nextRev = RevisionSpec.getInvalidLabel();
            }
            binder.putLocal("dRevLabel", nextRev);

            service.executeService("CHECKOUT_SUB");
          }
          binder.removeLocal("isFinished");
          service.executeService(command);
          // The dID produced by the checkin is recorded under folioID.
          if (isUpdate)
          {
            String dIDNew = binder.get("dID");
            binder.putLocal("folioID", dIDNew);
          }
        }
        catch (Exception e)
        {
          // Any checkin failure is reported under csRmaCheckInValueRequired, also placed in
          // StatusMessage, with the original exception attached.
          String errMsg = LocaleUtils.encodeMessage("csRmaCheckInValueRequired", null);
          binder.putLocal("StatusMessage", errMsg);
          service.createServiceException(e, errMsg);
        }

        // Only new items are marked W; each row extends both the global and the task lock before
        // its update is queued, and the batch runs once after the loop.
        if (!isUpdate)
        {
          drsetIrmtItem.first();
          while (drsetIrmtItem.isRowPresent())
          {
            RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder, "globalIrmtLockKey", "globalIrmtLockTask", "globalIrmtLockSegment");
            RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);

            Properties queryProps = new Properties();
            PropParameters args = new PropParameters(queryProps);

            queryProps.put("dID", ResultSetUtils.getValue(drsetIrmtItem, "dID"));
            queryProps.put("xdIrmtStatus", "W");
            String currentDate = LocaleUtils.formatODBC(new Date());
            queryProps.put("dLastModifiedDate", currentDate);

            ws.addBatch("UextItemsIrmtStatus", args);

            drsetIrmtItem.next();
          }
          ws.executeBatch();
        }
      }
      catch (Exception e)
      {
        // On any failure, the temporary folio XML is copied into the PCM log directory, and the
        // logged message names that copy's path.
        File fromFile = new File(tmpFileName);
        String logDir = PcmCommonHandler.getPcmLogDir();

        File toFile = new File(logDir, FileUtils.getName(tmpFileName));
        FileUtils.copyFile(fromFile.getAbsolutePath(), toFile.getAbsolutePath());
        String msg = LocaleUtils.encodeMessage("csPCMUnableCheckinIrmtContentFile", null, FileUtils.fileSlashes(toFile.getAbsolutePath()));
        SystemUtils.err(e, msg);
        m_service.createServiceException(e, msg);
      }
    }
    else
    {
      // With the workflow disabled, no folio is built and new items go straight to status A in one
      // batch.
      if (drsetIrmtItem.isEmpty())
      {
        return;
      }

      if (!isUpdate)
      {
        drsetIrmtItem.first();
        while (drsetIrmtItem.isRowPresent())
        {
          RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder, "globalIrmtLockKey", "globalIrmtLockTask", "globalIrmtLockSegment");
          RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);

          Properties queryProps = new Properties();
          PropParameters args = new PropParameters(queryProps);

          queryProps.put("dID", ResultSetUtils.getValue(drsetIrmtItem, "dID"));
          queryProps.put("xdIrmtStatus", "A");
          String currentDate = LocaleUtils.formatODBC(new Date());
          queryProps.put("dLastModifiedDate", currentDate);

          ws.addBatch("UextItemsIrmtStatus", args);

          drsetIrmtItem.next();
        }
        ws.executeBatch();
      }
    }

    m_binder.setLocalData(oldLocalData);
  }

  /**
   * Converts date fields to text, then builds a tree under the folio root: a single node that
   * allows no further nodes, and beneath it one slot per item row. Any exception is rethrown as a
   * service exception, so callers stop instead of writing an incomplete folio.
   */
  public void createIrmtDataFolio(DataResultSet drsetIrmtItem, boolean isUpdate, Workspace ws, DataBinder binder)
    throws IOException, ServiceException, DataException
  {
    try
    {
      int numFields = drsetIrmtItem.getNumFields();
      for (int i = 0; i < numFields; ++i)
      {
        FieldInfo fi = new FieldInfo();
        drsetIrmtItem.getIndexFieldInfo(i, fi);
        // Fields with type code 5 are read with getDateValue and, when a date is present,
        // rewritten as text in the system date format.
        if ((fi.m_type != 5) || (drsetIrmtItem.isEmpty()))
          continue;
        Date dte = drsetIrmtItem.getDateValue(i);
        if (dte != null)
        {
          String dateStr = LocaleResources.m_systemDateFormat.format(dte, null);
          drsetIrmtItem.setCurrentValue(i, dateStr);
        }

      }

      m_folioHandler.loadOrCreateNewFolio();

      DataBinder folioBinder = PcmCommonHandler.getFolioObject(m_service);
      if (folioBinder == null)
      {
        throw new ServiceException("csCpdFolioMissing");
      }

      if (drsetIrmtItem == null)
      {
        throw new ServiceException("KLM:csCpdIrmtDataNotLoaded");
      }

      String rootNode = folioBinder.get("RootNode");
      String parentNode = rootNode;
      // The root is marked as an archive, cannot be removed and allows no node creation, and it
      // takes its localized name.
      FolioDataHelper.setRootProperty(folioBinder, "xcst:isArchive", "1");
      FolioDataHelper.setNodeDateProperty(folioBinder, rootNode, "xcst:lastmodifieddate", new Date());
      FolioDataHelper.setNodeProperty(folioBinder, rootNode, "xcst:isRemoveable", "no");
      FolioDataHelper.setNodeProperty(folioBinder, rootNode, "xcst:name", LocaleResources.getString("wwIrmtFolioRootName", m_service));
      FolioDataHelper.setNodeProperty(folioBinder, rootNode, "xcst:allowNodeCreation", "false");

      // Every slot is added under this single node, whose maxNodes is 0 and whose node creation is
      // disabled.
      String newID = FolioDataHelper.createGUID(20);
      FolioDataHelper.addNode(folioBinder, parentNode, "node", newID);
      FolioDataHelper.setNodeDateProperty(folioBinder, newID, "xcst:lastmodifieddate", new Date());
      FolioDataHelper.setNodeProperty(folioBinder, newID, "xcst:isRemoveable", "no");
      FolioDataHelper.setNodeProperty(folioBinder, newID, "xcst:name", LocaleResources.getString("wwIrmtFolioNodeName", m_service));
      FolioDataHelper.setNodeDateProperty(folioBinder, newID, "xcst:createdate", new Date());
      FolioDataHelper.setNodeProperty(folioBinder, newID, "xcst:maxNodes", "0");
      FolioDataHelper.setNodeProperty(folioBinder, newID, "xcst:allowNodeCreation", "false");
      parentNode = newID;

      drsetIrmtItem.first();
      while (drsetIrmtItem.isRowPresent())
      {
        // Both locks are extended for each row, so a large item set does not let the locks lapse
        // while the folio is built.
        RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder, "globalIrmtLockKey", "globalIrmtLockTask", "globalIrmtLockSegment");
        RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);

        newID = FolioDataHelper.createGUID(20);
        FolioDataHelper.addNode(folioBinder, parentNode, "slot", newID);

        // All row values are copied as properties with the xcsd: prefix, with dSource forced to
        // Physical; the slot name comes from dDocTitle and the slot is flagged as external and
        // physical content.
        Properties props = drsetIrmtItem.getCurrentRowProps();
        props.setProperty("dSource", "Physical");
        FolioDataHelper.setNodeProperties(folioBinder, newID, props, "xcsd:");
        FolioDataHelper.setNodeProperty(folioBinder, newID, "xcst:name", (String)props.get("dDocTitle"));
        FolioDataHelper.setNodeProperty(folioBinder, newID, "xcst:isExternalContent", "1");
        FolioDataHelper.setNodeProperty(folioBinder, newID, "xcst:isPhysicalContent", "1");

        drsetIrmtItem.next();
      }
    }
    catch (Exception e)
    {
      m_service.createServiceException(e, e.getMessage());
    }
  }

  public void getIrmtWorkflowReviewData()
    throws DataException, ServiceException
  {
    String dID = m_binder.get("dID");
    getIrmtWorkflowReviewData(dID);
  }

  public void getIrmtWorkflowReviewData(String idStr)
    throws DataException, ServiceException
  {
    // Reads the folio identified by idStr with the "Specific" method and takes its slot rows from
    // __DATA_slot.
    FolioManager manager = PcmCommonHandler.getFolioManager(m_workspace, m_service);
    DataBinder folioBinder = null;

    String method = "Specific";

    folioBinder = manager.readFolio(idStr, method);
    ResultSet rset = folioBinder.getResultSet("__DATA_slot");

    FieldInfo[] fi = ResultSetUtils.createInfoList(rset, null, true);

    for (int i = 0; i < fi.length; ++i)
    {
      String fieldName = fi[i].m_name;
      // Any field containing xcsd: or xcst: loses its first five characters; for example,
      // "xcsd:dDocTitle" becomes "dDocTitle", matching the plain names that createIrmtDataFolio
      // prefixed.
      if ((fieldName.indexOf("xcsd:") <= -1) && (fieldName.indexOf("xcst:") <= -1))
        continue;
      String newFieldName = fieldName.substring(5);
      rset.renameField(fieldName, newFieldName);
    }

    // The slot rows are published as WORKFLOW_REVIEW_ITEMS, and the update path of
    // checkinIrmtWorkflowFile reads rows from WORKFLOW_REVIEW_ITEMS_UPDATED.
    m_binder.addResultSet("WORKFLOW_REVIEW_ITEMS", rset);
  }


	/**
	 * Approve the items from the review page
	 */	
	public void approveIrmtWorkflowItems() throws DataException, ServiceException
	{
		Workspace ws = m_service.getWorkspace();	
		String dID = m_binder.get("dID");
		
		getIrmtWorkflowReviewData(dID);
		ResultSet rset = m_binder.getResultSet("WORKFLOW_REVIEW_ITEMS");
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		
		// Set the status of each item to approved
		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			dID = ResultSetUtils.getValue(drset, "dID");
			String currentDate = LocaleUtils.formatODBC(new Date());
			Properties queryProps = new Properties();
			PropParameters args = new PropParameters(queryProps);
			queryProps.put("dID", dID);
			queryProps.put("xdIrmtStatus", "A");
			queryProps.put("dLastModifiedDate", currentDate);
			ws.addBatch("UextItemsIrmtStatus", args);
		}
		ws.executeBatch();
	}

	/**
	 * Remove a selected item from the review page.
	 * If there are no remaining items in the workflow chain,
	 * delete the folio 
	 */
	public void removeIrmtWorkflowItem() throws DataException, ServiceException
	{
		Workspace ws = m_service.getWorkspace();
		String folioID = m_binder.getAllowMissing("folioID");
		boolean isMultiple = StringUtils.convertToBool(m_binder.getAllowMissing("isRemoveMultiple"), false);
		String dID;
		if(isMultiple)
		{
			folioID = m_binder.get("destinationID");
			m_binder.putLocal("folioID", folioID);
		}

		getIrmtWorkflowReviewData(folioID);
		ResultSet rset = m_binder.getResultSet("WORKFLOW_REVIEW_ITEMS");
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		dID = m_binder.get("dID");

		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			// Check the ids: if they match, remove this item.
			String folioItemID = ResultSetUtils.getValue(drset, "dID");
			if (dID.equals(folioItemID))
			{
				drset.deleteCurrentRow();
				
				// Clear the IRMT statuses of the item
				String currentDate = LocaleUtils.formatODBC(new Date());
				Properties queryProps = new Properties();
				PropParameters args = new PropParameters(queryProps);
				queryProps.put("dID", dID);
				queryProps.put("xdIrmtStatus", "");
				queryProps.put("xdIrmtTransferStatus", "");
				queryProps.put("dLastModifiedDate", currentDate);
				ws.execute("UextItemsIrmtStatuses", args);
			}
		}
		
		// If the result set is empty, then delete the now-empty folio as well
		if (drset.isEmpty())
		{
			m_binder.putLocal("dID", folioID);
			rset = ws.createResultSet("QdocIDMeta", m_binder);
			m_binder.putLocal("dDocName", ResultSetUtils.getValue(rset, "dDocName"));
			m_service.executeService("DELETE_BYNAME");
		} else // Otherwise, store the result set with the item removed
		{
			m_binder.addResultSet("WORKFLOW_REVIEW_ITEMS_UPDATED", drset);
		}
	}

	public static boolean checkIfItemOrContainerLocatedAtIrmt(String dID, Workspace ws) throws DataException
	{
		boolean locatedAtIrmt = false;
		//only check if Pcm Enable IRMT is turned on
		boolean irmtEnabled = SharedObjects.getEnvValueAsBoolean("PcmEnableIRMT",false);
		if (irmtEnabled && (dID!=null) && (dID.length() > 0) && (!dID.equals("-1")))
		{
			DataResultSet drset = PcmLocationUtils.getObjectInfo(dID, ws);
			if (drset.isRowPresent())
			{
				String permLocation = ResultSetUtils.getValue(drset, "dPermLocation");
				String permContainer = ResultSetUtils.getValue(drset, "dPermcontainer");
				if (permLocation.equals("2"))
				{
					locatedAtIrmt = true;
				}
				else
				{
					//recursively check the container
					locatedAtIrmt = checkIfItemOrContainerLocatedAtIrmt(permContainer, ws);
				}
			}			
		}
		return locatedAtIrmt;
	}	
	
	public static void updateExtItemIrmtStatus(String dID, String transferStatus, String status, Workspace ws) throws DataException 
	{
		if ((dID == null) || (dID.length() == 0) || (transferStatus == null) || (transferStatus.length() == 0) || (status == null) || (status.length() == 0))
		{
			return;
		}
		else
		{
			Properties queryProps = new Properties();
			PropParameters args = new PropParameters(queryProps);
			queryProps.put("dID", dID);
			queryProps.put("xdIrmtTransferStatus", transferStatus);
			queryProps.put("xdIrmtStatus", status);
			queryProps.put("dLastModifiedDate", LocaleUtils.formatODBC(new Date()));
			ws.execute("UextItemsIrmtStatuses", args);
		}
	}
	
	/**
	 * Package the IRMT History file for download
	 */
	public void downloadIrmtProcessedHistoryFile() throws DataException, ServiceException
	{
		ResultSet rset = m_binder.getResultSet("IRMT_HISTORY_FILE_INFO");
		if (rset != null)
		{
			String fileName = ResultSetUtils.getValue(rset, "dOutData");
			String fileDir = PcmCommonHandler.getPcmIrmtDir() + "Archive/";			
			if (m_service instanceof FileService && isFileInDirectory(fileDir, fileName))
			{
				FileService fileService = (FileService)m_service;
				fileService.setSendFile(true);
				fileService.setFile(fileDir + fileName);
				fileService.setDownloadName(fileName);
				fileService.setDownloadFormat("application/text");
			}
		}
	}
	
	/**
	 * Test the connectivity between the Content Server and the IRMT FTP Server
	 */
	public void testIrmtFTPConnection() throws SocketException, IOException, ServiceException, DataException, Exception
	{
		FTPClient ftp = new FTPClient();
		String ftpTestConnectMessage = LocaleResources.getString("csFTPConnectionWorking", m_service);
		try
		{			
			//Try connecting to the FTP with the provided information
			String protocol = m_binder.get("ftpProtocol");
			if(protocol.toLowerCase().equals("sftp")){
				FileSystemManager fsManager = VFS.getManager();
				FileObject ftpFolder =  getBaseFtpFolder(fsManager,true);
				ftpFolder.close();
			}
			else
			{
				String userName = m_binder.get("ftpUser");
				String strPd = m_binder.get("ftp");
				String host =  m_binder.get("ftpAddress");
				if (!connectAndLoginToIrmtFtpServer(ftp, host, userName, strPd))
				{
					ftpTestConnectMessage = LocaleResources.getString("wwIrmtFTPConnectionRefused", m_service);
				}
				
				//Close the connection with the FTP site
				ftp.logout();
			}
		}
		catch (FTPConnectionClosedException e)
		{
			ftpTestConnectMessage = LocaleResources.getString("wwIrmtFTPConnectionRefused", m_service);
			Report.trace("urm.ftp", "IRMT Ftp Test " + ftpTestConnectMessage, e);
		}
		catch (UnknownHostException e)
		{
			String msg = LocaleResources.getString("csIRMTUnknowFtpHost", m_service, e.getMessage());
			ftpTestConnectMessage = msg;
			Report.trace("urm.ftp", "IRMT Ftp Test " + ftpTestConnectMessage, e);
		}
		catch (FileSystemException e)
		{
			ftpTestConnectMessage = LocaleResources.getString("csIRMTSftpServerError", m_service);
			Report.trace("urm.ftp", "IRMT Ftp Test " + ftpTestConnectMessage, e);
		}
		catch (Exception e)
		{
			ftpTestConnectMessage = LocaleResources.getString("wwIrmtFTPConnectionRefused", m_service);
			Report.trace("urm.ftp", "IRMT Ftp Test " + ftpTestConnectMessage, e);
		}
		finally
		{
			//Make sure we close the  connection
			if (ftp.isConnected()) 
			{
				try 
				{
					ftp.disconnect();
		  		} 
		  		catch (IOException ioe) 
		  		{
		  			// do nothing
		  		}
			}

			//Add response for serviceStatusMessage
			m_binder.putLocal("serviceStatusMessage", ftpTestConnectMessage);
		}		
	}

	/**
	 * Sorts a localized result set, taking the result set name and the
	 * sort field from the action parameters
	 * 
	 * @throws DataException
	 */
	public void sortByLocalizedResultSetField() throws DataException
	{
		String resultSetName = m_currentAction.getParamAt(0);
		String sortFieldName = m_currentAction.getParamAt(1);
		sortByLocalizedResultSetField(resultSetName, sortFieldName);
	}
	
	/**
	 * Sorts the specified shared result set by its localized field values
	 */
	public void sortByLocalizedResultSetField(String resultSetName, String sortFieldName) throws DataException
	{
		DataResultSet drset = SharedObjects.getTable(resultSetName);
		// Replace the values in sortFieldName with the proper localized version
		String caption;
		int index;
		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			index = drset.getFieldInfoIndex(sortFieldName);
			caption = LocaleResources.getString(ResultSetUtils.getValue(drset, sortFieldName), m_service);
			drset.setCurrentValue(index, caption);
		}
		ResultSetUtils.sortResultSet(drset, new String[]{sortFieldName});
			
		SharedObjects.putTable(resultSetName, drset);
	}

	/**
	 * Upload files to the IRMT FTP Server, using Apache Commons VFS
	 */
	public void uploadIrmtFilesSecure(String irmtDataDir) throws SocketException, IOException, ServiceException, DataException, Exception
	{
		FileSystemManager fsManager = VFS.getManager();
		FileObject ftpFolder =  getBaseFtpFolder(fsManager,false);
		FileObject localFolder =  getBaseLocalFolder(fsManager, irmtDataDir);

		//Get the whole list of files in the local directory and try to upload them
		String ftpDir = SharedObjects.getEnvironmentValue("IrmtFtpUploadDir");
		if (ftpDir == null) ftpDir = "toplus";
		FileObject toPlusFtp = this.getChildFolder(ftpFolder, ftpDir);
		FileObject toPlusLocal =  this.getChildFolder(localFolder, "toplus");
		FileObject[] filesList = toPlusLocal.getChildren();
		Report.trace("urm.ftp", "Transfering files to " + toPlusFtp.getName().getURI(), null);
		for(int i = 0; i < filesList.length; i++)
		{
			// Extend locks
			RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder, "globalIrmtLockKey", "globalIrmtLockTask", "globalIrmtLockSegment");
			RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);			
			String fileName = filesList[i].getName().getBaseName();
			
			//Process the file only if it is not a .sent, .sending or .pickup file
			if((fileName.indexOf(".sent") == -1)&&(fileName.indexOf(".sending") == -1)&&
					(fileName.indexOf(".pickup") == -1))
			{
				//Deletes the file if it holds only the EOF marker, and a deleted file is not transferred
				boolean notEmpty = checkFileIsNotEmpty(irmtDataDir + "toplus" + "/" + fileName);
				Report.trace("urm.ftp", "Transfering file - " +  filesList[i].getName().getBaseName() + " - " + filesList[i].getType(), null);
				if(notEmpty && filesList[i].getType() == FileType.FILE)
				{
					moveFilesToFtp(filesList[i], toPlusFtp, irmtDataDir);
					filesList[i].close();
				}
			}
		}
		
		//Clean up
		ftpFolder.close();
		localFolder.close();
		toPlusFtp.close();
		toPlusLocal.close();
	}

	/**
	 * Downloads files from an FTP site, using Apache Commons VFS
	 */	
	public void downloadIrmtFilesSecure(String irmtDataDir) throws SocketException, IOException, ServiceException, DataException, Exception
	{
		FileSystemManager fsManager = VFS.getManager();
		FileObject ftpFolder =  getBaseFtpFolder(fsManager,false);
		FileObject localFolder =  getBaseLocalFolder(fsManager,irmtDataDir);
		
		//Get the whole list of files on the ftp directory and try to download them
		String ftpDir = SharedObjects.getEnvironmentValue("IrmtFtpDownloadDir");
		if (ftpDir == null) ftpDir = "fromplus";
		FileObject fromPlusFtp = this.getChildFolder(ftpFolder, ftpDir);
		FileObject fromPlusLocal =  localFolder.getChild("fromplus");
		FileObject[] filesList = fromPlusFtp.getChildren();
		Report.trace("urm.ftp", "Transfering files from " + fromPlusFtp.getName().getURI(), null);
		for(int i = 0; i < filesList.length; i++)
		{
			// Extend locks
			RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder, "globalIrmtLockKey", "globalIrmtLockTask", "globalIrmtLockSegment");
			RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
			
			//Download only regular files
			Report.trace("urm.ftp", "Transfering file - " +  filesList[i].getName().getBaseName() + " - " + filesList[i].getType(), null);
			if(filesList[i].getType() == FileType.FILE)
			{
				moveFilesFromFtp(filesList[i],fromPlusLocal);
				filesList[i].close();
			}
		}
		
		//Clean up
		ftpFolder.close();
		localFolder.close();
		fromPlusFtp.close();
		fromPlusLocal.close();
	}

	/**
	 * Returns the base FTP folder used in the FTP site. To be used with one of the two above methods
	 * @param manager manager to be used by the VFS
	 * @param useBinder whether the connection data is read from the binder instead of the saved environment
	 * @return baseFolder base folder to be used
	 */
	public FileObject getBaseFtpFolder(FileSystemManager manager, boolean useBinder) throws Exception
	{
		FileSystemOptions fileSystemOptions = new FileSystemOptions();
		boolean useSFTPStrictHostKeyChecking =SharedObjects.getEnvValueAsBoolean("UseSFTPStrictHostKeyChecking", true);
		if(useSFTPStrictHostKeyChecking)
		{
			SftpFileSystemConfigBuilder.getInstance().setStrictHostKeyChecking(fileSystemOptions,"ask" );
		}
		else
		{
			SftpFileSystemConfigBuilder.getInstance().setStrictHostKeyChecking(fileSystemOptions,"no" );	
		}
		
		//get FTP information from databinder or DB.
		String host ="";
		String userName = "";
		String strPd = "";
		if(useBinder)
		{
			host =  m_binder.get("ftpAddress");
			userName = m_binder.get("ftpUser");
			strPd = m_binder.get("ftp");
		}
		else
		{
			this.loadSavedIrmtEnvironmentEx("IrmtEnvironment");
			ResultSet ftprset = m_binder.getResultSet("IrmtEnvironment");
			host =  ResultSetUtils.getValue(ftprset, "dIrmtFtpAddress");
			userName = ResultSetUtils.getValue(ftprset, "dIrmtFtpUser");
			strPd = ResultSetUtils.getValue(ftprset, "dIrmtFtpPd");
		}
		
		//Remove sftp. if there is any
		if(host.lastIndexOf("sftp.") >= 0)
		{
			host = host.replace("sftp.", " ").trim();
		}


		//Try connecting to FTP site
		FileObject fo = manager.resolveFile(
				"sftp://" + userName + ":" + strPd +"@" + host, fileSystemOptions);

		if(!useBinder)
		{
			m_binder.removeResultSet("IrmtEnvironment");
		}

		//Clean up
		strPd = "0000000";

		return fo;
	}

	public FileObject getBaseLocalFolder(FileSystemManager manager, String localPath) throws Exception 
	{
		return manager.resolveFile("file:/" + localPath);
	}
	
	public FileObject getChildFolder(FileObject parentFolder,String childrenDir) throws FileSystemException
	{
		FileObject fo = null;
		try
		{
			//Find the sub directory
			//For multiple subdirectories, just separate with a /, like you would with a directory path.
			String[] children = childrenDir.split("/");
			for(int i = 0; i < children.length; i++)
			{
				Report.trace("urm.ftp", "Changing directory to - " +  children[i], null);
				if(i == 0)
				{
					fo = parentFolder.getChild(children[i]);
				}
				else
				{
					fo = fo.getChild(children[i]);
				}
				if(fo == null)
				{
					Report.trace("urm.ftp", "Invalid directory - " +  children[i] + " cannot change to dir.", null);
					if (SystemUtils.m_verbose) 
					{
						String validChildren = "";
						FileObject[] childrenItems = parentFolder.getChildren();
						for(int j = 0;j<childrenItems.length;j++)
						{
							validChildren += childrenItems[j].getName().getBaseName() + ", ";
						}
						Report.trace("urm.ftp", "List of valid children directories - " +  validChildren, null);
					}
				}
			}
			return fo;
		}
		catch(FileSystemException e)
		{
			String msg =  LocaleUtils.encodeMessage("csIrmtChildPathInVaild", null);
			throw new FileSystemException(msg);			
		}
	}

	public void moveFilesFromFtp(FileObject ftpFile, FileObject localFolder) throws FileSystemException, FileNotFoundException, IOException
	{
		FileObject fo = localFolder.resolveFile(ftpFile.getName().getBaseName());
		fo.createFile();
		ftpFile.moveTo(fo);
		fo.close();
	}

	/**
	 * Move files from a FTP site to a local folder
	 * @param ftpFile
	 * @param localPath
	 * @throws FileSystemException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void moveFilesFromFtp_old(FileObject ftpFile, String localPath) throws FileSystemException, FileNotFoundException, IOException
	{
		//create input and output streams to copy data from the FTPFile to a local file
		BufferedInputStream bis = new BufferedInputStream(ftpFile.getContent().getInputStream());
		OutputStream out = new BufferedOutputStream(new FileOutputStream(localPath + "fromplus" +  "/" +ftpFile.getName().getBaseName()));
		int result;
		
		while ((result = bis.read()) != -1) 
		{
			out.write(result);
		}
		out.flush();
		out.close();
		bis.close();

		// delete the file from the ftp site after we've downloaded it
		ftpFile.delete();
	}

	/**
	 * Move files from a local folder to an ftp site
	 */
	public void moveFilesToFtp(FileObject localFile, FileObject ftpFolder, String irmtDataDir) throws FileSystemException, FileNotFoundException, IOException, ServiceException 
	{
		String fileName = localFile.getName().getBaseName();
		// Add a lock file on the transferred file with a .sending extension. This way, we'll know the process is in progress	
		FileUtils.copyFile(irmtDataDir+"toplus" + "/" + fileName, irmtDataDir+"toplus" + "/" + fileName +".sending");
		FileObject fo = null;
		boolean errorThrown = false;
		try {			
			fo = ftpFolder.resolveFile(localFile.getName().getBaseName());
			fo.createFile();
		    localFile.moveTo(fo);
		}
		catch (Exception e)
		{
			errorThrown = true;
			Report.trace("urm.ftp", "Could not Transfer file - " +  localFile.getName().getBaseName() +" to FTP site." , null);			
			return;
		}
		finally
		{
			if(fo != null)
			{
				fo.close();
			}
			// After we've moved it, add the status file
			if (!errorThrown)
			{
				FileUtils.copyFile(irmtDataDir+"toplus" + "/" + fileName +".sending", irmtDataDir+"toplus" + "/" + fileName + ".sent");
			}
			FileUtils.deleteFile(irmtDataDir+"toplus" + "/" + fileName +".sending");
		}
	}

	/**
	 * Check if a file is empty. If it is empty,
	 * return false and delete the file
	 * @param fileName
	 * @return
	 * @throws IOException
	 */
	public boolean checkFileIsNotEmpty(String fileName) throws IOException
	{
		int fileExists = FileUtils.checkFile(fileName, true, true);
		if (fileExists == 0)
        {
			File file = new File(fileName);
            BufferedReader reader = FileUtils.openDataReader(file);
			String line = reader.readLine();
			reader.close();
			//File is empty, returning false
			if (line == null || line.indexOf("EOF")!=-1)
			{
				FileUtils.deleteFile(fileName);
				return false;	
			}
		}
		return true;	
	}

    public static Object idcVersionInfo(Object param)
    {
        return "releaseInfo=dev,releaseRevision=$Rev$";
    }

}

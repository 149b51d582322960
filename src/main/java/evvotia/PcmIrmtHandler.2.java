/*
 * Exports physical-content records to quoted, comma-separated transfer files in a "toplus"
 * subdirectory of the PCM IRMT directory. writeIrmtTransferFile branches on the action's first
 * parameter. Box and folder transfers write one file per district, and for folders one per file
 * type as well, then flag each exported row with status "S". Request transfers append header and
 * line groups from four queries, plus any pending pickup files, to a daily .ord file and close it
 * with a footer. Pickup transfers delegate to generateIrmtPickupRequest, whose .pickup files a
 * later Requests run consumes and deletes. Every run ends by storing the current time as its
 * type's last processed date.
 */
package evvotia;

import zendatra.common.DateUtils;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.ServiceHandler;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import norrano.RecordsProcessingUtils;

/**
 * Service handler whose methods read their inputs from m_binder, run queries through the service
 * workspace and take the transfer type from the current action's first parameter.
 */
public class PcmIrmtHandler extends ServiceHandler {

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
				districtID = getItrmDistrictID(drset);

				// if first record or district has changed, change open the file
				// and get updated district cabinet box field mappings
				if (previousDistrictID.equals("")
						|| !previousDistrictID.equals(districtID)) {
					// Rows are expected to arrive grouped by district. A stream is opened without
					// append, so a district that reappears after another would restart its file
					// and replace what was written.
					previousDistrictID = districtID;

					// create file stream output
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
				districtID = getItrmDistrictID(drset);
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
		String districtID = getItrmDistrictID(drset);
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
			String districtIDNew = getItrmDistrictID(drset);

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

}

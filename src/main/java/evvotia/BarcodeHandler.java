/*
 * Processes an uploaded or pending barcode file line by line, updating item locations and writing
 * a log of each transaction. It also manages the custom function-barcode table and prefixes
 * barcode columns in report result sets. processBarcodeFile drives the run: it resolves per-user
 * file paths, picks the input file, opens it into the shared reader, then has binder scripts parse
 * each line before processBarcodeItem applies it. Work is passed between methods mainly through
 * m_binder local values such as dBarcodeItem, dTransType, dMessage and barcodeItemSet. A
 * checkpoint file holds the last line handled, so a batch rerun can resume where an interrupted
 * run stopped.
 */
package evvotia;

import zendatra.common.DynamicHtml;
import zendatra.common.FileUtils;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ParseStringException;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.PageMerger;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Date;
import java.util.Vector;

import norrano.NorraNoTables;

public class BarcodeHandler extends ServiceHandler
{
	/**
	 * Reader over the per-user barcode file, opened by openBarcodeFile and read by getBarcodeLine;
	 * it must be opened before the loop in processBarcodeFile starts.
	 */
	BufferedReader br = null;
	/**
	 * Checkpoint line read from the last-transaction file on a batch rerun; lines are skipped
	 * until one equals it, then it is set to empty so every later line is processed.
	 */
	String m_startTransaction = null;


	/**
	 * Runs one pass over the barcode file and produces an .hda and an .html log; both working
	 * files are deleted at the end, so a finished run leaves nothing for checkForUnProcessedFiles
	 * to report.
	 */
	public void processBarcodeFile() throws ServiceException,DataException, ParseStringException
	{
		String barcodeFileName = null;
		String transLogFileName = null;
		String record = null;

		String barcodeHeader = SharedObjects.getEnvironmentValue("barcodeHeaderStartsWith");
		if(barcodeHeader == null || barcodeHeader.length() <= 0)
		{
			barcodeHeader = "H";
		}
		String barcodeFooter = SharedObjects.getEnvironmentValue("barcodeFooterStartsWith");
		if(barcodeFooter == null || barcodeFooter.length() <= 0)
		{
			barcodeFooter = "T 000";
		}

		// Type 1 is the barcode data copy and type 2 the single-line checkpoint; both names
		// include the user name, so each user has an independent pending run.
		barcodeFileName = setBarcodeFilePath(1);
		transLogFileName = setBarcodeFilePath(2);

		// Must run before openBarcodeFile because it copies the upload into barcodeFileName, and
		// on a rerun it sets m_startTransaction.
		getBarcodeFileToProcess(barcodeFileName,transLogFileName);
		openBarcodeFile(barcodeFileName);

		//log success/failure values of barcode transactions
		DataResultSet barcodeLog = new DataResultSet(new String[] {"dKey","dTransType","dTransDate"
									,"dBarcodeItem","dObjectType","dBarcode","dBarcodeDate"
									,"dLocationType","dLocation","dMessage","dMessageText"});
		barcodeLog.setDateFormat(m_binder.m_blDateFormat);
		try
		{

		// Clears item values left in the binder so that the first parsed line does not inherit
		// values from the request.
		clearBarcodeItemValues();
		do //get the barcode and process it
		{
			record = getBarcodeLine();

			if (record == null)
			{
				break;
			}

			// Blank and header lines are skipped wherever they appear; a footer line ends the run
			// even if more lines follow. The defaults are "H" and "T 000" unless the environment
			// overrides them.
			if (record.length() == 0 || record.startsWith(barcodeHeader))
			{
				continue;
			}
			else if (record.startsWith(barcodeFooter))
			{
				break;
			}
			else if (m_startTransaction == null || m_startTransaction.length() <=0 ||
							m_startTransaction.equals(record.toString( )))
			{ //do not start processing before the last checkpoint. If checkpoint does not exist (first run ever)
				//then start processing from the very beginning of the file
				m_binder.putLocal("dBarcodeItem", record.toString());

				// The include reads dBarcodeItem from the binder; afterwards this loop reads
				// barcodeItemSet and transactionSet from the binder to decide what to do.
				parseBarcodeLine();

				String isBarcodeItemSet = m_binder.get("barcodeItemSet");
				if (isBarcodeItemSet.equals("true"))
				{
					processBarcodeItem();
					logBarcodeTransaction(barcodeLog);
					// Item values are cleared only after a completed item has been logged, so an
					// item can be built up from several lines before barcodeItemSet turns true.
					clearBarcodeItemValues();
				}

				boolean isTransactionSet = StringUtils.convertToBool(m_binder.getActiveAllowMissing("transactionSet"), false);
				if (isTransactionSet)
				{
					// The checkpoint is overwritten with the current line each time a transaction
					// completes, so an interrupted batch run resumes at the last completed
					// transaction.
					writeLastTransLog(transLogFileName, record.toString());
				}
				m_startTransaction="";
			}
		} while (record != null);
		}
		finally
		{
			closeReader(br);
		}

		if (!barcodeLog.isEmpty()){
			// Logs are written only when at least one item was processed; an empty file leaves no
			// log and no barcodeLog path in the binder.
			writeBarcodeLog(barcodeLog, barcodeLog.getNumRows());
			writeBarcodeLogHTML("BARCODE_LOG_OUTPUT_TEMPLATE", barcodeLog, barcodeLog.getNumRows());
		}
		closeReader(br);
		m_binder.cleanUpTempFiles();
		FileUtils.deleteFile(transLogFileName);
		FileUtils.deleteFile(barcodeFileName);

	}

	/**
	 * Returns null for any fileType other than 1 or 2. The barcode directory under the app data
	 * directory is created if it is missing.
	 */
	protected String setBarcodeFilePath(int fileType) throws ServiceException
	{
		String logDir = DirectoryLocator.getAppDataDirectory() + "barcode/";
		FileUtils.checkOrCreateDirectory(logDir,3);
		UserData userData = m_service.getUserData();
		String path = null;
		if (fileType == 1)
		{
			path = logDir + "barcode_" + userData.m_name + ".txt";
		}
		else if (fileType == 2)
		{
			path = logDir + "barcode_" + userData.m_name + "_LastTrans.txt";
		}

		return path;
	}

	/**
	 * Deletes and rewrites the file, so it always holds exactly one line, the latest checkpoint.
	 */
	protected void writeLastTransLog(String transLogFile, String barcodeLine) throws ServiceException
	{
		BufferedWriter writer = null;

		//remove old File
		FileUtils.deleteFile(transLogFile);

		try
		{
			writer = FileUtils.openDataWriter(transLogFile);
			writer.write(barcodeLine);
			//no need to append nextline character here since only one line is being saved at a time
			writer.close();

		}
		catch(IOException e)
		{
			String msg = LocaleUtils.encodeMessage("csBarcodeCannotWriteTransLogFile" + e, null);
			m_service.createServiceException(e, msg);
		}
	}

	/**
	 * An uploaded request supplies temp files. When there are two, the second is used, otherwise
	 * the first, and m_startTransaction stays null so processing starts at the top. Without an
	 * upload, the files from an earlier run must both exist, and the checkpoint is loaded from
	 * them.
	 */
	protected void getBarcodeFileToProcess(String barcodeFileName, String transLogFileName) throws ServiceException, DataException
	{
		String tempFile = m_binder.getAllowMissing("barcodeFile");
		Vector tempFiles = m_binder.getTempFiles();
		if(tempFiles != null && tempFiles.size() > 0 && tempFiles.elementAt(0) instanceof String)
		{//get the existing temp file.
			if(tempFiles.size() == 2)
			{
				tempFile = (String)tempFiles.elementAt(1);
			}
			else
			{
				tempFile = (String)tempFiles.elementAt(0);
			}
			//make a copy of the tempfile for batch processing.
			FileUtils.copyFile(tempFile,barcodeFileName);
		}
		else
		{//nothing to do. This is a batch job. Make sure that the barcode processing file and last transaction file exists
			File barcodeFile = new File(barcodeFileName);
			File transLogFile = new File(transLogFileName);
			if (!barcodeFile.exists() || !transLogFile.exists())
			{
				// Reports a missing file even if only the checkpoint file is absent.
				String msg = LocaleUtils.encodeMessage( "csBarcodeCannotLoadFile",null , barcodeFile);
				throw new ServiceException(msg);
			}

			m_startTransaction = getLastTransaction(transLogFileName);
		}
	}

	/**
	 * Reads only the first line; returns null for an empty file, which makes processBarcodeFile
	 * process from the beginning.
	 */
	protected String getLastTransaction(String transLogFileName) throws ServiceException
	{
		BufferedReader reader = null;
		String transLine = null;

		try
		{
			reader = FileUtils.openDataReader(transLogFileName);
			transLine = reader.readLine();
			closeReader(reader);
		}
		catch(IOException e)
		{
			String msg = LocaleUtils.encodeMessage( "csBarcodeCannotLoadFile" + e, null, transLogFileName);
			m_service.createServiceException(e, msg);
		}

		return transLine;
	}

	protected void openBarcodeFile(String barcodeFile) throws ServiceException, DataException
	{
			try
			{
				br = FileUtils.openDataReader(barcodeFile);
			}
			catch(IOException e)
			{
				String msg = LocaleUtils.encodeMessage( "csBarcodeCannotLoadFile" + e, null, barcodeFile);
				m_service.createServiceException(e, msg);
			}

	}

	/**
	 * Returns null at end of file, which ends the loop in processBarcodeFile.
	 */
	protected String getBarcodeLine() throws ServiceException, DataException
	{
		String barcodeLine = null;
		try
		{
			barcodeLine = br.readLine();
		}
		catch(IOException e)
		{
			String msg = LocaleUtils.encodeMessage( "csBarcodeCannotReadLine" + e, null);
			m_service.createServiceException(e, msg);
		}

		return barcodeLine;
	}

	/**
	 * Parsing is done entirely by the processBarcodeFileLine resource include, run through the
	 * service's cached PageMerger, so the line format is defined there rather than in Java. Any
	 * failure becomes a ServiceException and stops the whole run.
	 */
	protected void parseBarcodeLine() throws ServiceException, DataException
	{
		String value = null;
		try
		{
			PageMerger pageMerger = (PageMerger)m_service.getCachedObject("PageMerger");
			value = pageMerger.evaluateScript("<$include processBarcodeFileLine$>");
		}
		catch(Exception e)
		{
			String msg = LocaleUtils.encodeMessage( "csDataSourceScriptError", null, value);
			throw new ServiceException(msg, e);
		}
	}

	/**
	 * Ignores every error on close, so cleanup never masks the error that led to it.
	 */
	protected static void closeReader(Reader reader)
	{
		if(reader != null)
		{
			try
			{
				reader.close();
			}
			catch (Throwable ignored)
			{
			}
		}
	}

	/**
	 * Runs the clearBarcodeItem include through the same cached PageMerger to reset the per-item
	 * binder values between items.
	 */
	protected void clearBarcodeItemValues() throws ServiceException, DataException
	{
		String value = null;
		try
		{
			PageMerger pageMerger = (PageMerger)m_service.getCachedObject("PageMerger");
			value = pageMerger.evaluateScript("<$include clearBarcodeItem$>");
		}
		catch(Exception e)
		{
			String msg = LocaleUtils.encodeMessage( "csDataSourceScriptError", null, value);
			throw new ServiceException(msg, e);
		}
	}

	/**
	 * Applies one parsed item. Transfer failures are recorded in dMessage and dMessageText instead
	 * of being thrown, so one bad item is logged and the file keeps going. An invalid transaction
	 * type also only sets the message and skips the transfer.
	 */
	protected void processBarcodeItem() throws ServiceException, DataException
	{
		String barcode = m_binder.get("dBarcode");
		String locationType = m_binder.get("dLocationType");
		String location = m_binder.get("dLocation");

		//validate the request
		boolean isValid = true;
		if(isValid)
		{
			isValid = validateBarcodeTransType();
		}
		if(isValid)
		{//format special characters in the location and barcode values
			// Formatting runs only after the type is valid, and the formatted values are written
			// back so that the transfer calls read them from the binder.
			location = formatBacodeValue(location,m_binder);
			m_binder.putLocal("dLocation",location);
			barcode = formatBacodeValue(barcode,m_binder);
			m_binder.putLocal("dBarcode",barcode);
		}
		if(isValid)
		{
			// moving item from one location to another
			m_binder.putLocal("dActualLocComment","");

			String transType = m_binder.getAllowMissing("dTransType");
			// The validation above has already confirmed that the type is a number from 1 to 9999,
			// so this parse does not fail on the valid path.
			int intTransType = Integer.parseInt(transType);

			String dMessageText = null;
			if(transType.equals("1000") || transType.equals("2000"))
			{//check in/out
				try
				{
					PcmReservationHandler.transferExtItem(true, "actual", locationType, m_binder, m_service);
				}
				catch(Exception e)
				{
					dMessageText = e.getMessage();
					m_binder.putLocal("dMessage","wwBarcodeError");
					m_binder.putLocal("dMessageText",dMessageText);
				}
			}
			else if (transType.equals("3000"))
			{//transfer the permanent and the actual location
				try
				{
					// For 3000 the permanent location is moved first and then the actual one. If
					// the first call throws, the second is never attempted.
					PcmReservationHandler.transferExtItem(true, "permanent", locationType, m_binder, m_service);
					PcmReservationHandler.transferExtItem(true, "actual", locationType, m_binder, m_service);
				}
				catch(Exception e)
				{
					dMessageText = e.getMessage();
					m_binder.putLocal("dMessage","wwBarcodeError");
					m_binder.putLocal("dMessageText",dMessageText);
				}
			}
			// custom Barcode transaction type allocated Integers >= 7000
			else if (intTransType >= 7000 )
			{
				//Call filter for adjusting transaction
				PluginFilters.filter("processSingleBarcodeItem", m_workspace, m_binder, m_service);
			}
		}
		// Puts back the location type read on entry and the location as formatted, whatever the
		// transfer calls left in the binder, so the log row shows the values from the barcode.
		m_binder.putLocal("dLocationType",locationType);
		m_binder.putLocal("dLocation",location);
	}

	/**
	 * Accepts a type only if it parses to 1 through 9999 and its first character is a digit from 1
	 * to 9. For example, "0123" is rejected because its first digit is 0, "12a" is rejected
	 * because it cannot be parsed, and "1000" is accepted.
	 */
	protected boolean validateBarcodeTransType() throws DataException
	{//get transaction type from barcode.
		String transType = m_binder.getAllowMissing("dTransType");
		int intTransType = 0;
		if(transType != null)
		{
			try
			{
				int firstChar = Integer.parseInt(transType.substring(0,1));
				if (firstChar <= 0)
				{
					intTransType = 0;
				}
				else
				{
					intTransType = Integer.parseInt(transType);
				}
			}
			catch (Exception e)
			{
				//Parse error
			}
		}
		else
		{
			transType = "";
		}

		//user should have provided a transaction-type in the barcode.

		if(intTransType == 0  || intTransType < 1 || intTransType > 9999)
		{
			m_binder.putLocal("dMessage","wwBarcodeError");
			m_binder.putLocal("dMessageText",LocaleUtils.encodeMessage("csInvalidBarcodeTransType", null, transType));
			return false;
		}
		return true;
	}

	/**
	 * Appends one row whose values follow the column order set up in processBarcodeFile. The key
	 * is the row number starting at 1; for example, with three rows already present the new key is
	 * "4".
	 */
	protected void logBarcodeTransaction(DataResultSet barcodeLog) throws ServiceException, DataException, ParseStringException
	{
		//get counter for unique entry
		Vector logRow = new Vector();
		int rowCount = barcodeLog.getNumRows() + 1;
		logRow.addElement(rowCount+""); //row count used as key

		String transType = m_binder.getAllowMissing("dTransType");
      if (transType != null && transType.length() != 0)
      {
			// Column 1 of the function table holds the function value, the same column that
			// addFunctionBarcode fills, so the type code is matched against registered function
			// barcodes.
			DataResultSet drset = getFunctionBarcodesResultSet(false);
         if (drset.findRow(1, transType) != null)
         {
	         //check for transaction type text in the PcmFunctionBarcodes result set
				transType = LocaleResources.getString(ResultSetUtils.getValue(drset, "dFunctionName"), m_service);
         }
         else
         {
            //assume its a locale value with a 'ww' pre-fix
				transType = LocaleResources.getString("ww" + transType, m_service);
         }
			logRow.addElement(transType);
      }
      else
         logRow.addElement("");

		String transDateStr = m_binder.getAllowMissing("dTransDate");
		if (transDateStr == null)
		{
			transDateStr = "";
		}
		else
		{
			IdcDateFormat format=new IdcDateFormat();
			format.init("MM/dd/yyyy hh:mm:ss");
			// Parsing the date checks its format; the text is logged exactly as it was given.
			format.parseDate(transDateStr, null,null);
   	}

		String objectType = m_binder.getAllowMissing("dExtObjectType");
		if (objectType == null)
		{
			objectType = "";
		}
		else
		{
			objectType = LocaleResources.getString(objectType, m_service);
   	}

		logRow.addElement(transDateStr);
		logRow.addElement(m_binder.getAllowMissing("dBarcodeItem"));
		logRow.addElement(objectType);
		logRow.addElement(m_binder.getAllowMissing("dBarcode"));

		String barcodeDateStr = m_binder.getAllowMissing("dBarcodeDate");
		if (barcodeDateStr != null && barcodeDateStr.length() > 0)
		{
			IdcDateFormat format=new IdcDateFormat();
			format.init("MM/dd/yyyy hh:mm:ss");
			format.parseDate(barcodeDateStr, null,null);
   	}


		logRow.addElement(barcodeDateStr);
		logRow.addElement(LocaleResources.getString(m_binder.getAllowMissing("dLocationType"), m_service));
		logRow.addElement(m_binder.getAllowMissing("dLocation"));
		logRow.addElement(LocaleResources.getString(m_binder.getAllowMissing("dMessage"), m_service));
		// dMessageText may be an encoded message, for example the one validateBarcodeTransType
		// builds, so it is localized rather than looked up as a plain key.
		String msg = LocaleResources.localizeMessage(m_binder.getAllowMissing("dMessageText"), m_service);
		logRow.addElement(msg);
		barcodeLog.addRow(logRow);
	}

	/**
	 * Saves the log under barcode/logs with a millisecond timestamp in the name. The path is
	 * stored as barcodeLog so that getBarcodeResults can reload it, and the result set is also
	 * added to the current response.
	 */
	protected void writeBarcodeLog(DataResultSet barcodeLog, int numErrors) throws ServiceException
	{
		//create resultset to serialize
		DataBinder logBinder = new DataBinder();
		logBinder.addResultSet("BARCODE_RESULTS", barcodeLog);

		String logDir = DirectoryLocator.getAppDataDirectory() + "barcode/logs/";
		FileUtils.checkOrCreateDirectory(logDir,3);
		String logFileName = "barcodeLog_" + System.currentTimeMillis() + ".hda";
		ResourceUtils.serializeDataBinder(logDir,logFileName,logBinder,true,false);

		m_binder.putLocal("barcodeLog",logDir+logFileName);
		m_binder.addResultSet("BARCODE_RESULTS",barcodeLog);
	}

	/**
	 * Renders the named template with the log as the BarcodeResults result set into an .html file
	 * beside the .hda log. Rendering and write errors are reported and printed but never thrown,
	 * so the run still completes.
	 */
	protected void writeBarcodeLogHTML(String template, DataResultSet barcodeLog, int numErrors)
	{
		//write the log as an HTML page
		String logDir = DirectoryLocator.getAppDataDirectory() + "barcode/logs/";
		String logFileName = "barcodeLog_" + System.currentTimeMillis() + ".html";
		File file = new File(logDir + logFileName);
		BufferedWriter bw = null;

		DataBinder styleParams = new DataBinder(SharedObjects.getSafeEnvironment());
		if(barcodeLog != null)
		{
			styleParams.addResultSet("BarcodeResults", barcodeLog);
		}

		// The merger is built on a fresh binder holding the environment values and the log, so the
		// template cannot see the request binder.
		PageMerger merger = new PageMerger(styleParams, null);
		DynamicHtml dynHtml = SharedObjects.getHtmlPage(template);
		try
		{
			bw = FileUtils.openDataWriter(file);
			dynHtml.outputHtml(bw, merger);
		}
		catch(Exception e)
		{
			String errStr = "errStr";
			SystemUtils.reportError(2, errStr);
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (bw != null)
				{
					bw.flush();
					bw.close();
				}
			}
			catch(IOException e)
			{
				String errStr = "errStr";
				SystemUtils.reportError(2, errStr);
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reloads a saved log into the response; when barcodeLog is absent it does nothing. Only paths
	 * inside barcode/logs are accepted.
	 */
	public void getBarcodeResults() throws ServiceException,  DataException
	{
		DataBinder barcodeResults = new DataBinder();
		String resultsPath = m_binder.getAllowMissing("barcodeLog");
		if(resultsPath == null || resultsPath.length() == 0)
		{
			return;
		}

		String logDir = DirectoryLocator.getAppDataDirectory() + "barcode/logs/";
		boolean isInLogDir = false;
		try
		{
			isInLogDir = isPathInDirectory(resultsPath, logDir);
		}
		catch(IOException e)
		{
			isInLogDir = false;
		}
		if(!isInLogDir)
		{
			String msg = LocaleUtils.encodeMessage("csBarcodeCannotLoadFile", null, resultsPath);
			throw new ServiceException(msg);
		}

		barcodeResults = ResourceUtils.readDataBinderFromPath(resultsPath);
		m_binder.merge(barcodeResults);
	}

	/**
	 * Compares canonical paths, which resolves "..", and adds a trailing separator to the base.
	 * For example, "/data/barcode/logs/../x.hda" becomes "/data/barcode/x.hda" and is rejected,
	 * and "/data/barcode/logs2/a.hda" does not match the base "/data/barcode/logs/".
	 */
	private static boolean isPathInDirectory(String path, String dir) throws IOException
	{
		String base = new File(dir).getCanonicalPath() + File.separator;
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base);
	}

	/**
	 * Both files remain only when an earlier run did not reach its final deletes. The data file's
	 * modification time is then exposed so that the user can be offered a resume.
	 */
	public void checkForUnProcessedFiles() throws ServiceException
	{
		File barcodeFile = new File(setBarcodeFilePath(1));
		File transLogFile = new File(setBarcodeFilePath(2));

		if(barcodeFile.exists() && transLogFile.exists())
		{
			Date dDate = LocaleUtils.parseDateMillis("" + barcodeFile.lastModified());
			m_binder.putLocal("existingBarcodeFile", dDate.toString());
		}
	}

	/**
	 * Applied to location and barcode values. When useExistingBarcodeFormat is on, each "+" is
	 * removed and the following character is lowercased, so "A+BC" becomes "AbC". Each "/E" always
	 * becomes "%", so "12/E3" becomes "12%3".
	 */
	protected static String formatBacodeValue(String value, DataBinder binder)
	{
		//the useExistingBarcodeFormat setting turns on the existing formatting of special characters like +
		boolean useFRMformating = SharedObjects.getEnvValueAsBoolean("useExistingBarcodeFormat", false);

		int beginIndex = value.indexOf("+");
		while(beginIndex >= 0 && beginIndex + 1 < value.length() && useFRMformating)//remove + and lower case the following character
		{
			// A "+" at the very end of the value has no character after it, so it is left as it
			// is.
			value = value.substring(0,beginIndex) + value.substring(beginIndex+1,beginIndex+2).toLowerCase() + value.substring(beginIndex + 2);
			beginIndex = value.indexOf("+");//get next occurence of + in value.
		}

		if(value.indexOf("/E") > -1)
		{
			value = value.replaceAll("/E","%");//replace /E with %
		}

		return value;
	}

	/**
	 * The first action parameter names the result set returned. The system function barcodes are
	 * merged with the custom ones from custom_function_barcodes.hda, keyed on dFunctionValue.
	 */
	public void getFunctionBarcodesInfo() throws  DataException, ServiceException
	{
		String resultSetName = m_currentAction.getParamAt(0);

		//get the system functions barcodes
		DataResultSet drset = new DataResultSet();
		drset.copy(SharedObjects.getTable("PcmFunctionBarcodes"));
		//get the custom function barcodes
		PcmCustomMetaHandler.loadTable(m_workspace, "evvotia/config", "custom_function_barcodes.hda", "PcmFunctionBarcodesCustom");
		DataResultSet drsetCustom = SharedObjects.getTable("PcmFunctionBarcodesCustom");
		if (drsetCustom != null)
      		drset.merge("dFunctionValue",drsetCustom,false);

		m_binder.addResultSet(resultSetName,drset);
	}

	/**
	 * With getCustomOnly set, the system rows are removed before merging, so the result holds only
	 * custom entries. addFunctionBarcode and deleteFunctionBarcode use this form when they rewrite
	 * the custom file.
	 */
	public DataResultSet getFunctionBarcodesResultSet(boolean getCustomOnly) throws DataException, ServiceException
	{
		//get the system functions barcodes
		DataResultSet drset = new DataResultSet();
		drset.copy(SharedObjects.getTable("PcmFunctionBarcodes"));
		if(getCustomOnly)
			drset.removeAll();

		//get the custom function barcodes
		PcmCustomMetaHandler.loadTable(m_workspace, "evvotia/config", "custom_function_barcodes.hda", "PcmFunctionBarcodesCustom");
		DataResultSet drsetCustom = SharedObjects.getTable("PcmFunctionBarcodesCustom");
		if (drsetCustom != null)
      		drset.merge("dFunctionValue",drsetCustom,false);

		return drset;
	}

	/**
	 * Adds a custom function barcode. The name and value are required, the value must not already
	 * be registered, and the value must be an integer from 7000 to 9999, the range that
	 * processBarcodeItem sends to the plugin filter.
	 */
	public void addFunctionBarcode() throws DataException, ServiceException
	{
		String functionValue = m_binder.get("dFunctionValue");
		String functionName = m_binder.get("dFunctionName");

		//both the function value and the function name are required
		if((functionValue == null || functionValue.length() <= 0) ||
		   (functionName == null || functionName.length() <= 0))
		{
			String msg = LocaleResources.getString("csFunctionBarcodeRequiredValues", m_service);
			throw new ServiceException(msg);
		}

		//reject the function barcode value if it already exists
		DataResultSet drsetFuncBarcodes = getFunctionBarcodesResultSet(false);
  		if(drsetFuncBarcodes.findRow(1,functionValue) != null)
  		{
  			String msg = LocaleResources.getString("csFunctionBarcodeAlreadyExists", m_service, functionValue);
			throw new ServiceException(msg);
  		}

		//function barcode values from 7000 to 9999 only
		try
		{
			// A non-numeric value such as "70a0" throws here, and the catch below turns it into
			// the same invalid-code error as an out-of-range value.
			int intFuncValue = Integer.parseInt(functionValue);
			if (intFuncValue < 7000 || intFuncValue > 9999)
			{
				String msg = LocaleResources.getString("csFunctionBarcodeInvalidCode", m_service, functionValue);
				throw new ServiceException(msg);
			}
		}
		catch(java.lang.Exception ex)
		{
			String msg = LocaleResources.getString("csFunctionBarcodeInvalidCode", m_service, functionValue);
			throw new ServiceException(msg);
		}

		//add the new function barcode
		drsetFuncBarcodes = getFunctionBarcodesResultSet(true);
		Vector newRow = drsetFuncBarcodes.createEmptyRow();
		newRow.setElementAt(functionName,0);
		newRow.setElementAt(functionValue,1);
		// New rows get "0" in the third column; only the custom rows are written back to the file.
		newRow.setElementAt("0",2);
		drsetFuncBarcodes.addRow(newRow);

		//save the updated table to file
		NorraNoTables.writeTable(drsetFuncBarcodes, "custom_function_barcodes.hda", "PcmFunctionBarcodesCustom", "evvotia/config", m_service);
	}

	/**
	 * Deletes a custom function barcode. The value must exist, and entries whose dIsSystem is true
	 * cannot be removed.
	 */
	public void deleteFunctionBarcode() throws DataException, ServiceException
	{
		String functionValue = m_binder.get("dFunctionValue");

		if(functionValue != null && functionValue.length() <= 0)
		{
			String msg = "deleteFunctionBarcode() requires a fuction value";
			throw new ServiceException(msg);
		}

		//the function barcode value must exist
		DataResultSet drsetFuncBarcodes = getFunctionBarcodesResultSet(false);
  		if(drsetFuncBarcodes.findRow(1,functionValue) == null)
  		{
  			String msg = LocaleResources.getString("csFunctionBarcodeNoExists", m_service, functionValue);
			throw new ServiceException(msg);
  		}
  		// Reads dIsSystem from the row that findRow just made current.
  		boolean isSystemFunc = StringUtils.convertToBool(ResultSetUtils.getValue(drsetFuncBarcodes, "dIsSystem"), false);
  		if(isSystemFunc)
  		{
  			String msg = LocaleResources.getString("csFunctionBarcodeCannotDeleteSystemFunction", m_service, functionValue);
			throw new ServiceException(msg);
  		}

		//delete the function barcode
		drsetFuncBarcodes = getFunctionBarcodesResultSet(true);
		// Finds the row again in the custom-only set, because the previous lookup made a row
		// current in a different result set.
		drsetFuncBarcodes.findRow(1,functionValue);
		drsetFuncBarcodes.deleteCurrentRow();

		//save the updated table to file
		NorraNoTables.writeTable(drsetFuncBarcodes, "custom_function_barcodes.hda", "PcmFunctionBarcodesCustom", "evvotia/config", m_service);
	}

	/**
	 * The first action parameter names the result set. The optional second one forces the barcode
	 * type, "object" or "storage"; when it is omitted, the type is decided from the data.
	 */
	public void fixReportBarcodeValues() throws DataException
	{
		int numOfParams = m_currentAction.getNumParams();

		String resultSetName = m_currentAction.getParamAt(0);
		String barcodeType = "";
		if(numOfParams > 1)
		{
			barcodeType = m_currentAction.getParamAt(1);
		}
		fixReportBarcodeValues(resultSetName,barcodeType);
	}

	/**
	 * Adds type prefixes to barcode columns in a report: "O" or "S" for dBarcode, and "U" for
	 * uBarcode and dRequestor_Barcode when they are not empty. Missing columns are skipped, and an
	 * empty or missing result set is left unchanged.
	 */
	public void fixReportBarcodeValues(String rsetName,String barcodeType) throws DataException
	{
		DataResultSet reportData = (DataResultSet) m_binder.getResultSet(rsetName);
		if(reportData == null || reportData.isEmpty())
		{
			return;
		}

		FieldInfo fi = new FieldInfo();
		reportData.getFieldInfo("dBarcode",fi);
		int dBarcodeIndex = fi.m_index;

		fi = new FieldInfo();
		reportData.getFieldInfo("uBarcode",fi);
		int  uBarcodeIndex = fi.m_index;

		fi = new FieldInfo();
		reportData.getFieldInfo("dRequestor_Barcode",fi);
		int  rBarcodeIndex = fi.m_index;

		boolean detectBarcodeType = barcodeType == null || barcodeType.length() == 0;
		if(dBarcodeIndex > -1 || uBarcodeIndex > -1 || rBarcodeIndex > -1)
		{
			reportData.first();
			while(reportData.isRowPresent())
			{
				//Add the type character to the barcode if the barcode column exist
				if(dBarcodeIndex > -1)
				{
					String barcodeValue = reportData.getStringValue(dBarcodeIndex);
					if(detectBarcodeType)
					{
						Workspace ws = m_service.getWorkspace();
						// A barcode that resolves to storage information is treated as storage,
						// otherwise as object. For example, "123" with a storage match becomes
						// "S123", and without a match it becomes "O123".
						DataResultSet drset = PcmLocationUtils.getStorageInfoFromBarcode(barcodeValue, ws);
						barcodeType = "storage"; //assume that its a storage location first

						//if its not a valid storage location then assume its location on the object.
						if(drset == null || drset.isEmpty())
						{
							barcodeType = "object";
						}
					}
					// Any forced type other than "object" or "storage" leaves dBarcode unprefixed.
					if(barcodeType.equals("object"))
					{
						barcodeValue = "O"+ barcodeValue;
					}
					else if(barcodeType.equals("storage"))
					{
						barcodeValue = "S"+ barcodeValue;
					}
					reportData.setCurrentValue(dBarcodeIndex,barcodeValue);
				}
				if(uBarcodeIndex > -1)
				{
					String barcodeValue = reportData.getStringValue(uBarcodeIndex);
					if(barcodeValue != null && barcodeValue.length() > 0)
					{
						barcodeValue = "U"+ barcodeValue;
						reportData.setCurrentValue(uBarcodeIndex,barcodeValue);
					}
				}
				if(rBarcodeIndex > -1)
				{
					String barcodeValue = reportData.getStringValue(rBarcodeIndex);
					if(barcodeValue != null && barcodeValue.length() > 0)
					{
						barcodeValue = "U"+ barcodeValue;
						reportData.setCurrentValue(rBarcodeIndex,barcodeValue);
					}
				}
				reportData.next();
			}
		}
		//update the local data with the changes
		m_binder.addResultSet(rsetName,reportData);
	}

	/* Returns version information. */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev$";
	}
}

/*
 * Service handler methods for an external records adapter: they export the file plan as a
 * downloadable XML file, merge an uploaded archive of external log files into a per-source log
 * directory, and record freeze batches. Each public method reads its inputs from the request
 * binder m_binder and reports back through ermStatusCode, set to "0" on success and to "101" or
 * "102" before rethrowing a failure. The log and freeze methods delegate directory naming, index
 * writing and batch status rows to m_ermHandler, and take the external source name from
 * m_adapterCommonHandler. getXMLFilePlan calls getXMLRetentionObjects when retention objects are
 * requested, and uploadExternalLogFile uses isFileInLogDir to filter archive entries.
 */
package lorladex;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.LogDirInfo;
import zendatra.common.LogFileInfo;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.Sort;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataSerializeUtils;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.FileService;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceHandler;
import zendatra.server.ServiceManager;
import zendatra.shared.SharedObjects;
import zendatra.zip.ZipFunctions;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;
import norrano.RecordsProcessingUtils;

/**
 * Runs as a handler attached to a service; m_service, m_binder, m_workspace and m_currentAction
 * come from ServiceHandler and describe the current request.
 */
public class AdapterOrigHandler extends ServiceHandler
{
	// variables
	protected ErmHandler m_ermHandler = null;
	/**
	 * Neither helper is assigned in this class, so both must be set before the log upload and
	 * freeze methods run, since those methods dereference them.
	 */
	protected AdapterCommonHandler m_adapterCommonHandler = null;
	
	///////////////////////////////////////////////////////////////////////////
	// xml file plan
	///////////////////////////////////////////////////////////////////////////
	/*
	 *  Builds the fileplan as xml and sends it as the download "fileplan.xml".
	 *  With isIncludeRetentionObjects the retention objects are exported instead of
	 *  series and categories; isPartial limits the output to one objectID/objectType,
	 *  includeFavorites puts the favorites series last.
	 */
	public void getXMLFilePlan() throws DataException, ServiceException
	{
		try
		{
			// The whole document is built in memory and written to disk only once it is complete,
			// so a failure midway never reaches the download settings below.
			StringBuffer xmlFilePlan = new StringBuffer();
			Workspace ws = m_service.getWorkspace();
			String encoding = "UTF8";
			// The XML header and the file writer both use isoEncoding, so the declared encoding
			// matches the bytes written; if no ISO name is known, the plain name is used.
			String isoEncoding = DataSerializeUtils.getIsoEncoding(encoding);
			if (isoEncoding == null)
				isoEncoding = encoding;
			xmlFilePlan.append("<?xml version='1.0' encoding='" + isoEncoding + "' ?>\n");

			xmlFilePlan.append("<FilePlan>\n");

			boolean isIncludeRetentionObjects = DataBinderUtils.getBoolean(m_binder, "isIncludeRetentionObjects", false);
			if (isIncludeRetentionObjects)
			{
				getXMLRetentionObjects(xmlFilePlan);
			}
			else
			{
				// The action's parameters name series and category result sets already in the
				// binder; any third parameter, whatever its value, only switches on access-right
				// checking.
				String seriesListName = m_currentAction.getParamAt(0);
				String categoryListName = m_currentAction.getParamAt(1);
				boolean checkAccessRights = (false);
				if (m_currentAction.getNumParams() > 2)
				{
					checkAccessRights = true;
				}

				String isPartialStr = m_binder.getLocal("isPartial");
				boolean isPartial = StringUtils.convertToBool(isPartialStr, false);
				String includeFavStr = m_binder.getLocal("includeFavorites");
				boolean includeFavorites = StringUtils.convertToBool(includeFavStr, false);

				if (isPartial)
				{
					String objectID = m_binder.getLocal("objectID");
					String objectType = m_binder.getLocal("objectType");

					// objectType is matched case-insensitively; any value other than series or
					// category adds nothing, leaving an empty FilePlan element.
					if (objectType.equalsIgnoreCase("series"))
					{
						DataResultSet seriesRS = (DataResultSet)m_binder.getResultSet(seriesListName);
						recursiveXmlFilePlanSeries(ws, xmlFilePlan, seriesRS, " ", checkAccessRights, objectID);
					}
					else if (objectType.equalsIgnoreCase("category"))
					{
						DataResultSet categoryRS = (DataResultSet)m_binder.getResultSet(categoryListName);
						recursiveXmlFilePlanCategory(ws, xmlFilePlan, categoryRS, " ", checkAccessRights, objectID);
					}
				}
				else if (includeFavorites)
				{
					// The root series are scanned once: each dSeriesName is replaced in place by
					// its localized string, and the MyFavorites row is copied aside with its index
					// remembered.
					DataResultSet rootSeriesRS = (DataResultSet)m_binder.getResultSet("ROOT_SERIES");
					DataResultSet favSeriesRS = new DataResultSet();
					favSeriesRS.copyFieldInfo(rootSeriesRS);

					int index = rootSeriesRS.getFieldInfoIndex("dSeriesName");
					int favRow = -1;
					for (rootSeriesRS.first(); rootSeriesRS.isRowPresent(); rootSeriesRS.next())
					{
						String seriesName = rootSeriesRS.getStringValueByName("dSeriesName");
						seriesName = LocaleResources.getString(seriesName, m_service);
						rootSeriesRS.setCurrentValue(index, seriesName);
						if (rootSeriesRS.getStringValueByName("dSeriesID").equals("MyFavorites"))
						{
							favSeriesRS.addRowWithList(rootSeriesRS.getCurrentRowAsList());
							favRow = rootSeriesRS.getCurrentRow();
						}
					}
					// The row is deleted only after the loop, so the cursor walk is not disturbed;
					// first() then rewinds the cursor, which the loop left past the last row.
					if (favRow >= 0)
					{
						rootSeriesRS.deleteRow(favRow);
					}
					rootSeriesRS.first();

					recursiveXmlFilePlanSeries(ws, xmlFilePlan, rootSeriesRS, " ", checkAccessRights, null);

					// When a favorites row was found, it is written last as a Series element, and
					// the full series and category result sets named by the action are emitted
					// inside it.
					if (favSeriesRS.first())
					{
						Vector columns = RecordsProcessingUtils.getResultSetColumnNames(favSeriesRS);
						Vector row = favSeriesRS.getCurrentRowValues();
						xmlFilePlan.append(" <Series>\n");
						appendXmlFields(xmlFilePlan, columns, row, favSeriesRS, "  ", true);

						DataResultSet seriesRS = (DataResultSet)m_binder.getResultSet(seriesListName);
						recursiveXmlFilePlanSeries(ws, xmlFilePlan, seriesRS, " ", checkAccessRights, null);
						DataResultSet categoryRS = (DataResultSet)m_binder.getResultSet(categoryListName);
						recursiveXmlFilePlanCategory(ws, xmlFilePlan, categoryRS, " ", checkAccessRights, null);
						xmlFilePlan.append(" </Series>\n");
					}
				}
				else
				{
					DataResultSet seriesRS = (DataResultSet)m_binder.getResultSet(seriesListName);
					recursiveXmlFilePlanSeries(ws, xmlFilePlan, seriesRS, " ", checkAccessRights, null);

					// Category output is optional here: an empty or missing second action
					// parameter writes series only.
					if ((categoryListName != null) && (categoryListName.length() > 0))
					{
						DataResultSet categoryRS = (DataResultSet)m_binder.getResultSet(categoryListName);
						recursiveXmlFilePlanCategory(ws, xmlFilePlan, categoryRS, " ", checkAccessRights, null);
					}
				}
			}
			xmlFilePlan.append("</FilePlan>\n");
			String xmlFilePlanString = xmlFilePlan.toString();

			String strFileName = "fileplan.xml";
			String strType = "application/xhtml+xml";
			// The temp name joins the binder's temporary directory with a fresh file counter, and
			// the path is registered with the binder as a temporary file.
			String tempfile = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + ".xml";
			m_binder.addTempFile(tempfile);
			File file = new File(tempfile);
			// Writing ends before the download settings below are applied; those casts require the
			// running service to be a FileService, and a ClassCastException is caught below as a
			// RuntimeException with status 101.
			Writer writer = FileUtils.openDataWriter(file, isoEncoding);
			writer.write(xmlFilePlanString);
			writer.close();
			writer = null;

			((FileService)(Object)m_service).setDownloadName(strFileName);
			((FileService)(Object)m_service).setDownloadFormat(strType);
			((FileService)(Object)m_service).setFile(tempfile);
			((FileService)(Object)m_service).setSendFile(true);
			// The path is also left in tempXmlFilePath for later steps of the same request.
			m_binder.putLocal("tempXmlFilePath", tempfile);
		} 
		catch (IOException e)
		{
			// Every failure sets status 101. An IOException is rewrapped as a ServiceException so
			// only declared types escape, while runtime messages are passed on unlocalized.
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw new ServiceException(e.getMessage());			
		}
		catch (DataException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;			
		}
		catch (ServiceException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;			
		}
		catch (RuntimeException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", e.getMessage());
			throw e;			
		}
		// Reached only when no exception escaped above.
		m_binder.putLocal("ermStatusCode", "0");
	}
	
	/**
	 * Get retention objects export file as part of filplan. 
	 * @param xmlFilePlan
	 * @throws ServiceException
	 */
	public void getXMLRetentionObjects(StringBuffer xmlFilePlan)  throws DataException, ServiceException
	{
		// First pass: each manifest row in the retention group is passed to the export service as
		// a flag set to "1" under its Name.
		DataBinder manifestBinder  = new DataBinder();
		ArrayList<String> retentionList = new ArrayList<String>();
		DataResultSet manifestSet = SharedObjects.getTable("ImportExportManifest");
		for (manifestSet.first(); manifestSet.isRowPresent(); manifestSet.next()) 
		{
			String manifestGroup = ResultSetUtils.getValue(manifestSet, "Group");
			if ((manifestGroup != null) && manifestGroup.equalsIgnoreCase("retention"))
			{
				String manifestName = ResultSetUtils.getValue(manifestSet, "Name");
				manifestBinder.putLocal(manifestName, "1");
				retentionList.add(manifestName);
			}
		}
		// The export runs as a nested service whose binder is seeded from the secure environment
		// plus those flags, with aExportDate copied over only when the request has one.
		DataBinder serviceBinder = new DataBinder(SharedObjects.getSecureEnvironment());
		serviceBinder.merge(manifestBinder);
		String exportDateStr = m_binder.getLocal("aExportDate");
		if (exportDateStr != null)
		{
			serviceBinder.putLocal("aExportDate", exportDateStr);
		}
		ServiceData serviceData = ServiceManager.getService("UIE_EXPORT_ARCHIVE");

		Service service = ServiceManager.createService(serviceData.m_classID, m_workspace,
				null, serviceBinder, serviceData);

		// The nested service is prepared in this order: user data and the CacheExportBinder
		// condition are set before handlers are created and the request runs. The binder it built
		// is then read back from its cache as ExportBinder.
		service.setUserData(m_service.getUserData());
		service.setConditionVar("CacheExportBinder", true);
		service.createHandlersForService();
		service.initDelegatedObjects();
		service.doRequest();
		DataBinder exportBinder = (DataBinder)service.getCachedObject("ExportBinder");

		// get data from DataBinder and constructs XML fileplan
		String indent = " ";
		// The second pass walks the same manifest rows, so the output follows manifest order.
		for (manifestSet.first(); manifestSet.isRowPresent(); manifestSet.next())
		{
			String manifestGroup = ResultSetUtils.getValue(manifestSet, "Group");
			if ((manifestGroup != null) && manifestGroup.equalsIgnoreCase("retention"))
			{
				String rsetNameListStr = ResultSetUtils.getValue(manifestSet, "ResultSetName");
				// ResultSetName is a comma-separated list with ^ as the escape character. A
				// nonempty ExportActionCopy caps how many names are read: names "A,B,C" with
				// ExportActionCopy 2 emit only A and B, and an unparseable value keeps all three.
				Vector rsetNameList = StringUtils.parseArrayEx(rsetNameListStr, ',', '^', true);
				int numSets = rsetNameList.size();
				String exportActionCopy = ResultSetUtils.getValue(manifestSet, "ExportActionCopy");
				if ((exportActionCopy != null) && (exportActionCopy.length() > 0))
				{
					numSets = NumberUtils.parseInteger(exportActionCopy, numSets);
				}
				for (int i = 0; i < numSets; i++)
				{
					String rsetName  = (String)rsetNameList.elementAt(i);
					DataResultSet drset = (DataResultSet)exportBinder.getResultSet(rsetName);
					// Result sets absent from the export binder are skipped without error.
					if (drset != null)
					{
						Vector columns = RecordsProcessingUtils.getResultSetColumnNames(drset);

						for (drset.first(); drset.isRowPresent() ; drset.next())
						{
							// Each row becomes one element named after its result set, with CRLF
							// line ends and its fields indented one space deeper.
							xmlFilePlan.append(indent + "<" + rsetName + ">\r\n");
							Vector row = drset.getCurrentRowValues();
							appendXmlFields(xmlFilePlan, columns, row, drset, indent + " ", true, true);
							xmlFilePlan.append(indent + "</" + rsetName + ">\r\n");
						}
					}
				}
			}
		}
	}

	/*
	 *  Uploads an archive of external source log files into the log directory.
	 *  Reads logID, logFile and logFile:path from the binder.
	 */
	public void uploadExternalLogFile() throws DataException, ServiceException
	{
		try
		{
			// logID and both logFile values are required; logFile:path is where the uploaded
			// archive was stored.
			String logID = m_binder.getLocal("logID");
			if ((logID == null) || (logID.length() == 0)) {
				throw new ServiceException(LocaleResources.getString("csErmExternalParameterMissing", null, "logID"));
			}

			String logFile = m_binder.getLocal("logFile");
			String logFilePath = m_binder.getLocal("logFile:path");
			if ((logFile == null) || (logFile.length() == 0) || (logFilePath == null) || (logFilePath.length() == 0))
			{
				throw new ServiceException(LocaleResources.getString("csErmExternalParameterMissing", null, "logFile"));
			}

			String extLogsSubdir = SharedObjects.getEnvironmentValue("WeblayoutDir")
					+ "groups/secure/logs/externalsource/";
			// Each source's logs live in their own subdirectory under the secure weblayout area,
			// named by m_ermHandler from logID; temp/ inside it holds extractions whose names
			// clash.
			String dirForLogs = extLogsSubdir + m_ermHandler.getDirectoryNameForLogs(logID, m_binder) + "/"; 
			boolean isNewLogDir = StringUtils.convertToBool(m_binder.getLocal("isNewLogDir"), false);

			String tempDir = dirForLogs + "temp/";

			// The archive must contain index.hda; its LogFiles table lists each file's name and
			// ODBC date.
			DataBinder manifestData = ZipFunctions.extractFileAsDataBinder(logFilePath, "index.hda");

			DataResultSet docRS = (DataResultSet)manifestData.getResultSet("LogFiles");
			// nothing to do without a list of log files in the archive
			if (docRS == null)
			{
				return;
			}

			// get current log files info
			DataResultSet curLogFilesRS = m_ermHandler.getCurLogFilesInfo(dirForLogs);

			// current and uploaded log files, sorted by date below
			LogFileInfo[] fileInfo = new LogFileInfo[curLogFilesRS.getNumRows() + docRS.getNumRows()];
			// Existing files are tagged m_logNum 0 and uploaded ones 1, so after sorting the keep
			// loop can tell which to delete from disk and which to extract. The array is sized for
			// both lists, and numLogFiles counts the filled slots.
			int numLogFiles = 0;
			HashMap curDateFileMap = new HashMap();
			for (curLogFilesRS.first(); curLogFilesRS.isRowPresent(); curLogFilesRS.next())
			{
				String dateStr = ResultSetUtils.getValue(curLogFilesRS, "date");
				LogFileInfo info = new LogFileInfo();
				info.m_name = ResultSetUtils.getValue(curLogFilesRS, "filename");
				info.m_timeStamp = Calendar.getInstance();
				info.m_timeStamp.setTime(LocaleUtils.parseODBC(dateStr));
				info.m_logNum = 0;
				// Dates of existing files are remembered so that an uploaded entry with the same
				// date is skipped rather than stored twice.
				curDateFileMap.put(dateStr, "1");
				fileInfo[numLogFiles++] = info;
			}

			// add manifest data to log file list
			for (docRS.first(); docRS.isRowPresent(); docRS.next())
			{
				String dateStr = ResultSetUtils.getValue(docRS, "date");
				String docFileName = ResultSetUtils.getValue(docRS, "filename");
				// Entries whose name would resolve outside the log directory are left out entirely
				// and are never extracted.
				if (!isFileInLogDir(dirForLogs, docFileName))
				{
					continue;
				}
				LogFileInfo info = new LogFileInfo();
				info.m_name = docFileName;
				info.m_timeStamp = Calendar.getInstance();
				info.m_timeStamp.setTime(LocaleUtils.parseODBC(dateStr));
				info.m_logNum = 1;
				fileInfo[numLogFiles++] = info;
			}

			// Only the filled slots are sorted, by the ordering Log defines for LogFileInfo; the
			// keep loop retains whichever entries come first in that order.
			Sort.sort(fileInfo, 0, numLogFiles-1, new Log());

			HashMap fileNameMap = new HashMap();
			File dirFile = new File(dirForLogs);
			// This directory snapshot is taken before any extraction. It is used to detect name
			// clashes and later drives cleanup, so files extracted during this call are never in
			// it.
			String[] listOfFilesInDir = dirFile.list();
			int numFiles = listOfFilesInDir.length;
			for (int i=0; i<numFiles; i++)
			{
				String fileName = listOfFilesInDir[i];
				String filePath = dirForLogs+fileName;
				File currentFile = new File(filePath);
				if (!currentFile.isDirectory())
				{
					fileNameMap.put(fileName, fileName);
				}
			}

			// keep at most maxFiles log files
			int maxFiles = NumberUtils.parseInteger(SharedObjects.getEnvironmentValue("MaxNumberOfExternalLogFiles"), 30);

			// isTempDirUsed ensures temp/ is created only once and is removed after the index is
			// rebuilt.
			boolean isTempDirUsed = false;
			String[] columns = {"filename", "date"};
			DataResultSet newLogFileRS = new DataResultSet(columns);
			HashMap filesNeeded = new HashMap();
			// loop thru list of files
			int count = 0;
			// count grows only for kept entries, so skipped duplicates don't use up the limit;
			// with maxFiles 30, every entry after the thirtieth kept one is dropped.
			for (int i=0; i<numLogFiles; i++)
			{
				boolean isNeeded = true;
				String fileName = fileInfo[i].m_name;
				// The date is reformatted from the parsed timestamp, so the duplicate check
				// matches the raw strings in curDateFileMap only when those are already in this
				// ODBC form.
				String dateStr = LocaleUtils.formatODBC(fileInfo[i].m_timeStamp.getTime());
				Vector row = new Vector();

				// old files get deleted 
				if (count > (maxFiles - 1))
				{
					isNeeded = false;
				}

				if (!isNeeded)
				{
					// delete dropped files that are already in the log directory
					if (fileInfo[i].m_logNum == 0)
					{
						File file = new File(dirForLogs+fileName);
						if (file.exists())
						{
							file.delete();
						}
					}
				}
				else if (isNeeded)
				{
					// skip uploaded files whose date is already recorded
					if (!(curDateFileMap.get(dateStr) == null || fileInfo[i].m_logNum != 1))
					{
						continue;
					}

					// we have a log file from manifest to add
					if (fileInfo[i].m_logNum == 1)
					{
						boolean isAlreadyExists = true;
						// Clash detection uses the snapshot, so an entry is renamed only when its
						// name was already in the directory before this upload.
						if (fileNameMap.get(fileName) == null)
						{
							isAlreadyExists = false;
						}
						if (!isAlreadyExists)
						{
							// ok, just extract the file the way it is
							ZipFunctions.extractFileFromZip(logFilePath, fileName, dirForLogs + fileName);
						}
						else
						{
							// file exists, extract it in temp dir, then copy it under a new name
							if (!isTempDirUsed)
							{
								FileUtils.checkOrCreateSubDirectory(dirForLogs, "temp/");
							}
							ZipFunctions.extractFileFromZip(logFilePath, fileName, tempDir + fileName);
							// The copy gets the current millisecond time as a prefix (123 and
							// a.log give 123a.log), and the entry takes the new name so the index
							// and the keep list record it.
							long ts = System.currentTimeMillis();
							String newFileName = ts + fileName;
							FileUtils.copyFile(tempDir + fileName, dirForLogs + newFileName);
							fileInfo[i].m_name = newFileName;
							isTempDirUsed = true;
						}
					}

					// remember kept log files
					row.add(fileInfo[i].m_name);
					row.add(dateStr);
					newLogFileRS.addRow(row);
					count++;
					filesNeeded.put(fileInfo[i].m_name, fileInfo[i].m_name);
				}
			}

			// The index page is rebuilt from the kept rows only, with logID as its header.
			LogDirInfo logDirInfo = new LogDirInfo("system");
			logDirInfo.m_dir = dirForLogs;
			logDirInfo.m_indexPage = "index.htm";
			logDirInfo.m_header = logID;

			m_ermHandler.updateLogsIndexFile(logDirInfo, newLogFileRS);

			// clean up
			if (isTempDirUsed)
			{
				File file =  new File(tempDir);
				if (file.exists())
				{
					FileUtils.deleteDirectory(file, true);
				}
			}

			// Only names from the pre-upload snapshot are considered here, so newly extracted
			// files can't be removed; a dropped uploaded entry was never extracted at all.
			numFiles = listOfFilesInDir.length;
			for (int i=0; i<numFiles;i++)
			{
				String fileName = listOfFilesInDir[i];
				String filePath = dirForLogs+fileName;
				File currentFile = new File(filePath);
				if (currentFile.exists())
				{
					// delete files that are no longer kept, except the index files
					if (!(fileName.equalsIgnoreCase("index.htm") || fileName.equalsIgnoreCase("index.hda") || filesNeeded.get(fileName) != null))
					{
						currentFile.delete();
					}
				}
			}

			DataBinder db = new DataBinder();
			newLogFileRS.first();
			db.addResultSet("LogFiles", newLogFileRS);
			// index.hda in the log directory is rewritten with just the kept files and their
			// dates.
			ResourceUtils.serializeDataBinder(dirForLogs, "index.hda", db, true, false);

			// For a new directory, the directory map already in the request binder is copied,
			// saved as logDirNameMap.hda in the parent externalsource directory, and published as
			// a shared table.
			if (isNewLogDir)
			{
				db.clearResultSets();
				ResultSet rset = (ResultSet)m_binder.getResultSet("ExternalLogDirectoryMap");
				DataResultSet logDirMapRS = new DataResultSet();
				logDirMapRS.copy(rset);
				db.addResultSet("ExternalLogDirectoryMap", logDirMapRS);
				ResourceUtils.serializeDataBinder(extLogsSubdir, "logDirNameMap.hda", db, true, false);
				SharedObjects.putTable("ExternalLogDirectoryMap", logDirMapRS);
			}
		}
		catch (ServiceException e)
		{
			// Failures set status 101; a DataException passes through without setting a status
			// here.
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;			
		}
		catch (RuntimeException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", e.getMessage());
			throw e;			
		}					
		m_binder.putLocal("ermStatusCode", "0");
	}

	/**
	 * Returns true only when fileName names an entry directly inside dir after resolving dot
	 * segments and links: a.log passes, while ../a.log and sub/a.log fail. Null or empty names and
	 * path errors return false.
	 */
	private boolean isFileInLogDir(String dir, String fileName)
	{
		if ((fileName == null) || (fileName.length() == 0))
		{
			return false;
		}
		try
		{
			File dirFile = new File(dir).getCanonicalFile();
			File file = new File(dirFile, fileName).getCanonicalFile();
			return dirFile.equals(file.getParentFile());
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/*
	 *   Gets the list of content items which have been frozen and thus
	 *   	need to be frozen in the external source, into "externalFreezeList".
	 */
	public void getExternalFreezeList() throws DataException, ServiceException
	{
		// errorMessage and taskID start empty so the finally block can always run; on success, the
		// batch row is closed with an empty message.
		String errorMessage = "";
		String taskID = "";
		try
		{
			String extSourceName = m_adapterCommonHandler.getExternalSourceName();
			// A freezeRetrieve batch row is opened before the list is built and closed in finally
			// with the item count of externalFreezeList, whether or not the build succeeded.
			taskID = m_ermHandler.addExternalBatchStatusRow(null, extSourceName, "freezeRetrieve", 0);
			getExternalFreezeListSub("externalFreezeList", "1");
		}
		catch (DataException e)
		{
			errorMessage = LocaleResources.localizeMessage(e.getMessage(), m_service);
			// Retrieval failures use status 102, unlike the 101 used by the other methods.
			m_binder.putLocal("ermStatusCode", "102");
			m_binder.putLocal("ermStatusMessage", errorMessage);
			throw e;
			
		}
		catch (ServiceException e)
		{
			errorMessage =  LocaleResources.localizeMessage(e.getMessage(), m_service);
			m_binder.putLocal("ermStatusCode", "102");
			m_binder.putLocal("ermStatusMessage", errorMessage);
			throw e;
		}
		catch (RuntimeException e)
		{
			errorMessage = e.getMessage();
			m_binder.putLocal("ermStatusCode", "102");
			m_binder.putLocal("ermStatusMessage", errorMessage);			
			throw e;
		}
		finally
		{
			int numberOfItems = m_ermHandler.getNumberofItemsInBatch("externalFreezeList", m_binder);
			ErmHandler.updateExternalBatchStatusRow(taskID, "complete", System.currentTimeMillis(), errorMessage, numberOfItems);
		}
		
		m_binder.putLocal("ermStatusCode", "0");
	}
	
	/*
	 *  Marks content items as frozen, using the result sets
	 *  "freezeCompletedList" and "freezeErrors".
	 */
	public void markSelectedItemsFrozen() throws DataException, ServiceException
	{
		String errorMessage = "";
		String taskIDCompleted = "";
		String taskIDErrors = "";
		int numberOfItemsCompleted = 0;
		int numberOfItemsErrors = 0;
		try
		{
			String extSourceName = m_adapterCommonHandler.getExternalSourceName();
			// Counts are taken before marking, and a batch status row is opened only for a list
			// that has items, one row for completions and one for errors.
			numberOfItemsCompleted = m_ermHandler.getNumberofItemsInBatch("freezeCompletedList", m_binder);
			numberOfItemsErrors = m_ermHandler.getNumberofItemsInBatch("freezeErrors", m_binder);
			if (numberOfItemsCompleted > 0)
				taskIDCompleted = m_ermHandler.addExternalBatchStatusRow(null, extSourceName, "freezeComplete", 0);

			if (numberOfItemsErrors > 0)
				taskIDErrors = m_ermHandler.addExternalBatchStatusRow(null, extSourceName, "freezeErrors", 0);

			markExternalFreezeListSub("freezeCompletedList", "freezeErrors", true);
		}
		catch (ServiceException e)
		{
			errorMessage = LocaleResources.localizeMessage(e.getMessage(), m_service);
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", errorMessage);
			throw e;			
		}
		catch (RuntimeException e)
		{
			errorMessage = e.getMessage();
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", errorMessage);
			throw e;			
		}
		finally
		{
			// Only the rows opened above are updated, using the counts taken before marking; both
			// rows receive the same error message.
			if (numberOfItemsCompleted > 0)
				ErmHandler.updateExternalBatchStatusRow(taskIDCompleted, "complete", System.currentTimeMillis(), errorMessage, numberOfItemsCompleted);

			if (numberOfItemsErrors > 0)
				ErmHandler.updateExternalBatchStatusRow(taskIDErrors, "complete", System.currentTimeMillis(), errorMessage, numberOfItemsErrors);
		}
		
		m_binder.putLocal("ermStatusCode", "0");
	}
}

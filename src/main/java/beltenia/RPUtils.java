/*
 * Static helpers shared by the report publisher. They load the admin config table, list report
 * templates with duplicates removed and titles localized, and turn raw column values into display
 * text. They also name and delete scheduled report jobs, parse a newline-separated table format,
 * register temp files, close streams, read user profile data, and run another service as sysadmin.
 * The one shared state is m_reportSystemTemplateTitleProp, which is filled on the first title
 * lookup and then reused by every later call. getReportFieldValue relies on
 * getOptionListDisplayValue and getReportBooleanFields to pick display values.
 */
package beltenia;

import commonutils.cache.CacheHandler;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.NumberUtils;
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
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.server.UserProfileEditor;
import zendatra.server.UserProfileManager;
import zendatra.server.UserStorage;
import zendatra.server.jobs.JobState;
import zendatra.server.jobs.ScheduledJobManager;
import zendatra.server.jobs.ScheduledJobStorage;
import zendatra.shared.PluginFilters;
import zendatra.shared.ProgressState;
import zendatra.shared.ResultSetTreeSort;
import zendatra.shared.SharedObjects;
import zendatra.shared.TopicInfo;
import zendatra.shared.UserData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class RPUtils
{
	public static String m_xslRenditionFlag = null;
	public static String m_xliffRenditionFlag = null;

	public static String DEFAULT_REPORT_FORMAT = "pdf";

	/**
	 * Maps upper-cased template names to display titles. getDefaultReportTitle fills it lazily and
	 * adds titles it finds in the localization table, so its contents grow for the life of the
	 * process.
	 */
	public static Properties m_reportSystemTemplateTitleProp = null;

	public static Properties m_reportFormatMap = null;

	/**
	 * Reads config.hda into a fresh binder and returns its RPAdminConfigInfo table. When the file
	 * has no such table, it builds one whose columns are the dName values of
	 * RPAdminMetaDefinition, in row order, and gives it one empty row, so callers always get
	 * exactly one row to read or fill.
	 */
	public static DataResultSet getAdminConfigInfo() throws ServiceException
	{
		String dir = DirectoryLocator.getAppDataDirectory()+"beltenia/config/";
		// The config directory is checked or created before the read, so a first run with no
		// directory does not fail here.
		FileUtils.checkOrCreateDirectoryEx(dir, 3, true);
		String filename = "config.hda";
		DataBinder binder = new DataBinder();
		// The binder starts empty, so any table found afterwards came from config.hda.
		ResourceUtils.serializeDataBinder(dir, filename, binder, false, false);
		DataResultSet drset = (DataResultSet)binder.getResultSet("RPAdminConfigInfo");

		// Define result set if there non
		if (drset == null)
		{
			DataResultSet metaSet = SharedObjects.getTable("RPAdminMetaDefinition");
			int numFields = metaSet.getNumRows();
			String[] fields = new String[numFields];
			int curField = 0;

			// One column per metadata row; for example three rows named A, B, C give a table with
			// columns A, B, C.
			for (metaSet.first(); metaSet.isRowPresent(); metaSet.next())
			{
				String fieldName = ResultSetUtils.getValue(metaSet,"dName");
				fields[curField] = fieldName;
				++curField;
			}
			drset = new DataResultSet(fields);

			Vector<String> emptyRow = drset.createEmptyRow();
			drset.addRow(emptyRow);
		}

		return drset;
	}

	/**
	 * Runs the template query for one report type, keeps only the first row for each
	 * rpTemplateName, replaces each kept title with getDefaultReportTitle's result, and sorts the
	 * rows ascending by that title.
	 */
	public static DataResultSet getReportTemplates(Workspace ws, String reportType) throws DataException, ServiceException
	{
		String[] templateQuery = {"QrpReportTemplatesByType", "rpReportType"};

		DataBinder binder = new DataBinder();
		binder.putLocal("rpReportType", reportType);
		// The report type is both the cache key and the query parameter, so each type has its own
		// cached result.
		ResultSet rset = CacheHandler.getCachedQuery(reportType, templateQuery, ws, binder);

		DataResultSet drset = new DataResultSet();
		// The new set gets the same columns as the query result, so the positional copy below puts
		// each value in its matching column.
		drset.copyFieldInfo(rset);

		// Build up a map to filter out duplicate report names
		Properties docNameMap = new Properties();

		int numFields = rset.getNumFields();

		// Fetch the report title index.
		int titleIndex = ResultSetUtils.getIndexMustExist(rset, "rpTemplateTitle");

		// Now remove duplicate entry
		for (rset.first(); rset.isRowPresent(); rset.next())
		{
			String docName = ResultSetUtils.getValue(rset, "rpTemplateName");
			// Names are compared exactly. The first row seen wins and any later row with the same
			// name is dropped whole, not merged.
			if (docNameMap.getProperty(docName) == null)
			{
				docNameMap.put(docName, "1");
				Vector<String> row = new Vector<String>();
				for (int i=0; i<numFields; ++i)
				{
					String fieldValue = rset.getStringValue(i);

					// If the index matches that of the template title then we must
					// localize the title.
					if (titleIndex == i)
					{
						// Set the default report title
						fieldValue = getDefaultReportTitle(docName, fieldValue);
					}
					row.addElement(fieldValue);
				}
				drset.addRow(row);
			}
		}

		// Sorting uses the title column after localization, so the order follows the titles users
		// see, not the stored ones.
		ResultSetTreeSort treeSort = new ResultSetTreeSort(drset, titleIndex, true);
		// Sort them to ascending order
		treeSort.m_isAscending = true;
		treeSort.sort();

		return drset;
	}

	/**
	 * Returns the title to show for template docName. The title passed in is kept unless docName,
	 * ignoring case, matches a dReportName in BelteNia_DefaultReports or, failing that, a
	 * dDocName in RM_DefaultContent_Title_Localization.
	 */
	public static String getDefaultReportTitle(String docName, String fieldValue)
	{
		// Overwrite the title with the localized value only if the report
		// template is a system report
		try
		{
			// The map is assigned only after the table is read. If either column is
			// missing, it stays empty for good, and the size check below then skips every lookup.
			if(m_reportSystemTemplateTitleProp == null)
			{
				Properties titleProp = new Properties();
				DataResultSet drs = SharedObjects.getTable("BelteNia_DefaultReports");
				int reportNameIndex = drs.getFieldInfoIndex("dReportName");
				int reportTitleIndex = drs.getFieldInfoIndex("dReportTitle");
				if(reportNameIndex >= 0 && reportTitleIndex >=0)
				{
					for (drs.first(); drs.isRowPresent(); drs.next())
					{
						String reportName = drs.getStringValue(reportNameIndex);
						String reportTitle = drs.getStringValue(reportTitleIndex);
						if(reportName != null && reportTitle != null)
							titleProp.put(reportName.toUpperCase(), reportTitle);
					}
				}
				m_reportSystemTemplateTitleProp = titleProp;
			}

			if(m_reportSystemTemplateTitleProp!= null && m_reportSystemTemplateTitleProp.size() > 0)
			{
				String defaultReportTitle = m_reportSystemTemplateTitleProp.getProperty(docName.toUpperCase());
				// This is a system report title
				// Check if the report title has been localized
				if(defaultReportTitle != null && defaultReportTitle.length() >0)
					fieldValue = defaultReportTitle;
				else
				{
					// Check if this is a system template that has had its title localized
					DataResultSet drstitles = SharedObjects.getTable("RM_DefaultContent_Title_Localization");
					if(drstitles != null)
					{
						int dDocNameIndex = drstitles.getFieldInfoIndex("dDocName");
						int dDocTitleIndex = drstitles.getFieldInfoIndex("dDocTitle");
						// The localization table is searched with the upper-cased name, so its
						// dDocName values must be stored upper-case to match.
						Vector row = drstitles.findRow(dDocNameIndex, docName.toUpperCase());
						if(row != null)
						{
							fieldValue = row.get(dDocTitleIndex).toString();
							// Caching the found title means the next call for this name is
							// answered by the map lookup above without scanning the table.
							m_reportSystemTemplateTitleProp.put(docName.toUpperCase(), fieldValue);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure is only traced, and the title passed in is returned, so a lookup error
			// never stops the template listing.
			Report.trace("beltenia", "localization of report title error", e);
		}

		return fieldValue;
	}

	/**
	 * Plugins on rpGetReportFieldValue first get a chance to rewrite the value through the
	 * reportFieldName and reportFieldValue cached objects. The result is then formatted by the
	 * column's type in rset: type 5 is parsed as a date and reformatted, type 1 becomes a
	 * localized yes or no, and types 6 and 3 go through option-list, boolean-list, folder and
	 * ww-key handling. A null or empty value is returned untouched.
	 */
	public static String getReportFieldValue(Service service, ResultSet rset, String field, String value, String reportType)
	throws ServiceException, DataException, IllegalArgumentException, IOException
	{
		DataBinder serviceBinder = service.getBinder();

		// Pick up the filter for Data Transformation at the field value level
		service.setCachedObject("reportFieldName", field);
		service.setCachedObject("reportFieldValue", value);
		PluginFilters.filter("rpGetReportFieldValue", null, serviceBinder, service);
		// The value is read back after filtering, so a filter's replacement wins. A filter that
		// clears it makes the method return it with no formatting.
		value = (String)service.getCachedObject("reportFieldValue");

		if (value != null && value.length() > 0)
		{
			FieldInfo fi = new FieldInfo();
			rset.getFieldInfo(field, fi);

			if (fi.m_type == 5 && value.length() > 0)
			{
				try
				{
					IdcDateFormat rsetDateFormat = rset.getDateFormat();
					Date date = rsetDateFormat.parseDate(value, null, null);
					// The date is parsed with the result set's own format and written back in the
					// binder's m_blDateFormat.
					value = serviceBinder.m_blDateFormat.format(date, null);
				}
				catch (Exception e)
				{
					// A date that cannot be parsed aborts the call instead of leaving the raw text
					// in the report.
					throw new ServiceException(e);
				}
			}
			else if(fi.m_type == 1)
			{
				boolean boolValue = StringUtils.convertToBool(value, false);
				// Any value that convertToBool does not read as true, with false as its default,
				// becomes wwNo before it is localized.
				value = boolValue?"wwYes":"wwNo";
				value = LocaleResources.getString(value, service);
			}
			else if (fi.m_type == 6 || fi.m_type == 3)
			{
				if("InternalContent".equals(reportType) || "Physical".equals(reportType))
				{
					 // Set the value to be the option list display value
					 value = getOptionListDisplayValue(field, value, reportType, service);
				}
				else
				{
					// Check if this is a simple yes no option list
					String booleanFields = getReportBooleanFields(reportType);
					if(("," + booleanFields.replace(" ", "") + ",").indexOf("," + field + ",")>=0)
					{
						boolean boolValue = StringUtils.convertToBool(value, false);
						// These stay as wwYes or wwNo keys here; the ww check further down
						// localizes them.
						value = boolValue?"wwYes":"wwNo";
					}
				}

				if(field.equals("xFolderID") && value.length() >0)
				{
					// value is enclosed in !! and separated by ,
					// e.g. !Id1!,!ID2!
					value = value.substring(1, value.length() -1).trim();
				}

				// Check if the value is an internal key, then attempt to get the display value
				if(value != null && value.indexOf("ww") == 0)
				{
					value = LocaleResources.getString(value, service);
				}

				// Check for for special setting that will take care of removing carriage returns and line feeds
				boolean removeCRLF = SharedObjects.getEnvValueAsBoolean("RemoveCRLFFromReportValues", false);
				// The environment flag is read again on every call, so a changed setting takes
				// effect without rebuilding anything.
				if(removeCRLF)
					value = StringUtils.replaceCRLF(value);
			}
		}

		return value;
	}

	/**
	 * Gets the display value of an option list field from its view.
	 */
	public static String getOptionListDisplayValue(String fieldName, String value, String reportType, Service service)
	throws DataException, IllegalArgumentException, IOException
	{
		DataResultSet docMetaDefinition = new DataResultSet();
		if("InternalContent".equals(reportType))
			docMetaDefinition = SharedObjects.getTable("DocMetaDefinition");
		else if("Physical".equals(reportType))
		{
			// Get the tables ExtItemsMetaDefinition, ExtItemsRMMetaDefinition & PhysicalCustomMetaDefinition
			docMetaDefinition = new DataResultSet();
			docMetaDefinition.copy(SharedObjects.getTable("ExtItemsMetaDefinition"));
			DataResultSet physicalMetaDefinitions = SharedObjects.getTable("ExtItemsRMMetaDefinition");
			docMetaDefinition.merge("dName", physicalMetaDefinitions, false);

			physicalMetaDefinitions = SharedObjects.getTable("PhysicalCustomMetaDefinition");
			docMetaDefinition.merge("dName", physicalMetaDefinitions, false);
		}

		int dNameIndex = docMetaDefinition.getFieldInfoIndex("dName");
		// findRow also moves the current row to the match, which the by-name reads below depend
		// on.
		if(docMetaDefinition.findRow(dNameIndex, fieldName) != null)
		{
			// Check if this field is an option list
			boolean isOptionList = StringUtils.convertToBool(docMetaDefinition.getStringValueByName("dIsOptionList"),false);
			if(isOptionList)
			{
				String dOptionListKey = docMetaDefinition.getStringValueByName("dOptionListKey");
				if(dOptionListKey != null && dOptionListKey.toLowerCase().startsWith("view://"))
					dOptionListKey = dOptionListKey.substring(7);

				PageMerger pm = service.getPageMerger();
				DataBinder binder = service.getBinder();
				// These locals go into the service's own binder, so they stay after the call and
				// replace any locals already using these names.
				binder.putLocal("rptFieldName", fieldName);
				binder.putLocal("rptViewName", dOptionListKey);
				binder.putLocal("rptValue", value);
				// The script's output is returned in place of the stored value.
				value = pm.evaluateScript("<$getFieldViewDisplayValue(rptFieldName, rptViewName, rptValue)$>");
			}
		}

		return value;
	}

	/**
	 * Gets a lit of comma separated list of report columns that are considered to be boolean/ simple yes no
	 * @param reportType
	 * @return
	 */
	public static String getReportBooleanFields(String reportType)
	{
		// The key is per type, for example "RPBooleanColumns:Physical". A missing setting gives an
		// empty string, so callers can use indexOf without a null check.
		String booleanColumnsKey = "RPBooleanColumns:"+reportType;
		String booleanColumns = SharedObjects.getEnvironmentValue(booleanColumnsKey);
		if(booleanColumns == null)
			booleanColumns = "";

		return booleanColumns;
	}

	public static String getScheduledJobName(String docName)
	{
		// For example, docName ABC gives the job name Report_ABC.
		return "Report_" + docName;
	}

	public static String getScheduledJobDescription(String docName)
	{
		return "Scheduled Report - " + docName;
	}

	/**
	 * Deletes the scheduled job named jobName. With isCheckInfo set, it first runs QscheduledJob
	 * and returns quietly when no job has that name. Otherwise the dSjName binder is wrapped in a
	 * JobState and passed to the workspace's job storage for deletion.
	 */
	public static void deleteScheduledJob(String jobName, Workspace ws, Service service, boolean isCheckInfo) throws DataException, ServiceException
	{
		DataBinder binder = new DataBinder();
		binder.putLocal("dSjName", jobName);

		if (isCheckInfo)
		{
			ResultSet rset = ws.createResultSet("QscheduledJob", binder);
			// If there's no such scheduled job, just return ...
			if (rset.isEmpty()) return;
		}

		ProgressState progress = new ProgressState();
		JobState jState = new JobState(progress);
		jState.m_data = binder;

		// Get an instance of ScheduledJobStorage for the given workspace
		ScheduledJobStorage jStorage = ScheduledJobManager.getStorage(ws);

		// Use the storage to delete the job that has passed in with jState
		jStorage.deleteJob(jState, false, ws, service);
	}

	/**
	 * Returns the column index of fieldName, adding the column first if it is absent. Calling it
	 * twice with the same name returns the same index and adds no second column.
	 */
	public static int addField(DataResultSet drset, String fieldName) throws DataException
	{
		FieldInfo fi = new FieldInfo();
		if (drset.getFieldInfo(fieldName, fi))
		{
			// Field already exists
			return fi.m_index;
		}

		Vector<FieldInfo> fieldList = new Vector<FieldInfo>();
		fi.m_name = fieldName;
		fieldList.addElement(fi);
		drset.mergeFieldsWithFlags(fieldList, 0);
		return ResultSetUtils.getIndexMustExist(drset, fieldName);
	}


	/**
	 * Parses a table from lines: the first line holds the field count N, the next N lines hold
	 * field names, and the remaining lines hold values row by row. For example, "2\nA\nB\n1\n2\n3"
	 * gives columns A and B with one row (1, 2). The extra "3" is dropped because 3/2 rounds down
	 * to one row.
	 */
	public static DataResultSet getResultSetFromStr(String str) throws DataException
	{

		Vector list = StringUtils.parseArrayEx(str, '\n', '\n', true);

		int size = list.size();
		// Empty input or a first line that is not a number gives null, not an empty table.
		if (size == 0)
		{
			return null;
		}

		String tempStr = (String)list.remove(0);
		int numFields = NumberUtils.parseInteger(tempStr, -1);
		if (numFields == -1)
		{
			return null;
		}

		// The count is capped at the lines that remain, so "5\nA\nB" gives two fields and no rows.
		if (numFields > --size)
		{
			numFields = size;
		}
		String[] fields = new String[numFields];
		for (int i = 0; i < numFields; ++i)
		{
			String fieldName = (String)list.remove(0);
			fields[i] = fieldName;
		}
		size -= numFields;

		DataResultSet drset = new DataResultSet(fields);
		int numRows = numFields > 0 ? size/numFields : 0;
		for (int i = 0; i < numRows; i++)
		{
			Vector<String> row = new Vector<String>();
			for (int j = 0; j < numFields; j++)
			{
				String fieldValue = (String)list.remove(0);
				row.addElement(fieldValue);
			}
			drset.addRow(row);
		}

		return drset;
	}

	/**
	 * Builds a path from the temp directory, the next file counter and an optional extension, for
	 * example "12.pdf". No file is created here. The path is registered with the binder so it is
	 * tracked with the binder's other temp files.
	 */
	public static String getTemporaryFile(DataBinder binder, String extension)
	{
		String tempDir = DataBinder.getTemporaryDirectory();
		String tempFileName = "" + DataBinder.getNextFileCounter();
		if (extension != null && extension.length() >0)
			tempFileName += "." + extension;
		String tempFilePath = tempDir + tempFileName;

		// Add the temp file to the binder's associated files. This allows us to
		// remove all evidence of this operation when we are done.
		binder.addTempFile(tempFilePath);

		return tempFilePath;
	}

	/**
	 * Closes any stream, reader, writer or RPXmlWriter and does nothing for null or any other
	 * type. An IOException is rethrown as a ServiceException.
	 */
	public static void closeObject(Object obj) throws ServiceException
	{
		if(obj==null)
			return;

		try
		{
			if(obj instanceof InputStream)
			{
				InputStream is = (InputStream)obj;
				is.close();
			}
			else if(obj instanceof OutputStream)
			{
				OutputStream os = (OutputStream)obj;
				os.close();
			}
			else if(obj instanceof Reader)
			{
				Reader reader = (Reader)obj;
				reader.close();
			}
			else if(obj instanceof Writer)
			{
				Writer writer = (Writer)obj;
				writer.close();
			}
			else if(obj instanceof RPXmlWriter)
			{
				RPXmlWriter xmlWriter = (RPXmlWriter)obj;
				// RPXmlWriter.close calls back into this method with its inner writer, which is
				// then closed by the Writer branch.
				xmlWriter.close();
			}
		}
		catch(IOException e)
		{
			throw new ServiceException(e);
		}
	}

	/**
	 * Copies props with lower-cased keys and unchanged values. If two keys differ only in case,
	 * whichever is enumerated last wins. A null argument gives an empty Properties.
	 */
	public static Properties getLowerCasedProps(Properties props)
	{
		Properties lowerProps = new Properties();
		if(props != null)
		{
			Enumeration en = props.keys();
			while(en.hasMoreElements())
			{
				String key = (String)en.nextElement();
				String value = props.getProperty(key);
				lowerProps.put(key.toLowerCase(), value);
			}
		}
		return lowerProps;
	}

	/** Gets a DataResultSet containing the docinfo for the specified docName
	 *
	 * @param ws
	 * @param docName
	 * @return DataResultSet
	 * @throws DataException
	 */
	public static DataResultSet getDocInfoByName(Workspace ws, String docName, ExecutionContext cxt)  throws DataException, ServiceException
	{
		 DataBinder binder = new DataBinder();
		 binder.putLocal("dDocName", docName);
		 ResultSet rset = ws.createResultSet("QdocName", binder);
		 if (rset.isEmpty())
		 {
			// Throw an error if the specified document does not exist in the system
			String errorMsg = LocaleResources.getString("csUnableToGetRevInfo2", cxt, docName);
			throw new ServiceException(errorMsg);
		 }
		 // Only the first matching row's dID is used.
		 String docID = ResultSetUtils.getValue(rset, "dID");
		 binder.putLocal("dID", docID);

		 rset = ws.createResultSet("QdocInfo", binder);

		 DataResultSet drset = new DataResultSet();
		 drset.copy(rset);
		 return drset;
	}

	public static String getProfileValue(UserData userData, String key) throws ServiceException
	{
		DataBinder binder = getProfileBinder(userData);
		return binder.getLocal(key);
	}

	public static DataResultSet getProfileSet(UserData userData, String rsetName) throws ServiceException
	{
		DataBinder binder = getProfileBinder(userData);
		return (DataResultSet)binder.getResultSet(rsetName);
	}

	/**
	 * Every call builds a new profile manager and loads the pne_portal topic again.
	 * getProfileValue and getProfileSet both go through here, so each of their calls reloads the
	 * profile.
	 */
	public static DataBinder getProfileBinder(UserData userData) throws ServiceException
	{
		UserProfileManager manager = new UserProfileManager(userData, null, null );
		manager.init();

		// Initiate an instance of the UserProfileEditor. This will
		// allow you access to configured topics.
		UserProfileEditor  upEditor = manager.getProfileEditor();

		// Specify a topic name to load.
		TopicInfo topicInfo = upEditor.loadTopicInfo("pne_portal");

		return topicInfo.m_data;
	}


	public static boolean isRMInstalled()
	{
		boolean isInstalled = SharedObjects.getEnvValueAsBoolean("IsNorraNoInstalled",false);

		return isInstalled;
	}

	/**
	 * Runs the named service as sysadmin on the caller's workspace and binder, with the RMA rights
	 * check turned off through a condition flag. Results therefore land in the caller's binder.
	 */
	public static void runService(Service service, String serviceName) throws DataException, ServiceException
	{
		try
		{
			Workspace ws = service.getWorkspace();
			DataBinder binder = service.getBinder();

			// Look up the definition of the named service
			ServiceData serviceData = ServiceManager.getService(serviceName);

			UserData userData = UserStorage.getUserData("sysadmin");

			// Create the service object
			Service reportService = ServiceManager.createService(serviceData.m_classID, ws, null, binder, serviceData);

			// Important that you set the User Data
			reportService.setUserData(userData);

			// This will allow you access to Service fields
			reportService.initDelegatedObjects();

			// Set a conditional flag that skips the RMA rights check
			reportService.setConditionVar("DoNotCheckRmaRight", true);

			// set the flags to allow re-use of binder
			reportService.setSendFlags(true, false);
			reportService.doRequest();

			// Sleep for a second
			Thread.currentThread();
			// Every call waits one second after the request finishes.
			Thread.sleep(1000);
		}
		catch (Exception e)
		{
			// Errors are only logged, so the caller gets no exception and cannot tell whether the
			// service ran.
			Report.error("beltenia", e, null);
		}
	}

	// These helper functions are used to reduce maintenance of report
	public static void writeExportXmlField(RPXmlWriter xmlWriter, String fieldName, int index) throws IOException
	{
		// The value is the field name followed by the index, so ("dDocName", 2) writes a dDocName
		// element containing "dDocName(2)".
		String fieldValue = fieldName + "(" + index + ")";
		xmlWriter.writeTag(fieldName,fieldValue);
	}

	/**
	 * Writes one such element for each dName row of the named shared table, all with the same
	 * index. A missing table writes nothing.
	 */
	public static void writeExportMetadataSet(RPXmlWriter xmlWriter, String metaSetName, int index) throws IOException, DataException
	{
		DataResultSet drset = SharedObjects.getTable(metaSetName);
		if(drset == null)
			return;

		int nameIndex = ResultSetUtils.getIndexMustExist(drset,"dName");

		for (drset.first(); drset.isRowPresent(); drset.next())
		{
				String fieldName = drset.getStringValue(nameIndex);
				RPUtils.writeExportXmlField(xmlWriter, fieldName,index);
		}
	}


	/**
	 * Scans RPReportTypes for an exact match on name and returns its caption. A null type or no
	 * match returns null.
	 */
	public static String getReportTypeCaption(String type)
	{
		// Returns the caption of  the specified type
		if(type == null)
			return null;

		DataResultSet reportTypes = SharedObjects.getTable("RPReportTypes");

		for (reportTypes.first(); reportTypes.isRowPresent(); reportTypes.next())
		{
				String name = reportTypes.getStringValueByName("name");
				// Check if this is the type to look up
				if(type.equals(name))
				{
					return reportTypes.getStringValueByName("caption");
				}
		}

		return null;
	}

	/**
	 * Implementation of idcVersionInfo that uses Subversion VCS inserted Revision ID.
	 * @param arg argument (not used)
	 * @return Object with legacy "releaseInfo" and new "releaseRevision" enties
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=" + /*$$component_buildnumber*/"dev" + "," + "releaseRevision=" + "$Rev$";
	}
}

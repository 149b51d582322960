/*
 * Shared helpers for the agent, with doServerRequest at the centre. It sends proxied requests to
 * the remote server named by a provider, and checkServerRunning, waitForTaskToFinish and the
 * disposition lookups are all built on it. executeService runs a local service as sysadmin with
 * fixed condition variables; the task thread uses it and keeps the returned Service as its
 * ExecutionContext. Other helpers map document names, serialize and parse result sets, convert
 * dates, unwrap exceptions, keep component update flags through an extended loader and create one
 * scheduled job per task. The only shared state is the static map, which initNonUploadableContent
 * must fill before it is read.
 */
package prinoren;

import commonutils.scheduledjobs.CUScheduledJobUtils;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.server.UserStorage;
import zendatra.server.archive.TransferUtils;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * This class contains utility methods used by PrinoRen.
 */
public class PrinoRenUtils
{
	/**
	 * This is a map that will contain all the non-uploadable content
	 * that is, the objects that are part of the default task panels or
	 * reports. The key for map is the lower-cased object name and the
	 * value is 1.
	 */
	static Properties		m_nonUploadableContentMap;

	/**
	 * Initialize the non upload-able content map.
	 */
	public static void initNonUploadableContent() throws DataException
	{
		// Each call replaces the map instead of adding to it; panels and reports share one map, so
		// a panel and a report with the same lowercased name become one key.
		m_nonUploadableContentMap = new Properties();

		int nameIndex;
		String panelName, reportName;
		DataResultSet panelSet = SharedObjects.getTable("taskpanel_DefaultPanes");
		// Throws a DataException if the column is absent from the table.
		nameIndex = ResultSetUtils.getIndexMustExist(panelSet, "dPaneName");
		panelSet.first();
		while (panelSet.isRowPresent() == true)
		{
			// Get the panel name and add the same to the map
			panelName = panelSet.getStringValue(nameIndex);
			m_nonUploadableContentMap.put(panelName.toLowerCase(), "1");
			panelSet.next();
		}

		DataResultSet reportSet = SharedObjects.getTable("BelteNia_DefaultReports");
		nameIndex = ResultSetUtils.getIndexMustExist(reportSet, "dReportName");
		reportSet.first();
		while (reportSet.isRowPresent() == true)
		{
			// Get the report name and add the same to the map
			reportName = reportSet.getStringValue(nameIndex);
			m_nonUploadableContentMap.put(reportName.toLowerCase(), "1");
			reportSet.next();
		}
	}

	/**
	 * Method used to do a Proxied request.
	 */
	public static DataBinder doServerRequest(String serviceName, DataBinder requestBinder,
			ExecutionContext cxt) throws DataException, ServiceException
	{
		// A null binder is replaced so callers such as checkServerRunning can pass null.
		if (requestBinder == null)
		{
			requestBinder = new DataBinder();
		}

		// The configured provider name wins; the request's uaProviderName is used only when
		// configuration gives none.
		String providerName = PrinoRenConfigUtils.getProviderName(cxt);
		if (providerName == null)
		{
			providerName = requestBinder.getLocal("uaProviderName");
		}

		// Get the proxied instance name of the remote server from the provider.
		Provider provider = Providers.getFromAllProviders(providerName);
		DataBinder providerData = provider.getProviderData();
		// IDC_Name from the provider's data is the instance the proxied request is sent to, and it
		// is also copied into psIDC_Name.
		String instanceName = providerData.getLocal("IDC_Name");

		// Set the special variables psIDC_Name and dSource in the request binder
		requestBinder.putLocal("psIDC_Name", instanceName);
		String sourceName = PrinoRenConfigUtils.getSourceName(cxt);
		// dSource is sent only when a source name is configured.
		if (sourceName != null)
		{
			requestBinder.putLocal("dSource", sourceName);
		}

		// The request runs with its own fresh context rather than the caller's, and its response
		// is collected in a fresh binder that is returned; checkServerRunning relies on a failed
		// request throwing.
		ExecutionContext requestCxt = new ExecutionContextAdaptor();
		DataBinder responseBinder = new DataBinder();
		TransferUtils.executeProxiedRequest(instanceName, serviceName, requestBinder,
				responseBinder, requestCxt, null);
		return responseBinder;
	}

	/**
	 * Method used to check if the remote server is running or not.
	 *
	 * @param isThrowException If this is set to true then an exception will be
	 * thrown. Or else a boolean value will be returned.
	 * @param cxt ExecutionContext object.
	 * @return Returns true if the remote server is running or else false. Note
	 * that an exception is thrown if isThrowException is set to true.
	 */
	public static boolean checkServerRunning(boolean isThrowException, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		try
		{
			// Execute a ping_server, this will throw an exception if the server
			// is not available
			doServerRequest("PING_SERVER", null, cxt);
			return true;
		}
		catch (Exception e)
		{
			if (isThrowException == true)
			{
				// The underlying exception is discarded; the caller only sees the localized
				// csUAURMServerDown message.
				String errorMsg = LocaleResources.getString("csUAURMServerDown", cxt);
				throw new ServiceException(errorMsg);
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * This method is used to wait until the specified task id (dTaskID) finishes.
	 *
	 * @param taskID Task id (dTaskID) to which the task belongs.
	 * @param cxt ExecutionContext object.
	 * @return DataResultSet Object having the list of remote items that have an
	 * error. This will be null if there were no errors.
	 */
	public static DataResultSet waitForTaskToFinish(String taskID, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		DataResultSet fullErrorSet = null;
		boolean isCompleted = false;

		// Look for the completion of the task
		for (int counter = 0; isCompleted == false && counter <= 1000; ++counter)
		{
			try
			{
				Thread.sleep(2000);
			}
			catch (Exception e)
			{
				// An interrupted sleep ends the wait with a ServiceException.
				throw new ServiceException(e);
			}

			// Check with the remote server to see whether the task has been completed or not.
			DataBinder requestBinder = new DataBinder();
			requestBinder.putLocal("dTaskID", taskID);
			requestBinder.putLocal("markTaskOld", "0");
			DataBinder responseBinder = doServerRequest("CHECK_TASK_STATUS", requestBinder, cxt);

			// Check if the task has completed
			isCompleted = DataBinderUtils.getBoolean(responseBinder, "isTaskCompleted", false);

			// Collect the errors reported so far.
			boolean hasError = DataBinderUtils.getLocalBoolean(responseBinder, "hasError", false);
			if (hasError == true)
			{
				DataResultSet errorSet = (DataResultSet)responseBinder.getResultSet("errorList");
				// The first error set becomes the accumulator itself; later sets are merged into
				// it using their own first column as the key field.
				if (fullErrorSet == null)
				{
					fullErrorSet = errorSet;
				}
				else
				{
					String keyField = errorSet.getFieldName(0);
					fullErrorSet.merge(keyField, errorSet, false);
				}
			}
		}

		if (isCompleted == false)
		{
			throw new ServiceException("The task '" + taskID + "' did not finish in time.");
		}
		return fullErrorSet;
	}

	/**
	 * Method to execute an internal service.
	 *
	 * @param serviceName - Name of the service to execute.
	 * @param ws - Workspace object.
	 * @param binder - DataBinder object having the parameters needed by the service.
	 * @param conditionVarListStr - The list of condition variables that should be set.
	 */
	public static Service executeService(String serviceName, Workspace ws, DataBinder binder,
			String conditionVarListStr) throws DataException, ServiceException
	{
		// Get the user data for PrinoRen service
		UserData userData = UserStorage.getUserData("sysadmin");
		// Both the service's user data and REMOTE_USER are set to sysadmin, so the service runs
		// under that account whoever the caller is.
		binder.setEnvironmentValue("REMOTE_USER", "sysadmin");

		// Get the ServiceData object for this service
		ServiceData serviceData = ServiceManager.getService(serviceName);
		if (serviceData == null)
		{
			// An unknown service name fails before any service object is created.
			throw new ServiceException("The service '" + serviceName + "' does not exist.");
		}

		// The service is created, given its user and has its delegated objects initialized before
		// any condition variable is set or the request is run.
		Service service = ServiceManager.createService(serviceData.m_classID, ws, null, binder, serviceData);
		service.setUserData(userData);
		service.initDelegatedObjects();

		// Set the necessary condition variables on the service object
		service.setConditionVar("DoNotCheckRmaRight", true);
		service.setConditionVar("PrinoRenAllowServiceCall", true);
		service.setConditionVar("DoNotCheckRmaSecurity", true);
		service.setConditionVar("SuppressCheckInErrorFile", true);
		service.setConditionVar("SuppressImportExportErrors", true);
		if (conditionVarListStr != null)
		{
			// The list is comma-separated with '^' as the escape, so "A,B" sets A and B to true.
			Vector conditionVarList = StringUtils.parseArrayEx(conditionVarListStr, ',', '^', true);
			int numConditions = conditionVarList.size();
			for (int i = 0; i < numConditions; ++i)
			{
				// Set the condition variable on the service
				String conditionVar = (String)conditionVarList.get(i);
				service.setConditionVar(conditionVar, true);
			}
		}
		service.setSendFlags(true, false);

		String taskName = binder.getLocal("uaTaskName");
		// The task name is cached on the service only when the binder carries uaTaskName, as it
		// does when the task thread calls this.
		if (taskName != null)
		{
			// Add the PrinoRen task name as a cached object to the service.
			service.setCachedObject("uaTaskName", taskName);
		}

		// Execute the service request
		service.doRequest();
		// The caller gets the executed service back; the task thread uses it as the
		// ExecutionContext for logging and the job update.
		return service;
	}

	/**
	 * Method to get external doc name from the document name and
	 * revision id
	 */
	public static String getExternalDocName(String docName, String revisionID)
	{
		// For example "ABC" with revision "3" gives "ABC_3"; getDocInfo splits at the last
		// underscore to reverse this.
		String externalDocName = docName + "_" + revisionID;
		return externalDocName;
	}

	/**
	 * Method to get the internal doc information from the external doc
	 * name
	 */
	public static DataResultSet getDocInfo(Workspace ws, String externalDocName)
			throws DataException
	{
		String docName = null;
		String revisionID = null;

		// Get the document name and revision id from the external
		// document name.
		int index = externalDocName.lastIndexOf("_");
		if (index == -1)
		{
			docName = externalDocName;
			revisionID = "1";
		}
		else
		{
			docName = externalDocName.substring(0, index);
			revisionID = externalDocName.substring(index + 1);
		}

		// Execute the query to get the internal document info.
		DataBinder binder = new DataBinder();
		binder.putLocal("dDocName", docName);
		binder.putLocal("dRevisionID", revisionID);
		DataResultSet drset = new DataResultSet();
		ResultSet rset = ws.createResultSet("QdocInfoByNameAndRevisionID", binder);
		// Check if no rows are returned then return the empty data result set.
		if (rset.isEmpty() == true)
		{
			// An empty query result gives an empty DataResultSet, never null.
			return drset;
		}

		// Copy the rset to the drset object.
		drset.copy(rset);
		return drset;
	}

	/**
	 * Method used to get all the items from the ImportExportManifest
	 * table that have "retention" as their Group.
	 */
	public static ArrayList<Properties> getRetentionManifestItems()
	{
		ArrayList<Properties> manifestList = new ArrayList<Properties>();
		DataResultSet drset = SharedObjects.getTable("ImportExportManifest");
		drset.first();
		while (drset.isRowPresent() == true)
		{
			// Check if this is from the retention group
			String group = ResultSetUtils.getValue(drset, "Group");
			// Only rows whose Group is exactly "retention" are kept; the match is case-sensitive.
			if (group.equals("retention"))
			{
				// Get ready to add this item
				Properties props = drset.getCurrentRowProps();
				manifestList.add(props);
			}
			drset.next();
		}
		return manifestList;
	}

	/**
	 * Method used to prepare the retention manifest binder object.
	 */
	public static void prepareRetentionManifestBinder(DataBinder binder)
	{
		// These six manifest items are never flagged; every other retention item is set to "1" in
		// the binder, so the binder holds one flag per remaining item.
		Properties ignoreProps = new Properties();
		ignoreProps.put("aIncludeCategoriesCustomMetaDefinition", "1");
		ignoreProps.put("aIncludeFoldersCustomMetaDefinition", "1");
		ignoreProps.put("aIncludeCategoriesMetadataSet", "1");
		ignoreProps.put("aIncludeFoldersMetadataSet", "1");
		ignoreProps.put("aIncludeFilePlan", "1");
		ignoreProps.put("aIncludeScheduledTasks", "1");

		ArrayList<Properties> manifestList = getRetentionManifestItems();
		int numItems = manifestList.size();
		for (int i = 0; i < numItems; ++i)
		{
			Properties manifestProps = manifestList.get(i);
			String manifestName = manifestProps.getProperty("Name");
			if (ignoreProps.getProperty(manifestName) != null)
			{
				// We need to ignore this item.
				continue;
			}
			binder.putLocal(manifestName, "1");
		}
	}

	/**
	 * This method is used to get the approved disposition actions from
	 * the remote server.
	 *
	 * @param isArchive If true then it will return the approved archive
	 * disposition actions else it will return all the other approved
	 * disposition actions.
	 * @param cxt ExecutionContext object.
	 * @return DataResultSet object having the approved disposition actions.
	 */
	public static DataResultSet getApprovedDispositionActions(boolean isArchive,
			ExecutionContext cxt) throws DataException, ServiceException
	{
		DataBinder requestBinder = new DataBinder();
		String sourceName = PrinoRenConfigUtils.getSourceName(cxt);
		requestBinder.putLocal("dSource", sourceName);
		requestBinder.putLocal("beginDate", "0");
		requestBinder.putLocal("includeAutoApproved", "1");
		DataBinder responseBinder = doServerRequest("LIST_EXTERNAL_APPROVED_DISP_ACTIONS",
				requestBinder, cxt);

		DataResultSet dispActionSet = (DataResultSet)responseBinder.getResultSet("approvedDispActionsList");

		// Now we need to filter the result to only send the ones that the caller
		// has requested. i.e. archive disposition actions or the other ones.
		DataResultSet filteredSet = new DataResultSet();
		// The filtered set gets the source's columns, so whole rows can be added below without
		// remapping.
		filteredSet.copyFieldInfo(dispActionSet);

		Properties dispActionMap = new Properties();
		dispActionSet.first();
		while (dispActionSet.isRowPresent() == true)
		{
			boolean isAdd = false;
			String dispAction = ResultSetUtils.getValue(dispActionSet, "dDispAction");
			// Only wwRmaArchive counts as an archive action: isArchive true keeps just those rows,
			// false keeps every other action.
			boolean isArchiveAction = dispAction.equals("wwRmaArchive") ? true : false;
			if ((isArchiveAction == true && isArchive == true) ||
				(isArchiveAction == false && isArchive == false))
			{
				isAdd = true;
			}

			if (isAdd == true)
			{
				String dispID = ResultSetUtils.getValue(dispActionSet, "dDispositionID");
				// Only the first kept row for each dDispositionID is added; for example, two
				// non-archive rows with ID 5 give one row even if their other fields differ.
				if (dispActionMap.getProperty(dispID) == null)
				{
					// We need to add this disposition action id
					dispActionMap.put(dispID, "1");
					Vector rowValues = dispActionSet.getCurrentRowValues();
					filteredSet.addRow(rowValues);
				}
			}

			dispActionSet.next();
		}

		return filteredSet;
	}

	/**
	 * This method is used to get the approved disposition items for the
	 * specified disposition ID and action.
	 *
	 * @param dispID Disposition ID for which the items are requested.
	 * @param dispAction Corresponding disposition action for which items
	 * are requested.
	 * @param cxt ExecutionContext object.
	 * @return DataResultSet object having the list of approved disposition
	 * items.
	 */
	public static DataResultSet getDispositionActionItems(String dispID, String dispAction,
			ExecutionContext cxt) throws DataException, ServiceException
	{
		DataBinder requestBinder = new DataBinder();
		requestBinder.putLocal("dDispositionID", dispID);
		requestBinder.putLocal("dDispAction", dispAction);
		requestBinder.putLocal("isDecodeParameters", "1");
		requestBinder.putLocal("includeAutoApproved", "1");
		DataBinder responseBinder = doServerRequest("LIST_EXTERNAL_ITEMS_FOR_DISP_ACTION",
				requestBinder, cxt);

		// The remote set is returned as received, with no filtering or de-duplication.
		DataResultSet itemSet = (DataResultSet)responseBinder.getResultSet("approvedDispItems");
		return itemSet;
	}

	/**
	 * This method is used to get the job name for the specified task name.
	 *
	 * @param taskName Name of the task for which the job name is being requested.
	 * @return Job name corresponding to the task name.
	 */
	public static String getTaskJobName(String taskName)
	{
		// For example "Retention" gives "PrinoRenJob_Retention"; the task thread and
		// uaCreateScheduledJobs both use this, so jobs are found under the names they were created
		// with.
		String jobName = "PrinoRenJob_" + taskName;
		return jobName;
	}

	/**
	 * Method to check if the string is missing or not.
	 *
	 * @param str String to check.
	 * @return true if the input string has no value else false.
	 */
	public static boolean isStringMissing(String str)
	{
		// Whitespace-only strings count as missing, so "  " gives true.
		boolean isMissing = false;
		if (str == null)
		{
			isMissing = true;
		}
		else if (str.trim().length() == 0)
		{
			isMissing = true;
		}
		return isMissing;
	}

	/**
	 * Method used to see if the result set is empty.
	 */
	public static boolean isResultSetEmpty(DataResultSet drset)
	{
		if (drset == null || drset.getNumRows() == 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Method used to deserialize result set.
	 */
	public static DataResultSet getResultSetFromString(String str, char delimiter)
		throws DataException
	{
		// Parse all the tokens
		Vector list = StringUtils.parseArrayEx(str, delimiter, delimiter, true);
		int size = list.size();

		if (size == 0)
		{
			// Empty input, or a first token that is not a number, gives null rather than an empty
			// set.
			return null;
		}

		// First token is always the number of schema fields
		String tempStr = (String)list.remove(0);
		int numFields = NumberUtils.parseInteger(tempStr, -1);
		if (numFields == -1)
		{
			return null;
		}

		// Get the remaining list of tokens
		if (numFields > --size)
		{
			numFields = size;
		}

		// The next set of tokens are always the schema fields
		// or the field names.
		String[] fields = new String[numFields];
		for (int i = 0; i < numFields; ++i)
		{
			String fieldName = (String)list.remove(0);
			fields[i] = fieldName;
		}

		size -= numFields;

		// The last set of tokens are the actual result set values
		DataResultSet drset = new DataResultSet(fields);
		// Integer division drops leftover values that do not fill a whole row: five values with
		// two fields give two rows and the fifth value is ignored.
		int numRows = (numFields > 0) ? size / numFields : 0;
		for (int i = 0; i < numRows; ++i)
		{
			Vector<String> row = new Vector<String>();
			for (int j = 0; j < numFields; ++j)
			{
				String fieldValue = (String)list.remove(0);
				row.addElement(fieldValue);
			}
			drset.addRow(row);
		}

		return drset;
	}

	/**
	 * Method used to serialize result set.
	 */
	public static String serializeResultSet(String rsetName, DataResultSet drset, String encoding)
		throws DataException, ServiceException
	{
		StringWriter writer = null;
		try
		{
			// Serialize the result set
			writer = new StringWriter();
			DataBinder binder = new DataBinder();
			binder.addResultSet(rsetName, drset);
			binder.send(writer);
		}
		catch(IOException e)
		{
			throw new ServiceException(e);
		}
		finally
		{
			// Close the writer
			FileUtils.closeObject(writer);
		}

		// Reading the text after closing the writer still works because closing a StringWriter has
		// no effect.
		String rsetStr = writer.toString();
		rsetStr = StringUtils.urlEscape7Bit(rsetStr, '%', encoding);

		return rsetStr;
	}

	/**
	 * Method used to get the java date object from the ODBC date supplied
	 * as string. The local ODBC format object will be used to parse the
	 * date string.
	 */
	public static Date getOdbcDate(String dateStr) throws ServiceException
	{
		Date odbcDate = null;
		try
		{
			// Parses with the shared local ODBC format; any parse failure, including a null
			// string, is wrapped in a ServiceException.
			odbcDate = LocaleResources.m_odbcFormat.parseDate(dateStr, null, null);
			return odbcDate;
		}
		catch (Exception e)
		{
			throw new ServiceException(e);
		}
	}

	/**
	 * Method used to get the java date object from the UTC date supplied
	 * as string. The local UTC ODBC format object will be used to parse the
	 * date string.
	 */
	public static Date getUtcOdbcDate(String dateStr) throws ServiceException
	{
		Date utcOdbcDate = null;
		try
		{
			utcOdbcDate = LocaleResources.m_utcOdbcFormat.parseDate(dateStr, null, null);
			return utcOdbcDate;
		}
		catch (Exception e)
		{
			throw new ServiceException(e);
		}
	}

	/**
	 * Method used to convert the UTC date in string format to the corresponding
	 * ODBC date with the local timezone.
	 */
	public static String convertUtcToOdbcDate(String utcDateStr) throws ServiceException
	{
		String odbcDateStr = null;
		try
		{
			// Parses as UTC and formats in local time; convertOdbcToUtcDate does the reverse with
			// the same two formats.
			Date date = LocaleResources.m_utcOdbcFormat.parseDate(utcDateStr, null, null);
			odbcDateStr = LocaleResources.m_odbcFormat.format(date);
			return odbcDateStr;
		}
		catch (Exception e)
		{
			throw new ServiceException(e);
		}
	}

	/**
	 * Method used to convert the ODBC local date in string format to the corresponding
	 * UTC date.
	 */
	public static String convertOdbcToUtcDate(String odbcDateStr) throws ServiceException
	{
		String utcDateStr = null;
		try
		{
			Date date = LocaleResources.m_odbcFormat.parseDate(odbcDateStr, null, null);
			utcDateStr = LocaleResources.m_utcOdbcFormat.format(date);
			return utcDateStr;
		}
		catch (Exception e)
		{
			throw new ServiceException(e);
		}
	}

	/**
	 * Method used to get the message of the innermost cause of the exception
	 */
	public static String getExceptionMessage(Exception e)
	{
		// Follows getCause to the deepest throwable, so a ServiceException wrapping an IOException
		// reports the IOException's message.
		Throwable t = e;
		while (true)
		{
			Throwable t2 = t.getCause();
			if (t2 == null)
			{
				break;
			}
			t = t2;
		}

		String errorMessage = null;
		// For ServiceException and DataException the encoded message is taken instead of
		// getMessage; the task thread stores this string in its log entry.
		if (t instanceof ServiceException)
		{
			ServiceException se = (ServiceException)t;
			errorMessage = se.m_message.m_msgEncoded;
		}
		else if (t instanceof DataException)
		{
			DataException de = (DataException)t;
			errorMessage = de.m_message.m_msgEncoded;
		}
		else
		{
			errorMessage = t.getMessage();
		}

		return errorMessage;
	}

	/**
	 * Method used to get the innermost cause of the exception
	 */
	public static Throwable getCause(Exception e)
	{
		// Same walk as in getExceptionMessage, but it returns the throwable itself.
		Throwable t = e;
		while (true)
		{
			Throwable cause = t.getCause();
			if (cause == null)
			{
				break;
			}
			t = cause;
		}
		return t;
	}

	/**
	 * Method used to get an object that implements the extended loader
	 * interface
	 */
	public static IdcExtendedLoader getIdcExtendedLoader(ExecutionContext cxt, Workspace ws)
		throws ServiceException
	{
		IdcExtendedLoader loader = null;
		// A context that already is a loader is reused; a Service gets a new instance from the
		// class factory, with zendatra.server.IdcExtendedLoader as the default class.
		if (cxt instanceof IdcExtendedLoader)
		{
			// This object is an extended loader, so we need to use the same.
			loader = (IdcExtendedLoader)cxt;
		}
		else if (cxt instanceof Service)
		{
			// We need to create an extended loader object.
			loader = (IdcExtendedLoader)ComponentClassFactory.createClassInstance(
					"IdcExtendedLoader", "zendatra.server.IdcExtendedLoader",
					"!csCustomInitializerConstructionError");
		}

		// A workspace is set only when the loader has none; with no workspace to give, null is
		// returned, and both update-flag methods then do nothing.
		if (loader.getLoaderWorkspace() == null)
		{
			if (ws == null)
			{
				// We cannot find the workspace to work with, then we cannot return
				// an extended loader object to work with.
				return null;
			}

			// We have a workspace to work with
			loader.setLoaderWorkspace(ws);
		}

		return loader;
	}

	/**
	 * Method used to get the configuration flag. This flag will be used to
	 * determine whether a particular UA component needs to be upgraded or not.
	 */
	public static String getUAUpdateConfigFlag(String componentName, String installVersion,
			ExecutionContext cxt, Workspace ws)
	{
		String uaConfigUpdate = null;
		try
		{
			IdcExtendedLoader loader = getIdcExtendedLoader(cxt, ws);
			if (loader != null)
			{
				// Reads the ComponentUpdate value for the component and install version; any
				// failure is logged under urm.agent and null is returned.
				uaConfigUpdate = loader.getDBConfigValue("ComponentUpdate", componentName, installVersion);
			}
		}
		catch (Exception e)
		{
			Report.error("urm.agent", "", e);
		}
		return uaConfigUpdate;
	}

	/**
	 * Method used to set the update configuration flag.
	 */
	public static void setUAUpdateConfigFlag(String componentName, String installVersion,
			String updateVersion, ExecutionContext cxt, Workspace ws)
	{
		try
		{
			IdcExtendedLoader loader = getIdcExtendedLoader(cxt, ws);
			if (loader != null)
			{
				// Failures are logged under urm.agent and not thrown, so callers cannot tell
				// whether the flag was stored.
				loader.setDBConfigValue("ComponentUpdate", componentName, installVersion, updateVersion);
			}
		}
		catch (Exception e)
		{
			Report.error("urm.agent", "", e);
		}
	}

	/**
	 * Method to create the scheduled jobs for the urm agent tasks.
	 */
	public static void uaCreateScheduledJobs(Workspace ws, DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		// Get the list of PrinoRen tasks
		DataResultSet taskSet = SharedObjects.getTable("PrinoRenTasks");
		taskSet.first();
		while (taskSet.isRowPresent() == true)
		{
			// Get ready to create the task
			String taskName = ResultSetUtils.getValue(taskSet, "uaTaskName");
			// Schedulable tasks run daily between hours 0 and 2; the others run hourly from 0 to
			// 24, and the task thread passes end minus start to the service as jobDuration.
			String interval = "1d";
			String startHour = "0";
			String endHour = "2";
			String canScheduleStr = ResultSetUtils.getValue(taskSet, "uaTaskCanSchedule");
			boolean canSchedule = StringUtils.convertToBool(canScheduleStr, false);
			if (!canSchedule)
			{
				// Tasks that cannot be scheduled are run every hour, the whole
				// day long, instead of once a day.
				interval = "1h";
				endHour = "24";
			}

			// One job is written per task row, under the same name the task thread later uses to
			// read and update it.
			String jobName = PrinoRenUtils.getTaskJobName(taskName);
			DataBinder jobBinder = new DataBinder();
			jobBinder.putLocal("uaTaskName", taskName);
			jobBinder.putLocal("dSjName", jobName);
			jobBinder.putLocal("dSjDescription", "PrinoRen Task");
			jobBinder.putLocal("dSjCategory", "PrinoRen");
			jobBinder.putLocal("dSjInitUser", "sysadmin");
			jobBinder.putLocal("sjCommand", "PRINOREN_RUN_SCHEDULED_TASK");
			jobBinder.putLocal("dSjType", "R");
			jobBinder.putLocal("dSjInterval", interval);
			jobBinder.putLocal("sjStartHour", startHour);
			jobBinder.putLocal("sjEndHour", endHour);
			jobBinder.putLocal("sjActivationScript", "<$include prinoren_scheduledjobs_activation_script$>");
			jobBinder.putLocal("sjDeleteFieldList", "sjLastRunDateTs");

			// Now add this job to the database.
			CUScheduledJobUtils.addOrUpdateJob(ws, jobBinder, cxt);

			// Move to the next task
			taskSet.next();
		}
	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 165339 $";
	}
}

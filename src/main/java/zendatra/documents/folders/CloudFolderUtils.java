/*
 * Copies content between WCC folders and DCS cloud folders in three directions: WCC into DCS, DCS
 * into WCC, and DCS into DCS. Failures and skips are recorded per item instead of stopping the
 * whole copy. WCC sources are walked depth-first by recursion through folder children. DCS sources
 * are read page by page from folder listings, and DCS-into-WCC copies also keep a growing GUID
 * queue and a DCS-to-WCC folder map. Every failure or skip becomes a row in a per-service cached
 * result set, which is merged into the binder's TaskList and cleared when a copy ends. A failure
 * counter on the cached BaseFolders object decides when a recorded failure is rethrown and ends
 * the run.
 */
package zendatra.documents.folders;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.documents.DCSActions;
import zendatra.documents.DCSJsonUtils;
import zendatra.documents.DCSRestCalls;
import zendatra.documents.DCSUtils;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.folders.BaseFolders;
import zendatra.folders.FolderItem;
import zendatra.folders.FoldersServiceUtils;
import zendatra.server.Service;
import zendatra.shared.PluginFilters;
import zendatra.util.IdcException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility methods for copying items between WCC folders and DCS (cloud) folders.
 */
public class CloudFolderUtils
{
	// New Cached DataResultSet for DCS task info - stores copied Cloud tasks.
	public static final String m_DCSTaskResultSetName = "DCSTaskRS";

	/**
	 * Lazily creates the task result set and caches it on the service, so every add method in this
	 * class appends to the same set until mergeDCSTaskListWithWCCTaskList clears the cache. After
	 * that clear, the next call builds a fresh, empty set.
	 */
	public static DataResultSet getOrCreateDCSTaskList(Service service)
	{
		DataResultSet dcsTaskRS = (DataResultSet)service.getCachedObject(m_DCSTaskResultSetName);
		if (dcsTaskRS == null)
		{
			// The order of these fields fixes the indexes that getDefaultDCSTaskRow writes to: 0
			// is taskType, 2 is taskWasSuccessful, 4 is fItemIdentifier and 7 is fDisplayName.
			String[] fieldNames = "taskType,taskResolutionCode,taskWasSuccessful,taskMessage,fItemIdentifier,fFolderType,fFileType,fDisplayName,fPath".split(",");
			dcsTaskRS = new DataResultSet(fieldNames);
			service.setCachedObject(m_DCSTaskResultSetName, dcsTaskRS);
		}
		return dcsTaskRS;
	}

	/**
	 * Builds a row shaped for the cached task set but does not add it, so callers decide whether
	 * to append it. Only taskType, taskResolutionCode, taskWasSuccessful, taskMessage,
	 * fItemIdentifier and fDisplayName are filled. fFolderType, fFileType and fPath keep whatever
	 * createEmptyRowAsList supplies.
	 */
	public static List<String> getDefaultDCSTaskRow(Service service, String fItemIdentifier, String displayName, String taskType, boolean wasSuccessful, String message)
			throws DataException, ServiceException
	{
		DataResultSet dcsTaskRS = getOrCreateDCSTaskList(service);
		// A null identifier or display name becomes an empty string, so the row never holds null
		// in those columns.
		if (fItemIdentifier == null)
		{
			fItemIdentifier = "";
		}
		if (displayName == null)
		{
			displayName = "";
		}
		List<String> row = dcsTaskRS.createEmptyRowAsList();
		row.set(0, taskType);
		// The resolution code is always "0" here, whether the task succeeded, failed or was
		// skipped.
		row.set(1, "0");
		// The flag is stored as the text "1" or "0". For example, a skipped task built with
		// wasSuccessful true gets "1".
		row.set(2, (wasSuccessful) ? "1" : "0");
		row.set(3, message);
		row.set(4, fItemIdentifier);
		row.set(7, displayName);
		return row;
	}

	/**
	 * Appends a task row with the given outcome and message, and returns the same row object so
	 * the caller can still change the entry in place.
	 */
	public static List<String> addToDCSTaskList(Service service, String fItemIdentifier, String displayName, String taskType, boolean wasSuccessful, String message)
			throws DataException, ServiceException
	{
		List<String> row = getDefaultDCSTaskRow(service, fItemIdentifier, displayName, taskType, wasSuccessful, message);
		// Add to new cached task result set
		DataResultSet dcsTaskRS = getOrCreateDCSTaskList(service);
		dcsTaskRS.addRowWithList(row);
		return row;
	}

	/**
	 * Records a failed task, then decides whether to rethrow the original exception. The row is
	 * always appended before that decision, so a rethrown failure is still present in the task
	 * list that is merged later.
	 */
	public static void addFailedTasksToDCSTaskList(Service service, String fItemIdentifier, String displayName, String taskType, IdcException ie, boolean shouldAlwaysThrow)
			throws DataException, ServiceException
	{
		// The exception's message is encoded so that it can be stored in the row and appended to
		// other messages later.
		String message = LocaleUtils.encodeMessage(ie.getIdcMessage());
		Report.trace("frameworkfolders.cloud", "DCS Task: " + taskType + " failed - ID: " + fItemIdentifier + " name: " + displayName + " with message: " + message, null);
		List<String> row = getDefaultDCSTaskRow(service, fItemIdentifier, displayName, taskType, false, message);
		// Add to new cached task result set
		DataResultSet dcsTaskRS = getOrCreateDCSTaskList(service);
		dcsTaskRS.addRowWithList(row);

		//
		// If this is the nth failure determined by the max number of failed operations allowed
		//
		BaseFolders baseFolders = (BaseFolders)service.getCachedObject("BaseFolders");
		// Because && binds tighter than ||, the counter is only incremented when shouldAlwaysThrow
		// is false and a BaseFolders object is cached. For example, with m_maxFailedOperations 3,
		// the first two failures are only recorded, and the third raises the counter to 3 and
		// throws. With no cached BaseFolders and shouldAlwaysThrow false, nothing is ever thrown.
		if (shouldAlwaysThrow || baseFolders != null && ++baseFolders.m_numFailedOperations >= baseFolders.m_maxFailedOperations)
		{
			// Checked types are rethrown as themselves so callers keep their declared exceptions.
			// Any other IdcException is wrapped in a RuntimeException.
			if (ie instanceof DataException)
			{
				throw (DataException)ie;
			}
			else if (ie instanceof ServiceException)
			{
				throw (ServiceException)ie;
			}
			else
			{
				throw new RuntimeException(ie);
			}
		}
	}

	/**
	 * Records a skipped item as a successful row whose message is the generic skip text, with the
	 * caller's message key in front of it when one is given.
	 */
	public static void addSkippedTasksToDCSTaskList(Service service, String fItemIdentifier, String displayName, String taskType, String unencodeMsg)
			throws DataException, ServiceException
	{
		// Get Skipped message
		String message = LocaleUtils.encodeMessage("csDCSTaskSkipped", null);

		// If there is any additional unencodeMsg included, add
		if (!DCSUtils.isNullOrEmpty(unencodeMsg))
		{
			// unencodeMsg is treated as a message key and encoded without arguments before it is
			// placed in front of the skip message.
			String skippedMsg = LocaleUtils.encodeMessage(unencodeMsg, null);
			message = LocaleUtils.appendMessage(skippedMsg, message);
		}

		Report.trace("frameworkfolders.cloud", "DCS Task: " + taskType + " skipped - ID: " + fItemIdentifier + " name: " + displayName + " with message: " + message, null);
		List<String> row = getDefaultDCSTaskRow(service, fItemIdentifier, displayName, taskType, true, message);
		// Add to new cached task result set
		DataResultSet dcsTaskRS = getOrCreateDCSTaskList(service);
		dcsTaskRS.addRowWithList(row);
	}

	/**
	 * Moves the accumulated task rows into the binder's TaskList so they reach the response. Copy
	 * entry points call this in finally blocks, so the rows are reported even when a copy throws.
	 */
	public static void mergeDCSTaskListWithWCCTaskList(Service service) throws DataException, ServiceException
	{
		DataResultSet dcsTaskRS = (DataResultSet)service.getCachedObject(m_DCSTaskResultSetName);
		DataResultSet taskList = (DataResultSet)service.getBinder().getResultSet("TaskList");
		if (dcsTaskRS != null)
		{
			if (taskList != null)
			{
				// When both sets exist, the DCS rows are merged into the existing TaskList. When
				// no TaskList exists yet, the DCS set itself becomes the TaskList.
				taskList.merge(null, dcsTaskRS, false);
			}
			else
			{
				// The cache entry is cleared only when a DCS set existed. Rows added later start a
				// new set, which a later merge will handle.
				service.getBinder().addResultSet("TaskList", dcsTaskRS);
			}
			// Clean up cachedobject resultset
			service.setCachedObject(m_DCSTaskResultSetName, null);
		}
	}

	/**
	 * Only non-leaf items count. A file item always gives false, whatever its fApplication value.
	 */
	public static boolean isCloudFolder(FolderItem folderItem)
	{
		boolean isFolder = false;

		if (folderItem != null && !folderItem.m_isLeaf)
		{
			isFolder = isCloudFolderEx(folderItem.getFieldValue("fApplication"));
		}
		return (isFolder);
	}

	/**
	 * Compares the application type to "framework.cloud" without regard to case. A null value
	 * gives false.
	 */
	public static boolean isCloudFolderEx(String folderApplicationType)
	{
		boolean isFolder = false;

		if (folderApplicationType != null && folderApplicationType.equalsIgnoreCase("framework.cloud"))
		{
			isFolder = true;
		}
		return (isFolder);
	}

	/**
	 * Runs a nested service without merging its result sets or its task list back into the parent.
	 */
	public static Service executeNestedService(Service parentService, DataBinder binder, String serviceName) throws DataException, ServiceException
	{
		return (executeNestedServiceEx(parentService, binder, serviceName, false, false));
	}

	/**
	 * Runs a service nested in the parent service, optionally merging its result sets and task list back into the parent.
	 */
	public static Service executeNestedServiceEx(Service parentService, DataBinder binder, String serviceName, boolean isMergeBinder, boolean isMergeDCSTaskRS) throws DataException, ServiceException
	{
		// The nested service shares the parent's workspace and user data but runs against the
		// given binder.
		Service nestedService = FoldersServiceUtils.createDummyService(binder, parentService.getWorkspace(), parentService.getUserData());
		try
		{
			// A binder with no environment, or an empty one, borrows the parent binder's
			// environment so the nested service sees the same settings.
			if (binder.getEnvironment() == null || binder.getEnvironment().size() == 0)
			{
				binder.setEnvironment(parentService.getBinder().getEnvironment());
			}
			//
			// Mark the nested service as invoked internally while it runs.
			//
			nestedService.setConditionVar("IsInvokedInternal", true);
			//
			// Allow transactions nested in the parent request.
			//
			nestedService.setConditionVar("AlwaysAllowNestedTransactions", true);
			//
			nestedService.executeServiceSimple(serviceName);
			// This reset only runs when executeServiceSimple returns normally. On an exception,
			// the nested service is left with the flag set.
			nestedService.setConditionVar("IsInvokedInternal", false);
		}
		finally
		{
			//
			// Process if we should merge the parent service result sets with those that were created from the nested service.
			//
			if (isMergeBinder)
			{
				DataBinder parentServiceBinder = parentService.getBinder();
				DataBinder nestedServiceBinder = nestedService.getBinder();
				// The merge is skipped when both services use the same binder, since every result
				// set would already be shared.
				if (parentServiceBinder != null && nestedServiceBinder != null && parentServiceBinder != nestedServiceBinder)
				{
					for (Enumeration enumRsets = nestedServiceBinder.getResultSetList(); enumRsets.hasMoreElements();)
					{
						String resultSetName = (String)enumRsets.nextElement();
						DataResultSet parentRset = (DataResultSet)parentServiceBinder.getResultSet(resultSetName);
						DataResultSet childRset = (DataResultSet)nestedServiceBinder.getResultSet(resultSetName);
						// When the parent lacks the set, or both names refer to one object, the
						// child's set is placed on the parent as it is. Otherwise the child's rows
						// are merged into the parent's set.
						if (parentRset == null || childRset == null || parentRset == childRset)
						{
							parentServiceBinder.addResultSet(resultSetName, childRset);
						}
						else
						{
							parentRset.merge(null, childRset, false);
							parentServiceBinder.addResultSet(resultSetName, parentRset);
						}
					}
				}
			}

			//
			// If enabled merge the nested services' DCSTaskList into the parent service' DCSTaskList
			//
			if (isMergeDCSTaskRS)
			{
				// Nested TaskList rows go into the parent's cached DCS task set only if that cache
				// already exists. This step never creates it.
				DataResultSet dscTaskRS = (DataResultSet)parentService.getCachedObject(m_DCSTaskResultSetName);
				DataBinder nestedServiceBinder = nestedService.getBinder();
				if (dscTaskRS != null && nestedServiceBinder != null)
				{
					DataResultSet childRset = (DataResultSet)nestedServiceBinder.getResultSet("TaskList");
					if (childRset != null)
					{
						dscTaskRS.merge(null, childRset, false);
					}
				}
			}
		}
		return (nestedService);
	}

	/**
	 * Walks up the DCS parents of childDestination and reports whether dcsParentGUID is one of them.
	 */
	public static boolean isValidDCSDescendant(String dcsParentGUID, String childDestination) throws ServiceException, DataException
	{

		// Set to true only when an ancestor's parentID matches dcsParentGUID, ignoring case.
		boolean isValid = false;
		Map responseMap;

		//
		// Retrieve information about child destination.
		//
		try
		{
			// If the child destination cannot be read, the method returns false at once rather
			// than throwing.
			responseMap = DCSRestCalls.getFolderViaRest(childDestination, true);
		}
		catch (Exception e)
		{
			Report.trace("frameworkfolders.cloud.copy", "isValidDCSDescendant: false " + e.getMessage() + " parentID: " + dcsParentGUID, null);
			return (false);
		}

		// Only the parent IDs are compared, never the child's own ID, so the walk starts one level
		// above childDestination.
		String newParentID = DCSJsonUtils.getEntryValueAsString(responseMap, "parentID", null);
		String name = DCSJsonUtils.getEntryValueAsString(responseMap, "name", null);

		//
		// Loop for the path of the childDestination folder ...
		// Check to see if there is a match with the dcsParentGUID that the WCC source folder belongs to:
		//
		while (true)
		{
			Report.trace("frameworkfolders.cloud.copy", "isValidDCSDescendant: Folder info -  name: " + name + " parentID: " + newParentID, null);

			if (!DCSUtils.isNullOrEmpty(newParentID) && newParentID.equalsIgnoreCase(dcsParentGUID))
			{
				isValid = true;
				break;
			}
			// The walk ends with false when a folder has no parent ID or reports "self" as its
			// parent, and also when a REST call fails below.
			if (DCSUtils.isNullOrEmpty(newParentID) || newParentID.equalsIgnoreCase("self"))
			{
				break;
			}
			try
			{
				// Call DCS REST call to construct the path...
				responseMap = DCSRestCalls.getFolderViaRest(newParentID, true);
			}
			catch (Exception e)
			{
				Report.trace("frameworkfolders.cloud.copy", "isValidDCSDescendant: false " + e.getMessage() + " parentID: " + newParentID, null);
				break;
			}
			newParentID = DCSJsonUtils.getEntryValueAsString(responseMap, "parentID", null);
			name = DCSJsonUtils.getEntryValueAsString(responseMap, "name", null);
		}
		Report.trace("frameworkfolders.cloud.copy", "isValidDCSDescendant: " + isValid + " Folder info - folder name: " + name + " parentID: " + newParentID, null);
		return (isValid);
	}

	/**
	 * Chooses the DCS folder a copy writes into. This is either the user-selected child
	 * destination, when it lies below dcsParentGUID, or dcsParentGUID itself.
	 */
	public static String getDCSDestinationGUID(String dcsParentGUID, Service service, DataBinder binder) throws ServiceException, DataException
	{
		//
		// Check to see if there is a child destination that was selected by the user, if not return the original dcsParentGUID as the destination for the copy
		//
		String childDestination = binder.getLocal("fDCSChildDestination");
		// With no fDCSChildDestination in the binder, no REST calls are made and the parent GUID
		// is returned unchanged.
		if (DCSUtils.isNullOrEmpty(childDestination))
		{
			return (dcsParentGUID);
		}

		//
		// A child destination was selected by the user ...
		// Check to see if the child destination is a valid descendant of the selected WCC parent folder.
		//
		boolean isValidDescendant = isValidDCSDescendant(dcsParentGUID, childDestination);
		if (!isValidDescendant)
		{
			// The encoded message carries the rejected child GUID so the error names the
			// destination that failed the check.
			String msg = LocaleUtils.encodeMessage("csDCSCannotCopyIntoInvalidChildDest", null, childDestination);
			service.createServiceException(null, msg);
		}
		Report.trace("frameworkfolders.cloud.copy", "Copy WCC Folder into DCS child folder with GUID: " + dcsParentGUID, null);
		return childDestination;
	}

	/**
	 * Uploads one WCC file's primary rendition to a DCS folder. Any IdcException inside is
	 * recorded as a failed copy task instead of propagating, unless the failure counter rethrows
	 * it.
	 */
	public static void copyWCCDocumentsIntoDCSFolder(FolderItem wccFile, String dcsParentGUID, int sourceFlags, int targetFlags, Service service, Map<String, String> accessHeaders, String refreshToken)
			throws ServiceException, DataException
	{
		// Only file items are copied
		if (service == null || wccFile == null || wccFile.m_type != 2)
		{
			return;
		}

		// Retrieve data
		String fFileGUID = wccFile.get("fFileGUID");
		String fFileName = wccFile.m_displayName;

		Report.trace("frameworkfolders.cloud.copy", "Copy WCC File: " + fFileName + " fFileGUID: " + fFileGUID + " into DCS folder with GUID: " + dcsParentGUID, null);

		try
		{
			// Retrieve DOC_INFO of wcc file
			DataBinder binder = new DataBinder();
			// The item's own fields become DOC_INFO, and RenditionId selects the primary file, so
			// the file store can build a descriptor for that rendition.
			DataResultSet docInfo = wccFile.constructResultSet();
			binder.addResultSet("DOC_INFO", docInfo);
			binder.putLocal("RenditionId", "primaryFile");

			IdcFileDescriptor d = service.m_fileStore.createDescriptor(binder, null, service);
			// The DCS file takes its name from dOriginalName, not from the folder item's display
			// name.
			String wccFilename = ResultSetUtils.getValue(docInfo, "dOriginalName");
			// The file's existence is checked before a stream is opened, so a missing file gets a
			// message naming both the GUID and the display name.
			boolean isExists = service.m_fileUtils.fileExists(d, service);

			if (!isExists)
			{
				// No WCC file found with get fFileGUID
				String msg = LocaleUtils.encodeMessage("csDCSNoWCCFileFound", null, fFileGUID, fFileName);
				String msg2 = LocaleUtils.encodeMessage("csDCSUnableCopyFileIntoDocFolder", null);
				msg = LocaleUtils.appendMessage(msg, msg2);
				service.createServiceException(null, msg);
			}

			InputStream in = null;
			try
			{
				in = service.m_fileStore.getInputStream(d, null);
			}
			catch (IOException e)
			{
				// Unable to retrieve file stream with fFileGUID
				String msg = LocaleUtils.encodeMessage("csDCSNoValidWCCFileFoundGUID", null, fFileGUID);
				// A FileNotFoundException gets the same not-found message as the existence check
				// above. Other IOExceptions get the generic invalid-file message.
				if (e instanceof FileNotFoundException)
				{
					msg = LocaleUtils.encodeMessage("csDCSNoWCCFileFound", null, fFileGUID, fFileName);
				}
				Report.trace("frameworkfolders.cloud.copy", "Copy WCC File: " + fFileName + " with fFileGUID: " + fFileGUID + " Failed - File Not Found Error: " + e.getMessage(), null);
				msg = LocaleUtils.appendMessage(msg, LocaleUtils.encodeMessage("csDCSUnableCopyFileIntoDocFolder", null));
				service.createServiceException(null, msg);
			}

			Map responseMap = null;

			if (in == null)
			{
				String msg = LocaleUtils.encodeMessage("csDCSNoValidWCCFileFoundGUID", null, fFileGUID);
				String msg2 = LocaleUtils.encodeMessage("csDCSUnableCopyFileIntoDocFolder", null);
				msg = LocaleUtils.appendMessage(msg, msg2);
				service.createServiceException(null, msg);
			}
			// The stream is sent to dcsParentGUID with the given access headers and refresh token.
			// The response is then checked for DCS error content through the service.
			responseMap = DCSRestCalls.uploadFileAsStreamViaRest(dcsParentGUID, wccFilename, in, accessHeaders, refreshToken, false);
			DCSUtils.checkDCSRestErrorMessageEx(responseMap, true, service);

			// If retry copy with fresh access/refresh token
			if (DCSRestCalls.isRetryCallWithRefreshedToken(responseMap, accessHeaders, refreshToken))
			{
				Report.trace("frameworkfolders.cloud.copy", "DCS Retry file copy with refreshed Access Token.", null);
				copyWCCDocumentsIntoDCSFolder(wccFile, dcsParentGUID, sourceFlags, targetFlags, service, accessHeaders, null);
			}
			else
			{
				// On success, the new DCS name and id are only traced. Nothing in this method
				// returns or stores them.
				String name = DCSJsonUtils.getEntryValueAsString(responseMap, "name", null);
				String fDCSFileGUID = DCSJsonUtils.getEntryValueAsString(responseMap, "id", null);
				Report.trace("frameworkfolders.cloud.copy", "DCS File created with name: " + name + " and fFileGUID: " + fDCSFileGUID, null);
			}
		}
		catch (IdcException ie)
		{
			// Add failed copy into DCSTaskList
			addFailedTasksToDCSTaskList(service, "fFileGUID:" + fFileGUID, fFileName, "copy", ie, false);
		}
	}

	/**
	 * Creates a DCS folder for one WCC folder under dcsParentGUID, then fills it. A cloud folder's
	 * content is copied DCS-to-DCS, and any other folder's children are copied item by item.
	 * Failures are recorded against the WCC folder's GUID.
	 */
	public static void copyWCCFolderIntoDCSFolder(FolderItem wccFolder, String dcsParentGUID, int sourceFlags, int targetFlags, Service service, Map<String, String> accessHeaders,
			String refreshToken) throws ServiceException, DataException
	{
		// Retrieve WCC folder data
		String fFolderGUID = wccFolder.get("fFolderGUID");
		String folderName = wccFolder.get("fFolderName");
		String folderDesc = wccFolder.get("fFolderDescription");

		Report.trace("frameworkfolders.cloud.copy", "Copy WCC Folder: " + wccFolder.getQualifiedName() + " into DCS folder with GUID: " + dcsParentGUID, null);
		try
		{
			// Create new DCS folder
			String fDCSFolderGUID = DCSActions.createDCSFolderUseApplinksViaRest(folderName, folderDesc, dcsParentGUID, accessHeaders, refreshToken);

			if (isCloudFolder(wccFolder))
			{
				// Retrieve DCS folder info for copy
				String sourceDCSGUID = wccFolder.get("fDCSFolderGUID");
				if (DCSUtils.isNullOrEmpty(sourceDCSGUID))
				{
					// Incorrect folder type, or not associated with DCS share
					String errorMsg = LocaleUtils.encodeMessage("csDCSMustBeCloudFolderNoInfoFound", null);
					service.createServiceException(null, errorMsg);
				}
				// This call gets its own access tokens, and in its finally block it merges and
				// clears the cached task set. Rows recorded afterwards therefore start a new set.
				copyDCSFolderIntoAnotherDCSFolderEx(sourceDCSGUID, fDCSFolderGUID, service);
			}
			else
			{
				// Copy WCC folder hierarchy into dcs folder
				copyWCCFolderHierarchyIntoDCSFolderEx(wccFolder, fDCSFolderGUID, sourceFlags, targetFlags, service, accessHeaders, refreshToken);
			}
		}
		catch (IdcException ie)
		{
			// Add copy error info into DCSTaskList
			addFailedTasksToDCSTaskList(service, "fFolderGUID:" + fFolderGUID, folderName, "copy", ie, false);
		}
	}

	/**
	 * Copies each child of a WCC folder into dcsParentGUID. Files are uploaded, and folders
	 * recurse through copyWCCFolderIntoDCSFolder, so the tree is walked depth-first. Children are
	 * fetched with sourceFlags, and targetFlags is only passed along.
	 */
	public static void copyWCCFolderHierarchyIntoDCSFolderEx(FolderItem wccFolder, String dcsParentGUID, int sourceFlags, int targetFlags, Service service, Map<String, String> accessHeaders,
			String refreshToken) throws DataException, ServiceException
	{
		// Retrieve children from WCC source folder
		List<FolderItem> children = wccFolder.retrieveChildren(sourceFlags);
		int numChildren = children.size();

		Report.trace("frameworkfolders.cloud.copy", "Copying " + numChildren + " children of WCC folder " + wccFolder.getQualifiedName(), null);

		for (int c = 0; c < numChildren; c++)
		{
			FolderItem child = children.get(c);
			boolean isLeafChild = child.m_isLeaf;
			String fApplication = child.getFieldValue("fApplication");

			// Any child whose fApplication starts with "query" is skipped and logged as skipped.
			// This check comes before the shortcut check.
			if (fApplication != null && fApplication.startsWith("query"))
			{
				// Skip queryFolder copy
				addSkippedTasksToDCSTaskList(service, "fFolderGUID:" + child.m_id, child.m_displayName, "copy", "csDCSCannotCopyQueryFolder");
			}
			else if (child.isShortcut())
			{
				// Skip shortcut copy
				String key = "fFolderGUID:";
				String msg = "csDCSCannotCopyShortcutFolder";
				if (isLeafChild)
				{
					// Shortcut files are keyed with this prefix instead of the folder prefix, and
					// get a file-specific skip message.
					key = "fFileGUID:";
					msg = "csDCSCannotCopyShortcutFile";
				}
				addSkippedTasksToDCSTaskList(service, key + child.m_id, child.m_displayName, "copy", msg);
			}
			else
			{
				// Retrieve dcs data
				if (isCloudFolderEx(fApplication))
				{
					// For cloud children, the child is handed to the retrieveItemFromIdentifier
					// filter through a dummy service's cached filterParams. Filters can then act
					// on the same FolderItem object that is copied below.
					Map<String, FolderItem> filterParams = new HashMap<String, FolderItem>();
					filterParams.put("folderItem", child);
					Service nestedService = FoldersServiceUtils.createDummyService(service.getBinder(), service.getWorkspace(), service.getUserData());
					nestedService.setCachedObject("filterParams", filterParams);
					PluginFilters.filter("retrieveItemFromIdentifier", service.getWorkspace(), service.getBinder(), nestedService);
				}
				// m_isLeaf alone decides the branch. Files go to the upload method, which only
				// proceeds for one m_type value, and everything else is treated as a folder.
				if (isLeafChild)
				{
					copyWCCDocumentsIntoDCSFolder(child, dcsParentGUID, sourceFlags, targetFlags, service, accessHeaders, refreshToken);
				}
				else
				{
					copyWCCFolderIntoDCSFolder(child, dcsParentGUID, sourceFlags, targetFlags, service, accessHeaders, refreshToken);
				}
			}
		}
	}

	/**
	 * Rejects a shortcut as the WCC target of a DCS-to-WCC copy. The check runs before any folder
	 * is created.
	 */
	public static void validateWCCFolderCopyTarget(FolderItem wccFolder, Service service) throws ServiceException, DataException
	{
		if (wccFolder.isShortcut())
		{
			String msg = LocaleUtils.encodeMessage("csDCSCannotCopyIntoShortcut", null);
			service.createServiceException(null, msg);
		}
	}

	/**
	 * Entry point for copying a DCS folder into a WCC folder. It creates a WCC copy of the top
	 * folder, then copies the DCS tree beneath it level by level. The task list is merged into
	 * TaskList in finally, so partial results are reported even on error.
	 */
	public static void copyTopLevelDCSFolderIntoWCCFolder(FolderItem dcsFolder, FolderItem wccFolder, int sourceFlags, int targetFlags, Service service) throws ServiceException, DataException
	{
		// Check for shortcuts
		validateWCCFolderCopyTarget(wccFolder, service);

		try
		{
			// Create new wccFolder as the parent source folder
			Report.trace("frameworkfolders.cloud.copy", "Start Copy DCS Folder: " + dcsFolder.getQualifiedName() + " into WCC folder: " + wccFolder.getQualifiedName(), null);

			// Initialize Map
			List<String> pendingDCSGUIDsList = new ArrayList<String>();
			HashMap<String, String> dcsInWccParentMap = new HashMap<String, String>();

			String fDCSFolderName = dcsFolder.get("fFolderName");
			String fDCSFolderDesc = dcsFolder.get("fFolderDescription");
			String fDCSFolderGUID = dcsFolder.get("fDCSFolderGUID");
			String fWCCParentGUID = wccFolder.get("fFolderGUID");

			pendingDCSGUIDsList.add(fDCSFolderGUID);

			// The top folder is created before tokens are fetched. A failure to get tokens
			// therefore leaves an empty WCC folder behind and escapes this method, since it is
			// outside any per-item catch.
			String fNewParentGUID = DCSActions.createWCCFolder(fDCSFolderName, fDCSFolderDesc, fWCCParentGUID, service);
			dcsInWccParentMap.put(fDCSFolderGUID, fNewParentGUID);

			// Get access token and refresh token
			String dAssignedUser = service.getUserData().m_name;
			String roleName = DCSUtils.mapRoleToServicePrivilege(1);
			// Tokens are requested for the source DCS folder and the current user.
			Map<String, String> accessHeaders = DCSActions.getAccessTokensViaRest(fDCSFolderGUID, dAssignedUser, roleName, true, true, null);
			// The refresh token is taken out of the header map, so the map holds only request
			// headers and the token travels as a separate argument.
			String refreshToken = accessHeaders.remove("RefreshToken");

			copyDCSFolderChildrenIntoWCC(pendingDCSGUIDsList, dcsInWccParentMap, accessHeaders, refreshToken, service);
		}
		finally
		{
			// Merge DCSTaskList with existing WCC Task Log
			mergeDCSTaskListWithWCCTaskList(service);
		}
	}

	/**
	 * Copies the queued DCS folders into WCC; folders found on the way are appended to dcsGUIDsList and processed in the same loop.
	 */
	public static void copyDCSFolderChildrenIntoWCC(List<String> dcsGUIDsList, Map<String, String> dcsInWccParentMap, Map<String, String> accessHeaders, String refreshToken, Service service)
			throws ServiceException, DataException
	{
		int size = dcsGUIDsList.size();
		for (int count = 0; count < size; count++, size = dcsGUIDsList.size())
		{
			String fDCSParentGUID = dcsGUIDsList.get(count);
			Report.trace("frameworkfolders.cloud.copy", "Start copying DCS Folder with GUID: " + fDCSParentGUID, null);

			try
			{
				// Retrieve and create children from fDCSParentID
				retrieveAndCreateDCSFolderItems(fDCSParentGUID, dcsGUIDsList, dcsInWccParentMap, accessHeaders, refreshToken, service);
			}
			catch (IdcException ie)
			{
				// Add to DCSTaskList
				addFailedTasksToDCSTaskList(service, "fDCSFolderGUID:" + fDCSParentGUID, null, "copy", ie, false);
			}

			Report.trace("frameworkfolders.cloud.copy", "Finished copying DCS Folder with GUID: " + fDCSParentGUID, null);
		}
	}

	/**
	 * Pages through a DCS folder's listing, oldest items first. The running total is sent as the
	 * offset of the next request. For example, a first page with count 50 and hasMore true leads
	 * to a second request at offset "50".
	 */
	public static void retrieveAndCreateDCSFolderItems(String fDCSParentGUID, List<String> dcsGUIDsList, Map<String, String> dcsInWccParentMap, Map<String, String> accessHeaders, String refreshToken,
			Service service) throws ServiceException, DataException
	{
		boolean hasMore = true;
		int count = 0, totalItemsFound = 0;
		String orderBy = "createdTime:asc";
		String name;

		while (hasMore)
		{
			Map responseMap = DCSRestCalls.getFolderItemsViaRest(fDCSParentGUID, orderBy, null, Integer.toString(totalItemsFound), accessHeaders, refreshToken, false);
			// The response is validated before any field is read, so a DCS error is raised through
			// the service rather than read as an empty page.
			DCSUtils.validateDCSGetFolderItemsResponse(responseMap, service);
			hasMore = DCSJsonUtils.getEntryValueAsBoolean(responseMap, "hasMore", false);
			int totalResults = DCSJsonUtils.getEntryValueAsInteger(responseMap, "totalResults", -1);
			count = DCSJsonUtils.getEntryValueAsInteger(responseMap, "count", 0);
			totalItemsFound += count;
			name = DCSJsonUtils.getEntryValueAsString(responseMap, "name", null);

			Report.trace("frameworkfolders.cloud.copy", "DCS Folder INFO - Name: " + name + " GUID: " + fDCSParentGUID + " Total items: " + totalResults + " Current count: " + count + " Has more: "
					+ hasMore, null);

			// Create children in WCC
			if (count > 0)
			{
				createDCSFolderItems(fDCSParentGUID, responseMap, dcsGUIDsList, dcsInWccParentMap, accessHeaders, refreshToken, service);
			}
		}
	}

	/**
	 * Sends each map in the page's "items" list to the folder or file creator by its "type",
	 * ignoring case. Entries that are not maps, have no type, or have any other type are passed
	 * over.
	 */
	public static void createDCSFolderItems(String fDCSParentGUID, Map responseMap, List<String> dcsGUIDsList, Map<String, String> dcsInWccParentMap, Map<String, String> accessHeaders, String refreshToken,
			Service service) throws ServiceException, DataException
	{
		List itemsList = DCSJsonUtils.getItemsList(responseMap, "items");
		String type;

		if (itemsList == null)
		{
			Report.trace("frameworkfolders.cloud.copy", "DCS Folder has no child...", null);
			return;
		}
		int listCount = itemsList.size();
		if (Report.m_verbose)
		{
			Report.trace("frameworkfolders.cloud.copy", "DCS Folder items found: " + listCount, null);
		}
		for (int i = 0; i < listCount; i++)
		{
			Object childObject = itemsList.get(i);
			if (childObject != null && childObject instanceof Map)
			{
				Map childObjectMap = (Map)childObject;
				type = DCSJsonUtils.getEntryValueAsString(childObjectMap, "type", null);
				if (DCSUtils.isNullOrEmpty(type))
				{
					Report.trace("frameworkfolders.cloud.copy", "Invalid type - type is null or empty - :  type: " + type, null);
					continue;
				}
				if (type.equalsIgnoreCase("folder"))
				{
					createDCSFolderInWCC(fDCSParentGUID, childObjectMap, dcsGUIDsList, dcsInWccParentMap, service);
				}
				else if (type.equalsIgnoreCase("file"))
				{
					createDCSFileInWCC(fDCSParentGUID, childObjectMap, dcsInWccParentMap, accessHeaders, refreshToken, service);
				}
			}
		}
	}

	/**
	 * Creates a WCC folder for one DCS child folder under the WCC folder mapped to its DCS parent.
	 * The new folder is queued only when it has children to read.
	 */
	public static void createDCSFolderInWCC(String fDCSParentGUID, Map childObjectMap, List<String> dcsGUIDsList, Map<String, String> dcsInWccParentMap, Service service)
			throws ServiceException, DataException
	{
		String name, fDCSFolderGUID;
		int childCount;

		// Parse object
		name = DCSJsonUtils.getEntryValueAsString(childObjectMap, "name", null);
		fDCSFolderGUID = DCSJsonUtils.getEntryValueAsString(childObjectMap, "id", null);
		childCount = DCSJsonUtils.getEntryValueAsInteger(childObjectMap, "childItemsCount", 0);
		String size = DCSJsonUtils.getEntryValueAsString(childObjectMap, "size", "0");

		if (Report.m_verbose)
		{
			Report.trace("frameworkfolders.cloud.copy", "DCS Child Folder Found - Name: " + name + " ID: " + fDCSFolderGUID + " Size: " + size + " ChildCount: " + childCount, null);
		}
		// Entries without a name or id are skipped with only a trace, and no task row is added.
		if (DCSUtils.isNullOrEmpty(name) || DCSUtils.isNullOrEmpty(fDCSFolderGUID))
		{
			// Folder is missing name and/or id, skip this folder and continue
			if (Report.m_verbose)
			{
				Report.trace("frameworkfolders.cloud.copy", "Invalid folder info - following is null or empty - : name: " + name + " id: " + fDCSFolderGUID, null);
			}
			return;
		}
		// The parent must already be in the map. The top folder is added by
		// copyTopLevelDCSFolderIntoWCCFolder, and deeper folders are added below as they are
		// created.
		String fWCCParentGUID = dcsInWccParentMap.get(fDCSParentGUID);

		if (DCSUtils.isNullOrEmpty(fWCCParentGUID))
		{
			if (Report.m_verbose)
			{
				Report.trace("frameworkfolders.cloud.copy", "Invalid folder info - no valid WCC parent found: name: " + name + " DCS id: " + fDCSParentGUID, null);
			}
			return;
		}
		try
		{
			// Create WCC folder
			String fNewWCCParentGUID = DCSActions.createWCCFolder(name, null, fWCCParentGUID, service);
			// A folder whose childItemsCount is zero is created in WCC but never queued or mapped,
			// which saves a listing call for it.
			if (childCount > 0)
			{
				Report.trace("frameworkfolders.cloud.copy", "DCS Folder with GUID: " + fDCSFolderGUID + " mapped to WCC GUID: " + fNewWCCParentGUID, null);

				// Add to map to cache it's WCC folder ID
				dcsInWccParentMap.put(fDCSFolderGUID, fNewWCCParentGUID);

				// Put it in the guid list if wcc folder communication is successfull
				dcsGUIDsList.add(fDCSFolderGUID);
			}

			if (Report.m_verbose)
			{
				Report.trace("frameworkfolders.cloud.copy", "DCS Folder Copied - Name: " + name + " fFolderGUID: " + fNewWCCParentGUID, null);
			}
		}
		catch (IdcException ie)
		{
			// Add to DCSTaskList
			addFailedTasksToDCSTaskList(service, "fDCSFolderGUID:" + fDCSFolderGUID, name, "copy", ie, false);
		}
	}

	/**
	 * Copies one DCS file into the WCC folder mapped to its DCS parent. It fetches the file, then
	 * creates a WCC document from the returned temporary path.
	 */
	public static void createDCSFileInWCC(String fDCSParentGUID, Map childObjectMap, Map<String, String> dcsInWccParentMap, Map<String, String> accessHeaders, String refreshToken, Service service)
			throws ServiceException, DataException
	{
		String version, name, size, fDCSFileGUID;

		// Parse object
		version = DCSJsonUtils.getEntryValueAsString(childObjectMap, "version", null);
		name = DCSJsonUtils.getEntryValueAsString(childObjectMap, "name", null);
		fDCSFileGUID = DCSJsonUtils.getEntryValueAsString(childObjectMap, "id", null);
		size = DCSJsonUtils.getEntryValueAsString(childObjectMap, "size", "0");
		if (Report.m_verbose)
		{
			Report.trace("frameworkfolders.cloud.copy", "DCS Child File Found - Name: " + name + " ID: " + fDCSFileGUID + " Size: " + size + " Version: " + version, null);
		}
		// As with folders, a missing name or id, or an unmapped parent, skips the file without a
		// task row.
		if (DCSUtils.isNullOrEmpty(name) || DCSUtils.isNullOrEmpty(fDCSFileGUID))
		{
			if (Report.m_verbose)
			{
				Report.trace("frameworkfolders.cloud.copy", "Invalid info - following is null or empty - : name: " + name + " id: " + fDCSFileGUID, null);
			}
			return;
		}
		String fWCCParentGUID = dcsInWccParentMap.get(fDCSParentGUID);

		if (DCSUtils.isNullOrEmpty(fWCCParentGUID))
		{
			if (Report.m_verbose)
			{
				Report.trace("frameworkfolders.cloud.copy", "Invalid file info - no valid WCC parent found: name: " + name + " DCS id: " + fDCSFileGUID, null);
			}
			return;
		}
		try
		{
			//
			// Retrieve File via REST API and retrieve DOC_INFO to create WCC file
			//
			Map responseMap = DCSRestCalls.getFileViaRest(fDCSFileGUID, null, accessHeaders, refreshToken, false);
			DCSUtils.validateDCSGetFileResponse(responseMap, service);
			// The file call returns both the primary file name and a local path, read from
			// "primaryFile:path". createWCCFile receives both, along with the WCC parent GUID.
			String primaryFile = DCSJsonUtils.getEntryValueAsString(responseMap, "primaryFile", null);
			String tempFilePath = DCSJsonUtils.getEntryValueAsString(responseMap, "primaryFile:path", null);

			String dID = DCSActions.createWCCFile(tempFilePath, primaryFile, fWCCParentGUID, service);
			if (Report.m_verbose)
			{
				Report.trace("frameworkfolders.cloud.copy", "DCS File Copied - PrimaryFile: " + primaryFile + " dID: " + dID, null);
			}
		}
		catch (IdcException ie)
		{
			// Add to DCSTaskList
			addFailedTasksToDCSTaskList(service, "fDCSFileGUID:" + fDCSFileGUID, name, "copy", ie, false);
		}
	}

	/**
	 * Copies the contents of one cloud folder into another, reading fDCSFolderGUID from each
	 * FolderItem. A missing GUID on either item is reported through the service before the copy is
	 * tried.
	 */
	public static void copyDCSFolderIntoAnotherDCSFolder(FolderItem source, FolderItem target, Service service) throws ServiceException, DataException
	{
		// Retrieve DCS folder info for copy
		String sourceDCSGUID = source.get("fDCSFolderGUID");
		String targetDCSGUID = target.get("fDCSFolderGUID");
		if (DCSUtils.isNullOrEmpty(sourceDCSGUID) || DCSUtils.isNullOrEmpty(targetDCSGUID))
		{
			// Incorrect folder type, or not associated with DCS share
			String errorMsg = LocaleUtils.encodeMessage("csDCSMustBeCloudFolderNoInfoFound", null);
			service.createServiceException(null, errorMsg);
		}

		Report.trace("frameworkfolders.cloud.copy", "Start Copy WCC Folder: " + source.getQualifiedName() + " into DCS folder: " + target.getQualifiedName(), null);
		copyDCSFolderIntoAnotherDCSFolderEx(sourceDCSGUID, targetDCSGUID, service);
	}

	/**
	 * Copies every item of sourceDCSGUID into targetDCSGUID using DCS's own copy calls. Per-item
	 * failures are recorded. Any other IdcException is replaced by one message naming both GUIDs,
	 * and the task list is always merged.
	 */
	public static void copyDCSFolderIntoAnotherDCSFolderEx(String sourceDCSGUID, String targetDCSGUID, Service service) throws ServiceException, DataException
	{
		// The GUIDs are compared without regard to case, so IDs that differ only in case still
		// count as the same folder.
		if (sourceDCSGUID.equalsIgnoreCase(targetDCSGUID))
		{
			String errorMsg = LocaleUtils.encodeMessage("csDCSCannotCopyIntoItself", null);
			service.createServiceException(null, errorMsg);
		}

		// Get access token and refresh token
		String dAssignedUser = service.getUserData().m_name;
		String roleName = DCSUtils.mapRoleToServicePrivilege(2);
		String commonGUID = "self";
		// Tokens are requested for the "self" identifier instead of either folder's GUID, with the
		// role from mapRoleToServicePrivilege(2).
		Map<String, String> accessHeaders = DCSActions.getAccessTokensViaRest(commonGUID, dAssignedUser, roleName, true, true, null);
		String refreshToken = accessHeaders.remove("RefreshToken");

		long start = System.currentTimeMillis();
		Report.trace("frameworkfolders.cloud.copy.timer", "Start Copy WCC Folder:  with ID: " + sourceDCSGUID + " into DCS Folder:  with ID: " + targetDCSGUID, null);
		try
		{
			retrieveAndCopyDCSFolderItemsIntoAnotherDCSFolder(sourceDCSGUID, targetDCSGUID, accessHeaders, refreshToken, service);
		}
		catch (IdcException ie)
		{
			Report.trace("frameworkfolders.cloud.copy", "Error while copying DCS Folder:  with ID: " + sourceDCSGUID + " into DCS Folder:  with ID: " + targetDCSGUID + " error: " + ie.getMessage(),
					null);

			Object[] obj = new Object[] { sourceDCSGUID, targetDCSGUID };
			String errorMsg = LocaleUtils.encodeMessage("csDCSUnableCopyDCSFolderIntoDCSFolder2", null, obj);
			service.createServiceException(null, errorMsg);
		}
		finally
		{
			// Merge DCSTaskList with existing WCC Task Log
			mergeDCSTaskListWithWCCTaskList(service);
		}
		// The duration is only traced when no exception leaves the try block.
		long duration = System.currentTimeMillis() - start;
		Report.trace("frameworkfolders.cloud.copy.timer", "Finished Copy WCC Folder:  with ID: " + sourceDCSGUID + " into DCS Folder:  with ID: " + targetDCSGUID + " in " + duration + " ms.  ", null);
	}

	/**
	 * Pages through the source folder's listing, oldest items first, using the running total as
	 * the offset. Every page is passed to copyDCSFolderItems, including one with a count of zero.
	 */
	public static void retrieveAndCopyDCSFolderItemsIntoAnotherDCSFolder(String sourceGUID, String targetGUID, Map<String, String> accessHeaders, String refreshToken, Service service)
			throws ServiceException, DataException
	{
		boolean hasMore = true;
		int count = 0, totalItemsFound = 0;
		String orderBy = "createdTime:asc";
		String name;

		while (hasMore)
		{
			Map responseMap = DCSRestCalls.getFolderItemsViaRest(sourceGUID, orderBy, null, Integer.toString(totalItemsFound), accessHeaders, refreshToken, true);
			hasMore = DCSJsonUtils.getEntryValueAsBoolean(responseMap, "hasMore", false);
			int totalResults = DCSJsonUtils.getEntryValueAsInteger(responseMap, "totalResults", -1);
			count = DCSJsonUtils.getEntryValueAsInteger(responseMap, "count", 0);
			totalItemsFound += count;
			name = DCSJsonUtils.getEntryValueAsString(responseMap, "name", null);

			Report.trace("frameworkfolders.cloud.copy", "DCS Folder INFO - Name: " + name + " GUID: " + sourceGUID + " Total items: " + totalResults + " Current count: " + count + " Has more: "
					+ hasMore, null);

			// Copy children into new targetDCS folder
			copyDCSFolderItems(targetGUID, responseMap, accessHeaders, refreshToken, service);
		}
	}

	/**
	 * Sends each item in a page to a DCS-side folder or file copy into targetGUID, by its "type",
	 * ignoring case. Entries that are not maps or have no type are passed over, as in
	 * createDCSFolderItems.
	 */
	public static void copyDCSFolderItems(String targetGUID, Map responseMap, Map<String, String> accessHeaders, String refreshToken, Service service) throws ServiceException, DataException
	{
		List itemsList = DCSJsonUtils.getItemsList(responseMap, "items");
		String type;

		if (itemsList == null)
		{
			Report.trace("frameworkfolders.cloud.copy", "DCS Folder has no child...", null);
			return;
		}

		int listCount = itemsList.size();
		if (Report.m_verbose)
		{
			Report.trace("frameworkfolders.cloud.copy", "DCS Folder items found: " + listCount, null);
		}
		for (int i = 0; i < listCount; i++)
		{

			Object childObject = itemsList.get(i);
			if (childObject != null && childObject instanceof Map)
			{
				Map childObjectMap = (Map)childObject;
				type = DCSJsonUtils.getEntryValueAsString(childObjectMap, "type", null);

				if (DCSUtils.isNullOrEmpty(type))
				{
					Report.trace("frameworkfolders.cloud.copy", "Invalid type - type is null or empty - :  type: " + type, null);
					continue;
				}
				if (type.equalsIgnoreCase("folder"))
				{
					copyDCSFolderInDCS(targetGUID, childObjectMap, accessHeaders, refreshToken, service);
				}
				else if (type.equalsIgnoreCase("file"))
				{
					copyDCSFileInDCS(targetGUID, childObjectMap, accessHeaders, refreshToken, service);
				}
			}
		}
	}

	/**
	 * Copies one child folder into targetGUID with a single DCS copy call. Nothing here recurses
	 * into the folder's contents.
	 */
	public static void copyDCSFolderInDCS(String targetGUID, Map childObjectMap, Map<String, String> accessHeaders, String refreshToken, Service service) throws ServiceException, DataException
	{
		String name, fDCSFolderGUID;
		int childCount;

		// Parse object
		name = DCSJsonUtils.getEntryValueAsString(childObjectMap, "name", null);
		fDCSFolderGUID = DCSJsonUtils.getEntryValueAsString(childObjectMap, "id", null);
		childCount = DCSJsonUtils.getEntryValueAsInteger(childObjectMap, "childItemsCount", 0);
		String size = DCSJsonUtils.getEntryValueAsString(childObjectMap, "size", "0");
		Report.trace("frameworkfolders.cloud.copy", "DCS Child Folder Found - Name: " + name + " ID: " + fDCSFolderGUID + " Size: " + size + " ChildCount: " + childCount, null);
		// Unlike the DCS-into-WCC path, the folder trace above is written whether or not verbose
		// tracing is on. A folder with no name or id is still skipped without a task row.
		if (DCSUtils.isNullOrEmpty(name) || DCSUtils.isNullOrEmpty(fDCSFolderGUID))
		{
			// Folder is missing name and/or id, skip this folder and continue
			if (Report.m_verbose)
			{
				Report.trace("frameworkfolders.cloud.copy", "Invalid folder info - following is null or empty - : name: " + name + " id: " + fDCSFolderGUID, null);
			}
			return;
		}

		try
		{
			// Copy Folder with REST
			Map responseMap = DCSRestCalls.copyFolderViaRest(fDCSFolderGUID, targetGUID, accessHeaders, refreshToken, true);
			// The id read from the copy response is the new DCS folder's id, and it is only
			// traced.
			String fNewWCCParentGUID = DCSJsonUtils.getEntryValueAsString(responseMap, "id", null);

			Report.trace("frameworkfolders.cloud.copy", "DCS Folder Copied - Name: " + name + " fDCSFolderGUID: " + fNewWCCParentGUID, null);
		}
		catch (IdcException ie)
		{
			// Add to DCSTaskList
			addFailedTasksToDCSTaskList(service, "fDCSFolderGUID:" + fDCSFolderGUID, name, "copy", ie, false);
		}
	}

	/**
	 * Copies one DCS file into targetGUID with a single DCS copy call, recording a failed task row
	 * if the call throws.
	 */
	public static void copyDCSFileInDCS(String targetGUID, Map childObjectMap, Map<String, String> accessHeaders, String refreshToken, Service service) throws ServiceException, DataException
	{
		String version, name, size, fDCSFileGUID;

		// Parse object
		version = DCSJsonUtils.getEntryValueAsString(childObjectMap, "version", null);
		name = DCSJsonUtils.getEntryValueAsString(childObjectMap, "name", null);
		fDCSFileGUID = DCSJsonUtils.getEntryValueAsString(childObjectMap, "id", null);
		size = DCSJsonUtils.getEntryValueAsString(childObjectMap, "size", "0");
		Report.trace("frameworkfolders.cloud.copy", "DCS Child File Found - Name: " + name + " ID: " + fDCSFileGUID + " Size: " + size + " Version: " + version, null);
		if (DCSUtils.isNullOrEmpty(name) || DCSUtils.isNullOrEmpty(fDCSFileGUID))
		{
			if (Report.m_verbose)
			{
				Report.trace("frameworkfolders.cloud.copy", "Invalid info - following is null or empty - : name: " + name + " id: " + fDCSFileGUID, null);
			}
			return;
		}
		try
		{
			Map responseMap = DCSRestCalls.copyFileViaRest(fDCSFileGUID, targetGUID, accessHeaders, refreshToken, true);
			String newID = DCSJsonUtils.getEntryValueAsString(responseMap, "id", null);
			Report.trace("frameworkfolders.cloud.copy", "DCS File Copied - Name: " + name + " fDCSFileGUID: " + newID, null);
		}
		catch (IdcException ie)
		{
			// Add to DCSTaskList
			addFailedTasksToDCSTaskList(service, "fDCSFileGUID:" + fDCSFileGUID, name, "copy", ie, false);
		}
	}

	/**
	 * Reports whether the DCS folder linked to a WCC folder item is shared with the DCS user found
	 * for the email. Every failure, including exceptions, gives false.
	 */
	public static boolean isFolderSharedWithUser(Workspace workspace, FolderItem item, String email)
	{
		try
		{
			// Perform QdcsFolder query with the item id
			DataBinder binder = new DataBinder();
			binder.putLocal("fFolderGUID", item.m_id);
			// QdcsFolder is run with the item's m_id as fFolderGUID. Only the first row's
			// fDCSFolderGUID is used.
			ResultSet cloudFolderRset = workspace.createResultSet("QdcsFolder", binder);
			DataResultSet cloudFolderdrset = new DataResultSet();
			cloudFolderdrset.copy(cloudFolderRset);

			// If folder is not found, it's not shared
			if (cloudFolderdrset.isEmpty())
			{
				return false;
			}

			cloudFolderdrset.first();
			String fDCSFolderGUID = cloudFolderdrset.getStringValueByName("fDCSFolderGUID");

			// The email is first resolved to a DCS user ID. If no ID is found, false is returned
			// without querying shared users.
			Map userCheckMap = DCSRestCalls.discoverUserFromEmailViaRest(email, null, null, true);
			String userID = DCSUtils.getUserIDFromResultMap(userCheckMap, email);
			if (DCSUtils.isNullOrEmpty(userID))
			{
				// User not found
				return false;
			}

			// Query if internal user has access to folder
			Map responseMap = DCSRestCalls.getFLdSharedUsersViaRest(fDCSFolderGUID, "", userID, false);
			List<Map> fldSharedUsersList = DCSJsonUtils.getItemsList(responseMap, "items");

			if (fldSharedUsersList == null || fldSharedUsersList.isEmpty())
			{
				// Item is not shared with anyone
				return false;
			}

			for (Map infoMap : fldSharedUsersList)
			{
				Map userMap = (Map)infoMap.get("user");
				String id = (String)userMap.get("id");
				// IDs are compared with equals, so the match is case-sensitive. Each item must
				// carry a "user" map with a String "id".
				if (id.equals(userID))
				{
					// Internal user is found in shared user list, it has access to folder
					return true;
				}
			}
		}
		catch (Exception e)
		{
			// no need to throw any errors
		}
		return false;
	}

	/**
	 * Returns a fixed version-info string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 143943 $";
	}
}

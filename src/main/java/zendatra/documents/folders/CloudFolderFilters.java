/*
 * Hooks cloud folder handling into folder service filters: doFilter stores the workspace, binder
 * and service in fields, then dispatches on the cached "filterParameter" to one handler. The
 * handlers read the item or clause that the service cached, act only when
 * CloudFolderUtils.isCloudFolder accepts the item, and write results back into the item, the
 * binder or the cache. Creation builds the remote folder hierarchy and stores its GUIDs, retrieval
 * and pre-delete load the stored cloud fields onto the item, and browsing adds a clause that hides
 * cloud folders. Every handler depends on the fields doFilter sets, so it must run first.
 */
package zendatra.documents.folders;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcStringBuilder;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.documents.DCSActions;
import zendatra.documents.DCSUtils;
import zendatra.folders.FolderItem;
import zendatra.folders.FolderItemFactoryUtils;
import zendatra.folders.FoldersServiceHandler;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.Map;

/**
 * Intercepting code logic and executing cloud folder specific actions
 */
public class CloudFolderFilters implements zendatra.shared.FilterImplementor
{
	/**
	 * Reassigned at the start of every doFilter call and read by all handler methods; calling a
	 * handler directly before doFilter leaves these unset.
	 */
	Workspace m_ws;
	DataBinder m_binder;
	Service m_service;

	/**
	 * Dispatches to the cloud folder handler matching the filter parameter
	 */
	public int doFilter(Workspace workspace, DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		m_ws =workspace;
		m_binder = binder;
		// The execution context must be a Service; any other context type makes this cast throw
		// ClassCastException.
		m_service = (Service)cxt;
		int returnCode = 0;
		// Names the hook being run; a null or unrecognised value falls through and returns 0
		// without any action.
		String parameter = (String)cxt.getCachedObject("filterParameter");
		if(parameter==null)
		{
			return returnCode;
		}
		if (parameter.equals("fldPostCreateItem"))
		{
			postFLDCreateItem();
			return 0;
		}
		if (parameter.equals("retrieveItemFromIdentifier"))
		{
			addCloudFolderInfo();
			return 0;
		}
		if (parameter.equals("fldPreDeleteItem"))
		{
			preFLDDeleteItem();
			return 0;
		}
		if (parameter.equals("fldPostCopyItem"))
		{
			postFLDCopyItem();
			return 0;
		}
		if (parameter.equals("preProcessRetrievedFolders"))
		{
			excludeCloudFolders();
			return 0;
		}
		if(parameter.equals("fldValidateEditFolderMeta"))
		{
			if(Report.m_verbose)
			{
				Report.trace("frameworkfolders.cloud", "Setting IsCloudFldEdit flag", null);
			}
			// The edit check only raises this flag; CloudFolderOperationsImplementor.updateItem
			// reads it to decide whether to push the name and description to the cloud.
			m_service.setConditionVar("IsCloudFldEdit", true);
			return 0;
		}
		if (parameter.equals("testDocsShareCapability"))
		{
			testDocsShareCapability();
			return 0;
		}
		return returnCode;
	}

	/**
	 * For Cloud Folder
	 * Creates the folder hierarchy in the Cloud and stores its folder GUIDs
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void postFLDCreateItem() throws DataException, ServiceException
	{
		FolderItem item = (FolderItem)m_service.getCachedObject("folderItem");
		postFLDCreateItemEx(item);
	}

	/* Process Cloud Folder */
	public void postFLDCreateItemEx(FolderItem item) throws DataException, ServiceException
	{
		if(!CloudFolderUtils.isCloudFolder(item))
		{
			return;
		}
		Report.trace("frameworkfolders.cloud", "Create - Creating Cloud Folder " + item.getQualifiedName(), null);
		String dAssignedUser = m_service.getUserData().m_name;
		String roleName = DCSUtils.mapRoleToServicePrivilege(item.getPermissions(0));
		// The returned list holds the GUIDs in hierarchy order: index 0 is the first level, 1 is
		// the second level and 2 is the folder itself. Each is set on the item and in the binder
		// locals.
		ArrayList<String> folderGUIDList = DCSActions.createDCSFolderWithHierarchyViaRest(item.m_displayName, item.m_displayDesc, dAssignedUser, roleName);
		item.setFieldValue("fDCSFirstLevelFolderGUID", folderGUIDList.get(0));
		m_binder.putLocal("fDCSFirstLevelFolderGUID", folderGUIDList.get(0));		
		item.setFieldValue("fDCSSecondLevelFolderGUID", folderGUIDList.get(1));
		m_binder.putLocal("fDCSSecondLevelFolderGUID", folderGUIDList.get(1));
		item.setFieldValue("fDCSFolderGUID", folderGUIDList.get(2));
		m_binder.putLocal("fDCSFolderGUID", folderGUIDList.get(2));
		// The insert takes its parameters from the item, so it must follow the three setFieldValue
		// calls above.
		m_ws.execute("IdcsFolder", item);

		// Sharing needs both the "create" sharing level check and the fShareDCSFolder request
		// flag, which defaults to false when absent.
		if(DCSUtils.checkDCSSharingLevel("create") && DataBinderUtils.getBoolean(m_binder, "fShareDCSFolder", false))
		{
			try
			{
				DCSActions.shareDCSFolderWithUserViaRest(folderGUIDList.get(2), m_service.getUserData(), roleName);
			}
			catch(ServiceException se)
			{		
				// A sharing failure does not undo the folder that was already created. A general
				// sharing status is always recorded; the message text is added only when the
				// message carries one of the three keys tested here.
				String errorMsg = se.getMessage();
				m_binder.putLocal("StatusCode", Integer.toString(-1));
				m_binder.putLocal("StatusMessageKey", "!csDCSUnableShareDocFolder");
				m_service.setConditionVar("PreserveStatusCode", true);
				if(errorMsg!=null && (errorMsg.contains("csDCSUnableToDiscoverUser") ||
				   	errorMsg.contains("csDCSUnableShareDocFolder") || errorMsg.contains("csDCSServiceFailed")))
				{
					String errorMessageKey = "!csDCSUnableShareDocFolder";
					if(errorMsg.contains("csUserAlreadyHasAccessToFolder"))
					{
						// For example, a message containing both key names produces
						// "!csDCSUnableShareDocFolder!csUserAlreadyHasAccessToFolder".
						errorMessageKey = errorMessageKey+"!csUserAlreadyHasAccessToFolder";
					}
					m_binder.putLocal("StatusMessageKey", errorMessageKey);
					m_binder.putLocal("StatusMessage", errorMsg);
				}
				
			}
		}
		
	}

	/** Add Cloud Folder Instance Info */
	public void addCloudFolderInfo() throws DataException, ServiceException
	{
		// The filter parameter map carries the item in and out, and the enriched item is stored
		// back under the same key.
		Map filterParams = (Map)m_service.getCachedObject("filterParams");
		FolderItem item = (FolderItem)filterParams.get("folderItem");
		addCloudFolderInfoEx(item);
		filterParams.put("folderItem", item);
		
	}
	
	/**
	 * Copies the stored cloud folder fields onto the item
	 */
	public FolderItem  addCloudFolderInfoEx(FolderItem item) throws DataException, ServiceException
	{
		if(!CloudFolderUtils.isCloudFolder(item))
		{
			return item;
		}
		Report.trace("frameworkfolders.cloud", "Retrieve - Retrieving Cloud Folder " + item.getQualifiedName(), null);
		DataBinder binder = new DataBinder();
		binder.putLocal("fFolderGUID", item.m_id);
		// The stored cloud row is looked up by the item's m_id passed as fFolderGUID.
		ResultSet cloudFolderRset = m_ws.createResultSet("QdcsFolder", binder);
		
		DataResultSet cloudFolderdrset = new DataResultSet();
		cloudFolderdrset.copy(cloudFolderRset);
		// Only the first row is used; when there is no row, the item is returned unchanged.
		if(cloudFolderdrset.first())
		{
			int fieldNums = cloudFolderdrset.getNumFields();
			for(int fieldNo =0; fieldNo<fieldNums; ++fieldNo)
			{
				FieldInfo currentFieldInfo = new FieldInfo();
				cloudFolderdrset.getFieldInfoByIndex(fieldNo, currentFieldInfo);
				// Every column of the row, whatever its name, becomes both a field value and a
				// field info entry on the item.
				item.setFieldValue(currentFieldInfo.m_name, cloudFolderdrset.getStringValue(fieldNo));
				item.setFieldInfo(currentFieldInfo.m_name, currentFieldInfo);
			}
		}
		return item;
	}

	/**
	 * Post FLDCopyItem service for DCS folders
	 */
	public void postFLDCopyItem() throws DataException, ServiceException
	{
		FolderItem sourceDCSFolder = (FolderItem)m_service.getCachedObject("sourceFolderItem");
		FolderItem newlyCreatedDCSFolder = (FolderItem)m_service.getCachedObject("newfolderItem");
		// Copies only between two cloud folders and skips the case where both IDs match ignoring
		// case, so a folder is never copied into itself.
		if(CloudFolderUtils.isCloudFolder(sourceDCSFolder) && CloudFolderUtils.isCloudFolder(newlyCreatedDCSFolder) && !(sourceDCSFolder.m_id.equalsIgnoreCase(newlyCreatedDCSFolder.m_id)))
		{
			CloudFolderUtils.copyDCSFolderIntoAnotherDCSFolder(sourceDCSFolder, newlyCreatedDCSFolder, m_service);

		}
		
	}

	/** Add Cloud Folder Instance Info */
	public void preFLDDeleteItem() throws DataException, ServiceException
	{
		FolderItem item = (FolderItem)m_service.getCachedObject("folderItem");
		// Loads fDCSSecondLevelFolderGUID and fDCSFolderGUID onto the item, which
		// CloudFolderOperationsImplementor.deleteItem requires before it deletes.
		addCloudFolderInfoEx(item);

	}

	/**
	 * Exclude Cloud Folders from view
	 */
	public void excludeCloudFolders()
	{
		IdcStringBuilder whereClause = (IdcStringBuilder)m_service.getCachedObject("whereClauseBuilder");
		String serviceName =	m_service.getServiceData().m_name;
		boolean isExcludeCloudFolder = false;
		// Only these two services, matched ignoring case, are filtered; all other services return
		// with the clause untouched.
		if(serviceName.equalsIgnoreCase("FLD_BROWSE") || serviceName.equalsIgnoreCase("FLD_RETRIEVE_CHILD_FOLDERS"))
		{
			isExcludeCloudFolder = true;
		}
		if(!isExcludeCloudFolder)
		{
			return;
		}
		/* Check if include Cloud Folder processor hint is requested */
		boolean isAddCloudFolder = StringUtils.convertToBool(m_binder.getLocal("IncludeCloudFolders"), false);
		boolean isAddCloudFolderEnv =  SharedObjects.getEnvValueAsBoolean("AlwaysIncludeCloudFolders", false);


		// Either the request flag or the environment setting is enough to keep cloud folders in
		// the results.
		if(isAddCloudFolderEnv || isAddCloudFolder)
		{ //Add Cloud Folders
			isExcludeCloudFolder=false;
		}
		if(isExcludeCloudFolder)
		{
			// With no cached clause, the filter starts from an empty builder; the builder that
			// appendClause returns is cached back because it is the one later read.
			if(whereClause == null)
			{
				whereClause=new IdcStringBuilder();
			}
			// Has no wildcard, so it excludes rows whose fApplication is exactly framework.cloud.
			IdcStringBuilder newWhereClause = FolderItemFactoryUtils.appendClause(whereClause, "fApplication NOT LIKE 'framework.cloud'", "AND");
			m_service.setCachedObject("whereClauseBuilder", newWhereClause);
		}
	}

	/**
	 * Sets TestCapabilities_Result to "1" only for a cloud folder whose user email passes
	 * checkForDCSUserEmail while the sharing level is "always". The create-share capability passes
	 * only when the folder is not yet shared with that email, and the remove-share capability only
	 * when it is. In every other case the result is left as it was.
	 */
	public void testDocsShareCapability()
	{
		FolderItem item = (FolderItem) m_service.getCachedObject("folderItem");
		if(CloudFolderUtils.isCloudFolder(item))
		{
			String email = m_service.getUserData().getProperty("dEmail");
			boolean isValidMail = DCSActions.checkForDCSUserEmail(email);
			String sharingLevel = SharedObjects.getEnvironmentValue("OracleDocumentsSharingLevel");
			if(isValidMail && "always".equalsIgnoreCase(sharingLevel))
			{
				String testCapability = m_binder.getLocal("TestCapabilities_Capability");
				boolean isShared = CloudFolderUtils.isFolderSharedWithUser(m_ws, item, email);
				if(!isShared && testCapability.equals(FoldersServiceHandler.Capability.CREATE_DOCS_SHARE.name()))
				{
					m_binder.putLocal("TestCapabilities_Result", "1");
				}
				if(isShared && testCapability.equals(FoldersServiceHandler.Capability.REMOVE_DOCS_SHARE.name()))
				{
					m_binder.putLocal("TestCapabilities_Result", "1");
				}
			}
		}
	}

	/**
	 * Returns a fixed release info string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object dummy)
	{
		return"releaseInfo=dev,releaseRevision=$Rev: 141120 $";
	}
}

/*
 * Holds the static helpers that folder services use to build and check create requests for folders
 * and files, read per-user Folders settings, and expire or unexpire content. Most helpers share
 * one BaseFolders object, which getOrCreateBaseFoldersObject caches on the Service. Parent folder,
 * target item and document info therefore carry over from one call to the next within a request.
 * Settings are resolved in this order: request data, then the user's personalization topic, then
 * an environment value, then the FoldersUserConfiguration table default. Validation helpers write
 * derived fields such as GUIDs, dates, creator and library flags back into the DataBinder, and
 * report failures through the service's exception methods.
 */
package zendatra.folders;

import zendatra.common.LocaleUtils;
import zendatra.common.PathUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.server.DocumentAccessSecurity;
import zendatra.server.PageMerger;
import zendatra.server.SecurityImplementor;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.SubjectManager;
import zendatra.server.UserProfileEditor;
import zendatra.server.UserProfileManager;
import zendatra.server.UserProfileUtils;
import zendatra.shared.MetaFieldData;
import zendatra.shared.PluginFilters;
import zendatra.shared.SecurityAccessListUtils;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.TopicInfo;
import zendatra.shared.UserData;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class FoldersServiceUtils
{

	/**
	 * Public no-argument constructor; every other member is static, so callers need no instance.
	 */
	public FoldersServiceUtils()
	{
	}

	/**
	 * The body is empty, so calling init has no effect; it only declares ServiceException for
	 * callers.
	 */
	public static void init()
		throws ServiceException
	{
	}
	
	
	/**
	 * Utility routine that get or creates a baseFolders object
	 * @param service Service object used for intializing the base folders object
	 * @return BaseFolders object from service object or created using the service object
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static BaseFolders getOrCreateBaseFoldersObject( Service service ) throws DataException, ServiceException
	{
		// The BaseFolders object lives in the service's cache under "BaseFolders". Every helper in
		// a request that goes through this method sees the same m_parentFolder, m_target and
		// m_docInfo.
		BaseFolders baseFolders = (BaseFolders)service.getCachedObject( "BaseFolders" );
		if( baseFolders == null )
		{
			baseFolders = new BaseFolders();
			baseFolders.init( service );
			// KeepResultSetsOnCommit is set on the service only when the object is first created.
			// A service that later reuses the cached object does not set it again.
			service.setConditionVar( "KeepResultSetsOnCommit", true );
			service.setCachedObject( "BaseFolders", baseFolders );
		}

		return baseFolders;
	}
	
	
	/**
	 * utility routine to add default values from a result set to a binder
	 *
	 * @param binder
	 * 	binder object 
	 * @param rset
	 * 	result set object
	 * @param fields
	 * 	list of fields to add default values
	 */
	public static void addDefaultValuesToBinderFromResultSet( DataBinder binder, ResultSet rset, String[] fields )
	{
		for( String field : fields )
		{
			// A value already in the binder's local data always wins. A field is filled from the
			// result set only when it is absent (null), not when it is empty.
			String val = binder.getLocal( field );
			if( val == null )
			{
				String newValue = ResultSetUtils.getValue(rset, field );
				if( newValue != null )
				{
					binder.putLocal(field, ResultSetUtils.getValue(rset, field ) );
					// A marker is added next to each copied value. For field "fOwner" the binder
					// gets "fOwner:isFoldersDefault"="1", so later code can tell a defaulted value
					// from one the caller supplied.
					binder.putLocal( field + ":isFoldersDefault", "1" );
				}
			}
		}
	}


	/**
	 * Gets the configuration value for the Folders configuration information
	 * @param key configuration value requested
	 * @param data binder with data
	 * @param service service with current information
	 * @return configuration value for the key specified
	 * @throws ServiceException
	 */
	public static String getFoldersConfigurationValue( String key, Parameters data, Service service ) throws ServiceException
	{
		// try to get the value from the data first
		String value = FoldersUtils.getAllowMissingFromParameters(data, key );
		// A value found in the request parameters is returned right away, with no check against
		// the FoldersUserConfiguration table.
		if( value != null )
		{
			return value;
		}
		
		// try to get the value from personalization data
		DataBinder personalizationData = null;
		// Uses the topic info already held by the service's profile utilities if it has data.
		// Otherwise it loads the "pne_frameworkFolders" topic freshly through
		// retrievePersonalizationData.
		TopicInfo personalizationDataTopicInfo = UserProfileUtils.getTopicInfo(service, "pne_frameworkFolders");
		if( personalizationDataTopicInfo != null && personalizationDataTopicInfo.m_data != null )
		{
			personalizationData = personalizationDataTopicInfo.m_data;
		}
		else
		{
			personalizationData = retrievePersonalizationData("pne_frameworkFolders", service);
		}
		
		// determine if the key exits
		DataResultSet drset = SharedObjects.getTable("FoldersUserConfiguration");
		FieldInfo[] fis = null;
		try
		{
			// Column positions for key, systemDefaultKey and defaultValue are looked up once. The
			// fis[n].m_index values are then used on the current row below.
			fis = ResultSetUtils.createInfoList(drset, new String[]{"key", "systemDefaultKey", "defaultValue"}, true );
		}
		catch( DataException e )
		{
			// A lookup failure for the table's columns is rethrown as a ServiceException, so
			// callers only handle one exception type here.
			throw new ServiceException(e);
		}

		// findRow also moves the table's current row to the match. That is why the later
		// getStringValue calls on fis[1] and fis[2] read the systemDefaultKey and defaultValue of
		// this same key. A key not listed in the table falls through and returns null.
		if( drset.findRow( fis[0].m_index, key ) != null )
		{
			// The user's personalization value has top priority among the table-backed sources.
			value = personalizationData.getLocal( key );
			if( value == null )
			{
				// get default from system values
				String systemDefaultKey = drset.getStringValue( fis[1].m_index );
				// The table row names an environment key, not a value. The environment lookup for
				// that key is the second fallback.
				value = SharedObjects.getEnvironmentValue( systemDefaultKey );
			}
			if( value == null )
			{
				// get default from configuration file itself
				value = drset.getStringValue( fis[2].m_index );
			}
			
			// cache results in the binder
			if( data instanceof DataBinder )
			{
				((DataBinder)data).putLocal( key, value );
			}
		}
		
		// The result is null for a key that is neither in the parameters nor in the table. For a
		// listed key it is whichever fallback first gave a value.
		return value;
	}
	
	
	/**
	 * Utility method that adds the current user's configuration information for 
	 * Folders to the binder
	 * @param binder binder to use for the configuration
	 * @param service service object that contains user and environment information
	 * @throws ServiceException
	 */
	public static void addUserFoldersConfigurationToBinder( DataBinder binder, Service service ) throws ServiceException
	{
		// get personalization data for the folders topic
		DataBinder personalizationData = retrievePersonalizationData("pne_frameworkFolders", service );
		
		// get information about keys
		DataResultSet drset = SharedObjects.getTable("FoldersUserConfiguration");
		// Same column lookup as getFoldersConfigurationValue, so both methods resolve values with
		// the same precedence.
		FieldInfo[] fis = null;
		try
		{
			// Missing columns are wrapped as a ServiceException, as in
			// getFoldersConfigurationValue.
			fis = ResultSetUtils.createInfoList(drset, new String[]{"key", "systemDefaultKey", "defaultValue"}, true );
		}
		catch( DataException e )
		{
			throw new ServiceException(e);
		}

		// walk the table and add the necessary values
		for( drset.first(); drset.isRowPresent(); drset.next() )
		{
			// Each configured key is resolved as personalization value, then the environment key
			// named by systemDefaultKey, then the table's defaultValue.
			String key = drset.getStringValue( fis[0].m_index );
			String value = personalizationData.getLocal( key );
			if( value == null )
			{
				// get default from system values
				String systemDefaultKey = drset.getStringValue( fis[1].m_index );
				value = SharedObjects.getEnvironmentValue( systemDefaultKey );
			}
			if( value == null )
			{
				// get default from configuration file itself
				value = drset.getStringValue( fis[2].m_index );
			}
			
			// Unlike getFoldersConfigurationValue, this writes every configured key and overwrites
			// any value already in the binder's local data.
			binder.putLocal( key, value );
		}
		
	}
	
	/**
	 * Retrieve personalization data given a type name
	 *
	 * @param topic
	 * 	type of the data requested
	 * @param service 
	 * 	service to run the request through
	 * @return data of the loaded topic
	 * @throws ServiceException
	 */
	protected static DataBinder retrievePersonalizationData( String topic, Service service ) throws ServiceException
	{
		// The profile is loaded for the service's current user, so the settings returned are that
		// user's.
		UserData userData = service.getUserData();
		// Builds a profile manager for this user and service; init must run before
		// getProfileEditor is used.
		UserProfileManager manager = new UserProfileManager(userData, null, service );
		manager.init();
		UserProfileEditor editor = manager.getProfileEditor();
		TopicInfo info = editor.loadTopicInfo( topic );
		// Returns the topic's data binder itself. Callers read keys from it with getLocal.
		return info.m_data;
	}
	
	
	/**
	 * Utility routine to prepare a Create File form
	 *
	 * @param binder
	 * 	input binder
	 * @param service
	 * 	service object used for preparing the form
	 * @throws ServiceException
	 * @throws DataException
	 * @exception ServiceException	thrown if errors occur 
	 * @exception DataException	thrown if errors occur
	 */
	public static void prepareCreateFileOrCreateFileForm( DataBinder binder, Service service ) throws ServiceException, DataException
	{
		// isPageDisplay defaults to true when the binder does not set it, so the display-only
		// fields get filled in.
		boolean isPageDisplay = DataBinderUtils.getBoolean(binder, "isPageDisplay", true);
		prepareCreateFileOrCreateFileForm( binder, service, isPageDisplay );
	}

	
	/**
	 * Utility routine to prepare a Create File form
	 *
	 * @param binder
	 * 	input binder
	 * @param service
	 * 	service object used for preparing the form
	 * 
	 * @param isPageDisplay
	 * 	true - if the information needs to be formatted for page display
	 * 	false - if the information just needs to be calculated
	 * 
	 * @exception ServiceException	thrown if errors occur 
	 * @exception DataException	thrown if errors occur
	 */
	public static void prepareCreateFileOrCreateFileForm( DataBinder binder, Service service, boolean isPageDisplay ) throws ServiceException, DataException
	{
		// The shared BaseFolders may already hold m_parentFolder and m_target from earlier steps
		// of the request; those take priority over binder values.
		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject( service );
		
		// Asks for permissions to be computed; the flag is only stored in the binder here.
		binder.putLocal("computePermissions", "1");

		// calculate the parent of the current create that is required to perform this create
		FolderItem parent = baseFolders.m_parentFolder;
		if( parent != null )
		{
			// With a parent already resolved on BaseFolders, its row is published as ParentInfo
			// and the binder's parent identifier is not consulted.
			binder.addResultSet("ParentInfo", parent.constructResultSet() );
		}
		else
		{
			// no parent has been calculated try the fParentGUID value to determine the parent item
			String parentIdentifier = FoldersUtils.getParentLocationIdentifier(binder);
			// A missing or empty parent identifier leaves parent null. The read-only, trash and
			// parent-specific steps below are then skipped.
			if( parentIdentifier != null && parentIdentifier.length() > 0 )
			{
				int flags = 65536;
				// The identifier is resolved with a fixed flag value and the result is stored on
				// BaseFolders so later helpers reuse it.
				parent = baseFolders.retrieveItemFromIdentifier( parentIdentifier, flags);
				if( parent == null )
				{
					String msg = LocaleUtils.encodeMessage("csFldParentDoesNotExist", null, parentIdentifier);
					// An identifier that resolves to nothing is reported with the
					// csFldParentDoesNotExist message and the identifier.
					service.createServiceExceptionEx(null, msg, -16 );
				}
				baseFolders.m_parentFolder = parent;
			}
		}
		
		// The read-only check on the parent folder can be turned off per request with
		// SkipParentFolderReadOnlyValidation.
		Boolean skipParentFolderReadOnlyValidation = DataBinderUtils.getBoolean(binder, "SkipParentFolderReadOnlyValidation", false);
		if( !skipParentFolderReadOnlyValidation && FoldersUtils.isReadOnlyFolder(parent) )
		{
			baseFolders.createServiceException(-19, "csFldReadOnlyFolder", new String[]{ parent.m_displayName } );
		}
																			

		// calculate the target of the current create that is required to perform this create
		String targetPermissions = null;
		if( baseFolders.m_target != null )
		{
			// A target item already on BaseFolders supplies the document info. Its dDocName is
			// copied into the binder so the lookup below can use it.
			baseFolders.m_docInfo = baseFolders.m_target.constructResultSet();
			String docName = baseFolders.m_target.get( "dDocName" );
			if( docName != null )
			{
				binder.putLocal( "dDocName", docName );
			}
		}


		String dDocName = binder.getLocal("dDocName");
		// Skipped when IsFoldersDirectCheckin is set. In that case m_docInfo keeps whatever the
		// target supplied and targetPermissions stays null.
		if( dDocName != null && !service.isConditionVarTrue( "IsFoldersDirectCheckin" ) )
		{
			SecurityImplementor securityImpl = service.getSecurityImplementor();
			// The revision selection method is pushed before the lookup and popped right after, so
			// the caller's own RevisionSelectionMethod is restored once the latest non-deleted
			// revision has been read.
			pushRevisionSelectionMethod(binder, "LatestNonDeleted");
			Workspace ws = baseFolders.m_ws;
			int flags = 256;
			baseFolders.m_docInfo = FoldersUtils.retrieveDocumentInformation(binder, service, ws, dDocName, flags );
			popRevisionSelectionMethod(binder);

			// A dDocName that matches no document is reported as an invalid content ID.
			if (baseFolders.m_docInfo == null)
			{
				String msg = LocaleUtils.encodeMessage("csFldInvalidContentID", null, dDocName);
				service.createServiceException(null, msg);
			}

			DocumentAccessSecurity das = securityImpl.getDocumentAccessSecurity();
			// The user's best privilege on the document is turned into a privilege string. Later
			// it is combined with the parent's permissions for shortcut creation.
			int docPrivilege = das.determineBestPrivilege(service, binder, baseFolders.m_docInfo);
			targetPermissions = SecurityAccessListUtils.makePrivilegeStr(docPrivilege);

			boolean doMarkFavorites = FoldersUtils.isFlagMarkFavoritesSet( binder, service );
			if( doMarkFavorites)
			{
				// Favorites flags are added to the document info only when the request asks for
				// favorites to be marked.
				FoldersUtils.setFavoritesFlagForDocumentInfo( baseFolders, (DataResultSet)baseFolders.m_docInfo );
			}
			binder.addResultSet("DOC_INFO", baseFolders.m_docInfo);
		}

		if( parent != null )
		{	
			// Items in the trash cannot act as a parent for a create.
			if( parent.getFieldValue("fIsInTrash").equals("1") )
			{
				baseFolders.createServiceException("csFldCantActOnItemInTrash");
			}
			String application = parent.getFieldValue("fApplication");
			String serviceName = binder.getLocal("IdcService");
			if( application != null && application.startsWith("query") )
			{
				// Under a parent whose fApplication starts with "query", only services named
				// FLD_CREATE* or FLD_GET_CREATE_LINK_DIALOG* are blocked. Other services pass this
				// check.
				if( serviceName != null && (serviceName.startsWith("FLD_CREATE") || serviceName.startsWith("FLD_GET_CREATE_LINK_DIALOG"))
				)
				{
					String errorMsg = LocaleUtils.encodeMessage("csFldCantCreateFileUnderQueryFolder", null);
					service.createServiceException(null, errorMsg );
				}
			}
			
			// The resolved parent's ID overwrites fParentGUID, and ParentInfo is refreshed from
			// the parent item.
			binder.putLocal("fParentGUID", parent.m_id);
			binder.addResultSet("ParentInfo", parent.constructResultSet() );
	
			String parentFolderPermissions = parent.get( "folderPermissions" );
			
			String fileType = binder.getLocal("fFileType");
			// Only shortcut ("soft") files to an existing document need the extra right. The
			// shortcut rights come from the target's privilege string and the parent's
			// folderPermissions, and must include 'C'.
			if( baseFolders.m_docInfo != null && fileType != null && fileType.equals("soft") )
			{
	
				String shortcutRights = FoldersSecurityUtils.getShortcutRights(targetPermissions, parentFolderPermissions);
				if ( shortcutRights.indexOf( 'C' ) < 0 )
				{
					baseFolders.createServiceException( -20, "csFldNoPermissionToOperation", new String[]{ "create", parent.m_displayName } );
				}
			}

			// set up default folder location, this is a display only field
			String path = binder.getLocal("fParentGUID_display");
			// The localized path is filled in only for page display and only when the caller has
			// not already given a display path.
			if (isPageDisplay && (path == null || path.length() == 0))
			{
				path = parent.getPathLocalized();
				binder.putLocal("fParentGUID_display", path);
			}
	
			String inhibitPropagation = binder.getLocal("fInhibitPropagation");
			if (inhibitPropagation == null)
			{
				// fInhibitPropagation defaults to "0" when the binder does not have it.
				binder.putLocal("fInhibitPropagation", Integer.toString(0) );
			}
	
			// figure out defaults if we have a document to check in
			if ( baseFolders.m_docInfo != null )
			{
				// With a document in hand, folder security defaults are taken from that document
				// before the parent's content metadata is added.
				baseFolders.addFolderSecurityDefaultsGivenDocument( baseFolders.m_docInfo, binder);
			}
			
			baseFolders.addContentMetadata( parent, binder );
		}

		// Owner defaults to the current user.
		String owner = service.getUserData().m_name;
		String fileType = binder.getLocal("fFileType");
		// For files of type owner, or with no type, the owner is replaced by an author. A new item
		// uses dDocAuthor from the binder; an existing one uses dDocAuthor from the first row of
		// the document info. Other file types always get the current user.
		if (fileType == null || fileType.equalsIgnoreCase("owner"))
		{
			String author = null;
			boolean isNew = DataBinderUtils.getBoolean(binder, "isNew", false);
			if (isNew)
			{
				author = binder.getLocal("dDocAuthor");
			}
			else if ( baseFolders.m_docInfo != null  )
			{
				if ( baseFolders.m_docInfo.getNumRows() > 0)
				{
					author = baseFolders.m_docInfo.getStringValueByName("dDocAuthor");
				}
			}
	
			if (author != null && author.length() > 0)
			{
				owner = author;
			}
		}

		// fOwner is always written, even when no parent was resolved.
		binder.putLocal("fOwner", owner );
	}
	

	
	/**
	 * helper method to resolve and return parent folder item
	 * @param baseFolders basefolders object with configuration and state info
	 * @param binder databinder to add the parent information to and to get the parent information from
	 * @return parent folder
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static FolderItem getParentFolder( BaseFolders baseFolders, DataBinder binder )
			throws ServiceException, DataException
	{
		// A parent already on BaseFolders is returned as is, without writing fParentGUID to the
		// binder.
		FolderItem parent = baseFolders.m_parentFolder;
		if (parent == null)
		{
			baseFolders.calculateParentLocationInformation();
	
			// if we could not get parent location information try to use destination information instead
			if (baseFolders.m_parentFolder == null)
			{
				baseFolders.calculateDestinationLocationInformation();
			}
			
			if (baseFolders.m_destination != null)
			{
				baseFolders.m_parentFolder = baseFolders.m_destination;
			}
	
			if (baseFolders.m_parentFolder == null)
			{
				// With neither source resolved, csFldInvalidParentSpecified is reported and parent
				// stays null.
				baseFolders.createServiceException("csFldInvalidParentSpecified");
			}
			else
			{
				parent = baseFolders.m_parentFolder;
				// A freshly resolved parent's ID is written to fParentGUID so later steps use the
				// same folder.
				binder.putLocal("fParentGUID", baseFolders.m_parentFolder.m_id);
			}
		}
		return parent;
	}
	
	
	/**
	 * utility routine to add the parent folders full path to the binder
	 * @param binder binder containing the information related to the file that is being created / modified
	 * @param service service object with state necessary for resolving the parent folder
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static void addParentFolderPath( DataBinder binder, Service service )
		throws ServiceException, DataException
	{
		// calculate the parent folder
		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);
		// Uses the same parent resolution as getParentFolder, so a parent cached on BaseFolders is
		// used before any recalculation.
		FolderItem parent = getParentFolder( baseFolders, binder );
	
		if (parent != null)
		{
			// Unlike prepareCreateFileOrCreateFileForm, this writes the plain path (getPath), not
			// the localized one, and always overwrites fParentGUID_display.
			String path = parent.getPath();
			binder.putLocal("fParentGUID_display", path);
		}		
	}
	

	/**
	 * utility routine used to push the current RevisionSelectionMethod onto a stack of revision selection methods
	 * @param binder 
	 * @param newRevisionSelectionMethod
	 */
	public static void pushRevisionSelectionMethod( DataBinder binder, String newRevisionSelectionMethod )
	{
		// An unset method is recorded as the token "NULL", so pop can tell "was unset" from "stack
		// empty".
		String current = binder.getLocal("RevisionSelectionMethod");
		if( current == null )
		{
			current = "NULL";
		}
		String stack = binder.getLocal("RevisionSelectionMethodStack");
		if( stack == null )
		{
			stack = "";
		}
		// The stack is one string of '|'-separated entries with the newest last. Starting unset
		// and pushing "LatestNonDeleted" gives stack "|NULL" and RevisionSelectionMethod
		// "LatestNonDeleted".
		stack += "|" + current;
		binder.putLocal("RevisionSelectionMethodStack", stack);		
		binder.putLocal("RevisionSelectionMethod", newRevisionSelectionMethod);
	}

	
	/**
	 * utility routine to pop the last value of the RevisionSelectionMethod form the stack of revision selection methods
	 * @param binder binder to act on and to set the RevisionSelectionMethod value
	 * @return RevisionSelectionMethod value popped off the stack 
	 */
	public static String popRevisionSelectionMethod( DataBinder binder )
	{
		String lastPushedValue = null;
		// Each pop must match an earlier push. Without a stack, pop just clears
		// RevisionSelectionMethod.
		String stack = binder.getLocal("RevisionSelectionMethodStack");
		if( stack == null )
		{
			binder.removeLocal("RevisionSelectionMethod");
			return null;
		}
		// The newest entry follows the last '|'. With stack "|NULL|Latest", pos is 5, the restored
		// value is "Latest" and the stack becomes "|NULL".
		int pos = stack.lastIndexOf('|');
		if( pos < 0 )
		{
			binder.removeLocal("RevisionSelectionMethod");
			return null;
		}
		
		// A trailing '|' with nothing after it is treated like "NULL", so the method is removed
		// and not set to an empty string.
		if( stack.length() > (pos + 1) )
		{
			lastPushedValue = stack.substring( pos + 1 );
			if( lastPushedValue.equals("NULL"))
			{
				lastPushedValue = null;
			}
		}
		
		if( lastPushedValue == null )
		{
			binder.removeLocal("RevisionSelectionMethod");
		}
		else
		{
			binder.putLocal("RevisionSelectionMethod", lastPushedValue);
		}
		
		// pos 0 means the entry just popped was the only one (for example "|NULL"), so the stack
		// key is removed entirely.
		if( pos > 0 )
		{
			stack = stack.substring( 0, pos);
			binder.putLocal("RevisionSelectionMethodStack", stack);
		}
		else
		{
			binder.removeLocal( "RevisionSelectionMethodStack" );
		}
		
		return lastPushedValue;		
	}
	

	/**
	 * Fills the generated and audit fields for a new file. The caller's fFileGUID is kept if
	 * legal; otherwise a new one is generated. Create and modify dates are set to the same current
	 * time, and creator and last modifier are set to the current user.
	 */
	public static void validateCreateFileMeta( DataBinder binder, Service service) throws ServiceException, DataException
	{
		// FGUID checks
		String documentGUID = binder.getLocal("fFileGUID");
		if (documentGUID == null || documentGUID.length() == 0)
		{
			// A missing or empty fFileGUID gets a freshly generated 32-character GUID. A supplied
			// one must pass validateGUIDIsLegal.
			documentGUID = StringUtils.createGUIDEx(32, 0, "");
			binder.putLocal("fFileGUID", documentGUID);
		}
		else
		{
			FoldersUtils.validateGUIDIsLegal(documentGUID);
		}
		
		// meta date fields
		Date date = new Date();
		// Both dates are set from one Date instance, so a new file's create and last-modified
		// times are always equal.
		String strDate = LocaleUtils.formatODBC(date);
		binder.putLocal("fCreateDate", strDate);
		binder.putLocal("fLastModifiedDate", strDate);
	
		// prepare for later ownership and security validation and processing
		binder.putLocal("fCreator", service.getUserData().m_name);
		// Creator and last modifier are both the current service user, whatever was in the binder
		// before.
		binder.putLocal("fLastModifier", service.getUserData().m_name);
	}

	
	/**
	 * Mark the given document DDOC_NAME as needing re-indexing
	 * @param dDocName
	 * 	dDocName of document to mark as needing indexing
	 * @throws DataException 
	 */
	public static void markDocAsNeedsIndexing( String dDocName, Workspace ws ) throws DataException
	{
		// update the row in the db that needs to be re-indexed
		Map< String, String> args = new HashMap< String, String >();
		// The update query takes only dDocName, so it affects rows for that content name.
		args.put( "dDocName", dDocName );
		ws.execute( "UfldSetDocNeedsToBeIndexed", new MapParameters( args ) );
		// Notifying the "documents" subject lets listeners on that subject know the document data
		// changed.
		SubjectManager.notifyChanged("documents");
	}
	
	
	/**
	 * Create a dummy service put into a state which we can be use servie for exp[ansions.
	 *
	 * @param binder
	 * 	binder used for calculating the state of the service created
	 * @param ws
	 * 	workspace used for calulating the state of the service created
	 * 
	 * @return
	 * 	Service created with an admin user data
	 * 
	 * @exception DataException
	 * 	thrown if errors occur
	 * @exception ServiceException
	 * 	thrown if errors occur
	 */
	public static Service createDummyService( DataBinder binder, Workspace ws ) 
		throws DataException, ServiceException
	{
		// Delegates with a default admin user, so the service has full rights unless the caller
		// uses the three-argument form.
		UserData userData = SecurityUtils.createDefaultAdminUserData();
		return createDummyService( binder, ws, userData );
	}

	
	/**
	 * Create a dummy service put into a state which we can be use servie for exp[ansions.
	 * 
	 * @param binder
	 * 	binder used for calculating the state of the service created
	 * @param ws
	 * 	workspace used for calulating the state of the service created
	 * @param userData
	 * 	user data to associated with the serive created
	 * 
	 * @return
	 * @throws DataException
	 * 	thrown if errors occur
	 * @throws ServiceException
	 * 	thrown if errors occur
	 */
	public static Service createDummyService( DataBinder binder, Workspace ws, UserData userData ) 
		throws DataException, ServiceException
	{
		// Each null argument gets a default: a new empty binder, the "system" workspace, or
		// default admin user data.
		Service s = new Service();
		if( binder == null )
		{
			binder = new DataBinder();
		}
		if( ws == null )
		{
			ws = WorkspaceUtils.getWorkspace("system");
		}
		// init receives the workspace and binder before initDelegatedObjects runs. The user data
		// is attached last.
		s.init(ws, null, binder, new ServiceData());
		s.initDelegatedObjects();
		if( userData == null )
		{
			userData = SecurityUtils.createDefaultAdminUserData();
		}
		s.setUserData( userData );
		return s;
	}


	/**
	 * utility method used to expire and unexpire folders and folder items.
	 * 
	 * @param item
	 * 	item to mark as expired or unexpire items as necessary
	 * 
	 * @param isExpire
	 * 	true - file or folder to be expire false - file or folder to be unexpired
	 * 
	 * @param service
	 * 	service to run expire unexpire commands with
	 * 
	 * @param isExpireLinks
	 * 	true - links need to be expired as well, false - links will not be expired
	 * 
	 * @throws ServiceException 
	 * 	thrown if errors occur
	 * 
	 * @exception DataException
	 * 	thrown if errors occur
	 */
	public static void expireUnexpire( FolderItem item, boolean isExpire, Service service, boolean isExpireLinks ) 
		throws ServiceException, DataException
	{
		// Leaf items are single documents expired by dDocName. Folders are walked depth-first, so
		// every nested document under the folder is processed.
		if( item.m_isLeaf )
		{
			// it is a file, so no children
			expireUnexpireDocument( item.get( "dDocName" ), isExpire, service, isExpireLinks );
		}
		else
		{
			// it is a folder, so process its children
			List< FolderItem > children = item.retrieveChildren( 1 );
			for( FolderItem child : children )
			{
				// recurse through unexpire or expire method to ensure that we expire the different types of children as necessary
				expireUnexpire( child, isExpire, service, isExpireLinks );
			}
		}
	}
	

	/**
	 * utility routine used to unexpire or expire a dDocname
	 * @param docName
	 * 	dDocName of content to un / expire
	 * @param isExpire
	 * 	true - documents are to be expired , otherwise they should be unexpired
	 * @param service
	 * 	service to run expire or unexpire operation on
	 * @param isExpireLinks 
	 * 
	 * @throws ServiceException
	 * 	thrown if errors occur
	 * @exception DataException
	 * 	thrown if errors occurs
	 */
	public static void expireUnexpireDocument( String docName, boolean isExpire, Service service, boolean isExpireLinks )
		throws ServiceException, DataException
	{
		// preserve local data binder
		DataBinder binder = service.getBinder();
		// The caller's local data is set aside and replaced with a fresh set. The expire service
		// then sees only dUser, dDocName, action and, when set, NoExpireLinks.
		Properties oldProps = binder.getLocalData();
		binder.setLocalData( new Properties() );
		binder.putLocal( "dUser", service.getUserData().m_name );
		binder.putLocal( "dDocName", docName );
		binder.putLocal( "action", isExpire ? "expire" : "unexpire" );
		if( !isExpireLinks )
		{
			// NoExpireLinks is added only when links should be left alone; otherwise the flag is
			// absent.
			binder.putLocal( "NoExpireLinks", "1" );
		}
		// IsInvokedInternal is set only around the nested service call and cleared right after it.
		service.setConditionVar( "IsInvokedInternal", true );
		try
		{
			service.executeServiceSimple( "EXPIRE_UNEXPIRE_DOC_BY_NAME" );
		}
		finally
		{
			service.setConditionVar( "IsInvokedInternal", false );
			// restore original local data
			binder.setLocalData( oldProps );
		}
		// Result sets the executed service may have added to the shared binder are removed so they
		// don't leak into the caller's response.
		binder.removeResultSet( "DOC_INFO" );
		binder.removeResultSet( "DOC_LIST" );
		binder.removeResultSet( "WF_INFO" );
	}
	
	
	/**
	 * utility method used to construct a standard dialog
	 * @param dialogIncludeName
	 * 	resource include to construct the dialog
	 * @param binder 
	 * 	binder used to generate the standard dialog
	 * @param service
	 * 	service with necessary values to help evaluate the dialog include
	 * @throws ServiceException
	 * 	thrown in errors occur
	 * @throws DataException 
	 * 	thrown in case of errors
	 */
	public static void constructStandardDialog( String dialogIncludeName, DataBinder binder, Service service ) throws ServiceException, DataException
	{
		// create a page merge with the information available
		PageMerger pm = service.getPageMerger();
		// The page merger is pointed at this binder so the include is evaluated against its data.
		pm.setDataBinder( binder );
		Properties oldProps = binder.getLocalData();
		// The new Properties uses oldProps as defaults. The include can read every existing value,
		// but anything it sets goes into the temporary layer and leaves oldProps untouched.
		binder.setLocalData( new Properties( oldProps ) );

		// evaluate the resource include and put the  information into the local data (protect from
		// change to oldProps
		try
		{
			String result = pm.evaluateResourceInclude( dialogIncludeName );
			String[] ret = FoldersUtils.parseOutHtmlAndJavascript( result );
			// The original local data is restored before the results are added. Only dialogMarkup
			// and dialogScript stay from the evaluation.
			binder.setLocalData( oldProps );
			binder.putLocal("dialogMarkup", ret[0]);
			binder.putLocal("dialogScript", ret[1]);
		}
		catch( IOException e )
		{
			// On IOException the error is traced, the original data is restored, and dialogMarkup
			// and dialogScript are not set.
			SystemUtils.traceDumpException("idocscript", null, e);
			binder.setLocalData(oldProps);
		}
	}
	
	/**
	 * utility method to validate create folder meta data
	 * 
	 * @param ws
	 * 	workbspace for interacting with the db
	 * @param binder
	 *  binder containing the data associated with the folder meta data creation 	
	 * @throws DataException
	 * 	thrown in case of database failures
	 * @throws ServiceException
	 * 	thrown in case of error of service execution
	 */
	public static void validateCreateFolderMeta( Workspace ws, DataBinder binder, Service service ) throws DataException, ServiceException
	{
		// A non-zero return from the fldValidateCreateFolderMeta plugin filter skips all of the
		// validation and field setup below.
		int ret = PluginFilters.filter("fldValidateCreateFolderMeta", ws, binder, service);
		if (ret != 0)
		{
			return;
		}

		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);
		if (baseFolders.m_parentFolder == null)
		{
			// A parent is required; a missing one is reported as a missing "parent" field.
			baseFolders.createServiceException(-16,"csRequiredFieldMissing2",new String[]{ "parent" });
		}

		FolderItem parent = baseFolders.m_parentFolder;

		// check to see if creating folders are restricted
		if( !parent.hasDeletePermissions(0) )
		{
			// folder is restricted check to see if restriction is enforced
			if( SharedObjects.getEnvValueAsBoolean("ffolderCreateRestrict", false ) )
			{
				String msg = LocaleUtils.encodeMessage("csFldFolderCreateRestrctd", null, baseFolders.m_parentFolder.getFieldValue("fSecurityGroup") );
				service.createServiceException(null, msg );
			}
		}

		//check if user is creating a folder in user's home folder
		//if not then do not allow the creation
		if(null != parent.m_path && !parent.m_path.isEmpty()) {
			// Parents under "/Users/" must lie under "/Users/" plus the current user's name. The
			// check matches that home folder itself or a path below it.
			boolean inPersonalFolder = parent.m_path.startsWith("/Users/");
			if (inPersonalFolder) {
				Boolean skipHomeFolderPathValidation = Boolean.FALSE;
				int filterReturn = PluginFilters.filter("fldValidateHomeFolderPath", ws, binder, service);
				if (filterReturn != 0) {
					// The home-folder check can be skipped only if the fldValidateHomeFolderPath
					// filter returns non-zero and leaves a Boolean true in the service cache under
					// skipHomeFolderPathValidation. Any other cached value counts as false.
					skipHomeFolderPathValidation = (service.getCachedObject("skipHomeFolderPathValidation") instanceof Boolean) ? (Boolean) service
							.getCachedObject("skipHomeFolderPathValidation") : Boolean.FALSE;
				}
				String homeFolderPath = "/Users/" + service.getUserData().m_name;
				if (Boolean.FALSE.equals(skipHomeFolderPathValidation) && !parent.m_path.equals(homeFolderPath)
						&& !parent.m_path.startsWith(homeFolderPath + "/")) {
					Report.error("frameworkfolders","Can't create folder in parent folder " + parent.m_id + ", folder is not in current user's home folder", null);
					String msg = LocaleUtils.encodeMessage("csFldCantCreateFolderInOtherUsersHome", null);
					service.createServiceException(null, msg);
				}
			}
		}

		// fSecurityGroup must be one of the securityGroups option values when present, and is
		// rewritten in the option list's case.
		validateOptionListField( service, binder, "fSecurityGroup", "securityGroups");
		String folderType = binder.getLocal("fFolderType");
		if(!FoldersUtils.isValidType(folderType))
		{
			baseFolders.createServiceException("csFldInvalidTypeSpecified");
		}

		// A shortcut folder ("soft") needs a resolved target on BaseFolders.
		if (folderType != null && folderType.equalsIgnoreCase("soft") && baseFolders.m_target == null)
		{
			baseFolders.createServiceException(-16,"csRequiredFieldMissing2",new String[]{ "target" });
		}

		String fApp = binder.getLocal("fApplication");
		// Query folders (fApplication starting with "query") cannot be created directly under
		// FLD_ENTERPRISE_LIBRARY.
		if( fApp != null && fApp.startsWith("query") && parent.m_id.equals( "FLD_ENTERPRISE_LIBRARY" ) )
		{
			baseFolders.createServiceException(-1,"csFldCantCreateQueryFolderInEnterprise",new String[0]);
		}

		// Only shortcuts can be created in a favorites folder.
		if ( FoldersUtils.isFavoritesFolder(baseFolders.m_parentFolder.m_id) && (folderType == null || !folderType.equalsIgnoreCase("soft")))
		{
			baseFolders.createServiceException(-1,"csFldCantCreateFolderInFavorites",new String[0]);
		}

		String owner = binder.get("fOwner");
		// The requested owner must pass the ownership-security check for this user and request.
		if( !FoldersSecurityUtils.canUpdateOwnershipSecurity( owner, null, binder, service ) )
		{
			String msg = LocaleUtils.encodeMessage("csFldInvalidFolderOwnerSpecified", null, owner);
			service.createServiceException(null, msg );
		}
		
		// the folder being created is not a shortcut to a folder
		if (!folderType.equalsIgnoreCase("soft"))
		{
			// security checks
			FoldersSecurityUtils.foldersCheckAccess(binder, service, 2);
		}

		String folderName = binder.getLocal("fFolderName");
		// Folder-name checks use the fFolderName length limit and the restricted folder names.
		validateFolderName( folderName, baseFolders, service);

		String folderGUID = binder.getLocal("fFolderGUID");
		// A missing or empty fFolderGUID is generated the same way as a file GUID; a supplied one
		// must be legal.
		if (folderGUID == null || folderGUID.length() == 0)
		{
			folderGUID = StringUtils.createGUIDEx(32, 0, "");
			binder.putLocal("fFolderGUID", folderGUID);
		}
		else
		{
			FoldersUtils.validateGUIDIsLegal(folderGUID);
		}

		Date date = new Date();
		String strDate = LocaleUtils.formatODBC(date);
		binder.putLocal("fCreateDate", strDate);
		binder.putLocal("fLastModifiedDate", strDate);

		// prepare for later ownership and security validation and processing
		binder.putLocal("fCreator", service.getUserData().m_name);
		binder.putLocal("fLastModifier", service.getUserData().m_name);


		// Clears or fills the account and collaboration fields according to UseAccounts and
		// UseEntitySecurity before the record is built.
		prepareSecurityFieldsForCreation( binder );

		if (folderType.equals("owner"))
		{
			// Owner-type folders get an empty target GUID.
			binder.putLocal("fTargetGUID", "");
		}

		if( binder.getLocal( "fApplication" ) == null )
		{
			// fApplication defaults to "framework" when not given.
			binder.putLocal("fApplication", "framework");
		}

		// folders created directly under a library root are marked as libraries
		String parentGUID = binder.getLocal("fParentGUID");
		// fIsLibrary starts at "0" and becomes "1" only when fParentGUID matches one of the three
		// library roots, ignoring case.
		binder.putLocal("fIsLibrary", "0");
		String[] allowedLibraryParents = { "FLD_ENTERPRISE_LIBRARY", "FLD_SYSTEM_LIBRARY", "FLD_APPLICATION_LIBRARY" };
		
		// check the parent guid against the allowed library parents
		boolean isValidLibraryParent = false;
		for (int i = 0; i < allowedLibraryParents.length; i++)
		{
			if (parentGUID.equalsIgnoreCase( allowedLibraryParents[i] ) )
			{
				isValidLibraryParent = true;
				break;
			}
		}
		if( isValidLibraryParent )
		{
			binder.putLocal("fIsLibrary", "1");
		}
		
		// remember if create is for a folder shortcut.
		boolean isFolderShortcut = false;
		if( folderType != null && folderType.equalsIgnoreCase( "soft" ) )
		{
			isFolderShortcut = true;
		}
		// The isFolderShortcut condition variable is always set, to true or false, for later steps
		// in the service.
		service.setConditionVar( "isFolderShortcut", isFolderShortcut );
	}
	
	/**
	 * Validate the if the field for field name (fieldName) is a value in the 
	 * Meta data field optionListKey.  The routine will also change maintain the 
	 * case of the option list value and remove any leading or trailing whitespace 
	 * @param service - service object used for error reporting
	 * @param binder - binder to check
	 * @param fieldName - name of field to check can not be null
	 * @param optionListKey - optionListKey to check against
	 * @throws ServiceException if the field is not a value in the optionList
	 */
	public static void validateOptionListField( Service service, DataBinder binder, String fieldName, String optionListKey) throws ServiceException
	{
		String casedValue[] = new String[1];
		// get the value from the binder
		String fieldValue = binder.getLocal( fieldName );
		// An absent or empty value passes without any check, so optional fields stay valid.
		if ( fieldValue == null || fieldValue.length() == 0 )
		{
			// absence of a value is considered valid
			return;
		}
		// remove whitespace
		fieldValue = StringUtils.removeWhitespace(fieldValue);
		// get the meta data definition table
		MetaFieldData metaData = (MetaFieldData)SharedObjects.getTable( "DocMetaDefinition" );
		// get if this value is in this option list ignoring case 
		boolean isValid = metaData.isValueInOptionListEx(optionListKey, fieldValue, casedValue );
		if ( !isValid )
		{
			// field is not a valid value of optionList, since this  field is not in the option list create an error
			String msg = LocaleUtils.encodeMessage("csCheckinFieldErrorMsg", null, fieldName, fieldValue);
			service.createServiceException(null, msg);
		}		
		else
		{
			// replace the incoming fieldValue instance is a value in the optionList but in a different case
			binder.putLocal( fieldName, casedValue[0] );
		}
	}
	


	/**
	 * The length limit comes from the fFolderName field info. After the shared name checks, the
	 * lower-cased name must not be in the restricted folder names.
	 */
	public static void validateFolderName(String folderName, BaseFolders framework, Service service) throws ServiceException
	{
		int maxLength = BaseFolders.m_foldersFieldInfosMap.get( "fFolderName" ).m_maxLen;
		validateItemName( folderName, service, maxLength );
		
		if (BaseFolders.m_restrictedFolderNames.contains(folderName.toLowerCase()))
		{
			String msg = LocaleUtils.encodeMessage("csFldItemRestrictedWithThatName", null, folderName );
			service.createServiceException(null, msg);
		}
	}


	/**
	 * Like validateFolderName, but uses the fFileName limit and the restricted file names. It also
	 * runs the fldValidateFileName plugin filter using the framework's workspace, binder and
	 * service.
	 */
	public static void validateFileName(String fFileName, BaseFolders framework, Service service) throws ServiceException
	{
		int maxLength = BaseFolders.m_folderFilesFieldInfosMap.get( "fFileName" ).m_maxLen;
		validateItemName( fFileName, service, maxLength );
		
		if (BaseFolders.m_restrictedFileNames.contains(fFileName.toLowerCase()))
		{
			String msg = LocaleUtils.encodeMessage("csFldItemRestrictedWithThatName", null, fFileName );
			service.createServiceException(null, msg);
		}

		try
		{
			// The filter's return value is ignored. A DataException from it is wrapped as a
			// ServiceException.
			PluginFilters.filter("fldValidateFileName", framework.m_ws, framework.m_binder, framework.m_service);
		}
		catch (DataException e)
		{
			throw new ServiceException(e);
		}
	}

	/**
	 * validate the name of a folder item (either an actual folder or a file in a folder
	 * @param fItemName item name to validate
	 * @param service service associated with the request of the item
	 * @param maxLength maximum allowed length of the item name
	 * 
	 * @throws ServiceException
	 */		
	public static void validateItemName(String fItemName, Service service, int maxLength) throws ServiceException
	{
		// validate name
		if (fItemName == null || fItemName.trim().length() == 0)
		{
			// A null, empty or all-space name is reported first, before the other checks.
			String msg = LocaleUtils.encodeMessage("csFldMustSpecifyItemName", null);
			service.createServiceException(null, msg);
		}
		
		// Leading or trailing spaces are rejected even though interior spaces are allowed.
		if( fItemName.startsWith(" ") || fItemName.endsWith(" ") )
		{
			String msg = LocaleUtils.encodeMessage("csFldItemNameNoSpacePrefixSuffix", null, fItemName );
			service.createServiceException(null, msg);
		}

		if( fItemName.length() > maxLength )
		{
			// The message carries the excess, not the length. With a limit of 80, a name of 85
			// characters reports 5.
			String msg = LocaleUtils.encodeMessage("csFldItemNameSpecifiedIsTooLong", null, Integer.valueOf( fItemName.length() - maxLength ) );
			service.createServiceException(null, msg);
		}

		// test that the item is not using reserved words, symbols or binary characters
		PathUtils.validatePathSegmentIsLegal(fItemName);

		// test that the item is not using an illegal character for naming files
		for( char ch:  BaseFolders.ILLEGAL_PATH_CHARACTERS )
		{
			// Every character in BaseFolders.ILLEGAL_PATH_CHARACTERS is checked. Each one found is
			// reported with that character.
			if( fItemName.indexOf( ch ) >= 0 )
			{
				String msg = LocaleUtils.encodeMessage("csPathSegmentContainsIllegalCharacter", null, "" + ch );
				service.createServiceException(null, msg);
			}
		}
	}

	
	public static void prepareSecurityFieldsForCreation( DataBinder binder )
	{
		// Without accounts enabled, fDocAccount is always cleared.
		if (!SharedObjects.getEnvValueAsBoolean("UseAccounts", false))
		{
			binder.putLocal("fDocAccount", "");
		}

		// Without entity security, the three collaboration lists are cleared.
		if (!SharedObjects.getEnvValueAsBoolean("UseEntitySecurity", false))
		{
			binder.putLocal("fClbraUserList", "");
			binder.putLocal("fClbraAliasList", "");
			binder.putLocal("fClbraRoleList", "");
		}
		else
		{
			String clbraName = binder.getLocal("dClbraName");
			if (clbraName != null && clbraName.length() > 0)
			{
				// With entity security, a collaboration name becomes the account "prj/" plus the
				// trimmed name, so " team " gives "prj/team".
				String account = "prj/" + clbraName.trim();
				binder.putLocal("fDocAccount", account);
			}
		}

		String fields[] = { "fDocAccount", "fClbraUserList", "fClbraAliasList", "fClbraRoleList" };
		// Any of the four security fields still absent is set to an empty string, so each one is
		// present in the binder afterwards.
		for (String key: fields)
		{
			String value = binder.getLocal(key);
			if (value == null)
			{
				binder.putLocal(key, "");
			}
		}
	}

	/**
	 * Only fills a missing or empty fOwner with the current user. A supplied owner is not checked
	 * here.
	 */
	public static void validateFolderOwner(DataBinder binder, Service service) throws DataException, ServiceException
	{
		// if ownership is not set, set it to the current user
		String owner = binder.getLocal( "fOwner" );
		if( owner == null  || owner.length() == 0 )
		{
			binder.putLocal( "fOwner",  service.getUserData().m_name );
		}
	}

	/**
	 * get the personalization data then return the value from the web view
	 * @param service the service to use
	 * @return value of the webview setting
	 * @throws ServiceException
	 */
	public synchronized static String getFldWebViewValue(Service service) throws ServiceException
	{
		// Loads the user's personalization topic each time, and returns null when it has no
		// "webview" value. Being synchronized static, calls are serialized across all threads on
		// the class.
		DataBinder personalizationData = retrievePersonalizationData("pne_frameworkFolders", service);
		String webViewValue = personalizationData.getLocal("webview");

		return webViewValue;
	}

	/**
	 * Returns a fixed release-info string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 174343 $";
	}
}

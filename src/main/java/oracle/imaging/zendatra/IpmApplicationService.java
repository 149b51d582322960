/*
 * Implements the service actions that create, edit, load, list and delete imaging applications in
 * the content server. An application definition is read from XML once and cached under
 * "IpmApplicationData", and later actions in the same request read it from there: the application
 * name, metadata fields, document security roles and profile rules all come from that cached
 * object. The application id flows from the binder through getAppIdField and getBinderAppId into
 * the security group, field prefix and profile lookups. Saved application data is kept through
 * ImagingData, and field and profile work runs while holding the shared application lock.
 * Condition variables such as IsNewApp, IsEditApp, AppNameModified and AppFieldsModified decide
 * which steps do work.
 */
package oracle.imaging.zendatra;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.SimpleResultSetFilter;
import zendatra.shared.RoleGroupData;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.imaging.Application;
import oracle.imaging.Document;
import oracle.imaging.Input;
import oracle.imaging.Volume;

/**
 * This is a handler class responsible for the service methods necessary to load, modify, add and delete Oracle Imaging applications.
 * 
 */
public class IpmApplicationService extends AbstractIpmService
{
	// Parameter names in the client binder or binder local data
	private final static String IPM_APP_ID_PARAMETER = "ipmAppId";
	private final static String IPM_APP_EXISTS_FLAG = "ipmAppExists";
	private final static String IPM_IMAGING_APP_ID_PARAMETER = "ipmImagingAppId";
	private final static String IPM_APP_NAME_PARAMETER = "ipmAppName";
	private final static String IPM_VIEWER_URL_FORMAT = "ipmViewerUrlFormat";
	private final static String IPM_IMAGING_SYSTEM_PARAMETER = "ipmImagingSystem";
	/**
	 * Filled by ipmLoadApplicationData as a date value built from the stored last-loaded
	 * timestamp, and only when that timestamp is positive.
	 */
	private final static String IPM_LAST_LOADED_PARAMETER = "ipmLastLoaded";
	private final static String IPM_SYSTEM_GUID = "ipmSystemGuid";
    /**
     * Holds the localized repository warning set by ipmCheckRepositoryStatus when the repository
     * is open but carries a warning.
     */
    private final static String IPM_REPOSFULL_WARNING = "ipmReposFullWarningMessage";

	@Override
	public void createHandlersForService () throws ServiceException, DataException
	{
		super.createHandlersForService();
		// Runs after the parent's handler setup, so the handlers for this service are added on top
		// of those from AbstractIpmService.
		createHandlers("IpmApplicationService");
	}
	
	@Override
	public void preActions() throws ServiceException
	{
		super.preActions();
	}

	@Override
	public void cleanUp(boolean isError)
	{
		super.cleanUp(isError);
	}
	
	/**
	 * Deserializes the Imaging application XML document whose location is given by the binder value "ApplicationData:path"
	 * and caches the resulting application.
	 * 
	 * @throws DataException if unable to find the location of the application definition XML file.
	 * @throws ServiceException if the file does not exist or a file system or XML processing error occurred.
	 */
	public void ipmDeserializeApplicationData () throws DataException, ServiceException
	{
		traceAction();

		Application app = null;
		// The path comes from the binder, so whichever earlier step saved the uploaded or local
		// XML file must have set "ApplicationData:path" first.
		String appDataLocation = m_binder.get("ApplicationData:path");
		File appDataFile = new File(appDataLocation);
		// Checking existence first reports a missing file with the specific
		// csIpmAppDataFileNotFound message rather than a generic FileNotFoundException wrapper.
		if (!appDataFile.exists())
		{
			IdcMessage errMsg = new IdcMessage("csIpmAppDataFileNotFound");
			throw new ServiceException(null, errMsg);
		}
		
		FileInputStream fis = null;
		BufferedInputStream appDataStream = null;
		try
		{
			fis = new FileInputStream(appDataFile);
			appDataStream = new BufferedInputStream(fis);

			// The nested classes are listed with Application so that their elements inside the
			// application XML can be bound during unmarshalling.
			JAXBContext jaxbContext = JAXBContext.newInstance(Application.class, Document.class, Input.class, Volume.class);

			// create unmarshaller object
	        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

			// read the XML file from the data stream to $Application, without DTD or external entity processing
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// DTD support and external entities are turned off on the stream factory, so the
			// parser does not load a DTD or resolve external entity references while reading the
			// file.
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(appDataStream);
			// Unmarshalling from the stream reader rather than straight from the stream makes the
			// factory settings above apply to the parse.
			app = (Application)unmarshaller.unmarshal(xmlReader);
		}
		catch (FileNotFoundException e)
		{
			throw new ServiceException(e);
		}
		catch (JAXBException e)
		{
			throw new ServiceException(e);
		}
		catch (XMLStreamException e)
		{
			throw new ServiceException(e);
		}
		finally
		{
			// The buffered stream is closed before the file stream it wraps, and any close error
			// is dropped so it cannot replace an exception already thrown from the try block.
			try
			{
				if (appDataStream != null)
				{
					appDataStream.close();
				}
				if (fis != null)
				{
					fis.close();
				}
			}
			catch (Exception e) { }
		}
		
		// Every later action that casts getCachedObject("IpmApplicationData") to Application
		// depends on this call having run earlier in the same service request.
		super.setCachedObject("IpmApplicationData", app);
	}
	
	/**
	 * Ensure that the document security group of the application exists.
	 * @see #checkForApplicationSecurityGroup
	 * @throws DataException error checking the security group
	 * @throws ServiceException thrown if the security group does not exist
	 */
	public void ipmEnsureApplicationExists () throws DataException, ServiceException
	{
		traceAction();
		
		// The binder key for the id comes from getAppIdField, so the same field is used here, in
		// ipmCheckApplicationExists and in ipmCreateApplicationSecurityGroups.
		final String appIdField = this.getAppIdField();
		final String appId = m_binder.get(appIdField);

		// An application counts as existing when its document security group has roles on record,
		// not when application data is saved.
		if (!this.checkForApplicationSecurityGroup(appIdField, appId))
		{
			final IdcMessage errMsg = new IdcMessage("csIpmAppDoesNotExist", appId);
			throw new ServiceException(null, errMsg);
		}
	}
	
	/**
	 * Conditional test on existence of the document security group of the imaging application.  Sets the local value "ipmAppExists" to
	 * "1" if the group exists, "0" if not.
	 * 
	 * @see #ipmEnsureApplicationExists
	 * @see #checkForApplicationSecurityGroup
	 * @throws DataException error checking for existence of the security group
	 */
	public void ipmCheckApplicationExists () throws DataException
	{
		traceAction();

		final String appIdField = this.getAppIdField();
		final String appId = m_binder.get(appIdField);

		// The flag starts at "0" and becomes "1" only when the group check passes, so a null or
		// unknown id yields "0" rather than an exception.
		String existsFlag = "0";
		if (this.checkForApplicationSecurityGroup(appIdField, appId))
		{
			existsFlag = "1";
		}

		m_binder.putLocal(IPM_APP_EXISTS_FLAG, existsFlag);
	}
	
	/**
	 * Throws a ServiceException if application data already exists for the application id.
	 * 
	 * @throws DataException error reading the application id or application data
	 * @throws ServiceException thrown if the application already exists
	 */
	public void ipmEnsureApplicationNotExist () throws DataException, ServiceException
	{
		traceAction();

		String appIdField = this.getAppIdField();
		String appId = m_binder.get(appIdField);
		
		IpmRepositoryUtils.traceVerbose(" " + appIdField + "=" + appId);

		// Unlike the two checks above, this one asks ImagingData about saved application data, so
		// a security group left over without data does not block creating the application.
		if (ImagingData.doesApplicationExist(appId))
		{
			final IdcMessage errMsg = new IdcMessage("csIpmAppExists", appId);
			throw new ServiceException(null, errMsg);
		}
	}
	
	/**
	 * Service call to check if there are any documents associated with the application.  If there are, the status code -904 is set
	 * and a ServiceException is raised, so that documents must be deleted before the application can be deleted.
	 * 
	 * @see #createResultSetSQL
	 * @throws DataException error querying the application documents
	 */
	public void ipmEnsureApplicationDocumentsNotExist () throws DataException, ServiceException
	{
		traceAction();

		// The first action parameter names the result set that createResultSetSQL fills and that
		// is read back below.
		String rsName = m_currentAction.getParamAt(0);
		String appIdField = this.getAppIdField();
		String appId = m_binder.get(appIdField);
		
		IpmRepositoryUtils.traceVerbose(" " + appIdField + "=" + appId);

		// Single quotes in the id are doubled before it is placed in the SQL literal; for a field
		// F and id 3 the clause is DocMeta.F='3', and an id O'x becomes DocMeta.F='O''x'.
		final String whereClause = "DocMeta." + appIdField + "='" + (appId != null ? appId.replace("'", "''") : appId) + "'";
		// createResultSetSQL reads its query inputs from these three local binder values, so they
		// must be set before the call.
		m_binder.putLocal("dataSource", "Documents");
		m_binder.putLocal("whereClause", whereClause);
		m_binder.putLocal("resultName", rsName);
		
		super.createResultSetSQL();
		
		ResultSet rsDocuments = m_binder.getResultSet(rsName);
		// Any row at all means the application still has documents; status -904 is set before
		// createServiceException so the caller can tell this case apart.
		if (rsDocuments != null && !rsDocuments.isEmpty())
		{
	       	m_binder.putLocal("IpmStatusCode", "-904");
	        final String msg = LocaleUtils.encodeMessage("csIpmAppContainsDocuments", null); 
    		super.createServiceException(null, msg);
		}
	}
	

	/**
	 * Checks to see the status of the repository.
	 *
	 * If the repository is not open, a ServiceException with the status message is thrown.
	 *
	 * If the repository status carries a warning, the localized warning message is put
	 * in the binder, but processing continues.
	 *
	 * The repository status is then updated and checked again.
	 */
	public void ipmCheckRepositoryStatus() throws ServiceException, DataException
	{
		traceAction();

		RepositoryStatus reposStatus = new RepositoryStatus(this);
		// The status object is fetched once and reused, so the warning read here and the later
		// update both act on the same Status instance.
		RepositoryStatus.Status status = reposStatus.getRepositoryStatus();

		// A repository that is not open fails at once, before any warning is recorded or the
		// status is updated.
		if (!status.getCode().equals(RepositoryStatus.Code.OPEN))
		{
			traceStatus(status);
			IdcMessage errMsg = status.getIdcMessage();
			throw new ServiceException(null, errMsg);
		}
		else if (status.getWarningCode() != null)
		{
			IdcMessage errMsgWarn = status.getIdcWarningMessage();
			String error = LocaleUtils.encodeMessage(errMsgWarn);
			// The warning is encoded and then localized for this service's user, so the binder
			// holds display text rather than a message key.
			m_binder.putLocal(IPM_REPOSFULL_WARNING,LocaleResources.localizeMessage(error,this));
		}

		// Update our repository status
		reposStatus.updateRepositoryStatus(status, this);

		// trace the updated status
		traceStatus(status);

		// Repeats the open check after the update, so a repository that stops being open during
		// the update also stops the service.
		if (!status.getCode().equals(RepositoryStatus.Code.OPEN))
		{
			IdcMessage errMsg = status.getIdcMessage();
			throw new ServiceException(null, errMsg);
		}
	}

	/**
	 * Check to see what special rules we have for a valid Fusion Application.
	 * In case of Fusion we only allow Payables and Expenses to be created in UCM.
	 * In order to achieve this we just check the next internal application id, with
	 * values 1 and 2 for Payables and Expenses respectively.
	 * @throws DataException - error reading settings if any
	 * @throws ServiceException - something went wrong during processing. 
	 */
	public void ipmCheckValidFusionApplication() throws DataException, ServiceException
	{
		// Unlike ipmGetApplicationId, this only reads the next id and never runs the update query,
		// so it can run before the id is reserved without using it up.
		final boolean isNew = super.isConditionVarTrue("IsNewApp");

		String m_faMilestone = SharedObjects.getEnvironmentValue("FAConfigMilestone");
		final String appIdField = this.getAppIdField();

		//For a new application in Fusion Applications, only the next application ids 1 and 2 are allowed
		if (isNew && (m_faMilestone != null && m_faMilestone.length() > 0))
		{
			String queryName = "QIpmNextAppId";
			ResultSet rSet = m_workspace.createResultSet(queryName, null);

			if (rSet != null)
			{
				final int nextIndex = ResultSetUtils.getIndexMustExist(rSet, "dNextIndex");
				final String appId = rSet.getStringValue(nextIndex);
				// The next id is parsed as an integer: "1" or "2" passes, and "3" fails with a
				// DataException; a non-numeric value would make parseInt throw
				// NumberFormatException.
				int currentAppId = Integer.parseInt(appId);
				if ( currentAppId > 2)
				{
					throw new DataException("Only Payables and Expenses can be created and configured in Fusion Applications");
				}
			}
			else
			{
				// A missing result set from QIpmNextAppId is treated as a query configuration
				// problem and reported with the id field name.
				final String msg = LocaleUtils.encodeMessage("csQueryConfigError", null, appIdField);
				super.createServiceException(null, msg);
			}
		}
	}

	/**
	 * Generate the next ipm application id if this is a new application, retrieve it
	 * from the binder if this is a pre-existing application.
	 * @throws DataException - error reading settings if any
	 * @throws ServiceException - something went wrong during processing. 
	 */
	public void ipmGetApplicationId() throws DataException, ServiceException
	{
		traceAction();

		final boolean isNew = super.isConditionVarTrue("IsNewApp");
		final String appIdField = this.getAppIdField();

		if (isNew)
		{
			String queryName = "QIpmNextAppId";
			ResultSet rSet = m_workspace.createResultSet(queryName, null);

			if (rSet != null)
			{
				final int nextIndex = ResultSetUtils.getIndexMustExist(rSet, "dNextIndex");
				final String appId = rSet.getStringValue(nextIndex);

				// The new id is written under both the application's id field and ipmAppId, so
				// later actions can use either key.
				m_binder.putLocal(appIdField, appId);
				m_binder.putLocal(IPM_APP_ID_PARAMETER, appId);

				// The update query UIpmNextAppId runs only after the value has been read and
				// stored, so the binder keeps the id read before the update.
				m_workspace.execute("UIpmNextAppId", null);
			}
			else
			{
				final String msg = LocaleUtils.encodeMessage("csQueryConfigError", null, appIdField);
				super.createServiceException(null, msg);
			}
		}
		else
		{
			//If this is an existing application, the ipmAppId field should
			//have been set up; copy its value to the application id field.
			m_binder.putLocal(appIdField, m_binder.get(IPM_APP_ID_PARAMETER));
		}
	}

	/**
	 * Store the application name {@link Application#getName} in the binder
	 * to simplify retrieving it any time during the service processing
	 */
	public void ipmGetApplicationName ()
	{
		//The app name is stored in the xml document
		final Application app = (Application)super.getCachedObject("IpmApplicationData");
		// The cached application must already exist here; this action expects
		// ipmDeserializeApplicationData to have run first.
		String name = app.getName();
		// A blank name leaves both the binder and the AppNameModified condition untouched; "
		// Payables " is stored as "Payables".
		if( name != null && name.trim().length() > 0 )
		{
			m_binder.putLocal(IPM_APP_NAME_PARAMETER, name.trim());
			// ipmConfigureApplicationProfiles reads this condition to decide whether the profile
			// label must be updated.
			super.setConditionVar("AppNameModified", true);
		}
	}

	
	/**
	 * Looks up the imaging application ID in the binder; the value itself is not used.
	 * @throws DataException 
	 */
	public void ipmGetImagingApplicationId () throws DataException
	{
		m_binder.get(IPM_IMAGING_APP_ID_PARAMETER);
	}

	/**
	 * Create or update metadata fields for a new or edited imaging application while holding the application operation lock.
	 *
	 * @see FieldUtils#createNewMetadataFields
	 * @see FieldUtils#modifyExistingMetadataFields
	 * @throws DataException error during field and/or field definition creation
	 * @throws ServiceException unable to acquire Oracle Imaging application operation lock
	 */
	public void ipmConfigureApplicationFields () throws DataException, ServiceException
	{
		traceAction();
		// The lock is taken before the try block, so if getting it fails the finally block does
		// not release a lock held by another request.
		this.getAppLock();

		try
		{
			final String appId = this.getBinderAppId();
			final String appFieldPrefix = FieldUtils.getApplicationFieldPrefix(appId);
			final Application app = (Application)super.getCachedObject("IpmApplicationData");
			// The same searchable flag goes to both create and modify, so new and edited fields
			// follow one rule for this application.
			final String appSearchable = FieldUtils.determineAppSearchableFlag(app, this);

			// IsNewApp picks between creating all fields and updating those that already exist;
			// the same field definitions from the cached application feed either path.
			final boolean isNew = super.isConditionVarTrue("IsNewApp");
			if (isNew)
			{
				FieldUtils.createNewMetadataFields(appFieldPrefix, app.getFieldDefinitions(), this, appSearchable);
			}
			else  // edit mode
			{
				// update field information for any fields that may have changed
				FieldUtils.modifyExistingMetadataFields(appFieldPrefix, app.getFieldDefinitions(), this, appSearchable);
			}
		}
		finally
		{
			// Releasing in finally means a field error still frees the lock for other requests.
			ImagingData.releaseAppLock();
		}
	}

	/**
	 * Prepare the existing metadata fields of the application using the application's searchable flag.
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void ipmPrepareExistingMetadataFields () throws DataException, ServiceException
	{
		traceAction();
		
		final String appId = this.getBinderAppId();
		final String appFieldPrefix = FieldUtils.getApplicationFieldPrefix(appId);
		final Application app = (Application)super.getCachedObject("IpmApplicationData");
		final String appSearchable = FieldUtils.determineAppSearchableFlag(app, this);
		
		// Unlike ipmConfigureApplicationFields, this runs without the application lock and works
		// only from the field prefix, not from the application's field definitions.
		FieldUtils.prepareExistingMetadataFields(appFieldPrefix, this, appSearchable);	
	}
	
	/**
	 * Creates security groups if required
	 *
	 * @throws ServiceException if the group cannot be created
	 */
	public void ipmCreateApplicationSecurityGroups() throws DataException, ServiceException
	{
		traceAction();

		// Test if security group already exists
		final String appIdField = this.getAppIdField();
		final String appId = m_binder.get(appIdField);
		// The group name is derived from the id before the check so it is ready for both the
		// create branch and the log message.
		final String groupName = IpmRepositorySecurityUtils.getApplicationDocumentSecurityGroup(appId);
		
		if (!this.checkForApplicationSecurityGroup(appIdField, appId))
		{
			// The ADD_GROUP request runs in its own binder as the admin role user, so the caller's
			// binder values do not leak into it.
			DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();

			binder.putLocal("IdcService", "ADD_GROUP");
			binder.putLocal("dGroupName", groupName);
			binder.putLocal("dDescription", "Application " + appId + " document security group");
			// The group is created with privilege "0"; roles and their permissions are added later
			// by ipmConfigureApplicationSecurity.
			binder.putLocal("dPrivilege", "0");

			IpmRepositoryUtils.executeService(binder, super.m_workspace, Config.adminRoleUser(), false);
		}
		else
		{
			SystemUtils.info(groupName + " already exists, skipping creation of IPM application security group.");
		}
	}

	/**
	 * Creates and configures security for new imaging applications.  For edit operations, this only makes changes to individual
	 * security roles (add or remove security roles for application security group and change permissions for existing roles).
	 *
	 * @throws DataException error determining security role information, or a new application has no document security section
	 * @throws ServiceException error executing add or edit security service(s)
	 */
	public void ipmConfigureApplicationSecurity () throws DataException, ServiceException
	{
		traceAction();

		final boolean isNew = super.isConditionVarTrue("IsNewApp");
		final boolean isEdit = super.isConditionVarTrue("IsEditApp");

		final Application app = (Application)super.getCachedObject("IpmApplicationData");

		List<Application.DocumentSecurity> documentSecurity = app.getDocumentSecurity();

		// With no document security section, a new Fusion Applications setup skips security,
		// another new application is an error, and an edit simply leaves security unchanged.
		if (documentSecurity == null)
		{
			final String m_faMilestone = SharedObjects.getEnvironmentValue("FAConfigMilestone");

			if (isNew && (m_faMilestone != null && m_faMilestone.length() > 0) )
			{
				return;
			}

			if (isNew)
			{
				throw new DataException("The application does not have a document security section.");
			}
			else
			{
				//Edit: nothing to configure
				return;
			}
		}

		// query security groups and build list of groups to add and roles whose permissions must be edited
		// if edit, determine list of roles to delete
		String documentSecurityGroup = IpmRepositorySecurityUtils.getApplicationDocumentSecurityGroup(this.getBinderAppId());
		// Existing roles are read from the group before any change, so the add, edit and remove
		// decisions below all compare against the same snapshot.
		Vector<RoleGroupData> existingRolesForApplication = IpmRepositorySecurityUtils.getGroupRoles(documentSecurityGroup);

		List<String> addRoles = new ArrayList<String>();
		// Maps role name to the permission value passed to editRole for that role.
		Hashtable<String, Integer> editRoles = new Hashtable<String, Integer>();

		//Add the imaging admin security to the application's document security
		documentSecurity.add( IpmRepositorySecurityUtils.createImagingAdminSecurity() );

		IpmRepositorySecurityUtils.determineRolesToAddOrEdit(documentSecurity, existingRolesForApplication, addRoles, editRoles);

		if (isEdit)
		{
			// Only in edit mode are roles missing from the definition also put into editRoles, and
			// editRole then applies those changes.
			IpmRepositorySecurityUtils.determineRolesToRemove(documentSecurity, existingRolesForApplication, editRoles);
		}

		// add new roles to app security group
		for (String roleName : addRoles)
		{
			String roleDisplayName = IpmRepositorySecurityUtils.getRoleDisplayName(roleName);
			IpmRepositorySecurityUtils.addRole(roleName, roleDisplayName, m_workspace, Config.adminRoleUser());
		}

		// edit permissions of existing roles in app security group (also deletes specified roles)
		for (String roleName : editRoles.keySet())
		{
			String roleDisplayName = IpmRepositorySecurityUtils.getRoleDisplayName(roleName);
			IpmRepositorySecurityUtils.editRole(roleName, roleDisplayName, documentSecurityGroup, editRoles.get(roleName), m_workspace, Config.adminRoleUser());
		}
	}

	/**
	 * Creates and configures profiles for imaging applications.  Some tasks are performed only if the application is new or
	 * if the fields or name have been modified.
	 * <ul>
	 * <li><b>Field Rules</b> - Specific to an application; fields rule, fields hide rule and defaults rule.</li>
	 * <li><b>Profiles</b> - Application profile with its display label.</li>
	 * </ul>
	 *
	 * @throws DataException error validating database queries and configuration settings
	 * @throws ServiceException error creating field rules, default values, or profiles
	 */
	public void ipmConfigureApplicationProfiles () throws DataException, ServiceException
	{
		traceAction();

		// Resolves the profile trigger field before any rule or profile is created.
		IpmRepositoryProfileUtils.getTriggerField();
		final String appId = this.getBinderAppId();
		final boolean isNew = super.isConditionVarTrue("IsNewApp");

		//Only on "New" or "Modified of metadata fields" do we create or update the rules
		if (isNew || super.isConditionVarTrue("AppFieldsModified") )
		{
			// All three rules are built from the same IpmAppFields result set, which an earlier
			// action must have placed in the binder.
			final DataResultSet fields = (DataResultSet)m_binder.getResultSet("IpmAppFields");
			IpmRepositoryProfileUtils.createOrUpdateApplicationFieldsRule(appId, fields, this);
			IpmRepositoryProfileUtils.createOrUpdateApplicationFieldsHideRule(appId, fields, this);
			IpmRepositoryProfileUtils.createOrUpdateApplicationDefaultsRule(appId, fields, this);
		}

		//Only on new or modified of application name do we modify the profile name or id.
		if (isNew || super.isConditionVarTrue("AppNameModified"))
		{
			// The profile label is recomputed only when the name may have changed, which is what
			// AppNameModified marks.
			final String displayLabel = getDisplayLabel(appId);
			IpmRepositoryProfileUtils.createOrUpdateApplicationProfile(appId, displayLabel, this, m_workspace);
		}
	}
    
	/**
	 * Uses the trimmed name that ipmGetApplicationName stored, or falls back to a generic label;
	 * for id 5 with no name the label is "Application 5".
	 */
	private String getDisplayLabel (String appId)
	{
		String name = m_binder.getLocal("ipmAppName");

		if ( name != null )
		{
			return (name);
		}
		else
		{
			return ("Application " + appId);
		}
	}
	
	/**
	 * Adds application data from the binder parameters (imaging id, application name, viewer url format,
	 * system GUID and the "IpmAppFields" result set) and saves it.
	 *
	 * @throws DataException error saving application data
	 * @throws ServiceException error saving application data
	 */
	public void ipmAddApplicationData () throws DataException, ServiceException
	{
		traceAction();

		String internalAppId = this.getBinderAppId();
		// Starts from the stored record for this id, so values not present in the binder keep
		// their saved state.
		ApplicationData appData = ImagingData.getApplicationData(internalAppId);

		// Each setter runs only when its binder value is non-null, so a missing parameter never
		// clears a stored value.
		String value = this.getBinderString(IPM_IMAGING_APP_ID_PARAMETER);
		if (value != null)
		{
			appData.setImagingId(value);
		}

		value = getBinderString(IPM_APP_NAME_PARAMETER);
		if (value != null)
		{
			appData.setApplicationName(value);
		}

		value = getBinderString(IPM_VIEWER_URL_FORMAT);
		if (value != null)
		{
			appData.setViewerUrlFormat(value);
		}
		
		value = getBinderString(IPM_SYSTEM_GUID);
		if (value != null)
		{
			appData.setImagingGUID(value);
		}
		
		// The field list is always replaced, even when IpmAppFields is absent from the binder.
		DataResultSet fields = (DataResultSet)m_binder.getResultSet("IpmAppFields");
		appData.setFields(fields);

		// Nothing is persisted until this single save, after all values have been set.
		ImagingData.saveApplicationData(appData);
	}

	/**
	 * Updates application data from the binder parameters (imaging id, application name, viewer url format,
	 * system GUID and the "IpmAppFields" result set) and saves it.
	 *
	 * @throws DataException error saving application data
	 * @throws ServiceException error saving application data
	 */
	public void ipmUpdateApplicationData () throws DataException, ServiceException
	{
		traceAction();

		String internalAppId = this.getBinderAppId();
		// Same steps as ipmAddApplicationData: load the record, overwrite only non-null values,
		// replace the fields, then save once.
		ApplicationData appData = ImagingData.getApplicationData(internalAppId);
		
		String value = this.getBinderString(IPM_IMAGING_APP_ID_PARAMETER);
		if (value != null)
		{
			appData.setImagingId(value);
		}

		value = getBinderString(IPM_APP_NAME_PARAMETER);
		if (value != null)			
		{
			appData.setApplicationName(value);
		}
		
		value = getBinderString(IPM_VIEWER_URL_FORMAT);
		if (value != null)
		{
			appData.setViewerUrlFormat(value);
		}
		
		value = getBinderString(IPM_SYSTEM_GUID);
		if (value != null)
		{
			appData.setImagingGUID(value);
		}

		// As in the add path, the stored fields are always replaced by whatever IpmAppFields holds
		// in the binder.
		DataResultSet fields = (DataResultSet)m_binder.getResultSet("IpmAppFields");
		appData.setFields(fields);

		ImagingData.saveApplicationData(appData);
	}
	
	/**
	 * Deletes the application data of the current application.  The first action parameter tells whether
	 * this runs inside a transaction.
	 * @throws DataException error deleting application data
	 * @throws ServiceException error deleting application data
	 */
	public void ipmDeleteApplicationData() throws DataException, ServiceException
	{
		traceAction();
		
		String internalAppId = this.getBinderAppId();
		// A value such as "true" or "1" in the first action parameter sets the transaction flag; a
		// missing parameter counts as false.
		boolean inTransaction = StringUtils.convertToBool(m_currentAction.getParamAt(0), false);

		ImagingData.deleteApplicationData(internalAppId, m_binder, inTransaction);
	}
	
	/**
	 * Loads the binder values for an application with values that were stored at the
	 * time the application was created.
	 * @throws DataException error retrieving application record or field information
	 * @throws ServiceException error retrieving application record
	 */
	public void ipmLoadApplicationData () throws DataException, ServiceException
	{
		traceAction();
		
		String internalAppId = this.getBinderAppId();

		ApplicationData appData = ImagingData.getApplicationData(internalAppId);
		// With no stored record nothing is put in the binder, so callers see no application values
		// rather than an error.
		if (appData != null)
		{
			if (appData.getImagingId() != null)
			{
				m_binder.putLocal(IPM_IMAGING_APP_ID_PARAMETER, appData.getImagingId());
			}
			
			if (appData.getApplicationName() != null)
			{
				m_binder.putLocal(IPM_APP_NAME_PARAMETER, appData.getApplicationName());
			}
			
			if (appData.getImagingAddress() != null)
			{
				m_binder.putLocal(IPM_IMAGING_SYSTEM_PARAMETER, appData.getImagingAddress());
			}
			
			if (appData.getImagingGUID() != null)
			{
				m_binder.putLocal(IPM_SYSTEM_GUID, appData.getImagingGUID());
			}
			
			// A timestamp of zero or less is treated as never loaded and leaves ipmLastLoaded
			// unset.
			if (appData.getLastLoadedTs() > 0)
			{
				Date lastModified = new Date(appData.getLastLoadedTs());
				m_binder.putLocalDate(IPM_LAST_LOADED_PARAMETER, lastModified);
			}
			
			DataResultSet fields = appData.getFields();
			if (fields != null && fields.getNumFields() > 0)
			{
				// A saved field set without an IpmAppMetaFieldType column has its types filled in
				// before it is put in the binder, so later readers can rely on that column.
				if (fields.getFieldInfoIndex("IpmAppMetaFieldType") < 0)
				{
					// The saved field data has no field type information, so fill in the field types.
					FieldUtils.updateFieldType(fields);
				}
				m_binder.addResultSet("IpmAppFields", fields);
			}
			else
			{
				//No saved field information for this application.
				IpmRepositoryUtils.traceVerbose("application created before field information was saved");
				
				//Use metaFields entry if no "IpmAppFields" result set.
				FieldUtils.getAppFieldsDataResultSet(m_binder);
			}
		}
	}

	/**
	 * Sets the imaging system GUID for a list of applications.  The first action parameter names the binder value holding
	 * the comma separated application ids, the second the binder value holding the GUID.  Unknown application ids are
	 * returned in "UnknownAppIds".
	 *
	 * @throws DataException error retrieving configuration settings
	 */
	public void ipmUpdateAppsGuid () throws DataException, ServiceException
	{
		traceAction();

		// Both action parameters are binder keys, not values: the first holds the comma separated
		// id list and the second holds the GUID.
		String appListKey = m_currentAction.getParamAt(0);
		String systemKey = m_currentAction.getParamAt(1);

		String appListString = m_binder.get(appListKey);
		String systemGuid = m_binder.get(systemKey);

		StringBuilder unknownIds = new StringBuilder();
		// Splitting "4, 9" gives "4" and " 9"; each piece is trimmed only for the lookup.
		String[] appIds = appListString.split(",");
		
		for (String appId : appIds)
		{
			ApplicationData appData = ImagingData.getApplicationData(appId.trim());

			// A record with a null name is treated as an unknown application and is never saved.
			if (appData.getApplicationName() != null)
			{
				IpmRepositoryUtils.trace("Setting application " + appData.getApplicationName() + " imaging GUID to " + systemGuid);

				appData.setImagingGUID(systemGuid);
				ImagingData.saveApplicationData(appData);
			}
			else
			{
				IpmRepositoryUtils.trace("Unknown appId");

				if (unknownIds.length() > 0)
				{
					unknownIds.append(",");
				}

				// Unknown ids are joined with commas as written in the list, untrimmed; for "4,9"
				// with 9 unknown, UnknownAppIds becomes "9".
				unknownIds.append(appId);
			}
		}

		// UnknownAppIds is set only when at least one id was unknown, so its absence means every
		// id was updated.
		if( unknownIds.length() > 0 )
		{
			m_binder.putLocal("UnknownAppIds", unknownIds.toString());
		}
	}
	
	/**
	 * Derives and loads various context-dependent values into response data binder for current application.
	 * <ul>
	 * <li><b>IpmSecurityGroupAppDocuments</b>: Name of security group associated with documents in the app.</li>
	 * <li><b>IpmApplicationFieldPrefix</b>: Field prefix of the application.</li>
	 * <li><b>IpmApplicationProfileValue</b>: Profile trigger value for current imaging application, empty if none.</li>
	 * </ul>
	 *
	 * @throws DataException error retrieving configuration settings
	 */
	public void ipmLoadApplicationContextData () throws DataException, ServiceException
	{
		traceAction();
		
		String appId = this.getBinderAppId();

		m_binder.putLocal("IpmSecurityGroupAppDocuments", IpmRepositorySecurityUtils.getApplicationDocumentSecurityGroup(appId));
		m_binder.putLocal("IpmApplicationFieldPrefix", FieldUtils.getApplicationFieldPrefix(appId));

		String triggerValue = IpmRepositoryProfileUtils.getTriggerValue(appId);
		// A missing trigger value is stored as an empty string so the binder key is always
		// present.
		if (triggerValue == null)
		{
			triggerValue = "";
		}
		m_binder.putLocal("IpmApplicationProfileValue", triggerValue);
	}
	
	
	/**
	 * Deletes the profile and the metadata fields of the imaging application while holding the application operation lock.
	 *
	 * @throws DataException error determining or deleting fields
	 * @throws ServiceException error deleting application fields or profiles, or unable to acquire the lock
	 */
	public void ipmDeleteApplicationProfilesAndFields () throws DataException, ServiceException
	{
		traceAction();
		
		// As in ipmConfigureApplicationFields, the lock is taken outside the try block so a failed
		// attempt does not release another request's lock.
		this.getAppLock();

		try
		{
			final String appId = this.getBinderAppId();

			// The profile is removed before the fields it depends on.
			IpmRepositoryProfileUtils.deleteApplicationProfile(appId, this, m_workspace);

			List<String> fieldNames = FieldUtils.getApplicationFieldNames(appId);
			// The names returned by removeSelectApplicationFields are passed on to updateMetaTable
			// to complete the removal of those fields.
			String fieldsToDelete = FieldUtils.removeSelectApplicationFields(fieldNames, m_workspace);
			FieldUtils.updateMetaTable(super.m_workspace, fieldsToDelete);
		}
		finally
		{
			ImagingData.releaseAppLock();
		}
	}
	
	/**
	 * Deletes the security groups of the application.
	 *
	 * @throws DataException error determining or deleting the security groups
	 * @throws ServiceException error executing the delete group service
	 */
	public void ipmDeleteApplicationSecurityGroups () throws DataException, ServiceException
	{
		traceAction();

		String appId = this.getBinderAppId();
		// Every group returned for the id is deleted, one DELETE_GROUP call each, in list order.
		List<String> groupNames = IpmRepositorySecurityUtils.getSecurityGroupNames(appId);

		for (String groupName : groupNames)
		{
			// delete the security group
			DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
			binder.putLocal("IdcService", "DELETE_GROUP");
			binder.putLocal("dGroupName", groupName);

			IpmRepositoryUtils.traceVerbose(" deleting security group " +groupName);
			
			IpmRepositoryUtils.executeService(binder, super.m_workspace, Config.adminRoleUser(), false);
		}
	}
	
	
	/**
	 * Gets a list of imaging applications as a result set named by the first action parameter.
	 * 
	 * The table contains the following -
	 * appName - name of the application, empty if unknown
	 * appId - internal AppId
	 * imagingId - imaging id, empty if unknown
	 * imagingAddress - address of system containing the app, empty if unknown
	 * dSecurityGroup - document security group for app
	 * imagingGUID - GUID of imaging repository where app is defined, empty if unknown
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void ipmGetApplicationList () throws DataException, ServiceException
	{
		traceAction();
		
		String rsName = m_currentAction.getParamAt(0);
		// The empty table comes from getAppsResultSet, whose column order must match the order in
		// which rowData is filled below.
		DataResultSet apps = getAppsResultSet();
        
        //Loop, get all sec groups beginning with the application security group prefix
        DataResultSet drset = SharedObjects.getTable("SecurityGroups");
        for (drset.first(); drset.isRowPresent(); drset.next() )
        {
        	final String securityGroup = drset.getStringValueByName("dGroupName");
        	// An application is listed for every security group whose name starts with the
        	// configured prefix, whether or not data was saved for it.
        	if (securityGroup.startsWith(Config.applicationSecurityGroupPrefix()))
        	{ 
           		String appId = IpmRepositorySecurityUtils.getApplicationId(securityGroup);
           		ApplicationData appData = ImagingData.getApplicationData(appId);
           		
           		List<String> rowData = new ArrayList<String>();
           		
           		// Missing values become empty strings so every row has exactly six entries in
           		// column order.
           		rowData.add((appData.getApplicationName() != null) ? appData.getApplicationName() : "");
               	rowData.add(appId);
                rowData.add((appData.getImagingId() != null) ? appData.getImagingId() : "");
                rowData.add((appData.getImagingAddress() != null) ? appData.getImagingAddress() : "");
                rowData.add(securityGroup);
                rowData.add((appData.getImagingGUID() != null) ? appData.getImagingGUID() : "");
                apps.addRowWithList(rowData);
        	}
        }
		
        m_binder.addResultSet(rsName, apps);
	}
	
	/**
	 * Shared column layout for the list, GUID filter and permission filter, so their rows can be
	 * copied between these tables.
	 */
	private DataResultSet getAppsResultSet ()
	{
	    DataResultSet apps = new DataResultSet (new String [] {"appName", "appId", "imagingId", "imagingAddress", "dSecurityGroup", "imagingGUID"});
	    return (apps);
	}

	/**
	 * Keeps only the rows (application definitions) of a result set whose imaging GUID matches the given system GUID.
	 * The first action parameter names the result set, the second the binder value holding the GUID.
	 * 
	 * @throws DataException
	 */
	public void ipmFilterByImagingGUID () throws DataException
	{
		traceAction();

		final String rsName = m_currentAction.getParamAt(0);
		final String systemKey = m_currentAction.getParamAt(1);

		String systemFilter = m_binder.get(systemKey);

		DataResultSet apps = (DataResultSet)m_binder.getResultSet(rsName);

		SimpleResultSetFilter sFilter = new SimpleResultSetFilter(systemFilter);
		// With wildcard matching off, the GUID is compared as given rather than as a pattern.
		sFilter.m_isWildcard = false;
		sFilter.m_isFilterMaxRows = false;

		DataResultSet filteredApps = this.getAppsResultSet();
		// Rows are copied into a fresh table with the same columns, and the result replaces the
		// original under the same name.
		filteredApps.copyFiltered(apps, "imagingGUID", sFilter);

		m_binder.addResultSet(rsName, filteredApps);	
	}

	/**
	 * Filters out rows on a result set when the user does not have the requested application permission.
	 * The first action parameter names the result set, the second the binder value holding the permission
	 * (read, write, delete or admin).
	 * 
	 * @throws DataException
	 */
	public void ipmFilterByUserPermission () throws DataException
	{
		traceAction();
		
		String rsName = m_currentAction.getParamAt(0);
		String permissionKey = m_currentAction.getParamAt(1);
		// The permission name is lower-cased with Locale.US, so "Write" and "WRITE" both match
		// "write"; a missing binder value makes toLowerCase fail on null.
		String permissionFilter = m_binder.get(permissionKey).toLowerCase(Locale.US);
		
		final String read = "read";
		final String write = "write";
		final String delete = "delete";
		final String admin = "admin";

		// Any other value is rejected before the table is touched, so the result set is never
		// partly filtered.
		if(  !( permissionFilter.equals(read) || permissionFilter.equals(write) || permissionFilter.equals(delete) || permissionFilter.equals(admin) )  )
		{
			throw new DataException(permissionKey + " parameter value must be one of " + read + ", " + write + ", " + delete + ", or " + admin);
		}
		
		DataResultSet apps = (DataResultSet)m_binder.getResultSet(rsName);
		DataResultSet filteredApps = this.getAppsResultSet();
		
		for (apps.first(); apps.isRowPresent(); apps.next())
		{
			String appId = apps.getStringValueByName("appId");	
			// Recomputes IpmRead, IpmWrite, IpmDelete and IpmAdmin in the service binder for each
			// row's application; after the loop they hold the last row's values.
			IpmRepositorySecurityUtils.getApplicationDocumentPermissions(m_binder, super.getUserData(), appId);
			
			boolean meetsCriteria = false;
			if (permissionFilter.equals(read))
			{
				// Each flag converts to a boolean with false as default, so an absent flag
				// excludes the row.
				meetsCriteria = StringUtils.convertToBool(m_binder.getLocal("IpmRead"), false); 
			}
			else if (permissionFilter.equals(write))
			{
				meetsCriteria = StringUtils.convertToBool(m_binder.getLocal("IpmWrite"), false);
			}
			else if (permissionFilter.equals(delete))
			{
				meetsCriteria = StringUtils.convertToBool(m_binder.getLocal("IpmDelete"), false);
			}
			else
			{
				meetsCriteria = StringUtils.convertToBool(m_binder.getLocal("IpmAdmin"), false);
			}
			
			if (meetsCriteria)
			{
				// The current row is copied whole, so the filtered table keeps all six columns in
				// order.
				filteredApps.addRow(apps.getCurrentRowValues());
			}
		}
		
		m_binder.addResultSet(rsName, filteredApps);
	}
	
	
	/**
	 * Retrieves information about the application profile into the binder.
	 *
	 * @throws DataException error retrieving profile information
	 * @throws ServiceException error retrieving profile information
	 */
	public void ipmGetApplicationProfileInfo () throws DataException, ServiceException
	{
		traceAction();
		
		String appId = this.getBinderAppId();
		IpmRepositoryProfileUtils.getApplicationProfileInfo(appId, super.m_binder);
	}	

	/**
	 * Retrieves the application security group for the current application as a result set.  If accounts are enabled,
	 * an empty document account column is added as well.
	 *
	 * @throws DataException error retrieving document security information
	 */
	public void ipmGetApplicationSecurityData () throws DataException
	{
		traceAction();

		final String rsName = m_currentAction.getParamAt(0);
		String appId = this.getBinderAppId();

		List<String> securityInfo = new ArrayList<String>();
		securityInfo.add(IpmRepositorySecurityUtils.getApplicationDocumentSecurityGroup(appId));

		DataResultSet securityRs;
		// With accounts enabled a second, empty value is added so the row matches the two-column
		// layout; without accounts the row has only the group name.
		if (SharedObjects.getEnvValueAsBoolean("UseAccounts", false))
		{
			securityInfo.add("");
			securityRs = new DataResultSet(new String[] {"dSecurityGroup", "dDocAccount"});
		}
		else
		{
			securityRs = new DataResultSet(new String[] {"dSecurityGroup"});
		}
		securityRs.addRowWithList(securityInfo);

		m_binder.addResultSet(rsName, securityRs);
	}
	
	/**
	 * Retrieves the appropriate document security for the current application into the binder.
	 * @throws DataException error determining application document security
	 */
	public void ipmApplicationDocumentSecurity () throws DataException
	{
		traceAction();		
		
		String appId = this.getBinderAppId();
		IpmRepositorySecurityUtils.getApplicationDocumentSecurity(m_binder, appId);
	}
	
	/**
	 * Retrieve the appropriate values for application permissions of the current user.
	 * <p><b>Response Binder Parameters</b>
	 * <ul>
	 * <li><b>IpmRead</b></li>
	 * <li><b>IpmWrite</b></li>
	 * <li><b>IpmDelete</b></li>
	 * <li><b>IpmAdmin</b></li>
	 * </ul>
	 *
	 * @throws DataException error retrieving data necessary to determine application document permissions
	 */
	public void ipmApplicationDocumentPermissions () throws DataException
	{
		traceAction();
		
		String appId = this.getBinderAppId();
		// Same per-user permission computation that ipmFilterByUserPermission runs for each row,
		// here for the current application only.
		IpmRepositorySecurityUtils.getApplicationDocumentPermissions(m_binder, super.getUserData(), appId);
	}
	
	/**
	 * Existence is judged by whether the group's roles can be read: a null result from
	 * getGroupRoles means the group is treated as absent.
	 */
	private boolean checkForApplicationSecurityGroup (String appIdField, String appId) throws DataException
	{
		IpmRepositoryUtils.traceVerbose(" " + appIdField + "=" + appId);
		String groupName = IpmRepositorySecurityUtils.getApplicationDocumentSecurityGroup(appId);
	
		return (IpmRepositorySecurityUtils.getGroupRoles(groupName, m_workspace) != null);
	}
	
	/**
	 * Shared by the field and profile actions that pair it with ImagingData.releaseAppLock in a
	 * finally block.
	 */
	private void getAppLock() throws ServiceException
	{
		// a lock may not be acquired if another request holds it.  This generates an error
		// leading to a user message
		if (!ImagingData.getAppLock())
		{
			IpmRepositoryUtils.trace("Application operation blocked by lock placed by another request.");
			final String msg = LocaleUtils.encodeMessage("csIpmAppOperationIsLocked", null);
	       	// Status -910 is set before createServiceException so callers can tell a lock conflict
	       	// apart from other errors.
	       	m_binder.putLocal("IpmStatusCode", "-910");
			createServiceException(null, msg);
		}
	}
	
    // SCCS ID string
    public static Object idcVersionInfo(Object f)
    {
      return("releaseInfo=dev,releaseRevision=$Rev: 168908 $");
    }   
}

package cymevik.server;

import zendatra.common.EnvUtils;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StackTrace;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.IdcCacheLoader;
import zendatra.server.ServiceManager;
import zendatra.server.SubjectCallbackAdapter;
import zendatra.server.SubjectManager;
import zendatra.server.UserService;
import zendatra.server.UserServiceHandler;
import zendatra.server.UserStorage;
import zendatra.server.subject.UsersSubjectCallback;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.RoleDefinitions;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.shared.UserUtils;
import zendatra.shared.Users;
import zendatra.util.IdcAppendableBase;

import java.io.File;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class RefUserServiceUtils extends zendatra.server.UserService {
	/*
	 * Legacy admin user. This user is given the admin roles by default.
	 */
	public static final String LEGACY_REF_ADMIN_USER = "refadmin";
	public static final String REF_USER_BASE_VERSION = "8.0.0.0";

	/*
	 * Flag to indicate that the user base is out of date and has to be written
	 * back to the cache file.
	 */
	protected static boolean m_upgradeUserBase = false;

	/*
	 * Last load date used to automatically reload if timestamp has changed
	 */
	protected static long m_userDataLastLoad = -1;
	/*
	 * All users defined for IBR Manage 8 User Repository.
	 */
	protected static DataResultSet m_userData;
	/*
	 * All user roles defined for IBR Manage 8 User Repository.
	 */
	protected static DataResultSet m_userRoles;
	protected static final String[] USER_FIELDS = { "dName", "dFullName", "dEmail", "dPasswordEncoding", "dPassword",
			"dUserType", "dUserAuthType", "dUserOrgPath", "dUserSourceOrgPath", "dUserSourceFlags", "dUserArriveDate",
			"dUserChangeDate", "dUserLocale", "dUserTimeZone" };
	protected static final String[] ROLE_FIELDS = { "dUserName", "dAttributeName", "dAttributeType",
			"dAttributePrivilege", "dAttributeState" };
	// IBR Manage users cache file
	protected static final String USER_CACHE_FILE = "refusers.hda";
	protected static final String USER_CACHED_TABLE = "RefineryUsers";
	protected static final String ROLE_CACHED_TABLE = "RefineryRoleDefinitions";

	/*
	 * Initialize the user service.
	 */
	public static void initUser() throws ServiceException, DataException {
		boolean updateUsers = loadRefineryUsers();
		updateSystemUsersTable(updateUsers);
		// switch user source so that SubjectManager loads Users
		SubjectCallbackAdapter usersCallback = new UsersSubjectCallback();
		usersCallback.setWorkspace(null);
		usersCallback.setLists(new String[] { "Users", "RoleDefinition", "SecurityGroups" }, null);
		SubjectManager.registerCallback("users", usersCallback);
		IdcCacheLoader.addUserFilteredSubject("users");
	}

	/*
	 * Publishes the user database.
	 */
	public static void publishUserDatabase() throws ServiceException, DataException {
		ServiceManager mgr = new ServiceManager();
		DataBinder binder = new DataBinder();
		mgr.init(binder, null);
		UserService t = (UserService) ServiceManager.getInitializedService("GET_USER_INFO", binder, null);
		Object obj = ComponentClassFactory.createClassInstance("UserServiceHandler",
				"zendatra.server.UserServiceHandler", "!csUserServiceHandlerMissing");
		UserServiceHandler userHandler = (UserServiceHandler) obj;
		userHandler.init(t);
		userHandler.updateCache();
	}

	/*
	 * Builds the System.Users table. When the application is not hosted in an
	 * app server, the IBR Repository users are loaded into the Users table.
	 * The cache file is rewritten when requested or when the user base needs
	 * an upgrade.
	 */
	public static void updateSystemUsersTable(boolean updateCache) throws ServiceException, DataException {

		// Check and define if roles exist
		if (m_userRoles == null) {
			m_userRoles = new DataResultSet(ROLE_FIELDS);
			assignUserRoles(LEGACY_REF_ADMIN_USER);
		}

		// Modify the system table in memory
		Users users = new Users();
		if (!EnvUtils.isHostedInAppServer()) {
			users.load(m_userData);
		}
		users.loadAllAttributes(m_userRoles);
		SharedObjects.putTable("Users", users);

		// Update cached data as needed for user DB or verion upgrade
		if (updateCache || m_upgradeUserBase) {
			DataBinder tmp = new DataBinder();
			tmp.putLocal("RefineryUserBaseVerion", REF_USER_BASE_VERSION);
			tmp.addResultSet(USER_CACHED_TABLE, m_userData);
			tmp.addResultSet(ROLE_CACHED_TABLE, m_userRoles);
			ResourceUtils.serializeDataBinder(DirectoryLocator.getUserPublishCacheDir(), USER_CACHE_FILE, tmp, true,
					false);
			m_upgradeUserBase = false;
		}
	}

	/*
	 * Verifies that a user exists locally.
	 * 
	 * @param dName - user name
	 */
	public static boolean isLocalUser(String dName) throws ServiceException, DataException {
		Properties userProps = getUserProps(dName);
		if (userProps != null) {
			String dUserAuthType = userProps.getProperty("dUserAuthType");
			if (dUserAuthType.equals("LOCAL")) {
				return true;
			}
		}
		return false;
	}

	/*
	 * Determines if a user is local to the IBR repository
	 * 
	 * @param the user name to be checked
	 * 
	 * @exception DataException
	 * 
	 * @exception ServiceException
	 * 
	 * @return null if the user is not specified or anonymous, "LOCAL" if the
	 * user is local, "EXTERNAL" if the user is external
	 */
	public static String getUserType(String dUser) throws ServiceException, DataException {

		// Check the external user status
		String userAuthType = "EXTERNAL";
		boolean isLocalUser = false;
		if (dUser != null) {
			isLocalUser = isLocalUser(dUser);
		}
		if (dUser == null || dUser.length() == 0 || dUser.equalsIgnoreCase("anonymous")) {
			userAuthType = null;
		} else {
			if (isLocalUser) {
				userAuthType = "LOCAL";
			}
		}
		return userAuthType;
	}

	public static void insertExternalUser(UserData userData) throws ServiceException, DataException {
		// Reload users to ensure that we are not leaving out any changes
		loadRefineryUsers();

		String dName = userData.m_name;
		Vector userRowData = m_userData.findRow(0, dName);
		if (userRowData != null) {
			// user does exist, ignore change
			return;
		}

		userRowData = new Vector();
		for (int i = 0; i < USER_FIELDS.length; i++) {
			String key = USER_FIELDS[i];
			String userVal = userData.getProperty(key);
			if (userVal == null) {
				userVal = "";
			}
			userRowData.add(i, userVal);
		}
		m_userData.addRow(userRowData);
		// update cache with new user attributes
		updateSystemUsersTable(false);
		IdcAppendableBase dUserArriveDate = LocaleResources.m_utcOdbcFormat.format(null, new Date(),
				LocaleResources.UTC, 0);
		updateLocalUserField(dName, "dUserArriveDate", dUserArriveDate.toString());
	}

	/*
	 * Inserts or updates a user in the local user base. Any null field is set
	 * to blank and any user field must exactly match the name of a IBR user
	 * database field.
	 * 
	 * @param userData the user data such that each attribute exactly matches
	 * field names and order of user base.
	 */
	public static void insertUser(UserData userData) throws ServiceException, DataException {
		// Reload users to ensure that we are not leaving out any changes
		loadRefineryUsers();

		String dName = userData.m_name;
		boolean isNewUser = false;
		Vector userRowData = m_userData.findRow(0, dName);
		if (userRowData == null) {
			isNewUser = true;
			userRowData = new Vector(USER_FIELDS.length);
		}

		for (int i = 0; i < USER_FIELDS.length; i++) {
			String key = USER_FIELDS[i];
			String userVal = userData.getProperty(key);
			if (userVal == null) {
				userVal = "";
			}
			if (isNewUser) {
				userRowData.add(userVal);
			} else {
				userRowData.set(i, userVal);
			}
		}

		// an existing row has been updated in place
		if (isNewUser) {
			m_userData.addRow(userRowData);
		}
		// update cache with new user attributes
		updateSystemUsersTable(true);
	}

	/*
	 * Define default roles available for IBR Manage users.
	 */
	public static void initDefaultRoles() throws DataException {
		DataResultSet roleDefsRS = SharedObjects.getTable(ROLE_CACHED_TABLE);
		RoleDefinitions roleDef = new RoleDefinitions();
		roleDef.load(roleDefsRS);
		SharedObjects.putTable("RoleDefinition", roleDef);
	}

	/*
	 * Updates the password of the user in the database.
	 */
	public static void updateLocalUserPassword(String dName, String dPasswordEncoding, String dPassword)
			throws ServiceException, DataException {
		updateLocalUserField(dName, "dPasswordEncoding", dPasswordEncoding);
		updateLocalUserField(dName, "dPassword", dPassword);
	}

	public static void updateLocalUserField(String dName, String field, String data)
			throws DataException, ServiceException {
		Vector userDataRow = null;

		// Add the default admin user if there is no result set
		if (m_userData == null) {
			addNewAdminUser(dName);
		}

		// Add the user as admin user if it does not exist
		userDataRow = m_userData.findRow(0, dName);
		if (userDataRow == null) {
			addNewAdminUser(dName);
			userDataRow = m_userData.findRow(0, dName);
		}
		int fieldIndx = ResultSetUtils.getIndexMustExist(m_userData, field);
		userDataRow.setElementAt(data, fieldIndx);

		// Set the user change date
		int changeIndx = ResultSetUtils.getIndexMustExist(m_userData, "dUserChangeDate");
		IdcAppendableBase dUserChangeDate = LocaleResources.m_utcOdbcFormat.format(null, new Date(),
				LocaleResources.UTC, 0);
		userDataRow.setElementAt(dUserChangeDate.toString(), changeIndx);
	}

	/*
	 * Gets a property object of a user. If user is not found, null is returned.
	 */
	public static Properties getUserProps(String dName) throws DataException, ServiceException {
		loadRefineryUsers();

		if (m_userData != null) {
			int dNameIndx = ResultSetUtils.getIndexMustExist(m_userData, "dName");
			Vector row = m_userData.findRow(dNameIndx, dName);
			if (row != null) {
				return m_userData.getCurrentRowProps();
			}
		}
		return null;
	}

	/*
	 * Gets the password encoding of a user
	 */
	protected static String getPasswordEncoding(String dName) throws DataException, ServiceException {
		Properties userProps = getUserProps(dName);
		String enc = null;
		if (userProps != null) {
			enc = userProps.getProperty("dPasswordEncoding");
		}
		if (enc == null || enc.length() == 0) {
			enc = SharedObjects.getEnvironmentValue("DefaultPasswordEncoding");
			if (enc == null || enc.length() == 0) {
				enc = "SHA2-CB";
			}
		}
		return enc;
	}

	/*
	 * Loads the local user base. This will reload if the user base has changed.
	 * The return value indicates that the cache file does not exist yet.
	 */
	protected static boolean loadRefineryUsers() throws DataException, ServiceException {
		String cacheDir = DirectoryLocator.getUserPublishCacheDir();
		String usersFilePath = cacheDir + USER_CACHE_FILE;
		File userFile = new File(usersFilePath);
		long lastMod = userFile.lastModified();
		if (lastMod != m_userDataLastLoad) {
			m_userDataLastLoad = lastMod;

			try {
				FileUtils.reserveDirectory(cacheDir);
				if (FileUtils.checkFile(usersFilePath, true, true) != 0) {
					m_userData = new DataResultSet(USER_FIELDS);
					return true;
				}

				// get new publish data from file
				DataBinder tmp = new DataBinder();
				ResourceUtils.serializeDataBinder(cacheDir, USER_CACHE_FILE, tmp, false, true);
				String cachedVersion = tmp.getLocal("RefineryUserBaseVerion");
				if (cachedVersion != null && cachedVersion.length() != 0) {
					m_upgradeUserBase = SystemUtils.isOlderVersion(cachedVersion, REF_USER_BASE_VERSION);
				} else {
					m_upgradeUserBase = true;
				}
				m_userData = (DataResultSet) tmp.getResultSet(USER_CACHED_TABLE);
				// check for an old user base by number of expected fields
				if (m_userData.getNumFields() == 3) {
					m_upgradeUserBase = true;
					fixOldUserBase();
				}
				m_userRoles = (DataResultSet) tmp.getResultSet(ROLE_CACHED_TABLE);
				if (m_userRoles == null) {
					Report.trace(null, "RoleDefinition table undefined", new StackTrace());
					m_userRoles = new DataResultSet(ROLE_FIELDS);
					assignUserRoles(LEGACY_REF_ADMIN_USER);
				}

			} finally {
				FileUtils.releaseDirectory(cacheDir);
			}
			return false;
		}
		return false;
	}

	/*
	 * Replaces an old three-field user base with a fresh one that only holds
	 * the refadmin user with its previous password.
	 */
	protected static void fixOldUserBase() throws DataException, ServiceException {
		Properties userProps = getUserProps(LEGACY_REF_ADMIN_USER);

		String userPasswordEncoding = userProps.getProperty("dPasswordEncoding");
		String dPasswordEncoding = SharedObjects.getEnvironmentValue("DefaultPasswordEncoding");
		if (dPasswordEncoding == null || dPasswordEncoding.length() == 0) {
			dPasswordEncoding = "SHA2-CB";
		}
		String dPassword = null;

		// If previous user has a password encoding, use it
		if (userPasswordEncoding != null && userPasswordEncoding.length() > 0) {
			dPasswordEncoding = userPasswordEncoding;
		}

		// Keep the password of the refadmin user
		dPassword = userProps.getProperty("dPassword");

		// Prepare a fresh user base
		m_userData = new DataResultSet(USER_FIELDS);
		updateLocalUserPassword(LEGACY_REF_ADMIN_USER, dPasswordEncoding, dPassword);
	}

	/*
	 * Adds a locally defined admin user with the given name. The user source
	 * flags field is set to 0.
	 */
	protected static void addNewAdminUser(String dName) throws DataException, ServiceException {
		if (m_userData == null) {
			m_userData = new DataResultSet(USER_FIELDS);
		}

		int dNameIndx = ResultSetUtils.getIndexMustExist(m_userData, "dName");
		int dFullNameIndx = ResultSetUtils.getIndexMustExist(m_userData, "dFullName");
		int dPasswordEncodingIndx = ResultSetUtils.getIndexMustExist(m_userData, "dPasswordEncoding");
		int dUserAuthTypeIndx = ResultSetUtils.getIndexMustExist(m_userData, "dUserAuthType");
		int dUserSourceFlagsIndx = ResultSetUtils.getIndexMustExist(m_userData, "dUserSourceFlags");

		String dPasswordEncoding = RefUserServiceUtils.getPasswordEncoding(dName);

		Vector row = m_userData.createEmptyRow();
		row.set(dNameIndx, dName);
		row.set(dFullNameIndx, "IBR Admin");
		row.set(dPasswordEncodingIndx, dPasswordEncoding);
		row.set(dUserAuthTypeIndx, "LOCAL");
		row.set(dUserSourceFlagsIndx, "0");
		m_userData.addRow(row);

		// Assign roles to the user. This sets up user roles if necessary.
		if (m_userRoles == null) {
			m_userRoles = new DataResultSet(ROLE_FIELDS);
		}
		assignUserRoles(dName);

		// Set the user arrive date
		IdcAppendableBase dUserArriveDate = LocaleResources.m_utcOdbcFormat.format(null, new Date(),
				LocaleResources.UTC, 0);
		updateLocalUserField(dName, "dUserArriveDate", dUserArriveDate.toString());
	}

	/*
	 * Assigns the required admin roles to the user if the user has no roles
	 * yet.
	 */
	protected static void assignUserRoles(String dName) throws DataException, ServiceException {
		int dUserNameIndx = ResultSetUtils.getIndexMustExist(m_userRoles, "dUserName");
		Vector roleRow = m_userRoles.findRow(dUserNameIndx, dName);
		if (roleRow == null) {
			int dAttributeNameIndx = ResultSetUtils.getIndexMustExist(m_userRoles, "dAttributeName");
			int dAttributeTypeIndx = ResultSetUtils.getIndexMustExist(m_userRoles, "dAttributeType");
			int dAttributePrivilegeIndx = ResultSetUtils.getIndexMustExist(m_userRoles, "dAttributePrivilege");
			int dAttributeState = ResultSetUtils.getIndexMustExist(m_userRoles, "dAttributeState");

			final String[] REQUIRED_ROLES = { "refineryadmin", "admin", "sysmanager" };

			for (int r = 0; r < REQUIRED_ROLES.length; r++) {
				Vector newRole = m_userRoles.createEmptyRow();
				String roleName = REQUIRED_ROLES[r];
				newRole.set(dUserNameIndx, dName);
				newRole.set(dAttributeNameIndx, roleName);
				newRole.set(dAttributeTypeIndx, "role");
				newRole.set(dAttributePrivilegeIndx, "15");
				newRole.set(dAttributeState, "");
				m_userRoles.addRow(newRole);
			}
		}
	}

	@Override
	public void updatePassword() throws ServiceException, DataException {
		boolean isProxiedUser = isConditionVarTrue("IsProxiedUser");
		if (!isProxiedUser) {
			String rawdPassword = m_binder.getLocal("dPassword");
			if (rawdPassword != null && !rawdPassword.equals(Users.getPasswordDash())) {
				String dName = m_binder.get("dName");
				if (getUserProps(dName) == null) {
					// only users present in the local user base have a password here
					return;
				}
				String dPasswordEncoding = getPasswordEncoding(dName);
				String encodedPassword = UserUtils.encodePassword(dName, rawdPassword, dPasswordEncoding);
				updateLocalUserPassword(dName, dPasswordEncoding, encodedPassword);
				updateSystemUsersTable(true);
				UserServiceHandler userHandler = new UserServiceHandler();
				userHandler.init(this);
				userHandler.updateCache();
				SubjectManager.notifyChanged("users");
			}
		}
	}

	@Override
	public void setUserType() {
		UserData userData = (UserData) getCachedObject("TargetUserData");
		String userAuthType = userData.getProperty("dUserAuthType");
		if (userAuthType != null && userAuthType.equalsIgnoreCase("EXTERNAL")) {
			m_binder.putLocal("IsIBRUser", "0");
		} else {
			m_binder.putLocal("IsIBRUser", "1");
		}
	}

	@Override
	public void loadUserInfo() throws ServiceException, DataException {
		// Verify that DB is updated
		loadRefineryUsers();

		String dName = m_binder.getLocal("dUser");
		Vector userInfoRow = m_userData.findRow(0, dName);
		DataResultSet userInfo = new DataResultSet(USER_FIELDS);
		if (userInfoRow != null) {
			userInfo.addRow(userInfoRow);
		}
		m_binder.addResultSet("USER_INFO", userInfo);
	}

	@Override
	public void loadUserMetaData() throws ServiceException, DataException {
		DataResultSet umdRS = SharedObjects.getTable("UserMetaDefinition");
		m_binder.addResultSet("UserMetaDefinition", umdRS);
		UserStorage.synchronizeOptionLists(m_binder, false, true);
	}

	@Override
	public void removeUser() throws ServiceException, DataException {
		loadRefineryUsers();
		String dName = m_binder.get("dName");
		int dNameIndx = ResultSetUtils.getIndexMustExist(m_userData, "dName");
		Vector userRow = m_userData.findRow(dNameIndx, dName);
		if (userRow != null) {
			m_userData.deleteCurrentRow();
		}
		int dUserNameIndx = ResultSetUtils.getIndexMustExist(m_userRoles, "dUserName");
		while (m_userRoles.findRow(dUserNameIndx, dName) != null) {
			m_userRoles.deleteCurrentRow();
		}
		updateSystemUsersTable(true);
	}

	public static Object idcVersionInfo(Object args) {
		return "releaseInfo=dev,releaseRevision=$Rev: 153751 $";
	}
}

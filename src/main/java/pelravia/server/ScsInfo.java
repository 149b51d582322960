/*
 * Collects users, groups and accounts from the content server and writes them through an
 * SctTableWriter for one crawl. Callers run init, then initWorkspace, then writeUserInfo.
 * writeUserInfo builds quoted lists of local groups and accounts, then writes groups, usergroups,
 * useraccount and userinfo rows. It covers local users, external users grouped by instance prefix,
 * and users found only in the Net User Log files. Every query goes through doServiceRequest, which
 * replaces the shared m_dataBinder, and the caller then reads the "Rows" result set from it, so
 * requests must not interleave. Failures for one instance or batch are logged through CombErrorLog
 * and the run goes on.
 */
package pelravia.server;

import pelravia.common.ScsLogException;
import pelravia.common.ScsServiceExecutor;

import zendatra.common.EnvUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.shared.RoleDefinitions;
import zendatra.shared.RoleGroupData;
import zendatra.shared.SharedObjects;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/*
Class ScsInfo
******************************************************************************
* Services:
* 			SctService - Spider Services helper
******************************************************************************/
public class ScsInfo
{

// -- general data --

	protected static long m_gmtOffset = 0L;    // in milliseconds
	/**
	 * Shared formatter for the yyyy-MM-dd HH:mm:ss pattern, built once in the static block.
	 */
	protected static SimpleDateFormat m_outDateFormat;

	// parameters for SQL statements
	protected static boolean m_isSchemaConsolidated;

// -- static strings --

	// GROUP ENTITY SELECT STRINGS
	private static final String LOCAL_GROUPS_SQL = "select distinct dGroupName from SecurityGroups";
	/**
	 * Joins role assignments to role definitions, so each row pairs a user with a group that one
	 * of the user's roles grants a privilege above zero. writeUserGroups appends the SQL2 and SQL3
	 * clauses, and the trailing space lets them follow directly.
	 */
	private static final String USER_GROUPS_SQL1 =
		"SELECT distinct UserSecurityAttributes.dUserName, RoleDefinition.dGroupName FROM UserSecurityAttributes, " +
		"RoleDefinition WHERE UserSecurityAttributes.dAttributeType='role' " +
		"and RoleDefinition.dRoleName=UserSecurityAttributes.dAttributeName " +
		"and RoleDefinition.dPrivilege > 0 ";

	/**
	 * Followed by m_localGroupNames and ") ", so rows for users of an external instance are
	 * limited to groups that exist on this server.
	 */
	private static final String USER_GROUPS_SQL2 = "and RoleDefinition.dGroupName in (";
	/**
	 * Always appended last; writeUserGroups closes it with up to 25 quoted user names and ")".
	 */
	private static final String USER_GROUPS_SQL3 = "and UserSecurityAttributes.dUserName in (";

	// USER ENTITY SELECT STRINGS
	private static final String USER_INFO_SQL;

	/**
	 * Assigned in the static block because the table name takes an OCS_ prefix when schema
	 * consolidation is on. It lists names of users with EXTERNAL authentication and is read once
	 * per writeUserInfo into m_extDbUsers.
	 */
	private static final String EXT_USER_SQL;

	/**
	 * Selects the opposite set to EXT_USER_SQL; getAllNetworkUsers appends EXT_USER_SQL2 and a
	 * name list to find candidates whose authentication type is not EXTERNAL.
	 */
	private static final String EXT_USER_SQL_ALT;

	/**
	 * Opens an IN list on dName that callers close with ")"; the leading space lets it follow any
	 * of the Users statements.
	 */
	private static final String EXT_USER_SQL2 = " and dName in (";

	/**
	 * Each distinct account becomes one quoted entry of m_accounts, and that list gates all
	 * account writing in writeUserInfo.
	 */
	private static final String LOCAL_ACCOUNTS_SQL = "select distinct dDocAccount from DocumentAccounts";

	// dUserName is the key for the User Account table, Account = dAttributeName from UserSecurityAttributes
	private static final String USER_ACCOUNTS_SQL = "SELECT dUserName, dAttributeName AS Account " +
		"FROM UserSecurityAttributes WHERE dAttributeType = 'account'";

	/**
	 * Followed by m_accounts, so only accounts also present in DocumentAccounts produce user
	 * account rows.
	 */
	private static final String USER_ACCOUNTS_SQL2 = " and dAttributeName in (";

	private static final String USER_ACCOUNTS_SQL3 = " and dUserName in (";

	// CONSTANTS
	private static final String INSTANCE_MASTER = "master";
	/**
	 * Table names passed to SctTableWriter.loadTable; writeUserPlaceholders compares against
	 * FILENAME_USER_GROUPS and FILENAME_USER_ACCOUNT to pick the row writer.
	 */
	private static final String FILENAME_DOC_INFO     = "docinfo";
	private static final String FILENAME_USER_INFO = "userinfo";
	private static final String FILENAME_DOC_META = "docmetadefinition";
	private static final String FILENAME_USER_ACCOUNT = "useraccount";

	private static final String FILENAME_GROUPS = "groups";
	private static final String FILENAME_DOC_TYPES = "doctypes";
	private static final String FILENAME_ACCOUNTS = "accounts";
	private static final String FILENAME_USER_GROUPS = "usergroups";
	private static final String OPTION_LIST_DIR = "optionlists";

	/**
	 * Account token in Net User Log data that writeNetworkUserAccounts skips instead of writing as
	 * an account.
	 */
	private static final String FIELD_VAL_NONE = "#none";
	private static final String DOUBLE_QUOTE = "\"";

	//  Vectors which designate table field names based on table
	private static Vector<String> m_userGroupsFieldNames;
	/**
	 * Column names of the user group and user account rows, in the order their SQL selects them.
	 */
	private static Vector<String> m_userAccountsFieldNames;

// -- member variables --

	// data sources
	ResultSet m_result_set;    // of Sql data
	/**
	 * Replaced on every doServiceRequest; each caller reads its "Rows" result set right after its
	 * own request, before the next request overwrites it.
	 */
	DataBinder m_dataBinder;    // response to Sql query

	// strings holding data
	String m_rs_fields = "";
	String m_prop_line = "";
	String m_rs_line = "";
	String m_prop_fields = "";

	// Enumerators
	Enumeration m_docInfoProps;
	Enumeration m_docInfoRS;

	// date string used for the written rows
	String m_dateStr;

	// directories holding the Net User Log files
	private String[] m_inputDirs = null;
	Properties m_metaDataCfg = null;

	/**
	 * Quoted, comma-separated group names, e.g. 'Public','Secure', built by getLocalDataAsString
	 * and spliced into USER_GROUPS_SQL2. It is empty when the query returns no rows.
	 */
	String m_localGroupNames = null;
	/**
	 * Same quoted list format, built from DocumentAccounts; null or empty turns off every
	 * account-writing step in writeUserInfo.
	 */
	String m_accounts = null;
	/**
	 * Names of EXTERNAL-authentication users, loaded near the start of writeUserInfo.
	 * getUsersByInstance, getExternalUsersByInstance and writeExternalUserNames read it, so it
	 * must be loaded before they run.
	 */
	Vector m_extDbUsers = null;

	/**
	 * Filled with slash-less external database users by getExternalUsersByInstance. Nothing in
	 * this class clears it, so a second writeUserInfo on the same object adds to the earlier
	 * entries.
	 */
	Vector<String> m_networkUsers = new Vector<String>();
	/**
	 * Created in init; doServiceRequest sends every request that has a non-null instance prefix
	 * through it.
	 */
	ExternalCSExecutor m_externalCSExecutor = null;
	CombErrorLog m_combErrorLog = null;
	/**
	 * Set by initWorkspace; every row write dereferences it, so initWorkspace must be called
	 * before writeUserInfo.
	 */
	protected SctTableWriter m_tblWriter = null;


		static {
		//
		// GMT offset from what calendar says and compensate accordingly for other time zones
		// Java works in GMT, so use this to convert to other time zones
		//
		GregorianCalendar c = new GregorianCalendar();
		// The offset is fixed at class load from the default time zone: the raw offset, plus one
		// hour if daylight time was in effect at that moment. For example, a zone at UTC-5 during
		// summer gives -18000000 + 3600000 = -14400000 ms.
		TimeZone z = c.getTimeZone();
		// the raw GMT offset
		m_gmtOffset = z.getRawOffset();
		// if day light savings time is applicable, add an hour
		if (z.inDaylightTime(c.getTime()) && z.useDaylightTime()){
            m_gmtOffset += 3600000L;
		}
        /* SimpleDateFormat instance for local formatting */
        m_outDateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");

		//  static strings which depend on the schema consolidation setting and
		//  are first defined at run time
		m_isSchemaConsolidated = EnvUtils.isSchemaConsolidationEnabled();
		// The OCS_ prefix is chosen once at class load, so these statements follow the schema
		// consolidation setting in effect at that moment.
		USER_INFO_SQL = "select dName, dUserType from " + (m_isSchemaConsolidated?"OCS_":"") + "Users where not dUserAuthType = 'EXTERNAL'";
		EXT_USER_SQL = "select dName from " + (m_isSchemaConsolidated?"OCS_":"") + "Users where dUserAuthType = 'EXTERNAL'";
		EXT_USER_SQL_ALT = "select dName from " + (m_isSchemaConsolidated?"OCS_":"") + "Users where not dUserAuthType = 'EXTERNAL'";


		m_userGroupsFieldNames = new Vector<String>();
		m_userGroupsFieldNames.addElement("dUserName");
		m_userGroupsFieldNames.addElement("dGroupName");

		m_userAccountsFieldNames = new Vector<String>();
		m_userAccountsFieldNames.addElement("dUserName");
		m_userAccountsFieldNames.addElement("Account");

	}
/*****************************************************************************
 * Constructor
 ****************************************************************************/
	public ScsInfo(CombErrorLog errorLog)
	{
		// May be null; logError then silently drops messages.
		m_combErrorLog = errorLog;
	}    //    constructor

/*****************************************************************************
 * Initializes the service executors and keeps the date string and the
 * input directories.
 ****************************************************************************/

	public void init(String dateStr, String[] inputDirs)
		throws ScsLogException
	{
		// Prepares the shared executor that doServiceRequest uses for requests with no instance
		// prefix; it must run before any query.
		ScsServiceExecutor.init();

		// For sending service requests to external content servers
		m_externalCSExecutor = new ExternalCSExecutor();

		// Every written row is stamped with this date string, which is also passed, together with
		// the input directories, to SctNetUserLogReader.
		m_dateStr = dateStr;
		m_inputDirs = inputDirs;

	}

	// one time per crawl initialiazation
	protected void initWorkspace(SctTableWriter tblWriter)
	{
		// Must run before writeUserInfo, since every write dereferences m_tblWriter.
		m_tblWriter = tblWriter;
	}

	/**
	 * This code writes user information (groups, accounts, etc.) through the table writer.
	 *
	 * @param localUsers - The local user list.
	 * @param externalUsers - The external user list.
	 *
	 * @throws IOException, ScsLogException, DataException
	 */
	public void writeUserInfo
		(Hashtable localUsers, Hashtable externalUsers)
		throws IOException, ScsLogException, DataException
	{
		// Order matters here. m_localGroupNames and m_extDbUsers must be set before any user
		// groups are written. getExternalUsersByInstance fills m_networkUsers before the network
		// account steps read it. Failures for a single external instance are logged while the rest
		// continue, but local-side failures propagate.
		Enumeration userNames = null;

		trace("writeUserInfo", "Getting Local Group Names");

		/************* GROUPS ****************/
		// Get the group names from the local database
		m_localGroupNames = getLocalDataAsString(LOCAL_GROUPS_SQL);

		// groups table
		trace("writeUserInfo","Write the Groups table");
		// Sends the same group query a second time, now loading its rows into the groups table
		// rather than a string.
		sctDBService(LOCAL_GROUPS_SQL,FILENAME_GROUPS);

		trace("writeUserInfo", "Get External Users");
		// Must precede getUsersByInstance, which checks slashed names against this list when
		// running as a proxy.
		m_extDbUsers = getExtDbUsers();

		/**************** USER GROUPS ****************/
		trace("writeUserInfo", "Write the UserGroups table for local users");

		// passing a null instance for local (non-external) users
		userNames = localUsers.keys();
		if (userNames.hasMoreElements())
		{
			// A null instance sends the query through the local executor and leaves out the
			// local-group filter, so every privileged group of these users is written.
			writeUserGroups(userNames, null);
		}

		trace("writeUserInfo", "Write the UserGroups table for external users");

		// external users are often in different instances
		Hashtable<String, Vector<String>> activeUsersByInstance = getUsersByInstance(externalUsers);
		// Keys are "master" or a prefix ending in a slash; e.g. "/hostA/jsmith" is filed under
		// "/hostA/" as "jsmith".
		if (!activeUsersByInstance.isEmpty())
		{
			// Enumeration to sort through the external instances
			Enumeration instanceEnum = activeUsersByInstance.keys();
			while (instanceEnum.hasMoreElements())
			{
				String instanceName = (String) instanceEnum.nextElement();
				Vector userNames1 = (Vector) activeUsersByInstance.get(instanceName);

				try
				{
					// A failure for one instance is logged and the loop moves on to the next
					// instance.
					writeUserGroups(userNames1.elements(), instanceName);
				}
				catch (ScsLogException sle)
				{
					logError(sle.getMessage());
				}
				catch (Exception ex)
				{
					String errMsg = LocaleUtils.encodeMessage("csSctLogErrUserGroups", null, ex.getMessage());
					logError(LocaleResources.localizeMessage(errMsg, null));
				}
			} //while (instanceEnum.hasMoreElements())

		} //if (!activeUsersByInstance.isEmpty())

		trace("writeUserInfo", "Create the Net User Log Reader");

		SctNetUserLogReader userLogReader = new SctNetUserLogReader(m_inputDirs, m_dateStr, m_combErrorLog);

		Hashtable netUsersTbl = null;
		if (userLogReader != null)
		{
			// Read the data from the Net User Log files
			trace("writeUserInfo", "Read the Net User Log entries");
			// readEntries must run before hasData and getUserData are consulted.
			userLogReader.readEntries();

			// Get data from the Net User Log files
			if (userLogReader.hasData())
			{
				trace("writeUserInfo", "Net User Log Reader has Data");
				netUsersTbl = userLogReader.getUserData();
			}
		}

		// Remove any network users that are already among the local or external users.
		if ((netUsersTbl != null) && (!netUsersTbl.isEmpty()))
		{
			Enumeration netUserNames = netUsersTbl.keys();
			String netName;

			while (netUserNames.hasMoreElements())
			{
				netName = (String) netUserNames.nextElement();
				// Users already present in the local or external tables are dropped, so only users
				// seen solely in the Net User Log get group rows derived from their logged roles.
				if ((localUsers.get(netName) != null) || (externalUsers.get(netName) != null) )
				{
					netUsersTbl.remove(netName);
				}
			}
			if (!netUsersTbl.isEmpty())
			{
				// Write network group rows to SctUserGroup
				writeNetworkUserGroups(netUsersTbl);
			}

		}

		/**************** ACCOUNTS ****************/
		// accounts the document can be assigned to (DocumentAccounts table)

		// Get the account names from the local database
			// eg. /Administration/IT Directors
		m_accounts = getLocalDataAsString(LOCAL_ACCOUNTS_SQL);

		//    accounts table
		sctDBService(LOCAL_ACCOUNTS_SQL,FILENAME_ACCOUNTS);

		// user accounts of the local users
		sctDBService(USER_ACCOUNTS_SQL, FILENAME_USER_ACCOUNT,null);

		// Besides grouping by instance, this call appends slash-less external database users to
		// m_networkUsers, which the two network account steps below rely on.
		Hashtable extUsersByInstance = getExternalUsersByInstance(activeUsersByInstance);

		// External user account rows are written only when the server defines at least one
		// document account.
		if (m_accounts != null && !m_accounts.equals("") && !extUsersByInstance.isEmpty())
		{
			// Enumeration to sort through the external instances
			Enumeration instanceEnum = extUsersByInstance.keys();
			while (instanceEnum.hasMoreElements())
			{
				String instanceName = (String) instanceEnum.nextElement();
				Vector userNames1 = (Vector) extUsersByInstance.get(instanceName);

				try
				{
					writeUserAccounts(userNames1.elements(), instanceName);
				}
				catch (ScsLogException sle)
				{
					logError(sle.getMessage());
				}
				catch (Exception ex)
				{
					String errMsg = LocaleUtils.encodeMessage("csSctLogErrUserAccounts", null, ex.getMessage());
					logError(LocaleResources.localizeMessage(errMsg, null));
				}
			} //while (instanceEnum.hasMoreElements())

		} //if (!extUsersByInstance.isEmpty())

		// Get the network users for Spider.
		if (m_accounts != null && !m_accounts.equals("") && SctConfigInfo.getIsProxy())
		{
            // m_networkUsers serves as both the candidate list and the base copy, and the result
            // replaces the field.
            m_networkUsers = getAllNetworkUsers(m_networkUsers);
		}

		// netUsersTbl may still be null here when no log data was read; writeNetworkUserAccounts
		// then writes a "-" account for every network user.
		if (m_networkUsers != null && m_networkUsers.size() > 0 &&
			m_accounts != null && !m_accounts.equals(""))
		{
			writeNetworkUserAccounts(netUsersTbl);
		}


			/************* USER INFO **********************/

			// Write 'userinfo' for the non-external users
			sctDBService(USER_INFO_SQL, FILENAME_USER_INFO,null);
			// Write the External Db Users to 'userinfo'
			sctDBService("select dName, dUserType from "+
				(m_isSchemaConsolidated?"OCS_":"")+
				"Users where dUserAuthType = 'EXTERNAL'",
				FILENAME_USER_INFO, null);

		// On a proxy, userinfo rows for external users that are not EXTERNAL database users are
		// fetched from the master instance.
		if (SctConfigInfo.getIsProxy())
		{
			writeExternalUserNames(externalUsers);
		}
	} //writeUserInfo



	/**
	 * getLocalDataAsString
	 *
	 * Returns comma-separated list of local data
	 *
	 */
	private String getLocalDataAsString(String sqlStmt)
		throws ScsLogException
	{
		// Joins the first column of every row into a quoted list, e.g. rows Public and Secure give
		// 'Public','Secure'. No rows, or no result set, give an empty string.
		ResultSet rs;
		StringBuffer localGroupsBuf = new StringBuffer();

		// Always queries the local server, since the instance prefix is null.
		doServiceRequest("SctService", "sqlstmt", sqlStmt, null);

		rs = m_dataBinder.getResultSet("Rows");

		if (rs != null)
		{
			boolean rowsExist = rs.first();
			while (rowsExist)
			{
				if (localGroupsBuf.length() > 0)
				{
					localGroupsBuf.append(",");
				}

				localGroupsBuf.append("'");
				localGroupsBuf.append(rs.getStringValue(0));
				localGroupsBuf.append("'");

				rowsExist = rs.next();
			}
		} //if (rs != null)

		return localGroupsBuf.toString();
	}   //end of method

	/**
	 * getExtDbUsers -
	 * Returns a Vector of the users whose authentication type is EXTERNAL.
	 *
	 */
	private Vector<String> getExtDbUsers()
	{
		// Reads EXT_USER_SQL from the local server into a fresh Vector.
		Vector<String> extUsers = new Vector<String>();

		getExtDbUsers(EXT_USER_SQL, extUsers, null);
		return extUsers;
	}   //end of method

	/**
	 * Appends the first column of each row to extUsers and returns that same Vector, so callers
	 * may pass one they already hold. A failed request is logged and the Vector comes back
	 * unchanged; null names are skipped.
	 */
	private Vector<String> getExtDbUsers(String sqlstmt, Vector<String> extUsers,
		String instancePrefix)
	{
		ResultSet rs = null;
		try
		{
			doServiceRequest("SctService", "sqlstmt", sqlstmt, instancePrefix);
		}
		catch (ScsLogException sle)
		{
			logError(sle.getMessage());
			return extUsers;
		}

		// doServiceRequest always installs a new DataBinder, so after a logged external failure
		// this set may be missing and the Vector returns as it was.
		rs = m_dataBinder.getResultSet("Rows");
		if (rs == null)
		{
			return extUsers;
		}
		boolean rowsExist = rs.first();

		String username;

		// Read all the rows out of the ResultSet, and add the user names
		// to the given Vector.
		while (rowsExist)
		{
			username = rs.getStringValue(0);

			// A non-null username is needed for valid data
			if (username != null)
			{
				extUsers.addElement(username);
			}

			rowsExist = rs.next();
		} //while (rowsExist)
		return extUsers;
	}


	/**
	 * getUsersByInstance -
	 * Put the external users (names) into a hashtable based on instance.
	 *
	 */
	private Hashtable<String, Vector<String>> getUsersByInstance(Hashtable userTbl)
	{
		// Splits each name at its last slash. "/hostA/jsmith" gives instance "/hostA/" and user
		// "jsmith"; a name without a slash goes under master unchanged.
		Enumeration users = userTbl.keys();
		Hashtable<String, Vector<String>> instanceTbl = new Hashtable<String, Vector<String>>();
		String username;
		String instanceName;
		int idx;

		while (users.hasMoreElements())
		{
			username = (String) users.nextElement();
			instanceName = INSTANCE_MASTER;

			idx = username.lastIndexOf("/");
			// Is it a slave user?
			if (idx != -1)
			{
				// For Spider, if the user name does contain a forward slash,
				// skip it unless it is one of the external db users.
				if (SctConfigInfo.getIsProxy() && (!m_extDbUsers.contains(username)))
				{
					continue;
				}

				instanceName = username.substring(0, idx + 1);
				username = username.substring(idx + 1);
			}

			// Each user is appended to its instance's Vector, creating the Vector on first use.
			Vector<String> values = instanceTbl.get(instanceName);

			if (values == null)
			{
				values = new Vector<String>();
			}

			// Add the user
			values.addElement(username);

			// Add the values back to the instance table
			instanceTbl.put(instanceName, values);

		} //while (users.hasMoreElements())

		return instanceTbl;

	}   //end of method

	/**
	 * getExternalUsersByInstance -
	 * Put the external users (names) into a hashtable based on instance.
	 *
	 */
	private Hashtable getExternalUsersByInstance(Hashtable<String, Vector<String>> activeUsersTbl)
		throws IOException
	{
		// Starts from the master Vector of activeUsersTbl, the same object rather than a copy, and
		// adds every EXTERNAL database user split at its last slash. Users added under master
		// therefore also appear in activeUsersTbl. Names already in an instance's list are not
		// added twice.
		Hashtable<String, Vector<String>> allUsersTbl = new Hashtable<String, Vector<String>>();

		String username;
		String instanceName;
		int idx;

		// Add the activeUsers in the master instance directly into the
		// return table, if any exist.
		Vector<String> masterVec = activeUsersTbl.get(INSTANCE_MASTER);
		if ((masterVec != null) && (masterVec.size() > 0))
		{
			allUsersTbl.put(INSTANCE_MASTER, masterVec);
		}

		Enumeration dbUsers = m_extDbUsers.elements();

		while (dbUsers.hasMoreElements())
		{
			username = (String) dbUsers.nextElement();
			instanceName = INSTANCE_MASTER;

			// A name with no slash counts as a network user. It is always added to m_networkUsers,
			// but filed under master only on a proxy.
			idx = username.lastIndexOf("/");
			// Is it a slave user?
			if (idx != -1)
			{
				instanceName = username.substring(0, idx + 1);
				username = username.substring(idx + 1);

			}
			else
			{
				// Its a network user since there is no slash
				m_networkUsers.addElement(username);

				// Only for Spider are network users added to the master instance
				if (!SctConfigInfo.getIsProxy())
				{
					continue;
				}
			}

			Vector<String> values = allUsersTbl.get(instanceName);

			if (values == null)
			{
				values = new Vector<String>();
			}

			if (!values.contains(username))
			{
				// Add the user
				values.addElement(username);

				// Add the values back to the user instance table
				allUsersTbl.put(instanceName, values);
			}

		} //while (users.hasMoreElements())

		return allUsersTbl;
	}

	/**
	 * Off a proxy, returns the field itself. On a proxy it works on a copy of m_networkUsers. For
	 * each batch of candidates it sends EXT_USER_SQL_ALT with a quoted IN list to the master
	 * instance, collects the returned names in a new Vector, and removes each of them from the
	 * copy.
	 */
	private Vector<String> getAllNetworkUsers(Vector externalUsers)
	{
		//FIXME: 
		//This whole thing is massively inefficient. A vector doesn't allow quick search
		//of already added items. Brute force it is.
		Enumeration candidates = externalUsers.elements();
		// The copy is taken before the proxy check, so on a proxy the returned Vector is distinct
		// from m_networkUsers.
		Vector<String> networkUsers = cloneStringVector(m_networkUsers);

		if (!SctConfigInfo.getIsProxy())
		{
			return m_networkUsers;
		}

		int i;
		while(candidates.hasMoreElements())
        {
			StringBuffer sqlBuf = new StringBuffer(EXT_USER_SQL_ALT);
			sqlBuf.append(EXT_USER_SQL2);

			// Batches hold at most 25 names; e.g. 60 candidates produce three queries of 25, 25
			// and 10.
			for (i = 0; (i < 25) && candidates.hasMoreElements(); i++)
			{
				String username = (String) candidates.nextElement();

				if (i > 0) //Not the first one
				{
					sqlBuf.append(",");
				}
				sqlBuf.append("'");
				// Each name goes through createQuotableString before being wrapped in single
				// quotes.
				sqlBuf.append(StringUtils.createQuotableString(username));
				sqlBuf.append("'");
			}
			sqlBuf.append(")");

			// Query the master instance for the candidates whose authentication
			// type is not external, and remove them from the network users.
			Vector masterUsers = getExtDbUsers(sqlBuf.toString(), new Vector<String>(), INSTANCE_MASTER);
			Enumeration usersEnum = masterUsers.elements();
			while(usersEnum.hasMoreElements())
			{
				String muser = (String) usersEnum.nextElement();
				networkUsers.removeElement(muser);
			}
		}
		return networkUsers;
	}

	/**
	 * writeUserGroups - write user group data through the table writer
	 *
	 *
	 * @param userNames - The user names.
	 * @param instanceName - The instance name for a slave user,
	 *      or null for a local user.
	 */
	private void writeUserGroups(Enumeration userNames, String instanceName)
		throws IOException, ScsLogException, DataException
	{
		// For a proxy on which external Content Servers are connected,
		// write 'usergroups' placeholders.
		if (SctConfigInfo.getIsProxy() && (instanceName != null) &&
			(!instanceName.equals(INSTANCE_MASTER)))
		{
			// Users of a non-master instance on a proxy get one "-" group row each, and no query
			// is sent.
			writeUserPlaceholders(userNames, instanceName, FILENAME_USER_GROUPS);
			return;
		}

		StringBuffer users = new StringBuffer();
		int count = 0;
		final int user_block = 25;

		// With a null instance the query covers every group; for an instance it is limited to
		// m_localGroupNames.
		StringBuffer queryBuf = new StringBuffer(USER_GROUPS_SQL1);
		// For external CS users, restrict to the local groups
		if (instanceName != null)
		{
			queryBuf.append(USER_GROUPS_SQL2);
			queryBuf.append(m_localGroupNames);
			queryBuf.append(") ");
		}

		queryBuf.append(USER_GROUPS_SQL3);

		// cat all users together in a comma delim string the do one quick query
		while (userNames.hasMoreElements())
		{
			String u = (String) userNames.nextElement();
			count++;
			if (users.length() != 0)
			{
				users.append(",");
			}
			users.append("'" + StringUtils.createQuotableString(u) + "'");

			// Write 25 user names at a time
			if ((count != user_block) &&
				(userNames.hasMoreElements()))
			{
				continue;
			}

			// Reached when 25 names are gathered or the enumeration is exhausted. For example, 60
			// names send queries of 25, 25 and 10, and an empty enumeration sends none.
			sctDBService(queryBuf.toString() + users.toString() + ")", FILENAME_USER_GROUPS, instanceName);
			// Resetting both the counter and the buffer starts the next block's IN list from
			// nothing.
			count = 0;
			users.setLength(0);

		}   //end of inner loop

	}   //end of method

	/**
	 * writeNetworkUserGroups - Build rows based on Net User
	 *
	 * @param netUsersTbl - A hash table containing network user data
	 *    read from the Net User Log files.
	 */
	private void writeNetworkUserGroups(Hashtable netUsersTbl)
	{
		// The first entry of each user's String array holds comma-separated role names. Each role
		// is expanded through the shared RoleDefinition table into groups with privilege above
		// zero. One row is written per distinct group for that user.
		trace("writeNetworkUserGroups", "Function entry");

		try
		{
			String username = null;
			String[] userinfo = null;

			// get the RoleDefinition shared table
			RoleDefinitions roleDefs = (RoleDefinitions)SharedObjects.getTable("RoleDefinition");

			// Without the shared role table, no network group rows are written at all.
			if (roleDefs == null)
			{
				trace("writeNetworkUserGroups", "No RoleDefinitions");
				return;
			}

			final String COMMA = ",";

			Enumeration userEnum = netUsersTbl.keys();

			while (userEnum.hasMoreElements())
			{
				username = (String) userEnum.nextElement();

				userinfo = (String[]) netUsersTbl.get(username);

				// Group values are assumed to be in the first row of
				// the user array.
				if ((userinfo != null) && (userinfo[0] != null) &&
					(!userinfo[0].equals("")))
				{
					StringTokenizer tokenizer =
						new StringTokenizer(userinfo[0], COMMA);

					if (tokenizer.hasMoreTokens())
					{
						String role = null;
						Vector roleGroups = null;

						// Keyed by group name, so a group granted by several roles is written
						// once; e.g. roles "contributor,admin" that both grant Public yield a
						// single Public row.
						Hashtable<String, String> groupsTbl = new Hashtable<String, String>();

						while (tokenizer.hasMoreTokens())
						{
							role = tokenizer.nextToken();

							roleGroups = roleDefs.getRoleGroups(role);
							// A role missing from RoleDefinition contributes no groups, but the
							// user's other roles are still processed.
							if (roleGroups == null)
							{
								//No role may be defined but still be valid
								continue;
							}

							Enumeration roleGroupsEnum = roleGroups.elements();
							RoleGroupData groupData;
							while (roleGroupsEnum.hasMoreElements())
							{
								groupData = (RoleGroupData) roleGroupsEnum.nextElement();
								if (groupData.m_privilege > 0)
								{
									groupsTbl.put(groupData.m_groupName,
										groupData.m_groupName);
								}
							}

						} //while (tokenizer.hasMoreTokens())

						String group = null;
						StringBuffer groupLineBuf = new StringBuffer();

						Enumeration groupsEnum = groupsTbl.keys();
						while (groupsEnum.hasMoreElements())
						{
							group = (String) groupsEnum.nextElement();

							groupLineBuf.setLength(0);
							groupLineBuf.append(DOUBLE_QUOTE);
							groupLineBuf.append(username);
							groupLineBuf.append("\" \"");
							groupLineBuf.append(group);
							groupLineBuf.append(DOUBLE_QUOTE);

							trace("writeNetworkUserGroups", ("Insert SctUserGroup row for user " +
								username + " in group " + group));

							// write the user and group to the user group table
							m_tblWriter.insertUserGroupRow(m_dateStr, username, group);

						} //while (groupsEnum.hasMoreElements())

					} //if (tokenizer.hasMoreTokens())

				} //if (userinfo != null) && (userinfo[0] != null)
					// && (!userinfo[0].equals("")))

			} //while (userEnum.hasMoreElements())

		} //try
		catch (Exception ex)
		{
			// Any exception ends the whole pass and is logged; rows already inserted for earlier
			// users remain.
			String errMsg = LocaleUtils.encodeMessage("csSctLogErrNetworkUserGroups", null, ex.getMessage());
			logError(LocaleResources.localizeMessage(errMsg, null));
		}

	}   //end of method

	/**
	 * writeUserAccounts -
	 *
	 *
	 * @param userNames - Enumeration,
	 * @param instanceName - The instance name for a slave user,
	 *      or null for a local user.
	 */
	private void writeUserAccounts(Enumeration userNames, String instanceName)
		throws IOException, ScsLogException, DataException
	{
		// For a proxy on which external Content Servers are connected,
		// write 'useraccount' placeholders.
		if (SctConfigInfo.getIsProxy() && (instanceName != null) &&
			(!instanceName.equals(INSTANCE_MASTER)) &&
			(m_accounts != null && !m_accounts.equals("")))
		{
			// On a proxy with accounts defined, users of a non-master instance get "-" account
			// placeholder rows without a query.
			writeUserPlaceholders(userNames, instanceName, FILENAME_USER_ACCOUNT);
			return;
		}

		StringBuffer users = new StringBuffer();
		int count = 0;
		final int user_block = 25;

		// Unlike the group query, the account filter is always applied. An empty m_accounts would
		// leave an empty IN list, so writeUserInfo checks for that before calling.
		StringBuffer queryBuf = new StringBuffer(USER_ACCOUNTS_SQL);
		queryBuf.append(USER_ACCOUNTS_SQL2);
		queryBuf.append(m_accounts);
		queryBuf.append(") ");
		queryBuf.append(USER_ACCOUNTS_SQL3);

		// cat all users together in a comma delim string the do one quick query
		while (userNames.hasMoreElements())
		{
			String u = (String) userNames.nextElement();
			count++;
			if (users.length() != 0)
			{
				users.append(",");
			}

			users.append("'" + StringUtils.createQuotableString(u) + "'");

			// Write 25 user names at a time
			if ((count != user_block) &&
				(userNames.hasMoreElements()))
			{
				continue;
			}

			// Same batching as writeUserGroups: a query goes out every 25 names and once more for
			// the remainder.
			sctDBService(queryBuf.toString() + users.toString() + ")",
				FILENAME_USER_ACCOUNT, instanceName);
			count = 0;
			users.setLength(0);

		} //end of inner loop
	}   //end of method

	/**
	 * writeNetworkUserAccounts
	 *
	 * Writes an account row for each network user.
	 */
	private void writeNetworkUserAccounts(Hashtable netUsersTbl)
	{
		// Iterates m_networkUsers, not netUsersTbl. A user without a log entry gets one "-" row.
		// Otherwise the second array entry is split on commas, and every account except #none
		// becomes a row. An empty second entry writes nothing for that user.
		try
		{
			String user;
			StringBuffer userBuf = new StringBuffer();

			// Write an account row for each network user in the list.
			Enumeration netusers = m_networkUsers.elements();

			while (netusers.hasMoreElements())
			{
				user = (String) netusers.nextElement();

				userBuf.setLength(0);
				userBuf.append(DOUBLE_QUOTE);
				userBuf.append(user);
				userBuf.append("\" \"");

				// Save the current buffer length so any added data
				// can be truncated.
				int bufLength = userBuf.length();

				String[] userInfo = null;
				if (netUsersTbl != null)
				{
					userInfo = (String[]) netUsersTbl.get(user);
				}

				if (userInfo == null)
				{
					// The "-" account marks a network user with no Net User Log entry.
					userBuf.append("\"-\"");

					m_tblWriter.insertUserAccountRow(m_dateStr, user, "-");

					continue;
				}

				// The account values are in the second row of the
				// userInfo array.
				if ((userInfo[1] != null) && (!userInfo[1].equals("")))
				{
					StringTokenizer tokenizer =
						new StringTokenizer(userInfo[1], ",", false);
					String account;

					while (tokenizer.hasMoreTokens())
					{
						// Back up the buffer to removed added data.
						userBuf.setLength(bufLength);

						account = tokenizer.nextToken();

						if (account.equals(FIELD_VAL_NONE))
						{
							continue;
						}

						// Add the account to the buffer.
						userBuf.append(account);
						userBuf.append(DOUBLE_QUOTE);

						m_tblWriter.insertUserAccountRow(m_dateStr, user, account);

					}   //end of inner loop

				}   //if (userInfo[1] != null) && (!userInfo[1].equals(""))

			}   //while (netusers.hasMoreElements())

		} //try
		catch (Exception ex)
		{
			String errMsg = LocaleUtils.encodeMessage("csSctLogErrNetworkUserAccounts", null, ex.getMessage());
			logError(LocaleResources.localizeMessage(errMsg, null));
		}

	}   //end of method

	/**
	 * writeUserPlaceholders - write 'usergroups' or 'useraccount' placeholder rows
	 */
	private void writeUserPlaceholders(Enumeration userNames,
		String instanceName, String filename)
		throws IOException, DataException
	{
		// Each user gets one row named as the instance prefix plus the user, e.g. "/hostA/" +
		// "jsmith" gives "/hostA/jsmith", with "-" as its group or account.
		Vector<String> userGroupLines = new Vector<String>();

		StringBuffer userBuf =  new StringBuffer();
		while (userNames.hasMoreElements())
		{
			String user = (String) userNames.nextElement();

			userBuf.append(DOUBLE_QUOTE);
			userBuf.append(instanceName);
			userBuf.append(user);
			userBuf.append("\" \"-\"");

			userGroupLines.addElement(userBuf.toString());
			userBuf.setLength(0);

			// db rows
			if (filename.equals(FILENAME_USER_GROUPS))
			{
				m_tblWriter.insertUserGroupRow(m_dateStr, (instanceName + user), "-");
			}
			else if (filename.equals(FILENAME_USER_ACCOUNT))
			{
				m_tblWriter.insertUserAccountRow(m_dateStr, (instanceName + user), "-");
			}
			else
			{
				// The filename check runs per user, so an unexpected filename throws on the first
				// user before any row is written; an empty enumeration never reaches it.
				throw new DataException("Internal Error - Unexpected filename " +
					filename + " in writeUserPlaceholders.");
			}
		}
	}

	/**
	 * writeExternalUserNames
	 */
	private void writeExternalUserNames(Hashtable externalUsers)
		throws IOException
	{
		// Builds a quoted list of external users that are not in m_extDbUsers and loads their
		// userinfo rows from the master instance. An empty list sends nothing, and request or data
		// failures are logged instead of thrown.
		Enumeration extEnum = externalUsers.keys();

		String user;
		StringBuffer userBuf = new StringBuffer();
		while (extEnum.hasMoreElements())
		{
			user = (String) extEnum.nextElement();

			// Names are compared whole, so "/hostA/jsmith" matches only an identical slashed entry
			// in m_extDbUsers.
			if (!m_extDbUsers.contains(user))
			{
				if (userBuf.length() > 0)
				{
					userBuf.append(",");
				}

				userBuf.append("'");
				userBuf.append(StringUtils.createQuotableString(user));
				userBuf.append("'");
			}
		}

		if (userBuf.length() > 0)
		{
			StringBuffer sqlBuf = new StringBuffer(USER_INFO_SQL);
			sqlBuf.append(EXT_USER_SQL2);
			sqlBuf.append(userBuf.toString());
			sqlBuf.append(")");
			try
			{
				sctDBService(sqlBuf.toString(),FILENAME_USER_INFO, INSTANCE_MASTER);
			}
			catch (DataException de)
			{
				logError(de.getMessage());
			}
			catch (ScsLogException ex)
			{
				logError(ex.getMessage());
			}

		} //if (userBuf.length() > 0)
	}   //end of method

	/**
	 * Runs <sqlstmt> and loads the result rows into the <file_name> table.
	 */
	private void sctDBService(String sqlstmt, String file_name)
		throws ScsLogException, IOException, DataException
	{
		// A null prefix routes the request to the local server.
		trace("sctDBService[2]", "Reflecting to sctDBService[3]");
		sctDBService(sqlstmt, file_name, null);
	}   //end of method

	/**
	 * Runs <sqlstmt> and loads the result rows into the <file_name> table.
	 *
	 * @param instancePrefix - The prefix to use on the returned SCS
	 *      service data.
	 */
	private void sctDBService( String sqlstmt, String file_name, String instancePrefix)
		throws IOException, ScsLogException, DataException
	{
		trace("sctDBService[3]", "Write to " + file_name + " using " + sqlstmt);

		// Make the service call
		doServiceRequest("SctService", "sqlstmt", sqlstmt, instancePrefix);

		// Get the data resultset
		ResultSet rows = m_dataBinder.getResultSet("Rows");

		// Call the table writer
		trace("sctDBService[3]", "Calling SctTableWriter.loadTable( )");

		// rows is passed as returned, so loadTable receives null when the response has no Rows
		// set.
		m_tblWriter.loadTable(instancePrefix, file_name, m_dateStr, rows);

	}   //end of method

	/**
	 * doServiceRequest - creates a Properties object and calls the
	 *      other version of doServiceRequest with the given parameters.
	 */
	private void doServiceRequest(String csService, String key,
		String value, String instancePrefix)
		throws ScsLogException
	{
		// Wraps one key/value pair; every caller here passes the key sqlstmt.
		Properties props = new Properties();
		props.put(key, value);
		doServiceRequest(csService, props, instancePrefix);

	}   //end of method

	/**
	 * doServiceRequest
	 *
	 * Makes a SCS service call with the given Properties object.
	 *
	 * @param instancePrefix - The prefix to use on the returned SCS
	 *      schema data or null for files from the Master instance.
	 */
	private void doServiceRequest(String csService, Properties props,
		String instancePrefix)
		throws ScsLogException
	{
		// A fresh binder replaces the previous one before sending, so a failed external request
		// leaves an empty binder rather than rows from the previous query.
		m_dataBinder = new DataBinder();
		// Set after the caller's entries, so it overrides any IdcService key already present in
		// props.
		props.put("IdcService", csService);

		if (instancePrefix == null) //Normal
		{
			try
			{
				// Failures on the local server propagate to the caller.
				m_dataBinder = ScsServiceExecutor.sendRequestCheckStatus(props);
			}
			catch (ScsLogException ex)
			{
				throw ex;
			}
		}
		else //For Spider, this is external instances
		{
			try
			{
				//instance prefix so for example /localhost/
				m_dataBinder = m_externalCSExecutor.sendRequestCheckStatus(
					instancePrefix, props);

			}
			catch(ServiceException sx)
			{
				//if there is a network/io error, it doesn't necessarily
				//represent an error in the log
				logError(sx.getMessage());
			}
		}

	}   //end of method

	/**
	 * Creates a new Vector object, and adds the elements of the
	 * given Vector into the new Vector.
	 *
	 * @param v - The old Vector whose elements will be copied.
	 *
	 * @return - A Vector copied from v.
	 */
	private Vector<String> cloneStringVector(Vector<String> v)
	{
		// Only the Vector is new; adding or removing elements on the copy leaves v unchanged.
		Vector<String> c = new Vector<String>();

		for (int idx = 0; idx < v.size(); idx++)
		{
			c.addElement(v.elementAt(idx));
		}

		return c;

	}   //end of method

	/****************************************************************************
 	* logError - acts as a repository to the global error log and prevents
 	*          problems if the log instance hasn't been initialized (and
 	*          exception would be thrown below this point)
 	***************************************************************************/
	private void logError(String msg)
	{
		// Exceptions thrown by the log itself are swallowed, so reporting an error never
		// interrupts the run.
		if (m_combErrorLog != null)
		{
			try
			{
				m_combErrorLog.logError(msg);
			}
			catch (Exception ex)
			{
			}
		}
	}

   /*************************************************************************
	 * idcVersionInfo
	 * ----------------------------------------------------------------------
	 * @param arg JVM-specific object argument. unused
	 * @return   Object R6 style version_info object.
	 * Required to get the build release revision #
   ************************************************************************/
  	public static Object idcVersionInfo( Object arg )
  	{
    	// Ignores arg and always returns the same fixed string.
    	return "releaseInfo=dev,releaseRevision=$Rev: 151428 $";
  	}
	
	/******************************************************************************
	 * trace
	 *			- writes the message to the "pelravia" trace section,
	 * 			  and also to System.out when forced
	 * 		* Formatting conventions
	 * 				preceded by the class and method name */
	protected void trace(boolean force, String caller, String msg)
	{
		// Messages read like "pelravia.server.ScsInfo.writeUserInfo( ) - text"; getClass()
		// yields the runtime class, so a subclass shows its own name.
		String origin = this.getClass().getName() + "." + caller + "( )";
		String fullMsg = origin + " - " + msg;

		Report.trace("pelravia", fullMsg, null);

		if (force)
		{
			// When force is set, the same text is also printed to standard output.
			System.out.println(fullMsg);
		}
	}

	protected void trace(String caller, String msg)
	{
		// The two-argument form never prints to standard output.
		trace(false, caller, msg);
	}

}

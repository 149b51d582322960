/*
 * Mirrors the security attributes of externally authenticated users into the user database
 * whenever their credentials are altered. doFilter screens the event and then hands off to
 * updateUserSystemCredentials. It drops the event when logging is off, when the user data is
 * missing or expired, for the anonymous user, when the auth type is not EXTERNAL, and when an
 * already-saved flag is set in the execution context. updateUserSystemCredentials compares the new
 * attributes with the set last recorded in the static m_alreadySeen table. Only on a difference
 * does it take a directory lock and, in one transaction, delete the user's stored attributes and
 * insert the current roles and accounts. The static m_workspace is set by doFilter on each call
 * and must be set before the update runs.
 */
package pelravia.server;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserAttribInfo;
import zendatra.shared.UserData;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Every path through doFilter returns 0, so failures surface only through the log, the trace or a
 * thrown exception.
 */
public class PelraViaUserCredentialsFilter implements FilterImplementor
{

	/**
	 * Holds, per user name, the attribute table last written or confirmed as written. It is shared
	 * by all instances, and entries are only added or replaced here, so it grows with each
	 * distinct external user.
	 */
	static protected Hashtable<String, Hashtable> m_alreadySeen = new Hashtable<String, Hashtable>();
	/**
	 * User-database workspace used for the delete, the role lookups and the inserts, rather than
	 * the workspace passed to doFilter.
	 */
	static protected Workspace m_workspace;

	/**
	 * Called by Idc when some user credentials are "altered". Note that this
	 * includes the 'anonymous' user. This filter is active ONLY when
	 * SctExternalUserLogEnabled=1
	 * 
	 * NOTE: it's not passed the name of the user whose credentials have been
	 * altered
	 */
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
			throws DataException, ServiceException
	{
		trace(false, "doFilter", "alterUserCredentials Event");

		// Fetched before the preference checks, so it is refreshed on every event even when the
		// filter exits early.
		m_workspace = WorkspaceUtils.getWorkspace("user");

		/* check preferences */
		if (SctConfigInfo.isLogEnabled() == false)
			return (0);
		// Both the general log switch and SctExternalUserLogEnabled must be true; either being
		// false ends the filter without touching the database.
		if (SctConfigInfo.getConfigValBool("SctExternalUserLogEnabled") == false)
			return (0);

		/*
		 * the current user is identified within the ExecutionContext in a
		 * package called "TargetUserData"
		 */
		UserData ud = (UserData) cxt.getCachedObject("TargetUserData");
		// Without the target user data there is no name or attribute set to work from, so the
		// event is logged and dropped.
		if (ud == null)
		{
			trace(false, "doFilter", "User Data Not found.");
			Log.errorEx("!csUserDataNotFound", "PelraVia");
			return (0);
		}
		trace(false, "doFilter", "Called for user " + ud.m_name);

		/* note: we don't care anything about 'anonymous' */
		if (ud.m_name.equals("anonymous"))
		{
			trace(false, "doFilter", "Ignoring 'anonymous' user");
			return (0);
		}

		/* check the user attributes */
		if (ud.m_hasAttributesLoaded == false || ud.m_isExpired)
		{
			// Unloaded or expired attributes would record a stale or empty set, so the event is
			// logged and skipped.
			trace(false, "doFilter", "Attributes missing or expired for user "
					+ ud.m_name);
			Log.errorEx("!csSctFltUserDataNotFound", "PelraVia");
			return (0);
		}

		String userAuthType = ud.getProperty("dUserAuthType");
		trace(false, "doFilter", "For user " + ud.m_name
				+ " found dUserAuthType = " + userAuthType);
		// A missing dUserAuthType is handled like a non-external user; only EXTERNAL, in any
		// letter case, goes on.
		if (userAuthType == null
				|| userAuthType.equalsIgnoreCase("EXTERNAL") == false)
			return (0);

		/* check if we've already handled this user */
		String alreadySavedKey = "ExternalUser[" + ud.m_name
				+ "]:savedAttributes";
		// The key embeds the user name, so each user in one context gets its own flag.
		Boolean alreadySaved = (Boolean) cxt.getCachedObject(alreadySavedKey);
		if (alreadySaved != null && alreadySaved == Boolean.TRUE)
		{
			// The database was already written in this context, but the attributes are still
			// recorded in m_alreadySeen so that a later context compares against them instead of
			// rewriting.
			trace(false, "doFilter", "Found savedAttributes flag SET for user "
					+ ud.m_name);
			/* but we need to update our 'already seen' table */
			m_alreadySeen.put(ud.m_name, ud.m_attributes);
			return (0);
		}

		/*
		 * we need to do something - either write new attributes or update the
		 * privileges
		 */
		boolean savedSomething = updateUserSystemCredentials(ud, binder);
		if (savedSomething)
		{
			trace(false, "doFilter", "Adding user " + ud.m_name
					+ " to alreadySaved List");
			// Marking the context stops further events for this user in the same context from
			// repeating the comparison and write.
			cxt.setCachedObject(alreadySavedKey, Boolean.TRUE);
		}

		return (0);
	}

	/*
	 * Rewrites the user's stored security attributes when they differ from
	 * the last ones saved
	 */
	protected boolean updateUserSystemCredentials(UserData ud,
			DataBinder binder) throws DataException, ServiceException
	{
		Hashtable attributes = ud.m_attributes;

		if (attributes == null)
		{
			trace(false, "updateUserSystemCredentials",
					"Found NULL attributes for user " + ud.m_name);
			return (false);
		}

		// Defaults to false when unset; it only affects the #none account below.
		boolean useCollaboration = SharedObjects.getEnvValueAsBoolean(
				"UseCollaboration", false);
		boolean hasAddedHashNone = false;

		/* quick test for attributes identical to the last save */
		Hashtable savedAttrs = m_alreadySeen.get(ud.m_name);
		long startCompareTime = System.currentTimeMillis();
		// For example, if the saved set holds account "A" with privilege 1 and the new set has "A"
		// with privilege 3, compareAccounts fails, noChange is false and the rows are rewritten. A
		// user's first event has no saved entry, so the test returns false and a write follows.
		boolean noChange = identicalAttrsTest(attributes, savedAttrs);
		long endCompareTime = System.currentTimeMillis();
		trace(false, "updateUserSystemCredentials", "Attributes compare took "
				+ (endCompareTime - startCompareTime));
		if (noChange)
		{
			trace(false, "updateUserSystemCredentials",
					"Attributes identical to last save for user " + ud.m_name);
			return (false);
		}
		trace(false, "updateUserSystemCredentials",
				"Attributes have changed for user " + ud.m_name);

		/* get a lock so that only one instance of this update runs at a time */
		String strDir = DirectoryLocator.getAppDataDirectory() + "pelravia"
				+ File.separator + "lckdir";
		try
		{
			// The lock directory under the app data directory is created if absent; it serialises
			// the delete-and-insert across concurrent calls.
			FileUtils.checkOrCreateDirectory(strDir, 2);
		} catch (ServiceException e)
		{
			// A failure to create the directory is rethrown unchecked, with the ServiceException
			// as its cause.
			throw (RuntimeException) new RuntimeException().initCause(e);
		}

		try
		{
			// Reserved before the transaction opens; the finally block releases it on every exit,
			// including a thrown ServiceException.
			FileUtils.reserveDirectory(strDir);

			/* delete all this user's current attributes */
			long startUpdateTime = System.currentTimeMillis();
			m_workspace.beginTranEx(1);
			boolean commitTrans = true;
			try
			{
				trace(false, "updateUserSystemCredentials",
						"Deleting all attributes for user " + ud.m_name);
				binder.putLocal("dName", ud.getProperty("dName"));
				// Deleting first means the stored rows end up matching exactly what is inserted
				// below, so roles or accounts the user lost disappear.
				m_workspace.execute("DuserSecurityAttributes", binder);

				/* write out the new attributes */
				Enumeration e = attributes.elements();
				while (e.hasMoreElements())
				{
					Vector uaiList = (Vector) e.nextElement();
					/*
					 * test roles for validity - roles that don't exist in this
					 * Content Server are not written
					 */
					Properties tempProps = new Properties();
					// One property set per attribute vector; dRoleName is overwritten for each
					// role before its Qrole lookup.
					PropParameters roleTestParams = new PropParameters(
							tempProps);

					for (int i = 0; i < uaiList.size(); i++)
					{
						UserAttribInfo uai = (UserAttribInfo) uaiList
								.elementAt(i);
						// Entries with an empty name or type are skipped, the same rule
						// stripRolesAndAccounts applies when comparing.
						if (uai.m_attribName.length() > 0
								&& uai.m_attribType.length() > 0)
						{
							boolean writeAttribute = true;
							if (uai.m_attribType.equals("role"))
							{
								trace(false, "updateUserSystemCredentials",
										"Legality check for role "
												+ uai.m_attribName);
								tempProps.put("dRoleName", uai.m_attribName);
								ResultSet testRset = m_workspace
										.createResultSet("Qrole",
												roleTestParams);
								// A role with no Qrole row is left out, while the user's other
								// attributes are still written.
								if (testRset.isRowPresent() == false)
								{
									writeAttribute = false;
								}
							} else
							{
								/* with collaboration, #none gets full privileges */
								if (uai.m_attribType.equals("account")
										&& uai.m_attribName.equals("#none")
										&& useCollaboration)
								{
									// Sets the privilege to 15, all four bits on. This changes the
									// UserAttribInfo inside ud.m_attributes itself, so the value
									// is also part of the table later stored in m_alreadySeen.
									uai.m_attribPrivilege = 1 + 2 + 4 + 8;
									hasAddedHashNone = true;
								}
							}
							if (writeAttribute)
							{
								// These binder locals are overwritten for each attribute, while
								// dName set above stays the same for every insert.
								binder.putLocal("dAttributeName",
										uai.m_attribName);
								binder.putLocal("dAttributeType",
										uai.m_attribType);
								binder.putLocal("dAttributePrivilege",
										Integer.toString(uai.m_attribPrivilege));
								trace(false, "updateUserSystemCredentials",
										"Adding attribute type "
												+ uai.m_attribType + "; name = "
												+ uai.m_attribName);
								m_workspace.execute("IuserSecurityAttribute",
										binder);
							}
						}
					}
				}
			} catch (Exception e)
			{
				// Any failure in the delete or the inserts rolls back the whole transaction,
				// keeping the previous rows, and m_alreadySeen is left unchanged so the next event
				// tries again.
				commitTrans = false;
				m_workspace.rollbackTran();
				trace(false, "updateUserSystemCredentials",
						"Unexpected Exception " + e);
				String msg = LocaleUtils.encodeMessage(
						"csUnableToCaptureExternalUserCredentials", ud.m_name,
						e.getMessage());
				throw new ServiceException(msg);
			}
			if (commitTrans)
			{
				trace(false, "updateUserSystemCredentials",
						"Committing transaction");
				// m_alreadySeen is updated only after the commit, so it records only sets that
				// reached the database.
				m_workspace.commitTran();
				/* note that we've observed this collection of attributes */
				m_alreadySeen.put(ud.m_name, attributes);
				long endUpdateTime = System.currentTimeMillis();
				trace(false, "updateUserSystemCredentials",
						"Database update took "
								+ (endUpdateTime - startUpdateTime));
				return (true);
			}
		} finally
		{
			FileUtils.releaseDirectory(strDir);
		}

		trace(false, "updateUserSystemCredentials", "Transaction not committed");
		return (false);
	}

	protected boolean identicalAttrsTest(Hashtable attrs1, Hashtable attrs2)
	{
		// A null on either side counts as a difference, which forces a write.
		if (attrs1 == null || attrs2 == null)
			return (false);
		// Compares the number of entries in the outer tables, the attribute vectors, before
		// looking at individual roles and accounts.
		if (attrs1.size() != attrs2.size())
			return (false);

		/* strip the Roles and Accounts out */
		Hashtable<String, UserAttribInfo> roles1 = new Hashtable<String, UserAttribInfo>();
		Hashtable<String, UserAttribInfo> accounts1 = new Hashtable<String, UserAttribInfo>();
		Hashtable<String, UserAttribInfo> roles2 = new Hashtable<String, UserAttribInfo>();
		Hashtable<String, UserAttribInfo> accounts2 = new Hashtable<String, UserAttribInfo>();
		// Attribute types other than role and account are dropped here, so a change limited to
		// them is not detected.
		stripRolesAndAccounts(attrs1, roles1, accounts1);
		stripRolesAndAccounts(attrs2, roles2, accounts2);

		if (roles1.size() != roles2.size() || accounts1.size() != accounts2.size())
		{
			trace(false, "identicalAttrsTest",
					"Found difference in size of Roles or Accounts");
			return (false);
		}
		// Roles match by name only, so a changed role privilege alone is not a difference;
		// accounts also compare privilege.
		if (compareRoles(roles1, roles2) == false)
		{
			trace(false, "identicalAttrsTest",
					"Found difference in details of Roles");
			return (false);
		}
		if (compareAccounts(accounts1, accounts2) == false)
		{
			trace(false, "identicalAttrsTest",
					"Found difference in details of Accounts");
			return (false);
		}
		return (true);
	}

	protected void stripRolesAndAccounts(Hashtable src,
			Hashtable<String, UserAttribInfo> roles,
			Hashtable<String, UserAttribInfo> accounts)
	{
		Enumeration e = src.elements();
		while (e.hasMoreElements())
		{
			Vector uaiList = (Vector) e.nextElement();
			for (int i = 0; i < uaiList.size(); i++)
			{
				UserAttribInfo uai = (UserAttribInfo) uaiList.elementAt(i);
				if (uai.m_attribName.length() <= 0 || uai.m_attribType.length() <= 0)
					continue;
				/* Roles and Accounts only */
				if (uai.m_attribType.equals("role"))
				{
					// A repeated name keeps the last entry seen.
					roles.put(uai.m_attribName, uai);
					continue;
				}
				if (uai.m_attribType.equals("account"))
				{
					accounts.put(uai.m_attribName, uai);
				}
			}
		}
	}

	protected boolean compareRoles(Hashtable roles1, Hashtable roles2)
	{
		Enumeration e = roles1.keys();
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			trace(false, "compareRoles", "Comparing role " + key);
			Object o = roles2.get(key);
			if (o == null)
				return (false);
			// Removing each match lets the final size check catch names present only in the second
			// table; for example, {a,b} against {a,c} fails on b. This empties the caller's table,
			// which is why identicalAttrsTest passes freshly built ones.
			roles2.remove(key);
		}
		if (roles2.size() != 0)
			return (false);
		return (true);
	}

	protected boolean compareAccounts(Hashtable accounts1, Hashtable accounts2)
	{
		Enumeration e = accounts1.keys();
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			trace(false, "compareAccounts", "Comparing account " + key);
			UserAttribInfo info2 = (UserAttribInfo) accounts2.get(key);
			if (info2 == null)
				return (false);
			UserAttribInfo info1 = (UserAttribInfo) accounts1.get(key);
			// Same account name with a different privilege integer counts as a change.
			if (info1.m_attribPrivilege != info2.m_attribPrivilege)
				return (false);
			accounts2.remove(key);
		}
		if (accounts2.size() != 0)
			return (false);
		return (true);
	}

	public static Object idcVersionInfo(Object arg)
	{
		// Returns a fixed release-info string whatever the argument.
		return ("releaseInfo=dev,releaseRevision=$Rev: 145442 $");
	}

	/* tracing */
	protected void trace(boolean force, String caller, String msg)
	{
		// Prefixes the message with class and caller and sends it to the "pelravia" trace
		// section; force also prints it to standard output, though every call here passes false.
		String origin = getClass().getName() + "." + caller + "( )";
		String fullMsg = origin + " - " + msg;
		Report.trace("pelravia", fullMsg, null);
		if (force)
			System.out.println(fullMsg);
	}

	protected void trace(String caller, String msg)
	{
		// Shorthand that never forces console output.
		trace(false, caller, msg);
	}

}

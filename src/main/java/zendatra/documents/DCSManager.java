/*
 * Holds the process-wide DCS connection state in static fields and builds it in a fixed order.
 * configureDCSConnection first initializes the HTTP client, then loads and decrypts credentials
 * from the stored connection file, and only if that succeeds asks the server for the user's GUID,
 * which becomes the top-level folder GUID. The static getters expose the loaded values to the rest
 * of the integration. saveDCSConfigBinder and getDCSConfigBinder write and read that connection
 * file under the application data directory.
 */
package zendatra.documents;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.conversion.CryptoPasswordUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.documents.client.DCSHttpClient;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;

public class DCSManager
{
	/**
	 * Reset to false at the start of each attempt and set true only when the GUID lookup succeeds,
	 * so it reads false while reconfiguring.
	 */
	protected static boolean 	m_isDCSConfigured	 = false;

	/**
	 * True only while configureDCSConnection runs; cleared in its finally block even when
	 * configuration fails.
	 */
	protected static boolean 	m_isDCSConfiguring	 = false;

	protected static String 	m_DCSTopLevelGUID	 = null;

	protected static String 	m_DCSUserDName		 = null;

	/**
	 * Bytes of "user:password", built in validateAndLoadDCSConfigInfo.
	 */
	protected static byte[] 	m_DCSAuthBytesArray	 = null;

	protected static String	m_DCSRoleViewer			= "viewer",
														m_DCSRoleDownloader		= "downloader",
														m_DCSRoleContributor	= "contributor",
														m_DCSRoleManager		= "manager";

	/**
	 * Relative to the application data directory; the connection file lives at that directory plus
	 * this path plus m_DCSConnectionFileName.
	 */
	protected static String 	m_DCSConfigDir		 = "cloudfolders/config/";

	protected static String 	m_DCSConnectionFileName	= "connection.hda";

	protected static String 	m_DCSServerUrl		 = null;

	protected static String 	m_DCSUserName		 = null;

	protected static String 	m_DCSAPIVersion		 = null;

	/**
	 * Validates and initializes DCS config info and gets the top level folder GUID. If the operation
	 * fails, it reports the error and throws an exception unless called at startup.
	 * 
	 * @param isStartup
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static boolean configureDCSConnection(boolean isStartup)
			throws DataException, ServiceException
	{
		try
		{
			m_isDCSConfiguring = true;
			m_isDCSConfigured = false;
			
			DCSHttpClient.init();
			
			// A false result occurs only in startup mode, where missing or undecryptable
			// credentials mean the integration is simply unconfigured, so the server lookup is
			// skipped.
			boolean isContinue = validateAndLoadDCSConfigInfo(isStartup);
			if (isContinue)
			{
				// getTopLevelFolderGUIDFromDCS either returns true or throws, so the environment
				// flag below is published only after a successful lookup.
				m_isDCSConfigured = getTopLevelFolderGUIDFromDCS();
				SharedObjects.putEnvironmentValue("OracleDocumentsServerConfigured", "true");
				Report.trace(null, "Hybrid ECM - Oracle Documents Server Configured.", null);
			}
		}
		catch (Exception e)
		{
			String msg = LocaleUtils.appendMessage(e.getMessage(),
					LocaleUtils.encodeMessage("csDCSUnableConfigureConnect", null));
			String str = LocaleResources.localizeMessage(msg, null);

			Report.error(null, str, null);

			// At startup the error is only logged and false is returned, so server start is not
			// blocked; otherwise callers get the localized message as a ServiceException.
			if (!isStartup)
			{
				throw new ServiceException(str);
			}
		}
		finally
		{
			m_isDCSConfiguring = false;
		}

		return m_isDCSConfigured;
	}

	/**
	 * Validates server info and intializes specific DCS connection information based on the
	 * configuration file.
	 * 
	 * @param isStartup
	 * @return true if the connection information was loaded
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected static boolean validateAndLoadDCSConfigInfo(boolean isStartup)
			throws ServiceException, DataException
	{
		// Get the Oracle DCS server and user info
		m_DCSAPIVersion = SharedObjects.getEnvironmentValue("DCSServerAPIVersion");		
		if (m_DCSAPIVersion == null || m_DCSAPIVersion.isEmpty())
		{
			// Set before the credentials are checked, so the API version is updated even when
			// loading fails.
			m_DCSAPIVersion = "1.1";
		}
		
		DataBinder binder = getDCSConfigBinder();

		String url = binder.getLocal("DCSServerURL");
		String user = binder.getLocal("DCSServerUser");
		String pass = binder.getLocal("DCSServerPassword");
		String passEncoding = binder.getLocal("DCSServerPasswordEncoding");
		String sharingLevel = binder.getLocal("DCSSharingLevel");

		// All four values must be present; a stored password with no encoding counts as not
		// configured.
		if (!DCSUtils.isNullOrEmpty(url) && !DCSUtils.isNullOrEmpty(user)
				&& !DCSUtils.isNullOrEmpty(pass) && !DCSUtils.isNullOrEmpty(passEncoding))
		{
			// decrypt password
			DataBinder passBinder = new DataBinder();
			passBinder.putLocal("PasswordScope", "system");
			passBinder.putLocal("DCSServerPassword", pass);
			passBinder.putLocal("DCSServerPasswordEncoding", passEncoding);
			// Decryption works on a separate binder holding only the password, its encoding and
			// the system scope, leaving the loaded config binder untouched.
			String password = CryptoPasswordUtils.determinePassword("DCSServerPassword", passBinder,
					false);

			if (DCSUtils.isNullOrEmpty(password))
			{
				if (isStartup)
				{
					return false;
				}

				String msg = LocaleUtils.encodeMessage("csDCSInvalidServerConfig", null);
				throw new ServiceException(msg);
			}

			// User and URL are stored only after the password decrypts, so a failed attempt keeps
			// any earlier values.
			m_DCSUserName = user;
			m_DCSServerUrl = url;

			String authString = m_DCSUserName + ":" + password;

			// save the sharing level
			if (sharingLevel == null || sharingLevel.length() == 0)
			{
				sharingLevel = "never";
			}
			SharedObjects.putEnvironmentValue("OracleDocumentsSharingLevel", sharingLevel);

			// Get bytes
			m_DCSAuthBytesArray = authString.getBytes();

			return true;
		}
		else if (isStartup)
		{
			Report.trace("hybridecm.config",
					"DCS connection info not found - Oracle Documents Server is not configured",
					null);
			return false;
		}

		// Reached only outside startup when a required value is missing.
		String msg = LocaleUtils.encodeMessage("csDCSInvalidServerConfig", null);
		throw new ServiceException(msg);
	}

	/**
	 * Get top level folder GUID of the configured user on Oracle DCS
	 * 
	 * @return true if the GUID was retrieved
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected static boolean getTopLevelFolderGUIDFromDCS()
			throws ServiceException, DataException
	{
		boolean isSuccess = false;
		String msg = "csDCSUnableToRetrieveTopLevelFolderGUID";

		String userGUID = null;
		
		try
		{
			userGUID = DCSActions.getDCSUserGUIDViaRest();
			
			// The literal "self", in any case, is treated as a failed lookup just like a null or
			// empty GUID.
			if (!DCSUtils.isNullOrEmpty(userGUID) && ! userGUID.equalsIgnoreCase("self"))
			{
				m_DCSTopLevelGUID = userGUID;
				isSuccess = true;
				Report.trace("hybridecm.config", "Top Level FolderGUID from DCS: " + m_DCSTopLevelGUID, null);
			} 
			else
			{
				Report.trace("hybridecm.config", "Unable to Retrieve Top Level DCS Folder GUID.", null); 
			}
		} 
		catch (Exception e)
		{
			Report.trace("hybridecm.config", "Unable to configure DCS Connection - request failed with error: " + e.getMessage(), null);
			// The cause's message is encoded ahead of the retrieval-failure key, so both appear in
			// the thrown error.
			msg = LocaleUtils.appendMessage(LocaleUtils.encodeMessage(e.getMessage(), null), LocaleUtils.encodeMessage(msg, null));
			throw new ServiceException(msg);
		}

		// This throw sits outside the try, so a missing or rejected GUID is reported with only the
		// retrieval-failure key.
		if (!isSuccess)
		{
			msg = LocaleUtils.encodeMessage(msg, null);
			throw new ServiceException(msg);
		}

		// Always true here; failure is signalled only by exceptions.
		return isSuccess;
	}

	/**
	 * saveDCSConfigBinder - Save the configuration for the Oracle DCS integration.
	 * 
	 * @param binder
	 * @throws ServiceException
	 */
	public static void saveDCSConfigBinder(DataBinder binder) throws ServiceException
	{
		String dir = DirectoryLocator.getAppDataDirectory() + getDCSConfigDir();

		// Reserve the config directory while writing
		FileUtils.checkOrCreateDirectoryPrepareForLocks(dir, 2, true);
		FileUtils.reserveDirectory(dir);

		try
		{
			ResourceUtils.serializeDataBinder(dir, "connection.hda", binder, true,
					false);
		}
		finally
		{
			FileUtils.releaseDirectory(dir);
		}
	}

	/**
	 * getDCSConfigBinder - Get the configuration for the Oracle DCS integration.
	 * 
	 * @return DataBinder
	 * @throws ServiceException
	 */
	public static DataBinder getDCSConfigBinder() throws ServiceException
	{
		String dir = DirectoryLocator.getAppDataDirectory() + getDCSConfigDir();

		DataBinder binder = new DataBinder();

		// Loads the stored file into a fresh binder; unlike saveDCSConfigBinder, it takes no
		// directory reservation.
		ResourceUtils
				.serializeDataBinder(dir, getDCSConnectionFileName(), binder, false, false);

		return binder;
	}

	public static String getDCSFolderGUID()
	{
		return m_DCSTopLevelGUID;
	}

	public static String getDCSUserdName()
	{
		return m_DCSUserDName;
	}

	public static String getDCSUserName()
	{
		return m_DCSUserName;
	}

	public static byte[] getDCSAuthByteArray()
	{
		return m_DCSAuthBytesArray;
	}

	public static String getDCSServerURL()
	{
		return m_DCSServerUrl;
	}

	public static String getDCSApiVersion()
	{
		return m_DCSAPIVersion;
	}
	public static boolean isDCSConfigured()
	{
		return m_isDCSConfigured;
	}

	public static String getDCSConfigDir()
	{
		return m_DCSConfigDir;
	}

	public static String getDCSConnectionFileName()
	{
		return m_DCSConnectionFileName;
	}

	/**
	 * Lets callers tell an attempt still in progress from a failed one, since isDCSConfigured is
	 * false in both cases.
	 */
	public static boolean isDCSConfiguring()
	{
		return m_isDCSConfiguring;
	}

	/**
	 * Returns the release and revision info of this class.
	 * 
	 * @param context
	 * @return the version info string
	 */
	public static Object idcVersionInfo(Object context)
	{
		String releaseInfoString = "dev", revisionString = "$Rev: 138910 $";
		String infoString = "releaseInfo=" + releaseInfoString + ",releaseRevision="
				+ revisionString;
		return infoString;
	}
}

/*
 * Keeps imaging application definitions as .hda data-binder files under ipmsys/apps/ of the
 * application data directory, with an in-memory cache keyed by lower-cased name. init() must run
 * first because it sets every directory path and creates the folders. Public-facing calls turn an
 * internal ID into a name, and mid-level routines compare file timestamps with the cache to decide
 * whether to re-read. Two long-term file locks, one for application changes and one for
 * reconciliation, are reserved and released under an agent string built from the log prefix.
 */
package oracle.imaging.zendatra;

import zendatra.common.FileUtils;
import zendatra.common.FileUtilsCfgBuilder;
import zendatra.common.LoggingUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;

import java.io.File;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * This class cares about all physical storage that is used for Imaging service.
 * Applications are stored as *.hda files under the ipmsys/apps/ folder of the
 * application data directory.
 */
public class ImagingData
{
	static final String APP_LOCK_NAME = "ipmreposapp";
	static final String RECON_LOCK_NAME = "ipmrecon";
	private static String imagingDirectory = null;
	private static String applicationsDirectory = null;
	private static String applicationsLockDirectory = null;
	private static String reconLockDirectory = null;
	/**
	 * Shared cache of loaded applications, keyed by the lower-cased file name such as "app12"; a
	 * Hashtable so single get/put calls are synchronized.
	 */
	private static Map<String, ApplicationData> applications = new Hashtable<String, ApplicationData>();

	private ImagingData()
	{
	}

	static void init() throws ServiceException
	{
		IpmRepositoryUtils.traceVerbose("Imaging.init()");

		// Until this runs every directory field is null, and string concatenation would build
		// paths starting with "null".
		imagingDirectory = DirectoryLocator.getAppDataDirectory() + "ipmsys/";
		applicationsDirectory = imagingDirectory + "apps/";
		applicationsLockDirectory = imagingDirectory + "appslock/";
		reconLockDirectory = imagingDirectory + "reconlock/";
		// Only the apps folder is prepared for locks; the two lock folders are just checked or
		// created.
		FileUtils.checkOrCreateDirectoryPrepareForLocks(applicationsDirectory, 1,
				true);
		FileUtils.checkOrCreateDirectory(applicationsLockDirectory, 1);
		FileUtils.checkOrCreateDirectory(reconLockDirectory, 1);
	}

	static ApplicationData getApplicationData(String internalId) throws ServiceException
	{
		final String name = getAppDataName(internalId);
		// A missing file still yields an ApplicationData, new and empty, that is cached but not
		// written to disk.
		ApplicationData appData = loadApplicationData(name, applicationsDirectory, applications);
		appData.setInternalId(internalId);
		return appData;
	}

	static boolean doesApplicationExist(String internalId)
	{
		String name = getAppDataName(internalId);
		String lookupName = name.toLowerCase(Locale.ENGLISH);
		// Checks the disk only, not the cache, so an application known only from an unsaved load
		// reports false.
		File file = FileUtilsCfgBuilder.getCfgFile(applicationsDirectory + lookupName + ".hda", null, false);

		return file.exists();
	}

	static void saveApplicationData(ApplicationData appData) throws ServiceException
	{
		writeApplicationFile(appData, applicationsDirectory, applications);
	}

	static void deleteApplicationData(String internalId, DataBinder binder, boolean isInTransaction)
	{
		final String name = getAppDataName(internalId);
		deleteApplicationData(name, applicationsDirectory, applications, binder, isInTransaction);
	}
	
	// ----------------------- mid-level functions ----------------------------------
	static ApplicationData loadApplicationData(String name, String dir,
			Map<String, ApplicationData> datastore) throws ServiceException
	{
		String lookupName = name.toLowerCase(Locale.ENGLISH);
		ApplicationData appData = datastore.get(lookupName);
		File file = FileUtilsCfgBuilder.getCfgFile(dir + lookupName + ".hda", null, false);
		boolean doesFileExist = file.exists();
		// The cached entry is replaced when the file has vanished, so stale data is not served
		// after a delete by another process.
		if (!doesFileExist || appData == null)
		{
			appData = new ApplicationData(name);
			datastore.put(lookupName, appData);
		}

		if (doesFileExist)
		{
			long ts = file.lastModified();

			// if we have changes to file compared to last load
			if (ts != appData.getLastLoadedTs())
			{
				IpmRepositoryUtils.traceVerbose("loading \"" + name + "\" from " + dir);

				DataBinder data = readApplicationFile(dir, name);
				appData.setDataBinder(data);
				appData.setLastLoadedTs(ts);
			}
		}
		return appData;
	}

	private static void deleteApplicationData(String name, String dir,
			Map<String, ApplicationData> datastore, DataBinder binder,
			boolean isInTransaction)
	{
		IpmRepositoryUtils.traceVerbose("deleting application data " + name);

		String lookupName = name.toLowerCase(Locale.ENGLISH);
		// The cache entry is dropped at once even when the file removal is deferred.
		datastore.remove(lookupName);

		String filepath = dir + lookupName + ".hda";
		if (isInTransaction)
		{
			// Inside a transaction the path is handed to the binder through addTempFile instead of
			// being deleted here.
			binder.addTempFile(filepath);
		}
		else
		{
			FileUtils.deleteFile(filepath);
		}
	}

	// ----------------------- low-level functions ----------------------------------
	private static DataBinder readApplicationFile(String dir, String name) throws ServiceException
	{
		DataBinder data = new DataBinder();
		// The read call passes false where writeApplicationFile passes true.
		ResourceUtils.serializeDataBinder(dir, name.toLowerCase() + ".hda", data, false, false);
		return data;
	}

	private static void writeApplicationFile(ApplicationData appData, String dir, Map<String, ApplicationData> datastore)
			throws ServiceException
	{
		String lookupName = appData.getName().toLowerCase();
		boolean result = ResourceUtils.serializeDataBinder(dir, lookupName + ".hda", appData.getDataBinder(),
				true, false);
		if (result)
		{
			String filepath = dir + lookupName + ".hda";
			File file = FileUtilsCfgBuilder.getCfgFile(filepath, null, false);
			// Recording the written file's timestamp stops the next loadApplicationData from
			// re-reading what was just saved.
			appData.setLastLoadedTs(file.lastModified());
			datastore.put(lookupName, appData);
		}
	}

	// ------------------- helper functions ------------------------------------------
	static void loadApplicationData() throws ServiceException
	{
		String[] files = FileUtils.getMatchingFileNames(applicationsDirectory, "*.hda");
		for (int i = 0; i < files.length; i++)
		{
			String fileName = files[i];
			// Strips the four characters of ".hda", so "app12.hda" becomes "app12".
			String name = fileName.substring(0, fileName.length() - 4);
			loadApplicationData(name, applicationsDirectory, applications);
		}
	}

	private static String getAppDataName(String internalId)
	{
		// Internal ID "12" maps to "app12", stored as apps/app12.hda.
		return "app" + internalId;
	}

	// --------------------------------------------------------------------------------
	static boolean getAppLock() throws ServiceException
	{
		// Waits up to 20000 for the application lock, whereas the reconciliation lock passes zero.
		long timeToWait = 20000;
		return FileUtils.reserveLongTermLock(applicationsLockDirectory, APP_LOCK_NAME,
				getLockAgent(), timeToWait, false);
	}

	static boolean getReconLock() throws ServiceException
	{
		long timeToWait = 0;
		return FileUtils.reserveLongTermLock(reconLockDirectory, RECON_LOCK_NAME,
				getLockAgent(), timeToWait, false);
	}

	static String getLockAgent()
	{
		String prefix = LoggingUtils.getLogFileMsgPrefix();
		String agent = "ipm-app";
		if (prefix != null)
		{
			// With no prefix the agent is just "ipm-app"; reserve and release must compute the
			// same string to match.
			agent += prefix;
		}
		return agent;
	}

	static void releaseAppLock()
	{
		FileUtils.releaseLongTermLock(applicationsLockDirectory, APP_LOCK_NAME, getLockAgent());
	}

	static void releaseReconLock()
	{
		FileUtils.releaseLongTermLock(reconLockDirectory, RECON_LOCK_NAME, getLockAgent());
	}

	/**
	 * Provides the release information of this source file.
	 *
	 * @return String with release info and revision
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 120175 $"; //NOTRANS
	} // END: idcVersionInfo

} // END: ImagingData

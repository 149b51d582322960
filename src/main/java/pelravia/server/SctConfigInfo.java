/*
 * Loads the tracker's configuration once into static state and serves it to the rest of the
 * component through static getters. init() builds the config, bin, data and log directories under
 * the application data directory. It reads sct.cfg into the config properties and trackerinfo.cfg
 * into the scheduler properties, lets environment values of the same name override sct.cfg
 * entries, and then caches derived settings such as the reread time, web root, proxy prefix and
 * URL limits. The setters merge allowed keys into the in-memory Properties while holding a lock on
 * that object, then rewrite the whole file. init() must run before the getters return meaningful
 * values.
 */
package pelravia.server;

import pelravia.common.ScsLogException;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.server.DirectoryLocator;
import zendatra.server.utils.ComponentLocationUtils;
import zendatra.shared.DocumentPathBuilder;
import zendatra.shared.SharedObjects;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The SctConfigInfo reads and holds the configuration information needed by
 * most of the internal classes in the PelraVia component. The state is
 * loaded from sct.cfg and trackerinfo.cfg in the component's config directory.
 */
public class SctConfigInfo {

	/**
	 * Property key name of the instance label
	 */
	public static final String PROP_CS_INSTANCE_LABEL = "InstanceMenuLabel";

	/**
	 * Property key name of the instance name
	 */
	public static final String PROP_CS_INSTANCE_NAME = "IDC_Name";


	/**
	 * Appended to the relative web root in isManagedScsURI, so with a web root of "/cs/" any URI
	 * beginning "/cs/idcplg/webdav/" counts as managed.
	 */
	protected static String WEBDAV_SUBDIR = "idcplg/webdav/";

	
	/**
	 * Holds sct.cfg after environment overrides. It is created in init and is also the lock object
	 * for setSnapshotState and setLogEnabled, so those setters need init to have run first.
	 */
	private static Properties m_trackerConfigProps = null;
	/**
	 * Keys copied from the config properties into getTrackerConfigInfo's result; keys absent from
	 * sct.cfg are left out rather than given defaults.
	 */
	private static final String[] m_trackerConfigPropList = {
		"SctLogEnabled",
		"SctSnapshotEnable",
		"SctSnapshotLastAccessEnable",
		"SctSnapshotLastAccessField",
		"SctSnapshotLastAccessAutoload",
		"SctSnapshotShortCountEnable",
		"SctSnapshotShortCountField",
		"SctSnapshotShortCountInterval",
		"SctSnapshotLongCountEnable",
		"SctSnapshotLongCountField",
		"SctSnapshotLongCountInterval"
	};
	/**
	 * The only keys setSnapshotState will change; any other key in the caller's Properties is
	 * ignored.
	 */
	private static final String[] m_trackerSnapshotPropList = {
		"SctSnapshotEnable",
		"SctSnapshotLastAccessEnable",
		"SctSnapshotLastAccessField",
		"SctSnapshotLastAccessAutoload",
		"SctSnapshotShortCountEnable",
		"SctSnapshotShortCountField",
		"SctSnapshotShortCountInterval",
		"SctSnapshotLongCountEnable",
		"SctSnapshotLongCountField",
		"SctSnapshotLongCountInterval"
	};

	// contains properties maintained by the scheduler class
	private static Properties m_trackerSchedulerProps = null;
	/**
	 * The only keys copied out by getTrackerConfigInfo and accepted by setTrackerSchedulerInfo.
	 */
	private static final String[] m_trackerSchedulerPropList = {
		"CTrackerScheduleEnabled",
		"CTrackerDaysToRun",
		"CTrackerTimeToRun"
	};

	/**
	 * Instance label, or the instance name when no label is set; stays null when neither is set.
	 */
	private static String m_CSInstance = null;
	private static String m_enterpriseCgiWebUrl = null;
	/**
	 * Kept so that the setters rewrite the same files that init read.
	 */
	private static String m_trackerInfoPath = null;
	private static String m_trackerConfigPath = null;
	/**
	 * Set only when the relative web root is longer than one character, so a root of "/" leaves it
	 * null and both URI checks then return false.
	 */
	private static String m_httpRelWebRoot = null;
	private static String m_csAdminUriStem = null;
	private static String m_cgiWebUrl = null;
	protected static boolean m_webHomeIsMiredex = false;
	protected static boolean m_isInAppServer = false;
	/**
	 * init always overwrites this; the initializer matches the fallback used there.
	 */
	protected static String  m_defaultWebDocName = "portal.htm";
	private static boolean m_isProxy = false;
	/**
	 * RelativeWebRoot without its leading slash, e.g. "/cs/" gives "cs/"; set only on proxied
	 * servers.
	 */
	private static String m_proxyUserPrefix = null;
	/**
	 * Changed at runtime by setLogEnabled, while m_logEnabledAtStartup keeps the value init read.
	 */
	private static boolean m_logEnabled = false;
	private static  boolean m_docHistoryEnabled = true;
	private static boolean m_webdavAccessEnabled = true;
	private static boolean m_logEnabledAtStartup = false;


	private static int m_maxUrlLength;
	private static int m_maxProxyNameLength;
	private static String m_webBeaconIds;
	private static String m_postReductionExec;
	/**
	 * Derived in init from SctMaxRereadTime in seconds; the default of 3600 seconds gives 3600000.
	 */
	protected static int m_maxRereadTime = 0; // milliseconds

	/**
	 * Each of these four ends with "/", so callers append file names directly.
	 */
	private static String m_sctConfigDir;
	private static String m_sctBinDir;
	private static String m_sctDataDir;
	private static String m_sctLogDir;
	/**
	 * Component directory with a trailing slash; stays null if the lookup in init fails, and
	 * addZendatraDirRelativeDirPaths then skips SctComponentDir.
	 */
	private static String m_compDir;
	
	// Set from the SctDebug config property
	private static boolean m_serverDebug = false;
	
	/**
	 * m_propsInitComplete is set as soon as both files are loaded, so getConfigVal works for the
	 * rest of init. m_initComplete is set only at the end, so a throwing init runs again from the
	 * start on the next call.
	 */
	private static boolean m_initComplete = false;
	private static boolean m_propsInitComplete = false;

	public static void init() throws ServiceException {
		trace(false, "init", "Function entry ...");
		// Because the flag is set only after every step succeeds, an earlier exception leaves it
		// false and a later call retries the whole load.
		if (m_initComplete) {
			return;
		}

		m_isInAppServer = SharedObjects.getEnvValueAsBoolean("IsHostedInAppServer", false);

		String idcDir = SharedObjects.getEnvironmentValue("ZendatraDir");
		trace(false, "init", "Instance root directory is " + idcDir);

		String idcDataDir = DirectoryLocator.getAppDataDirectory();
		trace(false, "init", "Found idcDataDir = " + idcDataDir);

		// The pieces are joined without a separator, so these paths are well formed only when
		// idcDataDir already ends with one.
		m_sctConfigDir = idcDataDir + "pelravia" + "/config/";
		m_sctBinDir = idcDataDir + "pelravia" + "/bin/";
		m_sctDataDir = idcDataDir + "pelravia" + "/data/";
		m_sctLogDir = idcDataDir + "pelravia" + "/log/";

		try {
			// A failure is only traced, leaving m_compDir null.
			m_compDir = FileUtils.getDirectory(ComponentLocationUtils
			    .computeAbsoluteComponentLocation("PelraVia")) + "/";  
		} catch (DataException e) {
			trace(false, "init", "Unexpected Exception " + e 
					+ " while locating m_compDir");
		}

		// We always read these files at startup to initialize in-proc config state;
		// <app data dir>/pelravia/config/sct.cfg (this file contains config props)
		m_trackerConfigPath = m_sctConfigDir + "sct.cfg";
		try {
			trace(false, "init", "Loading sct.cfg" +
					" from " + m_trackerConfigPath);
			InputStream isSctCfg = new FileInputStream(m_trackerConfigPath);
			m_trackerConfigProps = new Properties();
			try {
				m_trackerConfigProps.load(isSctCfg);
			} finally {
				isSctCfg.close();
			}
			// Adds default directory entries for keys missing from the file; it must run after the
			// directory fields above are set, or those defaults are skipped.
			addZendatraDirRelativeDirPaths(PelraViaLoginFilter.m_sctDirList, 
					m_trackerConfigProps);	
			dumpProps(false, "Tracker Config (sct.cfg)", m_trackerConfigProps);
		} catch (IOException ioe) {
			trace(false, "init", "Unexpected IOException " + ioe 
					+ " while loading sct.cfg");
			String errMsg = LocaleUtils.encodeMessage("csSctLogErrCantLoadProps", null, m_trackerConfigPath, ioe.toString());
			throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
		}

		// Environment values override the entries read from sct.cfg
		trace(false, "init", "Checking SharedObjects for sct.cfg overrides ..." );
		// Only keys already present, including the defaults just added, are checked, so an
		// environment value for a key absent from sct.cfg is not copied in here.
		Enumeration keys = m_trackerConfigProps.propertyNames();
		while (keys.hasMoreElements()) {
			String k = (String) keys.nextElement();
			String val = SharedObjects.getEnvironmentValue(k);
			// if there is a local override, override the properties file
			if (val != null) {
				m_trackerConfigProps.put(k, val); 
			} 
		}
		dumpProps(false, "Tracker Config (sct.cfg) after possible override", m_trackerConfigProps);
		

		// <app data dir>/pelravia/config/trackerinfo.cfg
		m_trackerInfoPath = m_sctConfigDir + "trackerinfo.cfg";
		try {
			trace(false, "init", "Loading trackerinfo.cfg" +
					" from " + m_trackerInfoPath);
			// A missing or unreadable trackerinfo.cfg makes init throw, the same as sct.cfg.
			InputStream isTrackerInfo = new FileInputStream(m_trackerInfoPath);
			m_trackerSchedulerProps = new Properties();
			try {
				m_trackerSchedulerProps.load(isTrackerInfo);
			} finally {
				isTrackerInfo.close();
			}
			dumpProps(false, "Tracker Into (trackerinfo.cfg)", m_trackerSchedulerProps);
		} catch (IOException ioe) {
			trace(false, "init", "Unexpected IOException " + ioe 
					+ " while loading trackerinfo.cfg");
			String errMsg = LocaleUtils.encodeMessage("csSctLogErrCantLoadProps", null, m_trackerInfoPath, ioe.toString());
			throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
		}

		// Must be set before the lookups below, because getConfigVal returns null until then,
		// which would make every boolean false.
		m_propsInitComplete = true;
		trace(false, "init", "Start the specials ..." );
		
		// Read into two fields: the first can later change through setLogEnabled, and the second
		// keeps the startup value reported by getTrackerConfigInfo.
		m_logEnabled = getConfigValBool("SctLogEnabled");
		m_logEnabledAtStartup = getConfigValBool("SctLogEnabled");
		trace(false, "init", "Got m_logEnabledAtStartup = " + m_logEnabledAtStartup);
		m_docHistoryEnabled = getConfigValBool("SctDocHistoryFilterEnabled");
		trace(false, "init", "Got m_docHistoryEnabled = " + m_docHistoryEnabled);
		m_webdavAccessEnabled = getConfigValBool("SctWebdavAccessFilterEnabled");
		trace(false, "init", "Got m_docHistoryEnabled = " + m_webdavAccessEnabled);
		
		// configured in seconds, kept in milliseconds
		m_maxRereadTime = 1000*getAppIntProperty("SctMaxRereadTime", 3600);	
		trace(false, "init", "Got m_maxRereadTime = " + m_maxRereadTime);		

		String idcRelWebRoot = DocumentPathBuilder.getRelativeWebRoot();
		// The length check rejects a bare "/".
		if (idcRelWebRoot != null && idcRelWebRoot.length() > 1) {
			trace(false, "init", "Got RelativeWebRoot = " + idcRelWebRoot);		
			m_httpRelWebRoot = idcRelWebRoot;
		}
		
		m_cgiWebUrl = DirectoryLocator.getCgiWebUrl(false);	
		trace(false, "init", "Got CgiWebUrl = " + m_cgiWebUrl);

		String relAdminRoot = DirectoryLocator.getRelativeAdminRoot();
		m_csAdminUriStem = (DirectoryLocator.getExternalProxiedCgiWebUrl(false, relAdminRoot));
		m_enterpriseCgiWebUrl = (DirectoryLocator.getEnterpriseCgiWebUrl(false));

		//determine if this is a proxied environment, get the user id prefix (the RelativeWebRoot minus the initial slash)
		m_isProxy = SharedObjects.getEnvValueAsBoolean("IsProxiedServer", false);
		// With "/cs/" the prefix becomes "cs/"; it stays null when not proxied or when the root
		// lacks a leading slash.
		if (m_isProxy && m_httpRelWebRoot != null && m_httpRelWebRoot.startsWith("/")) {
			m_proxyUserPrefix = m_httpRelWebRoot.substring(1);
		}

		// An unset or empty environment value falls back to "portal.htm".
		m_defaultWebDocName = SharedObjects.getEnvironmentValue("SctDefaultWebDoc");
		if (m_defaultWebDocName == null || m_defaultWebDocName.equals("")) {
			m_defaultWebDocName = "portal.htm";
		}
		
		m_webHomeIsMiredex = SharedObjects.getEnvValueAsBoolean("SctWebHomeIsMiredex", false);
		
		// These limits come from the environment, not from sct.cfg; the defaults are 3000 and 50.
		m_maxUrlLength = SharedObjects.getEnvironmentInt("SctUrlMaxLength", 3000); 
		
		m_maxProxyNameLength = SharedObjects.getEnvironmentInt("SctProxyNameMaxLength", 50); 

		m_webBeaconIds = getEnvCheckMissing("SctWebBeaconIDList");
		
		m_postReductionExec = getEnvCheckMissing("SctPostReductionExec");
		trace(false, "init", "Checking full path for PostReductionExe " + m_postReductionExec);		
		// An empty value is left as "". When FileUtils.getDirectory finds no directory part, the
		// name is placed in the bin directory, so "reduce.sh" becomes m_sctBinDir + "reduce.sh". A
		// value with a directory part is kept as given.
		if (m_postReductionExec.length() > 0) {
			String preDir = FileUtils.getDirectory(m_postReductionExec);
			if (preDir == null || preDir.trim().length() == 0) {
				m_postReductionExec = m_sctBinDir + m_postReductionExec;
			}
		}
		
		// Read from sct.cfg after environment overrides, so an environment SctDebug wins only when
		// sct.cfg also lists the key.
		m_serverDebug = getConfigValBool("SctDebug");
		
		m_CSInstance = SharedObjects.getEnvironmentValue(PROP_CS_INSTANCE_LABEL);
		trace(false, "init", "Got Instance Label " + m_CSInstance);
		if (m_CSInstance == null) {
			m_CSInstance = SharedObjects.getEnvironmentValue(PROP_CS_INSTANCE_NAME);
			trace(false, "init", "Failover to Instance Name " + m_CSInstance);
		}
		
		m_initComplete = true;
		trace(false, "init", "Done." );
	}

	/**
	 * For each listed key missing from props, puts a default built from the directory fields set
	 * in init. Keys already present are kept, null entries and unrecognized names are skipped, and
	 * a default is added only when its source field is non-null. SctDebugLogFilePath receives a
	 * file path; the other keys receive directories.
	 */
	public static void addZendatraDirRelativeDirPaths(String[] dirList, Properties props) {
		for (int i = 0; i < dirList.length; i++) {
			if (dirList[i] != null) {
				if (props.get(dirList[i]) == null) {
					if (dirList[i].equals("SctFilterPluginLogDir") && m_sctDataDir != null) {
						props.put("SctFilterPluginLogDir", m_sctDataDir);
					}
					else if (dirList[i].equals("SctDebugLogFilePath") && m_sctLogDir != null) {
						props.put("SctDebugLogFilePath", m_sctLogDir + "SCT_DEBUG_TRACE.log");
					}
					else if (dirList[i].equals("SctLogDir") && m_sctDataDir != null) {
						props.put("SctLogDir", m_sctDataDir);
					}
					else if (dirList[i].equals("SctComponentDir") && m_compDir != null) {
						props.put("SctComponentDir", m_compDir);
					}
					else if (dirList[i].equals("SctReductionLogDir") && m_sctLogDir != null) {
						props.put("SctReductionLogDir", m_sctLogDir);
					}
				}
			}
		}
	}
	
	/**
	 * Never returns null: an unset value becomes "", and any other value is trimmed.
	 */
	protected static String getEnvCheckMissing(String key) {
		String val = SharedObjects.getEnvironmentValue(key);
		if (val == null) {
			val = "";
		}
		return val.trim();
	}

	/**
	 * Returns null both before the files are loaded and for a missing key, so callers cannot tell
	 * these cases apart.
	 */
	public static String getConfigVal(String propKey) {
		if (m_propsInitComplete) {
			return m_trackerConfigProps.getProperty(propKey);
		} else {
			return null;
		}
	}
	
	public static String getConfigValString(String propKey) {
		return getConfigVal(propKey);
	}

	/**
	 * Returns -1 when the key is missing; a non-numeric value propagates NumberFormatException
	 * from Integer.parseInt.
	 */
	public static int getConfigValInt(String propKey) {
		String sVal = getConfigVal(propKey);
		if (sVal != null) {
			return Integer.parseInt(sVal);
		}
		return -1;
	}

	public static int getConfigValInt(String propKey, int defVal) {
		String sVal = getConfigVal(propKey);
		if (sVal != null) {
			return Integer.parseInt(sVal);
		}
		return defVal;
	}

	/**
	 * A missing value, or one convertToBool cannot read, gives false.
	 */
	public static boolean getConfigValBool(String propKey) {
		return StringUtils.convertToBool(getConfigVal(propKey), false);
	}
	
	public static String getComponentLogPath() {
		return m_sctLogDir;
	}

	public static int getMaxRereadTime() {
		return m_maxRereadTime;
	}
	
	public static int getMaxUrlLength() {
		return m_maxUrlLength;
	}

	public static int getMaxProxyNameLength() {
		return m_maxProxyNameLength;
	}

	public static String getWebBeaconIds() {
		return m_webBeaconIds;
	}

	public static String getPostReductionExecPath() {
		return m_postReductionExec;
	}

	public static boolean getIsProxy()
	{
		return m_isProxy;
	}

	public static String getProxyUserPrefix()
	{
		return m_proxyUserPrefix;
	}

	public static boolean getWebHomeIsMiredex() {
		return m_webHomeIsMiredex;
	}

	public static String getDefaultWebDocName() {
		return m_defaultWebDocName;
	}

	public static String getHttpRelWebRoot() {
		return m_httpRelWebRoot;
	}
	
	public static boolean isLogEnabled() {
		return m_logEnabled;
	}

	public static boolean isDocHistoryEnabled() {
		return m_docHistoryEnabled;
	}

	public static boolean isInAppServer() {
		return m_isInAppServer;
	}
	
	public static boolean isWebdavAccessEnabled() {
		return m_webdavAccessEnabled;
	}
	
	// GENERAL PUBLIC FUNCTIONS ----------------------------------

	/**
	 * Returns the current tracker config state as a java.util.Properties
	 * object. The object returned combines the scheduler properties, the
	 * config properties and the component version text.
	 * 
	 * @return trackerConfigInfo
	 * @throws ScsLogException 
	 * @throws ServiceException 
	 */
	public static Properties getTrackerConfigInfo(ExecutionContext cxt) throws ScsLogException, ServiceException {
		trace(false, "getTrackerConfigInfo", "Function entry ...");
		// Scheduler keys are added first, then config keys; the puts below then replace
		// SctLogEnabled with the live in-memory flag instead of the file value.
		Properties allProps = new Properties();
		String value = null;
		
		for (int i = 0; i < m_trackerSchedulerPropList.length; i++) {
			value = m_trackerSchedulerProps.getProperty(m_trackerSchedulerPropList[i]);
			if (value != null) {
				allProps.put(m_trackerSchedulerPropList[i], value);
			}
		}
		
		for (int i = 0; i < m_trackerConfigPropList.length; i++) {
			value = m_trackerConfigProps.getProperty(m_trackerConfigPropList[i]);
			if (value != null) {
				allProps.put(m_trackerConfigPropList[i], value);
			}
		}
		
		allProps.put("SctLogEnabled", (m_logEnabled) ?  "true" : "false");
		allProps.put("SctTrackerLogEnabledAtStartup", (m_logEnabledAtStartup) ? "true" : "false");
		// After init this is never null, because getEnvCheckMissing maps an unset value to "".
		allProps.put("SctWebBeaconIDList", (m_webBeaconIds) );
		
		String versionKey = LocaleUtils.encodeMessage("csSctAboutVersion", null, "11.1.1.3.0", "20100420");	
		// Localized with the caller's context, so the version text follows that context's locale.
		String version = LocaleResources.localizeMessage(versionKey,cxt);	
		allProps.put("SctTrackerVersion", version);

		return allProps;
	}

	/**
	 * Returns the in-memory representation of the tracker scheduler 
	 * configuration state.
	 * 
	 * @return
	 */
	public static Properties getTrackerSchedulerInfo() {
		trace(false, "getTrackerSchedulerInfo", "Function entry ...");
		Properties props = null;
		try { 
			// Returns the shared Properties object itself, so callers see later updates and share
			// its lock. The result is null if init throws.
			init();
			synchronized (m_trackerSchedulerProps) {
				props = m_trackerSchedulerProps;
			}
		} catch (ServiceException e) {
		}
		return props;
	}

	/**
	 * Sets the in-memory representation of the tracker scheduler state as well
	 * as writing that state to the physical file (trackerinfo.cfg).
	 * 
	 * @param props
	 * @throws ServiceException 
	 */	
	public static void setTrackerSchedulerInfo(Properties props) throws ServiceException {
		trace(false, "setTrackerSchedulerInfo", "Function entry ...");

		// Needs init to have run, because the lock object is created there.
		synchronized (m_trackerSchedulerProps) {
			String key, value;
			for (int idx = 0; idx < m_trackerSchedulerPropList.length; idx++) {
				key = m_trackerSchedulerPropList[idx];
				value = props.getProperty(key);
				// Only listed keys with non-null values are merged, so an omitted key keeps its
				// previous value.
				if (value != null) {
					m_trackerSchedulerProps.put(key, value);
				}
			}
			// Now write the updated version to the file
			try {
				String modString = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
				String msg = LocaleUtils.encodeMessage("csSctLogSchedLastModified", null, modString);
				OutputStream out = new FileOutputStream(m_trackerInfoPath);
				// Rewrites the whole trackerinfo.cfg from memory, with a localized last-modified
				// comment.
				try {
					m_trackerSchedulerProps.store(out, LocaleResources.localizeMessage(msg, null));
				} finally {
					out.close();
				}
			} catch (IOException ioe) {
				String errMsg = LocaleUtils.encodeMessage("csSctLogErrCantSaveProps", null, m_trackerInfoPath, ioe.toString());
				throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
			}
		}

		// Called after the lock is released; passes the shared object itself to
		// Scheduler.setConfigInfo.
		Scheduler.setConfigInfo(m_trackerSchedulerProps);
	}

	public static String setSnapshotState(Properties props) throws ServiceException {
		trace(false, "setSnapshotState", "Function entry ...");
		dumpProps(false, "Inbound Snapshot Settings", props);
		// init runs first so that the config properties and their lock exist before validation and
		// update.
		init();
		trace(false, "setSnapshotState", "Going in got props size = " + props.size());
		String msg = SctTableWriter.checkSnapshotFields(props);
		trace(false, "setSnapshotState", "Coming out got props size = " + props.size());
		
		// A non-empty message from SctTableWriter.checkSnapshotFields rejects the update: it is
		// returned, and neither memory nor the file changes.
		if (msg != null && msg.length() > 0 ) {
			return msg;
		}

		synchronized (m_trackerConfigProps) {
			String key, value;
			trace(false, "setSnapshotState", "Begin Config update");
			for (int i = 0; i < m_trackerSnapshotPropList.length; i++) {
				key = m_trackerSnapshotPropList[i];
				value = props.getProperty(key);
				if (value != null) {
					m_trackerConfigProps.put(key, value);
				}
			}
			// Now write the Snapshot state to the sct.cfg file
			trace(false, "setSnapshotState", "Write the Snapshot state to sct.cfg");
			try {
				String modString = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
				String versionMsg = LocaleUtils.encodeMessage("csSctLogConfigLastModified", null, modString);
				OutputStream out = new FileOutputStream(m_trackerConfigPath);
				// Writes every config property, not only the snapshot keys, so overrides taken
				// from the environment in init are stored to sct.cfg as well.
				try {
					m_trackerConfigProps.store(out, versionMsg);
				} finally {
					out.close();
				}
			} catch (IOException ioe) {
				String errMsg = LocaleUtils.encodeMessage("csSctLogErrCantSaveProps", null, m_trackerConfigPath, ioe.toString());
				throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
			}
		}
		trace(false, "setSnapshotState", "Update completed");
		// At this point msg is null or empty, which callers can treat as success.
		return msg;
	}

	public static void setLogEnabled(boolean logEnabled) throws ServiceException {
		trace(false, "setLogEnabled", "Function entry ...");
		synchronized (m_trackerConfigProps) {
			trace(false, "setLogEnabled", "Begin Config update");
			// The in-memory flag changes before the write, so if the file cannot be saved the new
			// value stays in memory while the exception propagates.
			m_logEnabled = logEnabled;
			m_trackerConfigProps.setProperty("SctLogEnabled", (logEnabled) ? "true" : "false");

			// Now write the updated version of the "config" file
			trace(false, "setSnapshotState", "Write the Snapshot state to sct.cfg");
			try {
				OutputStream out = new FileOutputStream(m_trackerConfigPath);
				try {
					m_trackerConfigProps.store(out, null);
				} finally {
					out.close();
				}
			} catch (IOException ioe) {
				String errMsg = LocaleUtils.encodeMessage("csSctLogErrCantSaveProps", null, m_trackerConfigPath, ioe.toString());
				throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
			}
		}
		trace(false, "setLogEnabled", "Update completed");
	}
	
	public static void setLogEnabled(String logEnabled) throws ServiceException {

		// A null or unreadable string enables logging, because the convertToBool default here is
		// true.
		setLogEnabled(StringUtils.convertToBool(logEnabled, true));
	}
	
	/**
	 * With web root "/cs/", "/cs/groups/public/documents/x.pdf" is managed because "/groups/"
	 * comes before "/documents/". "/cs/idcplg/webdav/a" is managed through the webdav prefix. Any
	 * path outside the root is not managed.
	 */
	public static boolean isManagedScsURI(String uriString) {
		if (m_httpRelWebRoot == null) {
			return false;
		}
		
		// Slashes are normalized only for the segment search; both prefix checks use the raw
		// uriString.
		String uriSlashes = FileUtils.fileSlashes(uriString);
		
		if (uriString.startsWith(m_httpRelWebRoot)) {
			int idx1 = uriSlashes.indexOf("/groups/");
			int idx2 = uriSlashes.indexOf("/documents/");
			if (idx1 != -1 && idx2 != -1 && idx2 > idx1) {
				return true;
			}
		}
		if (uriString.startsWith(m_httpRelWebRoot + WEBDAV_SUBDIR)) {
			return true;
		}

		return false;
	}

	public static boolean isScsServerUriStem(String path) {
		
		// A null path or an unset web root gives false rather than an exception.
		return (m_httpRelWebRoot != null && path != null && path.startsWith(m_httpRelWebRoot));		

	}

	public static boolean isDebugOn() {
		return m_serverDebug;
	}

	//-------------------- Private/Protected ----------------------------

	/**
	 *  Attempts to access the specified property as an integer 
	 *  (using Integer.parse)
	 * @param propname
	 * @param defaultVal
	 * @return
	 * @throws ServiceException
	 */
	private static int getAppIntProperty(String propname, int defaultVal) throws ServiceException {
		// Unlike getConfigValInt, a blank value counts as missing, and a non-numeric value raises
		// a localized ServiceException that names the key and the value.
		String propStr = getConfigVal(propname);
		int propIntVal = 0;
		if (propStr != null && propStr.trim().length() > 0) {
			try {
				propIntVal = Integer.parseInt(propStr);
			}
			catch (NumberFormatException e1) {
				String errMsg = LocaleUtils.encodeMessage("csSctErrIllegalConfigValue", null, propname, propStr);
				throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
			}
		} else {
			propIntVal = defaultVal;
		}
		return propIntVal;
	}

	/**
	 * Returns build specific version information.
	 * @param arg unused
	 * @return String Version release information in a standard format
	 */
	public static Object idcVersionInfo(Object arg) {

		// Returns the same fixed string on every call and ignores its argument.
		return "releaseInfo=dev,releaseRevision=$Rev: 95410 $";

	}
	
	/**
	 * Every message goes to the "pelravia" trace section; force also prints it to standard
	 * output.
	 */
	protected static void trace(boolean force, String caller, String msg) {
		String origin = "SctConfigInfo." + caller + "( )";
		String fullMsg = origin + " - " + msg;

		Report.trace("pelravia", fullMsg, null);

		if (force) {
			System.out.println(fullMsg);
		}
	}
	
	/**
	 * doIt is passed on as force to trace, so it controls only the extra console output.
	 */
	protected static void dumpProps(boolean doIt, String propsName, Properties props) {
		
		trace(doIt, "dumpProps", "Dump Properties " + propsName);
		int propCount = 0;
		Enumeration keys = props.propertyNames();
		while (keys.hasMoreElements()) {
			String k = (String) keys.nextElement();
			String val = props.getProperty(k);
			trace(doIt, "dumpProps", "    Property " + k + " has value " + val);
			propCount++;
		}
		trace(doIt, "dumpProps", "End Dump - Found " + propCount + " properties");	
	}

}

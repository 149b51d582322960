/*
 * Runs a server filter that installs, upgrades and removes the component's database and content
 * setup, picking its work from the "filterParameter" string the caller caches in the execution
 * context. The extraAfterServicesLoadInit phase calls doInstall, which compares the install number
 * stored in the Config table with STR_CURRENT_VERSION. Only when they differ does it add metadata
 * fields and option lists, copy the native plugin and check in fragment libraries and form files,
 * and it records the new number last. Checksum helpers decide whether a file already matches the
 * latest checked-in revision, so unchanged files are not checked in again. Search alerts and zone
 * fields are set up on every start.
 */
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.NativeOsUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.PageMerger;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.Service;
import zendatra.server.archive.ArchiveUtils;
import zendatra.server.utils.CompInstallUtils;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.FilterImplementor;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jalvivex.SSClassHelper;
import jalvivex.SSCommon;
import jalvivex.SSServiceHandler;

/**
 * Keeps no instance state: every value passes through method arguments, the server's shared tables
 * and environment, and the cached objects of the execution context.
 */
public class JalviVexInstallerFilter implements FilterImplementor
{
	/**
	 * Install number written to the ComponentUpdate config row once an install finishes. Any
	 * stored value that is not exactly this string, including a missing row, makes doInstall run
	 * the upgrade again.
	 */
	public static final String STR_CURRENT_VERSION = "555";

	protected static final String COMPONENT_NAME = "JalviVex";

	protected static final String WEBSITES_FOLDER = "Websites";

	/**
	 * Base names of the fragment libraries checked in on every upgrade. Each name X is read from
	 * the fragments folder as X.zip (primary file) and X.xml (alternate file).
	 */
	protected static final String[] STANDARD_FRAG_FILES = {
		"SS_Fragments_Dynamic",
		"SS_Fragments_Examples",
		"SS_Fragments_Plain",
		"SS_Fragments_CSP_Examples",		
		"SS_Fragments_IDOC",
		"SS_Fragments_JalviVexManager",	
	};
	/**
	 * Full file names, with extension, deleted from the fragments folder by
	 * removeInvalidFragmentLibraries before the libraries are checked in.
	 */
	protected static final String[] INVALID_FRAG_FILES = {
		"SS_CascadeMenu.xml",
		"SS_Extended_Navigation.xml",
		"SS_Fragments_WCM.xml",	
	};

	public static final String WCM_WEB_ASSET_DOC_TYPE = "WCMWebAsset";
	public static final String APPLICATION_DOC_TYPE = "Application";
	public static final String WCM_WEB_ASSET_DOC_FUNCTION = "WCMWebAsset";

	public static final String WOT_CUSTOM_ELEMENT_FORM = "Custom Element Form";
	public static final String WOT_VALIDATION_SCRIPT = "Validation Script";
	public static final String WOT_PLACEHOLDER_DEFINITION = "Placeholder Definition";
	public static final String WOT_REGION_DEFINITION = "Region Definition";
	public static final String WOT_ELEMENT_DEFINITION = "Element Definition";
	public static final String WOT_REGION_TEMPLATE = "Region Template";
	public static final String WOT_CUSTOM_CONFIGURATION_SCRIPT = "Custom Configuration Script";

	/**
	 * The order matters: addToOptionList places each missing entry right after its predecessor in
	 * this array. It never sorts the list.
	 */
	protected static final String[] WEBSITE_OBJECT_TYPES = {
		"Data File",
		"Native Document",
		"Fragment",
		"Image",
		"Script",
		"Stylesheet",
		"Project",
		WOT_CUSTOM_ELEMENT_FORM,
		WOT_CUSTOM_CONFIGURATION_SCRIPT,
		WOT_VALIDATION_SCRIPT,
		"Manager Settings",
		"Page Template",
		"Subtemplate",
		WOT_REGION_TEMPLATE,
		WOT_PLACEHOLDER_DEFINITION,
		WOT_REGION_DEFINITION,
		WOT_ELEMENT_DEFINITION,
		"Conversions Definition",
		"Other",
	};

	/**
	 * Always returns 0, so the filter never stops the chain, whichever phase it handles and
	 * whatever the outcome.
	 */
	@Override
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		// Only run on a 7.x or later server
		boolean is7x_OK = false;
		// Only the part before the first dot is parsed. "11.1.1" gives 11 and passes; "6.5" gives
		// 6 and returns. A string with no dot, or a part that does not parse (which yields 0),
		// also returns without doing anything.
		String verStr = SystemUtils.getProductVersionInfo();

		if ((verStr != null) && (verStr.length() > 0)) 
		{
			int pos = verStr.indexOf('.');
			if (pos > 0) 
			{
				verStr = verStr.substring(0, pos);
				if ((verStr != null) && (verStr.length() > 0)) 
				{
					int ver = NumberUtils.parseInteger(verStr, 0);
					if (ver >= 7) 
					{
						is7x_OK = true;
					}
				}
			}
		}
		if (!is7x_OK) {
			return 0;
		}

		Object o = null;
		// The phase name must be a String cached under "filterParameter". A missing value or one
		// of another type skips every branch.
		o = cxt.getCachedObject("filterParameter");
		if ((o == null) || !(o instanceof String)) 
		{
			return 0;
		}
		String filterParameter = (String)o;

		IdcExtendedLoader iel = null;

		// During startup the context is the loader itself, which also supplies a workspace when
		// none was passed. From a service, a fresh loader is built through the class factory
		// instead.
		if (cxt instanceof IdcExtendedLoader)
		{
			iel = (IdcExtendedLoader)cxt;
			if (ws == null)
			{
				ws = iel.getLoaderWorkspace();
			}
		}
		else if (cxt instanceof Service)
		{
			Service service = (Service)cxt;

			iel = (IdcExtendedLoader)ComponentClassFactory.createClassInstance(
				"IdcExtendedLoader", "zendatra.server.IdcExtendedLoader",
				"!csCustomInitializerConstructionError");
		}

		if (filterParameter.equals("extraAfterConfigInit")
			|| filterParameter.equals("extraBeforeCacheLoadInit"))
		{
			// nothing to do at these stages
		}
		else if (filterParameter.equals("initSubjects"))
		{
			publishWeblayoutFiles(iel);
		}
		else if (filterParameter.equals("extraAfterServicesLoadInit"))
		{
			// isRunningCurrentComponentCode is called only for its side effects here; its result
			// is ignored.
			SSCommon.isRunningCurrentComponentCode();
			doInstall(iel, ws, binder, cxt);
		}
		else if (filterParameter.equals("JalviVexComponentUninstallFilter"))
		{
			// Deleting the stored install number means a later install reads 0. That is at or
			// below every threshold in doInstall, so every upgrade step runs again.
			if (null != ws)
			{
				String query = "DELETE FROM Config WHERE (dSection = 'ComponentUpdate') "
					+ "AND (dName = 'JalviVex') AND (dVersion = '7.0')";
				ws.executeSQL(query);
			}
		}
		else if (filterParameter.equals("JalviVexCheckinFragmentLibraries"))
		{
			// This is reached through PluginFilters when CheckinFragmentLibraries caches the list
			// under SSFragmentLibrariesList. A value that is not a List is ignored.
			o = cxt.getCachedObject("SSFragmentLibrariesList");
			if (o instanceof List) {
				String comDir = getComponentDirectory();
				List fragLists = (List)o;
				checkinFragmentLibraries(fragLists, ws, comDir);
			}
		}
		return 0;
	}

	/**
	 * A null stored value parses to 0, so a fresh server reports 0 through installNumberP. Callers
	 * that only need the flag can pass null or an empty array.
	 */
	public static boolean isInstallNumberUpToDate(IdcExtendedLoader iel,
		int [] installNumberP) throws DataException
	{
		boolean isUpToDate = false;

		String versionStr = iel.getDBConfigValue("ComponentUpdate", COMPONENT_NAME, "7.0");
		
		if ((versionStr != null) && versionStr.equals(STR_CURRENT_VERSION)) {
			isUpToDate = true;
		}
		
		if ((installNumberP != null) && (installNumberP.length != 0)) 
		{
			installNumberP[0] = NumberUtils.parseInteger(versionStr, 0);
		}

		return isUpToDate;
	}

	/**
	 * Install work waits while the server still has its initial post-install configuration
	 * pending. doInstall and publishWeblayoutFiles both check this.
	 */
	public static boolean isServerReadyForInstall()
	{
		boolean ready = true;
		if (SharedObjects.getEnvValueAsBoolean("DoInitialPostInstallConfiguration", false) == true) 
		{
			ready = false;
		}

		return ready;
	}

	/**
	 * Any exception thrown by a step is caught at the end, which skips the setDBConfigValue call.
	 * The install number then stays old and the whole upgrade is tried again on the next start.
	 */
	protected int doInstall(IdcExtendedLoader iel, Workspace ws, DataBinder binder,
		ExecutionContext cxt)
	{
		try
		{
			if (!isServerReadyForInstall())
			{
				SystemUtils.trace("jalvivex-install", "Skipping install due to DoInitialPostInstallConfiguration.");
				return 0;
			}
			if (ws == null)
			{
				SystemUtils.trace("jalvivex-install", "Skipping install due to missing database connection.");
				return 0;
			}
			// A one-element array serves as an out parameter for the stored install number.
			int[] installNumberP = { 0 };
			boolean isUpToDate = isInstallNumberUpToDate(iel, installNumberP);

			if (!isUpToDate)
			{
				int installNumber = installNumberP[0];
				String comDir = getComponentDirectory();
				DataResultSet drset = null;
				// Each row describes one metadata field in the column layout MetaFieldUtils
				// expects. Only fields the server lacks are created, so fields already present
				// keep their existing definitions.
				drset = SharedObjects.getTable("JalviVex.DocMetaColumns");
				if (drset != null)
				{
					drset.first();
					while(drset.isRowPresent())
					{
						Properties props = drset.getCurrentRowProps();
						String name = props.getProperty("dName");
						if ((name != null) && (name.length() != 0))
						{
							boolean isFound = CompInstallUtils.hasDocMetaDef(name);
							
							if (!isFound)
							{
								try
								{
									props.put("dComponentName", "JalviVex");
									// A failure on one field is logged and the loop moves on to
									// the next row.
									MetaFieldUtils.updateMetaDataFromProps(ws, null, props, name, true);
									
									if (name.equalsIgnoreCase("xWebsiteObjectType"))
									{
										addToOptionList(ws, "WebsiteObjectTypeList", WEBSITE_OBJECT_TYPES);
									}
									else if (name.equalsIgnoreCase("xWebsites")
											&& CompInstallUtils.hasDocMetaDef("xWebsiteID"))
									{
										// carry the old website IDs over to the new field
										doWebsiteIDUpgrade(ws);
									}
								}
								catch(ServiceException e)
								{
									SystemUtils.error(e, "Install Error: Unable add " + name + " metadata field.");
								}
							}
						}
						drset.next();
					}
				}

				// Each step runs when the stored number is at or below its threshold. A fresh
				// install (0) runs all three; a server already at 200 runs only the option-list
				// merge.
				if (installNumber <= 34)
				{
					setupBackupRestoreCollection(ws);
				}

				if (installNumber <= 138)
				{
					localizeMetadataFieldCaptions(ws);
				}

				if (installNumber <= 358)
				{
					// The list key is read from the live field definition, which covers a field
					// set up under a different list name.
					String optListKey = getDocMetaDefOptionListKey("xWebsiteObjectType");
					if ((optListKey != null) && (optListKey.length() > 0))
					{
						addToOptionList(ws, optListKey, WEBSITE_OBJECT_TYPES);
					}
				}
				
				// The plugin is copied before the content check-ins, and setupInitialNodeId comes
				// last before the install number is saved.
				SetupFilterPlugin(comDir);
				
				legacyPublishWeblayoutFiles(ws);
				
				// Obsolete library files are deleted before the check-in step.
				removeInvalidFragmentLibraries(cxt);
				CheckinFragmentLibraries(ws, binder, cxt, comDir);
				
				checkinExtensibleForms(ws, comDir, "elementforms/", "ssElementFormsContentType",
					WOT_CUSTOM_ELEMENT_FORM);
				checkinExtensibleForms(ws, comDir, "validationscripts/", "ssValidationScriptsContentType",
					WOT_VALIDATION_SCRIPT);
				checkinExtensibleForms(ws, comDir, "siteobjects/regiontemplates/", "ssSiteObjectsContentType",
					WOT_REGION_TEMPLATE);
				checkinExtensibleForms(ws, comDir, "siteobjects/placeholderdefinitions/", "ssSiteObjectsContentType",
					WOT_PLACEHOLDER_DEFINITION);
				checkinExtensibleForms(ws, comDir, "customconfigscripts/", "ssCustomConfigurationScriptContentType",
					WOT_CUSTOM_CONFIGURATION_SCRIPT);
				
				// The counter row is created or overwritten only during an upgrade, never on a
				// plain restart.
				setupInitialNodeId(ws);

				// record that this install number has been applied
				iel.setDBConfigValue("ComponentUpdate", COMPONENT_NAME, "7.0", STR_CURRENT_VERSION);
			}
			
			// These two run on every start, even when the install number is current.
			setConfigurationAlerts(ws, cxt);
			setupZoneSearchFields(ws, cxt);

		}
		catch (Exception ex)
		{
			SystemUtils.error(ex, "Unable to execute JalviVex install filter.");
		}
		return 0;
	}

	/**
	 * Copies each positive xWebsiteID value into the new xWebsites column in one statement.
	 * Failures are only logged, so the install carries on.
	 */
	protected void doWebsiteIDUpgrade(Workspace ws)
	{
		String query = "UPDATE DocMeta SET xWebsites=xWebsiteID WHERE xWebsiteID > 0";
		try
		{
			ws.executeSQL(query);
		}
		catch (Exception e)
		{
			SystemUtils.error(e, "Unable to upgrade Websites metadata field.");
		}
	}

	/**
	 * Takes the directory that holds the component's definition file and normalises its slashes,
	 * so callers can append sub-folder names straight onto the result.
	 */
	public static String getComponentDirectory()
		throws ServiceException, DataException
	{
		String comDir = FileUtils.getDirectory(CompInstallUtils.
			computeAbsoluteComponentLocation(COMPONENT_NAME)) + "/";
		return FileUtils.directorySlashes(comDir);
	}

	/*
	 * Copies the platform specific URL map plugin into the shared os lib
	 * directory, unless the server already provides it.
	 */
	private void SetupFilterPlugin(String componentDirectory)
	{
		// When the server already ships the plugin, nothing is copied.
		if (pluginInCore())
		{
			return;
		}
		
		// Example on linux: support/linux/SSUrlMapPlugin.so is copied to the shared directory's
		// os/linux/lib/SSUrlMapPlugin.so.
		String supportDir = FileUtils.directorySlashes(componentDirectory) + SSCommon.SUPPORT_ROOT_FOLDER;
		String pluginFile = "SSUrlMapPlugin";
		String platform = determinePlatform();
		String absolutePluginFile = supportDir + platform + "/" + pluginFile;
		String intendedPluginFileName = null;
		String targetPluginsDir = null;
		boolean makeExecutable = false;
		String noExtPluginFileName = pluginFile;
		String extName = "dll";
		// Windows keeps the .dll name and skips chmod. HP-UX uses .sl. The other Unix platforms
		// use .so.
		if (platform.equalsIgnoreCase("linux") || platform.equalsIgnoreCase("solaris") || platform.equalsIgnoreCase("aix"))
		{
			makeExecutable = true;
			extName = "so";
		}
		else if (platform.equalsIgnoreCase("hpux"))
		{
			makeExecutable = true;
			extName = "sl";
		}

		intendedPluginFileName = noExtPluginFileName + "." + extName;
		absolutePluginFile = absolutePluginFile + "." + extName;
		String sharePath = DirectoryLocator.getSharedDirectory();
		targetPluginsDir = sharePath + "os/" + platform + "/lib/";

		File srcFile = new File(absolutePluginFile);
		File destFile = new File(targetPluginsDir + intendedPluginFileName);
		try {
			FileUtils.copyFile(srcFile, destFile, true );
			if(makeExecutable)
			{
				// The mode is octal, owner rwx and others r-x, so the web server can load the
				// library.
				NativeOsUtils utils = new NativeOsUtils();
				// rwxr-xr-x
				utils.chmod(targetPluginsDir + intendedPluginFileName, 0755);
			}
		} catch (ServiceException e) {
			SystemUtils.error(e,
				"Site Studio Install Problem: Unable to setup the Web Filter Plugin. It is likely "
					+ "that the file is currently locked by the Web Server. Please see the installation "
					+ "guide for further details.");
		}
	}

	/*
	 * Uses reflection to ask the server whether it is at least 7.2 and
	 * already ships the SSUrlMapPlugin feature at level 2.1.0.
	 */
	protected boolean pluginInCore()
	{
		// A failed reflection lookup, a missing method or any caught exception leaves this false,
		// so the plugin is still copied.
		boolean inCore = false;
		SSClassHelper helper = new SSClassHelper();
		String version;
		final String MINVERSION = "7.2";
		Object[] args;
		Class[] argTypes;
		Object obj;
		try {
			helper.init("zendatra.common.VersionInfo");
			if (helper.hasMethod("getProductVersionInfo", null, null))
			{
				obj = helper.invokeRaw("getProductVersionInfo", null, null);
				if ((obj != null) && (obj instanceof String))
				{
					version = (String)obj;
					helper.init("zendatra.common.SystemUtils");
					// The same two-String signature serves isOlderVersion and then checkLevel;
					// only the argument values change between the calls.
					argTypes = new Class[2];
					args = new Object[2];
					argTypes[0] = Class.forName("java.lang.String");
					argTypes[1] = Class.forName("java.lang.String");
					args[0] = version;
					args[1] = new String(MINVERSION);
					if (helper.hasMethod("isOlderVersion", argTypes, args))
					{
						obj = helper.invokeRaw("isOlderVersion", argTypes, args);
						if ((obj != null) && (obj instanceof Boolean) &&
								(!((Boolean) obj).booleanValue()))
						{
							// Reached only when isOlderVersion returned false, meaning the server
							// version is not older than MINVERSION.
							helper.init("zendatra.shared.Features");
							args[0] = new String("SSUrlMapPlugin");
							args[1] = new String("2.1.0");
							if (helper.hasMethod("checkLevel", argTypes, args))
							{
								obj = helper.invokeRaw("checkLevel", argTypes, args);
								if ((obj != null) && (obj instanceof Boolean))
								{
									inCore = ((Boolean) obj).booleanValue();
								}
							}
						}
					}
				}
			}
		} catch (ClassNotFoundException | InvocationTargetException e) {
		} catch (ServiceException e) {
		}

		return inCore;
	}

	public String determinePlatform()
	{
		// The OsPlatform setting is returned as configured, without any mapping.
		String platform = null;
		
		platform = SharedObjects.getEnvironmentValue("OsPlatform");
		if (platform == null)
		{
			// fall back to the JVM's operating system name
			String fallbackVal = System.getProperty("os.name");
			if (fallbackVal != null)
			{
				if (fallbackVal.equalsIgnoreCase("SunOS") || fallbackVal.equalsIgnoreCase("Solaris"))
				{
					platform = "solaris";
				}
				else if (fallbackVal.equalsIgnoreCase("HP-UX"))
				{
					platform = "hpux";
				}
				else if (fallbackVal.equalsIgnoreCase("Linux"))
				{
					platform = "linux";
				}
				else if (fallbackVal.equalsIgnoreCase("AIX"))
				{
					platform = "aix";
				}
			}
			// Any OS name not matched above, such as a Windows name, falls back to "win32".
			if (platform == null)
			{
				platform = "win32";
			}
		}
		return platform;
	}

	private void CheckinFragmentLibraries(Workspace ws, DataBinder binder,
		ExecutionContext cxt, String comDir)
	{
		// The standard libraries, plus the ASP library when ASP support is on,
		// are handed to the JalviVexCheckinFragmentLibraries filter.
		List fileList = StringUtils.convertToList(STANDARD_FRAG_FILES);
		if (SSCommon.isASPSupportEnabled())
		{
			fileList.add("SS_Fragments_ASP");
		}
		// doFilter picks up this list when it receives the JalviVexCheckinFragmentLibraries
		// parameter and passes it to checkinFragmentLibraries. Exceptions from the filter chain
		// are dumped and never stop the install.
		cxt.setCachedObject("SSFragmentLibrariesList", fileList);
		try
		{
			PluginFilters.filter("JalviVexCheckinFragmentLibraries", ws, binder, cxt);
		}
		catch (Exception e)
		{
			SystemUtils.dumpException(null, e);
		}
	}

	/**
	 * For each library name, unpacks the zip's assets and then checks the pair in unless the
	 * latest revision already matches both files. A null list, workspace or directory does
	 * nothing.
	 */
	private void checkinFragmentLibraries(List fileList, Workspace ws, String comDir)
	{
		if ((fileList == null) || (ws == null) ||
				(comDir == null))
		{
			return;
		}

		String explicitDocType = SharedObjects.getEnvironmentValue("ssContentType");
		String docType = getValidDocType(explicitDocType);
		String fragmentsPath = SSCommon.FRAGMENTS_ROOT_FOLDER;

		String contentDir = FileUtils.directorySlashes(comDir) + fragmentsPath;
		Iterator fileIterator = fileList.iterator();
		while ((fileIterator != null) && fileIterator.hasNext())
		{
			String fileName = (String)fileIterator.next();
			boolean isIdentical = false;
			// Despite its name, this variable holds the path of the zip file that is unpacked.
			String unzipDir = contentDir + fileName + ".zip";
			SSServiceHandler.unzipFragmentAssets(unzipDir);
			
			String lclDocType = docType;
			DataResultSet drset = null;
			drset = getLatestDocInfo(ws, fileName);
			if (drset != null)
			{
				// keep the doc type of the existing revision if it is still valid
				String latestDocType = ResultSetUtils.getValue(drset, "dDocType");
				// The existing revision's type is kept only while that type still exists on the
				// server. Otherwise the resolved default from getValidDocType is used.
				if (hasDocType(latestDocType))
				{
					lclDocType = latestDocType;
				}
				// Only libraries that already have a revision can be identical; a new name is
				// always checked in.
				isIdentical = latestFragmentLibraryIsIdentical(ws, fileName, drset, contentDir);
			}
			if (!isIdentical)
			{
				// Each check-in gets its own binder, so values from one library never carry over
				// to the next.
				DataBinder db = new DataBinder();
				String now = LocaleUtils.formatODBC(new Date());
				db.addTempFile(contentDir);
				db.putLocal("Action", "update");
				db.putLocal("dDocName", fileName);
				db.putLocal("dDocTitle", fileName);
				db.putLocal("primaryFile", contentDir + fileName + ".zip");
				db.putLocal("alternateFile", contentDir + fileName + ".xml");
				db.putLocal("xWebsiteObjectType", "Fragment");
				db.putLocal("dDocAuthor", "sysadmin");
				db.putLocal("dUser", "sysadmin");
				db.putLocal("dDocType", lclDocType);
				db.putLocal("dSecurityGroup", "Public");
				db.putLocal("dInDate", now);
				db.putLocal("doFileCopy", "true");
				db.putLocal("dDocFunction", "WCMWebAsset");
				db.putLocal("dodSkipCatFolderRequirement", "1");
				db.putLocal("IdcService", "CHECKIN_ARCHIVE");
				
				// Runs after the standard fields are set, so a custom key can override any of
				// them, for example dSecurityGroup.
				addCustomCheckinValues(db);

				try
				{
					CompInstallUtils.executeService(ws, db.getLocal("IdcService"), db);
				}
				catch (Exception e) {
					SystemUtils.error(e,
						"Install Error: Unable to check in " + fileName + ".xml");
				}
			}
		}
	}

	/*
	 * Adds the "key=idocscript" pairs configured in SSCustomCheckinValues
	 * to the binder, evaluating each value as Idoc Script.
	 */
	private void addCustomCheckinValues(DataBinder db)
	{
		// Example setting "xComments=<$dDocName$>^xRegion=east" yields two tokens. Each value is
		// evaluated as script before it is stored under its key.
		final char separator = '^';
		String info = SharedObjects.getEnvironmentValue("SSCustomCheckinValues");
		Vector<String> valueList = StringUtils.parseArrayEx(info, separator, separator, true);
		for (int index = 0; index < valueList.size(); index++) {
			String token = valueList.elementAt(index);
			int equalsIndex = -1;
			// Tokens without '=' are skipped. Only the first '=' splits, so "a=b=c" gives key "a"
			// and value "b=c".
			if ((token == null) || (equalsIndex = token.indexOf('=')) == -1) {
				continue;
			}
			String key = token.substring(0, equalsIndex);
			String value = token.substring(equalsIndex + 1);
			// Evaluation sees the binder's current locals, so scripts can read dDocName and the
			// other fields already set.
			value = evaluateIdocScript(value, db);
			if ((key != null) && (key.length() != 0)) {
				db.putLocal(key, value);
			}
		}
	}

	/**
	 * Returns the empty string when evaluation fails. The merger's temporary resources are
	 * released on both paths.
	 */
	private String evaluateIdocScript(String idocScript, DataBinder db)
	{
		PageMerger pageMerger = null;
		String retVal = "";
		try {
			pageMerger = new PageMerger(db, null);
			retVal = pageMerger.evaluateScript(idocScript);
		} catch (Exception e) {
			SystemUtils.dumpException(null, e);
		} finally {
			if (pageMerger != null) {
				try {
					pageMerger.releaseAllTemporary();
				} catch (Exception e) {
					SystemUtils.dumpException(null, e);
				}
			}
		}
		return retVal;
	}

	/**
	 * A failure to resolve the directory or delete a file is dumped and does not stop the install.
	 */
	protected void removeInvalidFragmentLibraries(ExecutionContext cxt)
	{
		try {
			String comDir = getComponentDirectory();
			String sfxFoldPath = SSCommon.FRAGMENTS_ROOT_FOLDER;
			String contentDir = comDir + sfxFoldPath;

			for (int index = 0; index < INVALID_FRAG_FILES.length; ++index) {
				String fileName = INVALID_FRAG_FILES[index];
				FileUtils.deleteFile(contentDir + fileName);
			}
		} catch (Exception e) {
			SystemUtils.dumpException(null, e);
		}
	}

	/**
	 * Returns the option-list key from the row that findRow matches on column 0 (the field name),
	 * or null when the table is empty or the field is unknown.
	 */
	public static String getDocMetaDefOptionListKey(String fName)
	{
		DataResultSet drset = SharedObjects.getTable("DocMetaDefinition");
		if (drset.isEmpty()) {
			return null;
		}
		// findRow moves the current row to the match, which is why getValue then reads that
		// field's row.
		Vector vec = drset.findRow(0, fName);
		if (vec != null)
		{
			return ResultSetUtils.getValue(drset, "dOptionListKey");
		}
		return null;
	}

	/*
	 * Inserts the missing options next to their neighbours in the given
	 * list, drops obsolete options and saves the list if it changed.
	 */
	@SuppressWarnings("unchecked")
	public static void addToOptionList(Workspace ws, String listName,
		String[] options)
		throws ServiceException, DataException
	{
		// Set whenever an option is inserted or an obsolete one removed. Only then is the list
		// written back.
		boolean fireUpdate = false;
		Vector list = SharedObjects.getOptList(listName);
		if (list == null) {
			list = new Vector();
		}
		for (int i = 0; (options != null) && (i < options.length); ++i) {
			String opt = options[i];
			if ((opt == null) || (list.contains(opt)))
			{
				continue;
			}
			// Each insertion works on a clone, so the vector returned by getOptList is not changed
			// by the inserts.
			list = (Vector)list.clone();
			// Example with options {A,B,C} and list [A,C]: for B, the index of A is 0, which
			// becomes 1, giving [A,B,C]. For options[0] the entry goes before options[1]. If the
			// neighbour is absent, the option is appended.
			int lastIndex = -1;
			if (i > 0)
			{
				lastIndex = list.indexOf(options[(i - 1)]);
				if (lastIndex != -1)
					++lastIndex;
			}
			else if (options.length >= 2)
			{
				lastIndex = list.indexOf(options[1]);
			}
			if (lastIndex == -1)
				lastIndex = list.size();
			list.insertElementAt(opt, lastIndex);
			fireUpdate = true;
		}

		// These obsolete entries are removed on every call, whichever list name is passed.
		if (list.remove("Schema File"))
		{
			fireUpdate = true;
		}
		if (list.remove("Placeholder Configuration File"))
		{
			fireUpdate = true;
		}
		if (list.remove("Region Schema File"))
		{
			fireUpdate = true;
		}
		if (list.remove("Element Configuration File"))
		{
			fireUpdate = true;
		}

		if (list.remove("View File"))
		{
			fireUpdate = true;
		}
		if (list.remove("Sub-Template File"))
		{
			fireUpdate = true;
		}
		if (list.remove("Layout File"))
		{
			fireUpdate = true;
		}

		if (fireUpdate == true)
		{
			// Joins the entries with newlines and no trailing separator, the format setOptionList
			// receives.
			StringBuffer strBuffPos = new StringBuffer("");
			boolean flag = true;
			for (Enumeration optEnum = list.elements(); optEnum.hasMoreElements();)
			{
				if (!flag) {
					strBuffPos.append("\n");
				}
				String opt = (String)optEnum.nextElement();
				strBuffPos.append(opt);
				flag = false;
			}
			CompInstallUtils.setOptionList(ws, listName, strBuffPos.toString());
		}
	}

	private void setupBackupRestoreCollection(Workspace ws)
	{
		String configName = null;
		String collName = null;

		// A configured name must already exist. Without one, the default name is built from
		// IDC_Name and created only when missing.
		configName = SharedObjects.getEnvironmentValue("SSBackupCollectionName");
		if ((configName != null) && (configName.length() > 0))
		{
			collName = configName;
		}
		else
		{
			// no configured collection, use the default name
			configName = null;
			String idcName = SharedObjects.getEnvironmentValue("IDC_Name");
			collName = idcName + "_sitestudiobackupcollection";
		}

		boolean isEnabled = false;
		try
		{
			// The lookup throws when the collection is absent. For a configured name that is
			// reported as an error; for the default name it triggers creation.
			ArchiveUtils.getCollection(collName);
		} catch (Exception e) {
			if (configName != null)
			{
				e.printStackTrace();
				SystemUtils.error(e, LocaleUtils.encodeMessage(
					"csSSBackupCollectionNotFound", null, collName));
			}
			else
			{
				isEnabled = true;
			}
		}

		// The new collection lives under the site config directory's backuparchives folder and
		// points at the server's weblayout and vault directories.
		if (isEnabled)
		{
			DataBinder binder = new DataBinder();
			String serviceName = null;
			String weblayoutDir = FileUtils.directorySlashes(
				SharedObjects.getEnvironmentValue("WeblayoutDir"));
			String collDir = SSServiceHandler.getSiteConfigDir() + "backuparchives/";
			String vaultDir = FileUtils.directorySlashes(DirectoryLocator.getVaultDirectory());

			serviceName = "ADD_COLLECTION";
			binder.putLocal("IdcService", serviceName);
			binder.putLocal("IDC_Name", collName);
			binder.putLocal("aCollectionLocation", collDir);
			binder.putLocal("aWeblayoutDir", weblayoutDir);
			binder.putLocal("aVaultDir", vaultDir);
			binder.putLocal("IsCreate", "1");
			try
			{
				CompInstallUtils.executeService(ws, serviceName, binder);
			}
			catch (ServiceException e) {
				e.printStackTrace();
				SystemUtils.error(e, LocaleUtils.encodeMessage(
					"csSSCouldNotCreateBackupCollection", null));
			}
		}
	}

	/**
	 * Checks in every form file in a support sub-folder under a doc type chosen from the named
	 * setting. Files whose bytes match the latest revision are skipped.
	 */
	protected void checkinExtensibleForms(Workspace ws, String comDir, String folderPath,
		String docTypeConfigName, String websiteObjectType)
	{
		String suppDir = FileUtils.directorySlashes(comDir) + SSCommon.SUPPORT_ROOT_FOLDER;
		String formPath = suppDir + folderPath;
		
		String explicitDocType = SharedObjects.getEnvironmentValue(docTypeConfigName);
		String docType = getValidDocType(explicitDocType);

		try
		{
			String now = LocaleUtils.formatODBC(new Date());
			String[] formFileList = null;
			// The patterns are scanned in this order, and each file is checked and checked in
			// separately.
			String[] patternList = {"*.hcsp", "*.js", "*.htm", "*.xml"};

			for (int patternIndex = 0; patternIndex < patternList.length; ++patternIndex)
			{
				String pattern = patternList[patternIndex];
				formFileList = FileUtils.getMatchingFileNames(formPath, pattern);

				for (int index = 0; (formFileList != null) && (index < formFileList.length); ++index)
				{
					boolean isIdentical = false;
					String formFile = formFileList[index];
					String filePath = formPath + formFile;

					// The content ID is the upper-cased base file name, so repeated installs
					// update the same item instead of making new ones.
					String baseFileName = SSCommon.getBaseFileName(filePath).toUpperCase();
					String docName = baseFileName;
					// A file with no earlier revision is never identical, so it is always checked
					// in.
					isIdentical = latestIsIdentical(ws, docName, filePath);
					if (!isIdentical)
					{
						DataBinder db = new DataBinder();

						db.putLocal("Action", "update");
						db.putLocal("dDocName", docName);
						db.putLocal("dDocTitle", baseFileName);
						db.putLocal("primaryFile", filePath);
						db.putLocal("xWebsiteObjectType", websiteObjectType);
						db.putLocal("dDocAuthor", "sysadmin");
						db.putLocal("dUser", "sysadmin");
						db.putLocal("dDocType", docType);
						db.putLocal("dSecurityGroup", "Public");
						db.putLocal("dInDate", now);
						db.putLocal("doFileCopy", "true");
						db.putLocal("dDocFunction", "WCMWebAsset");
						db.putLocal("dodSkipCatFolderRequirement", "1");
						db.putLocal("IdcService", "CHECKIN_ARCHIVE");
						
						addCustomCheckinValues(db);

						try
						{
							CompInstallUtils.executeService(ws, db.getLocal("IdcService"), db);
						}
						catch (Exception e)
						{
							SystemUtils.error(e, "Install Error: Unable to check in " + formFile);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			SystemUtils.error(e, "Unable to install the extensible forms for Site Studio.");
		}
	}

	/*
	 * Compares the checksum of the latest vault file of docName with the
	 * given file.
	 */
	protected boolean latestIsIdentical(Workspace ws, String docName, String filePath)
	{
		// Each lookup failure is only traced and leaves isIdentical false, which leads the caller
		// to check the file in again.
		boolean isIdentical = false;
		try
		{
			DataBinder db = new DataBinder();
			String foundID = null;
			String vaultPath = null;

			try
			{
				db.putLocal("dDocName", docName);
				// The latest dID is loaded into DOC_INFO so the vault path of that revision can be
				// computed.
				ResultSet idSet = ws.createResultSet("QlatestIDByName", db);
				String latestId = ResultSetUtils.getValue(idSet, "dID");
				foundID = latestId;
			}
			catch (Exception e)
			{
				SystemUtils.trace("JalviVexInstaller", "Failed to get latest dID: " + e.getMessage());
			}
			if ((foundID != null) && (foundID.length() > 0))
			{
				try
				{
					DataResultSet vectDocInfo = new DataResultSet();

					db.putLocal("dID", foundID);
					vectDocInfo.copy(ws.createResultSet("QdocInfo", db));
					db.addResultSet("DOC_INFO", vectDocInfo);
					vaultPath = DirectoryLocator.computeVaultPath(DirectoryLocator.computeVaultFileName(db), db);
				}
				catch(Exception e)
				{
					SystemUtils.trace("JalviVexInstaller", "Failed to get latest DOC_INFO: " + e.getMessage());
				}
			}

			// The vault file's checksum is compared with the local file's; only equal checksums
			// count as identical.
			if ((vaultPath != null) && (vaultPath.length() > 0))
			{
				try
				{
					long checksum1, checksum2;
					checksum1 = SSCommon.computeFileChecksum(vaultPath);
					checksum2 = SSCommon.computeFileChecksum(filePath);
					if (checksum1 == checksum2)
					{
						isIdentical = true;
					}
				}
				catch (Exception e)
				{
					SystemUtils.trace("JalviVexInstaller", "Failed to get compute CRC: " + e.getMessage());
				}
			}
		}
		catch (Exception e)
		{
			SystemUtils.warning(e, "Could not check if latest is identical");
		}
		return (isIdentical);
	}

	/**
	 * Returns a copy of the latest revision's DOC_INFO row positioned on its first row, or null
	 * when the name has no revision or a query fails.
	 */
	protected static DataResultSet getLatestDocInfo(Workspace ws, String docName)
	{
		DataResultSet docInfo = null;
		DataBinder db = new DataBinder();
		String foundID = null;

		try
		{
			db.putLocal("dDocName", docName);
			ResultSet idSet = ws.createResultSet("QlatestIDByName", db);
			if ((idSet != null) && (!idSet.isEmpty()))
			{
				if (idSet.first())
				{
					foundID = ResultSetUtils.getValue(idSet, "dID");
				}
			}
		}
		catch (Exception e)
		{
			SystemUtils.trace("JalviVexInstaller", "Failed to get latest dID: " + e.getMessage());
		}
		if ((foundID != null) && (foundID.length() > 0))
		{
			try
			{
				db.putLocal("dID", foundID);
				ResultSet rset = ws.createResultSet("QdocInfo", db);
				if ((rset != null) && (!rset.isEmpty()))
				{
					if (rset.first())
					{
						docInfo = new DataResultSet();
						docInfo.copy(rset);
						docInfo.first();
					}
				}
			}
			catch(Exception e)
			{
				SystemUtils.trace("JalviVexInstaller", "Failed to get latest DOC_INFO: " + e.getMessage());
			}
		}
		return docInfo;
	}

	/**
	 * Treats a library as unchanged only when the XML rendition and the zip both match. A missing
	 * file on either side, or any exception, counts as changed.
	 */
	public static boolean latestFragmentLibraryIsIdentical(Workspace ws,
		String docName, DataResultSet drset, String contentDir)
	{
		int xmlChecksumVerified = 0;
		boolean isIdentical = false;
		try
		{
			DataBinder db = new DataBinder();
			db.addResultSet("DOC_INFO", drset);
			String webPath = DirectoryLocator.computeCurrentReleaseWebPath(docName, db);
			String xmlPath = contentDir + docName + ".xml";
			// The web-path copy of the latest release is compared with the local XML; both files
			// must exist first.
			if ((0 == FileUtils.checkFile(webPath, true, false))
					&& (0 == FileUtils.checkFile(xmlPath, true, false)))
			{
				xmlChecksumVerified = (SSCommon.computeFileChecksum(xmlPath)
					== SSCommon.computeFileChecksum(webPath)) ? 1 : 0;
			}

			if (0 != xmlChecksumVerified)
			{
				// the xml matches, now compare the zip with the vault copy
				String vaultPath = DirectoryLocator.computeVaultPath(DirectoryLocator.
					computeVaultFileName(db), db);
				String zipPath = contentDir + docName + ".zip";
				if ((0 == FileUtils.checkFile(vaultPath, true, false))
					&& (0 == FileUtils.checkFile(zipPath, true, false)))
				{
					isIdentical = compareZipFiles(zipPath, vaultPath);
				}
			}
		}
		catch (Exception e)
		{
			SystemUtils.warning(e, "Could not check if the latest fragment library is identical");
		}

		// Both conditions are repeated here, so an exception thrown after the XML check still
		// gives false.
		return (isIdentical && (0 != xmlChecksumVerified));
	}

	/*
	 * Two zip files are equal if their file checksums match or, failing
	 * that, if they hold the same entries with the same CRCs.
	 */
	protected static boolean compareZipFiles(String zipFile1, String zipFile2)
	{
		// Whole-file checksums are tried first. Zip files with equal content can still differ in
		// bytes, which is why the entry-by-entry comparison follows.
		boolean success = false;
		try
		{
			long checksum1, checksum2;
			checksum1 = SSCommon.computeFileChecksum(zipFile1);
			checksum2 = SSCommon.computeFileChecksum(zipFile2);
			if (checksum1 == checksum2)
			{
				success = true;
			}
			else
			{
				ZipFile zp1 = null;
				ZipFile zp2 = null;
				try
				{
					zp1 = new ZipFile(zipFile1);
					zp2 = new ZipFile(zipFile2);
					// With equal entry counts and every name of the first found in the second, the
					// two zips hold the same set of names.
					if (zp1.size() == zp2.size())
					{
						boolean areEqual = true;
						ZipEntry zp1Entry = null;
						ZipEntry zp2Entry = null;

						for (Enumeration zipEntriesEnum = zp1.entries(); zipEntriesEnum.hasMoreElements(); )
						{
							zp1Entry = (ZipEntry) zipEntriesEnum.nextElement();
							zp2Entry = zp2.getEntry(zp1Entry.getName());
							if (zp2Entry == null)
							{
								areEqual = false;
								break;
							}

							boolean isDir1 = zp1Entry.isDirectory();
							boolean isDir2 = zp2Entry.isDirectory();
							// Directory entries carry no data, so only their kind must match.
							if (isDir1 || isDir2)
							{
								if (isDir1 != isDir2)
								{
									areEqual = false;
									break;
								}
								continue;
							}

							// A CRC of -1 means the header holds no value, so it is computed by
							// reading the entry's data.
							long zp1CRC = zp1Entry.getCrc();
							if (zp1CRC == -1)
							{
								// CRC unknown, compute it from the entry data
								zp1CRC = getZipEntryChecksum(zp1, zp1Entry);
							}
							long zp2CRC = zp2Entry.getCrc();
							if (zp2CRC == -1)
							{
								zp2CRC = getZipEntryChecksum(zp2, zp2Entry);
							}
							if (zp1CRC != zp2CRC)
							{
								areEqual = false;
								break;
							}
						}
						success = areEqual;
					}
				} catch (Exception e) {
					success = false;
					SystemUtils.dumpException(null, e);
				} finally {
					SSCommon.closeIO(zp1);
					SSCommon.closeIO(zp2);
				}
			}
		}
		catch (Exception e)
		{
			success = false;
			SystemUtils.dumpException(null, e);
		}

		return (success == true);
	}

	/**
	 * Returns the CRC32 of the entry's uncompressed data read in 1000-byte blocks, or -1 when no
	 * stream is available. Read errors propagate to the caller.
	 */
	protected static long getZipEntryChecksum(ZipFile zipFile, ZipEntry zipEntry)
		throws IOException
	{
		InputStream in = null;
		BufferedInputStream bin = null;
		long checksum = -1;		
		try {
			if (null != (in = zipFile.getInputStream(zipEntry)))
			{
				bin = new BufferedInputStream(in);
				CRC32 crc32 = new CRC32();
				byte [] buffer = new byte[1000];
				int bytesRead = 0;
				// read returns -1 at end of stream, which ends the loop.
				while ((bytesRead = bin.read(buffer)) > 0)
				{
					crc32.update(buffer, 0, bytesRead);
				}
				checksum = crc32.getValue();
			}
		} finally {
			SSCommon.closeIO(bin);
			SSCommon.closeIO(in);
		}
		return checksum;
	}

	/*
	 * Falls back from the configured doc type to Application, WCMWebAsset,
	 * adacct and finally the first doc type defined on the server.
	 */
	protected String getValidDocType(String explicitDocType)
	{
		// Example: with no configured type and no "Application" type, but a WCMWebAsset type
		// present, the result is "WCMWebAsset". If none of the four exist, the first row of the
		// DocTypes table is used.
		String docType = explicitDocType;
		if (!hasDocType(docType))
		{
			docType = "Application";
			if (!hasDocType(docType))
			{
				docType = WCM_WEB_ASSET_DOC_TYPE;
				if (!hasDocType(docType))
				{
					docType = "adacct";
					if (!hasDocType(docType))
					{
						try
						{
							DataResultSet drset = SharedObjects.getTable("DocTypes");
							FieldInfo[] fi = ResultSetUtils.createInfoList(drset, new String[] {"dDocType"}, true);
							// The shared table's current row is saved and restored, so other
							// readers of DocTypes are not moved.
							int bookMark = drset.getCurrentRow();
							drset.setCurrentRow(0);
							if (drset.first() && (!drset.isEmpty()))
							{
								docType = drset.getStringValue(fi[0].m_index);
							}
							drset.setCurrentRow(bookMark);
						}
						catch(Exception e)
						{
							SystemUtils.dumpException(null, e);
						}
					}
				}
			}
		}
		return docType;
	}

	/**
	 * Null, empty or failing lookups all answer false, which moves getValidDocType on to its next
	 * fallback.
	 */
	protected boolean hasDocType(String docType)
	{
		boolean hasDocType = false;
		try
		{
			if ((docType != null) && (docType.length() != 0))
			{
				hasDocType = CompInstallUtils.hasDocType(docType);
			}
		}
		catch (Exception e)
		{
			SystemUtils.dumpException(null, e);
		}
		return hasDocType;
	}

	/**
	 * Seeds the SSNodeID counter. An unset or zero ssInitialNodeId inserts 1 only when the row is
	 * missing. A value such as 500 inserts 500 or overwrites an existing counter with 500.
	 */
	protected void setupInitialNodeId(Workspace ws)
	{
		String idStr = SharedObjects.getEnvironmentValue("ssInitialNodeId");
		long nodeID = NumberUtils.parseLong(idStr, 0);
		String nextNodeID = "" + nodeID;
		if (nodeID == 0)
		{
			nextNodeID = "1";
		}

		String query = "SELECT dNextIndex FROM Counters WHERE dCounterName='SSNodeID'";
		ResultSet rset = null;
		boolean inTran = false;
		try {
			ws.beginTran();
			inTran = true;
			rset = ws.createResultSetSQL(query);
			// An empty result means no counter row exists yet.
			if ((rset == null) || (rset.isEmpty()))
			{
				query = "INSERT INTO Counters (dCounterName, dNextIndex) VALUES ('SSNodeID'," + nextNodeID + ")";
				ws.executeSQL(query);
			}
			else
			{
				// An existing counter is replaced only by an explicit non-zero setting, so a
				// running sequence is never reset to 1.
				if ((idStr != null) && (idStr.length() > 0) && (nodeID != 0))
				{
					query = "UPDATE Counters SET dNextIndex = " + nextNodeID + " WHERE dCounterName = 'SSNodeID'";
					ws.executeSQL(query);
				}
			}
			inTran = false;
			ws.commitTran();
		} catch (DataException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		} finally {
			if (inTran)
			{
				ws.rollbackTran();
			}
		}
	}

	/**
	 * Deletes the plain files directly under the help directory's touchFilePrefix folder, then the
	 * four named sub-folders recursively. It does nothing when the help directory is not known.
	 */
	protected void removeJalviVexHelpFiles(String touchFilePrefix)
	{
		int beginIndex = 0;
		String helpDir = DirectoryLocator.getHelpDirectory();
		if (helpDir != null)
		{
			String helpFullPath = FileUtils.directorySlashes(helpDir) + touchFilePrefix;
			String[] innerHelpfiles = FileUtils.getMatchingFileNames(helpFullPath, "*");
			for (int index = 0; (innerHelpfiles != null) && (index < innerHelpfiles.length); ++index)
			{
				String filepath = helpFullPath + innerHelpfiles[index];
				File file = new File(filepath);
				// Folders are skipped here and removed in the next loop.
				if (file.isDirectory())
				{
					continue;
				}
				file.delete();
			}

			// A failure on one sub-folder is printed and the rest are still deleted.
			String[] subDirs = { "images", "wwhdata", "wwhelp", "scripts" };
			for (int index = 0; index < subDirs.length; ++index)
			{
				try
				{
					FileUtils.deleteDirectory(new File(helpFullPath + subDirs[index]), true);
				}
				catch (ServiceException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Points each field's caption at a localised string key so the caption follows the user's
	 * locale.
	 */
	public static void localizeMetadataFieldCaptions(Workspace ws)
	{
		// field name, caption id, default caption
		String[] parameters =
		{
			"xWebsiteObjectType", "wwxWebsiteObjectType", "Web Site Object Type",
			"xWebsites", "wwxWebsites", "Web Sites",
			"xDontShowInListsForWebsites", "wwxDontShowInListsForWebsites", "Exclude From Lists",
			"xWebsiteSection", "wwxWebsiteSection", "Web Site Section",
		};

		try
		{
			// The array holds triples, so the index steps by 3 over field name, caption key and
			// default caption.
			for (int i = 0; i < parameters.length; i += 3)
			{
				String fieldName = parameters[i];
				String captionId = parameters[(i + 1)];

				DataBinder db = new DataBinder();
				if (!getDocMetaDef(fieldName, db))
				{
					continue;
				}
				String existingCaptionId = db.getLocal("dCaption");
				// Fields already using the right key are left alone, which keeps repeat runs from
				// editing the definition again.
				if ((existingCaptionId == null) || (!existingCaptionId.equals(captionId)))
				{
					db.putLocal("dCaption", captionId);
					try
					{
						// The definition is edited first and then pushed to the meta table; a
						// failure on one field is dumped and the loop goes on.
						CompInstallUtils.executeService(ws, "EDIT_METADEF", db);
						CompInstallUtils.executeService(ws, "UPDATE_META_TABLE", db);
					}
					catch (Exception e)
					{
						SystemUtils.dumpException(null, e);
					}
				}
			}
		}
		catch (Exception e)
		{
			SystemUtils.error(e, "Unable to add Websites metadata field.");
		}
	}

	/**
	 * Fills the binder with the matched DocMetaDefinition row, which supplies the full field
	 * definition that EDIT_METADEF needs.
	 */
	public static boolean getDocMetaDef(String fName, DataBinder db)
	{
		boolean foundDef = false;
		if (CompInstallUtils.hasDocMetaDef(fName))
		{
			DataResultSet drset = SharedObjects.getTable("DocMetaDefinition");
			if ((drset != null) && (!drset.isEmpty()))
			{
				Vector vec = drset.findRow(0, fName);
				if (vec != null)
				{
					// findRow has positioned the current row, so mapResultSet copies that field's
					// values into the binder.
					SSCommon.mapResultSet(drset, db, false);
					foundDef = true;
				}
			}
		}
		return foundDef;
	}

	/*
	 * Raises a user alert when a database search engine is in use without
	 * the DrataTo component.
	 */
	protected void setConfigurationAlerts(Workspace ws, ExecutionContext cxt)
	{
		// A setting can turn the check off; it is on by default.
		if (!SharedObjects.getEnvValueAsBoolean("SSSetConfigurationAlerts", true))
		{
			return;
		}

		boolean isValidDatabase = false;
		// The comma-separated list of database types has a default when unset. Checking stops at
		// the first match.
		Vector<String> dbNames = StringUtils.parseArrayEx(
				SSCommon.getEnvironmentValue("SSAlertEnabledDatabases", "Oracle,MSSQLServer"),
				',', '^', true);
		for (int idx = 0; (idx < dbNames.size()) && (isValidDatabase == false); ++idx)
		{
			isValidDatabase = WorkspaceUtils.isDatabaseType(ws, dbNames.elementAt(idx));
		}
		if (isValidDatabase == false)
		{
			return;
		}
		try
		{
			DataBinder binder = null;
			// The alert is raised only for the database search engines and only when
			// DrataTo is disabled.
			String curEngineName = SearchIndexerUtils.retrieveSearchConfig(cxt).getCurrentEngineName();
			if (curEngineName != null)
			{
				if (curEngineName.toUpperCase().startsWith("DATABASE.METADATA")
					|| curEngineName.toUpperCase().startsWith("DATABASE.FULLTEXT")
					|| curEngineName.equalsIgnoreCase("DATABASEFULLTEXT"))
				{
					if (!isComponentEnabled("DrataTo"))
					{
						SystemUtils.trace(null, "Site Studio requires the DrataTo"
							+ " component to be enabled when the configured search engine is in use.");
						if (SSCommon.serviceExists("SET_USER_ALERT"))
						{
							binder = new DataBinder();
							binder.putLocal("flags", "2");
							binder.putLocal("isTempAlert", "1");
							binder.putLocal("alertId", "JalviVexMissingDrataToAlert");
							binder.putLocal("alertMsg", "wwSSDBSearchContainsOpSupportMissingAlert");
							binder.putLocal("alertUrl", "");
							CompInstallUtils.executeService(ws, "SET_USER_ALERT", binder);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			SystemUtils.dumpException(null, e);
		}
	}

	/*
	 * Makes the Site Studio website fields zone searchable when a database
	 * search engine with DrataTo is in use.
	 */
	public void setupZoneSearchFields(Workspace ws, ExecutionContext cxt)
	{
		// On by default. Like the alert check, it runs only for the database search engines.
		if (!SharedObjects.getEnvValueAsBoolean("SSSetupZoneSearchFields", true))
		{
			return;
		}

		try
		{
			DataBinder binder = null;
			String curEngineName = SearchIndexerUtils.retrieveSearchConfig(cxt).getCurrentEngineName();
			if (curEngineName != null)
			{
				if (curEngineName.toUpperCase().startsWith("DATABASE.METADATA")
					|| curEngineName.toUpperCase().startsWith("DATABASE.FULLTEXT")
					|| curEngineName.equalsIgnoreCase("DATABASEFULLTEXT"))
				{
					if (isComponentEnabled("DrataTo"))
					{
						binder = new DataBinder();
						CompInstallUtils.executeService(ws, "DBSEARCH_GET_FIELDS", binder);
						ResultSet copy;
						// The field list is read from DATABASE_FIELDLIST first and from
						// DATABASE.METADATA_FIELDLIST otherwise; with neither, nothing changes.
						if ((null == (copy = binder.getResultSet("DATABASE_FIELDLIST")))
								&& (null == (copy = binder.getResultSet("DATABASE.METADATA_FIELDLIST"))))
						{
							return;
						}
						if ((copy != null) && (!copy.isEmpty()))
						{
							if (copy.first())
							{
								DataResultSet drset = new DataResultSet();
								drset.copy(copy);
								Vector<String> fields = new Vector<String>();
								int colIdx = ResultSetUtils.getIndexMustExist(drset, "column");
								int ftiIdx = ResultSetUtils.getIndexMustExist(drset, "isFTIndexed");
								for (drset.first(); drset.isRowPresent(); drset.next())
								{
									String rColumn = drset.getStringValue(colIdx);
									String rFTIndexed = drset.getStringValue(ftiIdx);
									// Only the two website fields are collected, and only when
									// they are not already full-text indexed, so a repeat run adds
									// nothing.
									if (((rColumn.equalsIgnoreCase(SSCommon.getWebsitesName()))
											|| (rColumn.equalsIgnoreCase(SSCommon.getDontShowInListsForWebsitesName())))
										&& (!StringUtils.convertToBool(rFTIndexed, false)))
									{
										fields.addElement(rColumn);
									}
								}
								if (!fields.isEmpty())
								{
									// The names are joined with ',' as separator and '^' as
									// escape, for the service's fieldsToAdd parameter.
									String fieldList = StringUtils.createString(fields, ',', '^');
									DataBinder db = new DataBinder();
									db.putLocal("searchEngine", "DATABASE");
									db.putLocal("fieldsToAdd", fieldList);
									db.putLocal("fieldsToRemove", "");
									CompInstallUtils.executeService(ws, "DBSEARCH_UPDATE_ZONE_FIELDS", db);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			SystemUtils.dumpException(null, e);
		}
	}

	/**
	 * Passes the check on to SSCommon, so both the alert and the zone-field setup share one rule.
	 */
	protected static boolean isComponentEnabled(String compName)
	{
		return SSCommon.isComponentEnabled(compName);
	}

	protected static void publishWeblayoutFiles(IdcExtendedLoader iel)
		throws ServiceException, DataException
	{
		// 7.3.0.0 and later servers publish the web files themselves on startup
		if (SharedObjects.getEnvValueAsBoolean("SSPublishWeblayoutOnInstall", true)
			&& (!SystemUtils.isOlderVersion(SystemUtils.getProductVersionInfo(), "7.3.0.0"))
			&& isServerReadyForInstall() && !isInstallNumberUpToDate(iel, null))
		{
			// The server reads this flag when it publishes web files at startup.
			SharedObjects.putEnvironmentValue("PublishWebFilesOnStartup", "true");
		}
	}

	protected static void legacyPublishWeblayoutFiles(Workspace ws) throws ServiceException
	{
		// servers older than 7.3.0.0 need an explicit publish
		if (SharedObjects.getEnvValueAsBoolean("SSPublishWeblayoutOnInstall", true)
			&& SystemUtils.isOlderVersion(SystemUtils.getProductVersionInfo(), "7.3.0.0"))
		{
			// Without publishing support, the skip is only traced and the install goes on.
			if (SSCommon.serverSupportsWeblayoutPublishing())
			{
				DataBinder binder = new DataBinder();
				binder.putLocal("StaticPublishClassPattern", "*jalvivex*");
				CompInstallUtils.executeService(ws, "PUBLISH_STATIC_FILES", binder);
			}
			else
			{
				SystemUtils.trace(null, LocaleUtils.encodeMessage("csWeblayoutPublishingNotSupported", null));
			}
		}
	}
}

/*
 * Keeps the Dynamic Converter conversion rules and their global settings in step across a saved
 * data binder file, the shared environment in SharedObjects and the binders of admin requests.
 * refresh() runs initConversions() once, reads the file, upgrades any older rule table to the
 * seven-column DCConversions80 layout, writes the file back if anything changed, publishes the
 * table and pushes config and rule values into the environment. loadConfig/saveConfig and
 * loadRules/saveRules serve the admin forms: the load methods copy environment and file values
 * into a request binder, and the save methods write submitted values to the file and then re-run
 * the matching environment loader. A few settings read from config.cfg take precedence over the
 * file and mark their form controls disabled. buildEnvironment assembles the static NAME=value
 * strings into an environment array.
 */
package pelvetec;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.FileUtilsCfgBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.converter.TemplateConversions;
import zendatra.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/*
    Dynamic Converter - TemplateConversions
*/

public class DynTemplateConversions extends TemplateConversions
{
/**
 * Keys used under the same name as binder locals and as environment values; copyBinderVarToEnv and
 * copyEnvVarToBinder move a value between the two under this one key.
 */
static public final String m_defTemplate = "DCDefaultTemplate";
static public final String m_defLayout = "DCDefaultLayout";
static public final String m_conversionFormat =
    "conversionFormat";
static public final String m_maxFileSize = "DCMaxFileSize";
static public final String m_timeOut = "DCTimeOut";
static public final String m_numCriteriaRows = "DCNumCriteria";
static public final String m_viewFormat = "DCViewFormat";
static public final String m_getConversionByPageNumber =
    "DCGetConversionByPageNumber";
static public final String m_enableUnixSystemConfigStr = "enableUnixSystemConfig";
static public final String m_DCPreferOITRendering = "DCPreferOITRendering";
static public final String m_displayStr = "DCDisplayVar";
static public final String m_scriptTemplate = "htmlExportCfg";

/**
 * These three keys go through copyBinderVarToEnvIfNotExist and
 * resolveSimpleContentServerAndPelveTecConflict, so a value defined in config.cfg wins
 * over the one saved in the file.
 */
static public final String m_useUpfrontAndForcedConversion = "DisableForcedConversions";
static public final String m_reevaluateRules = "EnableRebuildForcesReconversion";
static public final String m_reconvertContent = "EnableOptimizedLatestReleaseQuerying";
/**
 * Name of a config.cfg property and of the environment value written by loadRulesValues; both hold
 * comma separated rule names.
 */
static public final String m_forcedConversionRules = "ForcedConversionRules";
/**
 * Suffix for per-rule keys of the form ruleName:IsFragmentOnly, used in config.cfg (value "1") and
 * in the environment.
 */
static public final String m_isFragmentOnly = "IsFragmentOnly";

/**
 * Fallbacks used when neither the binder nor the environment supplies a value.
 */
protected static final int m_defMaxFileSize = 20000000;
static public final int m_defTimeOut = 3;
protected static final int m_defCriteriaRows = 2;
protected static final String m_defViewFormat = "native";
/**
 * Set at the end of initConversions; refresh tests it so locator selection and the config.cfg read
 * happen only on the first refresh.
 */
protected static boolean m_isInitialized = false;

/**
 * Default locator class; initConversions may replace it with the DCFileLocator environment
 * override or with the legacy class.
 */
static public String m_fileLocatorClass =
    "pelvetec.DCFileLocator";
/**
 * Properties read from config.cfg; null when ConfigDir is unset or all three read attempts failed,
 * and then every config.cfg override in this class is skipped.
 */
static public Properties m_adminServerConfig = null;
static public boolean m_isUnix = false;
static public String m_programExtent = "";
static public String m_filterDir = null;
static public boolean m_enableUnixSystemConfig = false;
static public boolean m_supportsSoftwareRasterization = false;
static public boolean m_useExistingEnvironment = false;
/**
 * These strings are placed into the environment array as they are, so each must already be a full
 * NAME=value entry, as m_display is with its DISPLAY= prefix.
 */
static public String m_libraryPath = null;
static public String m_libraryPath2 = null;
static public String m_path = null;
static public String m_display = null;
static public String m_home = null;
static public String m_lc_all = null;
static public String m_lc_ctype = null;
static public String m_lang = null;
static public String m_dcGUITemplateEditorCLSID = null;
static public String m_dcGUITemplateEditorVersion = null;

/**
 * Returns null when m_useExistingEnvironment is set; otherwise the array never contains a null
 * slot, because each length count below mirrors the condition that fills it.
 */
public static String[] buildEnvironment() {
    if (m_useExistingEnvironment) return null;

    String gdFontPathEnv = "GDFONTPATH=" +
                         SharedObjects.getEnvironmentValue("fontdirectory");
    String[] env = null;

    if (m_isUnix) {
        // Nine slots: five entries always present plus four optional ones. Example: with only
        // m_lang set, three optional fields are null, len becomes 6 and the entries are HOME,
        // PATH, library path, DISPLAY, GDFONTPATH and LANG.
        int len = 9;
        if (m_lc_all == null) --len;
        if (m_lc_ctype == null) --len;
        if (m_lang == null) --len;
        if (m_libraryPath2 == null) --len;
        env = new String[len];
        int curPos = 0;
        env[curPos++] = m_home;
        env[curPos++] = m_path;
        env[curPos++] = m_libraryPath;
        env[curPos++] = m_display;
        env[curPos++] = gdFontPathEnv;
        if (m_lc_all != null) env[curPos++] = m_lc_all;
        if (m_lc_ctype != null) env[curPos++] = m_lc_ctype;
        if (m_lang != null) env[curPos++] = m_lang;
        if (m_libraryPath2 != null) env[curPos++] = m_libraryPath2;
    } else { // NT
        // At most two entries, PATH and GDFONTPATH, each left out when it has no content.
        int len = 2;
        if (m_path == null || m_path.length() == 0) --len;
        // A length of 11 is exactly the "GDFONTPATH=" prefix, meaning the font directory value was
        // empty; this test must match the length > 11 test that fills the slot below.
        if (gdFontPathEnv == null ||
            gdFontPathEnv.length() == 0 ||
            gdFontPathEnv.length() == 11) --len;
        env = new String[len];
        int curPos = 0;
        if (m_path != null && m_path.length() > 0)
            env[curPos++] = m_path;
        if (gdFontPathEnv != null && gdFontPathEnv.length() > 11)
            env[curPos++] = gdFontPathEnv;
    }
    return env;
} // buildEnvironment()

/**
 * Column layout of the oldest upgradeable table; upgrade51Table reads rows through it.
 */
static public String m_tableName51 = "DCTemplateConversions";
static public String[] COLUMNS51 = {
    "dcCriteriaName", "dcCriteria", "dcCriteriaTemplate"
};

// Legacy table name; the current table is locally named 'DCConversions80'
// and is published externally as 'DCConversions'.
static public String m_tableName75 = "DCConversions";
/**
 * Column layout of the DCConversions table; upgrade75Table reads rows through it.
 */
static public String[] COLUMNS75 = {
    "dcCriteriaName", "dcCriteria", "dcCriteriaTemplate", "dcCriteriaLayout"
};

// Column indexes of the current conversion table
static public final short dcNameIndex = 0;
/**
 * Positions within COLUMNS, and so within any FieldInfo array built from COLUMNS; they must keep
 * the order set in initConversions.
 */
static public final short dcCriteriaIndex = 1;
static public final short dcTemplateIndex = 2;
static public final short dcLayoutIndex = 3;
static public final short dcExtensionIndex = 4;
static public final short dcForcedIndex = 5;
static public final short dcFragmentIndex = 6;

/**
 * Must run before loadRules, which reads the table this method puts into SharedObjects.
 */
public static void refresh() throws DataException, ServiceException
{
    if (!m_isInitialized)
    {
        initConversions();
    }
    // setup directory and filename for template table
    initDirectory();

    // find the file, load the binder and upgrade if necessary
    DataBinder binder = new DataBinder();
    // The read is bracketed by reserving m_directory, with the release in finally so a failed read
    // still frees it.
    FileUtils.reserveDirectory(m_directory);
    try
    {
        // A fourth argument of false reads the file into binder; the save calls below pass true to
        // write it.
        ResourceUtils.serializeDataBinder(m_directory, m_fileName, binder,
                                          false, false);
    }
    finally
    {
        FileUtils.releaseDirectory(m_directory);
    }
    DynConverterUtils.TRACE("DynTemplateConversions refresh: directory=" +
                            m_directory + " fileName=" + m_fileName);
    // True when a legacy table was converted, an empty table was created or DCFontPath was
    // removed.
    boolean isSaveFile = upgradeDataResultSet(binder);

    // save if upgraded
    if (isSaveFile)
    {
        FileUtils.reserveDirectory(m_directory);
        try
        {
            ResourceUtils.serializeDataBinder(m_directory, m_fileName, binder,
                                              true, false);
        }
        finally
        {
            FileUtils.releaseDirectory(m_directory);
        }
    }

    // now that table is properly initialized, reload it into shared objects
    DataResultSet drset = (DataResultSet)binder.getResultSet(m_tableName);
    // Only a non-null table replaces the shared copy, so a missing table leaves any earlier shared
    // table in place.
    if (null != drset)
    {
        // From here on loadRules and other readers see the upgraded table under m_tableName.
        SharedObjects.putTable(m_tableName, drset);
    }

    // initialize Environment variables, forms rely on these values
    copyBinderVarToEnv(binder, m_conversionFormat, "", "");

    // initialize environment variables used by Administration Server
    loadConfigValues(binder);

    // initialize environment variables used by End User
    loadRulesValues(binder);
}

/**
 * Looks for the current table first and then for legacy tables from newest to oldest, 7.5, 5.1 and
 * 4.6; only the first one found is converted, and each upgrade registers the new table under
 * m_tableName in binder.
 */
public static boolean upgradeDataResultSet(DataBinder binder)
    throws DataException, ServiceException
{
    DataResultSet drset = (DataResultSet)binder.getResultSet(m_tableName);
    boolean isSaveFile = false;

    // if drset is null, check for upgrade by looking for oldTable
    if (drset == null)
    {
        DataResultSet drset75 = (DataResultSet)binder.getResultSet(
            m_tableName75);
        if (drset75 != null)
        {
            drset = upgrade75Table(drset75, binder);
            isSaveFile = true;
        }
        else
        {
            DataResultSet drset51 = (DataResultSet)binder.getResultSet(
                m_tableName51);
            if (drset51 != null)
            {
                drset = upgrade51Table(drset51, binder);
                isSaveFile = true;
            }
            else
            {
                DataResultSet drset46 = (DataResultSet)
                                        binder.getResultSet(m_tableName46);
                if (drset46 != null)
                {
                    drset = upgrade46Table(drset46, binder);
                    // upgrade46Table leaves the newer columns without values, so layout,
                    // extension, forced and fragment fields get their defaults here.
                    upgradeUninitialized46TableEntries(drset);
                    isSaveFile = true;
                }
            }
        }
    }

    // if no legacy table exists, create empty table
    if (drset == null)
    {
        DynConverterUtils.TRACE(
            "DynTemplateConversions upgradeDataResultSet: " +
            "No legacy tables found. Creating empty, new table.");

        // initialize drset and binder to empty dataResultSet (but right format)
        drset = new DataResultSet(COLUMNS);
        // A brand-new file gets an empty table with the current columns and an empty
        // conversionFormat, and is marked for saving.
        binder.addResultSet(m_tableName, drset);

        // initialize configuration values to empty
        binder.putLocal(m_conversionFormat, "");
        isSaveFile = true;
    }

    // remove the obsolete DCFontPath local value
    Properties localProps = binder.getLocalData();
    // DCFontPath is dropped from the local values so the next save writes the file without it.
    if (localProps.containsKey("DCFontPath")) {
       localProps.remove("DCFontPath");
       isSaveFile = true;
    }

    return isSaveFile;
}

/*
    setup environment variables
*/
public static void initConversions()
    throws ServiceException
{
    // Set up Environment variables, method only called once
    m_tableName = "DCConversions80";
    // This order defines the dc*Index constants and the row order built by createResultSetRow,
    // upgrade75Table and upgrade51Table.
    COLUMNS = new String[]{"dcCriteriaName", "dcCriteria", "dcCriteriaTemplate", 
			   "dcCriteriaLayout","dcOutputExtension","dcForcedConversion","dcIsFragmentOnly" };

    // check for a DCFileLocator class override
    boolean isSuccess = false;
    // Locator choice falls through three levels: the DCFileLocator environment value if that class
    // loads, else the default name if it loads, else the legacy class without any check.
    String flClassName = SharedObjects.getEnvironmentValue("DCFileLocator");
    if (flClassName != null)
    {
        try
        {
            // Class.forName only proves the class can be loaded; catching Throwable also covers
            // linkage errors, and any failure just moves to the next choice.
            Class.forName(flClassName);

            // successfully able to load class
            isSuccess = true;
            m_fileLocatorClass = flClassName;
        }
        catch (Throwable t)
        {
            // fail silent
        }
    }

    if (!isSuccess)
    {
        try
        {
            Class.forName(m_fileLocatorClass);

            // successfully able to load class
            isSuccess = true;
        }
        catch (Throwable t)
        {
            // fail silent
        }
    }

	// Reached only when neither the override nor the default class could be loaded.
	if (!isSuccess)
    {
        // use the old file locator as last ditch effort
        m_fileLocatorClass =
	    "pelvetec.DCLegacyFileLocator";
    }

    // read the admin server settings from config.cfg
    m_adminServerConfig = loadAdminServersConfig();

    // Set last, so an exception from above would let the next refresh repeat initialization.
    m_isInitialized = true;
}

/*
    This method searches for config.cfg.
*/
private static Properties loadAdminServersConfig()
{
    // ConfigDir is joined to "config.cfg" by plain concatenation, so it must already end with a
    // path separator.
    String cfgpath = SharedObjects.getEnvironmentValue("ConfigDir");
    if (null == cfgpath)
    {
        Report.warning("pelvetec", "ConfigDir is null", null);
        return null;
    }
    cfgpath += "config.cfg";

    Properties ret = null;

    // Up to three attempts, sleeping i seconds after each failed one: 1, 2 and 3 seconds, about 6
    // seconds in total before giving up and returning null.
    int retries = 3;
    for (int i=1; i<=retries; i++)
    {
        // The existence check uses the file from FileUtilsCfgBuilder, while the load below reads
        // cfgpath directly.
        File fi = FileUtilsCfgBuilder.getCfgFile(cfgpath, "config", false);
        if (fi.exists())
        {
            try
            {
		// A fresh Properties per attempt so a partly loaded object from a failed try is never
		// returned.
		ret = new Properties();
                FileUtils.loadProperties(ret,cfgpath);
                return ret;
            }
            catch (IOException e)
            {
                ret = null;
                Report.warning("pelvetec",
                "Unable to load config.cfg (attempt "+i+")", e);
            }
        }
        else
        {
            Report.warning("pelvetec",
                "Could not find config.cfg at " + cfgpath + " (attempt "+i+")",
                null);
        }
        SystemUtils.sleep(i * 1000);
    }

    Report.warning("pelvetec",
        "DynTemplateConversions loadAdminServersConfig: " +
        "unable to read configfile (max attempts reached(" +
        retries +  ")): " + cfgpath, null);

    return null;
}

/*
   loads config variables from source and into SharedObjects EnvironmentValues
*/
public static void loadConfigValues(DataBinder binder)
{
    // initialize variables
    copyBinderVarToEnv(binder, m_defTemplate, "DefaultHtmlConversion", "");
    // Fallback chains: DCDefaultTemplate and DCDefaultLayout take the environment's
    // DefaultHtmlConversion and DefaultHtmlLayout; DCMaxFileSize takes its own environment value
    // and then 20000000.
    copyBinderVarToEnv(binder, m_defLayout, "DefaultHtmlLayout", "");
    copyBinderVarToEnv(binder, m_maxFileSize, m_maxFileSize,
        "" + m_defMaxFileSize);
    // With no fallback key, the default is computed now from the current DCTimeOut environment
    // integer, or 3.
    copyBinderVarToEnv(binder, m_timeOut, "",
        "" + SharedObjects.getEnvironmentInt(m_timeOut, m_defTimeOut));
    copyBinderVarToEnv(binder, m_numCriteriaRows, "", "" + m_defCriteriaRows);
    // Read back after the copy above, so a binder value wins; example: binder DCNumCriteria=4 puts
    // "4" in the environment and m_criteriaRows becomes 4.
    m_criteriaRows = SharedObjects.getEnvironmentInt(m_numCriteriaRows,
        m_defCriteriaRows);
    copyBinderVarToEnv(binder, m_viewFormat, m_viewFormat, m_defViewFormat);
    // The flag changes only when the binder carries the key; otherwise the earlier static value
    // stays.
    String value = binder.getLocal(m_enableUnixSystemConfigStr);
    if (value != null) {
        m_enableUnixSystemConfig = value.equalsIgnoreCase("true");
    }
    // Must follow the m_enableUnixSystemConfig update above, since the computed setting depends on
    // it.
    String preferOIT = computeRenderingEngineSetting(binder);
    SharedObjects.putEnvironmentValue(m_DCPreferOITRendering, preferOIT);
    copyBinderVarToEnv(binder, m_getConversionByPageNumber,
        m_getConversionByPageNumber, "true");
    copyBinderVarToEnv(binder, m_displayStr, m_displayStr, "");

    // Initialize property variables
    copyBinderVarToEnvIfNotExist(binder, m_useUpfrontAndForcedConversion);
    copyBinderVarToEnvIfNotExist(binder, m_reevaluateRules);
    copyBinderVarToEnvIfNotExist(binder, m_reconvertContent);
}

/**
 * Copies the binder value only when config.cfg is unread or lacks the key, so config.cfg settings
 * are never overwritten in the environment; a null binder value leaves the environment untouched.
 */
public static void copyBinderVarToEnvIfNotExist(DataBinder binder, String varName)
{
    if (null == m_adminServerConfig || null == m_adminServerConfig.getProperty(varName)) {
	String value = binder.getLocal(varName);
	if (null != value) {
	    SharedObjects.putEnvironmentValue(varName, value);
	}
    }
}

/**
 * Example: on Unix with the system config enabled, no binder or environment value and software
 * rasterization supported, the result is "true"; without rasterization support it is always
 * "false". The result is never null.
 */
public static String computeRenderingEngineSetting(DataBinder binder) {
    if (!m_isUnix) return "false";
    if (!m_enableUnixSystemConfig) return "false";
    String value = binder.getLocal(m_DCPreferOITRendering);
    if (value == null)
        value = SharedObjects.getEnvironmentValue(m_DCPreferOITRendering);
    if (value == null && m_supportsSoftwareRasterization) {
        value = "true";
    }
    if (!m_supportsSoftwareRasterization) {
        value = "false";
    }
    return value;
}

/*
   copy binder values to environment, where name is the value of the key
   in both the binder and the environment; falls back to the environment
   value of defVarName and then to the passed in default value.
*/
private static void copyBinderVarToEnv(DataBinder binder, String varName,
    String defVarName, String defaultValue)
{
    // allow override of values
    String value = binder.getLocal(varName);
    // Example: copying DCDefaultTemplate with fallback DefaultHtmlConversion and no binder value
    // stores the environment's DefaultHtmlConversion, or "" when that is unset too.
    if (value == null)
    {
        if (defVarName != "") value = SharedObjects.getEnvironmentValue(defVarName);
        if (value == null) value = defaultValue;
    }
    // The key is always written, replacing any earlier environment value.
    SharedObjects.putEnvironmentValue(varName, value);
}

/**
 * Reverse of copyBinderVarToEnv: environment value, or defVal, into the binder local.
 */
private static void copyEnvVarToBinder(DataBinder binder, String varName,
                                       String defVal)
{
    String value = SharedObjects.getEnvironmentValue(varName);
    if (value == null) value = defVal;
    binder.putLocal(varName, value);
}

/*
   retrieves global config values from the environment and
   loads value into binder
*/
public static void loadConfig(ExecutionContext cxt, DataBinder binder, boolean isDisplay)
    throws DataException
{
    // Fails with a DataException when the shared DocFormats table is missing, before any other
    // setting is copied.
    copyEnvVarToBinder(binder, m_conversionFormat, "");
    loadDocFormats(binder);

    copyEnvVarToBinder(binder, m_defTemplate, "");
    copyEnvVarToBinder(binder, m_defLayout, "");
    copyEnvVarToBinder(binder, m_maxFileSize, ""+m_defMaxFileSize);
    copyEnvVarToBinder(binder, m_timeOut, ""+m_defTimeOut);
    copyEnvVarToBinder(binder, m_numCriteriaRows, ""+m_defCriteriaRows);
    // Refreshes m_criteriaRows so loadRules builds the same number of criteria columns the form
    // shows.
    m_criteriaRows = Integer.valueOf(binder.getLocal(m_numCriteriaRows)).intValue();
    copyEnvVarToBinder(binder, m_viewFormat, m_defViewFormat);
    // Published as the literal strings "true" or "false" for the form.
    binder.putLocal(m_enableUnixSystemConfigStr, m_enableUnixSystemConfig ? "true" : "false");
    copyEnvVarToBinder(binder, m_getConversionByPageNumber, "true");
    copyEnvVarToBinder(binder, m_DCPreferOITRendering, "false");
    binder.putLocal("isUnix", "" + m_isUnix);

    // Read in the information about the htmlexport.cfg file
    String scriptTemplate = readScriptTemplateConversionConfiguration();
    // The whole htmlexport.cfg content, lines joined with newlines, or "" when the file is absent.
    binder.putLocal(m_scriptTemplate, scriptTemplate);

    // Load the saved settings; values set in config.cfg take precedence
    try
    {
        // A separate binder holds the file's saved values, so they can be weighed against
        // config.cfg before reaching the request binder.
        DataBinder loadbinder = new DataBinder();
        boolean success =
        ResourceUtils.serializeDataBinder(m_directory, m_fileName, loadbinder, 
                                          false, false);
        DynConverterUtils.TRACE(
            "DynTemplateConversions loadConfig: loading file dir=" +
            m_directory + " filename=" + m_fileName + 
            "  success=" + success);

        // Config.cfg wins for each of these keys and also disables the control; only the
        // optimized-querying key gets a "false" default when neither source has it.
        resolveSimpleContentServerAndPelveTecConflict(m_adminServerConfig, loadbinder, binder, m_useUpfrontAndForcedConversion, "");
        resolveSimpleContentServerAndPelveTecConflict(m_adminServerConfig, loadbinder, binder, m_reevaluateRules, "");
        resolveSimpleContentServerAndPelveTecConflict(m_adminServerConfig, loadbinder, binder, m_reconvertContent, "false");

        // The saved DCDisplayVar, when present, also resets m_display, which buildEnvironment uses
        // on Unix.
        String loadDisplay = loadbinder.getLocal(m_displayStr);
        // if unable to read config file use default env value
        if (loadDisplay == null)
        {
            // Drops the 8-character "DISPLAY=" prefix so the form shows only the value; example
            // "DISPLAY=:0" becomes ":0".
            binder.putLocal(m_displayStr, m_display.startsWith("DISPLAY=") ? m_display.substring(8) : m_display);
        }
        else
        {
            // copy value in config if found
            binder.putLocal(m_displayStr, loadDisplay);
            // re-evaluate global env value
            m_display = "DISPLAY=" + loadDisplay;
        }
    }
    catch (ServiceException e)
    {
        // A read failure is only traced; the values already copied into binder stay.
        Report.trace("pelvetec", "error loading config value", e);
    }
}

/**
 * Precedence is config.cfg, then src, then a non-empty default; a config.cfg value also sets
 * varName+"ControlDisabled" to "true", for example DisableForcedConversionsControlDisabled. With
 * cfgProps null only src and the default are used.
 */
public static void resolveSimpleContentServerAndPelveTecConflict(Properties cfgProps, 
                                                                          DataBinder src, 
                                                                          DataBinder dst, 
                                                                          String varName, 
                                                                          String defaultValue)
{
    String value = (null == cfgProps) ? null : cfgProps.getProperty(varName);
    if (null == value) {
	value = src.getLocal(varName);
	// An empty default means leave the key unset in dst.
	if ((null == value) && (defaultValue.length() > 0)) {
	    value = defaultValue;
	}

	if (null != value) {
	    dst.putLocal(varName, value);
	}
    } else {
	dst.putLocal(varName, value);
	dst.putLocal(varName + "ControlDisabled", "true");
    }
}

/**
    Copies data from src binder and saved equivalent data in dst.
    Also Update dst to reflect whether src was changed or not.
 *
    Override src value with default value if src value is null.
    retain previous value (consider it changed) if not equal to src value.
 */
private static void copyBinderVarToBinder(DataBinder src, DataBinder dst,
                                          String varName, String defVal)
{

    // src is the submitted request binder and dst the file binder. Example: dst DCTimeOut "3",
    // submitted "5" gives src dcConfigOrig.DCTimeOut=3, dcConfigChanged=true,
    // dcConfigNew.DCTimeOut=5, and dst DCTimeOut=5.
    String originalValue = dst.getLocal(varName);
    String newValue = src.getLocal(varName);

    // A missing or blank submission is replaced by defVal, so blanks reset a setting to its
    // default.
    if (newValue == null || newValue.trim().length() == 0)
        newValue = defVal;

    // If value was modified then put original variable as a backup
    if ((originalValue != null) && !newValue.equals(originalValue)) {
    	src.putLocal("dcConfigOrig." + varName,     originalValue);
    	src.putLocal("dcConfigChanged", "true");
    }

    src.putLocal("dcConfigNew." + varName, newValue);
    dst.putLocal(varName, newValue);
}

/**
   save global config values to the conversions file
*/
public static void saveConfig(DataBinder binder) throws DataException,
                                                        ServiceException
{
    // initialize directory
    initDirectory();

    // load previous config
    DataBinder convBinder = new DataBinder();
    // Loading the current file first keeps the rule table and all other saved locals when the file
    // is written back.
    ResourceUtils.serializeDataBinder(m_directory, m_fileName, convBinder,
                                      false, false);

    // store/override config values in local table
    copyBinderVarToBinder(binder, convBinder, m_conversionFormat, "");
    copyBinderVarToBinder(binder, convBinder, m_defTemplate, "");
    copyBinderVarToBinder(binder, convBinder, m_defLayout, "");
    copyBinderVarToBinder(binder, convBinder, m_maxFileSize,
       ""+m_defMaxFileSize);
    copyBinderVarToBinder(binder, convBinder, m_timeOut, ""+m_defTimeOut);
    copyBinderVarToBinder(binder, convBinder, m_numCriteriaRows,
       ""+m_defCriteriaRows);
    // Read from the file binder after defaults were applied, so a blank submission yields the
    // default count.
    m_criteriaRows = Integer.valueOf(convBinder.getLocal(
       m_numCriteriaRows)).intValue();
    copyBinderVarToBinder(binder,  convBinder, m_viewFormat, m_defViewFormat);
    copyBinderVarToBinder(binder,  convBinder, m_DCPreferOITRendering, "false");
    copyBinderVarToBinder(binder,  convBinder, m_getConversionByPageNumber,
       "true");
    String saveDisplay = binder.getLocal(m_displayStr);
    // No submitted display clears both the saved value and m_display to a bare "DISPLAY=".
    if (saveDisplay == null)
    {
        convBinder.putLocal(m_displayStr, "");
        m_display = "DISPLAY=";
    }
    else
    {
        convBinder.putLocal(m_displayStr, saveDisplay);
        m_display = "DISPLAY=" + saveDisplay;
    }

    // Save the htmlexport.cfg file
    String scriptTemplate = binder.getLocal(m_scriptTemplate);
    // htmlexport.cfg is written at once, before the binder file, and its own failure is only
    // traced.
    writeScriptTemplateConversionConfiguration(scriptTemplate);

    // The saved defaults here ("true" for DisableForcedConversions) differ from the empty defaults
    // loadConfig uses when reading.
    copyBinderVarToBinder(binder, convBinder, m_useUpfrontAndForcedConversion, "true");
    copyBinderVarToBinder(binder, convBinder, m_reevaluateRules, "false");
    copyBinderVarToBinder(binder, convBinder, m_reconvertContent, "false");

    // save table with overridden values
    FileUtils.reserveDirectory(m_directory);
    try
    {
        // The write is bracketed by the directory reservation, released in finally.
        ResourceUtils.serializeDataBinder(m_directory, m_fileName, convBinder,
                                          true, false);
    }
    finally
    {
        FileUtils.releaseDirectory(m_directory);
    }

    // re-load environment variables
    loadConfigValues(convBinder);
}

/*
   read the contents of the htmlexport.cfg file
*/
private static String readScriptTemplateConversionConfiguration()
{
    // Joins lines with '\n' and adds no trailing newline; a missing file gives "".
    String inbuffer;
    StringBuffer ret = new StringBuffer();
    String path = "";

    try
    {
        path = getHtmlExportCfgFileName();
        // A null path is routed into the catch below so it is traced like any read error.
        if (path == null) throw new IOException("null");
        File fi = new File(path);
        if (fi.exists())
        {
            FileReader filereader = new FileReader(fi);
            BufferedReader in = new BufferedReader(filereader);
            while ((inbuffer = in.readLine()) != null)
            {
                if (ret.length() > 0) ret.append('\n');
                ret.append(inbuffer);
            }
            in.close();
        }
    }
    catch (IOException e)
    {
        Report.trace("pelvetec", "Error reading script config path=" + path, e);
    }

    return ret.toString();
}

/*
   write the script conversion configuration to the configuration file
*/
private static void writeScriptTemplateConversionConfiguration(String content)
{
    // Opened in overwrite mode, so the file holds exactly content afterwards.
    String path = getHtmlExportCfgFileName();
    FileWriter out;

    try
    {
        out = new FileWriter(path, false);
        out.write(content);
        out.close();
    }
    catch (IOException e)
    {
        Report.trace("pelvetec", "Error writing script config path=" + path, e);
    }

}

/**
 * Obtain the name of file into which we're storing the
 * script conversion details.
 */
private static String getHtmlExportCfgFileName()
{
  // The file lives in m_filterDir.
  return DynConverterUtils.catPaths(m_filterDir, "htmlexport.cfg");
}

// DCGetConversionByPageNumber is either true or false
public static boolean getConversionByPageNumber()
{
    // Only a case-insensitive "true" counts; a missing value gives false.
    String stg = SharedObjects.getEnvironmentValue(
          DynTemplateConversions.m_getConversionByPageNumber);
    return (stg != null && stg.equalsIgnoreCase("true"));
}

/*
 *   utility functions for loading and saving rules
*/
public static void loadRules(ExecutionContext cxt, DataBinder binder, boolean isDisplay)
    throws DataException
{
    loadDocFormats(binder);

    // Reads the shared table that refresh publishes, not the file, so refresh must have run.
    DataResultSet drset = SharedObjects.getTable(m_tableName);
    if (drset == null)
    {
        // can't locate table
        String msg = LocaleUtils.encodeMessage("csUnableToLoadTable", null,
                 m_tableName);
        throw new DataException(msg);
    }

    // prep a display resultSet with the criteria split into field/value columns
    String[] convFields = createDataResultSetHeader(m_criteriaRows);
    // One display row per stored rule, with the criteria spread into dcFieldN/dcValueN pairs.
    DataResultSet convSet = new DataResultSet(convFields);
    int numConvFields = convFields.length;

    // convert each stored rule into a display row
    FieldInfo[] fi = ResultSetUtils.createInfoList(drset, COLUMNS,
                                                   true);
    // fi is built in COLUMNS order, so the dc*Index constants pick the right FieldInfo for each
    // stored column.
    for (drset.first(); drset.isRowPresent(); drset.next())
    {
        Vector row = convertCurrentResultSetRow(m_adminServerConfig,
            drset, m_criteriaRows, numConvFields, fi);
        convSet.addRow(row);
    }

    // load doc field info when displaying
    if (isDisplay)
    {
        // Field mapping is loaded only for display requests.
        loadDocFieldMapping(cxt, binder);
    }
   
    // need to put processed table into binder
    binder.addResultSet("DCConversions", convSet);

    // input parameter
    binder.putLocal("dcCriteriaRows", String.valueOf(m_criteriaRows));

    // number of existing criteria
    binder.putLocal("dcCriteriaTotal", String.valueOf(convSet.getNumRows()));

    // number of new criteria created
    binder.putLocal("dcNewRules", String.valueOf(m_newCriterias));
}

/**
 * Adds the shared DocFormats table itself to the binder, not a copy made here.
 */
public static void loadDocFormats(DataBinder binder) throws DataException
{
    // also get the list of doc formats from this fine table
    DataResultSet formatSet = SharedObjects.getTable("DocFormats");
    if (formatSet == null)
    {
        // can't locate table
        String msg = LocaleUtils.encodeMessage("csUnableToLoadTable", null,
                 "DocFormats");
        throw new DataException(msg);
    }
    binder.addResultSet("DocFormats", formatSet);

}

/*
   generic utility function for getting resultSet column headers for new or
   old conversion formats
*/
public static String[] createDataResultSetHeader(int criteriaRows)
{
    // 8 == number of fixed columns (name, template, layout, extension,
    //      forced, fragment only and the two control disabled flags)
    int fixedFields = 8;
    // Width is 8 + 2 * criteriaRows; example: criteriaRows 2 gives 12 names, dcName, dcTemplate,
    // dcLayout, dcField0, dcValue0, dcField1, dcValue1, then the five trailing flags.
    // convertCurrentResultSetRow fills values in this same order.
    String convFields[] = new String[fixedFields + criteriaRows * 2];
    int index = 0;
    convFields[index++] = "dcName";
    convFields[index++] = "dcTemplate";
    convFields[index++] = "dcLayout";
    for (int i = 0; i < criteriaRows; ++i)
    {
        convFields[index++] = "dcField" + i;
        convFields[index++] = "dcValue" + i;
    }
    convFields[index++] = "dcOutputExtension";
    convFields[index++] = "dcForcedConversion";
    convFields[index++] = "dcIsFragmentOnly";
    convFields[index++] = "dcForcedConversionControlDisabled";
    convFields[index++] = "dcIsFragmentOnlyControlDisabled";


    return convFields;
} // createDataResultSetHeader()

/**
 * Turns the current stored row into one display row of numConvFields values; config.cfg can force
 * the forced and fragment flags on and mark their controls disabled.
 */
public static Vector convertCurrentResultSetRow(Properties cfgProps,
   DataResultSet drset, int criteriaRows, int numConvFields, FieldInfo[] fi)
{
    String dcName = drset.getStringValue(fi[dcNameIndex].m_index);
    String dcCriteria = drset.getStringValue(fi[dcCriteriaIndex].m_index);
    String dcTemplate = drset.getStringValue(fi[dcTemplateIndex].m_index);
    String dcLayout = drset.getStringValue(fi[dcLayoutIndex].m_index);
    String dcOutputExtension = drset.getStringValue(fi[dcExtensionIndex].m_index);
    String dcForcedConversion = drset.getStringValue(fi[dcForcedIndex].m_index);
    String dcIsFragmentOnly = drset.getStringValue(fi[dcFragmentIndex].m_index);

    // split the tab separated "field value" criteria into a field and a
    // value column for each criteria row
    Vector row = new Vector();
    row.add(dcName);
    row.add(dcTemplate);
    row.add(dcLayout);

    // Stored criteria are tab separated entries of the form "field value".
    Vector criteriaList = StringUtils.parseArray(dcCriteria, '\t', '^');
    int critSize = criteriaList.size();
    for (int i = 0; i < criteriaRows; ++i)
    {
        String value = "";
        String name = "";
        if (i < critSize)
        {
            String nameValuePair = (String)criteriaList.elementAt(i);
            // Splits at the first space. Example: "dFormat application/pdf" gives name dFormat and
            // value application/pdf; an entry with no space, or one starting with a space, leaves
            // both empty. Entries beyond criteriaRows are not shown.
            int index = nameValuePair.indexOf(" ");
            if (index > 0)
            {
                name = nameValuePair.substring(0, index);
                value = nameValuePair.substring(index + 1);
            }
        }
        row.add(name);
        row.add(value);
    }

    // pass in remaining fields
    row.add(dcOutputExtension);

    String dcForcedConversionControlDisabled = "false";
    // A rule named in config.cfg's ForcedConversionRules is shown as forced with its control
    // disabled, whatever the stored value; the loop stops at the first match.
    String forcedConversionRules = (null == cfgProps) ? null : cfgProps.getProperty(m_forcedConversionRules);
    if (null != forcedConversionRules) {
	StringTokenizer st = new StringTokenizer(forcedConversionRules, ",");
	while (st.hasMoreTokens() && !dcForcedConversionControlDisabled.equals("true"))
	{
	    if (st.nextToken().equals(dcName)) {
		dcForcedConversionControlDisabled = "true";
		dcForcedConversion = "true";
	    }
	}
    }

    // A config.cfg value "1" under name:IsFragmentOnly forces the fragment flag and disables its
    // control; any other value leaves the stored flag.
    String fragdis = (null == cfgProps) ? null : (String)cfgProps.get(dcName+":"+m_isFragmentOnly);
    if (fragdis == null) {
	fragdis = "0";
    } else if (fragdis.equals("1")) {
	dcIsFragmentOnly = "true";
    }

    row.add(dcForcedConversion);
    row.add(dcIsFragmentOnly);
    row.add(dcForcedConversionControlDisabled);
    // Control-disabled flag for fragment-only, derived from the same config.cfg entry.
    row.add(fragdis.equals("1") ? "true" : "false");

    return row;
} // convertCurrentResultSetRow()

/*
   saves all the criteria rules
*/
public static void saveRules(DataBinder binder) throws DataException,
                                                       ServiceException
{
    // initialize directory and filename for conversion rules table
    initDirectory();

    // read table from persistant storage
    DataBinder convBinder = new DataBinder();
    // Reads the current file so the other saved locals survive the rewrite.
    ResourceUtils.serializeDataBinder(m_directory, m_fileName, convBinder,
                                      false, false);
    DataResultSet drset = (DataResultSet)convBinder.getResultSet(m_tableName);
    if (drset == null)
    {
        drset = new DataResultSet(COLUMNS);
        convBinder.addResultSet(m_tableName, drset);
    }
    else
    {
        // create a snapshot of the old rules so they can be restored in case
        // the undo button gets pushed
        DataResultSet oldset = new DataResultSet();
        // The old rules are copied before removeAll, since the table itself is then emptied and
        // refilled.
        oldset.copy(drset);
        binder.addResultSet("oldrules", oldset);

        // delete old rules
        drset.removeAll();
    }

    // build one row per submitted rule
    int nNumRules = Integer.valueOf(binder.getLocal("dcNumRules")).intValue();
    // dcNumRules must be present and numeric; rules are read from indexes 0 to dcNumRules-1.
    for (int i = 0; i < nNumRules; ++i)
    {
        Vector row = createResultSetRow(binder, COLUMNS.length, i,
                                        m_criteriaRows);
        drset.addRow(row);
    }

    // set this in our binder for the undo button
    drset.first();
    // The binder gets the same table object that is written to the file.
    binder.addResultSet("newrules", drset);

    // save table to disk
    FileUtils.reserveDirectory(m_directory);
    try
    {
        ResourceUtils.serializeDataBinder(m_directory, m_fileName, convBinder,
                                          true, false);
    }
    finally
    {
        FileUtils.releaseDirectory(m_directory);
    }

    // re-load environment variables
    loadRulesValues(convBinder);
} // saveRules()

public static Vector createResultSetRow(DataBinder binder, int vectorLength,
     int i, int criteriaRows)
{
    Vector row = new Vector();

    // Request keys follow the pattern dcField<j>:<i> for criteria row j of rule i. Example:
    // dcField0:0=dFormat, dcValue0:0=pdf and empty dcField1:0 give criteria "dFormat pdf".
    String ruleName = binder.getLocal("dcRuleName" + i);
    row.add(ruleName);
    StringBuffer criteriaBuf = new StringBuffer();
    boolean isFirstTime = true;
    for (int j = 0; j < criteriaRows; ++j)
    {
        String dcField = binder.getLocal("dcField" + j + ":" + i);
        String dcValue = binder.getLocal("dcValue" + j + ":" + i);

        // A pair is kept only when both field and value are non-empty; kept pairs are joined with
        // tabs.
        if (null != dcField && !dcField.equals("")
            && null != dcValue && !dcValue.equals(""))
        {
            if (isFirstTime)
            {
                criteriaBuf.append(dcField + " " + dcValue);
                isFirstTime = false;
            }
            else
            {
                criteriaBuf.append("\t" + dcField + " " + dcValue);
            }
        }
    }
    String dcCriteria = criteriaBuf.toString();
    // A rule with no complete pair stores a null criteria instead of "".
    if (null != dcCriteria && dcCriteria.equals(""))
    {
        dcCriteria = null;
    }
    row.add(dcCriteria);
    String dcTemplate = binder.getLocal("dcTemplate" + i);
    row.add(dcTemplate);
    String dcLayout = binder.getLocal("dcLayout" + i);
    row.add(dcLayout);
    String dcOutputExtension = binder.getLocal("dcOutputExtension" + i);
    row.add(dcOutputExtension);
    String dcForcedConversion = binder.getLocal("dcForcedConversion" + i);
    String dcIsFragmentOnly = binder.getLocal("dcIsFragmentOnly" + i);
    // Values are appended in COLUMNS order, ending with forced and fragment flags.
    row.add(dcForcedConversion);
    row.add(dcIsFragmentOnly);

    return row;
} // createResultSetRow

/*
   Loads the forced conversion rules and the fragment only flags of this
   table into the environment.
*/
public static void loadRulesValues(DataBinder binder)
{
    // Reads the table from binder rather than SharedObjects, so it works on a freshly saved binder
    // too.
    DataResultSet drset = (DataResultSet)binder.getResultSet(m_tableName);
    if (drset == null) return;

    // comma separated names of the forced conversion rules
    String forcedRules = getForcedConversionRule(drset);
    // An empty result removes the environment key, so no stale list remains.
    if (forcedRules.length() > 0)
    {
	SharedObjects.putEnvironmentValue("ForcedConversionRules", forcedRules);
    }
    else
    {
	SharedObjects.removeEnvironmentValue("ForcedConversionRules");
    }

    Vector fragments = getFragmentOnlyCriteriaArray(drset);
    int size = fragments.size();
    for(int i = 0; i < size; i++) {
         String s = (String)fragments.elementAt(i);
	 // Only adds keys; a name:IsFragmentOnly key already present in the environment keeps its
	 // value.
	 if (null == SharedObjects.getEnvironmentValue(s)) {
             SharedObjects.putEnvironmentValue(s,"1");
	 }
    }

    // Rules no longer flagged drop their key, unless config.cfg defines it.
    try
    {
        FieldInfo[] fi = ResultSetUtils.createInfoList(drset, COLUMNS,
                         true);
        for (drset.first(); drset.isRowPresent(); drset.next())
        {
            String key = drset.getStringValue(fi[dcNameIndex].m_index)+":"+m_isFragmentOnly;
            if (!fragments.contains(key) && (null == m_adminServerConfig
                || null == m_adminServerConfig.getProperty(key)))
            {
                SharedObjects.removeEnvironmentValue(key);
            }
        }
    } catch (DataException e) {
	// ignore exceptions
    }

} // loadRulesValues()

public static String getForcedConversionRule(DataResultSet drset)
{
    // Starts from the config.cfg list and appends each rule whose forced flag is "true". Example:
    // config.cfg "A" and rule B forced gives "A,B"; a name in both appears twice.
    String rule = (null == m_adminServerConfig) ? "" : m_adminServerConfig.getProperty(m_forcedConversionRules,"");
    try
    {
        FieldInfo[] fi = ResultSetUtils.createInfoList(drset, COLUMNS,
                         true);

        // A DataException stops the scan and returns the names gathered so far.
        for (drset.first(); drset.isRowPresent(); drset.next())
        {
            String dcForcedConversion = drset.getStringValue(fi[dcForcedIndex].m_index);
	    if (dcForcedConversion.equals("true"))
	    {
	         if (!rule.equals("")) rule = rule + ",";
		 rule = rule + drset.getStringValue(fi[dcNameIndex].m_index);
	    }
        }
    } catch (DataException e) {
	// ignore anything
    }

    return rule;
}

/**
 * Returns one name:IsFragmentOnly key per rule whose fragment flag is exactly "true"; a
 * DataException leaves the list partial.
 */
public static Vector getFragmentOnlyCriteriaArray(DataResultSet drset)
{
    Vector rows = new Vector();

    try
    {
        FieldInfo[] fi = ResultSetUtils.createInfoList(drset, COLUMNS,
                         true);

        for (drset.first(); drset.isRowPresent(); drset.next())
        {
            String dcIsFragmentOnly = drset.getStringValue(fi[dcFragmentIndex].m_index);
	    if (dcIsFragmentOnly.equals("true"))
	    {
	         rows.add(drset.getStringValue(fi[dcNameIndex].m_index)+":"+m_isFragmentOnly);
            }
        }
    } catch (DataException e) {
	// ignore exceptions
    }

    return rows;
}

    /**
       Utility function to help upgrading of older 7.5 resultSet tables.
       Builds new conversion table using old data resultSet.. so we do not
       have to rebuild all the table entries if we add or remove columns from
       the table
    */
public static DataResultSet upgrade75Table(DataResultSet drset75, 
    DataBinder binder) throws DataException
{
    // Rows are read through COLUMNS75 positions and rebuilt in COLUMNS order, keeping the four old
    // values and appending defaults "hcst", "false", "false".
    DataResultSet drset = new DataResultSet(COLUMNS);
    FieldInfo[] oldfi = ResultSetUtils.createInfoList(drset75,
        COLUMNS75, true);
    for (drset75.first(); drset75.isRowPresent(); drset75.next())
    {
        // reset row to new size used by new config table
        String oldCriteriaName, oldCriteria, oldCriteriaTemplate, oldCriteriaLayout;
        oldCriteriaName = drset75.getStringValue(oldfi[0].m_index);
        oldCriteria = drset75.getStringValue(oldfi[1].m_index);
        oldCriteriaTemplate = drset75.getStringValue(oldfi[2].m_index);
        oldCriteriaLayout = drset75.getStringValue(oldfi[3].m_index);

        Vector row = new Vector();

        row.add(oldCriteriaName);
        row.add(oldCriteria);
        row.add(oldCriteriaTemplate);
        row.add(oldCriteriaLayout);
        row.add("hcst");
        row.add("false");
        row.add("false");

        drset.addRow(row);
    }

    // return new table here, binder version gets discarded
    binder.addResultSet(m_tableName, drset);
    // The converted table replaces whatever binder held under m_tableName.
    return drset;
}

    /**
       Utility function to help upgrading of older 5.1 resultSet tables.
       Builds new conversion table using old data resultSet.. so we do not
       have to rebuild all the table entries if we add or remove columns from
       the table
    */
private static DataResultSet upgrade51Table(DataResultSet drset51, 
    DataBinder binder) throws DataException
{
    // fi places the three old values by their COLUMNS positions; the remaining four slots are
    // filled by literal index below.
    DataResultSet drset = new DataResultSet(COLUMNS);
    FieldInfo[] fi = ResultSetUtils.createInfoList(drset, COLUMNS,
        true);
    FieldInfo[] oldfi = ResultSetUtils.createInfoList(drset51,
        COLUMNS51, true);
    for (drset51.first(); drset51.isRowPresent(); drset51.next())
    {
        // reset row to new size used by new config table
        String oldCriteriaName, oldCriteria, oldCriteriaTemplate;
        oldCriteriaName = drset51.getStringValue(oldfi[0].m_index);
        oldCriteria = drset51.getStringValue(oldfi[1].m_index);
        oldCriteriaTemplate = drset51.getStringValue(oldfi[2].m_index);
        Vector row = new Vector();
        // setSize creates all seven slots first so setElementAt can write any position.
        row.setSize(COLUMNS.length);
        row.setElementAt(oldCriteriaName, fi[0].m_index); 
        row.setElementAt(oldCriteria, fi[1].m_index); 
        row.setElementAt(oldCriteriaTemplate, fi[2].m_index); 
        row.setElementAt("", 3); 
        row.setElementAt("hcst", 4);
        row.setElementAt("false", 5);
        row.setElementAt("false", 6);

        drset.addRow(row);
    }

    // return new table here, binder version gets discarded
    binder.addResultSet(m_tableName, drset);
    return drset;
}

/*
   if the dataResultSet table was upgraded the new fields in the table were 
   not initialized.
*/
private static void upgradeUninitialized46TableEntries(DataResultSet drset)
{
    // Fills every row's newer columns with the same defaults the other upgrades use: empty layout,
    // "hcst", "false", "false".
    if (null != drset)
    {
        drset.fillField(dcLayoutIndex, "");
        drset.fillField(dcExtensionIndex, "hcst");
        drset.fillField(dcForcedIndex, "false");
        drset.fillField(dcFragmentIndex, "false");
    }
}

/**
 * Returns a fixed string whatever arg is.
 */
public static Object idcVersionInfo(Object arg)
{
	return "releaseInfo=dev,releaseRevision=$Rev: 157355 $";
}
}

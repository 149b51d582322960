/*
 * Applies rows of configuration tables to the operating system environment, where each envSetting
 * row gets its value from its override script, or from its default script when the override gives
 * nothing. updateRefineryEnvironment sets those values on the running process and, where the
 * registry is supported, writes winRegistrySetting rows to the Windows registry according to
 * per-row update flags. buildEnvironmentArray instead collects the values into NAME=value strings.
 * Both public entry points call init first, which builds the script evaluator that every later
 * evaluation uses and refreshes conversion configuration data. All native reads and writes go
 * through the one m_utils instance.
 */
package cymevik.server;

import cymevik.convert.ConversionScriptEvaluator;
import cymevik.convert.PathUtils;
import cymevik.data.ConversionDataManager;

import zendatra.common.EnvUtils;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.NativeOsUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataResultSet;
import zendatra.shared.SharedObjects;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class OSEnvironmentUtils
{
    /**
     * The single native helper used for every environment and registry read and write in this
     * class.
     */
    protected NativeOsUtils m_utils = new NativeOsUtils();
    /**
     * Replaced with a new evaluator on each init call and null before the first one, so
     * updateCurrentEnvironment needs init to have run.
     */
    protected ConversionScriptEvaluator m_scriptEval;

    /**
     * Update the environment of the refinery process from the
     * OsEnvironmentSettings table, after merging the given properties
     * into the script evaluator.
     */
    public void updateRefineryEnvironment(Properties updateProps)
        throws ServiceException
    {
        // The deprecated-usage report is made on every call, and the full update is still carried
        // out afterwards.
        Report.deprecatedUsage("OSEnvironmentUtils.updateRefineryEnvironment() " +
           "has been deprecated. Conversion steps can now edit the environment " +
           "of a child process.");
        // Must come before the merge below, because init replaces m_scriptEval with a new
        // evaluator and properties merged earlier would be lost.
        init();
        m_scriptEval.mergerToBinder(updateProps);
        // A null table is passed on, and updateCurrentEnvironment treats it as having no settings
        // to apply.
        DataResultSet envSettings =
            SharedObjects.getTable("OsEnvironmentSettings");
        // Update the environment.
        updateCurrentEnvironment(envSettings);
    }

    protected void init()
        throws ServiceException
    {
        // The evaluator is cached in this context under the name ConversionScriptEvaluator, so
        // objects built from the same context, such as the ConversionDataManager below, can look
        // it up; it is cached before the configuration refresh runs.
        ExecutionContextAdaptor cxt = new ExecutionContextAdaptor();
        m_scriptEval = new ConversionScriptEvaluator(cxt);
        PathUtils engPathUtils = new PathUtils(m_scriptEval);
        engPathUtils.init();
        cxt.setCachedObject("ConversionScriptEvaluator", m_scriptEval);
        ConversionDataManager convData = new ConversionDataManager(cxt);
        convData.refreshConfigurationData();
    }

    @Deprecated
    protected void updateCurrentEnvironment(DataResultSet envSettings)
    {
        Report.deprecatedUsage("OSEnvironmentUtils.updateCurrentEnvironment() " +
          "has been deprecated. Conversion steps can now edit the environment " +
          "of a child process.");
        if (envSettings != null)
        {
            // Read once per call rather than once per row; when it is false, winRegistrySetting
            // rows are skipped without any trace.
            final boolean isRegistySupport = m_utils.isWindowsRegistrySupported();
            for (envSettings.first(); envSettings.isRowPresent(); envSettings.next())
            {
                Map<String, String> row = envSettings.getCurrentRowMap();
                String esType = row.get("esType");
                String esName = row.get("esName");
                String esUpdateType = row.get("esUpdateType");
                // Flags come from a comma-separated list, so an esUpdateType of "append, reg_path"
                // sets both APPEND and REG_PATH.
                Properties updateFlags = buildUpdateFlags(esUpdateType);
                String esDefault = row.get("esDefault");
                String esOverRide = row.get("esOverRide");
                if (esType.equalsIgnoreCase("envSetting"))
                {
                    // The override script is tried first; if it evaluates to null or an empty
                    // string, the default script supplies the value instead.
                    String newVal = m_scriptEval.evaluateScriptEx(esOverRide, true);
                    if (newVal == null || newVal.length() == 0)
                    {
                        newVal = m_scriptEval.evaluateScript(esDefault);
                    }
                    if (newVal != null)
                    {
                        // Values overwrite by default, and only ADDIFNOTSET clears forced so that
                        // an existing variable is kept. The flags are tested in the order APPEND,
                        // ADDIFNOTSET, ADDFORCE, and the first one that is set decides.
                        boolean forced = true;
                        if (isFlagSet("APPEND", updateFlags))
                        {
                            String curVal = m_utils.getEnv(esName);
                            // The new value is placed in front of the current one, so a new
                            // /opt/bin and a current /usr/bin with a ':' separator give
                            // /opt/bin:/usr/bin.
                            newVal = EnvUtils.convertPathToOSConventions(newVal);
                            if (curVal != null)
                            {
                                newVal = newVal + EnvUtils.getPathSeparator() + curVal;
                            }
                            forced = true;
                        } else if (isFlagSet("ADDIFNOTSET", updateFlags))
                        {
                            forced = false;
                        } else if (isFlagSet("ADDFORCE", updateFlags))
                        {
                            forced = true;
                        }
                        // setEnv also ignores empty strings, so a value that evaluates to ""
                        // leaves the variable unchanged.
                        setEnv(esName, newVal, forced);
                    }
                } else if (isRegistySupport && esType.equalsIgnoreCase("winRegistrySetting"))
                {
                    // Registry rows evaluate only the default script, and esOverRide is not read
                    // for them.
                    String regKey = FileUtils.windowsSlashes(esName);
                    String regVal = m_scriptEval.evaluateScript(esDefault);
                    // Stays null when none of REG_PATH, REG_STRING or REG_DWORD is set, and that
                    // null is passed on to setRegistryValue.
                    String regType = null;
                    if (isFlagSet("REG_PATH", updateFlags))
                    {
                        regVal = FileUtils.windowsSlashes(regVal);
                        regType = "string";
                    } else if (isFlagSet("REG_STRING", updateFlags))
                    {
                        regType = "string";
                    } else if (isFlagSet("REG_DWORD", updateFlags))
                    {
                        regType = "dword";
                    }
                    boolean forced = true;
                    if (isFlagSet("APPEND", updateFlags))
                    {
                        String curVal = m_utils.getRegistryValue(regKey);
                        if (curVal != null)
                        {
                            // The current registry value comes first, and the converted new value
                            // follows it after a path separator.
                            regVal = curVal + EnvUtils.getPathSeparator()
                                + EnvUtils.convertPathToOSConventions(regVal);
                        }
                        forced = true;
                    } else if (isFlagSet("ADDIFNOTSET", updateFlags))
                    {
                        forced = false;
                    } else if (isFlagSet("ADDFORCE", updateFlags))
                    {
                        forced = true;
                    }
                    setRegistry(regKey, regVal, regType, forced);
                }
            }
        }
    }

    /**
     * Returns null when the named table is absent; otherwise it returns one NAME=value string per
     * distinct map key, in HashMap iteration order rather than table order. Only envSetting rows
     * are used and other types are traced and skipped. esUpdateType is never read and the live
     * environment is never consulted, so update flags have no effect here.
     */
    public String[] buildEnvironmentArray(String envTableName)
        throws ServiceException
    {
        init();
        String[] env = null;
        DataResultSet envSettings = SharedObjects.getTable(envTableName);
        if (envSettings != null)
        {
            Map<String, String> envBuilder = new HashMap<String, String>();
            for (envSettings.first(); envSettings.isRowPresent(); envSettings.next())
            {
                Map<String, String> row = envSettings.getCurrentRowMap();
                String esType = row.get("esType");
                String esName = row.get("esName");
                String esDefault = row.get("esDefault");
                String esOverRide = row.get("esOverRide");
                if (esType.equalsIgnoreCase("envSetting"))
                {
                    String newVal = m_scriptEval.evaluateScriptEx(esOverRide, true);
                    if (newVal == null || newVal.length() == 0)
                    {
                        newVal = m_scriptEval.evaluateScript(esDefault);
                    }
                    if (newVal != null)
                    {
                        // PATH rows accumulate, and each later value goes in front of the earlier
                        // ones, so rows A then B with a ';' separator give B;A.
                        if (esName.equalsIgnoreCase("PATH"))
                        {
                            String curCustomPath = envBuilder.get("PATH");
                            if (curCustomPath != null)
                            {
                                newVal = newVal + EnvUtils.getPathSeparator()
                                     + curCustomPath;
                            }
                        }
                        // For names other than PATH, a later row with the same esName replaces the
                        // earlier value.
                        envBuilder.put(esName, newVal);
                    }
                } else
                {
                    Report.trace("refinery",
                      "OSEnvironmentUtils.buildEnvironmentArray() ignoring type: " + esType, null);
                }
            }

            int size = envBuilder.size();
            env = new String[size];
            int i = 0;
            for (Map.Entry<String, String> entry : envBuilder.entrySet()) {
                Object key   = entry.getKey();
                String value = entry.getValue();
                String envStr = key + "=" + value;
                env[i++] = envStr;
            }
        }
        return env;
    }

    protected Properties buildUpdateFlags(String updateTypeList)
    {
        Vector updateV = StringUtils.parseArray(updateTypeList, ',', ',');
        Properties updateTypeProps = new Properties();
        for (int u = 0; u < updateV.size(); u++)
        {
            // Entries are upper-cased and trimmed, so the case-insensitive lookups in isFlagSet
            // match them, and repeated entries collapse to one key.
            String type = ((String)updateV.elementAt(u)).toUpperCase().trim();
            updateTypeProps.put(type, "1");
        }
        return updateTypeProps;
    }

    protected boolean isFlagSet(String flag, Properties props)
    {
        // The flag is upper-cased to match the keys made by buildUpdateFlags, and a missing key
        // gives null, which falls back to false.
        String val = props.getProperty(flag.toUpperCase());
        return StringUtils.convertToBool(val, false);
    }

    /**
     * When force is false and the key already has a value, nothing is written. A nonzero return
     * code from setRegistryValue becomes a localized message that is logged as an error, and every
     * written outcome is traced.
     */
    protected void setRegistry(String regKey, String regVal, String regType,
             boolean force)
    {
        String curVal = m_utils.getRegistryValue(regKey);
        if (curVal != null && !force)
        {
            Report.trace("ref-config",
               "Registry key not changed key '" + regKey
               + "' not changed, set to: '" + curVal + "'", null);
            return;
        }

        long rc = m_utils.setRegistryValue(regKey, regVal, regType);
        String msg;
        if (rc == 0)
        {
            msg = "setting registry key \"" + regKey + "\" to \""
                  + regVal + "\"";
        } else
        {
            msg = m_utils.getErrorMessage((int)rc);
            msg = LocaleUtils.encodeMessage("csUnableToSetRegistryEntry",
                      msg, regKey, regVal);
            Log.error(msg);
        }
        Report.trace("ref-config", msg, null);
    }

    /**
     * Null or empty data never changes the environment. With force false an existing variable is
     * left as it is; otherwise the value is written and traced.
     */
    protected void setEnv(String env, String data, boolean force)
    {
        if (data != null && data.length() > 0)
        {
            String org = m_utils.getEnv(env);
            if ((org != null) && !force)
            {
                Report.trace("ref-config", "System variable '" + env
                     + "' not changed, set to: '" + org + "'", null);
                return;
            }
            m_utils.setEnv(env, data);
            Report.trace("ref-config", "System variable '" + env
                 + "' updated to: '" + data + "'", null);
        } else
        {
            Report.trace("ref-config", "System variable '" + env
                 + "' not changed, nothing to set", null);
        }
    }

    /**
     * Returns a fixed string of comma-separated release fields and ignores arg.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 74783 $";
    }
}

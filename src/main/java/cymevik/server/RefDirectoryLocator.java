/*
 * Supplies the directory layout and table-merge configuration for the refinery server. init
 * installs the refinery key-to-path map into DirectoryLocator and fills m_directories with default
 * subdirectory names. The getters depend on init having run, because they read m_directories
 * whenever a binder has no local value. initLocalization loads tracing options, encoding maps and
 * localized strings and makes sure the "dr" resource prefix is requested, and
 * loadRefineryMergeRules registers table merge rules with ComponentLoader.
 */
package cymevik.server;

import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataSerializeUtils;
import zendatra.resource.ResourceLoader;
import zendatra.resource.ResourceUtils;
import zendatra.resource.TableMergeRule;
import zendatra.serialize.DataBinderSerializer;
import zendatra.server.ComponentLoader;
import zendatra.server.DirectoryLocator;
import zendatra.server.IdcSystemConfig;
import zendatra.shared.SharedLoader;
import zendatra.shared.SharedObjects;

import java.util.Properties;

/**
 * RefDirectoryLocator. This class is used to define subdirectories of the
 * refinery. For modules with multiple subdirectories, these subdirectories
 * can be determined by calling specific methods of this class.
 */
public class RefDirectoryLocator
{
    /**
     * Each pair maps a directory key to a path, and values that begin with $ refer to another key,
     * as TempDir does with $VaultDir/~temp/.
     */
    public static final String[][] m_refineryServerDirMap = {
        { "WeblayoutDir", "weblayout/" },
        { "WebLogDir", "$WeblayoutDir/groups/secure/logs/" },
        { "BinDir", "bin/" },
        { "VaultDir", "vault/" },
        { "TempDir", "$VaultDir/~temp/" },
        { "ConfigDir", "config/" },
        { "QueueDir", "queue/" },
        { "DataDir", "data/" },
        { "SubjectsDir", "$DataDir/subjects/" },
        { "ProviderDir", "$DataDir/providers/" },
        { "IdcResourcesDir", "$IdcHomeDir/resources/" },
        { "IdcNativeDir", "$IdcHomeDir/native/" },
        { "UserProfilesDir", "$DataDir/users/profiles" },
        { "ComponentDir", "custom/" },
    };

    /**
     * Columns are the source table, target table, key column and load order; the load order is a
     * decimal string that loadRefineryMergeRules parses with Integer.parseInt.
     */
    public static final String[][] m_refineryTableMergeRules = {
       { "RefineryTemplates", "ZendatraTemplates", "name", "1"},
       { "RefineryScriptExtensions", "IdocScriptExtensions", "name", "1"},
       { "RefineryPublishedStaticFiles", "PublishedStaticFiles", "class", "1"}
    };

    // Default subdirectories, relative to ZendatraDir, used when the
    // binder does not set them.
    protected static String[][] DEFAULTS = {
        { "BinDir",    "bin/" },
        { "ConfigDir", "config/" },
        { "DataDir",   "data/" },
        { "ScriptDir", "script/" },
    };

    /**
     * Null until init runs, and the getters dereference it only when a binder lacks a local value,
     * so calling them before init fails in that case.
     */
    protected static Properties m_directories = null;

    /**
     * Install the refinery directory map and load the default subdirectories.
     */
    public static void init()
    {
        // Replaces the shared map reference, so whatever map DirectoryLocator held before is no
        // longer used.
        DirectoryLocator.m_keyDirMap = m_refineryServerDirMap;
        m_directories = new Properties();
        for (int i = 0; i < DEFAULTS.length; i++)
        {
            m_directories.put(DEFAULTS[i][0], DEFAULTS[i][1]);
        }
    }

    /**
     * Get the config directory. If it is not set locally, return
     * ZendatraDir followed by the default config subdirectory.
     */
    public static String getConfigDir(DataBinder serverData)
            throws DataException
    {
        // ZendatraDir may come from anywhere in the binder, but ConfigDir only from its local
        // values. The two are joined without adding a separator, so ZendatraDir /idc/ with no
        // local ConfigDir gives /idc/config/.
        String idcDir = serverData.get("ZendatraDir");
        String retVal = serverData.getLocal("ConfigDir");
        if (retVal == null)
        {
            retVal = idcDir + m_directories.get("ConfigDir");
        }
        return retVal;
    }

    /**
     * Get the bin directory. If it is not set locally, return
     * ZendatraDir followed by the default bin subdirectory.
     */
    public static String getBinDir(DataBinder serverData) throws DataException
    {
        // Follows the same rule as getConfigDir, with bin/ as the default.
        String idcDir = serverData.get("ZendatraDir");
        String retVal = serverData.getLocal("BinDir");
        if (retVal == null)
        {
            retVal = idcDir + m_directories.get("BinDir");
        }
        return retVal;
    }

    /**
     * Get the data directory. If it is not set locally, return
     * ZendatraDir followed by the default data subdirectory.
     */
    public static String getAppDataDirectory(DataBinder serverData) throws DataException
    {
        // Follows the same rule as getConfigDir, with data/ as the default.
        String idcDir = serverData.get("ZendatraDir");
        String retVal = serverData.getLocal("DataDir");
        if (retVal == null)
        {
            retVal = idcDir + m_directories.get("DataDir");
        }
        return retVal;
    }

    /**
     * Load up localized resources files.
     */
    protected static void initLocalization() throws DataException,
            ServiceException
    {
        // The serializer is installed first, so the data binder files read below use it.
        DataSerializeUtils.setDataSerialize(new DataBinderSerializer());
        String resDir = DirectoryLocator.getResourcesDirectory();
        String dataDir = DirectoryLocator.getAppDataDirectory();

        // Load up tracing options for the refinery.
        String configDataDir = dataDir + "config/";
        // Tracing options are loaded only when checkFile returns 0 for the data config directory.
        if (FileUtils.checkFile(configDataDir, false, false) == 0)
        {
            DataBinder tracing = new DataBinder();
            ResourceUtils.serializeDataBinder(configDataDir, "tracing.hda", tracing,
                    false, false);
            SharedLoader.configureTracing(tracing);
        }

        // Fall back to the shared resources directory if std_encoding.htm is missing.
        if (FileUtils.checkFile(resDir + "std_encoding.htm", true, false) != 0)
        {
            // Only the resource directory switches to ServerSharedDir plus config/resources/, and
            // dataDir stays as it was.
            resDir = SharedObjects.getEnvironmentValue("ServerSharedDir");
            resDir += "config/resources/";
        }

        // Make sure the refinery's "dr" resource prefix is loaded.
        SharedObjects.putEnvironmentValue("DefaultApplicationName", "ibr");
        String localeLoadList = SharedObjects.getEnvironmentValue("ExtraResourcePrefixes");
        // A substring test decides whether "dr" is already listed. If it is not, "dr" is appended,
        // so "abc" becomes "abc,dr", and a missing or empty list becomes just "dr".
        if (localeLoadList == null || localeLoadList.indexOf("dr") == -1)
        {
            String newList = "dr";
            if (localeLoadList != null && localeLoadList.length() > 0)
            {
                newList = localeLoadList + ",dr";
            }
            SharedObjects.putEnvironmentValue("ExtraResourcePrefixes",
                    newList);
        }
        // The encoding map and system encoding info are loaded before the localization strings,
        // which are read from the chosen resource directory and the data directory.
        IdcSystemConfig.loadEncodingMap(resDir);

        // Load system encoding info.
        IdcSystemConfig.loadSystemEncodingInfo();
        ResourceLoader.loadLocalizationStrings(resDir, dataDir, null);
        IdcSystemConfig.configLocalization();
    }

    /**
     * Load up refinery merge rules
     */
    protected static void loadRefineryMergeRules()
    {
        for (int i = 0; i < m_refineryTableMergeRules.length; i++)
        {
            String from = m_refineryTableMergeRules[i][0];
            String to = m_refineryTableMergeRules[i][1];
            String column = m_refineryTableMergeRules[i][2];
            String sOrder = m_refineryTableMergeRules[i][3];
            // Rules are appended without any check for existing ones, so each call adds all three
            // rules again.
            int loadOrder = Integer.parseInt(sOrder);
            TableMergeRule rule = new TableMergeRule(from, to, column, loadOrder);
            ComponentLoader.m_mergeRules.addElement(rule);
        }
    }

    /**
     * Returns a fixed string of comma-separated release fields and ignores arg.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 83998 $";
    }
}

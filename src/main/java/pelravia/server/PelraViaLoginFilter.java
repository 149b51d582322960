/*
 * Prepares the tracker's working files when the server invokes it as a login filter, then
 * publishes selected settings into the shared environment. doCheckInstall derives the new
 * data-directory paths and the component's own setup paths, and creates the missing folders. It
 * then migrates old-style data and logs, merges sct.cfg, and copies first-time files. It runs
 * before SctConfigInfo.init, so the files are in place before config values are read through
 * SctConfigInfo.getConfigVal. doSetupIdcAuthExtraConfigParams and doCheckJalviVex then write
 * environment values through SharedObjects. The directory fields are filled only by doCheckInstall
 * and read later by fixupConfig.
 */
package pelravia.server;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.utils.ComponentLocationUtils;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Implements the server's filter interface, so doFilter is the only entry point the server calls.
 * Every other method is a step driven from it.
 */
public class PelraViaLoginFilter implements FilterImplementor
{
    /**
     * COMP_NAME locates the installed component directory. COMP_NAME_LC is both the subfolder name
     * under the application data directory and the trace section used by trace.
     */
    protected static final String COMP_NAME    = "PelraVia";
    protected static final String COMP_NAME_LC = "pelravia";

    /**
     * These four paths are recomputed on every doCheckInstall call. Each ends in a slash, so file
     * names such as sct.cfg can be appended directly.
     */
    protected String m_sctConfigDir; // $ZENDATRA_DATA/pelravia/config/
    protected String m_sctBinDir;    // $ZENDATRA_DATA/pelravia/bin/
    protected String m_sctDataDir;   // $ZENDATRA_DATA/pelravia/data/
    protected String m_sctLogDir;    // $ZENDATRA_DATA/pelravia/log/

    /**
     * Built from the computed component location plus a trailing slash. The old-style setup,
     * resources, data and log paths all derive from it.
     */
    protected String m_compDir; // component install directory

    /**
     *---------------------------------------------------------------------------
     * Properties to force to new values for existing sct.cfg upgrade
     *---------------------------------------------------------------------------
     *
     */
    protected String[] m_priorConfigForceList = { "SctConfigVersionMajor",
                                                  "SctConfigVersionMinor",
                                                  "SctLogDir",
                                                  "SctFilterPluginLogDir",
                                                  "SctReductionLogDir",
                                                  "SctIdcAuthExtraConfigParams",
    };


    /**
     *---------------------------------------------------------------------------
     * Properties to replace for existing sct.cfg of an older version
     *---------------------------------------------------------------------------
     *
     */
    protected String[] m_existingConfigForceList = { "SctConfigVersionMajor",
                                                     "SctConfigVersionMinor",
    };

    /**
     *---------------------------------------------------------------------------
     * Directory entries to remove from install config - they will be replaced
     * programmatically based on the $ZENDATRA_DATA location as needed.
     *---------------------------------------------------------------------------
     *
     */
    protected static String[] m_sctDirList = { "SctFilterPluginLogDir",
                                               "SctDebugLogFilePath",
                                               "SctLogDir",
                                               "SctComponentDir",
                                               "SctReductionLogDir",
    };

    /**
     *---------------------------------------------------------------------------
     *---------------------------------------------------------------------------
     * IdcServer LoginFilter Interface
     *---------------------------------------------------------------------------
     *---------------------------------------------------------------------------
     *
     */

    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
                throws DataException, ServiceException
    {
        // Runs first because it creates the folders and config files that the later steps read.
        doCheckInstall();

        // Must come after doCheckInstall so that sct.cfg has already been merged or copied into
        // the config directory.
        SctConfigInfo.init();

        // Depends on SctConfigInfo having been initialised, since it reads
        // SctIdcAuthExtraConfigParams and each listed key through SctConfigInfo.getConfigVal.
        doSetupIdcAuthExtraConfigParams();

        // Any exception here is caught and traced inside the method, so this step never stops the
        // login.
        doCheckJalviVex();

        // Always lets the request continue. Install problems surface only as a DataException or
        // ServiceException thrown by doCheckInstall, for example when sct.cfg cannot be read or
        // written.
        return CONTINUE;
    }


    /**
     * Sets the directory fields and then, in a fixed order, creates folders, migrates old data,
     * merges the config and copies first-time files.
     */
    protected void doCheckInstall()
    throws DataException, ServiceException
    {
        /**
         * Process Present Directory Structure
         */
        String idcDir = SharedObjects.getEnvironmentValue("ZendatraDir");
        // idcDir is used only for this trace line.
        trace(false,"doCheckInstall","Instance root directory is " + idcDir);

        String idcDataDir = DirectoryLocator.getAppDataDirectory();

        /**
         * New Style Locations
         */
        trace(false,"doCheckInstall","Instance data directory is " + idcDataDir);

        // The data directory is concatenated with no separator, so it must already end in one. For
        // example, /srv/idc/data/ yields /srv/idc/data/pelravia/config/.
        m_sctConfigDir = idcDataDir + COMP_NAME_LC + "/config/";
        m_sctBinDir    = idcDataDir + COMP_NAME_LC + "/bin/";
        m_sctDataDir   = idcDataDir + COMP_NAME_LC + "/data/";
        m_sctLogDir    = idcDataDir + COMP_NAME_LC + "/log/";

        // These are the new-style destinations; every copy or merge below writes into them.
        String trackerConfigPath  = m_sctConfigDir + "sct.cfg";
        String trackerInfoPath    = m_sctConfigDir + "trackerinfo.cfg";

        // Filter definition files that are copied only when absent, so site edits are kept.
        String trackerServiceFilterPath  = m_sctConfigDir + "SctServiceFilter.hda";
        String trackerAppFilterPath      = m_sctConfigDir + "SctApplicationFilter.hda";


        /**
         * Old Style Constructed Locations - maintained for upgrades
         */
        m_compDir   = FileUtils.getDirectory(ComponentLocationUtils.computeAbsoluteComponentLocation(COMP_NAME)) + "/";

        // The component location is reduced to its directory and given a trailing slash before the
        // old-style subfolders are appended.
        trace(false,"doCheckInstall","m_compDir is " + m_compDir);

        String compSetupDir     = m_compDir + "setup/";
        String compResourcesDir = m_compDir + "resources/";
        String compDataDir      = m_compDir + "data/";
        String compLogDir       = m_compDir + "log/";

        // Files shipped in the component's setup folder. They are the source for first-time copies
        // and the baseline for the sct.cfg merge.
        String trackerSetupConfigPath  = compSetupDir + "sct.cfg"; // just installed
        String trackerSetupInfoPath    = compSetupDir + "trackerinfo.cfg"; // just installed

        String trackerSetupServiceFilterPath  = compSetupDir + "SctServiceFilter.hda"; // just installed
        String trackerSetupAppFilterPath      = compSetupDir + "SctApplicationFilter.hda"; // just installed

        // Location of sct.cfg in the prior layout. It is only read for migration and never written
        // here.
        String trackerOldStyleConfigPath  = compResourcesDir + "sct.cfg";

        /** build out the new-style deployment tree - safety check */
        FileUtils.checkOrCreateSubDirectory(idcDataDir, COMP_NAME_LC + "/config/");
        // The data and log folders are not created in this group. Their absence is what the checks
        // below use to detect a first run and trigger migration of old-style data and logs.
        FileUtils.checkOrCreateSubDirectory(idcDataDir, COMP_NAME_LC + "/bin/");


        /** check for new-style data - snag old ones if upgrade deployment */
        trace(false,"doCheckInstall","Checking newDataDir at " + m_sctDataDir);
        File newDataDir = new File(m_sctDataDir);
        if ( newDataDir == null )
            trace(false,"doCheckInstall","Yikes!!! - NULL newDataDir at " + m_sctDataDir);

        // Only when the new data folder does not yet exist is it created and the old component
        // data copied. Existing new-style data is therefore never overwritten by this step.
        if ( !newDataDir.exists() )
        {
            newDataDir = null;
            trace(false,"doCheckInstall","Creating newDataDir at " + m_sctDataDir);
            FileUtils.checkOrCreateSubDirectory(idcDataDir, COMP_NAME_LC + "/data/");

            trace(false,"doCheckInstall","Checking for old style data at " + compDataDir);
            File oldDataDir = new File(compDataDir);
            if ( oldDataDir.exists() )
            {
                trace(false,"doCheckInstall","Copying old style data from " + compDataDir + " to " + m_sctDataDir);
                // Copies the old data tree into the new folder. This code does not delete the old
                // folder.
                FileUtils.copyDirectory(oldDataDir, new File(m_sctDataDir), 255, true);
            }
        }
        trace(false,"doCheckInstall","Checking newLogDir at " + m_sctLogDir);
        File newLogDir = new File(m_sctLogDir);
        if ( newLogDir == null )
            trace(false,"doCheckInstall","Yikes!!! - NULL newLogDir at " + m_sctLogDir);

        // Mirrors the data-folder handling: logs are created and migrated only when the new log
        // folder is missing.
        if ( !newLogDir.exists() )
        {
            newLogDir = null;
            trace(false,"doCheckInstall","Creating newLogDir at " + m_sctLogDir);
            FileUtils.checkOrCreateSubDirectory(idcDataDir, COMP_NAME_LC + "/log/");

            trace(false,"doCheckInstall","Checking for old style logs at " + compLogDir);
            File oldLogDir = new File(compLogDir);
            if ( oldLogDir.exists() )
            {
                trace(false,"doCheckInstall","Copying old style logs from " + compLogDir + " to " + m_sctLogDir);
                FileUtils.copyDirectory(oldLogDir, new File(m_sctLogDir), 255, true);
            }
        }

        /** merge setup config with installed config - either first install or upgrade */
        trace(false,"doCheckInstall","Calling doConfigSetupMerge ...");
        // Decides between a fresh install, an upgrade of an existing new-style sct.cfg, and a
        // migration of an old-style one. The result is written to trackerConfigPath.
        doConfigSetupMerge(trackerSetupConfigPath, trackerOldStyleConfigPath, trackerConfigPath);

        /** check for trackerinfo file - for first-time installs */
        trace(false,"doCheckInstall","Check for existing trackerinfo.cfg at " + trackerInfoPath);
        File fc = new File(trackerInfoPath);
        // trackerinfo.cfg is copied only when absent, so a file already in the config folder is
        // left untouched on later logins.
        if ( !fc.exists() )
        {
            trace(false,"doCheckInstall","Copy fresh trackerinfo.cfg from " + trackerSetupInfoPath
                                            + " to " + trackerInfoPath);
            FileUtils.copyFile(trackerSetupInfoPath, trackerInfoPath);
        }

        /** check for service filter hda file - for first-time installs */
        trace(false,"doCheckInstall","Check for existing SctServiceFilter.hda at " + trackerServiceFilterPath);
        File fsf = new File(trackerServiceFilterPath);
        // The existing filter file takes precedence; the setup copy is used only when none exists
        // yet.
        if ( fsf.exists() )
        {
            trace(false,"doCheckInstall","Found existing SctServiceFilter.hda - no supercede.");
        }
        else
        {
            trace(false,"doCheckInstall","Copy fresh SctServiceFilter.hda from " + trackerSetupServiceFilterPath
                                            + " to " + trackerServiceFilterPath);
            FileUtils.copyFile(trackerSetupServiceFilterPath, trackerServiceFilterPath);
        }

        /** check for application filter hda file - for first-time installs */
        trace(false,"doCheckInstall","Check for existing SctApplicationFilter.hda at " + trackerAppFilterPath);
        File faf = new File(trackerAppFilterPath);
        // Same rule as the service filter: an existing application filter file is never replaced.
        if ( faf.exists() )
        {
            trace(false,"doCheckInstall","Found existing SctApplicationFilter.hda - no supercede.");
        }
        else
        {
            trace(false,"doCheckInstall","Copy fresh SctApplicationFilter.hda from " + trackerSetupAppFilterPath
                                            + " to " + trackerAppFilterPath);
            FileUtils.copyFile(trackerSetupAppFilterPath, trackerAppFilterPath);
        }
    }

    /**
     * Add to IdcAuthExtraConfigParams to save External Properties data
     *
     */
    protected void doSetupIdcAuthExtraConfigParams()
    {
        // The current server-wide list, which the tracker's own entries are appended to below.
        String scsConfig   = SharedObjects.getEnvironmentValue("IdcAuthExtraConfigParams");
        // A comma-separated list of key names whose values should be taken from sct.cfg.
        String sctAddOnConfig = SctConfigInfo.getConfigVal("SctIdcAuthExtraConfigParams");

        trace(false,"doSetupIdcAuthExtraConfigParams","For SctIdcAuthExtraConfigParams found " + sctAddOnConfig);

        // Both flags start true and are cleared only when sct.cfg supplies an explicit value for
        // that key. A true flag means the default is added.
        boolean forceDefaultUseLock = true;
        boolean forceDefaultLockPort = true;
        String  mandatoryDefaults = "";

        if ( sctAddOnConfig != null )
        {
            // Splits the add-on setting into individual key names.
            List vars = StringUtils.makeListFromSequenceSimple(sctAddOnConfig);

            for ( int idx = 0; idx < vars.size(); idx++ )
            {
                String key = (String)vars.get(idx);

                /** Check sct.cfg for an override value */
                String val = SctConfigInfo.getConfigVal(key);
                trace(false,"doSetupIdcAuthExtraConfigParams","For sct.cfg value of " + key + " found " + val);
                // Only keys with a value in sct.cfg are pushed into the environment. Keys without
                // a value are still added to the list saved below.
                if ( val != null )
                {
                    trace(false,"doSetupIdcAuthExtraConfigParams","Stuffing value " + val + " into SharedObject " + key);
                    SharedObjects.putEnvironmentValue(key, val);

                    if ( key.equals("SctUseLock") )
                    {
                        trace(false,"doSetupIdcAuthExtraConfigParams","Found explicit UseLock = " + val);
                        forceDefaultUseLock = false;
                    }
                    if ( key.equals("SctLockPort") )
                    {
                        trace(false,"doSetupIdcAuthExtraConfigParams","Found explicit LockPort = " + val);
                        forceDefaultLockPort = false;
                    }
                }
            }
            // The leading comma is needed because these names are appended directly after
            // sctAddOnConfig. For example, with add-on list SctFoo and an existing list Alpha, the
            // saved value becomes Alpha,SctFoo,SctUseLock,SctLockPort.
            if ( forceDefaultUseLock )
            {
                trace(false,"doSetupIdcAuthExtraConfigParams","Forcing UseLock param into list");
                mandatoryDefaults += ",SctUseLock";
            }
            if ( forceDefaultLockPort )
            {
                trace(false,"doSetupIdcAuthExtraConfigParams","Forcing LockPort param into list");
                mandatoryDefaults += ",SctLockPort";
            }

            /** Append operation to scs cfg default value */
            if ( scsConfig != null && scsConfig.length() > 0 )
            {
                trace(false,"doSetupIdcAuthExtraConfigParams","For IdcAuthExtraConfigParams found " + scsConfig);
                scsConfig = scsConfig + "," + sctAddOnConfig + mandatoryDefaults;
            }
            else
            {
                trace(false,"doSetupIdcAuthExtraConfigParams","For IdcAuthExtraConfigParams found NULL or EMPTY");
                scsConfig = sctAddOnConfig + mandatoryDefaults;
            }

            trace(false,"doSetupIdcAuthExtraConfigParams","Saving/updating IdcAuthExtraConfigParams to " + scsConfig);
            // Replaces the environment value on every call; the previous contents are kept only
            // through the concatenation above.
            SharedObjects.putEnvironmentValue("IdcAuthExtraConfigParams", scsConfig);

            // Defaults are written only for keys that sct.cfg did not set: SctUseLock becomes
            // False and SctLockPort becomes 4477.
            if ( forceDefaultUseLock )
            {
                trace(false,"doSetupIdcAuthExtraConfigParams","Forcing Default UseLock = False");
                SharedObjects.putEnvironmentValue("SctUseLock", "False");
            }
            if ( forceDefaultLockPort )
            {
                trace(false,"doSetupIdcAuthExtraConfigParams","Forcing Default LockPort = 4477");
                SharedObjects.putEnvironmentValue("SctLockPort", "4477");
            }
        }
        else
        {
            // When the add-on list is absent, nothing is changed, including the lock defaults.
            trace(false,"doSetupIdcAuthExtraConfigParams","NULL value for SctIdcAuthExtraConfigParams");
        }
    }

    /**
     * check for enabled site studio
     */
    protected void doCheckJalviVex()
    {
        // Every exception is caught and traced at the end, so a missing or malformed component
        // list never interrupts the login.
        try
        {
            /** locate the component list for this instance */
            String zendatraDir = DirectoryLocator.getZendatraDir();
            // The components folder sits under the application data directory, and the file name
            // is appended directly.
            String dir = DirectoryLocator.getAppDataDirectory() + "components/";
            String componentFile = "idc_components.hda";

            // A non-empty product name changes the list file name; for example, product foo reads
            // foo_components.hda instead of idc_components.hda.
            String idcProductName = SharedObjects.getEnvironmentValue("IdcProductName");
            trace(false,"doCheckJalviVex","For IdcProductName got " + idcProductName);
            if ( idcProductName != null && idcProductName.length() > 0 )
                componentFile = idcProductName + "_components.hda";
            trace(false,"doCheckJalviVex","Load component list from " + componentFile);
            File f = new File(dir + componentFile);
            // With no component list file, the check stops and SctJalviVexEnabled is left unset.
            if ( !f.exists() )
            {
                trace(false,"doCheckJalviVex","Internal Error - Unable to find component file at "
                            + dir + componentFile);
                return;
            }
            DataBinder ecBinder = ResourceUtils.readDataBinder(dir, componentFile);
            DataResultSet components = (DataResultSet)ecBinder.getResultSet("EditComponents");
            components.first();
            // Walks the rows until the component named JalviVex is found; rows before it are
            // skipped.
            while ( components.isRowPresent() )
            {
                String name = ResultSetUtils.getValue(components, "name");
                if ( name.equals("JalviVex") )
                {
                    String status = ResultSetUtils.getValue(components, "status");
                    // Any status other than exactly Enabled ends the check without setting the
                    // flag.
                    if ( !status.equals("Enabled") )
                        return;

                    String location = ResultSetUtils.getValue(components, "location");
                    DataBinder componentBinder = null;
                    try
                    {
                        // The row's location is relative and is appended directly to the instance
                        // directory.
                        componentBinder = ResourceUtils.readDataBinderFromPath(zendatraDir + location);
                    }
                    catch ( ServiceException se )
                    {
                        /** unreadable component definition - keep scanning */
                        components.next();
                        // Advancing before continue is required because continue skips the next()
                        // at the bottom of the loop; without it the same row would be read again
                        // indefinitely.
                        continue;
                    }
                    String featureList = componentBinder.getLocal("featureExtensions");
                    if ( featureList != null )
                    {
                        // Wrapping the list in commas makes indexOf match whole entries only. For
                        // example, A,PelraViaSupport becomes ,A,PelraViaSupport, and
                        // matches, while an entry named PelraViaSupportX would not. Entries
                        // with spaces after the commas also do not match.
                        featureList = "," + featureList + ",";
                        if ( featureList.indexOf(",PelraViaSupport,") != -1 )
                        {
                            trace(false,"doCheckJalviVex","Enabling JalviVex support");
                            SharedObjects.putEnvironmentValue("SctJalviVexEnabled", "true");
                            return;
                        }
                    }
                    // The first matching row decides the outcome; later rows are not examined.
                    return;
                }
                components.next();
            }
        }
        catch ( Exception ex )
        {
            // The exception is only traced, so the environment flag simply stays as it was.
            trace(false,"doCheckJalviVex","Unexpected Exception "
                        + ex + " checking JalviVex component version");
        }
    }


    /**
     * Merge install config with existing config.
     * This is used both to support "fresh" install and upgrades.
     *
     */
    protected void doConfigSetupMerge(String trackerSetupConfigPath,
                                      String trackerOldStyleConfigPath,
                                      String trackerConfigPath)
    throws DataException, ServiceException
    {
        // Each of these is null when its file does not exist, and the branches below are chosen
        // from that.
        Properties existingConfig = getProps(trackerConfigPath);
        Properties oldStyleConfig = getProps(trackerOldStyleConfigPath);
        Properties setupConfig    = getProps(trackerSetupConfigPath);

        // The trace is forced here, so it also prints to standard output.
        if ( setupConfig == null )
            trace(true,"doConfigSetupMerge","Yikes!!! - NULL setupConfig at path " + trackerSetupConfigPath);

        // With neither a new-style nor an old-style config present, the setup file is treated as a
        // fresh install and saved without its directory keys.
        if ( existingConfig == null &&  oldStyleConfig == null )
        {
            /** fresh install - drop directory locations from setup config */
            trace(false,"doConfigSetupMerge","Fresh install - copying setup sct.cfg");
            removeDirectoryPaths(m_sctDirList, setupConfig);
            putProps(setupConfig, trackerConfigPath);
        }
        else if ( existingConfig != null )
        {
            /** make sure new version is equaled or higher - never downgrade */
            String vMajor = existingConfig.getProperty("SctConfigVersionMajor");
            String vMinor = existingConfig.getProperty("SctConfigVersionMinor");
            // A missing version key is treated as corruption, and the setup config replaces the
            // file.
            if ( vMajor == null || vMinor == null )
            {

                /** problem here if strange corruption, just copy and upgrade */
                trace(false,"doConfigSetupMerge","Corrupt Version ID - copying setup sct.cfg");
                removeDirectoryPaths(m_sctDirList, setupConfig);
                putProps(setupConfig, trackerConfigPath);
            }
            else
            {
                // Versions are compared as strings, not numbers. Major 2 is retained. Major 1 with
                // any minor of 0 or above is retained, and only an installed major such as 0
                // reaches the merge branch.
                if ( vMajor.compareTo("1") > 0 )
                {
                    /** retain - installed config is a higher version */
                    trace(false,"doConfigSetupMerge","Existing sct.cfg higher major version - retaining");
                }
                else if ( vMajor.compareTo("1") == 0 && vMinor.compareTo("0") >= 0 )
                {
                    /** retain - installed config is a higher or same version */
                    trace(false,"doConfigSetupMerge","Existing sct.cfg higher or same version - retaining");
                }
                else
                {
                    /** lower version - upgrade */
                    trace(false,"doConfigSetupMerge","Merging existing sct.cfg");

                    /** merge in new or changed properties */
                    mergeConfig(m_existingConfigForceList, setupConfig, existingConfig);
                    // Directory keys are stripped before saving, so the stored sct.cfg carries no
                    // absolute paths from the setup file.
                    removeDirectoryPaths(m_sctDirList, existingConfig);
                    putProps(existingConfig, trackerConfigPath);
                }
            }
        }
        else if ( oldStyleConfig != null )
        {
            // Reached only when there is no new-style sct.cfg but the old-style one exists.
            trace(false,"doConfigSetupMerge","Upgrading prior version sct.cfg");

            /** migrate users custom settings from old-style and save to new style */
            mergeConfig(m_priorConfigForceList, setupConfig, oldStyleConfig);
            // The migrated config is written to the new-style path; the old-style file is left in
            // place.
            removeDirectoryPaths(m_sctDirList, oldStyleConfig);
            putProps(oldStyleConfig, trackerConfigPath);
        }
    }

    /**
     * Remove specified directory paths from config
     *
     */
    public void removeDirectoryPaths(String[] propList, Properties props)
    {
        // Null entries are skipped, and keys absent from props are a no-op for remove.
        for ( int i = 0; i < propList.length; i++ )
        {
            if ( propList[i] != null )
                props.remove(propList[i]);
        }
    }

    /**
     * Get Config file into properties object
     *
     */
    protected Properties getProps(String filePath)
    throws DataException, ServiceException
    {
        // Stays null when the file is absent. Callers can therefore tell "no file" apart from an
        // empty file, which yields an empty Properties object.
        Properties props = null;

        File f = new File(filePath);

        if ( f.exists() )
        { //Check for existence first and throw only if error occurs when reading
            try
            {
                props = new Properties();
                FileUtils.loadProperties(props, filePath);
            }
            catch ( IOException ioe )
            {
                // A read failure becomes a localized ServiceException that carries the file path
                // and the underlying error.
                String errMsg = LocaleUtils.encodeMessage("csSctLogErrCantLoadProps",
                                                           null,
                                                           filePath,
                                                           ioe.toString());
                throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
            }
        }
        return props;
    }

    /**
     * Save Properties to Disk
     *
     */
    protected void putProps(Properties props, String filepath)
    throws DataException, ServiceException
    {
        try
        {
            // The header comment records the current date in the default locale's medium date
            // format, with no time of day.
            String modString  = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());

            String msg = LocaleUtils.encodeMessage("csSctLogConfigLastModified", null, modString);
            // Opens the file for overwriting, so any previous contents are replaced entirely.
            OutputStream out = new FileOutputStream( filepath );
            props.store(out, msg);
            out.close();
        }
        catch ( IOException ioe )
        {
            String errMsg = LocaleUtils.encodeMessage("csSctLogErrCantSaveProps",
                                                        null,
                                                        filepath,
                                                        ioe.toString());
            // A write failure is wrapped in a localized ServiceException naming the path and the
            // cause.
            throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
        }
    }

    /**
     * Set directory locations in config from the computed paths.
     *
     */
    protected void fixupConfig(Properties props)
    {
        // Overwrites any existing values. It needs doCheckInstall to have set the directory fields
        // first, otherwise the values would be null.
        props.put("SctComponentDir", m_compDir);
        props.put("SctLogDir", m_sctDataDir);
        props.put("SctFilterPluginLogDir", m_sctDataDir);
        props.put("SctReductionLogDir", m_sctLogDir);
        props.put("SctDebugLogFilePath", m_sctLogDir + "SCT_DEBUG_TRACE.log");
    }

    /**
     * Copy the given keys from source to destination properties,
     * using an empty value where the source has none.
     *
     */
    protected void mergeConfig(String[] propKeys, Properties srcProps, Properties dstProps)
    {
        // Every listed key ends up in dstProps. A key missing from srcProps is stored as an empty
        // string rather than being skipped.
        for ( int idx = 0; idx < propKeys.length; idx++ )
        {
            String key = propKeys[idx];
            String val = srcProps.getProperty(key);
            if ( val == null )
                val = "";
            dstProps.put(key, val);
        }
    }

    /**
     * Release information for this component
     *
     */
    public static Object idcVersionInfo(Object arg)
    {
        // Returns a fixed release-info string; the argument is ignored.
        return "releaseInfo=dev,releaseRevision=$Rev: 95410 $";
    }

    /**
     * Convenience routine for reporting error and return
     *
     */
    protected void showError(String msg)
    throws ServiceException
    {
        // Writes the message to the server log with a fixed prefix and suffix, then throws with
        // the bare message.
        Log.error("Error Configuring PelraVia: " + msg + " - Cannot Continue");
        throw new ServiceException(msg);
    }

    protected void trace(boolean force, String caller, String msg)
    {
        // Uses the runtime class name, so for this class a line reads
        // pelravia.server.PelraViaLoginFilter.doCheckInstall( ) - followed by the
        // message.
        String origin = getClass().getName() + "." + caller + "( )";
        String fullMsg = origin + " - " + msg;

        // Always traced under the pelravia section, whatever the caller.
        Report.trace(COMP_NAME_LC, fullMsg, null);

        // The force flag also echoes the line to standard output, in addition to the trace.
        if ( force )
            System.out.println(fullMsg);
    }
}

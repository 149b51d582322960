/*
 * Applies offline edits to zendatra.cfg, config.cfg, oiFilter-options.cfg and provider.hda files
 * under a domain home, driven by a line-based actions file. run first calls setup to build the
 * merged options, the logger and the quiet/verbose flags. It then checks the domainHome and
 * actions options, stores the dry-run, backup and missing-file flags in fields, and groups each
 * "id: action" line by FILE_ID. Each group goes to a handler in enum declaration order. Handlers
 * for the derived files first read ZendatraDir from an zendatra.cfg, then pass the target to a
 * config-type or hda-type routine that backs it up, splits actions into removals and edits, and
 * rewrites the file in place. Those fields are shared state that must be set before any handler
 * runs.
 */
package oracle.ucm.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import oracle.ucm.dbconfig.utils.ClientUtils;
import oracle.ucm.dbconfig.utils.ProgramOptionsProcessor;

/**
 * Edits Content Server and embedded Inbound Refinery zendatra.cfg, config.cfg, oiFilter-options.cfg
 * and provider.hda configuration files based on edit instructions found in an "actions" file.
 *
 * @see OfflineConfigUtils
 *
 */
public class OfflineConfigEditor
{
    /**
     * Exit status is 0 when run returns normally and 1 on any exception; run has already logged
     * the error before rethrowing, so nothing is printed here.
     */
    public static void main(String[] args)
    {
        OfflineConfigEditor editor = new OfflineConfigEditor();
        try
        {
            editor.run(args);
            System.exit(0);
        }
        catch (Exception e)
        {
            System.exit(1);
        }
    }

    /**
     * Identifiers associated with specific configuration types
     * and a supported "actions" file instruction key identifier.
     */
    private static enum FILE_ID
    {
        /**
         * Constants are matched exactly, case included, against the text before the first colon of
         * an actions line. Declaration order is also processing order, so zendatra.cfg edits are
         * written before the config handlers read ZendatraDir from the same file.
         */
        cs_zendatra,
        ibr_zendatra,
        cs_config, // requires knowing ZendatraDir value (from zendatra.cfg)
        ibr_config, // requires knowing ZendatraDir value (from zendatra.cfg)
        /**
         * Both provider identifiers resolve ZendatraDir through the cs zendatra.cfg, because run
         * passes csZendatraCfg to them.
         */
        ibr_provider, //<ZendatraDir>/data/providers/ibrprovider/provider.hda
        ibr_providerha, // <ZendatraDir>/data/providers/ibrproviderha/provider.hda
        /**
         * Resolved through the ibr zendatra.cfg, which run passes to handleOutsideInFilterOptions.
         */
        ibr_oifilteroptions /*<IbrZendatraDir>/data/configuration/oiFilter-options.cfg*/
    }

    /**
     * Execute from terminal.
     *
     * @throws Exception
     */
    public void run(String[] args)
            throws Exception
    {
        // Any exception from setup or the steps below is logged as an ERROR, with a stack trace
        // unless quiet, and then rethrown. The finally block closes the optional log file on every
        // path, including the version-only early return.
        try
        {
            // true only when the version option was given; nothing else has been validated yet at
            // that point.
            boolean terminateEarly = setup(args);
            if (terminateEarly)
            {
                //version info printed and we're terminating early
                return;
            }

            // Holds the options merged by setup; each get below accepts several alias names, e.g.
            // "domainHome" or "domain.home".
            ProgramOptionsProcessor op = getOptionsProcessor();

            //1. Assert base domain home directory
            String domainHome = ClientUtils.getStringIfPostTrimNonEmpty(
                    op.get("domainHome", "domain.home"));
            if (domainHome == null)
            {
                throw new IllegalStateException("\"domainHome\" is a required option");
            }
            // A relative domainHome resolves against the process working directory, per
            // java.io.File.
            File domain = new File(domainHome);
            if (!domain.isDirectory())
            {
                throw new IllegalStateException(
                        "domain home directory does not exist: \"" + domain + "\"");
            }

            //2. Assert actions file existence
            String actionsFile = ClientUtils.getStringIfPostTrimNonEmpty(
                    op.get("actions", "actionsFile", "actions.file"));
            // Only the option is checked here; the file itself is first touched when it is opened
            // in step 4.
            if (actionsFile == null)
            {
                throw new IllegalStateException("\"actionsFile\" is a required option");
            }

            //3. Edit instruction processing options
            setDryRun(ClientUtils.getBooleanValue(op.get("dryRun"), false, true));
            setThrowOnMissingFile(
                    ClientUtils.getBooleanValue(op.get("throwOnMissingFile"), true, true));
            setBackupRequired(
                    ClientUtils.getBooleanValue(op.get("backup", "backupRequired"),
                            true, true));

            // 3b. Destination backup filename extension processing
            String backupExtension = ClientUtils.getStringIfPostTrimNonEmpty(
                    op.get("backupExtension"));
            // The default suffix is the UTC time to the minute, so it does not depend on the host
            // time zone. The pattern yields ten digits, e.g. ".backup." plus "yyMMddHHmm". Two
            // runs in the same minute get the same suffix.
            if (backupExtension == null)
            {
                SimpleDateFormat dateFormatUtc = new SimpleDateFormat("yyMMddHHmm");
                dateFormatUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
                backupExtension = ".backup." + dateFormatUtc.format(new Date());
            }
            setBackupExtension(backupExtension);

            //4. Load all actions into map
            Map<FILE_ID, List<String>> actionsMap = new LinkedHashMap<FILE_ID, List<String>>();
            for (FILE_ID id : FILE_ID.values())
            {
                //pre-populate map with all possible keys
                actionsMap.put(id, new ArrayList<String>());
            }

            BufferedReader reader = null;
            try
            {
                if (isVerbose())
                {
                    log("\nReading actions file \"" + actionsFile + "\" ...");
                }

                reader = new BufferedReader(new OfflineConfigUtils.Utf8Reader(actionsFile));
                String instruction = null;
                while ((instruction = reader.readLine()) != null)
                {
                    // Only a '#' in the very first column marks a comment. An indented "  # x" is
                    // not skipped; it is tested for a colon like any other line.
                    if (instruction.startsWith("#"))
                    {
                        // skip comments
                        continue;
                    }

                    int i = instruction.indexOf(":");
                    // Lines with no colon (-1) or a leading colon (0) are dropped silently, which
                    // covers blank lines. Only the first colon splits, so "cs_config: Key=a:b"
                    // gives fileId "cs_config" and action "Key=a:b".
                    if (i < 1)
                    {
                        continue;
                    }

                    String fileId = instruction.substring(0, i).trim();
                    String action = instruction.substring(i + 1).trim();
                    if (isVerbose())
                    {
                        log(" ... read instruction [file identifier=" + fileId +
                                "] [action=" + action + "]");
                    }
                    try
                    {
                        // valueOf throws IllegalArgumentException for unknown names, including
                        // case variants such as "CS_CONFIG". The catch turns that into a warning
                        // so the remaining lines are still read. Repeated lines for one id are all
                        // kept, in file order.
                        FILE_ID id = FILE_ID.valueOf(fileId);
                        actionsMap.get(id).add(action);
                    }
                    catch (IllegalArgumentException e)
                    {
                        log("    ... WARNING - file identifer \"" +
                                fileId + "\" not supported; instruction ignored.");
                    }
                }
            }
            finally
            {
                // Closing in finally releases the reader even when a read fails part way.
                OfflineConfigUtils.closeReader(reader);
            }

            // Process all possible instructions and in the order of the enum declarations
            File csZendatraCfg = new File(domain, "ucm" + File.separator + "cs" + File.separator +
                    "bin" + File.separator + "zendatra.cfg");

            File ibrZendatraCfg = new File(domain, "ucm" + File.separator + "ibr" + File.separator +
                    "bin" + File.separator + "zendatra.cfg");

            // Iteration follows enum order, not the order of lines in the actions file. An
            // exception from one handler stops the loop, so groups already processed stay edited
            // and later groups are not touched.
            for (FILE_ID id : FILE_ID.values())
            {
                List<String> actions = actionsMap.get(id);

                switch (id)
                {
                    case cs_zendatra:
                        handleZendatraCfg(id, domain, csZendatraCfg, actions);
                        break;
                    case cs_config:
                        handleConfigCfg(id, domain, csZendatraCfg, actions);
                        break;
                    case ibr_zendatra:
                        handleZendatraCfg(id, domain, ibrZendatraCfg, actions);
                        break;
                    case ibr_config:
                        handleConfigCfg(id, domain, ibrZendatraCfg, actions);
                        break;
                    case ibr_provider:
                        handleIbrProvider(id, domain, csZendatraCfg, actions);
                        break;
                    case ibr_providerha:
                        handleIbrProvider(id, domain, csZendatraCfg, actions);
                        break;
                    case ibr_oifilteroptions:
                        handleOutsideInFilterOptions(id, domain, ibrZendatraCfg, actions);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Exception e)
        {
            // If the exception has no message, string concatenation prints "null".
            log("\nERROR - " + e.getMessage());
            if (!isQuiet())
            {
                log(e);
            }
            // Rethrowing is what makes main exit with status 1.
            throw e;
        }
        finally
        {
            closeLog();
        }
    }

    //handles CS/IBR zendatra.cfg file instructions
    private void handleZendatraCfg(FILE_ID id, File domain, File zendatraCfg, List<String> actions)
            throws IOException
    {
        // zendatra.cfg is edited directly, so no ZendatraDir lookup is needed. A null or empty
        // list returns before anything is logged.
        if (actions == null || actions.size() <= 0)
        {
            // no actions; nothing to do
            return;
        }

        if (isVerbose())
        {
            log("Processing " + id + " [" + zendatraCfg + "] actions ...");
        }

        //check if processing should be skipped
        if (isProcessingSkippedIfFileMissing(id, zendatraCfg))
        {
            return;
        }

        processConfigTypeFileActions(id, actions, zendatraCfg);
    }

    //handle CS/IBR config.cfg file instructions
    private void handleConfigCfg(FILE_ID id, File domain, File zendatraCfg, List<String> actions)
            throws IOException
    {
        // Same early return as handleZendatraCfg; an id with no instructions never reads its
        // zendatra.cfg.
        if (actions == null || actions.size() <= 0)
        {
            // no actions; nothing to do
            return;
        }

        if (isVerbose())
        {
            log("Processing " + id + " actions ...");
            log(".. reading " + zendatraCfg + " to obtain ZendatraDir property ...");
        }

        //check if processing should be skipped
        if (isProcessingSkippedIfFileMissing(id, zendatraCfg))
        {
            return;
        }

        // assert required zendatra.cfg values
        Map<String, String> values = OfflineConfigUtils.readConfigFile(zendatraCfg);
        String zendatraDirValue = values.get("ZendatraDir");
        if (zendatraDirValue == null)
        {
            throw new IllegalStateException("zendatra.cfg file is missing \"ZendatraDir\" value");
        }
        // A relative ZendatraDir resolves against the working directory, not against the domain
        // home.
        File zendatraDir = new File(zendatraDirValue);
        if (!zendatraDir.isDirectory())
        {
            throw new IllegalStateException("zendatra.cfg \"ZendatraDir\" refers " +
                    "to an invalid directory: \"" + zendatraDir + "\"");
        }

        // config.cfg - <ZendatraDir>/config/config.cfg
        File configCfg = new File(zendatraDir,
                "config" + File.separator + "config.cfg");

        if (isVerbose())
        {
            log(".. config.cfg to process [" + configCfg + "]");
        }

        //check if processing should be skipped
        if (isProcessingSkippedIfFileMissing(id, configCfg))
        {
            return;
        }

        //process config type files
        processConfigTypeFileActions(id, actions, configCfg);
    }

    // handles IBR oiFilter-options.cfg file instructions
    private void handleOutsideInFilterOptions(FILE_ID id, File domain,
            File zendatraCfg, List<String> actions)
            throws IOException
    {
        // Follows the same two-hop lookup as handleConfigCfg, but the target is
        // <ZendatraDir>/data/configuration/oiFilter-options.cfg, and run passes the ibr
        // zendatra.cfg.
        if (actions == null || actions.size() <= 0)
        {
            // no actions; nothing to do
            return;
        }

        if (isVerbose())
        {
            log("Processing " + id + " actions ...");
            log(".. reading " + zendatraCfg + " to obtain ZendatraDir property ...");
        }

        //check if processing should be skipped
        if (isProcessingSkippedIfFileMissing(id, zendatraCfg))
        {
            return;
        }

        // assert required zendatra.cfg values
        Map<String, String> values = OfflineConfigUtils.readConfigFile(zendatraCfg);
        String zendatraDirValue = values.get("ZendatraDir");
        if (zendatraDirValue == null)
        {
            throw new IllegalStateException("zendatra.cfg file is missing \"ZendatraDir\" value");
        }
        File zendatraDir = new File(zendatraDirValue);
        if (!zendatraDir.isDirectory())
        {
            throw new IllegalStateException("zendatra.cfg \"ZendatraDir\" refers " +
                    "to an invalid directory: \"" + zendatraDir + "\"");
        }

        // oiFilter-options.cfg - <ZendatraDir>/data/configuration/oiFilter-options.cfg
        File configCfg = new File(zendatraDir,
                "data" + File.separator + "configuration" + File.separator + "oiFilter-options.cfg");

        if (isVerbose())
        {
            log(".. oiFilter-options.cfg to process [" + configCfg + "]");
        }

        //check if processing should be skipped
        if (isProcessingSkippedIfFileMissing(id, configCfg))
        {
            return;
        }

        //process config type files
        processConfigTypeFileActions(id, actions, configCfg);
    }

    // process instructions against a Config Type file ...
    // * seen with zendatra.cfg, config.cfg, oiFilter-options.cfg
    private void processConfigTypeFileActions(FILE_ID id, List<String> actions, File cfgFile)
            throws IOException
    {
        // assert the cfg file can be read
        OfflineConfigUtils.readConfigFile(cfgFile);

        // back up cfg file
        if (!isDryRun() && isBackupRequired())
        {
            // The backup is placed beside the original, e.g. ".../bin/zendatra.cfg" plus the
            // extension. It is made before any edit, so the copy exists even if the update fails.
            File backup = ClientUtils.getWriteableFile(cfgFile.getAbsolutePath() + getBackupExension());
            if (isVerbose())
            {
                log("... backing up to " + backup);
            }
            OfflineConfigUtils.copy(cfgFile, backup);
        }

        // parse out update and remove instructions
        Map<String, String> edits = new HashMap<String, String>();
        List<String> removals = new ArrayList<String>();
        for (String action : actions)
        {
            // remove instructions prepend a "-" to the config key
            // * ie., "- TraceNoRelativeTimestamp"
            if (action.startsWith("-"))
            {
                String keyToRemove = action.substring(1).trim();
                if (isVerbose())
                {
                    log("   ... detected key removal action : " + keyToRemove);
                }
                removals.add(keyToRemove);
                continue;
            }

            // The '=' must be at index 1 or later, so "=x" falls through as unhandled. The split
            // is at the first '=', so "A=b=c" gives key "A" and value "b=c".
            if (action.indexOf("=") >= 1)
            {
                int i = action.indexOf("=");
                String key = action.substring(0, i).trim();
                String value = action.substring(i + 1).trim();
                if (isVerbose())
                {
                    log("   ... detected key add/edit action : " + key + "=" + value);
                }
                edits.put(key, value);
                continue;
            }

            // A bare "Key" with neither a leading '-' nor '=' only produces this warning.
            log("   WARNING - Unhandled action : " + action);
        }

        //update cfg file
        if (!isDryRun())
        {
            log("* Executing " + id + " [" + cfgFile + "] actions ...");
            OfflineConfigUtils.updateConfigFileInPlace(cfgFile, removals, edits);
            log("* Completed " + id + " actions");
        }
    }

    //handle ibr_provider/ibr_providerha actions against a provider.hda config type file
    private void handleIbrProvider(FILE_ID id, File domain, File zendatraCfg, List<String> actions)
            throws IOException
    {
        // Target is <ZendatraDir>/data/providers/<ibrprovider or ibrproviderha>/provider.hda, with
        // ZendatraDir read from the zendatra.cfg passed in.
        if (actions == null || actions.size() <= 0)
        {
            // no actions; nothing to do
            return;
        }

        if (isVerbose())
        {
            log("Processing " + id + " actions ...");
            log(".. reading " + zendatraCfg + " to obtain ZendatraDir property ...");
        }

        //check if processing should be skipped
        if (isProcessingSkippedIfFileMissing(id, zendatraCfg))
        {
            return;
        }

        Map<String, String> values = OfflineConfigUtils.readConfigFile(zendatraCfg);
        String zendatraDirValue = values.get("ZendatraDir");
        if (zendatraDirValue == null)
        {
            throw new IllegalStateException("zendatra.cfg file is missing \"ZendatraDir\" value");
        }

        File zendatraDir = new File(zendatraDirValue);
        if (!zendatraDir.isDirectory())
        {
            throw new IllegalStateException("zendatra.cfg \"ZendatraDir\" refers " +
                    "to an invalid directory: \"" + zendatraDir + "\"");
        }

        // providerDir stays null only for ids other than the two provider ids; run calls this
        // method with those two only.
        String providerDir = null;
        switch (id)
        {
            case ibr_provider:
                providerDir = "ibrprovider";
                break;
            case ibr_providerha:
                providerDir = "ibrproviderha";
                break;
            default:
                break;
        }

        //<ZendatraDir>/data/providers/<providerDir>/provider.hda
        File providerHda = new File(zendatraDir, "data" + File.separator + "providers" +
                File.separator + providerDir + File.separator + "provider.hda");

        if (isVerbose())
        {
            log(".. provider.hda to process [" + providerHda + "]");
        }

        //check if processing should be skipped
        if (isProcessingSkippedIfFileMissing(id, providerHda))
        {
            return;
        }

        processHdaTypeFileActions(id, actions, providerHda);
    }

    //provider.hda actions against the provider.hda file
    private void processHdaTypeFileActions(
            FILE_ID id, List<String> actions, File hdaFile)
            throws IOException
    {
        // assert required provider.hda contents
        OfflineConfigUtils.readHdaFileLocalData(hdaFile);

        // back up hda file
        if (!isDryRun() && isBackupRequired())
        {
            File backup = ClientUtils.getWriteableFile(hdaFile.getAbsolutePath() + getBackupExension());
            if (isVerbose())
            {
                log("... backing up to " + backup);
            }
            OfflineConfigUtils.copy(hdaFile, backup);
        }

        // parse out update and remove instructions
        Map<String, String> edits = new HashMap<String, String>();
        List<String> removals = new ArrayList<String>();
        // Parsing is identical to the config-type routine: "-Key" is a removal, "Key=value" is an
        // edit, and anything else only warns.
        for (String action : actions)
        {
            // remove instructions prepend a "-" to the config key
            // * ie., "- TraceNoRelativeTimestamp"
            if (action.startsWith("-"))
            {
                String keyToRemove = action.substring(1).trim();
                if (isVerbose())
                {
                    log("   ... detected key removal action : " + keyToRemove);
                }
                removals.add(keyToRemove);
                continue;
            }

            if (action.indexOf("=") >= 1)
            {
                int i = action.indexOf("=");
                String key = action.substring(0, i).trim();
                String value = action.substring(i + 1).trim();
                if (isVerbose())
                {
                    log("   ... detected key add/edit action : " + key + "=" + value);
                }
                edits.put(key, value);
                continue;
            }

            log("   WARNING - Unhandled action : " + action);
        }

        // update hda file
        if (!isDryRun())
        {
            log("* Executing " + id + " [" + hdaFile + "] actions ...");
            OfflineConfigUtils.updateHdaFileLocalDataInPlace(hdaFile, removals, edits);
            log("* Completed " + id + " actions");
        }
    }

    /**
     * Prepare for program execution
     *
     * @param args program arguments
     * @return true is program execution should stop without errors
     */
    protected boolean setup(String[] args)
    {
        // Options are layered in this order: an optional properties file named by the
        // propertiesFile argument, then the arguments loaded again on top of it.
        boolean terminateEarly = false;

        // 1. Create program options processor
        ProgramOptionsProcessor op = new ProgramOptionsProcessor();

        // 2. Program option override specification is allowed.
        ProgramOptionsProcessor temp = new ProgramOptionsProcessor(args);
        String defaultOptionsPropertiesFileOverride = ClientUtils.getStringIfPostTrimNonEmpty(
                temp.get("propertiesFile"));
        if (defaultOptionsPropertiesFileOverride != null)
        {
            op.load(new File(defaultOptionsPropertiesFileOverride), true);
        }

        // 3. Load "args" in as default once more -- cli argument values always have precedence
        op.load(args, true);

        setOptionsProcessor(op);
        // The console logger is installed before the version check so that log works there. The
        // version path returns before the log file and quiet flag are set up, so version output
        // always goes to standard output.
        setLogger(new OfflineConfigLogger());

        // -v or -version - provide version information and exit
        String versionCheck = op.get("version", "v");
        if (ClientUtils.getBooleanValue(versionCheck, false, true))
        {
            log(getToolClassAndRevision());
            terminateEarly = true;
            return terminateEarly;
        }

        // 3b. If logFileName => Print to the provided file
        String logFileName = ClientUtils.getStringIfPostTrimNonEmpty(op.get("LOG_FILE_NAME"));
        // Only the uppercase option name LOG_FILE_NAME is read here. The writer autoflushes, and
        // in append mode a blank line separates this run from earlier output; closeLog writes the
        // matching trailer.
        if (logFileName != null)
        {
            File logFile = ClientUtils.getWriteableFile(logFileName);
            m_appendLog = ClientUtils.getTrimmedStringBooleanValue(op.get("LOG_FILE_APPEND"));

            try
            {
                m_pw = new PrintWriter(new FileWriter(logFile, m_appendLog), true);
                if (m_appendLog)
                {
                    m_pw.println();
                }
            }
            catch (IOException e)
            {
                // This exception escapes setup into run's catch, which logs it through the console
                // logger already installed.
                throw new IllegalStateException("Log file \"" + logFileName + "\" cannot be written to.", e);
            }
        }
        if (m_pw != null)
        {
            // logging enabled => replace default console log system with the log file writer.
            setLogger(new OfflineConfigLogger(m_pw));
        }

        // 4. Program run mode options
        // -quiet -silent -verbose -debug might be specified on the command line or in a properties file.
        String quietValue = op.get("quiet", "silent");
        setQuiet(ClientUtils.getBooleanValue(quietValue, false, true));
        // The header is logged after any switch to the log file, so it goes to that file when one
        // is set.
        if (!isQuiet())
        {
            // -quiet not specified => log usage header
            log(getToolHeader());
        }

        // -verbose not possible if -quiet specified.
        String verboseValue = op.get("verbose", "debug");
        // Quiet always wins: verbose is forced off whenever quiet is on.
        setVerbose(!isQuiet() && ClientUtils.getBooleanValue(verboseValue, false, true));

        // 5. Set system properties and output verbose header
        op.setSystemProperties();
        if (isVerbose())
        {
            log(getToolClassAndRevision());

            //OS
            String osn = System.getProperty("os.name");
            String osa = System.getProperty("os.arch");
            String osv = System.getProperty("os.version");
            log("\nOS: " + osn + " / " + osa + " / " + osv);

            //Java
            String jven = System.getProperty("java.vendor");
            String jver = System.getProperty("java.version");
            String jrv = System.getProperty("java.runtime.version");
            log("Java: " + jven + " / " + jver + " / " + jrv);

            //JVM
            String jvmn = System.getProperty("java.vm.name");
            String jvmven = System.getProperty("java.vm.vendor");
            String jvmver = System.getProperty("java.vm.version");
            log("JVM: " + jvmn + " / " + jvmven + " / " + jvmver);
        }
        return terminateEarly;
    }

    //program options processor
    private ProgramOptionsProcessor m_op = null;

    private void setOptionsProcessor(ProgramOptionsProcessor processor)
    {
        m_op = processor;
    }

    /**
     * Returns the options processor instance.
     *
     * @return the options processor instance
     */
    public ProgramOptionsProcessor getOptionsProcessor()
    {
        return m_op;
    }

    //program message logger
    private OfflineConfigLogger m_logger;

    private void setLogger(OfflineConfigLogger logger)
    {
        m_logger = logger;
    }

    public OfflineConfigLogger getLogger()
    {
        return m_logger;
    }

    /**
     * These delegates need setup to have called setLogger first; before that, getLogger returns
     * null.
     */
    protected void log()
    {
        getLogger().log();
    }

    protected void log(String str)
    {
        getLogger().log(str);
    }

    protected void print(String str)
    {
        getLogger().print(str);
    }

    protected void log(Exception e)
    {
        getLogger().logException(e);
    }

    //quiet mode flag
    private boolean m_isQuiet;

    private void setQuiet(boolean isQuiet)
    {
        m_isQuiet = isQuiet;
    }

    public boolean isQuiet()
    {
        return m_isQuiet;
    }

    //verbose mode flag
    private boolean m_isVerbose;

    private void setVerbose(boolean isVerbose)
    {
        m_isVerbose = isVerbose;
    }

    public boolean isVerbose()
    {
        return m_isVerbose;
    }

    //"is-dry-run" mode flag
    private boolean m_isDryRun;

    private void setDryRun(boolean dryRun)
    {
        m_isDryRun = dryRun;
    }

    private boolean isDryRun()
    {
        return m_isDryRun;
    }

    //"throw on missing host (zendatra.cfg) file" mode flag (default=true)
    private boolean m_isExcepionThrownOnMissingFile;

    private void setThrowOnMissingFile(boolean throwOnMissingFile)
    {
        m_isExcepionThrownOnMissingFile = throwOnMissingFile;
    }

    private boolean isExcepionThrownOnMissingFile()
    {
        return m_isExcepionThrownOnMissingFile;
    }

    //"backup required" mode flag (default=true)
    private boolean m_performBackup;

    private void setBackupRequired(boolean performBackup)
    {
        m_performBackup = performBackup;
    }

    private boolean isBackupRequired()
    {
        return m_performBackup;
    }
    
    //"backup extension" value
    private String m_backupExtension = null;

    private void setBackupExtension(String backupExtension)
    {
        m_backupExtension = backupExtension;
    }

    private String getBackupExension()
    {
        return m_backupExtension;
    }
    
    /**
     * Is host configuration file processing skipped for the provided
     * host "file" and host identifier.
     *
     * @param id is host identifier
     * @param file is the configuration file to check
     * @return <code>true</code> if "file" is not readable and response mode is "skip"
     *         <code>false</code> otherwise
     */
    private boolean isProcessingSkippedIfFileMissing(FILE_ID id, File file)
    {
        // There are three outcomes. A readable file gives false with no log. An unreadable file in
        // skip mode gives true, logged only when verbose. An unreadable file in throw mode gives
        // false with two warnings that are logged even when quiet.
        if (!OfflineConfigUtils.isReadableFile(file))
        {
            if (!isExcepionThrownOnMissingFile())
            {
                if (isVerbose())
                {
                    log("* File \"" + file + "\" is not readable.");
                    log("* Skipping " + id + " processing.");
                }
                return true;
            }
            else
            {
                log("WARNING - File \"" + file + "\" is not readable");
                log("WARNING - Processing " + id + " will likely error ...");
            }
        }

        return false;
    }

    // optional log file reference
    private PrintWriter m_pw = null;
    /**
     * Kept so closeLog writes the separator trailer only for runs that appended to an existing
     * log.
     */
    private boolean m_appendLog = false;

    /**
     * Only a log file writer is closed. The console writer is never closed here, because m_pw
     * stays null in that case.
     */
    protected void closeLog()
    {
        if (m_pw != null)
        {
            if (m_appendLog)
            {
                m_pw.println();
                m_pw.println("##################################################");
            }
            m_pw.flush();
            m_pw.close();
        }
    }

    /**
     * Application name.
     */
    private static final String TOOL = "Oracle WebCenter Content Offline Config Editor";

    /**
     * Output utility class and revision information.
     */
    protected String getToolClassAndRevision()
    {
        // The revision is parsed from idcVersionInfo. When it is null or empty, only the class
        // name is returned.
        String revision = ClientUtils.getRevision(idcVersionInfo(null));

        //*this* class name and revision
        return OfflineConfigEditor.class.getName() + (revision != null && revision.length() > 0 ? " - Revision " + revision : "");
    }

    /**
     * Output utility header information.
     */
    protected String getToolHeader()
    {
        return TOOL;
    }

    /**
     * Release information string.
     */
    public static Object idcVersionInfo(Object arg)
    {
        // Static and argument-independent, so it can be called without an instance.
        return "releaseInfo=dev,releaseRevision=$Rev: 136782 $";
    }
}

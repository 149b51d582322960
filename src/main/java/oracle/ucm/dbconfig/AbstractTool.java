/*
 * Shared startup for command-line database tools. setup merges options, configures logging and
 * verbosity, prints a header or usage, resolves credentials and opens an auto-commit JDBC
 * connection. Subclasses provide their defaults resource, usage, header and class/revision text
 * through the abstract methods. Afterwards they read options through getOptionsProcessor, log
 * through the helpers, and use getDefaultConnection or getNewConnection. setup must run first,
 * because the options, logger and datasource stay null until it does, and callers finish with
 * releaseDefaultConnection and then closeLog.
 */
package oracle.ucm.dbconfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;
import oracle.security.pki.OracleSecretStore;
import oracle.security.pki.OracleWallet;
import oracle.ucm.dbconfig.i18n.ClientMessages;
import oracle.ucm.dbconfig.utils.ClientUtils;
import oracle.ucm.dbconfig.utils.LogUtils;
import oracle.ucm.dbconfig.utils.ProgramOptionsProcessor;

/**
 * Base class for client tools. Provides common infrastructure.
 */
public abstract class AbstractTool
{
    // Client tool state.
    private ProgramOptionsProcessor m_op = null;
    /**
     * Replaced during setup: first with a LogUtils that has no writer, then with one that writes
     * to the log file when a log file is named.
     */
    private LogUtils m_logger;
    /**
     * The three mode flags follow one rule: quiet is always false when silent is true, and verbose
     * is false when either of the other two is true.
     */
    private boolean m_isSilent;
    private boolean m_isQuiet;
    private boolean m_isVerbose;
    /**
     * Kept after setup so that getNewConnection can open more connections with the same URL, user
     * and password.
     */
    private DataSource m_datasource;
    private Connection m_connection;

    // Program options
    private static final String HEADER_OPTION = "Tool.Header";
    private static final String HEADER2_OPTION = "Tool.Header2";
    private static final String COPYRIGHT_OPTION = "Tool.Copyright";
    
    /**
     * Set from LOG_FILE_APPEND when a log file is named; it also makes setup and closeLog write
     * separators so that runs in one appended file can be told apart.
     */
    private boolean m_appendLog = false;
        
    /**
     * Setup the client tool.
     * @param args String[] that contains the command line options.
     * @throws Exception
     * @return boolean if the tool should end early.
     */
   public boolean setup(String[] args) throws Exception
    {
        // True tells the caller to stop after setup, because version or usage output was
        // requested.
        boolean terminateEarly = false;

        // Prepare default options and merge with program options.
        ProgramOptionsProcessor op = new ProgramOptionsProcessor();
        // This parse of args is used only to decide which defaults source to load before the real
        // merge into op.
        ProgramOptionsProcessor temp = new ProgramOptionsProcessor(args);
        String defaultOptionsResourceOverride = ClientUtils.getStringIfPostTrimNonEmpty
            (temp.get("properties", "props", "options"));
        String defaultOptionsPropertiesFileOverride = ClientUtils.getStringIfPostTrimNonEmpty
            (temp.get("propertiesFile"));
        // Only one defaults source is loaded. A properties/props/options resource comes first,
        // then propertiesFile, and otherwise the subclass's default resource.
        if (defaultOptionsResourceOverride != null)
        {
            op.load(defaultOptionsResourceOverride, true);
        }
        else if (defaultOptionsPropertiesFileOverride != null)
        {
            op.load(new File(defaultOptionsPropertiesFileOverride), true);
        }
        else
        {
            // A missing or unreadable default resource is tolerated, so the tool can run on
            // command-line options alone.
            try
            {
                op.load(getToolDefaultOptionsResource(), true);
            }
            catch (Exception ineffectual)
            {
                // Intentionally empty.
            }
        }
        // Command-line args are merged into the same processor last, after whichever defaults
        // source was loaded.
        op.load(args, true);
        setOptionsProcessor(op);

        // Initialize a quiet logger.
        setLogger(new LogUtils());
        
        // Version is checked before any log file is opened, so this output goes through the
        // writer-less logger and no file is created.
        String versionCheck = op.get("version", "v");
        if (ClientUtils.getBooleanValue(versionCheck, false, true))
        {
        	log(getToolClassAndRevision());
            terminateEarly = true;
            return terminateEarly;
        }
        
        PrintWriter pw = null;
        String logFileName = ClientUtils.getStringIfPostTrimNonEmpty(op.get("LOG_FILE_NAME", "logFileName", "logFile"));

        if (logFileName != null)
        {
            // A FileWriter failure is rethrown as IllegalStateException with a message that names
            // the log file.
            File logFile = ClientUtils.getWriteableFile(logFileName);
            m_appendLog = ClientUtils.getTrimmedStringBooleanValue(op.get("LOG_FILE_APPEND"));

            try
            {
               
                // The true argument turns on autoflush, so each logged line reaches the file
                // without an explicit flush.
                pw = new PrintWriter(new FileWriter(logFile, m_appendLog), true);
            }
            catch (IOException e)
            {
                throw new IllegalStateException
                (ClientMessages.dbconfig_log_file_write_error(logFileName).toExceptionString(), e);
            }
        }

        if (pw != null)
        {
            setLogger(new LogUtils(pw));
            // A blank line separates this run from earlier content already in the appended file.
            if (m_appendLog)
            {
               log();
            }
        }

        /** Log to stdout and stderr only the errors. */
        String silentValue = op.get("silent");
        // Silent is on only when the option is present and true; when it is absent,
        // getBooleanValue falls back to false.
        setSilent(ClientUtils.getBooleanValue(silentValue, false, true));

        /** Log to stdout, stderr and logfile with only errors, progress and successes. */
        String quietValue = op.get("quiet", "silent");
        // "quiet" also answers to the "silent" key, but quiet is forced off whenever silent is on.
        // For example, silent=true gives silent true and quiet false.
        setQuiet(!isSilent() && ClientUtils.getBooleanValue(quietValue, false, true));

        if (!isSilent() && !isQuiet())
        {
            String header = ClientUtils.getStringIfPostTrimNonEmpty(op.get(HEADER_OPTION));
            log((header != null) ? header : getToolHeader());
            String header2 = ClientUtils.getStringIfPostTrimNonEmpty(op.get(HEADER2_OPTION));
            if (header2 != null)
            {
                log(header2);
            }
            String copyright = ClientUtils.getStringIfPostTrimNonEmpty(op.get(COPYRIGHT_OPTION));
            if (copyright != null)
            {
                log(copyright);
            }
        }

        // Usage is checked after the header so the help text follows it, and it returns before any
        // connection is opened.
        String usageRequest = op.get("usage", "help", "h", "?");
        if (ClientUtils.getBooleanValue(usageRequest, false, true))
        {
            log();
            log(getUsage());
            log();
            terminateEarly = true;
            return terminateEarly;
        }

        // Only log verbose information if quiet mode is not enabled.
        String verboseValue = op.get("verbose", "debug");
        // Verbose is forced off in silent or quiet mode even when it is requested.
        setVerbose(!isSilent() && !isQuiet() && ClientUtils.getBooleanValue(verboseValue, false, true));

        // To allow tool overrides to Java System Properties.
        op.setSystemProperties();

        if (isVerbose())
        {
            log(getToolClassAndRevision());

            // Display system + jvm properties.
            String osn = System.getProperty("os.name");
            String osa = System.getProperty("os.arch");
            String osv = System.getProperty("os.version");
            log();
            log("OS: " + osn + " / " + osa + " / " + osv);

            String jven = System.getProperty("java.vendor");
            String jver = System.getProperty("java.version");
            String jrv = System.getProperty("java.runtime.version");
            log("Java: " + jven + " / " + jver + " / " + jrv);

            String jvmn = System.getProperty("java.vm.name");
            String jvmven = System.getProperty("java.vm.vendor");
            String jvmver = System.getProperty("java.vm.version");
            log("JVM: " + jvmn + " / " + jvmven + " / " + jvmver);

            @SuppressWarnings("unused")
            String proxyHost = System.getProperty("http.proxyHost");
        }

        if (isVerbose())
        {
            log();
            log(ClientMessages.dbconfig_program_options_supplied().toString());
            // Each run of CR/LF characters counts as one separator, so blank lines between options
            // are not logged.
            for (String option : op.toString().split("[\\r\\n]+"))
            {
                log(option);
            }
            log();
        }

        // Create connection.
        String url = op.get("url", "connectionURL");
        // A null value means the option was not supplied. A supplied but blank value gets a
        // separate error that echoes the value.
        if (url == null)
        {
            throw new IllegalStateException
                (ClientMessages.dbconfig_required_option_error("url").toExceptionString());
        }
        else if (!ClientUtils.nonEmptyPostTrim(url))
        {
            throw new IllegalStateException
                (ClientMessages.dbconfig_invalid_option_value_error("url", url).toExceptionString());
        }

        String username = op.get("username", "user");
        if (username == null)
        {
            throw new IllegalStateException
                (ClientMessages.dbconfig_required_option_error("username").toExceptionString());
        }
        else if (!ClientUtils.nonEmptyPostTrim(username))
        {
            throw new IllegalStateException
                (ClientMessages.dbconfig_invalid_option_value_error("username", username).toExceptionString());
        }
        String password = null;

        // Get password from oracle wallet
        String walletFile = op.get("wallet", "walletFile");
        String walletKey = op.get("key", "walletKey");

        // The wallet is used only when both the file and the key are non-blank; otherwise the
        // password comes from the password and passwordFile options.
        if (ClientUtils.nonEmptyPostTrim(walletFile) && ClientUtils.nonEmptyPostTrim(walletKey))
        {
            if (isVerbose())
            {
                log(ClientMessages.dbconfig_attempting_wallet_read(walletFile, walletKey).toString());
            }
            password = getPasswordFromWallet(walletFile, walletKey);
        }
        else
        {
            // Get password
            password = op.get("password");
            String passwordFile = op.get("passwordFile");
            password = getPassword(password, passwordFile);

        }
        // An empty or missing password is rejected here, whichever source it came from.
        if ((password == null) || (password.length() == 0))
        {
            throw new IllegalStateException
                (ClientMessages.dbconfig_required_option_error("password").toExceptionString());
        }

        OracleDataSource ds = new OracleDataSource();
        ds.setURL(url);
        ds.setUser(username);
        ds.setPassword(password);

        // Driver failures surface as SQLException thrown out of setup.
        Connection connection = ds.getConnection();
        // With auto-commit on, each statement commits on its own, so tools need no explicit
        // commit.
        connection.setAutoCommit(true);

        DatabaseMetaData metadata = connection.getMetaData();
        if (isVerbose())
        {
            log(ClientMessages.dbconfig_connected(metadata.getUserName()).toString());
        }
        setDefaultConnection(connection);
        // The datasource is stored only after a first connection succeeds, so getNewConnection
        // cannot be used before setup reaches this point.
        m_datasource = ds;

        return terminateEarly;
    }

    /**
     * Set default connection.
     * @param connection
     */
    public void setDefaultConnection(Connection connection)
    {
        m_connection = connection;
    }

    /**
     * Get default connection.
     * @return
     */
    public Connection getDefaultConnection()
    {
        return m_connection;
    }

    /**
     * Close/release default connection.
     */
    public void releaseDefaultConnection()
    {
        // Close errors are ignored and the field is always cleared, so a second call sees null and
        // does nothing.
        Connection connection = getDefaultConnection();
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (SQLException di)
            {
                // Do nothing.
            }
            finally
            {
                setDefaultConnection(null);
            }
        }
    }

    /**
     * Creates a new connection using the default datasource.
     * @throws SQLException
     */
    public Connection getNewConnection() throws SQLException
    {
        // m_datasource is null until setup opens its connection, so calling this earlier throws
        // NullPointerException.
        Connection connection = m_datasource.getConnection();
        connection.setAutoCommit(true);
        return connection;
    }

    /**
     * Helper to construct a Password to be used when creating a driver based connection. This method gives preference to
     * passwordFile over the password parameter.
     * @param password
     * @param passwordFile
     * @return password
     */
    private String getPassword(String password, String passwordFile)
    {
        // A non-blank passwordFile wins even when a password option was also given.
        if (ClientUtils.nonEmptyPostTrim(passwordFile))
        {
            return ClientUtils.readPasswordFromFile(passwordFile);
        }
        return password;
    }

    /**
     * Helper method to read the password from Wallet.
     * @param walletFile
     * @param walletKey
     * @return password
     */
    private String getPasswordFromWallet(String walletFile, String walletKey)
    {
        try
        {
            // Any failure while opening the wallet or reading the key is wrapped in
            // IllegalStateException naming both the file and the key.
            OracleWallet wallet = new OracleWallet();
            wallet.open(walletFile, null);
            OracleSecretStore secretStore = wallet.getSecretStore();
            char[] pwd = secretStore.getSecret(walletKey);
            return String.valueOf(pwd);
        }
        catch (Exception e)
        {
            throw new IllegalStateException
                (ClientMessages.dbconfig_wallet_read_error(walletFile, walletKey).toExceptionString(), e);
        }
    }

    /**
     * Implement specific tool instance information such as the tool class
     * and revision.
     * @return
     */
    protected abstract String getToolClassAndRevision();

    /**
     * Set program options processor.
     * @param op
     */
    public void setOptionsProcessor(ProgramOptionsProcessor op)
    {
        m_op = op;
    }

    /**
     * Get program options processor.
     * @return
     */
    public ProgramOptionsProcessor getOptionsProcessor()
    {
        return m_op;
    }

    /**
     * Set logger.
     * @param logger
     */
    public void setLogger(LogUtils logger)
    {
        m_logger = logger;
    }

    /**
     * Get logger.
     * @return
     */
    public LogUtils getLogger()
    {
        return m_logger;
    }

    /**
     * A convenience method to log a blank line.
     */
    protected void log()
    {
        // These helpers dereference the logger directly, so they need setup or setLogger to have
        // run first.
        getLogger().log();
    }

    /**
     * A convenience method to log the given message.
     * @param message
     */
    protected void log(String message)
    {
        getLogger().log(message);
    }

   /**
    *  A convenience method to print the given message.
    *  @param message
    */
   protected void print(String message)
   {
        getLogger().print(message);
   }

    /**
     * A convenience method to log the given exception's message and stack trace.
     * @param e
     */
    protected void log(Exception e)
    {
        getLogger().logException(e);
    }

    /**
     * Set the Silent value to the specified argument.
     * @param isSilent
     */
    public void setSilent(boolean isSilent)
    {
        m_isSilent = isSilent;
    }

    /**
     * @return if silent is enabled.
     */
    public boolean isSilent()
    {
        return m_isSilent;
    }

    /**
     * Set the Quiet value to the specified argument.
     * @param isQuiet
     */
    public void setQuiet(boolean isQuiet)
    {
        m_isQuiet = isQuiet;
    }

    /**
     * @return if quiet is enabled.
     */
    public boolean isQuiet()
    {
        return m_isQuiet;
    }

    /**
     * Set the Verbose value to the specified argument.
     * @param isVerbose
     */
    public void setVerbose(boolean isVerbose)
    {
        m_isVerbose = isVerbose;
    }

    /**
     * @return if verbose is enabled.
     */
    public boolean isVerbose()
    {
        return m_isVerbose;
    }

    /**
     * Close the log file.
     */
    protected void closeLog()
    {
        // The separator is written only in append mode, and the logger is closed either way.
        if (m_appendLog)
        {
            log();
        	log("##################################################");
        }
        getLogger().close();
    }

    /**
     * @return the default options resource to load.
     */
    protected abstract String getToolDefaultOptionsResource();

    /**
     * @return the string comprising the usage information.
     */
    protected abstract String getUsage();

    /**
     * A convenience method to return the default tool header.
     * @return
     */
    protected abstract String getToolHeader();
    
    /**
     * Fixed version string; ExportTool reads its revision as the parent revision.
     */
    public static Object idcVersionInfo( Object idcFunctionality )
    {
        String releaseInfo = "dev";
        String releaseRevision = "$Rev: 139172 $";
        return "releaseInfo=" + releaseInfo + ",releaseRevision=" + releaseRevision;
    }
}

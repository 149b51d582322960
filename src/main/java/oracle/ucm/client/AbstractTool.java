/*
 * Shared start of the command-line tools that talk to a Content Server through the remote client
 * library. setup layers the options (tool restrictions, tool defaults, command line), sets up the
 * log and the silent, quiet and verbose modes, prints the header or usage, then reads the server
 * url and the credentials and creates the client and the user context. Subclasses build requests
 * with createServiceRequest and addRequestProperty and send them with sendRequest.
 */
package oracle.ucm.client;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.protocol.ServiceResponse;
import oracle.ucm.client.auth.SecretProvider;
import oracle.ucm.client.i18n.ClientMessages;
import oracle.ucm.dbconfig.utils.ClientUtils;
import oracle.ucm.dbconfig.utils.LogUtils;
import oracle.ucm.dbconfig.utils.ProgramOptionsProcessor;

/**
 * Each subclass supplies the header, usage, revision and option resources through the abstract
 * hooks, and must call setup before any request method, because the client and the context exist
 * only once setup has finished.
 */
public abstract class AbstractTool {
    /**
     * Holds the merged options after setup; subclasses read it back through getOptionsProcessor.
     */
    private ProgramOptionsProcessor m_op;
    private LogUtils m_logger;
    private boolean m_isSilent;
    private boolean m_isQuiet;
    private boolean m_isVerbose;
    /**
     * Read again in closeLog, which writes the closing separator only when this run appended to an
     * existing log.
     */
    private boolean m_appendLog;
    /**
     * Kept apart from the context so that ping can compare it with the user the server reports.
     */
    private String m_username;
    private IdcClient m_client;
    private IdcContext m_context;

    private static final String HEADER_OPTION = "Tool.Header";
    /**
     * Unless the restrictions resource sets this option to true, every key that resource loaded is
     * passed to setRestrictedOptions.
     */
    private static final String ALLOW_RESTRICTIONS_OVERWRITES_OPTION = "Tool.AllowOverwrites";

    /**
     * Loads the options and prepares the client; returns true when the tool should stop at once
     * (version, usage or connection help asked for).
     */
    public boolean setup(String[] args) throws IdcClientException {
        ProgramOptionsProcessor op = new ProgramOptionsProcessor();
        try {
            // Load failures are swallowed, so a tool whose restrictions resource is absent or
            // unreadable still starts with no restrictions.
            op.load(getToolRestrictionsOptionsResource(), false);
        } catch (Exception e) {
            // no restrictions
        }
        if (!ClientUtils.getTrimmedStringBooleanValue(op.get(ALLOW_RESTRICTIONS_OVERWRITES_OPTION))) {
            op.setRestrictedOptions(op.getKeys());
        }
        // This parser reads the arguments only to find which options file to layer in; the
        // arguments themselves are layered last at the load below.
        ProgramOptionsProcessor temp = new ProgramOptionsProcessor(args);
        String resource = ClientUtils.getStringIfPostTrimNonEmpty(temp.get("properties", "props", "options"));
        String file = ClientUtils.getStringIfPostTrimNonEmpty(temp.get("propertiesFile"));
        // A resource wins over a file, and the tool defaults are used only when neither is given;
        // for example props=a.properties together with propertiesFile=b.properties loads only
        // a.properties.
        if (resource != null) {
            op.load(resource, true);
        } else if (file != null) {
            op.load(new File(file), true);
        } else {
            try {
                op.load(getToolDefaultOptionsResource(), true);
            } catch (Exception e) {
                // no defaults
            }
        }
        // The command line is loaded after the files so that its values take part last.
        op.load(args, true);
        setOptionsProcessor(op);
        // A default logger is set before the version check so that log works even when no log file
        // is configured.
        setLogger(new LogUtils());

        // The version is checked before the log file is opened, so the version line always goes to
        // the default logger.
        if (ClientUtils.getBooleanValue(op.get("version", "v"), false, true)) {
            log(getToolClassAndRevision());
            return true;
        }
        String logFileName = ClientUtils.getStringIfPostTrimNonEmpty(op.get("LOG_FILE_NAME", "logFileName", "logFile"));
        if (logFileName != null) {
            m_appendLog = ClientUtils.getTrimmedStringBooleanValue(op.get("LOG_FILE_APPEND"));
            try {
                // FileWriter appends when LOG_FILE_APPEND is true and truncates otherwise, and
                // autoflush on the PrintWriter writes each line out as it is logged.
                setLogger(new LogUtils(new PrintWriter(new FileWriter(ClientUtils.getWriteableFile(logFileName), m_appendLog), true)));
            } catch (IOException e) {
                // An unwritable log file stops setup entirely, with the IOException kept as the
                // cause.
                throw new IllegalStateException(ClientMessages.ucmclient_log_file_write_error(logFileName).toExceptionString(), e);
            }
            if (m_appendLog) {
                // The blank line separates this run from the earlier content of the appended file.
                log();
            }
        }
        setSilent(ClientUtils.getBooleanValue(op.get("silent"), false, true));
        // Quiet is forced off whenever silent is on, so at most one of the two flags is true.
        setQuiet(!isSilent() && ClientUtils.getBooleanValue(op.get("quiet", "silent"), false, true));
        if (!isSilent() && !isQuiet()) {
            String header = ClientUtils.getStringIfPostTrimNonEmpty(op.get(HEADER_OPTION));
            log(header != null ? header : getToolHeader());
        }
        // The usage text follows the header, and both are printed even when silent or quiet is
        // set.
        if (ClientUtils.getBooleanValue(op.get("usage", "help", "h", "?"), false, true)) {
            log();
            log(getUsage());
            log();
            return true;
        }
        if (ClientUtils.getBooleanValue(op.get("connectionhelp", "urlhelp"), false, true)) {
            log();
            log(ClientMessages.ucmclient_connection_usage().toString());
            log();
            return true;
        }
        // Verbose is ignored when silent or quiet is set, so the dump of options below appears
        // only in normal mode.
        setVerbose(!isSilent() && !isQuiet() && ClientUtils.getBooleanValue(op.get("verbose", "debug"), false, true));
        // System properties are set here, before the client is created further down.
        op.setSystemProperties();
        if (isVerbose()) {
            log(getToolClassAndRevision());
            log();
            log(ClientMessages.ucmclient_program_options_supplied().toString());
            // Splitting on runs of CR and LF prints one option per line and drops blank lines.
            for (String option : op.toString().split("[\\r\\n]+")) {
                log(option);
            }
            log();
        }

        String url = op.get("url", "connectionURL");
        // A missing url and a blank one raise different errors: the first reports a required
        // option, the second an invalid value.
        if (url == null) {
            throw new IllegalStateException(ClientMessages.ucmclient_required_option_error("url").toExceptionString());
        } else if (!ClientUtils.nonEmptyPostTrim(url)) {
            throw new IllegalStateException(ClientMessages.ucmclient_invalid_option_value_error("url", url).toExceptionString());
        }
        m_username = op.get("username", "user");
        // Only a missing username is rejected; an empty value passes on to the context.
        if (m_username == null) {
            throw new IllegalStateException(ClientMessages.ucmclient_required_option_error("username").toExceptionString());
        }
        String password = op.get("password");
        String secretProvider = ClientUtils.getStringIfPostTrimNonEmpty(op.get("secretProvider"));
        // The class must have a no-argument constructor; reflection failures are wrapped in
        // IllegalStateException, and the provider receives this tool so that it can read its
        // options.
        if (secretProvider != null) {
            try {
                password = new String(Class.forName(secretProvider).asSubclass(SecretProvider.class)
                    .getDeclaredConstructor().newInstance().getSecretPassword(this));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // The password file, when named, overrides both the provider and the password option; the
        // order is password, then secretProvider, then passwordFile, and the last one present
        // wins.
        if (ClientUtils.nonEmptyPostTrim(op.get("passwordFile"))) {
            password = ClientUtils.readPasswordFromFile(op.get("passwordFile"));
        }
        m_client = new IdcClientManager().createClient(url.trim());
        // seconds, 300 by default
        m_client.getConfig().setSocketTimeout(ClientUtils.getIntValue(op.get("timeout", "socketTimeout"), 300) * 1000);
        // A null or empty password gives a context carrying only the username.
        m_context = (password == null || password.length() == 0) ? new IdcContext(m_username)
            : new IdcContext(m_username, password);
        return false;
    }

    /** Sends PING_SERVER and checks that the server answered as the user given. */
    public void ping() throws IdcClientException {
        if (!isSilent() && !isQuiet()) {
            log(ClientMessages.ucmclient_performing_connection_test().toString());
        }
        // Goes through the same request path as every other service, so it tests the configured
        // url and the credentials together.
        ServiceResponse response = sendRequest(createServiceRequest("PING_SERVER"));
        // A null response or a non-binder response counts as an unavailable server.
        if (response == null || !response.getResponseType().equals(ServiceResponse.ResponseType.BINDER)) {
            throw new IllegalStateException(ClientMessages.ucmclient_content_server_unavailable_error().toExceptionString());
        }
        DataBinder responseBinder = response.getResponseAsBinder();
        String dUser = responseBinder.getLocal("dUser");
        // The user is compared without regard to case; a missing dUser never equals the username
        // and so fails the test.
        if (!m_username.equalsIgnoreCase(dUser)) {
            throw new IllegalStateException(ClientMessages.ucmclient_unexpected_user_error(dUser).toExceptionString());
        }
        if (isVerbose()) {
            log();
            log(ClientMessages.ucmclient_connection_test_response().toString());
            log(responseBinder);
        }
        // The success message is printed in quiet mode as well, and is suppressed only in silent
        // mode.
        if (!isSilent()) {
            log(ClientMessages.ucmclient_connection_test_successful().toString());
        }
    }

    /** Ends the session; a request of the command line holds none, so there is nothing to end. */
    public void logout() {
    }

    /** A request binder for the service, asking for ISO 8601 dates in UTC. */
    public DataBinder createServiceRequest(String serviceName) {
        DataBinder request = m_client.createBinder();
        request.putLocal("IdcService", serviceName);
        // Every request asks for ISO 8601 dates in UTC, so the dates returned do not depend on the
        // server's user settings.
        addRequestProperty(request, "UserDateFormat", "iso8601");
        addRequestProperty(request, "UserTimeZone", "UTC");
        return request;
    }

    public void addRequestProperty(DataBinder request, String key, String value) {
        request.putLocal(key, value);
    }

    public ServiceResponse sendRequest(DataBinder request) throws IdcClientException {
        // Every request is sent with the single context built in setup.
        return m_client.sendRequest(m_context, request);
    }

    /** Custom metadata given as option pairs k0/v0 .. k19/v19. */
    protected Map<String, String> getCustomMetadataIfPresent(ProgramOptionsProcessor op) {
        Map<String, String> metadata = new HashMap<String, String>(2);
        // Only the indexes 0 to 19 are read, and a pair counts only when both k and v keys are
        // present; k3=xComments with a blank v3 adds xComments with an empty value.
        for (int i = 0; i < 20; i++) {
            if (op.containsKey("k" + i) && op.containsKey("v" + i)) {
                String key = ClientUtils.getStringIfPostTrimNonEmpty(op.get("k" + i));
                // A pair whose key is blank after trimming is dropped; when two indexes name the
                // same key, the later index overwrites the earlier.
                if (key != null) {
                    String value = ClientUtils.getStringIfPostTrimNonEmpty(op.get("v" + i));
                    value = value == null ? "" : value;
                    if (!isSilent() && !isQuiet()) {
                        log(" * " + ClientMessages.ucmclient_custom_metadata_added_to_request_payload(key, value).toString());
                    }
                    metadata.put(key, value);
                }
            }
        }
        return metadata;
    }

    public void setOptionsProcessor(ProgramOptionsProcessor op) {
        m_op = op;
    }

    public ProgramOptionsProcessor getOptionsProcessor() {
        return m_op;
    }

    public void setLogger(LogUtils logger) {
        m_logger = logger;
    }

    public LogUtils getLogger() {
        return m_logger;
    }

    protected void log() {
        getLogger().log();
    }

    protected void log(String message) {
        getLogger().log(message);
    }

    protected void log(Exception e) {
        getLogger().logException(e);
    }

    protected void log(DataBinder binder) {
        // Each line of the binder's text is prefixed with the logger's default indent, so the dump
        // stands apart from the messages around it.
        for (String line : binder.toString().split("\n")) {
            getLogger().log(getLogger().getDefaultIndent() + line);
        }
    }

    public void setSilent(boolean isSilent) {
        m_isSilent = isSilent;
    }

    public boolean isSilent() {
        return m_isSilent;
    }

    public void setQuiet(boolean isQuiet) {
        m_isQuiet = isQuiet;
    }

    public boolean isQuiet() {
        return m_isQuiet;
    }

    public void setVerbose(boolean isVerbose) {
        m_isVerbose = isVerbose;
    }

    public boolean isVerbose() {
        return m_isVerbose;
    }

    protected void closeLog() {
        // Returns without writing when no logger has been set, for example when setup failed while
        // loading an options file before the logger was created.
        if (m_logger == null) {
            return;
        }
        if (m_appendLog) {
            log();
            log("##################################################");
        }
        getLogger().close();
    }

    protected abstract String getToolClassAndRevision();
    protected abstract String getUsage();
    protected abstract String getToolHeader();
    protected abstract String getToolRestrictionsOptionsResource();
    protected abstract String getToolDefaultOptionsResource();

    /**
     * Static, so subclasses hide it with their own version; StorageTool reports both its own
     * revision and this one.
     */
    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 153616 $";
    }
}

/*
 * Base class for command-line web service tools that turns layered option sources into a
 * configured JAX-WS client for the content server's Generic SOAP endpoint. setup must run first.
 * It merges restriction, default and command-line options into one ProgramOptionsProcessor and
 * opens the logger, and may stop early for version, usage or connection help. It then resolves the
 * WSDL URL, credentials, timeout, proxy, feature list and stack (WebLogic or JRF), and stores a
 * Service object. getClient later combines that Service with the stored features, timeout, proxy
 * map and credentials into a fresh port, which createServiceRequest, sendRequest and ping build
 * on; closeLog ends the run.
 */
package oracle.ucm.idcws.client;

import com.sun.xml.ws.developer.StreamingAttachmentFeature;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceFeature;
import javax.xml.ws.soap.MTOMFeature;
import javax.xml.ws.spi.Provider;

import oracle.ucm.client.i18n.ClientMessages;
import oracle.ucm.idcws.client.auth.SecretProvider;
import oracle.ucm.dbconfig.utils.ClientUtils;
import oracle.ucm.idcws.client.utils.GenericUtils;
import oracle.ucm.idcws.client.utils.JrfProviderClassLoader;
import oracle.ucm.idcws.client.utils.LogUtils;
import oracle.ucm.dbconfig.utils.ProgramOptionsProcessor;
import oracle.ucm.idcws.client.utils.WebLogicProviderClassLoader;
import oracle.ucm.idcws.generic.GenericSoap12PortType;
import oracle.ucm.idcws.generic.GenericSoap12Service;
import oracle.ucm.idcws.generic.GenericSoapPort;
import oracle.ucm.idcws.generic.GenericSoapPortType;
import oracle.ucm.idcws.generic.GenericSoapService;
import oracle.ucm.idcws.generic.obj.Generic;
import oracle.webservices.ClientConfig;
import oracle.webservices.ClientFactory;
import oracle.webservices.ConnectionConfig;
import oracle.webservices.ConnectionConfigBean;
import oracle.webservices.ImplType;
import oracle.webservices.WsMetaFactory;

import weblogic.wsee.jws.jaxws.owsm.SecurityPolicyFeature;

/**
 * The AbstractTool class is a base class for the web service tools and is also
 * responsible for setting up connection to UCM IDC web service. The setup method
 * of this class will load the default properties or a properties file provided by
 * the command line. It will also parse command line and initialize log, 
 * WebLogic or JRF stack, webservice location and other information
 * required for sending requests to the Content Server.
 * A sub class must implement five abstract methods
 * to finish the setup process. They are getToolClassAndRevision, 
 * getToolHeader, getToolRestrictionsOptionsResource, getToolDefaultOptionsResource
 * and getUsage.
 *
 */
public abstract class AbstractTool {

    /**
     * Holds the merged options that setup builds; subclasses reach it through getOptionsProcessor,
     * for example to pass it to getCustomMetadataIfPresent.
     */
    private ProgramOptionsProcessor m_op = null;
    /**
     * Every log and print method goes through getLogger, so setup (or setLogger) has to run before
     * any of them; setup replaces the default logger once a log file option is found.
     */
    private LogUtils m_logger;
    /**
     * The three output modes are resolved together in setup: silent forces quiet off, and verbose
     * is only set when neither silent nor quiet is on.
     */
    private boolean m_isSilent;
    private boolean m_isQuiet;
    private boolean m_isVerbose;
    /**
     * When true, the username is fixed, no credentials are put into the request context, the
     * no-authentication policy may be chosen and requests carry IsAllowAnonymous.
     */
    private boolean m_isAnonymous;
    private String m_username;
    /**
     * Forced to false for anonymous access; together with m_passwordRequired it decides which
     * credentials setRequestContextCredentials places in each request context.
     */
    private boolean m_usernameRequired;
    private String m_password;
    private boolean m_passwordRequired;
    private boolean m_performLogout = true;     //default to true for command line behavior
    /**
     * Milliseconds after the conversion in setup; zero or negative values are stored unchanged,
     * and the value feeds both connect and read timeouts on the JRF-style request context.
     */
    private int m_timeout;
    /**
     * Normalized by getServiceWsdlUrl, so a bare service URL ending in /idcws already points at
     * the WSDL here.
     */
    private URL m_serviceWsdlUrl;
    //jaxws features for security policy, MTOM (all) and Streaming (Weblogic Only) configuration
    private WebServiceFeature[] m_features;
    private boolean m_isWebLogic;
    /**
     * Stays null unless a proxy host is given; its keys are copied into every request context that
     * setJRFRequestContextSettings fills.
     */
    private Map<String, Object> m_proxySettings;
    /**
     * Carries the same proxy data for the JRF ClientFactory, which receives it as the
     * "connection.config" property when the Service is created, so it must be filled before the
     * stack step of setup.
     */
    private ConnectionConfig m_connectionConfig = new ConnectionConfigBean();
    /**
     * Written only through setGenericSoapService; getSoap11Client and getSoap12Client cast it to
     * the matching generated service class, so its type has to agree with m_isSoap12.
     */
    private Service m_genericSoapService = null;
    /**
     * First derived from the WSDL URL, then recomputed from the Service object itself whenever
     * setGenericSoapService runs.
     */
    private boolean m_isSoap12 = false;
    /**
     * Set only when both a proxy username and a proxy password are found; combined with
     * m_proxyAuthPingFirst it makes sendRequest ping before each request.
     */
    private boolean m_proxyAuthRequired = false;
    private boolean m_proxyAuthPingFirst = false;

    // keys used to obtain values loaded from tool default options properties file
    // these keys must not be used in tool restrictions options property files
    private static final String HEADER_OPTION = "Tool.Header";
    /**
     * Values under these keys in the defaults file add or replace header lines printed in normal
     * output mode.
     */
    private static final String HEADER2_OPTION = "Tool.Header2";
    private static final String COPYRIGHT_OPTION = "Tool.Copyright";

    // key used to obtain value loaded from tool restrictions options properties file
    private static final String ALLOW_RESTRICTIONS_OVERWRITES_OPTION = "Tool.AllowOverwrites";

    /**
     * If a LOG_FILE_NAME / logFileName / logFile is specified in the tool default options
     * or passed in to the tool itself, this variable will be set to
     * true if the LOG_FILE_APPEND tool default option or tool option has been set to true
     */
    private boolean m_appendLog = false;

    /**
     * This method will load the default properties or a properties file provided by
     * the command line. It will also parse command line and initialize log, 
     * WebLogic or JRF stack, webservice location and other information
     * required for sending requests to the Content Server.
     * this is where all the initialization across all validation gating is taken care of prior to issuing the request.
     *
     * @param args the args to setup with
     *
     * @return true if it is time to exit early for end-user scenario
     */
    public boolean setup(String[] args) {
        // Returned as true only from the version, usage and connection-help branches; callers use
        // it to skip the request entirely.
        boolean terminateEarly = false;

        // Accumulates every option layer in order: restrictions, then defaults, then command line,
        // each later load going on top of the earlier ones within the restriction rules.
        ProgramOptionsProcessor op = new ProgramOptionsProcessor();

        //STEP 1: load tool restrictions, then tool default options, then command line options, being aware of any overrides
        /**
         * default to false.  if true, allowing a given tool restriction option
         * to be overwritten in tool default options properties file or command line
         * via call to constructor, calling ProgramOptionsProcessor.setRestrictedOptions
         * with the set of restrictions given in loading the tool restrictions options
         * properties file will allow tool restrictions to be overwritten by any tool
         * default option or command line override
         */
        boolean allowRestrictionsOverwrite = false;

        // Asked of the subclass before anything else, since its keys decide what later layers may
        // set.
        String resource = getToolRestrictionsOptionsResource();

        //explicitly load tool restrictions provided in resource bundle
        //such tool restrictions must have the form "key=", i.e. with no value to provide restriction
        final boolean forceConsiderEnvSystemProps = false;
        // A missing or unreadable restrictions resource is tolerated and setup continues with
        // whatever was loaded.
        try {
            op.load(resource, forceConsiderEnvSystemProps);
        }
        catch (Exception e) {
            //no overrides loaded - do nothing
        }

        //now check tool restrictions to determine if tool restrictions can be overwritten in subsequent tool default options or command line options
        allowRestrictionsOverwrite = ClientUtils.getTrimmedStringBooleanValue(op.get(ALLOW_RESTRICTIONS_OVERWRITES_OPTION));

        //for a given tool restriction set that has not explicitly allowRestrictionsOverwrite to be true, restrict the set of parameters any tool default options or command line options may set to that tool restriction set
        if(!allowRestrictionsOverwrite) {
            // Must run before the defaults and command-line loads below so that those loads are
            // constrained by the restriction keys; skipped when the restrictions file sets
            // Tool.AllowOverwrites to true.
            Set<String> restrictedOptions = op.getKeys();
            op.setRestrictedOptions(restrictedOptions);
        }

        //check for tool default options resource bundle and/or properties override being provided from command line
        ProgramOptionsProcessor temp = new ProgramOptionsProcessor(args);
        // A throwaway parser over the raw args only decides where defaults come from; the args
        // themselves are applied later so they stay above the defaults. "properties", "props" or
        // "options" name a resource bundle and win over "propertiesFile".
        String defaultOptionsResourceOverride = ClientUtils.getStringIfPostTrimNonEmpty(temp.get("properties","props","options"));
        String defaultOptionsPropertiesFileOverride = ClientUtils.getStringIfPostTrimNonEmpty(temp.get("propertiesFile"));

        //load tool default options
        if(defaultOptionsResourceOverride != null) {
            //load properties provided by resource bundle
            op.load(defaultOptionsResourceOverride,true);
        }
        else if(defaultOptionsPropertiesFileOverride != null) {
            //load properties from the file indicated
            op.load(new File(defaultOptionsPropertiesFileOverride),true);
        }
        else {

            //explicitly load default properties
            try {
                // Only this built-in default resource is loaded inside a try block, so failures in
                // it are ignored, while a failing override resource or file named on the command
                // line ends setup with an exception.
                op.load(getToolDefaultOptionsResource(),true);
            }
            catch (Exception e) {
                //no default options loaded - do nothing
            }
        }


        // Loaded last so command-line values override the defaults file, subject to any
        // restrictions set above.
        op.load(args, true);

        setOptionsProcessor(op);
        setLogger(new LogUtils());

        //STEP 2: if version flag set, report this classes version and return early
        String versionCheck = op.get("version", "v");
        // Checked before the log file is configured, so the version line always goes to the
        // default logger and nothing else is printed.
        if (ClientUtils.getBooleanValue(versionCheck, false, true)) {
            log(getToolClassAndRevision());
            terminateEarly = true;
            return terminateEarly;
        }

        //STEP 3: configure log
        PrintWriter pw = null;
        // Three alternative option names are accepted for the log file; a blank value counts as
        // absent and leaves logging on the default output.
        String logFileName =
            ClientUtils.getStringIfPostTrimNonEmpty(op.get("LOG_FILE_NAME", "logFileName", "logFile"));
        if (logFileName != null) {
            //assume given log file parameter means create log file if it does not exist
            //if it already exists, overwrite it unless appending
                File logFile = ClientUtils.getWriteableFile(logFileName);
            //will only append log if tool default option or command line explicitly set to be true
            m_appendLog = ClientUtils.getTrimmedStringBooleanValue(op.get("LOG_FILE_APPEND"));

            // The FileWriter truncates unless LOG_FILE_APPEND is true, and the PrintWriter is
            // created with auto-flush so each logged line reaches the file at once.
            try {
                pw = new PrintWriter(new FileWriter(logFile, m_appendLog), true);
            } catch (IOException e) {
                // A log file that cannot be opened aborts setup, with the IOException kept as the
                // cause.
                throw new IllegalStateException(ClientMessages.ucmclient_log_file_write_error(logFileName).toExceptionString(), e);
            }
        }

        //if pw is null by this point, and there is no logFile specified, we will write log output to default out
        if (pw != null) {
            setLogger(new LogUtils(pw));
            // In append mode a blank line opens this run's section; closeLog writes the matching
            // delimiter at the end.
            if (m_appendLog) {
                /**
                 * if appending log, visually separate output from separate runs
                 * the delimiter itself is written in closeLog()
                 */
                log();
            }
        }

        //STEP 4: configure silent, quiet, verbose
        String silentValue = op.get("silent");
        // "silent" is read on its own here, while the quiet lookup below also accepts "silent";
        // since quiet is guarded by !isSilent(), silent=true yields silent on and quiet off.
        setSilent(ClientUtils.getBooleanValue(silentValue, false, true));
        String quietValue = op.get("quiet", "silent");
        setQuiet(!isSilent() &&
                     ClientUtils.getBooleanValue(quietValue, false, true));
        if (!isSilent() && !isQuiet()) {
            String header = ClientUtils.getStringIfPostTrimNonEmpty(op.get(HEADER_OPTION));
            log(header != null ? header : getToolHeader());
            String header2 = ClientUtils.getStringIfPostTrimNonEmpty(op.get(HEADER2_OPTION));
            if(header2 != null) {
                log(header2);
            }
            String copyright = ClientUtils.getStringIfPostTrimNonEmpty(op.get(COPYRIGHT_OPTION));
            if(copyright != null) {
                log(copyright);
            }
        }

        //STEP 5: if usage flag set, print usage information and return early
        final String usageRequest = op.get("usage","help", "h", "?");
        // Checked after the header so the usage text appears beneath it; any of usage, help, h or
        // ? triggers it.
        if (ClientUtils.getBooleanValue(usageRequest, false, true)) {
            log();
            log(getUsage());
            log();
            terminateEarly = true;
            return terminateEarly;
        }

        //STEP 6: if connection help flag set, print pertinent connection information and return early
        final String connectionHelpRequest = op.get("connectionhelp", "urlhelp");
        // Returns before URL and credentials are checked, so connection help works even without a
        // url option.
        if(ClientUtils.getBooleanValue(connectionHelpRequest, false, true)) {
            log();
            log(getConnectionUsage());
            log();
            terminateEarly = true;
            return terminateEarly;
        }

        //STEP 7: configure debugging mode
        String verboseValue = op.get("verbose", "debug");
        // Verbose is decided after the early exits and only takes effect when output is neither
        // silent nor quiet; debug is an alias.
        setVerbose(!isSilent() && !isQuiet() &&
                       ClientUtils.getBooleanValue(verboseValue, false, true));

        //apply system properties
        op.setSystemProperties();

        //STEP 8: if verboseLogging, report relevant system and environment information
        if (isVerbose()) {
            // Runs after op.setSystemProperties(), so any system properties that call sets are
            // already visible in the report below.
            log(getToolClassAndRevision());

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

            String httph = System.getProperty("http.proxyHost");
            String httpp = System.getProperty("http.proxyPort");
            // Proxy lines are printed only when the host property exists; the port may still print
            // as null.
            if (httph != null) {
                log("HTTP Proxy System Properties: " + httph + " / " + httpp);
            }
            String httpsh = System.getProperty("https.proxyHost");
            String httpsp = System.getProperty("https.proxyPort");
            if (httpsh != null) {
                log("HTTPS Proxy System Properties: " + httpsh + " / " +
                    httpsp);
            }
            String httpnph = System.getProperty("http.nonProxyHosts");
            if(httpnph != null) {
                log("HTTP Proxy Non-Proxy-Hosts System Properties: " + httpnph);
            }
        }

        /*
         * STEP 9: if verbose, report all-inclusive program options processor contents
         * include all important parameters that alter the execution
         */
        if (isVerbose()) {
            log();
            log(ClientMessages.ucmclient_program_options_supplied().toString());

            // The processor's text form is split on any run of line breaks so each option becomes
            // its own log line and blank lines are dropped.
            for (String option : op.toString().split("[\\r\\n]+")) {
                log(option);
            }

            log();
        }

        //STEP 10: configure URL, validate it, possibly customize based on specified jaxwsStack and other factors
        String url = op.get("url", "connectionURL");
        // A missing url and a blank url fail with different messages: required-option for null,
        // invalid-value for whitespace only.
        if (url == null) {
            throw new IllegalStateException(ClientMessages.ucmclient_required_option_error("url").toExceptionString());
        }
        else if (!ClientUtils.nonEmptyPostTrim(url)) {
            throw new IllegalStateException(ClientMessages.ucmclient_invalid_option_value_error("url", url).toExceptionString());
        }

        // The SOAP version guessed from the URL here is replaced by the one derived from the
        // Service object when setGenericSoapService runs below.
        m_serviceWsdlUrl = getServiceWsdlUrl(url);
        m_isSoap12 = GenericUtils.isSoap12ServiceWsdlUrl(m_serviceWsdlUrl);

        //STEP 11: configure credentials 
        m_isAnonymous =
                ClientUtils.getBooleanValue(op.get("guest", "anonymous"),
                                            false, true);
        // Both required flags default to true and are forced to false for anonymous access, so a
        // guest run never needs credentials.
        m_usernameRequired =
                        !m_isAnonymous && ClientUtils.getBooleanValue(op.get("userRequired",
                                                                             "usernameRequired"),
                                                                      true,
                                                                      true);
        m_passwordRequired =
                        !m_isAnonymous && ClientUtils.getBooleanValue(op.get("passRequired",
                                                                             "passwordRequired"),
                                                                      true,
                                                                      true);
        if (m_isAnonymous) {
            // This fixed name is what ping later compares against the server's dUser,
            // case-insensitively.
            m_username = "anonymous";
        } else {
            String username = op.get("username", "user");
            // When the username is not required, a null or blank username is accepted and stored
            // as given.
            if (username == null && m_usernameRequired) {
                throw new IllegalStateException(ClientMessages.ucmclient_required_option_error("username").toExceptionString());
            } else if (!ClientUtils.nonEmptyPostTrim(username) && m_usernameRequired) {
                throw new IllegalStateException(ClientMessages.ucmclient_invalid_option_value_error("username", username).toExceptionString());
            }
            m_username = username;

            String password = op.get("password");
            String passwordFile = op.get("passwordFile");
            //look for the secret password provider.  if it exists, it overrides the password option
            String secretProvider =
                ClientUtils.getStringIfPostTrimNonEmpty(op.get("secretProvider"));
            // The provider class is loaded by name, must implement SecretProvider and needs a
            // public no-argument constructor; any failure in that chain is rethrown as
            // IllegalStateException. Its secret replaces the password option, but a passwordFile
            // still wins in getPassword below.
            if (secretProvider != null) {
                SecretProvider sp = null;
                try {
                    Class<? extends SecretProvider> c =
                        Class.forName(secretProvider).asSubclass(SecretProvider.class);
                    sp = c.newInstance();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }

                // The tool itself is handed to the provider, which can read its options and state
                // through the public getters.
                char[] secret = sp.getSecretPassword(this);
                password = new String(secret);
            }

            //check password/passwordFile
            password = getPassword(password, passwordFile);

            // Checked after provider and file resolution, so an empty file result or empty
            // provider secret fails the same way as a missing option.
            if (m_passwordRequired && (password == null || password.length() == 0)) {
                throw new IllegalStateException(ClientMessages.ucmclient_required_option_error("password").toExceptionString());
            }
            m_password = password;
        }

        //STEP 12: configure timeout
        String socketTimeout = op.get("timeout", "socketTimeout");
        // Seconds, defaulting to 300; for example 300 becomes 300000 milliseconds, while 0 or -1
        // pass through unconverted.
        int timeout = ClientUtils.getIntValue(socketTimeout, 300);
        m_timeout = timeout <= 0 ? timeout : timeout * 1000;

        //STEP 13: configure proxy
        String proxyHost = op.get("proxyHost", "http.proxyHost");
        // Proxy data is written twice: into the property map used by request contexts and into the
        // ConnectionConfig used by the JRF client factory.
        if (ClientUtils.nonEmptyPostTrim(proxyHost)) {
            m_proxySettings = new HashMap<String, Object>(5);
            m_proxySettings.put("oracle.webservices.proxyHost", proxyHost);
            String proxyPort =
                op.get("proxyPort", "http.proxyPort");
            // 80 is the fallback handed to the helper when no usable positive port is supplied;
            // the port is stored as a string in the map but as a number in the socket address.
            int port =
                ClientUtils.getPositiveIntValue(proxyPort, 80);            // 80 is default
            m_proxySettings.put("oracle.webservices.proxyPort",
                                String.valueOf(port));
            //separately add settings for jrf
            m_connectionConfig.setProxyAddress(new InetSocketAddress(proxyHost, port));

            String nonProxyHosts = op.get("nonProxyHosts", "http.nonProxyHosts");
            if(ClientUtils.nonEmptyPostTrim(nonProxyHosts)) {
                List<String> nonProxyList = new ArrayList<String>();
                // Entries are split on '|' and trimmed, and empty pieces are dropped, so "a| |b"
                // yields the list [a, b].
                for (String host : nonProxyHosts.split("\\|")) {
                    host = host.trim();
                    if (host.length() > 0) {
                        nonProxyList.add(host);
                    }
                }
                m_connectionConfig.setDontProxyForList(nonProxyList);
            }

            String proxyUsername = op.get("proxyUsername", "http.proxyUsername");
            String proxyPassword = op.get("proxyPassword", "http.proxyPassword");
            String proxyPasswordFile = op.get("proxyPasswordFile");

            // A nonblank proxyPasswordFile takes precedence over proxyPassword, as with the server
            // password.
            String proxyPass = getPassword(proxyPassword, proxyPasswordFile);

            // Proxy authentication is enabled only when both username and password are non-empty;
            // otherwise the proxy is used without credentials.
            if (ClientUtils.nonEmpty(proxyUsername) && ClientUtils.nonEmpty(proxyPass)) {
                m_proxyAuthRequired = true;
                m_proxySettings.put("oracle.webservices.proxyUsername", proxyUsername);
                m_connectionConfig.setProxyUsername(proxyUsername);
                m_proxySettings.put("oracle.webservices.proxyPassword", proxyPass);
                m_connectionConfig.setProxyPass(proxyPass);

                // Off by default; when on, sendRequest pings before every request.
                m_proxyAuthPingFirst = ClientUtils.getBooleanValue(op.get("proxyAuthPingFirst"), false, true);

                String proxyRealm = op.get("proxyRealm", "http.proxyRealm");
                if (proxyRealm != null) {
                    m_proxySettings.put("oracle.webservices.proxyAuthRealm", proxyRealm);
                    m_connectionConfig.setProxyRealm(proxyRealm);
                }

                // A blank type becomes "basic"; "BASIC" or "Digest" are normalized to lower case,
                // and any other value is passed through unchanged to both the map and the
                // ConnectionConfig.
                String proxyAuthType = op.get("proxyAuthType");
                if(!ClientUtils.nonEmptyPostTrim(proxyAuthType)) {
                    proxyAuthType = "basic";
                }
                if ("basic".equalsIgnoreCase(proxyAuthType)) {
                    proxyAuthType = "basic";
                    // Preemptive basic authentication defaults to true and is only considered for
                    // the basic type.
                    boolean preemptiveProxyBasicAuth =
                        ClientUtils.getBooleanValue(op.get("preemptiveProxyBasicAuth"),
                                                    true, true);
                    if (preemptiveProxyBasicAuth) {
                        m_proxySettings.put("oracle.webservices.preemptiveBasicAuth",
                                            Boolean.TRUE);
                        m_connectionConfig.setProxyPreemptiveBasicAuth("true");
                    }
                }
                if ("digest".equalsIgnoreCase(proxyAuthType)) {
                    proxyAuthType = "digest";
                }
                m_proxySettings.put("oracle.webservices.proxyAuthType", proxyAuthType);
                m_connectionConfig.setProxyAuthType(proxyAuthType);
            }
        }

        //STEP 14: set stack
        //featuresList to build up jaxws features
        //that the Service.create(WebServiceFeature... ) constructor will accept
        List<WebServiceFeature> features = new ArrayList<WebServiceFeature>();

        //set the security policy feature, if requested (no authentication policy for anonymous access)
        String authPolicy =
            ClientUtils.getStringIfPostTrimNonEmpty(op.get("policy", "jaxwsPolicy", "wsPolicy"));
        // An explicit policy wins; without one, anonymous access gets the no-authentication client
        // policy, and authenticated access adds no security policy feature at all.
        if (authPolicy != null) {
            features.add(new SecurityPolicyFeature(authPolicy));
        } else if (m_isAnonymous) {
            features.add(new SecurityPolicyFeature("oracle/no_authentication_client_policy"));
        }

        //set the MTOMFeature (it applies across all stacks)
        MTOMFeature mtomFeature = new MTOMFeature();
        // MTOM is added for every stack and SOAP version.
        features.add(mtomFeature);

        //check for explicit stack request, then provide it
        String stack = ClientUtils.getStringIfPostTrimNonEmpty(op.get("stack", "jaxwsStack"));
        // Only "wl" or "weblogic", in any case, select WebLogic; anything else, including a
        // missing value, selects JRF.
        m_isWebLogic = "wl".equalsIgnoreCase(stack) || "weblogic".equalsIgnoreCase(stack);

        //STEP 15: set JAX-WS service object, which [in conjunction with the appropriate RequestContext properties]
        // will provide a GenericSoapPort through which Generic requests may be made
        Provider originalProvider = Provider.provider();
        if (isVerbose()) {
            log("Requested Stack: " + (m_isWebLogic ? "WebLogic" : "JRF"));
        }
        if (m_isWebLogic) {
            //WEBLOGIC STACK

            //configure weblogic streaming support for both inbound and outbound attachments,
            // using the temp directory and a 1MB in-memory threshold
            String tempDir = op.get("tmp", "temp", "tmpDir", "tempDir");
            // The temp directory falls back from the option aliases to java.io.tmpdir and finally
            // to "/tmp".
            tempDir = tempDir == null ? System.getProperty("java.io.tmpdir") : tempDir;
            tempDir = tempDir == null ? "/tmp" : tempDir;
            // 1024 * 1024 = 1,048,576 bytes kept in memory per attachment before it streams to the
            // temp directory.
            final long memoryThreshold = 1024 * 1024;
            StreamingAttachmentFeature streamingFeature = new StreamingAttachmentFeature(tempDir, true, memoryThreshold);
            features.add(streamingFeature);
        }

        // The feature list is frozen here, after the WebLogic-only streaming feature is added;
        // getClient passes this array to every port it creates.
        m_features = features.toArray(new WebServiceFeature[0]);

        if (!m_isWebLogic) {
            //JRF STACK
            boolean skipOptimizations = ClientUtils.getBooleanValue(op.get("skipOptimizations"), false, true);
            // Optimizations are attempted unless skipOptimizations is true, and
            // setJRFStackOptimizations ignores every failure.
            if(!skipOptimizations) {
                //set JRF stack optimizations
                setJRFStackOptimizations();
            }

            //the JRF client factory carries the connection configuration (e.g. proxy) information
            WsMetaFactory jrfWsMetaFactory = WsMetaFactory.newInstance(ImplType.JRF);
            ClientConfig cfg = new ClientConfig();
            cfg.setServiceQName(GenericSoapService.m_serviceQName);
            cfg.setWsdlURL(m_serviceWsdlUrl);
            // The properties map is created only if ClientConfig does not already supply one, so
            // the connection config can always be added.
            if (cfg.getProperties() == null) {
                cfg.setProperties(new HashMap<String, Object>());
            }
            cfg.getProperties().put("connection.config", m_connectionConfig);
            ClientFactory jrfClientFactory = jrfWsMetaFactory.createClientFactory(cfg);

            ClassLoader contextClassLoader = null;
            final String JRFP_IMPL_CLASSNAME = "oracle.j2ee.ws.common.jaxws.ProviderImpl";
            // The context class loader is swapped only when the JRF provider is not already
            // active; the previous loader is kept so the finally block can restore it.
            if (!originalProvider.getClass().getName().equals(JRFP_IMPL_CLASSNAME)) {
                //force use of the JRF provider implementation
                // by using a new ClassLoader that ignores other available javax.xml.ws.spi.Provider impls
                try {
                    contextClassLoader = Thread.currentThread().getContextClassLoader();
                    Thread.currentThread().setContextClassLoader(new JrfProviderClassLoader(contextClassLoader));
                }
                catch (Exception x) {
                    if (!isSilent())
                        log(x);
                }
            }

            // The finally below restores the thread's loader even when service creation throws, so
            // the swap affects only this creation.
            try {
                if (isVerbose()) {
                    log("Original javax.xml.ws.spi.Provider: " + originalProvider.getClass());
                    if (contextClassLoader != null)
                        log("New javax.xml.ws.spi.Provider: " + Provider.provider().getClass());
                    log();
                }

                // The SOAP version chooses both the generated service class and its qualified name
                // for the factory.
                setGenericSoapService(m_isSoap12
                                      ? (Service)jrfClientFactory.create(m_serviceWsdlUrl, GenericSoap12Service.m_serviceQName,
                                                                         GenericSoap12Service.class)
                                      : (Service)jrfClientFactory.create(m_serviceWsdlUrl, GenericSoapService.m_serviceQName,
                                                                         GenericSoapService.class));
            }
            finally {
                //restore the original context class loader
                if (contextClassLoader != null)
                    Thread.currentThread().setContextClassLoader(contextClassLoader);
            }

        } else {
            ClassLoader contextClassLoader = null;
            final String WLSP_IMPL_CLASSNAME = "weblogic.wsee.jaxws.spi.WLSProvider";
            // Same pattern as the JRF branch, but forcing the WebLogic provider implementation
            // instead.
            if (!originalProvider.getClass().getName().equals(WLSP_IMPL_CLASSNAME)) {
                //force use of the WebLogic provider implementation
                // by using a new ClassLoader that ignores other available javax.xml.ws.spi.Provider impls
                try {
                    contextClassLoader = Thread.currentThread().getContextClassLoader();
                    Thread.currentThread().setContextClassLoader(new WebLogicProviderClassLoader(contextClassLoader));
                }
                catch (Exception x) {
                    if (!isSilent())
                        log(x);
                }
            }

            try {
                if (isVerbose()) {
                    log("Original javax.xml.ws.spi.Provider: " + originalProvider.getClass());
                    if (contextClassLoader != null)
                        log("New javax.xml.ws.spi.Provider: " + Provider.provider().getClass());
                    log();
                }

                // On WebLogic the generated service classes are constructed directly from the WSDL
                // URL, with no client factory or ConnectionConfig.
                setGenericSoapService(m_isSoap12
                                      ? new GenericSoap12Service(m_serviceWsdlUrl)
                                      : new GenericSoapService(m_serviceWsdlUrl));
            }
            finally {
                //restore the original context class loader
                if (contextClassLoader != null)
                    Thread.currentThread().setContextClassLoader(contextClassLoader);
            }

        }

        return terminateEarly;
    }

    /**
     * The base implementation of this method is a no-op,
     * but clients may override this method to provide logout functionality to the web service tools.
     *
     */
    public void logout() {

    }

    /**
     * Appends the WSDL suffix for known endpoint forms: a URL ending in /idcws gains
     * /GenericSoapPort?WSDL, one ending in /idcws/ gains GenericSoapPort?WSDL, and one ending in
     * either port name gains ?WSDL. Any other URL, such as one already ending in ?WSDL, is used as
     * given.
     */
    private URL getServiceWsdlUrl(String url) {
        URL serviceWsdlUrl = null;

        try {

            if (url.endsWith("/idcws")) {
                url += "/GenericSoapPort?WSDL";
            } else if (url.endsWith("/idcws/")) {
                url += "GenericSoapPort?WSDL";
            } else if (url.endsWith("/idcws/GenericSoapPort")) {
                url += "?WSDL";
            } else if (url.endsWith("/idcws/GenericSoap12Port")) {
                url += "?WSDL";
            }
            serviceWsdlUrl = new URL(url);
        } catch (MalformedURLException e) {
            // A malformed URL is logged and then reported as an invalid url option value.
            log(e);
            throw new IllegalStateException(ClientMessages.ucmclient_invalid_option_value_error("url", url).toExceptionString());
        }
        return serviceWsdlUrl;
    }

    /**
     * This method is used to initialize client connection and attempt to connect to Content Server.
     * it is a centralized operation for: initialize Client then PING_SERVER
     * @throws Exception 
     */
    public void ping() throws Exception{
            // Creates a fresh port through getClient, so request context settings and credentials
            // reflect the current fields.
            GenericSoapPort client = getClient();
            
            ping(client);
    }

    /**
     * send across the PING_SERVER, checking the dUser value from response
     *
     * @param client the client to use
     * @throws Exception 
     */
    public void ping(GenericSoapPort client) throws Exception {
        if (!isSilent() && !isQuiet()) {
            log(ClientMessages.ucmclient_performing_connection_test().toString());
        }

        // Built through createServiceRequest, so the ping carries the same date, time zone and
        // anonymous properties as other requests.
        Generic request = createServiceRequest("PING_SERVER");
	
        Generic response = GenericUtils.sendGenericRequest(client, request);
        // A missing response, missing service block or a response for another service counts as
        // the server being unavailable, before any status check.
        if (response == null ||
            response.getService() == null ||
            !"PING_SERVER".equals(response.getService().getIdcService())) {

            throw new IllegalStateException(ClientMessages.ucmclient_content_server_unavailable_error().toExceptionString());
        }

        // Error statuses reported by the server are raised by this helper before the user check.
        GenericUtils.throwOnResponseError(response);
        //check dUser if provided
        Map<String, String> responseBinder = GenericUtils.getResponseLocalData(response);
        String dUser = responseBinder.get("dUser");
        // With a username set, the server's dUser must match it ignoring case, and an absent dUser
        // also fails; a null username, possible when not required, skips the check.
        if (m_username != null && !m_username.equalsIgnoreCase(dUser)) {
            throw new IllegalStateException(ClientMessages.ucmclient_unexpected_user_error(dUser).toExceptionString());
        }

        if (isVerbose()) {
            log();
            log(ClientMessages.ucmclient_connection_test_response().toString());
            log(response);
        }

        // The success line is shown in quiet mode too and hidden only in silent mode.
        if (!isSilent()) {
            log(ClientMessages.ucmclient_connection_test_successful().toString());
        }
    }


    /**
     * A nonblank password file always wins and its contents are returned; otherwise the given
     * password is returned unchanged, possibly null.
     */
    private String getPassword(String password, String passwordFile) {
        if(ClientUtils.nonEmptyPostTrim(passwordFile)) {
            return ClientUtils.readPasswordFromFile(passwordFile);
        }
        else {
            return password;
        }
    }

    /**
     * Assigns field reference.
     *
     * @param processor the field reference
     */
    public void setOptionsProcessor(ProgramOptionsProcessor processor) {
        m_op = processor;
    }


    /**
     * Extracts field reference.
     *
     * @return the field reference
     */
    public ProgramOptionsProcessor getOptionsProcessor() {
        return m_op;
    }


    /**
     * Assigns field reference.
     *
     * @param logger the field reference
     */
    public void setLogger(LogUtils logger) {
        m_logger = logger;
    }

    /**
     * Extracts field reference.
     *
     * @return the field reference
     */
    public LogUtils getLogger() {
        return m_logger;
    }

    /**
     * Writes empty log line to log.
     */
    protected void log() {
        // All log helpers delegate to the current logger, so they write to the log file once setup
        // has installed one and fail after closeLog.
        getLogger().log();
    }

    /**
     * Writes the supplied String to output.
     *
     * @param message the String to write
     */
    protected void log(String message) {
        getLogger().log(message);
    }

    /**
     * Writes the supplied String to the output, 
     * without concluding the line termination characters.
     *
     * @param message the String to write
     */
    protected void print(String message) {
        getLogger().print(message);
    }

    
    /**
     * Writes the stack trace of the supplied Exception to the output.
     *
     * @param e the Exception to write
     */
    protected void log(Exception e) {
        getLogger().logException(e);

    }

    /**
     * Writes the Generic binder to the output with the logger's default indent.
     *
     * @param g the Generic source object to write
     */
    protected void log(Generic g) {
        String indent = getLogger().getDefaultIndent();
        getLogger().logGeneric(g, indent);
    }

    /**
     * Do not perform logout (allows debugging of security scenarios
     * where clients wish to reuse their session)
     * @param performLogout the boolean flag to set for performing the logout
     */
    public void setPerformLogout(boolean performLogout) {
        m_performLogout = performLogout;
    }

    /**
     * Extracts whether logout should be performed
     *
     * @return the boolean flag for whether logout should be attempted
     */
    public boolean getPerformLogout() {
        return m_performLogout;
    }

    /**
     * Assigns field reference.
     *
     * @param isSilent the field reference
     */
    public void setSilent(boolean isSilent) {
        m_isSilent = isSilent;
    }

    /**
     * Extracts field reference.
     *
     * @return the field reference
     */
    public boolean isSilent() {
        return m_isSilent;
    }


    /**
     * Assigns field reference.
     *
     * @param isQuiet the field reference
     */
    public void setQuiet(boolean isQuiet) {
        m_isQuiet = isQuiet;
    }

    /**
     * Extracts field reference.
     *
     * @return the field reference
     */
    public boolean isQuiet() {
        return m_isQuiet;
    }

    /**
     * Assigns field reference.
     *
     * @param isVerbose the field reference
     */
    public void setVerbose(boolean isVerbose) {
        m_isVerbose = isVerbose;
    }

    /**
     * Extracts field reference.
     *
     * @return the field reference
     */
    public boolean isVerbose() {
        return m_isVerbose;
    }

    /**
     * Assigns field reference.
     *
     * @param genericSoapService the field reference
     */
    public void setGenericSoapService(Service genericSoapService) {
        // Recomputing the flag from the Service keeps getClient's cast consistent even when a
        // caller installs its own Service after setup.
        m_isSoap12 = GenericUtils.isSoap12Service(genericSoapService);
        m_genericSoapService = genericSoapService;
    }

    /**
     * Extracts field reference.
     *
     * @return the field reference
     */
    public Service getGenericSoapService() {
        return m_genericSoapService;
    }


    /**
     * Convenience method to obtain client reference without having to cast back to more specific type.
     *
     * @return the client instance ready to make service requests
     */
    public GenericSoapPort getClient() {
        // Each call builds a new port and request context rather than reusing one.
        return m_isSoap12
               ? getSoap12Client()
               : getSoap11Client();
    }

    /**
     * Both stacks get the port the same way; they differ only in request context settings.
     * WebLogic gets just the chunk size, so m_timeout and the proxy map are not put into the
     * context on that path, while JRF gets timeouts, streaming flags and proxy settings.
     */
    private GenericSoapPortType getSoap11Client() {
        Map<String, Object> requestContext = null;

        final GenericSoapService genericSoapService =
            (GenericSoapService)getGenericSoapService();
        //obtain the port with the configured features so that security and mtom / streaming settings are kept
        final GenericSoapPortType client;
        if (m_isWebLogic) {
            client = genericSoapService.getGenericSoapPort(m_features);

            //cast to binding provider
            requestContext = ((BindingProvider)client).getRequestContext();

            //set request context properties for streaming attachments
            setWLRequestContextSettings(requestContext);
        } else {
            client = genericSoapService.getGenericSoapPort(m_features);

            requestContext = ((BindingProvider)client).getRequestContext();

            setJRFRequestContextSettings(requestContext);
        }

        //adorn the request context with credentials
        setRequestContextCredentials(requestContext);

        //return the generated GenericSoapPort ready to issue service requests
        return client;
    }

    private GenericSoap12PortType getSoap12Client() {
        Map<String, Object> requestContext = null;

        final GenericSoap12Service genericSoapService =
            (GenericSoap12Service)getGenericSoapService();
        //obtain the port with the configured features so that security and mtom / streaming settings are kept
        final GenericSoap12PortType client;
        // For SOAP 1.2 both stacks receive the JRF-style settings, including timeouts and the
        // proxy map.
        if (m_isWebLogic) {
            client = genericSoapService.getGenericSoap12Port(m_features);

            //cast to binding provider
            requestContext = ((BindingProvider)client).getRequestContext();

            //SOAP 1.2 uses the JRF request context settings on both stacks
            setJRFRequestContextSettings(requestContext);
        } else {
            client = genericSoapService.getGenericSoap12Port(m_features);

            requestContext = ((BindingProvider)client).getRequestContext();

            setJRFRequestContextSettings(requestContext);
        }

        //adorn the request context with credentials
        setRequestContextCredentials(requestContext);

        //return the generated GenericSoapPort ready to issue service requests
        return client;
    }

    /**
     * Sets the streaming chunk size to 32 * 1024 = 32,768 bytes, boxed as an Integer in the
     * request context.
     */
    private void setWLRequestContextSettings(Map<String, Object> requestContext) {
        //weblogic-specific streaming chunk size
        final String CHUNK_KEY = "com.sun.xml.ws.transport.http.client.streaming.chunk.size";
        int chunkSize = 32 * 1024;  //32K
        requestContext.put(CHUNK_KEY, chunkSize);
    }

    /**
     * Fills a request context with the shared timeout for both connect and read, attachment
     * streaming in both directions, an in-memory threshold, XOP retention and any proxy settings.
     */
    private void setJRFRequestContextSettings(Map<String, Object> requestContext) {
        //user specifies timeout in one spot
        requestContext.put("oracle.webservices.httpConnTimeout",
                           new Integer(m_timeout));
        requestContext.put("oracle.webservices.httpReadTimeout",
                           new Integer(m_timeout));

        //enable streaming of attachments in both directions
        requestContext.put("oracle.webservices.soap.streamingOutgoing", "true");
        requestContext.put("oracle.webservices.soap.streamingIncoming", "true");
        requestContext.put("oracle.webservices.soap.streamInputDefault",
                           "true");

        //in-memory threshold before the file attachment cache is used
        requestContext.put("oracle.webservices.soap.memoryThreshold",
                           "100000");

        //keep xop for optimized send
        requestContext.put("oracle.webservices.soap.keepXop", "true");
        //and sending proxy settings if any explicitly:
        if (m_proxySettings != null) {
            // Proxy entries go in last, so they override any same-named key set above.
            requestContext.putAll(m_proxySettings);
        }
    }

    /**
     * Nothing is added for anonymous access; otherwise each credential is added only if its
     * required flag is set, so an optional username or password is never sent even when supplied.
     */
    private void setRequestContextCredentials(Map<String, Object> requestContext) {
        if (!m_isAnonymous) {
            if (m_usernameRequired) {
                requestContext.put("javax.xml.ws.security.auth.username",
                                   m_username);
            }
            if (m_passwordRequired) {
                requestContext.put("javax.xml.ws.security.auth.password",
                                   m_password);
            }
        }
    }


    /**
     * Creates a well formed Generic object that contains the service field and default properties
     *
     * @param serviceName the service to use
     * @return a configured Generic request object
     */
    public Generic createServiceRequest(String serviceName) {
        // Builds the request skeleton: web key, service block with the given service name and an
        // empty document, followed by the default request properties.
        Generic request = new Generic();
        request.setWebKey("cs");

        oracle.ucm.idcws.generic.obj.Service service = new oracle.ucm.idcws.generic.obj.Service();
        service.setIdcService(serviceName);
        request.setService(service);

        oracle.ucm.idcws.generic.obj.Service.Document document = new oracle.ucm.idcws.generic.obj.Service.Document();
        service.setDocument(document);

        //request ISO 8601 dates in UTC
        GenericUtils.addRequestProperty(request, "UserDateFormat", "iso8601");
        // Dates are requested in ISO 8601 form in UTC, so tools parse server dates the same way
        // regardless of the local time zone.
        GenericUtils.addRequestProperty(request, "UserTimeZone", "UTC");

        //flag anonymous requests
        if (m_isAnonymous) {
            // Anonymous requests are additionally flagged so the server treats them as guest
            // access.
            GenericUtils.addRequestProperty(request, "IsAllowAnonymous", "1");
        }
        return request;
    }

    /**
     * centralized convenient message sending method.
     *
     * @param request the Generic request to send
     *
     * @return the response Generic object
     */
    public Generic sendRequest(Generic request) {
        // A new port is created per request; when proxy authentication and ping-first are both on,
        // the ping reuses that same port.
        GenericSoapPort client = getClient();

        if (m_proxyAuthRequired && m_proxyAuthPingFirst) {
            try {
                //ping first when proxy authentication is required and requested
                ping(client);
            } catch (Exception e) {
                //ping failures here are not fatal
                if (isVerbose()) {
                    // A failed ping is reported only in verbose mode and the request is still sent
                    // afterwards.
                    log(e);
                }
            }
        }

        return GenericUtils.sendGenericRequest(client, request);
    }

    /**
     * Collects custom metadata from option pairs k0/v0 through k19/v19; both keys of a pair must
     * exist, a blank key skips the pair and a blank value becomes "". For example k0=title with v0
     * blank yields title mapped to "". A later pair with the same key overwrites an earlier one.
     */
    protected Map<String, String> getCustomMetadataIfPresent(ProgramOptionsProcessor op) {
        //collect custom metadata given as k0/v0 .. k19/v19 option pairs
        Map<String, String> metadata = new HashMap<String, String>(2);
        // Only indices 0 to 19 are examined, so a pair such as k20/v20 is ignored.
        for (int i = 0; i < 20; i++) {
            String argkey = "k" + i;
            String argval = "v" + i;

            if (op.containsKey(argkey) && op.containsKey(argval)) {
                String key = ClientUtils.getStringIfPostTrimNonEmpty(op.get(argkey));
                if (key != null) {
                    String value =
                        ClientUtils.getStringIfPostTrimNonEmpty(op.get(argval));
                    value = value == null ? "" : value;
                    if (!isSilent() && !isQuiet())
                        log(" * " +
                            ClientMessages.ucmclient_custom_metadata_added_to_request_payload(key,
                                                                                              value).toString());
                    metadata.put(key, value);
                }
            }
        }
        return metadata;
    }

    /**
     * Closes the logging output  to prevent resource leakage. This method should be called at the end of tool execution. Any output to log after closeLog is called will fail.
     */
    protected void closeLog() {
        /**
         * if appending log, visually separate output from different runs using this delimiter
         * end of log separator will be taken care of here
         * beginning of log separator will be taken care of in setup()
         */
        if(m_appendLog) {
            // The closing delimiter is written only in append mode, pairing with the blank line
            // setup writes at the start of the run.
            log();
            log("##################################################");
        }
        // After this close, any further log call fails, so it must be the last output of the tool.
        getLogger().close();
    }

    /**
     * Uses reflection so the JRF HTTP client settings apply only when that class and its static
     * methods exist; every Throwable is swallowed so a missing or failing method never stops
     * setup.
     */
    protected void setJRFStackOptimizations() {
        //try to set certain optimizations for the JRF stack if they are available
        try {
            Class configClass = Class.forName("HTTPClient.HttpClientConfiguration");
            if(configClass != null) {
                try {
                    //enable stale socket check
                    Method m = configClass.getDeclaredMethod("setStaleSocketCheckEnabled",boolean.class);
                    if(m != null) {
                        // Static method, so it is invoked with a null receiver.
                        m.invoke(null,true);
                    }
                }
                catch(Throwable e) {
                    //do nothing
                }
                try {
                    //set an explicit and fairly small value for socket idle time
                    Method m = configClass.getDeclaredMethod("setSocketIdleTime",int.class);
                    if(m != null) {
                        // The idle time value is passed as given through the same static,
                        // null-receiver call.
                        m.invoke(null,25);
                    }
                }
                catch(Throwable e) {
                    //do nothing
                }
            }
        }
        catch(Throwable e) {
            //do nothing
        }
    }

    /**
     * Subclasses can override this to replace the text printed for the connectionhelp and urlhelp
     * options.
     */
    protected String getConnectionUsage() {
        return ClientMessages.ucmclient_connection_usage().toString();
    }

    /**
     * Called by setup: the restrictions resource is always asked for, the defaults resource only
     * when no override is given, the class and revision on version or verbose, the header when
     * Tool.Header is absent, and usage on a usage request.
     */
    protected abstract String getToolClassAndRevision();
    protected abstract String getToolHeader();
    protected abstract String getToolRestrictionsOptionsResource();
    protected abstract String getToolDefaultOptionsResource();
    protected abstract String getUsage();

    /**
     * Returns the release version information.
     *
     * @param arg unused
     * @return the release info and revision
     */
    public static Object idcVersionInfo(Object arg) {
        // Returns a fixed string and ignores its argument.
        return "releaseInfo=dev,releaseRevision=$Rev: 149183 $";
    }
}

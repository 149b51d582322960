/*
 * Reads configuration of a Content Server instance through RIDC service calls and answers feature
 * and setting queries from cached results. Most public queries check the instance for null, log,
 * then call getEnvironment. That method calls GET_ENVIRONMENT, reduces the response's local data
 * and Features result set into an immutable Environment snapshot, and caches it under
 * "Environment." plus the instance name. Other private helpers follow the same pattern for
 * GET_SYSTEM_AUDIT_INFO, GET_GEN_SYS_PROPS, GET_DISPLAY_FIELD_LABELS, GET_FIELD_LENGTHS,
 * LOAD_USER_LOCALIZATION and DCS_CONFIGURE_CONNECTION, each under its own key ending in the
 * instance name, and most run under the instance's admin IdcContext because the cached results are
 * shared by all callers. Two methods write to the server: registerUrlTemplates posts client
 * configuration rows, and enableWccInstanceMandatoryFeatures toggles components and then always
 * throws.
 */
package oracle.wcc.adf.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Pattern;

import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.impl.DataResultSetImpl;
import oracle.wcc.adf.model.impl.WccInstanceConfigurationImpl;
import oracle.wcc.adf.model.impl.WccInstanceImpl;
import oracle.wcc.adf.model.resource.ModelResourceBundle;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.model.util.StringUtils;
import oracle.wcc.adf.model.util.UnmodifiableHashMap;
import oracle.wcc.adf.model.util.UnmodifiableHashSet;

/**
 * The <code>ConfigurationManager</code> class is responsible for interacting with the Oracle WebCenter
 * Content Server to get configuration information describing a WCC Instance.
 *
 * <p>The implementation of most methods in this class calls the Content Server GET_ENVIRONMENT service
 * to populate an internal {@link Environment} object from which the configuration information is
 * returned.  The results of the service calls are kept in a shared data cache.
 */
public class ConfigurationManager extends AbstractManager {
    
    /**
     * Shared logger for the whole class. Calls that begin with a Level emit FINE or FINER traces
     * that carry the instance name. Calls that begin with a string such as "10900" or "10000" pass
     * a message id and its argument array instead.
     */
    private static final WccLogger s_Logger = WccLogger.getLogger();
    
    /**
     * Used only by featureLevelAtLeast to split a level such as "2.4" into "2" and "4". The dot is
     * escaped because an unescaped dot in a regex matches any character. Compiling the pattern
     * once avoids recompiling it on every feature check.
     */
    private final static Pattern DOT_SPLITTER = Pattern.compile("\\.");
    
    /**
     * Single lock shared by every WCC Instance. It guards only the decision in getEnvironment
     * about which thread refreshes the cached Environment. The GET_ENVIRONMENT call itself runs
     * after the lock is released, so a slow server does not hold up threads asking about other
     * instances.
     */
    private final static Object GET_ENV_SYNC_OBJECT = new Object();
    
    /**
     * Gets the singleton ConfigurationManager for the RIDC application.
     *
     * This method does not use any synchronization and relies on returning
     * the results of the instantiation of a static final member instance of its
     * own type the first time the class implementation is loaded.
     * @return The singleton ConfigurationManager for the RIDC application
     */
    public static final ConfigurationManager getInstance() {
        // s_Instance is a static final field set during class initialization, so the JVM publishes
        // it to all threads before any caller can reach this method, with no locking needed here.
        return s_Instance;
    }
    
    /**
     * Don't allow ConfigurationManager to be directly instantiated.
     */
    private ConfigurationManager () 
    {
        // The singleton keeps no instance fields. All cached state lives in the shared cache
        // reached through the AbstractManager methods getFromSharedCache and putInSharedCache.
        super();
    }
    
    //Single ConfigurationManager per VM
    private static final ConfigurationManager s_Instance = new ConfigurationManager();
    
    /**
     * The environment key event name of the folder browsing mode.
     */
    public static final String CFG_FLD_BROWSING_MODE_KEY = "fldBrowsingMode";

    /**
     * The 'content consumption' value for the <code>CFG_FLD_BROWSING_MODE_KEY</code>.
     * It represents 'content consumption' mode.
     * This is for checking if the browsing mode is 'content consumption'.
     * 
     * @see #CFG_FLD_BROWSING_MODE_KEY
     */
    public static final String CFG_BROWSE_MODE_CONSUMPTION_VAL = "consumption";

    /**
     * The 'content contribution' value for the <code>CFG_FLD_BROWSING_MODE_KEY</code>.
     * It represents 'content contribution' mode.
     * This is for checking if the browsing mode is 'content contribution'.
     * 
     * @see #CFG_FLD_BROWSING_MODE_KEY
     */
    public static final String CFG_BROWSE_MODE_CONTRIBUTION_VAL = "contribution";
    
    /**
     * The document preview modes that are supported by applications.
     */
    public enum DocumentPreviewMode {
        /** The Viewable mode which is represented by {@code DOCUMENT_VIEWER}. */
        DOCUMENT_VIEWER,
        
        /** The Viewable mode which is represented by {@code WEB_VIEWABLE}. */
        WEB_VIEWABLE,
        
        /** The Viewable mode which is represented by {@code NONE}. */
        NONE;
    }
    
    /**
     * Determines the current configuration setting for document preview mode.
     * 
     * <p>The return value of this method is based on the configured document preview mode of the WCC Instance,
     * with one compensation behavior:
     * <ul>
     * <li>If the WCC Instance is configured to use document viewer mode and one of the following component/feature
     * combinations is not true, then web viewable mode is returned instead.  Component/feature combinations:
     *    <ul>
     *    <li>The <i>DCFilterCallbacks</i> and <i>ViewerCache</i> WCC Instance features must be enabled.</li>
     *    <li>The <i>BranoLio</i> WCC Instance internal feature must be enabled.</li>
     *    </ul>
     * </ul>
     * 
     * @param wccInstance the WCC Instance on which the configuration setting is checked, must not be <code>null</code>
     * @return the value of the configuration setting with the compensation behavior described above
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     */
    public DocumentPreviewMode getDocumentPreviewMode (WccInstance wccInstance) {
        // Every public query begins with this guard, so a null instance fails with the parameter
        // name before any logging, cache lookup or service call.
        if (wccInstance == null) throw new NullPointerException("wccInstance");
        
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#getDocumentPreviewMode ", new Object[] {wccInstanceName});

        //Get the current value from the WccInstanceConfiguration
        WccInstanceConfigurationImpl instanceConfig = wccInstance.getWccInstanceConfiguration();
        // The configured mode comes from the client-side instance configuration, not from the
        // server. Only DOCUMENT_VIEWER is checked against server capabilities, while WEB_VIEWABLE
        // and NONE are returned unchanged and never trigger a GET_ENVIRONMENT call.
        DocumentPreviewMode mode = instanceConfig.getDocumentPreviewMode();
        if (mode == DocumentPreviewMode.DOCUMENT_VIEWER) {
            // The Environment is fetched only inside this branch, so callers configured for web
            // viewable or no preview never pay for the service call or see its failure.
            Environment env = getEnvironment(wccInstance);
            // Example: configured DOCUMENT_VIEWER with DCFilterCallbacks 2.0 and ViewerCache 1.0
            // present but BranoLio at level "2.3" makes isZipRenditionManagementEnabled
            // false, so the result becomes WEB_VIEWABLE. isDynamicConversionEnabled is itself
            // DCFilterCallbacks and ViewerCache combined in the Environment constructor.
            if (!env.isDynamicConversionEnabled || !env.isZipRenditionManagementEnabled) {
                mode = DocumentPreviewMode.WEB_VIEWABLE;
            }
        }

        return mode;
    }
    
    /**
     * Determines the version of a WCC Instance from its <code>ProductVersion</code> environment value.
     * 
     * @param wccInstance the WCC Instance on which the configuration setting is checked, must not be <code>null</code>
     * @return the value of the configuration setting 
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     * @throws WccException if an exception occurs in the processing of the request
     */
    public String getWccInstanceVersion (WccInstance wccInstance) {
        if (wccInstance == null) throw new NullPointerException("wccInstance");
        
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#getWccInstanceVersion ", new Object[] {wccInstanceName});

        Environment env = getEnvironment(wccInstance);

        // Read straight from the cached local data. Unlike the Http getters below, a missing
        // ProductVersion is not treated as an error, so null is returned.
        return env.localData.get("ProductVersion");
    }
    
    /**
     * Returns the following WCC Instance-specific configuration parameters, which are grouped together
     * so the Oracle WebCenter Content Server GET_SYSTEM_AUDIT_INFO service can be called once instead
     * of once per parameter.
     * <ul>
     * <li><code>coaoShowLinkExtensions</code></li>
     * <li><code>DisableESigSSLCheck</code></li>
     * <li><code>OnlyCreatorCanModifyAnnotation</code></li>
     * <li><code>OracleDocumentsServerConfigured</code></li>
     * <li><code>fldBrowsingMode</code></li>
     * <li><code>DisableIntegerFormatting</code></li>
     * </ul>
     * 
     * The value for <code>fldBrowsingMode</code> may be either <i>consumption</i> or <i>contribution</i>.
     * 
     * <p>The values of <code>isESigSSLCheckDisabled()</code>, <code>isAnnotationModifiableByCreatorOnly()</code>,
     * <code>isOracleDocumentsServerConfigured()</code>, and <code>isIntegerFormattingDisabled()</code> are calculated from
     * the return value of this method.
     * 
     * @param wccInstance the WCC Instance on which the configuration setting is checked, must not be <code>null</code>
     * @return the value of the configuration setting 
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     * @throws WccException if an exception occurs in the processing of the request
     */
    public HashMap<String, String> getEnvironmentKeyEvents (WccInstance wccInstance) {
        if (wccInstance == null) throw new NullPointerException("wccInstance");
        
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#getEnvironmentKeyEvents ", new Object[] {wccInstanceName});

        // This key is separate from the "Environment." key, so these six values are fetched by a
        // different service and expire on their own schedule.
        String cacheKey = "EnvironmentKeyEvents" + '.' + wccInstanceName;
        
        @SuppressWarnings({"unchecked", "RedundantCast"})
        UnmodifiableHashMap<String, String> env = (UnmodifiableHashMap<String, String>) getFromSharedCache(cacheKey);
        // This cache miss takes no lock, unlike getEnvironment. Concurrent misses may each call
        // GET_SYSTEM_AUDIT_INFO, and the last putInSharedCache wins.
        if (env == null) {
            // GET_SYSTEM_AUDIT_INFO is expected to return an EnvironmentKeyEvents result set whose
            // rows carry KeyName and CurrentValue columns.
            DataBinder requestBinder = createRequestBinder(wccInstance, "GET_SYSTEM_AUDIT_INFO");
            
            //Because the cache is shared, don't use the default IdcContext
            IdcContext adminIdcContext = null;
            try {
                // The admin context is obtained inside the try block, so the finally block logs it
                // out only when it was actually obtained.
                adminIdcContext = wccInstance.getAdminUserIdcContext();
                DataBinder responseBinder = getResponseBinder(requestBinder, adminIdcContext);
                
                DataResultSet resultSet = responseBinder.getResultSet("EnvironmentKeyEvents");
                HashMap<String, String> envMap = new HashMap<String, String>();
                // If the server returns no EnvironmentKeyEvents result set, an empty map is still
                // cached. All the boolean readers of these keys then return false until the entry
                // expires.
                if (resultSet != null) {
                    // Whitelist of the keys kept from the response. Rows with any other KeyName
                    // are skipped, however many the server sends.
                    final HashSet<String> keyNames = new HashSet<String>();
                    keyNames.add("coaoShowLinkExtensions");
                    keyNames.add("DisableESigSSLCheck");
                    keyNames.add("OnlyCreatorCanModifyAnnotation");
                    keyNames.add("OracleDocumentsServerConfigured");
                    keyNames.add("fldBrowsingMode");
                    keyNames.add("DisableIntegerFormatting");

                    for (DataObject row : resultSet.getRows()) {
                        String key = parseRidcString(row.get("KeyName"), String.class);
                        if (keyNames.contains(key)) {
                            String value = parseRidcString(row.get("CurrentValue"), String.class);
                            envMap.put(key, value);
                        }
                        
                        // The size is checked after each row, so the scan stops as soon as all six
                        // keys have been seen. A key repeated before that point is overwritten by
                        // its later row. A key repeated after it is never read.
                        if (envMap.size() == keyNames.size()) {
                            break;
                        }
                    }
                }
                // Wrapped so the cached object has the UnmodifiableHashMap type that the cache
                // lookup above casts to. The same object is handed to every caller until it
                // expires.
                env = UnmodifiableHashMap.wrap(envMap);
                // Cached with a lifetime of 30*60 (1800). If getResponseBinder throws, nothing is
                // cached and the exception propagates after the finally block logs out.
                putInSharedCache(cacheKey, env, 30*60);
            } finally {
                if (adminIdcContext != null) {
                    ((WccInstanceImpl)wccInstance).logout(adminIdcContext);
                }
            }
        }

        // The returned map is the cached shared instance. Its static type is HashMap, but it is
        // the wrapped object built above.
        return env;
    }
    
    /**
     * Determines the "HttpBaseAbsoluteRoot" configuration value of the specified WCC Instance.
     * 
     * @param wccInstance the WCC Instance on which the configuration setting is checked, must not be <code>null</code>
     * @return the value of the configuration setting 
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     * @throws WccException if an exception occurs in the processing of the request
     */
    public String getHttpBaseAbsoluteRoot (WccInstance wccInstance) {
        if (wccInstance == null) throw new NullPointerException ("wccInstance");
        
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#getHttpBaseAbsoluteRoot ", new Object[] {wccInstanceName});

        Environment env = getEnvironment(wccInstance);
        
        // Unlike ProductVersion, this value is required. A missing key raises message 10802
        // instead of returning null.
        String httpBaseAbsoluteRoot = env.localData.get("HttpBaseAbsoluteRoot");
        if (httpBaseAbsoluteRoot == null) {
            // Message 10802 receives the instance name, the key and the value found, which is
            // always null on this path.
            throw WccException.getException("10802", wccInstanceName, "HttpBaseAbsoluteRoot", httpBaseAbsoluteRoot);
        }

        return httpBaseAbsoluteRoot;
    }
    
    /**
     * Determines the "HttpAbsoluteCgiUrl" configuration value of the specified WCC Instance.
     * 
     * <p>If the WCC Instance has a <code>PublicHttpServerAddress</code> configured, that address combined
     * with the <code>RemoteAbsoluteHttpCgiPath</code> is returned instead.
     * 
     * @param wccInstance the WCC Instance on which the configuration setting is checked, must not be <code>null</code>
     * @return the value of the configuration setting 
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     * @throws WccException if an exception occurs in the processing of the request
     */
    public String getHttpAbsoluteCgiUrl (WccInstance wccInstance) {
        if (wccInstance == null) throw new NullPointerException ("wccInstance");
        
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#getHttpAbsoluteCgiUrl ", new Object[] {wccInstanceName});

        // getEnvironment runs first, and getPublicHttpServerAddress may then issue its own
        // GET_GEN_SYS_PROPS call. Both lookups happen before the null check on HttpAbsoluteCgiUrl
        // below.
        Environment env = getEnvironment(wccInstance);
        // Null when no PublicHttpServerAddress is cached or returned by the server. Otherwise it
        // holds the address joined with RemoteAbsoluteHttpCgiPath.
        String publicHttpUrl = getPublicHttpServerAddress(wccInstance);
        String httpAbsoluteCgiUrl = env.localData.get("HttpAbsoluteCgiUrl");
        
        if (httpAbsoluteCgiUrl == null) {
            throw WccException.getException("10802", wccInstanceName, "HttpAbsoluteCgiUrl", httpAbsoluteCgiUrl);
        }
        
        if (publicHttpUrl != null) {
            // There is another prefix configured for the http server. Need to override the localData prefix.
            if (publicHttpUrl.startsWith("https://") || publicHttpUrl.startsWith("http://")) {
                // The public Http address contains the protocol, so there is nothing more to do here
                httpAbsoluteCgiUrl = publicHttpUrl;
            } else {
                // Let's figure out the protocol from the localData value and regenerate!
                if (httpAbsoluteCgiUrl.startsWith("https")) {
                    // The protocol is inferred only from the server's own CGI URL prefix, not from
                    // any port in the public address.
                    httpAbsoluteCgiUrl = "https://" + publicHttpUrl;
                } else {
                    httpAbsoluteCgiUrl = "http://" + publicHttpUrl;
                }
            }
        }
        
        // When no public address is configured, the server's HttpAbsoluteCgiUrl is returned
        // unchanged.
        return httpAbsoluteCgiUrl;
    }

    /**
     * Determines the "HttpAbsoluteWebdavPath" configuration value of the specified WCC Instance.
     * 
     * @param wccInstance the WCC Instance on which the configuration setting is checked, must not be <code>null</code>
     * @return the value of the configuration setting 
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     * @throws WccException if an exception occurs in the processing of the request
     */
    public String getHttpAbsoluteWebdavPath (WccInstance wccInstance) {
        if (wccInstance == null) throw new NullPointerException("wccInstance");
        
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#getHttpAbsoluteWebdavPath ", new Object[] {wccInstanceName});

        Environment env = getEnvironment(wccInstance);

        // Required value, treated like HttpBaseAbsoluteRoot: absence raises message 10802 and
        // never returns null.
        String httpAbsoluteWebdavPath = env.localData.get("HttpAbsoluteWebdavPath");
        if (httpAbsoluteWebdavPath == null) {
            throw WccException.getException("10802", wccInstanceName, "HttpAbsoluteWebdavPath", httpAbsoluteWebdavPath);
        }

        return httpAbsoluteWebdavPath;
    }

    /**
     * Determines the "HttpAbsoluteCgiUrlWebdav" configuration value of the specified WCC Instance.
     * 
     * @param wccInstance the WCC Instance on which the configuration setting is checked, must not be <code>null</code>
     * @return the value of the configuration setting 
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     * @throws WccException if an exception occurs in the processing of the request
     */
    public String getHttpAbsoluteCgiUrlWebdav (WccInstance wccInstance) {
        if (wccInstance == null) throw new NullPointerException ("wccInstance");
    
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#getHttpAbsoluteCgiUrlWebdav ", new Object[] {wccInstanceName});
        
        Environment env = getEnvironment(wccInstance);
    
        // Reads the HttpAbsoluteCgiUrlWebdav key. The result is not rewritten with the public HTTP
        // address, unlike getHttpAbsoluteCgiUrl.
        String httpAbsoluteWebdavPath = env.localData.get("HttpAbsoluteCgiUrlWebdav");
        if (httpAbsoluteWebdavPath == null) {
            throw WccException.getException("10802", wccInstanceName, "HttpAbsoluteCgiUrlWebdav", httpAbsoluteWebdavPath);
        }

        return httpAbsoluteWebdavPath;
    }

    /**
     * Determines the "webdavbaseurl" configuration value of the specified WCC Instance.
     * 
     * @param wccInstance the WCC Instance on which the configuration setting is checked, must not be <code>null</code>
     * @return the value of the configuration setting 
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     * @throws WccException if an exception occurs in the processing of the request
     */
    public String getWebdavbaseurl (WccInstance wccInstance) {
        if (wccInstance == null) throw new NullPointerException("wccInstance");
        
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#getWebdavbaseurl ", new Object[] {wccInstanceName});

        Environment env = getEnvironment(wccInstance);
        // Looked up with this exact lower-case spelling in the cached local data.
        // getPublicHttpServerAddress, by contrast, compares keys ignoring case.
        String webdavbaseurl = env.localData.get("webdavbaseurl");
        
        if (webdavbaseurl == null) {
            throw WccException.getException("10802", wccInstanceName, "webdavbaseurl", webdavbaseurl);
        }
        return webdavbaseurl;
    }

    /**
     * Checks whether the required features are available for the WCC Instance, throwing a
     * <code>WccException</code> if any is not enabled.
     * @param wccInstance the WCC Instance on which the configuration setting is checked, must not be <code>null</code>
     * @return <code>true</code> if all required features are available or <code>false</code> if not
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     */
    public boolean areRequiredWccInstanceFeaturesAvailable(WccInstance wccInstance) {
        // With isRuiContext false, every missing feature throws. Each term of the returned
        // conjunction has a matching check that throws, so this overload only returns true or
        // throws a WccException.
        return areRequiredWccInstanceFeaturesAvailable(wccInstance, false);
    }

    /**
     * Checks that all features required for the ADF Connector are available on the specified
     * WCC Instance and returns the resulting status.  The checked features are:
     * <ul>
     * <li>FrameworkFolders (2.1)
     * <li>PelveTec->DCFilterCallbacks (2.0)
     * <li>PelveTec->ViewerCache (1.0)
     * <li>Imaging (1.0)
     * </ul>
     * 
     * @param wccInstance the WCC Instance on which the feature sets are checked, must not be <code>null</code>
     * @param isRuiContext if <code>false</code>, a <code>WccException</code> is thrown if any feature is not enabled, otherwise,
     * a log message is issued if any feature is not enabled
     * @return <code>true</code> if all required features are enabled, else <code>false</code>
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     * @throws WccException if <code>isRuiContext</code> is <code>false</code> and any feature is not enabled
     */
    public boolean areRequiredWccInstanceFeaturesAvailable(WccInstance wccInstance, boolean isRuiContext) {
        if (wccInstance == null) throw new NullPointerException ("wccInstance");
        
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#areRequiredWccInstanceFeaturesAvailable ", new Object[] {wccInstanceName, " ", isRuiContext});
        
        Environment env = getEnvironment(wccInstance);
        // Computed before the checks. The dynamic conversion term covers the two separate
        // DCFilterCallbacks and ViewerCache checks below, so four checked features map onto three
        // terms.
        boolean result = env.isFrameworkFoldersEnabled
                && env.isDynamicConversionEnabled
                && env.isImagingEnabled;

        // Checks run in a fixed order. Outside the RUI context the first missing feature aborts,
        // so only that one is reported. Example: with FrameworkFolders at "2.0" and Imaging
        // absent, non-RUI throws 10900 for FrameworkFolders 2.1 alone, while RUI logs two messages
        // and returns false.
        if (!env.isFrameworkFoldersEnabled) {
            if (isRuiContext) {
                // The level text passed here ("2.1", "2.0", "1.0") mirrors the thresholds given to
                // featureLevelAtLeast in getEnvironment. Change both together or the message will
                // name the wrong minimum.
                s_Logger.log("10900", new Object[] {wccInstanceName, "FrameworkFolders", "2.1"});
            } else {
                throw WccException.getException("10900", wccInstanceName, "FrameworkFolders", "2.1");
            }
        }
        if (!env.isDCFilterCallbacksEnabled) {
            if (isRuiContext) {
                s_Logger.log("10900", new Object[] {wccInstanceName, "PelveTec->DCFilterCallbacks", "2.0"});
            } else {
                throw WccException.getException("10900", wccInstanceName, "PelveTec->DCFilterCallbacks", "2.0");
            }
        }
        if (!env.isViewerCacheEnabled) {
            if (isRuiContext) {
                s_Logger.log("10900", new Object[] {wccInstanceName, "PelveTec->ViewerCache", "1.0"});
            } else {
                throw WccException.getException("10900", wccInstanceName, "PelveTec->ViewerCache", "1.0");
            }
        }
        if (!env.isImagingEnabled) {
            if (isRuiContext) {
                s_Logger.log("10900", new Object[] {wccInstanceName, "Imaging", "1.0"});
            } else {
                throw WccException.getException("10900", wccInstanceName, "Imaging", "1.0");
            }
        }

        // In the RUI context this is reached even when features are missing, and the caller gets
        // false after the log messages.
        return result;
    }
    
    /**
     * Determines if dynamic conversion is enabled for the specified WCC Instance, which is the case
     * when both the DCFilterCallbacks and ViewerCache features are enabled.
     * 
     * @param wccInstance the WCC Instance on which the feature set is checked, must not be <code>null</code>
     * @return <code>true</code> if dynamic conversion is enabled, else <code>false</code>
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     */
    public boolean isDynamicConversionEnabled (WccInstance wccInstance) {
        if (wccInstance == null) throw new NullPointerException ("wccInstance");
        
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#isDynamicConversionEnabled ", new Object[] {wccInstanceName});
        
        Environment env = getEnvironment(wccInstance);
        
        // Precomputed in the Environment constructor from the two feature checks, so this is a
        // plain field read on the cached snapshot.
        return env.isDynamicConversionEnabled;
    }  
    
    /**
     * Returns if specified WCC Instance has enabled the Zip Rendition Management feature
     * (BranoLio feature level 2.4 or later).
     * 
     * @param wccInstance the WCC Instance on which the feature set is checked, must not be <code>null</code>
     * @return <code>true</code> if this feature is enabled else <code>false</code>
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     */
    public boolean isZipRenditionManagementEnabled (WccInstance wccInstance) {
        if (wccInstance == null) throw new NullPointerException ("wccInstance");
        
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#isZipRenditionManagementEnabled ", new Object[] {wccInstanceName});
        
        Environment env = getEnvironment(wccInstance);
        
        // The threshold is BranoLio 2.4, with numbers compared and not text. "2.10" passes
        // because 10 >= 4, "3.0" passes on its major level, and "2.3" fails.
        return env.isZipRenditionManagementEnabled;
    }   
    
    /**
     * Determines if folder descendant queries are supported.  This is the case when Oracle Text Search
     * is the search engine and the <code>FoldersIndexParentFolderValues</code> configuration parameter
     * is not set to false.
     * 
     * @param wccInstance the WCC Instance in which the feature set is checked, must not be <code>null</code>
     * @return <code>true</code> if this feature is enabled, else <code>false</code>
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     */
    public boolean isFolderDescendantsQueryEnabled (WccInstance wccInstance) {
        if (wccInstance == null) throw new NullPointerException ("wccInstance");
        
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#isFolderDescendantsQueryEnabled ", new Object[] {wccInstanceName});
        
        Environment env = getEnvironment(wccInstance);
        
        // True only when SearchIndexerEngineName is exactly ORACLETEXTSEARCH and
        // FoldersIndexParentFolderValues is absent or parses as true. An absent parameter counts
        // as enabled.
        return env.isFolderDescendantsQueryEnabled;
    }  

    /**
     * Determines if the specified WCC Instance supports the Accounts feature, which is enabled by
     * the <code>UseAccounts</code> WCC Instance configuration parameter.  Therefore this method returns
     * the value of that parameter for a WCC Instance.
     * 
     * @param wccInstance the WCC Instance in which the feature set is checked, must not be <code>null</code>
     * @return <code>true</code> if this feature is enabled, else <code>false</code>
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     */
    public boolean isAccountsEnabled (WccInstance wccInstance) {
        if (wccInstance == null) throw new NullPointerException ("wccInstance");
        
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#isAccountsEnabled ", new Object[] {wccInstanceName});
        
        Environment env = getEnvironment(wccInstance);
        
        // UseAccounts is parsed as a Boolean from raw local data. An absent or unparseable value
        // gives null, which counts as false.
        return env.isAccountsEnabled;
    }
    
    /**
     * Determines if the specified WCC Instance supports security via ACLs with <code>xClbraUserList</code> fields.
     * This value is true if entity-based security is being used and, when Oracle Text Search is used, the field
     * is one of the zoned security fields.
     * 
     * @param wccInstance the WCC Instance in which the feature set is checked, must not be <code>null</code>
     * @return <code>true</code> if this feature is enabled, else <code>false</code>
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     */
    public boolean isUserAclEnabled (WccInstance wccInstance) {
        if (wccInstance == null) throw new NullPointerException ("wccInstance");
        
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#isUserAclEnabled ", new Object[] {wccInstanceName});
        
        Environment env = getEnvironment(wccInstance);
        
        // Under Oracle Text Search this is a substring test on the raw ZonedSecurityFields text,
        // not a split into separate field names. Without Oracle Text Search it equals
        // UseEntitySecurity alone.
        return env.isUserAclEnabled;
    }

    /**
     * Determines if the specified WCC Instance supports security via ACLs with <code>xClbraAliasList</code> fields.
     * This value is true if entity-based security is being used and, when Oracle Text Search is used, the field
     * is one of the zoned security fields.
     * 
     * @param wccInstance the WCC Instance in which the feature set is checked, must not be <code>null</code>
     * @return <code>true</code> if this feature is enabled, else <code>false</code>
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     */
    public boolean isAliasAclEnabled (WccInstance wccInstance) {
        if (wccInstance == null) throw new NullPointerException ("wccInstance");
        
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#isAliasAclEnabled ", new Object[] {wccInstanceName});
        
        Environment env = getEnvironment(wccInstance);
        
        // Same derivation as the user ACL flag, but the Oracle Text Search case tests for
        // xClbraAliasList in ZonedSecurityFields.
        return env.isAliasAclEnabled;
    }

    /**
     * Determines if the specified WCC Instance supports role-based security via ACLs with <code>xClbraRoleList</code> fields.
     * This value is true if the <code>RoleEntityACL</code> feature is enabled, entity-based security is being used and,
     * when Oracle Text Search is used, the field is one of the zoned security fields.
     * 
     * @param wccInstance the WCC Instance in which the feature set is checked, must not be <code>null</code>
     * @return <code>true</code> if this feature is enabled, else <code>false</code>
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     */
    public boolean isRoleAclEnabled (WccInstance wccInstance) {
        if (wccInstance == null) throw new NullPointerException ("wccInstance");
        
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#isRoleAclEnabled ", new Object[] {wccInstanceName});
        
        Environment env = getEnvironment(wccInstance);
        
        // RoleEntityACL is checked with a 0.0 threshold, so any presence of the feature satisfies
        // it, including a row with a null level.
        return env.isRoleAclEnabled;
    }

    /**
     * Determines if the specified WCC Instance stores workflow in-queue information in the database.  This
     * is determined by the value of the WCC Instance configuration parameter <code>UseDatabaseWfInQueue</code>.
     * 
     * @param wccInstance the WCC Instance in which the feature set is checked, must not be <code>null</code>
     * @return <code>true</code> if this feature is enabled, else <code>false</code>
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     */
    public boolean isWorkflowInQueueEnabled (WccInstance wccInstance) {
        if (wccInstance == null) throw new NullPointerException ("wccInstance");
        
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#isWorkflowInQueueEnabled ", new Object[] {wccInstanceName});
        
        Environment env = getEnvironment(wccInstance);
        
        // Parsed from UseDatabaseWfInQueue in local data. Absent or unparseable values give false.
        return env.isWorkflowInQueueEnabled;
    }

    /**
     * Determines if the specified WCC Instance has disabled the eSignature SSL check.  The value is true
     * if the <code>DisableESigSSLCheck</code> WCC Instance parameter is <code>true</code> or <code>1</code>.
     * 
     * @param wccInstance the WCC Instance in which the configuration parameter is checked, must not be <code>null</code>
     * @return <code>true</code> if the check is disabled, else <code>false</code>
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     */
    public boolean isESigSSLCheckDisabled (WccInstance wccInstance) {
        if (wccInstance == null) throw new NullPointerException ("wccInstance");
        
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#isESigSSLCheckDisabled ", new Object[] {wccInstanceName});
        
        // Reads the key-event map rather than the Environment. This value therefore comes from
        // GET_SYSTEM_AUDIT_INFO and its own cache entry, not from GET_ENVIRONMENT.
        Map<String, String> envKeyEvents = getEnvironmentKeyEvents(wccInstance);
        String envValue = envKeyEvents.get("DisableESigSSLCheck");
        
        // Case-insensitive match of "true" or "1". Any other text such as "yes", or a missing key
        // (null), gives false because equalsIgnoreCase(null) is false.
        return "true".equalsIgnoreCase(envValue) || "1".equalsIgnoreCase(envValue);
    }

    /**
     * Returns whether only the creator of an annotation in a document may modify the annotation
     * based on the WCC Instance configuration parameter <code>OnlyCreatorCanModifyAnnotation</code>.
     * 
     * @param wccInstance the WCC Instance in which the configuration parameter is checked, must not be <code>null</code>
     * @return <code>true</code> if the parameter is <code>true</code> or <code>1</code>, else <code>false</code>
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     */
    public boolean isAnnotationModifiableByCreatorOnly (WccInstance wccInstance) {
        if (wccInstance == null) throw new NullPointerException ("wccInstance");
        
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#isAnnotationModifiableByCreatorOnly ", new Object[] {wccInstanceName});
        
        Map<String, String> envKeyEvents = getEnvironmentKeyEvents(wccInstance);
        String envValue = envKeyEvents.get("OnlyCreatorCanModifyAnnotation");
        
        return "true".equalsIgnoreCase(envValue) || "1".equalsIgnoreCase(envValue);
    }
    
    /**
     * Determines if the specified WCC Instance supports the trash feature.
     * The feature is always reported as enabled.
     * 
     * @param wccInstance the WCC Instance in which the feature set is checked, must not be <code>null</code>
     * @return <code>true</code> if this feature is enabled, else <code>false</code>
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     */
    public boolean isTrashEnabled(WccInstance wccInstance) {
        if (wccInstance == null) throw new NullPointerException("wccInstance");
        
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#isTrashEnabled ", new Object[] {wccInstanceName});
        
        Environment env = getEnvironment(wccInstance);
        
        // getEnvironment always stores Boolean.TRUE here. The call still fetches the Environment,
        // so a failing GET_ENVIRONMENT with no cached value makes this method throw.
        return env.isTrashEnabled;
    }
    
    /**
     * Determines if the specified WCC Instance has the autosuggest feature enabled.
     * 
     * @param wccInstance the WCC Instance in which the feature set is checked, must not be <code>null</code>
     * @return <code>true</code> if this feature is enabled, else <code>false</code>
     */
    public boolean isAutoSuggestEnabled(WccInstance wccInstance) {
        if (wccInstance == null) {
            throw new NullPointerException("wccInstance");
        }
        
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#isAutoSuggestEnabled ", new Object[] {wccInstanceName});
        
        Environment env = getEnvironment(wccInstance);
        
        // Requires an AutoSuggestConfig feature of level 1.0 or higher in the cached feature list.
        return env.isAutoSuggestEnabled;
    }
    
    /**
     * Determines if the specified WCC Instance has the OracleDocumentsFolders feature enabled.
     * 
     * @param wccInstance the WCC Instance in which the feature set is checked, must not be <code>null</code>
     * @return <code>true</code> if this feature is enabled, else <code>false</code>
     */
    public boolean isOracleDocumentsFoldersEnabled(WccInstance wccInstance) {
        if (wccInstance == null) {
            throw new NullPointerException("wccInstance");
        }
        
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#isOracleDocumentsFoldersEnabled ", new Object[] {wccInstanceName});
        
        Environment env = getEnvironment(wccInstance);
        
        // Requires OracleDocumentsFolders at level 1.0 or higher. It is the first half of the DCS
        // integration test.
        return env.isOracleDocumentsFoldersEnabled;
    }
    
    /**
     * Determines if the specified WCC instance has been configured to support access to a configured Oracle Documents Server.
     * 
     * @param wccInstance the WCC Instance in which the feature set is checked, must not be <code>null</code>
     * @return <code>true</code> if this feature is enabled, else <code>false</code>
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     */
    public boolean isOracleDocumentsServerConfigured(WccInstance wccInstance) {
        if (wccInstance == null) {
            throw new NullPointerException("wccInstance");
        }
        
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#isOracleDocumentsServerConfigured ", new Object[] {wccInstanceName});
        
        Map<String, String> envKeyEvents = getEnvironmentKeyEvents(wccInstance);
        String envValue = envKeyEvents.get("OracleDocumentsServerConfigured");
        
        // Same true/1 rule as the other key-event readers. A missing
        // OracleDocumentsServerConfigured key gives false.
        return "true".equalsIgnoreCase(envValue) || "1".equalsIgnoreCase(envValue);
    }
        
    /**
     * Determines if the specified WCC Instance has disabled integer formatting.  The value is true if
     * the <code>DisableIntegerFormatting</code> WCC Instance parameter is <code>true</code> or <code>1</code>.
     * 
     * @param wccInstance the WCC Instance in which the configuration parameter is checked, must not be <code>null</code>
     * @return <code>true</code> if the feature is disabled, else <code>false</code>
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     */
    public boolean isIntegerFormattingDisabled(WccInstance wccInstance) {
        if (wccInstance == null) {
            throw new NullPointerException("wccInstance");
        }
        
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#isIntegerFormattingDisabled ", new Object[] {wccInstanceName});
        
        Map<String, String> envKeyEvents = getEnvironmentKeyEvents(wccInstance);
        String envValue = envKeyEvents.get("DisableIntegerFormatting");
        
        return "true".equalsIgnoreCase(envValue) || "1".equalsIgnoreCase(envValue);
    }
        
    /**
     * Returns whether DCS integration is enabled, which returns the state of the OracleDocumentsFolders component
     * and OracleDocumentsServerConfigured WCC Instance environment key event.
     * 
     * @param wccInstance the WCC Instance on which the configuration parameters are checked, must not be <code>null</code>
     * @return <code>true</code> if DCS integration is enabled, else <code>false</code>
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     */
    public boolean isDcsIntegrationEnabled(WccInstance wccInstance) {
        // The && short-circuits, so GET_SYSTEM_AUDIT_INFO is consulted only when the
        // OracleDocumentsFolders feature is present.
        return isOracleDocumentsFoldersEnabled(wccInstance) && isOracleDocumentsServerConfigured(wccInstance);
    }
    
    /**
     * Returns whether checking out and opening content in its native variant is enabled for the specified WCC Instance.
     * The checkoutandopeninnative feature must be enabled.
     * 
     * @param wccInstance the WCC Instance in which the configuration parameter is checked, must not be <code>null</code>
     * @return <code>true</code> if the checkoutandopeninnative feature is enabled, else <code>false</code>
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     */
     public boolean isCheckoutAndOpenInNativeEnabled(WccInstance wccInstance) {
        if (wccInstance == null) {
             throw new NullPointerException("wccInstance");
        }
        
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#isCheckoutAndOpenInNativeEnabled ", new Object[] {wccInstanceName});
        
        Environment env = getEnvironment(wccInstance);

        // Requires the feature named exactly "checkoutandopeninnative" at level 1.0 or higher.
        // Feature names are matched case-sensitively as map keys.
        return env.isCheckoutAndOpenInNativeEnabled;

    }
     
     /**
      * Returns whether the packagedsearch feature is enabled for the specified WCC Instance.
      * The packagedsearch feature must be enabled.
      * 
      * @param wccInstance the WCC Instance in which the configuration parameter is checked, must not be <code>null</code>
      * @return <code>true</code> if the packagedsearch feature is enabled, else <code>false</code>
      * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
      */
    public boolean isPackagedSearchEnabled(WccInstance wccInstance) {
        if (wccInstance == null) {
            throw new NullPointerException("wccInstance");
        }

        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#isPackagedSearchEnabled ", new Object[] {wccInstanceName});

        Environment env = getEnvironment(wccInstance);

        // Requires the PackagedSearch feature at level 1.0 or higher.
        return env.isPackagedSearchEnabled;
    
    }
     /**
      * Return the display label of the specified standard field on the WCC Instance
      * @param wccInstance the WCC Instance in which the label is desired, must not be <code>null</code>
      * @param fieldName the name of the field in which the label is desired, must not be <code>null</code>
      * @return the label or <code>null</code> if no such field exists
      * @throws NullPointerException if <code>wccInstance</code> or <code>fieldName</code> is <code>null</code>
      */
     public String getStandardFieldDisplayLabel(WccInstance wccInstance, String fieldName) {
         if (wccInstance == null) {
             throw new NullPointerException("wccInstance");
         }
         
         if (fieldName == null) {
             throw new NullPointerException("fieldName");
         }
         
         // Upper-cased with Locale.US to match the keys built in getStandardFieldsDisplayLabels,
         // so "dDocName" and "DDOCNAME" find the same label. A fixed locale keeps case mapping
         // independent of the JVM default, for example Turkish dotted and dotless i.
         fieldName = fieldName.toUpperCase(Locale.US);
         // The labels map is chosen by the current session's preferred language. The same field
         // can return different text for different sessions.
         String label = getStandardFieldsDisplayLabels(wccInstance).get(fieldName);
         return label;
     }

     /**
      * Looks up a field's server-side length with a case-insensitive field name. Example:
      * "xComments" is looked up as "XCOMMENTS". Lengths come from GET_FIELD_LENGTHS and are cached
      * per instance.
      */
     public int getFieldLength(WccInstance wccInstance, String fieldName) {
         if (wccInstance == null) {
             throw new NullPointerException("wccInstance");
         }
        
         if (fieldName == null) {
             throw new NullPointerException("fieldName");
         }
        
         fieldName = fieldName.toUpperCase(Locale.US);
         Integer val = getFieldLengths(wccInstance).get(fieldName);
         // A missing field maps to 0, so callers cannot tell an unknown field from one the server
         // reports as zero length.
         final int fieldLength = val==null ? 0 : (int) val;
         return fieldLength;
     }
     
     /**
      * Returns the SimpleDateFormat pattern for an exact locale id. No case folding is applied,
      * and null comes back when the locale is unknown or its pattern was rejected while loading.
      */
     public String getDateTimeFormat(WccInstance wccInstance, String localeId) {
        if (wccInstance == null) {
            throw new NullPointerException("wccInstance");
        }
        
        if (localeId == null) {
            throw new NullPointerException("localeId");
        }
        
        return getDateTimeFormats(wccInstance).get(localeId);
    }
     
    /**
     * Matches "create" or "always" ignoring case, so a sharing level of always also allows sharing
     * at creation. When DCS integration is disabled the cached configuration is empty, the level
     * is null and the result is false.
     */
    public boolean isCloudFolderShareAtCreation(WccInstance wccInstance) {
        if (wccInstance == null) {
            throw new NullPointerException("wccInstance");
        }
        
        UnmodifiableHashMap<String, String> dcsConfiguration = getDcsConfiguration(wccInstance);
        final String dcsSharingLevel = dcsConfiguration.get("DCSSharingLevel");
        return "create".equalsIgnoreCase(dcsSharingLevel) || "always".equalsIgnoreCase(dcsSharingLevel);
    }

    /**
     * Only "always", ignoring case, qualifies. "create" or a missing level gives false.
     */
    public boolean isCloudFolderShareAtAnytime(WccInstance wccInstance) {
        if (wccInstance == null) {
            throw new NullPointerException("wccInstance");
        }
        
        UnmodifiableHashMap<String, String> dcsConfiguration = getDcsConfiguration(wccInstance);
        final String dcsSharingLevel = dcsConfiguration.get("DCSSharingLevel");
        return "always".equalsIgnoreCase(dcsSharingLevel);
    }
    
    /**
     * Null when DCS integration is disabled or the server returned no DCSServerURL, because
     * getDcsConfiguration stores only non-null values.
     */
    public String getDcsServerUrl(WccInstance wccInstance) {
        if (wccInstance == null) {
            throw new NullPointerException("wccInstance");
        }
        
        UnmodifiableHashMap<String, String> dcsConfiguration = getDcsConfiguration(wccInstance);
        return dcsConfiguration.get("DCSServerURL");
    }
    
    /**
     * Registers URL template values on the WCC Instance through the SET_CLIENT_CONFIGURATION service.
     * In addition to the given templates, the following entries are always registered:
     * <ul>
     * <li><code>oracle.wcc.adf.version=<i>version</i>&nbsp;(<i>build</i>)</code>
     * <li><code>oracle.wcc.adf.trashFeatureSupported=<i>isTrashEnabled</i></code>
     * </ul>
     * 
     * @param wccInstance the WCC Instance in which the URL template names & values are registered, must not be <code>null</code>
     * @param urlTemplates the URL templates to register/change on the WCC Instance, must not be <code>null</code>
     * @throws NullPointerException if <code>wccInstance</code> or <code>urlTemplates</code> is <code>null</code>
     */
    public void registerUrlTemplates(WccInstance wccInstance, Map<String, String> urlTemplates) {
        if (wccInstance == null) {
            throw new NullPointerException("wccInstance");
        }
        
        if (urlTemplates == null) {
            throw new NullPointerException("urlTemplates");
        }
        
        // The request carries clientType "oracle.wcc.adf" and a ClientConfiguration result set.
        // The set is attached to the binder first and then filled in place.
        DataBinder requestBinder = createRequestBinder(wccInstance, "SET_CLIENT_CONFIGURATION");
        requestBinder.putLocal("clientType", "oracle.wcc.adf");
        DataResultSet clientConfiguration = new DataResultSetImpl();
        requestBinder.addResultSet("ClientConfiguration", clientConfiguration);
        ArrayList<DataResultSet.Field> fields = new ArrayList<DataResultSet.Field>(2);
        fields.add(new DataResultSet.Field("configKey"));
        fields.add(new DataResultSet.Field("configValue"));
        // Fields are set before any rows are added, so each two-element row lines up as configKey
        // then configValue.
        clientConfiguration.setFields(fields);
        // One row per map entry, in the map's iteration order. The two fixed rows below are
        // appended after them even if the map holds the same keys.
        for (Map.Entry<String, String> urlTemplate : urlTemplates.entrySet()) {
            ArrayList<String> row = new ArrayList<String>(2);
            row.add(urlTemplate.getKey());
            row.add(urlTemplate.getValue());
            clientConfiguration.addRow(row);
        }
        // Created per call because SimpleDateFormat keeps mutable state and is not thread-safe.
        // The fixed English locale keeps the numeric output independent of the JVM default locale.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd.HHmm", Locale.ENGLISH);
        // Fixed build timestamp
        final Date buildDate = new Date(1793066459258L);
        // The formatter uses the JVM default time zone, so the same fixed instant can produce
        // different text on hosts in different zones.
        final String buildString = dateFormat.format(buildDate);
        // The version value takes the form of the literal release string followed by the formatted
        // build text in parentheses, matching the yyyyMMdd.HHmm pattern.
        final String versionString = "12.2.1.4.0 (" + buildString + ")";
        ArrayList<String> row = new ArrayList<String>(2);
        row.add("oracle.wcc.adf.version");
        row.add(versionString);
        clientConfiguration.addRow(row);
        row = new ArrayList<String>(2);
        row.add("oracle.wcc.adf.trashFeatureSupported");
        // Calls isTrashEnabled, which loads the Environment. A GET_ENVIRONMENT failure with
        // nothing cached aborts registration before SET_CLIENT_CONFIGURATION is sent. Otherwise
        // the value sent is "true".
        row.add(String.valueOf(isTrashEnabled(wccInstance)));
        clientConfiguration.addRow(row);

        IdcContext adminIdcContext = null;
        try {
            adminIdcContext = wccInstance.getAdminUserIdcContext();
            // The response binder is ignored. Only the server-side effect of
            // SET_CLIENT_CONFIGURATION matters, and a failure surfaces as an exception from
            // getResponseBinder.
            getResponseBinder(requestBinder, adminIdcContext);
        } finally {
            if (adminIdcContext != null) {
                ((WccInstanceImpl)wccInstance).logout(adminIdcContext);
            }
        }
    }
    
    /**
     * Determines whether digital asset management features are available and enabled on the specified
     * WCC Instance.  This requires the DAM UI (2.3), DAM Converter (8.0), BranoLio (2.4) and
     * QuavaZa (1.0) features.
     * 
     * @param wccInstance the WCC Instance on which the feature set is checked, must not be <code>null</code>
     * @return <code>true</code> if no required DAM-related feature is disabled, else <code>false</code>
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     */
    public boolean areDAMFeaturesAvailable(WccInstance wccInstance) {
        if (wccInstance == null) {
            throw new NullPointerException("wccInstance");
        }

        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "ConfigurationManager#areDAMFeaturesAvailable ", new Object[] {wccInstanceName});

        Environment env = getEnvironment(wccInstance);
        
        // All four features must meet their levels (DAM UI 2.3, DAM Converter 8.0, BranoLio
        // 2.4, QuavaZa 1.0), all computed once in getEnvironment.
        return env.isCytaFenEnabled && env.isBelveToEnabled && env.isZipRenditionManagementEnabled && env.isQuavaZaEnabled;
    }
    
    /**
     * Retrieve the special authentication group names supported by the specified
     * WCC Instance. These values are configured by the <code>SpecialAuthGroups</code>
     * configuration parameter as a comma-separated list.
     * If at least one special group is present, the returned set will contain the names of these groups,
     * else the returned set will be empty.
     * 
     * @param wccInstance the WCC Instance on which the configuration parameter is checked, must not be <code>null</code>
     * @return the special authentication groups of the WCC Instance, or an empty set, possibly unmodifiable
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     */
    public HashSet<String> getAllSpecialAuthGroupNames(WccInstance wccInstance) {
        if (wccInstance == null) {
            throw new NullPointerException("wccInstance");
        }
        
        s_Logger.log(Level.FINE, "ConfigurationManager#getAllSpecialAuthGroupNames ", new Object[] {wccInstance.getName()});
        
        Environment env = getEnvironment(wccInstance);
        
        // Returns the Environment's own set. Every caller shares that object until the Environment
        // is refreshed, and it is empty when SpecialAuthGroups is blank or absent.
        return env.specialAuthGroups;
    }
    
    /**
     * Enables the mandatory server components required by the ADF Connector through the TOGGLE_COMPONENTS service:
     * <ul>
     * <li>FrameworkFolders
     * <li>PelveTec
     * <li>Imaging (only if not already enabled)
     * </ul>
     * 
     * <p>After the components have been enabled, a <code>WccException</code> is always thrown.
     * 
     * @param wccInstance the WCC Instance on which the components are enabled, must not be <code>null</code>
     * @throws NullPointerException if <code>wccInstance</code> is <code>null</code>
     * @throws WccException always, after the components have been enabled, or if the request fails
     */
    public void enableWccInstanceMandatoryFeatures(WccInstance wccInstance) {
        if (wccInstance == null) {
            throw new NullPointerException("wccInstance");
        }
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#enableWccInstanceMandatoryFeatures ", new Object[] {wccInstanceName});

        DataBinder requestBinder = createRequestBinder(wccInstance, "TOGGLE_COMPONENTS");
        // FrameworkFolders and PelveTec are always requested. Imaging is appended only
        // when the possibly cached Environment says it is below 1.0. Example: Imaging absent gives
        // "FrameworkFolders,PelveTec,Imaging".
        String componentListToEnable = "FrameworkFolders,PelveTec";
        Environment env = getEnvironment(wccInstance);
        if (!env.isImagingEnabled) {
            componentListToEnable += ",Imaging";
        }
        setRequiredRequestParameter(requestBinder, "EnableComponentList", componentListToEnable);
        setRequiredRequestParameter(requestBinder, "ToggleComponents", "Update");
        
        IdcContext adminIdcContext = null;
        try {
            // This path builds its own IdcContext for the "sysadmin" user instead of using
            // getAdminUserIdcContext like the other service calls.
            adminIdcContext = new IdcContext("sysadmin");
            // Failures of the service call are thrown as a WccException
            getResponseBinder(requestBinder, adminIdcContext);
        } finally {
            if (adminIdcContext != null) {
                ((WccInstanceImpl)wccInstance).logout(adminIdcContext);
            }
        }
        // Thrown even after a successful toggle, so callers must treat message 10902 as the
        // completion signal. The cached Environment is not cleared here, and feature queries keep
        // returning the old flags until that entry expires.
        throw WccException.getException("10902", wccInstanceName);
    }

    // Checks whether the given feature is present with a level of at least majorLevel.minorLevel.
    private static boolean featureLevelAtLeast(Map<String, String> features, String featureName, int majorLevel, int minorLevel) {
        // These asserts run only when assertions are enabled in the JVM. Without them, a null map
        // or name fails later with a NullPointerException.
        assert features != null;
        assert featureName != null;
        assert majorLevel >= 0;
        assert minorLevel >= 0;
        
        boolean result = false;
        // containsKey separates an absent feature, which is always false, from one present with a
        // null level. A null level counts as 0.0 and so satisfies only a 0.0 threshold, as
        // RoleEntityACL uses.
        if (features.containsKey(featureName)) {
            int major = 0;
            int minor = 0;
            final String level = features.get(featureName);
            if (level != null) {
                // "2.4" splits into ["2","4"]. "2" leaves minor at 0, and "2.4.1" ignores
                // everything after the second part. Non-numeric parts make Integer.parseInt throw
                // NumberFormatException.
                String v[] = DOT_SPLITTER.split(level);
                assert v[0].length() > 0;
                major = Integer.parseInt(v[0]);
                if (v.length > 1) {
                    assert v[1].length() > 0;
                    minor = Integer.parseInt(v[1]);
                }
            }
            
            // Major level first, then minor. For a 2.1 threshold, "2.0" fails (minor 0 < 1), "2.1"
            // passes, and "3.0" passes because 3 > 2 regardless of minor.
            result = (major > majorLevel) || ((major == majorLevel) && (minor >= minorLevel));
            s_Logger.log(Level.FINER, "Checked feature ", new Object[] {featureName, ", found level ", level, ", at least ", majorLevel, ".", minorLevel, ": ", result});
        } else {
            //Feature not enabled
            s_Logger.log(Level.FINER, "Feature ", new Object[] {featureName, " not enabled"});
        }
        // Records the checked feature levels when the dev test cache entry is present
        TreeMap<String, String> devTestFeatures = (TreeMap<String, String>) WccContext.getFromSharedCache("oracle.wcc.adf.test.model.devtest.FeatureLevelTest");
        // When this shared-cache entry exists, the map is mutated in place for each checked
        // feature. An absent feature is recorded as the text "null" followed by the threshold, for
        // example "null (Checked minimum 2.1)".
        if (devTestFeatures != null) {
            devTestFeatures.put(featureName, features.get(featureName) + " (Checked minimum " + majorLevel + '.' + minorLevel + ')');
        }
        
        return result;
    }
    
    // Returns the PublicHttpServerAddress parameter combined with the RemoteAbsoluteHttpCgiPath, or null if no address is configured.
    private String getPublicHttpServerAddress(WccInstance wccInstance) {
        // Only called from getHttpAbsoluteCgiUrl, which has already checked the instance for null.
        assert wccInstance != null;
            
        final String wccInstanceName = wccInstance.getName();
        final String PUBLIC_HTTP_SERVER_ADDRESS = "PublicHttpServerAddress";
        final String REMOTE_HTTP_CGI_PATH = "RemoteAbsoluteHttpCgiPath";

        s_Logger.log(Level.FINE, "ConfigurationManager#getPublicHttpServerAddress ", new Object[]{wccInstanceName});

        // The address and the CGI path are cached under separate keys, each ending with the
        // instance name.
        final String httpAddressCacheKey = "ServerGeneralConfiguration.PublicHttpAddress" + '.' + wccInstanceName;
        final String cgiPathCacheKey = "ServerGeneralConfiguration.RemoteCgiPath" + '.' + wccInstanceName;
        
        // Both reads pass 30*60, while the writes below use Integer.MAX_VALUE, the same pairing
        // getEnvironment uses.
        String publicHttpServerAddress = (String) getFromSharedCache(httpAddressCacheKey, 30*60);
        String httpCgiPath = (String) getFromSharedCache(cgiPathCacheKey, 30*60);
        s_Logger.log(Level.FINE, "ConfigurationManager#getPublicHttpServerAddress value from cache - ", new Object[] {publicHttpServerAddress});
        // Only a missing address triggers the service call. A cached address paired with an
        // expired CGI path does not refresh the path.
        if (publicHttpServerAddress == null) {
            final DataBinder requestBinder = createRequestBinder(wccInstance, "GET_GEN_SYS_PROPS");
            IdcContext systemIdcContext = null;
            try {
                systemIdcContext = wccInstance.getAdminUserIdcContext();
                DataBinder responseBinder = getResponseBinder(requestBinder, systemIdcContext);
                DataObject localData = responseBinder.getLocalData();
                // Keys are compared ignoring case against every local data entry, so any spelling
                // of the two parameter names is accepted.
                for (Map.Entry<String, String> entry : localData.entrySet()) {
                    final String key = entry.getKey();
                    final String value = parseRidcString(entry.getValue(), String.class);
                    if (PUBLIC_HTTP_SERVER_ADDRESS.equalsIgnoreCase(key)) {
                        s_Logger.log(Level.FINE, "ConfigurationManager#getPublicHttpServerAddress value from service - ", new Object[] {value});
                        // Only keys actually present are cached. When the server has no
                        // PublicHttpServerAddress, nothing is stored, and every later call misses
                        // the cache and calls GET_GEN_SYS_PROPS again.
                        putInSharedCache(httpAddressCacheKey, value, Integer.MAX_VALUE);
                    }
                    if (REMOTE_HTTP_CGI_PATH.equalsIgnoreCase(key)) {
                        putInSharedCache(cgiPathCacheKey, value, Integer.MAX_VALUE);
                    }
                }
            } //ADF Model service may not have permission / does not support call
            catch (WccException wcce) {
                // On a WccException the failure is logged as 10000 and swallowed. The address then
                // usually stays null, and getHttpAbsoluteCgiUrl falls back to the server's own CGI
                // URL.
                s_Logger.log("10000", wcce, new Object[0]);
            } finally {
                if (systemIdcContext != null) {
                    ((WccInstanceImpl)wccInstance).logout(systemIdcContext);
                }
            }
            // Re-read from the cache, not from the loop, so the returned pair reflects whatever
            // the cache holds after the call.
            publicHttpServerAddress = (String) getFromSharedCache(httpAddressCacheKey, 30*60);
            httpCgiPath = (String) getFromSharedCache(cgiPathCacheKey, 30*60);
        }
        
        // Address and CGI path are joined with no separator. Example: "p:8080" plus "/idc/idcplg"
        // gives "p:8080/idc/idcplg".
        return (publicHttpServerAddress != null) ? publicHttpServerAddress.concat(httpCgiPath != null ? httpCgiPath : "") : null;
    }
    
    /**
     * Returns the cached Environment for an instance, refreshing it when the bounded lookup
     * misses. At most one thread per refresh round calls GET_ENVIRONMENT when a stale value
     * exists, and the stale value is returned if the call fails.
     */
    private Environment getEnvironment(WccInstance wccInstance) {
        assert wccInstance != null;
        
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#getEnvironment ", new Object[] {wccInstanceName});
        
        // Key shared with no other data. Instances with the same name share one cached
        // Environment.
        String cacheKey = "Environment" + '.' + wccInstanceName;
        // Lock-free fast path. Most calls end here with a cached snapshot and never touch
        // GET_ENV_SYNC_OBJECT.
        Environment env = (Environment) getFromSharedCache(cacheKey, 30*60);
        if (env == null) {
            boolean callService = false;
            synchronized(GET_ENV_SYNC_OBJECT) {
                //Reobtain the value inside the sync block, another thread may have refreshed it
                env = (Environment) getFromSharedCache(cacheKey, 30*60);
                // Still missing inside the lock, so this thread takes on the refresh. Threads that
                // enter the lock after it re-check and may find the value this thread re-stored.
                if (env == null) {
                    callService = true;

                    // Keep a stale cached value available while this thread refreshes it
                    env = (Environment) getFromSharedCache(cacheKey);
                    // The stale Environment is stored again with Integer.MAX_VALUE. Example: T1
                    // and T2 both miss, T1 re-stores the stale value, and T2 then finds it inside
                    // the lock and skips the call. With nothing cached at all, both threads find
                    // null and both call the service.
                    if (env != null) {
                        putInSharedCache(cacheKey, env, Integer.MAX_VALUE);
                    }
                }
            }

            // The service call happens outside the synchronized block, so the lock is held only
            // for the cache checks.
            if (callService) {
                final DataBinder requestBinder = createRequestBinder(wccInstance, "GET_ENVIRONMENT");
                IdcContext systemIdcContext = null;
                try {
                    systemIdcContext = wccInstance.getAdminUserIdcContext();
                    DataBinder responseBinder = getResponseBinder(requestBinder, systemIdcContext);

                    DataObject localData = responseBinder.getLocalData();
                    // Every local data value is converted to a String through parseRidcString
                    // before wrapping. The Boolean parameters below are parsed from the raw
                    // localData instead.
                    HashMap<String, String> localDataStrings = new HashMap<String, String>();
                    for (Map.Entry<String, String> entry : localData.entrySet()) {
                        final String key = entry.getKey();
                        final String value = parseRidcString(entry.getValue(), String.class);
                        localDataStrings.put(key, value);
                    }
                    localDataStrings = UnmodifiableHashMap.wrap(localDataStrings);

                    // A missing Features result set yields an empty map, so every
                    // featureLevelAtLeast check below returns false.
                    final DataResultSet resultSet = responseBinder.getResultSet("Features");
                    final Map<String, String> features;

                    if (resultSet == null) {
                        features = Collections.emptyMap();
                    } else {
                        features = new HashMap<String, String>();
                        for (DataObject row : resultSet.getRows()) {
                            String idcFeatureName = parseRidcString(row.get("idcFeatureName"), String.class);
                            String idcFeatureLevel = parseRidcString(row.get("idcFeatureLevel"), String.class);
                            // Rows are keyed by feature name. A duplicate name keeps the level of
                            // its last row.
                            features.put(idcFeatureName, idcFeatureLevel);
                        }
                    }

                    final boolean isFrameworkFoldersEnabled = featureLevelAtLeast(features, "FrameworkFolders", 2, 1);
                    final boolean isAutoSuggestEnabled = featureLevelAtLeast(features, "AutoSuggestConfig", 1, 0);
                    final boolean isDCFilterCallbacksEnabled = featureLevelAtLeast(features, "DCFilterCallbacks", 2, 0);
                    final boolean isViewerCacheEnabled = featureLevelAtLeast(features, "ViewerCache", 1, 0);
                    final boolean isImagingEnabled = featureLevelAtLeast(features, "Imaging", 1, 0);
                    final boolean isZipRenditionManagementEnabled = featureLevelAtLeast(features, "BranoLio", 2, 4);
                    // Exact, case-sensitive comparison with ORACLETEXTSEARCH. A missing
                    // SearchIndexerEngineName gives false.
                    final boolean isOracleTextSearchEnabled = "ORACLETEXTSEARCH".equals(localDataStrings.get("SearchIndexerEngineName"));
                    final Boolean foldersIndexParentFolderValues = parseRidcString(localData.get("FoldersIndexParentFolderValues"), Boolean.class);
                    // An absent FoldersIndexParentFolderValues counts as true, but the flag is
                    // always false without Oracle Text Search.
                    final boolean isFolderDescendantsQueryEnabled = isOracleTextSearchEnabled && (foldersIndexParentFolderValues == null || foldersIndexParentFolderValues.booleanValue());
                    final Boolean useAccounts = parseRidcString(localData.get("UseAccounts"), Boolean.class);
                    final boolean isAccountsEnabled = useAccounts != null && useAccounts;
                    final Boolean useEntitySecurity = parseRidcString(localData.get("UseEntitySecurity"), Boolean.class);
                    final boolean aclsEnabled = useEntitySecurity != null && useEntitySecurity;
                    // A 0.0 threshold means mere presence of RoleEntityACL in the feature list is
                    // enough.
                    final boolean roleEntityACL = featureLevelAtLeast(features, "RoleEntityACL", 0, 0);
                    final boolean isUserAclEnabled, isAliasAclEnabled, isRoleAclEnabled;
                    // Oracle Text Search adds a second condition: the ACL field must appear in
                    // ZonedSecurityFields. Otherwise UseEntitySecurity alone decides the user and
                    // alias flags.
                    if (isOracleTextSearchEnabled) {
                        String zonedSecurityFields = localDataStrings.get("ZonedSecurityFields");
                        // Normalised to an empty string so the contains checks below give false
                        // instead of throwing.
                        if (zonedSecurityFields == null) {
                            zonedSecurityFields = "";
                        }

                        isUserAclEnabled = aclsEnabled && zonedSecurityFields.contains("xClbraUserList");
                        isAliasAclEnabled = aclsEnabled && zonedSecurityFields.contains("xClbraAliasList");
                        isRoleAclEnabled = roleEntityACL && aclsEnabled && zonedSecurityFields.contains("xClbraRoleList");
                    } else {
                        isUserAclEnabled = aclsEnabled;
                        isAliasAclEnabled = aclsEnabled;
                        isRoleAclEnabled = roleEntityACL && aclsEnabled;
                    }
                    final Boolean useDatabaseWfInQueue = parseRidcString(localData.get("UseDatabaseWfInQueue"), Boolean.class);
                    final boolean isWorkflowInQueueEnabled = useDatabaseWfInQueue != null && useDatabaseWfInQueue;
                    // These Booleans are autoboxed from primitive results and unboxed when passed
                    // to the constructor. They can never be null.
                    Boolean isBelveToEnabled = featureLevelAtLeast(features, "DAM Converter", 8, 0);
                    Boolean isCytaFenEnabled = featureLevelAtLeast(features, "DAM UI", 2, 3);
                    Boolean isQuavaZaEnabled = featureLevelAtLeast(features, "QuavaZa", 1, 0);
                    // Trash support is a constant here, not read from the server. isTrashEnabled
                    // and the trashFeatureSupported row therefore always report true.
                    Boolean isTrashEnabled = Boolean.TRUE;
                    Boolean isOracleDocumentsFoldersEnabled = featureLevelAtLeast(features, "OracleDocumentsFolders", 1, 0);
                    Boolean isCheckoutAndOpenInNativeEnabled = featureLevelAtLeast(features, "checkoutandopeninnative", 1, 0);
                    Boolean isPackagedSearchEnabled = featureLevelAtLeast(features, "PackagedSearch", 1, 0);

                    // Twenty positional boolean arguments. The order must match the constructor's
                    // parameter list exactly, and the compiler cannot catch two swapped flags.
                    env = new Environment(isFrameworkFoldersEnabled, isAutoSuggestEnabled, isDCFilterCallbacksEnabled, isViewerCacheEnabled,
                            isImagingEnabled, isZipRenditionManagementEnabled, isFolderDescendantsQueryEnabled, isAccountsEnabled, isUserAclEnabled,
                            isAliasAclEnabled, isRoleAclEnabled, isOracleTextSearchEnabled, isWorkflowInQueueEnabled, isBelveToEnabled, 
                            isCytaFenEnabled, isQuavaZaEnabled, isTrashEnabled, isOracleDocumentsFoldersEnabled, isCheckoutAndOpenInNativeEnabled,
                            isPackagedSearchEnabled, (UnmodifiableHashMap<String, String>) localDataStrings);
                    // Stored with Integer.MAX_VALUE, while readers pass 30*60. Cache replacement
                    // happens only after every derived value has been computed.
                    putInSharedCache(cacheKey, env, Integer.MAX_VALUE);
                } //ADF Model service may not have permission / does not support call
                catch (WccException wcce) {
                    // Only WccException is caught. Any other exception propagates without the
                    // stale fallback.
                    // Fall back to a stale cached value if there is one
                    if (env == null) {
                        // No stale value existed, so the failure is rethrown as message 10000
                        // wrapping the original exception.
                        throw WccException.getException("10000", wcce);
                    } else {
                        // A stale Environment exists, so the failure is logged and the old
                        // snapshot is returned. It stays cached under the Integer.MAX_VALUE store
                        // made inside the lock.
                        s_Logger.log("10000", wcce, new Object[0]);
                    }
                } finally {
                    if (systemIdcContext != null) {
                        ((WccInstanceImpl)wccInstance).logout(systemIdcContext);
                    }
                }
            }
        }
        // Either the cached value, the fresh snapshot, or the stale fallback. This method never
        // returns null.
        return env;
    }
    
    // Returns a Map relating upper-cased field name to its display label in the preferred language
    private UnmodifiableHashMap<String, String> getStandardFieldsDisplayLabels(WccInstance wccInstance) {
        assert wccInstance != null;
        
        final String wccInstanceName = wccInstance.getName();
        // Needs a current WccSession. The preferred language both selects the cache entry and
        // localizes the two bundle labels added below.
        final LocalizationPreferences lp = WccContext.getWccSession().getLocalizationPreferences();
        final String preferredLang = lp.getPreferredLanguage().toString();
        s_Logger.log(Level.FINE, "ConfigurationManager#getStandardFieldDisplayLabels ", new Object[] {wccInstanceName, " ", preferredLang});
        
        // The language sits in the key, so each language gets its own label map per instance.
        // Example key: "StandardFieldsDisplayLabels.en.inst1".
        String cacheKey = "StandardFieldsDisplayLabels" + '.' + preferredLang + '.' + wccInstanceName;
        @SuppressWarnings("unchecked")
        UnmodifiableHashMap<String, String> labels = (UnmodifiableHashMap<String, String>) getFromSharedCache(cacheKey);
        // No lock guards this miss, so concurrent callers may each call GET_DISPLAY_FIELD_LABELS,
        // and the last put wins.
        if (labels == null) {
            final DataBinder requestBinder = createRequestBinder(wccInstance, "GET_DISPLAY_FIELD_LABELS");
            IdcContext adminIdcContext = null;
            try {
                adminIdcContext = wccInstance.getAdminUserIdcContext();
                DataBinder responseBinder = getResponseBinder(requestBinder, adminIdcContext);

                final DataResultSet resultSet = responseBinder.getResultSet("DISPLAY_FIELD_LABELS");
                // Enforced only with assertions enabled. Otherwise a missing DISPLAY_FIELD_LABELS
                // set fails with a NullPointerException at getRows.
                assert resultSet != null;

                final HashMap<String, String> results = new HashMap<String, String>();
                for (DataObject row : resultSet.getRows()) {
                    String fieldName = parseRidcString(row.get("fieldName"), String.class);
                    assert fieldName != null;
                    String fieldLabel = parseRidcString(row.get("fieldLabel"), String.class);
                    assert fieldLabel != null;
                    // Upper-cased for case-insensitive lookup
                    results.put(fieldName.toUpperCase(Locale.US), fieldLabel);
                }
                // dDocName & dOriginalName labels come from the model resource bundle
                results.put("dOriginalName".toUpperCase(Locale.US), 
                        LocalizationUtils.formatMessage(lp, ModelResourceBundle.class, "MOD_FIELD_DORIGINALNAME", new Object[0]));
                // Both bundle labels are put after the server rows, so they replace any server
                // label for dOriginalName and dDocName.
                results.put("dDocName".toUpperCase(Locale.US),
                        LocalizationUtils.formatMessage(lp, ModelResourceBundle.class, "MOD_FIELD_DDOCNAME", new Object[0]));
                labels = UnmodifiableHashMap.wrap(results);
                // Cached for 30*60. A failed service call caches nothing and propagates after
                // logout.
                putInSharedCache(cacheKey, labels, 30*60);
            }
            finally {
                    
                if (adminIdcContext != null) {
                    ((WccInstanceImpl)wccInstance).logout(adminIdcContext);
                }
           }
        }
        
        return labels;
    }
    
    // Returns a Map relating upper-cased server field name to its length.
    private UnmodifiableHashMap<String, Integer> getFieldLengths(WccInstance wccInstance) {
        assert wccInstance != null;
        
        final String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#getFieldLengths ", new Object[] {wccInstanceName});
        
        // One entry per instance. Lengths do not depend on the session language, unlike display
        // labels.
        String cacheKey = "FieldLengths" + '.' + wccInstanceName;
        @SuppressWarnings("unchecked")
        UnmodifiableHashMap<String, Integer> fieldLengths = (UnmodifiableHashMap<String, Integer>) getFromSharedCache(cacheKey);
        if (fieldLengths == null) {
            final DataBinder requestBinder = createRequestBinder(wccInstance, "GET_FIELD_LENGTHS");
            IdcContext adminIdcContext = null;
            try {
                adminIdcContext = wccInstance.getAdminUserIdcContext();
                DataBinder responseBinder = getResponseBinder(requestBinder, adminIdcContext);

                final DataResultSet resultSet = responseBinder.getResultSet("FIELD_LENGTHS");
                // GET_FIELD_LENGTHS is expected to return a FIELD_LENGTHS result set with
                // fieldName and fieldLength columns.
                assert resultSet != null;

                final HashMap<String, Integer> results = new HashMap<String, Integer>();
                for (DataObject row : resultSet.getRows()) {
                    String fieldName = parseRidcString(row.get("fieldName"), String.class);
                    assert fieldName != null;
                    // Parsed to Integer. A non-numeric value would give null, which only the
                    // assert below catches.
                    Integer fieldLength = parseRidcString(row.get("fieldLength"), Integer.class);
                    assert fieldLength != null;
                    // Keys are upper-cased with Locale.US. Two server names differing only in case
                    // collapse into one key, and the later row wins.
                    results.put(fieldName.toUpperCase(Locale.US), fieldLength);
                }

                fieldLengths = UnmodifiableHashMap.wrap(results);
                putInSharedCache(cacheKey, fieldLengths, 30 * 60);
            } finally {

                if (adminIdcContext != null) {
                    ((WccInstanceImpl) wccInstance).logout(adminIdcContext);
                }
            }
        }
        
        return fieldLengths;
    }
    
    // Returns a Map relating locale id to a date & time format string that is accepted by java.text.SimpleDateFormat.
    private UnmodifiableHashMap<String, String> getDateTimeFormats(WccInstance wccInstance) {
        assert wccInstance != null;
        
        final String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#getDateTimeFormats ", new Object[] {wccInstanceName});
        
        String cacheKey = "DateTimeFormats" + '.' + wccInstanceName;
        @SuppressWarnings("unchecked")
        UnmodifiableHashMap<String, String> dateTimeFormats = (UnmodifiableHashMap<String, String>) getFromSharedCache(cacheKey);
        if (dateTimeFormats == null) {
            // LOAD_USER_LOCALIZATION is expected to return a LocaleConfig result set with
            // lcLocaleId and lcDateTimeFormat columns.
            final DataBinder requestBinder = createRequestBinder(wccInstance, "LOAD_USER_LOCALIZATION");
            IdcContext adminIdcContext = null;
            try {
                adminIdcContext = wccInstance.getAdminUserIdcContext();
                DataBinder responseBinder = getResponseBinder(requestBinder, adminIdcContext);

                final DataResultSet resultSet = responseBinder.getResultSet("LocaleConfig");
                assert resultSet != null;

                final HashMap<String, String> results = new HashMap<String, String>();
                for (DataObject row : resultSet.getRows()) {
                    String localeId = parseRidcString(row.get("lcLocaleId"), String.class);
                    assert localeId != null;
                    String dateTimeFormat = parseRidcString(row.get("lcDateTimeFormat"), String.class);
                    assert dateTimeFormat != null;
                    // Formats containing curly braces or brackets are rejected
                    if (dateTimeFormat.indexOf("{") == -1 && dateTimeFormat.indexOf("}") == -1 && dateTimeFormat.indexOf("[") == -1 && dateTimeFormat.indexOf("]") == -1) {
                        // Strip the "!m" extension and anything after it
                        int i = dateTimeFormat.indexOf("!m");
                        // Example: "dd.MM.yyyy HH:mm!mX" is cut to "dd.MM.yyyy HH:mm" before
                        // validation.
                        if (i >= 0) {
                            dateTimeFormat = dateTimeFormat.substring(0, i);
                        }
                        boolean formatValidated = false;
                        try {
                            // The object is built only to validate the pattern and then discarded.
                            // SimpleDateFormat throws IllegalArgumentException for illegal pattern
                            // letters or unbalanced quotes.
                            new SimpleDateFormat(dateTimeFormat);
                            formatValidated = true;
                        } catch (IllegalArgumentException iae) {
                            // Invalid formats are skipped
                        }
                        if (formatValidated) {
                            s_Logger.log(Level.FINER, dateTimeFormat, new Object[] {" for ", localeId, " is valid."});
                            // Only validated patterns are stored. A locale whose pattern was
                            // rejected is absent, and getDateTimeFormat returns null for it.
                            results.put(localeId, dateTimeFormat);
                        }
                    }
                }

                // Cached even when empty. Every format rejected still counts as a hit until
                // expiry.
                dateTimeFormats = UnmodifiableHashMap.wrap(results);
                putInSharedCache(cacheKey, dateTimeFormats, 30 * 60);
            } finally {

                if (adminIdcContext != null) {
                    ((WccInstanceImpl) wccInstance).logout(adminIdcContext);
                }
            }
        }
        
        return dateTimeFormats;
    }

    // Returns the DCS connection configuration, empty if DCS integration is not enabled
    private UnmodifiableHashMap<String, String> getDcsConfiguration(WccInstance wccInstance) {
        assert wccInstance != null;
        
        final String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ConfigurationManager#getDcsConfiguration ", new Object[] {wccInstanceName});

        String cacheKey = "DcsConfiguration" + '.' + wccInstanceName;
        // Cached per instance, including the empty map stored when DCS integration is off.
        UnmodifiableHashMap<String, String> dcsConfiguration = (UnmodifiableHashMap<String, String>) getFromSharedCache(cacheKey);
        if (dcsConfiguration == null) {
            final HashMap<String, String> results = new HashMap<String, String>();
            // When integration is disabled no service call is made and an empty map is cached for
            // 30*60. Enabling DCS takes effect only after that entry expires.
            if (isDcsIntegrationEnabled(wccInstance)) {
                DataBinder requestBinder = createRequestBinder(wccInstance, "DCS_CONFIGURE_CONNECTION");
                IdcContext adminIdcContext = null;
                try {
                    adminIdcContext = wccInstance.getAdminUserIdcContext();
                    DataBinder responseBinder = getResponseBinder(requestBinder, adminIdcContext);
                    // Read directly from the response local data as Strings. Null values are left
                    // out of the map, so later get calls return null for them.
                    final String dcsServerURL = responseBinder.getLocal("DCSServerURL");
                    final String dcsServerUser = responseBinder.getLocal("DCSServerUser");
                    final String dcsSharingLevel = responseBinder.getLocal("DCSSharingLevel");
                    s_Logger.log(Level.FINER, "DCS Configuration: DCSServerURL=", new Object[] {dcsServerURL, ", DCSServerUser=", dcsServerUser, ", DCSSharingLevel=", dcsSharingLevel});
                    if (dcsServerURL != null) {
                        results.put("DCSServerURL", dcsServerURL);
                    }
                    if (dcsServerUser != null) {
                        results.put("DCSServerUser", dcsServerUser);
                    }
                    if (dcsSharingLevel != null) {
                        results.put("DCSSharingLevel", dcsSharingLevel);
                    }
                } finally {
                    if (adminIdcContext != null) {
                        ((WccInstanceImpl) wccInstance).logout(adminIdcContext);
                    }
                }
            }
            // Wrapped and cached even when the service returned none of the three values.
            dcsConfiguration = UnmodifiableHashMap.wrap(results);
            putInSharedCache(cacheKey, dcsConfiguration, 30*60);
        }
        
        return dcsConfiguration;
    }
    
    // Feature and configuration state of a WCC Instance, built from the GET_ENVIRONMENT service response
    private static class Environment {

        // true if FrameworkFolders feature set is active
        private final boolean isFrameworkFoldersEnabled;
        // true if AutoSuggestConfig feature set is active
        private final boolean isAutoSuggestEnabled;
        // true if DCFilterCallbacks feature set is active
        private final boolean isDCFilterCallbacksEnabled;
        // true if ViewerCache feature set is active
        private final boolean isViewerCacheEnabled;
        /**
         * Derived in the constructor as DCFilterCallbacks and ViewerCache together, never passed
         * in.
         */
        @SuppressWarnings("FieldCanBeLocal")
        private final boolean isDynamicConversionEnabled;
        // true if Imaging feature set is active
        private final boolean isImagingEnabled;
        /**
         * True when the BranoLio feature is at level 2.4 or higher. Used by the preview-mode
         * fallback and the DAM check.
         */
        private final boolean isZipRenditionManagementEnabled;
        // true if Oracle Text Search is used and parent folder values are indexed
        private final boolean isFolderDescendantsQueryEnabled;
        // Determines if Account support is enabled based on the UseAccounts parameter
        private final boolean isAccountsEnabled;
        // Determines if User ACL support is enabled
        private final boolean isUserAclEnabled;
        // Determines if Alias ACL support is enabled
        private final boolean isAliasAclEnabled;
        // Determines if Role ACL support is enabled
        private final boolean isRoleAclEnabled;
        // Determines if Oracle Text Search is enabled
        private final boolean isOracleTextSearchEnabled;
        // Determines if the in-queue workflow participant information is stored in the database
        private final boolean isWorkflowInQueueEnabled;
        // Determines if DAM converter support is enabled
        private final boolean isBelveToEnabled;
        // Determines if DAM is enabled
        private final boolean isCytaFenEnabled;
        // Determines if Content Basket is enabled
        private final boolean isQuavaZaEnabled;
        // Determines if Trash feature is supported
        private final boolean isTrashEnabled;
        // Determines if OracleDocumentsFolders is enabled
        private final boolean isOracleDocumentsFoldersEnabled;
        // Determines if checkoutandopeninnative is enabled
        private final boolean isCheckoutAndOpenInNativeEnabled;
        // Determines if packagedsearch is enabled
        private final boolean isPackagedSearchEnabled;
        // The special authentication group names of a WCC Instance
        private final UnmodifiableHashSet<String> specialAuthGroups;
        /**
         * All GET_ENVIRONMENT local data as strings. getWccInstanceVersion and the Http/WebDAV
         * getters read individual keys from it.
         */
        private final UnmodifiableHashMap<String, String> localData;

        private Environment(boolean isFrameworkFoldersEnabled, boolean isAutoSuggestEnabled, boolean isDCFilterCallbacksEnabled,
                boolean isViewerCacheEnabled, boolean isImagingEnabled, boolean isZipRenditionManagementEnabled,
                boolean isFolderDescendantsQueryEnabled, boolean isAccountsEnabled, boolean isUserAclEnabled, boolean isAliasAclEnabled,
                boolean isRoleAclEnabled, boolean isOracleTextSearchEnabled, boolean isWorkflowInQueueEnabled, boolean isBelveToEnabled,
                boolean isCytaFenEnabled, boolean isQuavaZaEnabled, boolean isTrashEnabled, 
                boolean isOracleDocumentsFoldersEnabled, boolean isCheckoutAndOpenInNativeEnabled, boolean isPackagedSearchEnabled,
                UnmodifiableHashMap<String, String> localData) {
            this.isFrameworkFoldersEnabled = isFrameworkFoldersEnabled;
            this.isAutoSuggestEnabled = isAutoSuggestEnabled;
            this.isDCFilterCallbacksEnabled = isDCFilterCallbacksEnabled;
            this.isViewerCacheEnabled = isViewerCacheEnabled;
            // The only flag computed here rather than by the caller. Example: DCFilterCallbacks
            // true with ViewerCache false gives false.
            this.isDynamicConversionEnabled = isDCFilterCallbacksEnabled && isViewerCacheEnabled;
            this.isImagingEnabled = isImagingEnabled;
            this.isZipRenditionManagementEnabled = isZipRenditionManagementEnabled;
            this.isFolderDescendantsQueryEnabled = isFolderDescendantsQueryEnabled;
            this.isAccountsEnabled = isAccountsEnabled;
            this.isUserAclEnabled = isUserAclEnabled;
            this.isAliasAclEnabled = isAliasAclEnabled;
            this.isRoleAclEnabled = isRoleAclEnabled;
            this.isOracleTextSearchEnabled = isOracleTextSearchEnabled;
            this.isWorkflowInQueueEnabled = isWorkflowInQueueEnabled;
            this.isBelveToEnabled = isBelveToEnabled;
            this.isCytaFenEnabled = isCytaFenEnabled;
            this.isQuavaZaEnabled = isQuavaZaEnabled;
            this.isTrashEnabled = isTrashEnabled;
            this.isOracleDocumentsFoldersEnabled = isOracleDocumentsFoldersEnabled;
            this.isCheckoutAndOpenInNativeEnabled = isCheckoutAndOpenInNativeEnabled;
            this.isPackagedSearchEnabled = isPackagedSearchEnabled;
            this.localData = localData;

            // SpecialAuthGroups is a comma-separated list
            String sags = localData.get("SpecialAuthGroups");
            // Trimmed, with blank text normalised to null, so a value of only spaces yields the
            // empty set below.
            sags = StringUtils.trimAndNormalizeEmptyToNull(sags);
            if (sags == null) {
                specialAuthGroups = UnmodifiableHashSet.emptySet();
            } else {
                HashSet<String> sagSet = new HashSet<String>();
                // Split on commas and trimmed. Example: " a, b ,a" gives {"a","b"}, while "a,,b"
                // also adds an empty-string entry for the empty segment.
                for (String s : sags.split(",")) {
                    sagSet.add(s.trim());
                }
                specialAuthGroups = UnmodifiableHashSet.wrap(sagSet);
            }
            
            // The whole dump, including every localData entry, is built only when FINE is
            // loggable. This avoids the string work on every refresh otherwise.
            if (s_Logger.isLoggable(Level.FINE)) {
                StringBuilder sb = new StringBuilder("\nEnvironment:\n");
                sb.append("  isFrameworkFoldersEnabled = " + isFrameworkFoldersEnabled + "\n");
                sb.append("  isAutoSuggestEnabled = " + isAutoSuggestEnabled + "\n");
                sb.append("  isDynamicConversionEnabled = " + isDynamicConversionEnabled + "\n");
                sb.append("    - isDCFilterCallbacksEnabled = " + isDCFilterCallbacksEnabled + "\n");
                sb.append("    - isViewerCacheEnabled = " + isViewerCacheEnabled + "\n");
                sb.append("  isImagingEnabled = " + isImagingEnabled + "\n");
                sb.append("  isZipRenditionManagementEnabled = " + isZipRenditionManagementEnabled + "\n");
                sb.append("  isFolderDescendantsQueryEnabled = " + isFolderDescendantsQueryEnabled + "\n");
                sb.append("  isAccountsEnabled = " + isAccountsEnabled + "\n");
                sb.append("  isUserAclEnabled = " + isUserAclEnabled + "\n");
                sb.append("  isAliasAclEnabled = " + isAliasAclEnabled + "\n");
                sb.append("  isRoleAclEnabled = " + isRoleAclEnabled + "\n");
                sb.append("  isOracleTextSearchEnabled = " + isOracleTextSearchEnabled + "\n");
                sb.append("  isWorkflowInQueueEnabled = " + isWorkflowInQueueEnabled + "\n");
                sb.append("  isTrashEnabled = " + isTrashEnabled + "\n");
                sb.append("  isBelveToEnabled = " + isBelveToEnabled + "\n");
                sb.append("  isCytaFenEnabled = " + isCytaFenEnabled + "\n");
                sb.append("  isQuavaZaEnabled = " + isQuavaZaEnabled + "\n");
                sb.append("  isOracleDocumentsFoldersEnabled = " + isOracleDocumentsFoldersEnabled + "\n");
                sb.append("  isCheckoutAndOpenInNativeEnabled = " + isCheckoutAndOpenInNativeEnabled + "\n");
                sb.append("  isPackagedSearchEnabled = " + isPackagedSearchEnabled + "\n");
                sb.append("  specialAuthGroups = " + specialAuthGroups + "\n"); 
                sb.append("  localData = " + localData);
                s_Logger.log(Level.FINE, sb.toString(), new Object[0]);
            }
        }
    }
}

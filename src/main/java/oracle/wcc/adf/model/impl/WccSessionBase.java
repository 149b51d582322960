/*
 * Keeps per-session state for a content server connection: the authenticated username,
 * localization preferences, user properties and a lazily created cache, all guarded by one lock
 * object. Subclasses supply the instance lookup, its validation and the IdcContext; this class
 * sends binders and service requests through that instance's IdcClient under the session's
 * context. User records come from UserManager once per instance and are kept in the session cache
 * under a key built from the concrete class name and the instance name. A static PING_SERVER check
 * tests a connection and logs out a context whose impersonatee differs from the server's user.
 */
package oracle.wcc.adf.model.impl;

import java.util.logging.Level;

import oracle.adf.share.ADFContext;
import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.IdcRequestConfig;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.protocol.ServiceResponse;
import oracle.wcc.adf.model.LocalizationPreferences;
import oracle.wcc.adf.model.User;
import oracle.wcc.adf.model.UserManager;
import oracle.wcc.adf.model.UserProperties;
import oracle.wcc.adf.model.WccInstance;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.WccSession;

public abstract class WccSessionBase implements WccSession {

    /**
     * 180 * 1000 gives 180000 milliseconds, three minutes.
     */
    public static final long CONN_HEALTH_CHECK_INTERVAL =
        180 * 1000; // connection health-check interval milliseconds

    private static final WccLogger s_Logger = WccLogger.getLogger();

    protected String m_AuthenticatedUsername;

    // Application specific settings
    protected LocalizationPreferences m_LocalizationPreferences;
    protected boolean m_IsLocalizationPreferencesLocked;
    protected UserProperties m_UserProperties;

    // Caching
    protected Cache m_SessionCache;

    /**
     * Single lock for every mutable field here; each accessor of the cache, preferences,
     * properties or username synchronizes on it, so subclasses touching these fields should do the
     * same.
     */
    protected final Object m_Synchronizer = new Object();

    @Override
    public abstract IdcContext getIdcContext(WccInstance wccInstance);

    @Override
    public String getUsernameAsAuthenticated() {
        synchronized (m_Synchronizer) {
            return m_AuthenticatedUsername;

        }
    }

    @Override
    public String getUsernameForWccInstance(WccInstance wccInstance) {
        User user = getUser(wccInstance);
        // Resolves the user through the cached path of getUser, so repeated calls for one instance
        // hit UserManager only once.
        return user == null ? null : user.getDName();
    }

    /**
     * Puts a value in the session cache, creating the cache on first use.
     *
     * @param key key to uniquely identify cached value
     * @param value the value to cache
     * @param timeToLiveInSeconds expiration period of the cached entry
     */
    public void putInSessionCache(String key, Object value, int timeToLiveInSeconds) {
        if (key == null) {
            throw new NullPointerException("key");
        }

        synchronized (m_Synchronizer) {
            // The cache is created on the first put; until then every lookup returns null, the
            // same result as a missing key.
            if (m_SessionCache == null) {
                m_SessionCache = new CacheImpl(120);
            }

            m_SessionCache.put(key, value, timeToLiveInSeconds);
        }
    }

    public Object getFromSessionCache(String key) {
        if (key == null) {
            throw new NullPointerException("key");
        }
        Object value = null;
        synchronized (m_Synchronizer) {
            if (m_SessionCache != null) {
                value = m_SessionCache.get(key);
            }
        }
        return value;
    }

    public Object getFromSessionCache(String key, int maxAge) {
        if (key == null) {
            throw new NullPointerException("key");
        }

        Object value = null;
        synchronized (m_Synchronizer) {
            if (m_SessionCache != null) {
                // The maxAge argument is handed unchanged to the cache's own age check.
                value = m_SessionCache.get(key, maxAge);
            }
        }
        return value;
    }

    @Override
    public LocalizationPreferences getLocalizationPreferences() {
        synchronized (m_Synchronizer) {
            // Filled with default preferences on first access and marked unlocked; later calls
            // return the same object.
            if (m_LocalizationPreferences == null) {
                m_LocalizationPreferences = LocalizationPreferencesImpl.DEFAULT;

                // Use the defaults
                m_LocalizationPreferences =
                    LocalizationPreferencesImpl.newInstance(null, null, null);

                m_IsLocalizationPreferencesLocked = false;
            }

            return m_LocalizationPreferences;
        }
    }

    public User getUser(WccInstance wccInstance) {
        return getUser(wccInstance, true);
    }

    @Override
    public UserProperties getUserProperties() {
        synchronized (m_Synchronizer) {
            if (m_UserProperties == null) {
                // Decided once per session on first call: an authenticated ADF security context
                // gets properties bound to this session, anyone else gets guest properties, and
                // this class never resets the choice.
                if (ADFContext.getCurrent().getSecurityContext().isAuthenticated()) {
                    m_UserProperties = new UserPropertiesImpl(this);
                }
                else {
                    m_UserProperties = new GuestUserPropertiesImpl();
                }
            }
            return m_UserProperties;
        }
    }

    /**
     * With cache false a freshly fetched user is returned but not stored; an entry already cached
     * is still returned. For session class a.B and instance "prod" the key is "a.B.User.prod". A
     * null from UserManager is stored too, but reads back as null, so the next call fetches again.
     */
    User getUser(WccInstance wccInstance, boolean cache) {
        wccInstance = fetchAndValidateWccInstance(wccInstance);
        if (wccInstance == null) {
            return null;
        }

        String wccInstanceName = wccInstance.getName();
        String cacheKey = getClass().getName() + ".User." + wccInstanceName;
        User user = (User)getFromSessionCache(cacheKey);
        if (user == null) {
            user = UserManager.getInstance().getCurrentUser(wccInstance);
            if (cache) {
                // Integer.MAX_VALUE seconds keeps the entry for the life of the session cache.
                putInSessionCache(cacheKey, user, Integer.MAX_VALUE);
            }
        }

        return user;
    }

    protected abstract WccInstance fetchAndValidateWccInstance(WccInstance wccInstance);

    protected abstract WccInstanceImpl getWccInstance();

    /**
     * Returns true only if the ping completes and the impersonation check passes; any Throwable,
     * including a ClassCastException when the instance is not a WccInstanceImpl, is logged at
     * FINER and yields false.
     */
    public static boolean deepConnectionTest(WccInstance wccInstance, IdcContext idcContext) {
        s_Logger.log(Level.FINEST, "Entering", new Object[]{});
        boolean result = false;

        ServiceResponse response = null;
        try {
            String wccInstanceName = wccInstance.getName();

            s_Logger.log(Level.FINER, "Pinging server: ", new Object[]{ wccInstanceName });
            IdcClient idcClient = ((WccInstanceImpl)wccInstance).getIdcClient();
            DataBinder binder = idcClient.createBinder();
            binder.putLocal("IdcService", "PING_SERVER");
            // The literal "anonymous" user gets IsAllowAnonymous so the ping is not refused for
            // lack of login.
            if (idcContext.getUser().equals("anonymous")) {
                // Allow the ping for an anonymous user
                binder.putLocal("IsAllowAnonymous", "1");
            }

            response = idcClient.sendRequest(idcContext, binder);

            // Check that the impersonatee matches the session user
            binder = response.getResponseAsBinder();
            String impersonatee = idcContext.retrieveImpersonatee();
            // With impersonatee "jsmith", a response dUser of "jsmith" gives true and "admin"
            // gives false; no impersonatee always gives true.
            result =
                impersonatee == null || (impersonatee.equals(binder.getLocal("dUser"))) ? true :
                false;
            if (!result) {
                s_Logger.log(Level.FINER,
                        "Impersonatee doesn't match with session user. Logout the session...",
                        new Object[] { });

                // A mismatching context is logged out so it is not reused under the wrong
                // identity.
                idcClient.logout(idcContext);
            }

        } catch (Throwable t) {
            s_Logger.log(Level.FINER, "Exception pinging server: ", new Object[]{t.getMessage()});
        } finally {
            // The response is closed on every path, including failures after it was received.
            if (response != null) {
                response.close();
            }
        }

        s_Logger.log(Level.FINEST, "Exiting: ", new Object[]{result});
        return result;
    }

    public IdcClient getIdcClient() {
        // The instance is fetched anew from the subclass on each call, never held in a field.
        WccInstanceImpl wccInstance = getWccInstance();
        return wccInstance.getIdcClient();
    }

    public IdcContext getIdcContext() {
        WccInstanceImpl wccInstance = getWccInstance();
        return getIdcContext(wccInstance);
    }

    public DataBinder createBinder() {
        // delegate to idc client
        IdcClient idcClient = getIdcClient();
        return idcClient.createBinder();
    }

    public ServiceResponse sendRequest(DataBinder binder) throws IdcClientException {
        IdcClient idcClient = getIdcClient();
        // Requests always carry the context the subclass builds for this session's own instance.
        IdcContext idcContext = getIdcContext();
        return idcClient.sendRequest(idcContext, binder);
    }

    public ServiceResponse sendRequest(DataBinder binder, IdcRequestConfig requestConfig) throws IdcClientException {
        IdcClient idcClient = getIdcClient();
        IdcContext idcContext = getIdcContext();
        return idcClient.sendRequest(idcContext, binder, requestConfig);
    }
}

/*
 * Keeps the session pools of a user, one a web-service address. The imaging service users have
 * managers of their own (SESSION_POOL_MANAGERS, by user and address); every other user's pools
 * are kept by the manager of the session's user (getCurrent).
 */
package oracle.imaging.repository.ucm;

import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;

import oracle.imaging.Connection;
import oracle.imaging.session.SessionContext;
import oracle.stellent.ridc.IdcClientException;

public class RidcSessionPoolManager {

    /** The framework context of the UI request the thread serves, set by the UI's login filter. */
    public static final ThreadLocal<oracle.adf.share.ADFContext> LOCAL_ADF_CONTEXT = new ThreadLocal<oracle.adf.share.ADFContext>();
    public static final Map<String, RidcSessionPoolManager> SESSION_POOL_MANAGERS = new HashMap<String, RidcSessionPoolManager>();
    private static final Map<String, RidcSessionPoolManager> USER_MANAGERS = new HashMap<String, RidcSessionPoolManager>();

    private final String user;
    private final Map<String, RidcSessionPool> pools = new HashMap<String, RidcSessionPool>();

    public RidcSessionPoolManager(String user) {
        this.user = user;
    }

    /** The manager of the session's user. */
    public static RidcSessionPoolManager getCurrent() {
        String user = SessionContext.getUser().getName();
        synchronized (USER_MANAGERS) {
            RidcSessionPoolManager manager = USER_MANAGERS.get(user);
            if (manager == null) {
                manager = new RidcSessionPoolManager(user);
                USER_MANAGERS.put(user, manager);
            }
            return manager;
        }
    }

    public synchronized RidcSessionPool getSessionPool(Connection.Details details, String requestUser, String connectString)
        throws NamingException, IdcClientException {
        RidcSessionPool pool = pools.get(connectString);
        if (pool == null) {
            pool = new RidcSessionPool(requestUser != null ? requestUser : user, connectString);
            pools.put(connectString, pool);
        }
        return pool;
    }
}

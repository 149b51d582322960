/*
 * The sessions of one user at one web-service address: a released session is handed out again
 * before a new one is made.
 */
package oracle.imaging.repository.ucm;

import java.util.ArrayDeque;
import java.util.Deque;

import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcContext;

public class RidcSessionPool {

    private final String user;
    private final String connectString;
    private final Deque<RidcSession> idle = new ArrayDeque<RidcSession>();

    public RidcSessionPool(String user, String connectString) {
        this.user = user;
        this.connectString = connectString;
    }

    public synchronized RidcSession getSession() throws IdcClientException {
        RidcSession session = idle.poll();
        return (session != null) ? session
            : new RidcSession(new IdcClientManager().createClient(connectString), new IdcContext(user));
    }

    public synchronized void release(RidcSession session) {
        idle.push(session);
    }
}

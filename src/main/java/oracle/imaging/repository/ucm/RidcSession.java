/*
 * A login of one user to a content server's web-service address: the client and the user's
 * context its requests go with.
 */
package oracle.imaging.repository.ucm;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcContext;

public class RidcSession {

    private final IdcClient idcClient;
    private final IdcContext idcContext;

    public RidcSession(IdcClient idcClient, IdcContext idcContext) {
        this.idcClient = idcClient;
        this.idcContext = idcContext;
    }

    public IdcClient getIdcClient() {
        return idcClient;
    }

    public IdcContext getIdcContext() {
        return idcContext;
    }
}

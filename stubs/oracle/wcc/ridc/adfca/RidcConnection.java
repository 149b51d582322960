/*
 * Stand-in of the remote client library's application connection: a named connection to a content
 * server, its address from the system property adf.connection.NAME.url (idc://HOST:PORT or
 * http://HOST:PORT/idcplg) and its administrative user from adf.connection.NAME.user (default
 * sysadmin). A request of the application's user runs as that user (the server trusts the
 * connection).
 */
package oracle.wcc.ridc.adfca;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcContext;
import oracle.wcc.ridc.adfca.framework.RidcConnectionImpl;

public interface RidcConnection
{
  /** The connection of the name; fails when no address is set for it. */
  static RidcConnection getConnection(String name)
  {
    return RidcConnectionImpl.getConnection(name);
  }

  String getConnectionName();

  IdcClient getIdcClient();

  /** The context of the connection's administrative user. */
  IdcContext getCredential();

  /** The context of the application framework's current user; the anonymous one when allowed and none is authenticated. */
  IdcContext getCredentialForADFSecurityContextUser(boolean allowAnonymous);
}

/* A content server instance the model talks to. */
package oracle.wcc.adf.model;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcContext;
import oracle.wcc.adf.model.impl.WccInstanceConfigurationImpl;

public interface WccInstance
{
  String getName();

  WccInstanceConfigurationImpl getWccInstanceConfiguration();

  IdcClient getIdcClient();

  /** The context of the connection's administrative user. */
  IdcContext getAdminUserIdcContext();

  /** The context of the current user. */
  IdcContext getIdcContext();
}

/*
 * Server filter that runs on two hook parameters. For provider definitions being validated, it
 * fills in keystore and truststore paths and copies the port setting. After services load, it
 * deletes the SSL key stores.
 */
package idc.provider;

import idc.common.IdcSSLUtils;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.shared.FilterImplementor;

public class ProviderServiceFilter
  implements FilterImplementor
{
  public int doFilter(Workspace ws,
      DataBinder binder,
      ExecutionContext cxt)
      throws DataException, ServiceException
  {
    Object param = cxt.getCachedObject("filterParameter");
    // The hook is chosen by the filterParameter cached on the context; any other value passes
    // straight through.
    if ( (param != null) && (param instanceof String) )
    {
      if (param.equals("validateProvider"))
      {
        return validateProvider(ws, binder, cxt);
      }
      else if (param.equals("extraAfterServicesLoadInit"))
      {
        // Runs on the extraAfterServicesLoadInit hook and still returns CONTINUE.
        IdcSSLUtils.deleteKeyStores();
      }
    }
    return CONTINUE;
  }

  public int validateProvider(Workspace ws,
      DataBinder binder,
      ExecutionContext cxt)
  {
    String type = binder.getLocal("ProviderType");
    if (type == null)
    {
      return CONTINUE;    
    }
    if (type.equals("ssloutgoing") || type.equals("sslincoming"))
    {
      String name = binder.getLocal("ProviderName");
      String useDefault = binder.getLocal("UseDefaultKeystoreFile");
      // When the default keystore flag is true, the path is the data directory followed directly
      // by 'providers/', the provider name and '/keystore.jks'; for example, name p1 gives
      // providers/p1/keystore.jks there. Otherwise the flag is normalized to '0'.
      if (StringUtils.convertToBool(useDefault, false))
      {
        String path = DirectoryLocator.getSystemBaseDirectory("data") 
             + "providers/" + name + "/keystore.jks";
        binder.putLocal("KeystoreFile", path);
      }
      else
      {
        binder.putLocal("UseDefaultKeystoreFile", "0");
      }
      // The truststore follows the same rule, ending in truststore.jks.
      useDefault = binder.getLocal("UseDefaultTruststoreFile");
      if (StringUtils.convertToBool(useDefault, false))
      {
        String path = DirectoryLocator.getSystemBaseDirectory("data") 
            + "providers/" + name + "/truststore.jks";
        binder.putLocal("TruststoreFile", path);
      }
      else
      {
        binder.putLocal("UseDefaultTruststoreFile", "0");
      }
    }
    if (type.equals("ssloutgoing") || type.equals("keepaliveoutgoing"))
    {
      // ZendatraServerPort is copied into ServerPort, the key the keepalive outgoing connection
      // reads its port from. When it is absent, ServerPort is left unchanged.
      String port = binder.getLocal("ZendatraServerPort");
      if (port != null)
      {
        binder.putLocal("ServerPort", port);
      }
    }
    // Always continues the filter chain; the filter only edits binder values.
    return CONTINUE;
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 121102 $";
  }

}

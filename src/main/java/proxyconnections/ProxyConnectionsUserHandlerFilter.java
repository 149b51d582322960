/*
 * Runs as a filter that exports the cached proxy connection data to other consumers: it copies
 * password-free connection records and their credentials maps into the given binder, and builds a
 * separate binder written to ProxyAuthorization.hda in the user publish cache. It depends on the
 * binder that ProxyConnectionsUtils stores as the shared object ProxyAuth/CredentialsMapData, and
 * does nothing when that is absent. For each outgoing provider in ProxiedServers it either sets
 * HTTP providers to go through this server's host and port, or passes on another provider's
 * IdcProxyAuth value when UseConnectionPassword is set. Per-provider redirect flags are also
 * recorded.
 */
package proxyconnections;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.conversion.CryptoPasswordUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.proxy.OutgoingProviderMonitor;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.util.Vector;

public class ProxyConnectionsUserHandlerFilter implements FilterImplementor
{
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext ctx)
          throws DataException, ServiceException
  {
    // The return value is always 0, whatever data is present.
    addExportedWebFilterConfiguration(binder);
    return 0;
  }

  /**
   * Adds the proxied connection data (without password fields) and the
   * referenced credentials maps to the binder, and writes the proxy
   * authorization data for outgoing providers to the user publish cache.
   */
  public void addExportedWebFilterConfiguration(DataBinder infoData)
          throws DataException, ServiceException
  {
    DataResultSet outgoingProviders = (DataResultSet)
                                      infoData.getResultSet("ProxiedServers");
    // Filled by ProxyConnectionsUtils.prepareAndCacheConnectionsData; without it neither binder is
    // changed and no file is written.
    Object obj = SharedObjects.getObject("ProxyAuth", "CredentialsMapData");
    if (obj != null && obj instanceof DataBinder)
    {
      DataBinder proxyAuthData = (DataBinder) obj;
      DataResultSet proxiedConnections = (DataResultSet) proxyAuthData.getResultSet(
                                                 "ProxiedConnections");
      // Strip password information before adding to binder
      DataResultSet securityInfoClone = null;
      if (proxiedConnections != null)
      {
        // Only this clone, without password columns, goes into infoData.
        securityInfoClone = DataResultSetUtils.cloneAndRemoveFields(
                                                   proxiedConnections, new String[] { "pcPassword", "pcPasswordEncoding" });
      }
      if (securityInfoClone != null)
      {
        infoData.addResultSet("ProxiedConnections", securityInfoClone);
        // Add associated maps too.
        String[][] maps = ResultSetUtils.createStringTable(securityInfoClone,
                          new String[] { "pcCredentialsMapPrefix" });
        for (int i = 0; i < maps.length; ++i)
        {
          // Each connection's prefix names a map, such as "partner" giving
          // "partnerCredentialsMap"; prefixes with no stored map are skipped.
          String key = maps[i][0] + "CredentialsMap";
          ResultSet cMap = proxyAuthData.getResultSet(key);
          if (cMap != null)
          {
            infoData.addResultSet(key, cMap);
          }
        }
      }

      // Add password environment variable and any associated credentials map
      DataBinder proxyInfo = new DataBinder();
      // Unlike infoData, this binder receives the table with its pcPassword and pcPasswordEncoding
      // columns.
      if( proxiedConnections != null )
      {
        proxyInfo.addResultSet("ProxiedConnections", proxiedConnections);
      }
      String externalMap = SharedObjects.getEnvironmentValue("ExternalCredentialsMap");
      if (externalMap != null)
      {
        infoData.putLocal("ExternalCredentialsMap", externalMap);
        String key = externalMap + "CredentialsMap";
        ResultSet cMap = proxyAuthData.getResultSet(key);
        if (cMap != null)
        {
          infoData.addResultSet(key, cMap);
        }
      }
      String proxyPassword = SharedObjects.getEnvironmentValue("ProxyPassword");
      // The setting only needs to be non-empty; the stored password comes from
      // CryptoPasswordUtils.determinePassword, not from this raw value.
      if( proxyPassword != null && proxyPassword.length() > 0 )
      {
        proxyPassword = CryptoPasswordUtils.determinePassword( "ProxyPassword", null, true );
        // The value is itself serialized binder text holding one local password entry, stored
        // under "<IDC_Name>:IdcProxyAuth".
        String globalAuthData = "@Properties LocalData\npassword=" + proxyPassword + "\n";
        globalAuthData += "@end";
        String instanceName = SharedObjects.getEnvironmentValue("IDC_Name");
        String key = instanceName + ":IdcProxyAuth";
        proxyInfo.putLocal(key, globalAuthData);
      }

      // Early exit if there are no outgoing providers.
      if( outgoingProviders == null )
      {
        // Returning here also skips writing ProxyAuthorization.hda, so the password entry built
        // above is not saved in this case.
        return;
      }

      // HTTP outgoing providers are marked as connecting through this
      // server and pointed at this server's host name and port.
      FieldInfo fi = new FieldInfo();
      boolean hasMasterConnectionField =
        outgoingProviders.getFieldInfo("psConnectionThroughMaster", fi);
      // Gives the empty field info a name so appendFields can add the column when the first HTTP
      // provider is seen.
      if( !hasMasterConnectionField )
      {
        // Name the field so it can be appended when first needed.
        fi.m_name =  "psConnectionThroughMaster";
      }
      for( outgoingProviders.first(); outgoingProviders.isRowPresent();
           outgoingProviders.next() )
      {
        String key = ResultSetUtils.getValue(outgoingProviders, "psIDC_Name");
        // Providers not known to OutgoingProviderMonitor, or without provider data, are left
        // unchanged and get no entries.
        Provider prov = OutgoingProviderMonitor.getOutgoingProvider(key);
        DataBinder info = null;
        if( prov != null )
        {
          info = prov.getProviderData();
        }
        if( info != null )
        {
          String providerType = info.getLocal( "ProviderType" );
          boolean isHttpConnection =
            (providerType != null && providerType.equalsIgnoreCase("httpoutgoing") );
          if( isHttpConnection )
          {
            // Re-reading the field info after appending gives the column index needed by
            // setCurrentValue.
            if( !hasMasterConnectionField )
            {
              Vector v = new Vector();
              v.addElement(fi);
              outgoingProviders.appendFields(v);
              hasMasterConnectionField =
                outgoingProviders.getFieldInfo("psConnectionThroughMaster", fi);
            }

            // Make outgoing provider through this connection
            outgoingProviders.getFieldInfo("psConnectionThroughMaster", fi);
            outgoingProviders.setCurrentValue(fi.m_index, "1");

            // Use the configured server host name and port.
            String hostname = SharedObjects.getEnvironmentValue(
                "ZendatraServerHostName");
            if( hostname == null )
            {
              hostname = "localhost";
            }
            String serverPort = SharedObjects.getEnvironmentValue(
                "ZendatraServerPort");
            if( serverPort == null )
            {
              serverPort = "4444";
            }
            outgoingProviders.getFieldInfo("psZendatraServerHostName", fi);
            outgoingProviders.setCurrentValue(fi.m_index, hostname);
            outgoingProviders.getFieldInfo("psZendatraServerPort", fi);
            outgoingProviders.setCurrentValue(fi.m_index, serverPort);
          }
          else
          {
            // Pass on the provider's proxy authentication data if enabled
            String auth = info.getLocal( "IdcProxyAuth" );
            String useAuthStr = info.getLocal( "UseConnectionPassword" );
            boolean useAuth = StringUtils.convertToBool(useAuthStr, false);
            if( useAuth && auth != null )
            {
              String instanceAuthKey = key + ":IdcProxyAuth";
              proxyInfo.putLocal(instanceAuthKey, auth);
            }
          }
          // Mark URL redirection if configured; on by default for HTTP connections.
          String instanceRedirectUrlsKey = key + ":IdcRedirectUrls";
          // Defaults to true for HTTP providers and false otherwise; the environment value
          // "<psIDC_Name>:IdcRedirectUrls" overrides either default.
          boolean redirectUrls = SharedObjects.getEnvValueAsBoolean(
              instanceRedirectUrlsKey, isHttpConnection);
          if( redirectUrls )
          {
            proxyInfo.putLocal(instanceRedirectUrlsKey, "1");
          }
        }
      }

      String userCacheDir = DirectoryLocator.getUserPublishCacheDir();
      // Written once after all providers are handled, so it holds the entries gathered for every
      // provider.
      ResourceUtils.serializeDataBinder(userCacheDir, "ProxyAuthorization.hda",
                                        proxyInfo, true, false);
    }
  }


  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$" + "Rev: 77126 $";
  }
}

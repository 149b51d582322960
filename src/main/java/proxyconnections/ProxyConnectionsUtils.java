/*
 * Converts the loaded connection security binder into a form for quick lookup and publishes it as
 * the shared object ProxyAuth/CredentialsMapData, which the user handler filter reads. Result sets
 * named "...CredentialsMap" are loaded into UserCredentialsMap objects, and the rest are passed
 * through, with ProxiedConnections also published as a shared table. A null input still publishes
 * an empty binder.
 */
package proxyconnections;

import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.shared.SharedObjects;

import java.util.Enumeration;

public class ProxyConnectionsUtils
{
  /**
   * Receives data from the ProxyConnections component's configuration file
   * and prepares it in a single DataBinder for quick access.
   */
  public static void prepareAndCacheConnectionsData(DataBinder curData)
  {
    DataBinder binder = new DataBinder();

    if( curData != null )
    {
      // Share the local data.
      binder.setLocalData(curData.getLocalData());

      Enumeration en = curData.getResultSetList();
      while (en.hasMoreElements())
      {
        String key = (String) en.nextElement();
        DataResultSet drset = (DataResultSet) curData.getResultSet(key);
        if (key.endsWith("CredentialsMap"))
        {
          try
          {
            // A map that fails to load is logged and left out, while the other maps and tables are
            // still published.
            UserCredentialsMap map = new UserCredentialsMap();
            map.load(drset);
            binder.addResultSet(key, map);
          }
          catch( DataException e )
          {
            SystemUtils.trace("system",
                              "Failed to load credentials map " + key);
            SystemUtils.dumpException("system", e);
          }
        }
        else
        {
          // Publish the proxied connections as a shared table.
          if( key.equals("ProxiedConnections") )
          {
            // Published before the loop ends and again below from the new binder, which holds the
            // same result set.
            SharedObjects.putTable(key, drset );
          }

          // Add the rest.
          binder.addResultSet(key, drset);
        }
      }
      // Add ProxiedConnections as a Table in shared objects.
      DataResultSet drset = (DataResultSet) binder.getResultSet("ProxiedConnections");
      if( drset != null )
      {
        SharedObjects.putTable("ProxiedConnections", drset);
      }
    }

    // Always replaces the published binder, so callers get either the new data or an empty binder,
    // never older data.
    SharedObjects.putObject("ProxyAuth", "CredentialsMapData", binder);
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$" + "Rev" + "$";
  }
}

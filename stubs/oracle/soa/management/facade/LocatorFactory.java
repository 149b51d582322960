/*
 * Stand-in of the process server's management facade: the process server is not rebuilt here. A
 * locator's provider URL (java.naming.provider.url) names a folder standing in for the server's
 * deployments: DOMAIN/NAME!REVISION/SERVICE.wsdl (or SERVICE.url, holding the URL of a WSDL the server
 * publishes over HTTP) is a deployed composite and its services (the
 * highest revision of a name is its default), and instances/ID.properties the instances that the
 * messages sent to its services started; they run (state 1) until the server would end them.
 */
package oracle.soa.management.facade;

import java.io.File;
import java.net.URI;
import java.util.Hashtable;
import javax.naming.Context;

public class LocatorFactory
{
  public static Locator createLocator(Hashtable props) throws Exception
  {
    String url = (String) props.get(Context.PROVIDER_URL);
    File dir = (url != null && url.startsWith("file:")) ? new File(new URI(url)) : null;
    if (dir == null || !dir.isDirectory())
    {
      throw new java.net.ConnectException("no process server at " + url);
    }
    return new FolderLocator(dir);
  }
}

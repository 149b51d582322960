/* Stand-in of the remote client library of the content server: opens the HTTP connections of a client. */
package oracle.stellent.ridc.protocol.http.httpurlconnection.impl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public interface HttpURLConnectionFactory
{
  void setProxy(Proxy proxy);

  HttpURLConnection openConnection(URL url) throws IOException;
}

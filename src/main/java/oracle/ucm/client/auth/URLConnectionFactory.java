/*
 * Hands the HTTP layer connections from URL.openConnection with no explicit proxy. setProxy is a
 * no-op, so proxy choice falls to the JVM's default ProxySelector.
 */
package oracle.ucm.client.auth;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import oracle.stellent.ridc.protocol.http.httpurlconnection.impl.HttpURLConnectionFactory;

/**
 * A HttpURLConnectionFactory that opens plain URL connections.
 *
 */
public class URLConnectionFactory implements HttpURLConnectionFactory {

    
    @Override
    public void setProxy(Proxy proxy) {
        // the given proxy is ignored; proxy selection is left to the URL connection
    }

    @Override
    public HttpURLConnection openConnection(URL url) throws IOException {
        // The cast assumes an http or https URL; other schemes return a connection of another type
        // and the cast throws ClassCastException.
        return (HttpURLConnection) url.openConnection();
    }

    public static Object idcVersionInfo(Object m_idcVersionInfo) {
                                                               return "releaseInfo=dev,"
                                                               + "releaseRevision=$Rev: 114302 $";
                                   }

}

/*
 * Catches every lookup of the JAX-WS provider service file and answers it from the bytes returned
 * by getProviderImplContent, while all other names fall through to normal loading.
 * getResourceAsStream, getResource and getResources each compare the name exactly and build a new
 * in-memory stream or URL, so a subclass only has to supply the file content. Only resource lookup
 * is overridden; class loading is inherited unchanged.
 */
package oracle.ucm.idcws.client.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Enumeration;
import java.util.Vector;

/*
 * Class loader that replaces the META-INF/services/javax.xml.ws.spi.Provider
 * resource with the content supplied by the subclass, so that a specific
 * JAX-WS provider is chosen; all other resources come from the parent.
 */
public abstract class WsProviderAbstractClassLoader extends ClassLoader {
    private final String WS_PROVIDER = "META-INF/services/javax.xml.ws.spi.Provider";

    /**
     * Kept as a field because getResourceAsStream calls it directly instead of going through
     * super.
     */
    private final ClassLoader parent;

    public WsProviderAbstractClassLoader(ClassLoader parent) {
        super(parent);
        this.parent = parent;
    }

    /**
     * @return content of the Provider service file served by this class loader
     */
    public abstract byte[] getProviderImplContent();

    /**
     * Override the provider file of the parent Class Loader.
     */
    @Override
    public InputStream getResourceAsStream(String name) {
        // The comparison is exact and case-sensitive, so a leading slash or a different case
        // misses the override. Each call creates a new stream, so every reader starts at the
        // beginning of the content.
        if (name.equals(WS_PROVIDER)) {
            return new ByteArrayInputStream(getProviderImplContent());
        }
        return parent.getResourceAsStream(name);
    }

    /**
     * Serves the provider file through a URL whose connection reads the
     * in-memory content.
     *
     * @return a URL to read the Provider file contents in a proxy fashion
     */
    @Override
    public URL getResource(String name) {
        if (name.equals(WS_PROVIDER)) {
            return createProviderUrlProxy(getProviderImplContent());
        }
        // Other names use the inherited lookup, which asks the parent before this loader.
        return super.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        // Returns exactly one URL for the provider file and hides any provider files the parent
        // could see, so a caller that enumerates this name sees only the subclass content.
        if (name.equals(WS_PROVIDER)) {
            Vector<URL> v = new Vector<URL>(1);
            v.add(createProviderUrlProxy(getProviderImplContent()));
            return v.elements();
        }
        return super.getResources(name);
    }

    private URL createProviderUrlProxy(final byte[] sourceContent) {
        URL u = null;
        try {
            // The handler never opens a network connection or a file: connect does nothing, and
            // each getInputStream call wraps the captured bytes in a new stream.
            u = new URL("", "", -1, "", new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) {
                    return new URLConnection(u) {
                        @Override
                        public void connect() {
                        }

                        @Override
                        public InputStream getInputStream() throws IOException {
                            return new ByteArrayInputStream(sourceContent);
                        }
                    };
                }
            });
        } catch (MalformedURLException e) {
            // Wrapped in an unchecked exception so that getResource and getResources keep their
            // inherited signatures.
            throw new RuntimeException(e);
        }
        return u;
    }

    
    /**
     * Returns version information with respect to the current
     * source code branch and its last revision number.
     * 
     * @param info not used
     */
    public static Object idcVersionInfo(Object info) {
        return "releaseInfo=dev,releaseRevision=$Rev: 130890 $";
    }    

}

/*
 * Supplies provider-file content naming com.sun.xml.ws.spi.ProviderImpl, which
 * WsProviderAbstractClassLoader then serves as the JAX-WS provider service file; all resource
 * handling lives in the base class.
 */
package oracle.ucm.idcws.client.utils;

import java.nio.charset.Charset;

/**
 * Define the com.sun.xml.ws.spi.ProviderImpl container. see
 * {@link oracle.ucm.idcws.client.utils.WebLogicProviderClassLoader}
 */
public class SunProviderClassLoader extends WsProviderAbstractClassLoader {

    /**
     * Encoded as UTF-8 with a trailing CRLF; getProviderImplContent returns this same array on
     * every call.
     */
    final byte[] SUN_PROVIDER_IMPL = "com.sun.xml.ws.spi.ProviderImpl\r\n".getBytes(Charset
        .forName("UTF-8"));

    public SunProviderClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    public byte[] getProviderImplContent() {
        return SUN_PROVIDER_IMPL;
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

/*
 * Supplies provider-file content naming weblogic.wsee.jaxws.spi.WLSProvider for
 * WsProviderAbstractClassLoader to serve; it differs from SunProviderClassLoader only in the class
 * name it returns.
 */
package oracle.ucm.idcws.client.utils;

import java.nio.charset.Charset;

/**
 * Define the weblogic.wsee.jaxws.spi.WLSProvider container. The
 * META-INF/services/javax.xml.ws.spi.Provider file is served by this class
 * loader and names the WebLogic provider.
 */
public class WebLogicProviderClassLoader extends WsProviderAbstractClassLoader {
    /**
     * A single UTF-8 line ending in CRLF, built once for each loader instance and returned as the
     * same array every time.
     */
    final byte[] WL_PROVIDER_IMPL = "weblogic.wsee.jaxws.spi.WLSProvider\r\n".getBytes(Charset
        .forName("UTF-8"));

    public WebLogicProviderClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    public byte[] getProviderImplContent() {
        return WL_PROVIDER_IMPL;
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

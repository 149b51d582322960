/*
 * Supplies provider-file content naming oracle.j2ee.ws.common.jaxws.ProviderImpl, so a JAX-WS
 * Service created under this loader uses the JRF stack's provider.
 */
package oracle.ucm.idcws.client.utils;

import java.nio.charset.Charset;

public class JrfProviderClassLoader extends WsProviderAbstractClassLoader {
    final byte[] JRF_PROVIDER_IMPL = "oracle.j2ee.ws.common.jaxws.ProviderImpl\r\n".getBytes(Charset
        .forName("UTF-8"));

    public JrfProviderClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    public byte[] getProviderImplContent() {
        return JRF_PROVIDER_IMPL;
    }
}

/* Stand-in of the application server's JAX-WS provider (JRF stack): hands on to the served JAX-WS runtime. */
package oracle.j2ee.ws.common.jaxws;

public class ProviderImpl extends com.sun.xml.ws.spi.ProviderImpl
{
}

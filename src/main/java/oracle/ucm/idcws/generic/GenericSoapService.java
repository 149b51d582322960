/*
 * Client-side JAX-WS Service for the urn:GenericSoap namespace that returns GenericSoapPortType
 * proxies, built the same way as GenericSoap12Service but with different names.
 */
package oracle.ucm.idcws.generic;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceFeature;

public class GenericSoapService extends Service {
    /**
     * Service name used by the constructors that take no service name.
     */
    public static final QName m_serviceQName = new QName("urn:GenericSoap", "GenericSoapService");

    /**
     * Port name used by the getter that takes only features.
     */
    public static final QName m_portQName = new QName("urn:GenericSoap", "GenericSoapPort");

    public GenericSoapService() {
        // No WSDL location is passed to the base Service here.
        super(null, m_serviceQName);
    }

    /**
     * 
     * @param wsdlLocation
     */
    public GenericSoapService(URL wsdlLocation) {
        super(wsdlLocation, m_serviceQName);
    }

    /**
     * 
     * @param wsdlLocation
     * @param serviceName
     */
    public GenericSoapService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * 
     * @return returns GenericSoapPortType
     */
    @WebEndpoint(name = "GenericSoapPort")
    public GenericSoapPortType getGenericSoapPort(WebServiceFeature... features) {
        // Delegates to Service.getPort with the fixed port name and types the proxy as
        // GenericSoapPortType.
        return super.getPort(m_portQName, GenericSoapPortType.class, features);
    }

    /**
     * 
     * @param portName
     * @return returns GenericSoapPortType
     */
    @WebEndpoint(name = "GenericSoapPort")
    public GenericSoapPortType getGenericSoapPort(QName portName, WebServiceFeature... features) {
        return super.getPort(portName, GenericSoapPortType.class, features);
    }

    /**
     * Returns version information with respect to the current
     * source code branch and its last revision number.
     * 
     * @param info not used
     */
    public static Object idcVersionInfo(Object info) {
        // Returns the same constant whatever the argument; its value differs from the
        // IDC_VERSION_INFO constants in the port interfaces.
        return "releaseInfo=dev,releaseRevision=$Rev: 114302 $";
    }    

}

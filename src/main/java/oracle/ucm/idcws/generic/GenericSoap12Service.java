/*
 * Client-side JAX-WS Service for the urn:GenericSoap12 namespace that hands out
 * GenericSoap12PortType proxies. The constructors fix the WSDL location and service name that the
 * base Service uses, and the getters then ask the base class for a port by QName.
 */
package oracle.ucm.idcws.generic;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceFeature;

public class GenericSoap12Service extends Service {
    /**
     * Default service and port names, used when the caller supplies none of its own.
     */
    public static final QName m_serviceQName = new QName("urn:GenericSoap12",
        "GenericSoap12Service");

    public static final QName m_portQName = new QName("urn:GenericSoap12", "GenericSoap12Port");

    public GenericSoap12Service() {
        // Passes a null WSDL location, so this constructor gives the base Service no WSDL
        // document.
        super(null, m_serviceQName);
    }

    /**
     * 
     * @param wsdlLocation
     */
    public GenericSoap12Service(URL wsdlLocation) {
        super(wsdlLocation, m_serviceQName);
    }

    /**
     * 
     * @param wsdlLocation
     * @param serviceName
     */
    public GenericSoap12Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * 
     * @return returns GenericSoap12PortType
     */
    @WebEndpoint(name = "GenericSoap12Port")
    public GenericSoap12PortType getGenericSoap12Port(WebServiceFeature... features) {
        // Uses the fixed default port name and passes the features to getPort unchanged.
        return super.getPort(m_portQName, GenericSoap12PortType.class, features);
    }

    /**
     * 
     * @param portName
     * @return returns GenericSoap12PortType
     */
    @WebEndpoint(name = "GenericSoap12Port")
    public GenericSoap12PortType getGenericSoap12Port(QName portName, WebServiceFeature... features) {
        // Lets the caller choose the port QName, while the proxy type stays GenericSoap12PortType.
        return super.getPort(portName, GenericSoap12PortType.class, features);
    }

    /**
     * Returns version information with respect to the current
     * source code branch and its last revision number.
     * 
     * @param info not used
     */
    public static Object idcVersionInfo(Object info) {
        return "releaseInfo=dev,releaseRevision=$Rev: 135292 $";
    }    

}

/*
 * Declares the endpoint interface for the urn:GenericSoap12 namespace, with one operation that
 * takes a Generic request and returns a Generic response.
 */
package oracle.ucm.idcws.generic;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import oracle.ucm.idcws.generic.obj.Generic;

/**
 * With bare parameter style, the single Generic argument is the whole GenericRequest body element
 * and the result is the GenericResponse element, both in the UCM namespace.
 */
@WebService(name = "GenericSoap12PortType", targetNamespace = "urn:GenericSoap12")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface GenericSoap12PortType extends GenericSoapPort {
    /**
     * Hides the constant of the same name inherited from GenericSoapPort.
     */
    public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 135292 $";

    /**
     * 
     * @param genericRequest
     * @return returns oracle.ucm.idcws.generic.obj.Generic
     */
    @WebMethod(action = "urn:GenericSoap12/GenericSoapOperation", operationName = "GenericSoapOperation")
    @WebResult(name = "GenericResponse", targetNamespace = "http://www.oracle.com/UCM", partName = "GenericResponse")
    public Generic genericSoapOperation(
        @WebParam(name = "GenericRequest", targetNamespace = "http://www.oracle.com/UCM", partName = "GenericRequest") Generic genericRequest);

}

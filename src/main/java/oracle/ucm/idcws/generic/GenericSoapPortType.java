/*
 * Declares the endpoint interface for the urn:GenericSoap namespace, with one operation that takes
 * and returns a Generic message.
 */
package oracle.ucm.idcws.generic;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import oracle.ucm.idcws.generic.obj.Generic;

/**
 * With bare style, the single argument is the GenericRequest body element and the result is the
 * GenericResponse element, both in the UCM namespace; the action differs from the Soap12 interface
 * only in its urn.
 */
@WebService(name = "GenericSoapPortType", targetNamespace = "urn:GenericSoap")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface GenericSoapPortType extends GenericSoapPort {
    public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 135292 $";

    /**
     * 
     * @param genericRequest
     * @return <br/>
     *         returns oracle.ucm.idcws.generic.obj.Generic
     */
    @WebMethod(action = "urn:GenericSoap/GenericSoapOperation", operationName = "GenericSoapOperation")
    @WebResult(name = "GenericResponse", targetNamespace = "http://www.oracle.com/UCM", partName = "GenericResponse")
    public Generic genericSoapOperation(
        @WebParam(name = "GenericRequest", targetNamespace = "http://www.oracle.com/UCM", partName = "GenericRequest") Generic genericRequest);
}

/*
 * Exposes one SOAP 1.2 operation with MTOM attachments that forwards a generic request to the
 * server chosen by the request's web key. genericSoapOperation validates the request and records
 * the web key with GenericSoapUtils. It then finds the server wrapper for that key, works out the
 * calling user from the security subject, and calls executeRequest by reflection on a class loaded
 * through the wrapper's class loader. The result map is converted back into a Generic response.
 * Every failure comes back as a normal response carrying an error field, built by
 * generateErrorResponse, rather than as a SOAP fault.
 */
package calvonor.webservices.idcws;

import calvonor.common.ClassHelperUtils;
import calvonor.webservices.WebServiceUtils;
import calvonor.webservices.idcws.generated.Field;
import calvonor.webservices.idcws.generated.Generic;
import calvonor.webservices.idcws.generated.ObjectFactory;
import calvonor.webservices.idcws.generated.Service;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.Principal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.soap.SOAPBinding;
import javax.security.auth.Subject;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Action;
import javax.xml.ws.BindingType;
import javax.xml.ws.soap.MTOM;

@javax.jws.soap.SOAPBinding(style =
                            javax.jws.soap.SOAPBinding.Style.DOCUMENT, parameterStyle =
                            javax.jws.soap.SOAPBinding.ParameterStyle.BARE)
@oracle.webservices.annotations.PortableWebService(name =
                                                   "GenericSoap12PortType", serviceName =
                                                   "GenericSoap12Service", targetNamespace =
                                                   "urn:GenericSoap12", portName =
                                                   "GenericSoap12Port")
@XmlSeeAlso({ ObjectFactory.class })
@MTOM
@BindingType(value="http://www.w3.org/2003/05/soap/bindings/HTTP/?mtom=true")
@oracle.webservices.annotations.MtomPolicy("oracle/wsmtom_policy")
public class GenericSoap12PortTypeImpl {

    @WebResult(name = "GenericResponse", targetNamespace = "http://www.oracle.com/UCM", partName =
               "GenericResponse")
    @WebMethod(operationName = "GenericSoapOperation", action =
               "urn:GenericSoap12/GenericSoapOperation")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    @Action(input = "urn:GenericSoap12/GenericSoapOperation", output =
            "urn:GenericSoap12/GenericSoap12PortType/GenericSoapOperationResponse")
    public Generic genericSoapOperation(@WebParam(name = "GenericRequest", partName =
                                                  "GenericRequest", targetNamespace =
                                                  "http://www.oracle.com/UCM") Generic GenericRequest) {

        // Validation stops at the first missing item, in this order: request, web key, service,
        // IdcService, then server. These early returns happen before the try, so closeFiles is
        // never called for them.
        if (GenericRequest == null) {
            return generateErrorResponse(GenericRequest, "No data provided.");
        }
        String webKey = GenericRequest.getWebKey();

        if (webKey == null || webKey.length() == 0) {
            return generateErrorResponse(GenericRequest, "Webkey is a required attribute.");
        }
        // set the webkey
        GenericSoapUtils.setWebKey(webKey);

        Service service = GenericRequest.getService();
        if (service == null) {
            return generateErrorResponse(GenericRequest, "Service is a required field.");
        }

        String idcService = service.getIdcService();
        if (idcService == null || idcService.length() == 0) {
            return generateErrorResponse(GenericRequest, "IdcService is a required attribute.");
        }

        // A null wrapper means no server is registered for this key; the key is echoed in the
        // error message.
        Object wrapper = WebServiceUtils.getIntegrateWrapper(webKey);
        if (wrapper == null) {
            return generateErrorResponse(GenericRequest,
                                         "Server using webkey \"" + webKey + "\" not found.");
        }

        try {
            // get the servlet request utils
            Class c = wrapper.getClass();
            ClassLoader cl = c.getClassLoader();
            // Loading the class by name through the wrapper's loader binds the call to the server
            // behind this web key instead of to this class's own loader.
            Class reqUtilsClass = cl.loadClass("zendatra.idcwls.CalvoNorRequestUtils");

            // build env
            Map<String, String> env = new HashMap<String, String>();

            // run as the web services user
            Subject subject = Subject.getSubject(AccessController.getContext());
            String user = null;
            if (subject != null) {
                // The last principal whose class name contains "user", in any case, wins; for
                // example, a class named ...UserPrincipal matches. With no subject or no match,
                // the request runs as "anonymous".
                for (Principal p : subject.getPrincipals()) {
                    String className = p.getClass().getName();
                    if (className.toLowerCase().indexOf("user") >= 0) {
                        user = p.getName();
                    }
                }
            }

            if (user == null || user.length() == 0) {
                user = "anonymous";
            }
            env.put("REMOTE_USER", user);

            Map params = GenericSoapUtils.convertGenericToMap(GenericRequest);
            InputStream in = null;
            OutputStream out = null;
            Map args = new HashMap();
            Map results = new HashMap();
            // in and out are null, so their types are written out in methClasses; calling getClass
            // on them would throw NullPointerException.
            Object[] methArgs = { env, params, in, out, args, results };
            Class[] methClasses =
            { env.getClass(), params.getClass(), InputStream.class, OutputStream.class,
                args.getClass(), results.getClass() };

            ClassHelperUtils.executeStaticMethod(reqUtilsClass, "executeRequest", methArgs,
                                                 methClasses);
            // results is converted only after the call returns, so whatever executeRequest leaves
            // in it becomes the response fields.
            Generic genericResponse = GenericSoapUtils.convertMapToGeneric(results);
            return genericResponse;

        } catch (Exception e) {
            // Any exception, including one raised inside the reflective call, becomes an error
            // response holding the exception's text instead of propagating to the web service
            // runtime.
            e.printStackTrace();
            return generateErrorResponse(GenericRequest, "Error: " + e);
        } finally {
            // close any open files
            GenericSoapUtils.closeFiles(GenericRequest);
        }
    }


    // Builds a response whose document holds one field named "error". When the request is known,
    // its web key and IdcService are copied across so the caller can match the error to its
    // request. A null request gives a response with no web key or IdcService.
    private Generic generateErrorResponse(Generic request, String errorMsg) {
        Generic response = new Generic();

        Service respService = new Service();
        response.setService(respService);

        Service.Document respDoc = new Service.Document();
        respService.setDocument(respDoc);

        List<Field> respFields = respDoc.getField();
        Field field = new Field();
        field.setName("error");
        field.setValue(errorMsg);
        respFields.add(field);


        if (request != null) {
            response.setWebKey(request.getWebKey());

            Service reqService = request.getService();
            if (reqService != null) {
                respService.setIdcService(reqService.getIdcService());
            }
        }

        return response;
    }


    // Returns a fixed release-info string and ignores its argument.
    public static Object idcVersionInfo(Object idccontext) {

        return ("releaseInfo=dev,releaseRevision=" + "$Rev: 158095 $");
    }
}

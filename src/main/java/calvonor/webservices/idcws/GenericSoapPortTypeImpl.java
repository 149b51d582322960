/*
 * Forwards a generic request to the server chosen by its web key, through a single operation on
 * the default SOAP binding with MTOM enabled. genericSoapOperation checks the request, stores the
 * web key through GenericSoapUtils, looks up the server wrapper, and resolves the remote user from
 * the current security subject. It then reflectively calls executeRequest on a class loaded via
 * the wrapper's class loader. The filled result map becomes the Generic response, and any failure
 * returns a response with a single error field from generateErrorResponse instead of a fault.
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
import javax.xml.ws.soap.MTOM;

@javax.jws.soap.SOAPBinding(style =
                            javax.jws.soap.SOAPBinding.Style.DOCUMENT, parameterStyle =
                            javax.jws.soap.SOAPBinding.ParameterStyle.BARE)
@oracle.webservices.annotations.PortableWebService(name =
                                                   "GenericSoapPortType", serviceName =
                                                   "GenericSoapService", targetNamespace =
                                                   "urn:GenericSoap", portName = "GenericSoapPort")
@XmlSeeAlso({ ObjectFactory.class })
@MTOM
public class GenericSoapPortTypeImpl {

    @WebResult(name = "GenericResponse", targetNamespace = "http://www.oracle.com/UCM", partName =
               "GenericResponse")
    @WebMethod(operationName = "GenericSoapOperation", action =
               "urn:GenericSoap/GenericSoapOperation")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    @Action(input = "urn:GenericSoap/GenericSoapOperation", output =
            "urn:GenericSoap/GenericSoapPortType/GenericSoapOperationResponse")
    public Generic genericSoapOperation(@WebParam(name = "GenericRequest", partName =
                                                  "GenericRequest", targetNamespace =
                                                  "http://www.oracle.com/UCM") Generic GenericRequest) {

        // Checks run in the order request, web key, service, IdcService, server, and the first
        // missing item decides the message. Because these returns come before the try, the finally
        // block does not close files for them.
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

        // null here means no server matches the key, which is quoted back in the error text.
        Object wrapper = WebServiceUtils.getIntegrateWrapper(webKey);
        if (wrapper == null) {
            return generateErrorResponse(GenericRequest,
                                         "Server using webkey \"" + webKey + "\" not found.");
        }

        try {
            // get the servlet request utils
            Class c = wrapper.getClass();
            ClassLoader cl = c.getClassLoader();
            // Resolving the class through the wrapper's loader means the request reaches the
            // server bound to this web key rather than a class visible to this service's loader.
            Class reqUtilsClass = cl.loadClass("zendatra.idcwls.CalvoNorRequestUtils");

            // build env
            Map<String, String> env = new HashMap<String, String>();

            // run as the web services user
            Subject subject = Subject.getSubject(AccessController.getContext());
            String user = null;
            if (subject != null) {
                // The last principal whose class name contains "user", ignoring case, supplies the
                // name. Without a subject or a match, REMOTE_USER is set to "anonymous".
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
            // The streams are passed as null, which is why their parameter types are given
            // explicitly; getClass on a null reference would throw.
            Object[] methArgs = { env, params, in, out, args, results };
            Class[] methClasses =
            { env.getClass(), params.getClass(), InputStream.class, OutputStream.class,
                args.getClass(), results.getClass() };

            ClassHelperUtils.executeStaticMethod(reqUtilsClass, "executeRequest", methArgs,
                                                 methClasses);
            // The response is built from results after executeRequest returns, so entries placed
            // there by that call become the returned fields.
            Generic genericResponse = GenericSoapUtils.convertMapToGeneric(results);
            return genericResponse;

        } catch (Exception e) {
            // Failures at any step, including inside the reflective call, are printed and turned
            // into an error response with the exception's text rather than rethrown.
            e.printStackTrace();
            return generateErrorResponse(GenericRequest, "Error: " + e);
        } finally {
            // close any open files
            GenericSoapUtils.closeFiles(GenericRequest);
        }
    }


    // Creates a response with one document field named "error". The request's web key and
    // IdcService are echoed when available so the error can be tied to its request; a null request
    // leaves both unset.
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

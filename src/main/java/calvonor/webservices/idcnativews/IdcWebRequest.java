/*
 * Web method that forwards an HDA request body to the server selected by a web key and returns the
 * response as an MTOM attachment. It resolves the IntegrateWrapper through WebServiceUtils, then
 * runs a ContentServerRequest under the Subject and AccessControlContext that IdcWebLogin stored
 * in the session. Lookup failures and exceptions come back as HdaErrorPayloadDataSource replies
 * with StatusCode -1 rather than as faults. Afterwards it disposes the incoming attachment when it
 * is a streaming handler type found by reflection at class load.
 */
package calvonor.webservices.idcnativews;

import calvonor.common.ClassHelperUtils;
import calvonor.webservices.WebServiceUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessControlContext;

import javax.activation.DataHandler;
import javax.jws.WebMethod;
import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.MTOM;

import oracle.webservices.annotations.PortableWebService;
import oracle.webservices.annotations.SecurityPolicies;
import oracle.webservices.annotations.SecurityPolicy;

@MTOM
@PortableWebService
@SecurityPolicies({
  @SecurityPolicy("oracle/no_authentication_service_policy"),
  @SecurityPolicy("oracle/no_messageprotection_service_policy")
})
public class IdcWebRequest {
	
	private WebServiceContext wsContext = null;
	
	// Both stay null when the streaming handler class or its dispose method cannot be found, and
	// the disposal step is then skipped.
	static private Class s_mimeClass = null;
	static private Method s_mimeClassDisposeMethod = null;
	
	static {
		// Failure here, of any Throwable type, is swallowed so the class still loads without the
		// optional disposal support.
		try {
			s_mimeClass = 
				Class.forName("oracle.j2ee.ws.saaj.util.mime.StreamingDataHandler");
			if(s_mimeClass != null) {
				s_mimeClassDisposeMethod = s_mimeClass.getMethod("dispose");
			}
		} catch (Throwable t) {
			//Ignore - Any error in locating this class should not halt our activities...
		}
	}

	public IdcWebRequest() {
		try {
		    this.wsContext = (WebServiceContext) ClassHelperUtils.createClassHelper
    		    ("oracle.j2ee.ws.server.jaxws.WebServiceContextImpl").m_obj;
		} catch (Exception e) {
		}
	}
	
    /**
     * Provides a mechanism to access the Idc feature set.
     *
     * @param  webKey  Identifies the Content Server to be used to service the request.
     * @param  file  The body of the Content Server Request in the Zendatra HDA format.
     * @return  {@link DataHandler}
     */
    @WebMethod
    @XmlMimeType("application/octet-stream")
    public DataHandler contentServerRequest(String webKey,
			@XmlMimeType("application/octet-stream") DataHandler file) {
    	
		Object wrapper = WebServiceUtils.getIntegrateWrapper(webKey);
		if (wrapper == null) {
			// An unknown key is reported inside the payload, with StatusCode -1, instead of as an
			// exception.
			return new DataHandler(new HdaErrorPayloadDataSource
					(-1, "Could not find server with webkey " + webKey));
		}
		
		ContentServerRequest csRequest = new ContentServerRequest(wrapper, file);
		try {
			// grab AccessControlContext/Subject
			MessageContext mc = wsContext.getMessageContext();
			HttpSession httpSession = ((HttpServletRequest)mc.get
					(MessageContext.SERVLET_REQUEST)).getSession();
			AccessControlContext acc = 
				(AccessControlContext)httpSession.getAttribute
				(WebServiceUtils.ACCESS_CONTROL_CONTEXT);
			// Both values are null when this session never called contentServerLogin.
			Subject subject = (Subject)httpSession.getAttribute(WebServiceUtils.SUBJECT);

			// Runs csRequest.run with the stored subject in effect, which is where run looks for
			// the user principal. The DataHandler returned is still being filled by run's worker
			// thread, so failures there happen after this method returns and are not caught here.
			Object hda = Subject.doAsPrivileged(subject, csRequest, acc);
			// hand response DataHandler as a return result
			return (DataHandler)hda;
		} catch (Exception e) {
			e.printStackTrace();
			// Exceptions from the lookup or from doAsPrivileged become an error payload carrying
			// the exception text.
			return new DataHandler(new HdaErrorPayloadDataSource
					(-1, "Error processing Web Service request:" + e.toString()));
		} finally {
			//Call dispose method if StreamingDataHandler is being used
			if((file != null) && (s_mimeClass != null) && s_mimeClass.isInstance(file) && (s_mimeClassDisposeMethod != null)) {
				try {
					s_mimeClassDisposeMethod.invoke(file);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
			
		}
    }

    public static Object idcVersionInfo(Object obj) {
        return "releaseInfo=dev,releaseRevision=$Rev: 122155 $";
    }
}

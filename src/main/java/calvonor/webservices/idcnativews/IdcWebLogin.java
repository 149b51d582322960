/*
 * Web methods that start and end a session for later IdcWebRequest calls. Login captures the
 * caller's AccessControlContext and JAAS Subject and stores them in the HttpSession under the
 * WebServiceUtils keys. Logout removes them and invalidates the session. Both methods reach the
 * servlet request through a WebServiceContext that the constructor creates by reflection.
 */
package calvonor.webservices.idcnativews;

import calvonor.common.ClassHelperUtils;
import calvonor.webservices.WebServiceUtils;

import java.security.AccessController;

import javax.jws.WebMethod;
import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import oracle.webservices.annotations.PortableWebService;

/**
 * This class implements Web method(s) for establishing a session with 
 * Idc server.
 */
@PortableWebService
public class IdcWebLogin {

	/**
	 * Created by reflection in the constructor and left null if that fails; both web methods need
	 * it to reach the servlet request.
	 */
	private WebServiceContext wsContext = null;

	/**
	 * Constructor. Instantiates {@link javax.xml.ws.WebServiceContext}
	 * if present.
	 */
	public IdcWebLogin() {
		try {
			this.wsContext = (WebServiceContext) ClassHelperUtils.createClassHelper
			("oracle.j2ee.ws.server.jaxws.WebServiceContextImpl").m_obj;
		} catch ( Exception e ) {
			// nothing to do
		}
	}

	/**
	 * Login to Content Server.
	 */
	@WebMethod
	public void contentServerLogin() {

		// get accessControlContext and subject and store them in HttpSession
		
		// grab HttpServletRequest 
		MessageContext mc = wsContext.getMessageContext();
		HttpServletRequest httpRequest = 
			(HttpServletRequest)mc.get(MessageContext.SERVLET_REQUEST);
		// clear the NoSession flag so that a session can be created
		httpRequest.removeAttribute("oracle.j2ee.ws.server.HttpServletRequest.NoSession");
		// start from a fresh session so the identity is not bound to an earlier session id
		HttpSession oldSession = httpRequest.getSession(false);
		if (oldSession != null) {
			oldSession.invalidate();
		}
		HttpSession httpSession = httpRequest.getSession();
		// Captured here and replayed by IdcWebRequest through Subject.doAsPrivileged, so requests
		// in this session run as this caller.
		Subject subject = Subject.getSubject( AccessController.getContext() );
		httpSession.setAttribute(
				WebServiceUtils.ACCESS_CONTROL_CONTEXT, AccessController.getContext());
		httpSession.setAttribute(WebServiceUtils.SUBJECT, subject);
	}
	
	/**
	 * Logout of Content Server.
	 */
	@WebMethod
	public void contentServerLogout() {
		// remove JAAS-relevant session attributes

		// grab HttpServletRequest 
		MessageContext mc = wsContext.getMessageContext();
		HttpServletRequest httpRequest = 
			(HttpServletRequest)mc.get(MessageContext.SERVLET_REQUEST);
		// getSession creates a session if none exists, so logging out without having logged in
		// creates a session and then invalidates it.
		HttpSession httpSession = httpRequest.getSession();
		httpSession.removeAttribute(WebServiceUtils.ACCESS_CONTROL_CONTEXT);
		httpSession.removeAttribute(WebServiceUtils.SUBJECT);
		// invalidate the session as well
		httpSession.invalidate();
	}

    public static Object idcVersionInfo( Object obj) {
        return "releaseInfo=dev,releaseRevision=$Rev: 97179 $";
    }

}

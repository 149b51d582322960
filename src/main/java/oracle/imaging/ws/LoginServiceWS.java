/*
 * Provides a SOAP login service that keeps the authenticated user's SessionData in the caller's
 * HTTP session under the key "sessionContext". login must run first in a session: it authenticates
 * through BaseLoginServiceImpl and stores the result. logout and the user, group and role lookups
 * read that stored value back and pass it to the same delegate. Each of those later calls clears
 * the SessionContext thread-local in a finally block, so the request thread carries no session
 * context into the next request it serves. Requests also pass through the handler chain declared
 * in WSSecurityHandler.xml.
 */
package oracle.imaging.ws;

import java.util.List;
import java.util.Locale;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.jws.HandlerChain;
import javax.jws.WebService;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import oracle.imaging.ImagingException;
import oracle.imaging.LoginService;
import oracle.imaging.SecurityMember;
import oracle.imaging.factory.BaseLoginServiceImpl;
import oracle.imaging.factory.UserSession;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;

import org.w3c.dom.NodeList;

@WebService(endpointInterface = "oracle.imaging.LoginService", serviceName = "LoginService", portName = "LoginServicePort")
@HandlerChain(file = "WSSecurityHandler.xml")
public class LoginServiceWS implements LoginService {

    /**
     * HTTP-session attribute name shared by login, logout and the user lookups; changing it
     * strands sessions created under the old key.
     */
    public static final String SESSION_CONTEXT_KEY = "sessionContext";

    @Resource
    private WebServiceContext wsContext;

    /**
     * Created once per endpoint instance in postConstruct and shared by every operation.
     */
    BaseLoginServiceImpl service;

    @PostConstruct
    public void postConstruct() {
        service = new BaseLoginServiceImpl(wsContext);
    }

    @Override
    public void login() throws ImagingException {

        //  Use the default locale
        Locale locale = java.util.Locale.getDefault();

        //  Create UserSession object for later use (if authenticated below)
        UserSession userSession = service.getUserSession(locale);

        //  Make sure there is no authenticated session
        HttpSession httpSession = getHttpSession();
        // An existing value means this HTTP session is already authenticated, so a second login is
        // refused with TCM-00021 before any credentials are checked.
        SessionData sessionData = (SessionData) httpSession.getAttribute(SESSION_CONTEXT_KEY);
        if (sessionData != null) {
            throw new ImagingException(locale, "TCM-00021", new String[0]);
        }

        //  Authenticate
        sessionData = service.login(userSession, locale, false);
        // Later calls in the same HTTP session find the SessionData through this attribute.
        httpSession.setAttribute(SESSION_CONTEXT_KEY, sessionData);

    }

    @Override
    public void logout() throws ImagingException {
        try {
            HttpSession httpSession = getHttpSession();
            SessionData sessionData = (SessionData) httpSession.getAttribute(SESSION_CONTEXT_KEY);
            // If login never ran, sessionData is null here and is passed to the delegate as null.
            service.logout(sessionData);
            // Runs only if the delegate's logout returns normally; if it throws, the attribute
            // stays in the session.
            httpSession.removeAttribute(SESSION_CONTEXT_KEY);
        } finally {
            // Runs whether logout succeeds or fails, so the thread-local is always cleared.
            SessionContext.getThreadLocal().remove();
        }
    }

    /**
     * Returns the servlet session behind the current SOAP request and throws WebServiceException
     * when there is no injected context.
     */
    protected HttpSession getHttpSession() {
        if (wsContext == null) {
            throw new WebServiceException("No WebServiceContext");
        }

        MessageContext mc = wsContext.getMessageContext();
        // getSession() with no arguments creates a session when none exists, so a first login call
        // receives a fresh session.
        HttpSession httpSession = ((HttpServletRequest) mc.get(MessageContext.SERVLET_REQUEST)).getSession();

        if (httpSession == null) {
            throw new WebServiceException("No session in WebServiceContext");
        }

        return httpSession;
    }

    /**
     * Reads the first "locale" element from the SOAP header and falls back to Locale.US when no
     * such element exists. For example, "fr_CA" becomes language fr with country CA, and "de"
     * becomes language de only.
     */
    protected Locale getHeaderLocale() {
        Locale locale = Locale.US;
        try {
            MessageContext messageContext = wsContext.getMessageContext();
            // Assumes a SOAP binding; any other message context raises ClassCastException, which
            // is wrapped below.
            SOAPMessageContext soapmessageContext = (SOAPMessageContext) messageContext;
            SOAPMessage msg = soapmessageContext.getMessage();
            SOAPEnvelope envelope = msg.getSOAPPart().getEnvelope();
            SOAPHeader header = envelope.getHeader();

            NodeList nodeList = header.getElementsByTagName("locale");
            if (nodeList.getLength() > 0) {
                String localeString = nodeList.item(0).getTextContent();
                if (localeString.contains("_")) {
                    // Only the first two parts are used, so "en_US_POSIX" gives en_US; "en_"
                    // splits into one part, and the index error is wrapped by the catch below.
                    String[] localeStringParts = localeString.split("_");
                    locale = new Locale(localeStringParts[0], localeStringParts[1]);
                } else {
                    locale = new Locale(localeString);
                }
            }
            return locale;

        } catch (Exception exp) {
            // Every failure, including a message with no header, is rethrown unchecked, so callers
            // never receive the Locale.US default after an error.
            throw new RuntimeException(exp);
        }
    }

    @Override
    public SecurityMember getUserInfo() throws ImagingException {
        // Same pattern as logout: look up the stored SessionData, delegate, then always clear the
        // thread-local.
        try {
            HttpSession httpSession = getHttpSession();
            SessionData sessionData = (SessionData) httpSession.getAttribute(SESSION_CONTEXT_KEY);
            return service.getUserInfo(sessionData);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public List<SecurityMember> getUserGroups() {
        try {
            HttpSession httpSession = getHttpSession();
            SessionData sessionData = (SessionData) httpSession.getAttribute(SESSION_CONTEXT_KEY);
            // This method declares no checked exception, so any failure here is unchecked.
            return service.getUserGroups(sessionData);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public List<SecurityMember> getUserRoles() {
        try {
            HttpSession httpSession = getHttpSession();
            SessionData sessionData = (SessionData) httpSession.getAttribute(SESSION_CONTEXT_KEY);
            return service.getUserRoles(sessionData);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }
}

/*
 * Exposes the solution mediator as a SOAP web service and makes sure every call runs as an
 * authenticated user. The execute method first resolves the caller, either from the principal the
 * container already authenticated or, when that is missing or anonymous, by reading the
 * WS-Security header itself. It writes the caller's name into the request's user context and then
 * hands the request to the mediator. A caller resolved from the header also carries a subject, and
 * the mediator then runs inside Security.runAs under that subject.
 */
package oracle.imaging.axf.ws;

import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.jws.HandlerChain;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.data.AxfRequest;
import oracle.imaging.axf.data.AxfResponse;
import oracle.imaging.axf.service.AxfSolutionMediator;
import oracle.imaging.common.WSSecurityHandler;
import oracle.imaging.config.IpmSystemConfig;
import oracle.security.jps.util.PrincipalHolder;
import oracle.security.jps.util.SubjectUtil;

import weblogic.security.Security;

@WebService(targetNamespace = "http://service.axf.imaging.oracle/",
    serviceName = "AxfSolutionMediatorService",
    portName = "AxfSolutionMediatorPort")
@HandlerChain(file = "WSSecurityHandler.xml")
public class AxfSolutionMediatorWS implements AxfSolutionMediator {

    /**
     * Resolved once in postConstruct and used only when the container authenticated the caller;
     * the runAs path looks the mediator up again inside its privileged action.
     */
    private AxfSolutionMediator solutionMediator;

    /**
     * Injected by the container; it supplies both the container's user principal and the message
     * context holding the SOAP headers and servlet request.
     */
    @Resource
    protected WebServiceContext wsContext;

    public AxfSolutionMediatorWS() {
    }

    @PostConstruct
    public void postConstruct() {
        solutionMediator = AxfServiceLocator.getSolutionMediator();
    }

    @Override
    @WebMethod(action = "execute")
    @WebResult(name = "response")
    public AxfResponse execute(@WebParam(name = "request") AxfRequest request) {
        // The caller's identity is recorded in the request before either dispatch path runs, so
        // the mediator sees the same user-context keys in both cases.
        AuthenticatedCaller caller = getAuthenticatedCaller();
        storeAuthenticatedUser(request, caller.getPrincipal());
        // A null subject means the container already authenticated the caller, so the mediator
        // runs on the current thread identity without runAs.
        if (caller.getSubject() == null) {
            return solutionMediator.execute(request);
        }
        return executeAs(caller.getSubject(), request);
    }

    private AuthenticatedCaller getAuthenticatedCaller() {
        // Set when the header is processed here rather than by the container; it later decides
        // both the SSL check and whether a subject is returned.
        boolean isManualWSSEC = false;
        Principal userPrincipal = wsContext.getUserPrincipal();
        Subject subject = null;
        // A missing principal, a null name or the name "<anonymous>" (any case) all count as no
        // container authentication.
        if (userPrincipal == null || userPrincipal.getName() == null ||
            userPrincipal.getName().equalsIgnoreCase("<anonymous>")) {
            isManualWSSEC = true;
            subject = WSSecurityHandler.processHeader(wsContext.getMessageContext());
            PrincipalHolder principalHolder = SubjectUtil.getUserPrincipalHolder(subject);
            if (principalHolder == null || principalHolder.getPrincipal() == null) {
                WSSecurityHandler.throwSOAPFaultException("InvalidSecurity",
                                                          "InvalidSecurity : error in processing the WS-Security security header");
            }
            userPrincipal = principalHolder.getPrincipal();
        }
        MessageContext mc = wsContext.getMessageContext();
        HttpServletRequest request = (HttpServletRequest)mc.get(MessageContext.SERVLET_REQUEST);
        String authorization = request.getHeader("authorization");
        // The SSL requirement is checked only for requests with an authorization header or a
        // manually processed security header; other requests pass through without a scheme check.
        if (authorization != null || isManualWSSEC) {
            IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
            boolean requireSSLForBasicAuth = false;
            try {
                requireSSLForBasicAuth = ipmSystemConfig.getRequireBasicAuthSSL();
            } catch (Exception e) {
            }
            if (requireSSLForBasicAuth) {
                String scheme = request.getScheme();
                if (!scheme.equalsIgnoreCase("https")) {
                    WSSecurityHandler.throwSOAPFaultException("InvalidSecurity",
                                                              "InvalidSecurity : Authentication requires SSL.");
                }
            }
        }
        // The subject is passed on only from the manual path, which is what makes execute choose
        // runAs.
        return new AuthenticatedCaller(userPrincipal, isManualWSSEC ? subject : null);
    }

    private void storeAuthenticatedUser(AxfRequest request, Principal principal) {
        HashMap<String, String> userContext = request.getUserContext();
        if (userContext == null) {
            userContext = new HashMap<String, String>();
            request.setUserContext(userContext);
        }
        // Both keys get the same name and overwrite any values the client put in the map.
        userContext.put("AUTHENTICATED_USER_ID", principal.getName());
        userContext.put("SOAP_CALLER_ID", principal.getName());
    }

    private AxfResponse executeAs(Subject subject, final AxfRequest request) {
        try {
            return (AxfResponse)Security.runAs(subject, new PrivilegedExceptionAction<AxfResponse>() {
                    public AxfResponse run() {
                        return AxfServiceLocator.getSolutionMediator().execute(request);
                    }
                });
        } catch (PrivilegedActionException e) {
            // The action's own exception is unwrapped, so a RuntimeException reaches the caller
            // unchanged and any other cause is wrapped in a new RuntimeException.
            Throwable cause = e.getException();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            }
            throw new RuntimeException(cause);
        }
    }

    /**
     * Pairs the resolved principal with the optional subject so that getAuthenticatedCaller can
     * return both.
     */
    private static class AuthenticatedCaller {
        private final Principal principal;
        private final Subject subject;

        AuthenticatedCaller(Principal principal, Subject subject) {
            this.principal = principal;
            this.subject = subject;
        }

        Principal getPrincipal() {
            return principal;
        }

        Subject getSubject() {
            return subject;
        }
    }
}

/*
 * Stand-in of the application server's servlet authentication: a subject that its authentication
 * service logged in becomes the user of the request (the servlet container's authentication of
 * it), and the request's session gets a new id.
 */
package weblogic.servlet.security;

import java.security.Principal;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

import weblogic.security.principal.WLSUserImpl;

public class ServletAuthentication
{
  public static void runAs(Subject subject, HttpServletRequest request)
  {
    Principal user = subject.getPrincipals(WLSUserImpl.class).iterator().next();
    org.eclipse.jetty.server.Request.getBaseRequest(request).setAuthentication(new org.eclipse.jetty.security.UserAuthentication(
      "FORM", new org.eclipse.jetty.security.DefaultUserIdentity(subject, user, new String[] {"user"})));
  }

  public static void generateNewSessionID(HttpServletRequest request)
  {
    request.getSession(true);
    request.changeSessionId();
  }
}

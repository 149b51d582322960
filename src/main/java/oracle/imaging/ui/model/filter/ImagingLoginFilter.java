/*
 * Servlet filter that makes sure every authenticated request has an imaging services factory in
 * its HTTP session, logging in with the user principal the first time the factory is missing. A
 * failed login is logged, usually ends the session through killWLSSession, and stops the chain for
 * that request. Authenticated requests for the login page are redirected to the welcome page. For
 * requests that are passed on, the current ADF context is placed in
 * RidcSessionPoolManager.LOCAL_ADF_CONTEXT while the rest of the chain runs, and removed
 * afterwards.
 */
package oracle.imaging.ui.model.filter;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.adf.share.ADFContext;
import oracle.imaging.ImagingException;
import oracle.imaging.PrincipalUserToken;
import oracle.imaging.ServicesFactory;
import oracle.imaging.UserToken;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.factory.InProcessServicesFactory;
import oracle.imaging.repository.ucm.RidcSessionPoolManager;
import oracle.imaging.ui.backing.ImagingSession;
import oracle.imaging.ui.model.activation.SessionKeys;
import oracle.imaging.ui.model.preferences.applCore.IpmApplCorePreferences;

public class ImagingLoginFilter
  implements Filter
{
  private static final String AUTHENTICATION_LOGIN = "/Authentication/Login.jspx";
  private static final String ADF_AUTHENTICATION = "/adfAuthentication";

  private FilterConfig filterConfig = null;

  private ServletContext servletContext;
  private boolean killSession = false;
  protected Logger logger;

  public void init(FilterConfig filterConfig) {
    this.filterConfig = filterConfig;
    this.servletContext = filterConfig.getServletContext();
  }

  public void destroy() {
    this.filterConfig = null;
    this.servletContext = null;
  }
  
  /**
   * doFilter - <link>ImagingLoginFilter</link>
   *
   * @param request ServletRequest
   * @param response ServletResponse
   * @param chain FilterChain
   * @throws IOException
   * @throws ServletException
   */
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    HttpServletRequest httpRequest = (HttpServletRequest) request;
    Principal userPrincipal = httpRequest.getUserPrincipal();
    // Requests without a principal skip all session work and go straight down the chain.
    if (userPrincipal != null) {
      String pathInfo = httpRequest.getPathInfo();
      // Requests to the /adfAuthentication path, which killWLSSession also redirects to, skip the
      // factory check.
      if (!ADF_AUTHENTICATION.equals(pathInfo)) {
        // getSession() with no argument creates a session if none exists yet.
        HttpSession httpSession = httpRequest.getSession();
        SessionKeys currentSessionKeys = (SessionKeys)httpSession.getAttribute(ImagingSession.ImagingSessionKeys.HTTPSessionKeys.toString());
        InProcessServicesFactory imagingManagerFactory = null;
        if (currentSessionKeys != null) {
          imagingManagerFactory = (InProcessServicesFactory)currentSessionKeys.GetItem(ImagingSession.ImagingSessionKeys.ImagingFactory.toString());
        }
        
        // A login happens when either the SessionKeys object or the factory inside it is missing.
        // The new SessionKeys then replaces any existing one.
        if (currentSessionKeys == null || imagingManagerFactory == null) {
          try {
            UserToken credentials = new PrincipalUserToken(userPrincipal);
            IpmApplCorePreferences preferences = new IpmApplCorePreferences();
            imagingManagerFactory = (InProcessServicesFactory)ServicesFactory.login(credentials, preferences.getLocale(httpRequest));

            SessionKeys sessionKeys = new SessionKeys();
            sessionKeys.AddItem(ImagingSession.ImagingSessionKeys.ImagingFactory.toString(), imagingManagerFactory );
            httpSession.setAttribute(ImagingSession.ImagingSessionKeys.HTTPSessionKeys.toString(), sessionKeys);
          }
          catch (ImagingException e) {
            boolean killSession = true;
            // Exception code TCM-06012 is logged as a warning and leaves the session alive. Any
            // other imaging error is logged as severe and ends the session. In both cases the
            // method returns without calling the chain.
            if (e.getExceptionCode().equals("TCM-06012")) {
              Logger.getLogger("oracle.imaging.ui").log(Level.WARNING, e.getMessage());
              killSession = false;
            }
            else {
              Logger.getLogger("oracle.imaging.ui").log(Level.SEVERE, e.getMessage(), e);  
            }
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            if (killSession) {
              this.killWLSSession(httpRequest, httpResponse);
            }
            return;
          }
          catch (Exception e) {
            // Any non-imaging failure during login is handled like a severe imaging error: it is
            // logged and the session is ended.
            Logger.getLogger("oracle.imaging.ui").log(Level.SEVERE, e.getMessage(), e);
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            this.killWLSSession(httpRequest, httpResponse);
            return;
          }
        }
      }
      
      // Also reached after a successful login. An authenticated request for the login page is sent
      // to the welcome page instead of down the chain.
      if (AUTHENTICATION_LOGIN.equals(pathInfo)) {
        HttpServletResponse httpResponse = (HttpServletResponse)response;
        httpResponse.sendRedirect("../Pages/Welcome.jspx");
        return;
      }
    }
    
    ADFContext adfContextBeforeNextFilter = ADFContext.getCurrent();
    // The ADF context captured before the chain is placed in the pool manager's thread-local for
    // downstream code, and removed once chain.doFilter returns or throws.
    RidcSessionPoolManager.LOCAL_ADF_CONTEXT.set(adfContextBeforeNextFilter);
    try {
      chain.doFilter(request, response);
    } finally {
      RidcSessionPoolManager.LOCAL_ADF_CONTEXT.remove();
    }
  }

  public void killWLSSession(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
    try {
      String contextPath = httpRequest.getContextPath();
      IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
      String ipmCustomLogoutURL = ipmSystemConfig.getIpmCustomLogoutURL();
      // A non-empty custom logout URL triggers a redirect first. The single sign-on header check
      // below runs in either case.
      if (ipmCustomLogoutURL != null && !ipmCustomLogoutURL.equals(""))
        httpResponse.sendRedirect(ipmCustomLogoutURL);

      // If this header is set, the user is authenticated by the Oracle SSO.
      String ossoHeader = httpRequest.getHeader("Osso-User-Guid");
      if (ossoHeader == null) {
        // For context path "/imaging" the redirect is
        // "/imaging/adfAuthentication?logout=true&end_url=/imaging/faces/Authentication/Login.jspx?error=true".
        httpResponse.sendRedirect(contextPath + ADF_AUTHENTICATION + "?logout=true&end_url=" + contextPath + "/faces" + AUTHENTICATION_LOGIN + "?error=true");
      } else {        
        String encodedStartURI = URLEncoder.encode(httpRequest.getScheme() + "://" + httpRequest.getServerName() + ":" + httpRequest.getServerPort() + contextPath, "UTF-8"); 
        httpResponse.setHeader("Osso-Return-Url", encodedStartURI);
        httpResponse.sendError(470, "Oracle SSO");
      }     
    } catch (Exception e) {
      // Failures while building or sending the redirect or error are logged and not rethrown.
      ExceptionHandler.logException(e);
    }    
  }
}

/*
 * Intercepts requests whose URI contains "/_dav/" and decides which configured server handles them
 * by matching the path after that marker against each classloader configuration's WebKey. The
 * matching configuration's IntegrateWrapper then receives an CalvoNorRequest through
 * processFilterEvent, carrying the query, the user, the matched context root and the inner URI.
 * The user name comes from a principal of the JAAS Subject in the current access control context.
 * Unmatched paths and the bare "/_dav" root get a 404 from sendNotFoundResponse. A login prompt
 * flagged by the wrapper turns the reply into a 401 Basic challenge.
 */
package calvonor.webdav;

import calvonor.CalvoNorRequest;
import calvonor.ServletUtils;
import calvonor.common.ClassHelperUtils;

import zendatra.loader.IdcClassLoaderConfigurations;

import java.io.IOException;
import java.security.AccessController;
import java.security.Principal;
import java.util.Map;

import javax.security.auth.Subject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebdavFilter implements Filter
{
	/**
	 * Set once by init and read by doFilter and sendNotFoundResponse to reach the ServletContext,
	 * so init must run before any request is filtered.
	 */
	public FilterConfig m_filterConfig = null;

	public void init( FilterConfig config) throws ServletException
	{
		m_filterConfig = config;
	}

	public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain)
		throws IOException, ServletException
	{ 
		String uri = ((HttpServletRequest)request).getRequestURI();
		String query = ((HttpServletRequest)request).getQueryString();
		
		String webdav = "/_dav/";
		String context = uri;
		String interiorContextRoot = null;

		int index = context.indexOf( webdav);
		if (index >= 0) {
			// Keeps the slash that ends the marker: for "/cs/_dav/cs/idcplg/x" the index is 3, so
			// substring(3 + 6 - 1 = 8) gives "/cs/idcplg/x".
			context = context.substring(index + webdav.length() - 1);
			// make sure URI starts with '/'
			if (!context.startsWith("/")) {
				context = "/" + context;
			}
			// Starts as the full inner path and is cut down to the matched WebKey's length once a
			// configuration matches.
			interiorContextRoot = context;

			Object wrapper = null;
			for (String key: IdcClassLoaderConfigurations.m_configurations.keySet()) {
				Map config = IdcClassLoaderConfigurations.m_configurations.get(key);
				String configWebKey = (String)config.get("WebKey");
				// Configurations without a WebKey can never serve WebDAV requests and are skipped.
				if (configWebKey == null) continue;
				// ensure trailing slash
				if (!interiorContextRoot.endsWith("/")) {
					// Without this, "/x/_dav/cs" would leave "/cs", which does not start with a
					// key such as "/cs/".
					interiorContextRoot = interiorContextRoot + "/";
				}
				
				// be non-case-sensitive
				if (interiorContextRoot.toLowerCase().startsWith(configWebKey.toLowerCase())) {
					// Reduces the root to the key's own length, e.g. "/cs/idcplg/x" with key
					// "/cs/" becomes "/cs/"; if several keys match, the last one iterated supplies
					// the wrapper.
					interiorContextRoot = interiorContextRoot.substring(0, configWebKey.length());
					
					wrapper = config.get("IntegrateWrapper");
				}
			}

			if (wrapper == null) {
				// context root not found
				sendNotFoundResponse(request, response);
			} else {
				try {
		            Subject subject = Subject.getSubject(AccessController.getContext());
		            String user = null;
		            
		            if (subject != null) {
				        Principal[] plist = subject.getPrincipals().
				        	 toArray(new Principal[0]);
				        for (Principal p: plist) {
				            String className = p.getClass().getName();
				            if (className.toLowerCase().indexOf("user") >= 0) {
				                // The last principal whose class name contains "user", in any
				                // case, supplies the name; other principal types are ignored.
				                user = p.getName();
				            }
				        }
		            }
		            
		            // If we could not get user name from principal, treat it as anonymous user
		            if (user == null || user.length() == 0) {
		                user = "anonymous";
		            }
		            
					ServletContext servletContext = m_filterConfig.getServletContext();
					// These local parameters are the only routing data the wrapper receives: "uri"
					// is the inner path and "context-root" is the matched key portion.
					CalvoNorRequest idcRequest = new CalvoNorRequest(servletContext, request, response);
					idcRequest.setLocalParameter("query", query);
					idcRequest.setLocalParameter("auth-user", user);
					idcRequest.setLocalParameter("context-root", interiorContextRoot);
					idcRequest.setLocalParameter("uri", context);
					// Request attributes let later code recover the URI as received and tell that
					// the request came through this filter.
					request.setAttribute("ORIGINALURI", uri);
					request.setAttribute("iswebdav", "1");
					// Extract Basic Authentication parameters from headers into regular local parameters
					if (ServletUtils.checkAppServerPlatform("WebLogic")) {
						ServletUtils.checkAndExtractAuthentication(idcRequest);
					}
					// Invoked reflectively because the wrapper's class comes from a separate class
					// loader; the wrapper may set "ispromptlogin" to ask for credentials.
					ClassHelperUtils.executeMethodWithArgs(wrapper, "processFilterEvent", idcRequest);
					// If a login prompt is requested, answer with a Basic authentication challenge
					if (ServletUtils.searchForBoolean(idcRequest, "ispromptlogin", false)) {
						String basicRealm = (String)idcRequest.getLocalParameter("IdcBasicAuthRealm");
						idcRequest.setHttpResponseStatusCode(HttpServletResponse.SC_UNAUTHORIZED);
						if (basicRealm == null) {
							basicRealm = "UCM WebDAV Server";
						}
						// Turns CR, LF and their percent-encoded forms into spaces, so the realm
						// stays on one header line.
						basicRealm = basicRealm.replaceAll("(\\r|\\n|%0d|%0a)", " ");
						idcRequest.setResponseHeader("WWW-Authenticate", "Basic realm=\"" + basicRealm + "\"");
						idcRequest.sendStandardHttpErrorResponse();
						idcRequest.setResponseSent(true);
					}
				} catch( Exception e) {
					// Failures are printed, and a 500 is sent if nothing has been committed yet.
					e.printStackTrace();
					if (!response.isCommitted()) {
						((HttpServletResponse)response).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					}
				}
			}
		} else if (context.equals(((HttpServletRequest)request).getContextPath() + "/_dav")) {
			// webdav root is invoked
			sendNotFoundResponse(request, response);
		}
	}

	/**
	 * Builds its own CalvoNorRequest over the same request and response and marks the response
	 * as sent after writing the standard 404 page.
	 */
	protected void sendNotFoundResponse(ServletRequest request, ServletResponse response)
		throws IOException, ServletException
	{
		ServletContext servletContext = m_filterConfig.getServletContext();
		CalvoNorRequest idcRequest = new CalvoNorRequest(servletContext, request, response);
		idcRequest.setHttpResponseStatusCode(HttpServletResponse.SC_NOT_FOUND);
		idcRequest.sendStandardHttpErrorResponse();
		idcRequest.setResponseSent(true);
	}
	
	public void destroy()
	{
	}

	public static Object idcVersionInfo( Object obj)
	{
		// Returns a fixed release string and ignores its argument.
		return "releaseInfo=dev,releaseRevision=$Rev: 139060 $";
	}
}

/*
 * Servlet filter that sits in front of every content server request and decides whether the
 * request is handled in place, redirected, refused or passed on down the chain. init loads the app
 * server helper, may initialize the servers, records the platform and reads the SameSite setting.
 * doFilter refuses all requests if initialization failed, wraps the request in an
 * CalvoNorRequest, extracts authentication, works out the web root and servlet path from the
 * URI, and runs "processFilterEvent" on the CalvoNorData found in
 * ServletUtils.m_servletConfigMap. It then handles, in order, a login prompt, logout, a 503 for a
 * stopped server, the favicon and direct-URL headers, and finally calls chain.doFilter unless a
 * response was already sent. State is shared through the m_ fields set during initialization and
 * the static s_SameSite.
 */
package calvonor;

import calvonor.common.ClassHelper;
import calvonor.common.StringUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import weblogic.servlet.internal.ServletResponseImpl;

public class IdcFilter implements Filter {
	public static final int WEBLOGIC = 1;
	public static final int JBOSS = 3;
	public static final int OTHER = 4;

	/**
	 * Set once in init to WEBLOGIC, JBOSS or OTHER from the platform check.
	 */
	public int m_AppServerType;
	public FilterConfig m_filterConfig = null;
	/**
	 * Once set, doFilter rejects every request with a ServletException that chains this one; only
	 * initContentServer sets it and no method here resets it.
	 */
	public ServletException m_lastException = null;
	/**
	 * Filled by ServletUtils.initializeAllServers; initContentServer reads DefaultContextRoot,
	 * UseLocalLogout, LogoutUrlMap and DoNotServeFaviconForTopWebRoot from it.
	 */
	public Map m_initData = null;
	/**
	 * Must start and end with '/', because it is joined directly with relative paths, e.g. "/cs/"
	 * + "login/" gives "/cs/login/"; replaced by the DefaultContextRoot init value.
	 */
	public String m_defaultContextRoot = "/cs/";
	public boolean m_doNotServeFaviconForTopWebRoot = false;
	/**
	 * When true, initContentServer runs on every doFilter call instead of once in init.
	 */
	public boolean m_lateStartup;
	public boolean m_useLegacyAuth = false;
	public boolean m_useLocalLogout = false;
	/**
	 * Keys are "host:port", "host" or a bare port; values are the redirect URLs that getLogoutUrl
	 * returns.
	 */
	public Properties m_logoutUrlMap = null;
	/**
	 * Session cookies whose values addSameSiteCookieAttribute rewrites.
	 */
	private final List<String> m_sessionCookieNames = Arrays
			.asList(new String[] { "JSESSIONID", "_WL_AUTHCOOKIE_JSESSIONID" });
	/**
	 * SameSiteCookie values are matched exactly after trimming, so "lax" is ignored and the
	 * default stays.
	 */
	private final List<String> m_sameSiteCookieOptions = Arrays
			.asList(new String[] { "Strict", "Lax", "None" });

	private static final String DIRECT_URL_CSP_SANDBOX_EXEMPT_EXTENSIONS = "DirectUrlContentSecurityPolicySandboxExemptExtensions";
	private static final String DEFAULT_DIRECT_URL_CSP_SANDBOX_EXEMPT_EXTENSIONS = "pdf,mp4";
	/**
	 * Upper bound for sandbox exemptions: an extension must be in this list and in the configured
	 * list, so configuration can only narrow it.
	 */
	private static final List<String> DIRECT_URL_CSP_SANDBOX_SAFE_EXTENSIONS = Arrays
			.asList(new String[] { "pdf", "mp4", "webm", "ogv", "mp3", "ogg", "wav" });

	/**
	 * Static, so all instances of this filter share it and the last init that reads a valid value
	 * wins.
	 */
	private static String s_SameSite = "Lax"; // possible values: Lax, Strict, None

	public void destroy() {
		ServletUtils.shutdownServletIntegration();
	}

	/**
	 * Sets up the environment before anything else reads it; a failure to load the helper class is
	 * only printed, leaving ServletUtils.m_helper unchanged.
	 */
	public void init(FilterConfig filter) throws ServletException {
		m_filterConfig = filter;
		m_initData = new HashMap();
		ServletUtils.initEnvironment(filter.getServletContext());
		String helperClassname = filter.getInitParameter("AppServerHelperClass");
		if (null == helperClassname) {
			helperClassname = "calvonor.DefaultAppServerHelper";
		}
		try {
			Class c = Class.forName(helperClassname);
			if (null != c) {
				ServletUtils.m_helper = (AppServerHelper) c.newInstance();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Only the exact string "1" enables the flag; "true" leaves it false.
		Object authObj = filter.getInitParameter("UseLegacyAuth"); 
		if (authObj != null && authObj instanceof String) {
			m_useLegacyAuth = ((String)authObj).equals("1");
		}
		
		Object startupObj = filter.getInitParameter("LateStartup");
		if (startupObj != null && startupObj instanceof String) {
			m_lateStartup = ((String)startupObj).equals("1");
		}
		
		// A ServletException from initContentServer propagates out of init here; with late startup
		// it surfaces on the first request instead.
		if (!m_lateStartup) {
			initContentServer();
		}

		if (ServletUtils.checkAppServerPlatform("WebLogic")) {
			m_AppServerType = WEBLOGIC;
		} else if (ServletUtils.checkAppServerPlatform("JBoss")) {
			m_AppServerType = JBOSS;
		} else {
			m_AppServerType = OTHER;
		}

		// With late startup m_defaultContextRoot is still "/cs/" here, since DefaultContextRoot
		// has not been read yet.
		String sameSite = ServletUtils.getEnvironmentValue(m_defaultContextRoot, "SameSiteCookie");
		if (sameSite != null && m_sameSiteCookieOptions.contains(sameSite.trim())) {
			s_SameSite = sameSite.trim();
		}
	}

	/**
	 * Runs once from init or on every request with late startup, and copies the init values into
	 * fields; the finally block reports init errors on success and on failure.
	 */
	public void initContentServer() throws ServletException {
		try {
			ServletUtils.initializeAllServers(m_filterConfig, m_initData);

			Object oRoot = m_initData.get("DefaultContextRoot");
			if (oRoot != null) {
				m_defaultContextRoot = oRoot.toString();
			}
			String oLogout = (String) m_initData.get("UseLocalLogout");
			if (oLogout != null) {
				m_useLocalLogout = StringUtils.convertToBool(oLogout, false);
			}

			m_logoutUrlMap = (Properties) m_initData.get("LogoutUrlMap");
			String oNoFav = (String) m_initData.get("DoNotServeFaviconForTopWebRoot");
			if (oNoFav != null) {
				m_doNotServeFaviconForTopWebRoot = StringUtils.convertToBool(oNoFav, false);
			}
		} catch (ServletException e) {
			// Grab the last exception generated during initialization for use later
			// when processing requests
			m_lastException = e;
			// Rethrown so init or the current request fails, while m_lastException keeps later
			// requests failing too.
			throw e;
		} finally {
			// Write init errors into the log so they can be diagnosed.
			ServletUtils.reportInitErrors(m_filterConfig.getServletContext());
		}

	}

	/*
	 * Handles the http communication between a client and server.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		// With late startup, initialize the content server here.
		if (m_lateStartup) {
			initContentServer();
		}
		
		// A null map means server initialization never built any servlet configuration.
		Map<String, CalvoNorData> servletConfigMap = ServletUtils.m_servletConfigMap;
		// Ensure the environment was properly initialized before servicing the
		// request.
		if (servletConfigMap == null || m_lastException != null) {
			String msg = "IDC Server is not successfully initialized.";
			if (m_lastException != null) {
				msg += " The error generated during initialization is: " + m_lastException.getMessage();
			} else {
				msg += " An internal system error prevented initialization.";
			}
			ServletException e = new ServletException(msg);
			if (m_lastException != null) {
				e.initCause(m_lastException);
			}
			throw e;
		}
		ServletContext servletContext = m_filterConfig.getServletContext();

		// All later steps work on this wrapper, which carries request attributes, local parameters
		// and the response-sent flag.
		CalvoNorRequest idcRequest = new CalvoNorRequest(servletContext, request, response);

		boolean doMBeanTesting = false; // for testing
		if (doMBeanTesting) {
			ServletUtils.getMbeanData(idcRequest.m_servletConfig);
		}

		// Must run before supportsSessionLogin and the "auth-user" read below, which depend on
		// what it extracts.
		ServletUtils.checkAndExtractAuthentication(idcRequest);
		
		boolean supportsSessionLogin = supportsSessionLogin(idcRequest);
		
		// mark session logins of authenticated, non-anonymous users
		String curUser = (String) idcRequest.getRequestAttribute("auth-user");
		// Empty and "anonymous" users are not marked as session logins.
		if (supportsSessionLogin && (curUser != null && curUser.length() > 0 && !curUser.equals("anonymous"))) {
			idcRequest.setLocalParameter("issessionlogin", "1");
		}

		addHSTSResponseHeaders(idcRequest);

		// Try to find the servlet config to handle this request
		// OK, try to figure out where to go now
		CalvoNorData servletConfig = null;
		String uri = null;
		String parseableUri = null;
		String webRoot = "/cs/";
		Object uriObj = idcRequest.getRequestAttribute("uri");
		String defaultServletPath = null;
		if (uriObj != null) {
			uri = uriObj.toString(); // Something like: "/cs/login/loginbasic.htm"
			ServletUtils.validateJsonRequest(uri, idcRequest);
			parseableUri = uri;
		}

		boolean doingLogin = false;
		if (uri != null) {
			// Only secure requests get the SameSite rewrite, and only while the response is
			// uncommitted, since cookies cannot change after commit.
			if (request.isSecure()) {
				// apply SameSite attribute to the session cookies
				if (!response.isCommitted()) {
					addSameSiteCookieAttribute((HttpServletResponse) response, (HttpServletRequest) request);
				}
			}
			// check to see if we are doing a login
			int index = uri.indexOf("/login/");
			// Detects a login URI. E.g. "/cs/login/loginbasic.htm": "/login/" at 3, first '/'
			// after position 0 at 3, 3 >= 3, so login. "/a/b/login/x": "/login/" at 4, first '/'
			// at 2, and no "/cs/login/", so not login. Image paths never count.
			if (index >= 0 && uri.indexOf("/images/") < 0) {
				// found login, now make sure there is nothing before it
				int testIndex = uri.indexOf('/', 1);
				if (testIndex >= index || testIndex < 0 || uri.indexOf(m_defaultContextRoot + "login/", 0) >= 0) {
					doingLogin = true;
				}
			}
			// "> 0" requires the marker after the first character. These URIs go straight down the
			// chain after the redirect check and skip all content server processing.
			if (uri.indexOf("adfAuthentication") > 0 || uri.indexOf("j_security_check") > 0) {
				HttpSession session = idcRequest.getSession();
				// Captured before the chain runs so it can be put back on the same session
				// afterwards.
				String successUrl = (String) session.getAttribute("success_url");
				// An empty or missing WhitelistRedirectUrlDomains falls back to
				// WhitelistEndUrlDomains.
				String whitelistedRedirectUrlDomains = ServletUtils.getEnvironmentValue(m_defaultContextRoot, "WhitelistRedirectUrlDomains");
				if (whitelistedRedirectUrlDomains == null || whitelistedRedirectUrlDomains.trim().isEmpty()) {
					whitelistedRedirectUrlDomains = ServletUtils.getEnvironmentValue(m_defaultContextRoot,
							"WhitelistEndUrlDomains");
				}
				// ValidateRedirectUrl defaults to ValidateEndUrl, which defaults to true, so
				// validation is on unless turned off.
				Boolean validateRedirectUrl =  StringUtils.convertToBool(ServletUtils.getEnvironmentValue(m_defaultContextRoot, "ValidateRedirectUrl"),
						StringUtils.convertToBool(ServletUtils.getEnvironmentValue(m_defaultContextRoot, "ValidateEndUrl"), true));
				if (validateRedirectUrl) {
					ServletUtils.validateRedirectUrls(idcRequest, whitelistedRedirectUrlDomains);
				}
				chain.doFilter(request, response);
				if (idcRequest.m_request.getParameter("login") != null) {
					// Restore the success_url in the session after login
					if (successUrl != null) {
						session.setAttribute("success_url", successUrl);
					}
				}
				return;
			}
		}
		// now look for the jump URL so we can find the correct servlet
		if (doingLogin) {
			String targetUrl = null;

			// Only on WebLogic is the form-auth target URL stored in the session consulted.
			if (ServletUtils.checkAppServerPlatform("WebLogic")) {
				// fix up fronting path on weblogic version
				HttpSession session = idcRequest.getSession();
				targetUrl = (String) session.getAttribute("weblogic.formauth.targeturl");
			}

			if (targetUrl != null) // retrieve uri path from target url
			{
				// targetUrl is of form 'protocol://host/path' so should retrieve 'path'
				int index = targetUrl.indexOf("//");
				if (index > 0) // if true, found host
				{
					index = targetUrl.indexOf('/', index + 2);
					if (index >= 0) // if true, found path
					{
						parseableUri = targetUrl.substring(index);
					}
				}
				else
				{
					parseableUri = targetUrl;
				}
			}
		}

		if (parseableUri != null) {
			webRoot = parseableUri;

			// now get the web root that might be present in the url..
			int index = parseableUri.indexOf(m_defaultContextRoot);
			if (index >= 0) {
				webRoot = m_defaultContextRoot; // usually will be /cs/

				// Extract the servlet path that was used to reach this page
				index += m_defaultContextRoot.length();
				defaultServletPath = "/"
						+ (index < parseableUri.length() ? parseableUri.substring(index) : "");
			}

			webRoot = ServletUtils.fixUpRelativePathForTesting(webRoot);
		}
		// A bare "/" or a portal.htm path outside login is sent home: these local parameters ask
		// the content server to redirect to the default context root.
		if (!doingLogin && (webRoot.equals("/") || webRoot.contains("/portal.htm/")) && !webRoot.equals(m_defaultContextRoot)) {
			webRoot = m_defaultContextRoot;
			idcRequest.setLocalParameter("uri", webRoot);
			idcRequest.setLocalParameter("servletredirecttohome", "1");
			idcRequest.setLocalParameter("servletredirecturl", webRoot);
			idcRequest.setLocalParameter("servletdoredirect", "1");
		}
		
		if (doingLogin) {
			// might be forward (or the first page), so do checks
			boolean isAdmin = false;
			if (parseableUri != null) {
				// Strip off any arguments to check whether the page references -admin
				int index = parseableUri.indexOf('?');
				String testUri = parseableUri;
				if (index > 0) {
					testUri = parseableUri.substring(0, index);
				}
				if (testUri.indexOf("cs-admin/pxs") >= 0) {
					isAdmin = true;
				}

				idcRequest.setLocalParameter("authTargetUrl", parseableUri);
			}

			idcRequest.setLocalParameter("authShowLoginForm", "1");
			
			// Form based login error condition
			Exception servletErrException = (Exception)request.getAttribute("javax.servlet.error.exception");
			if (servletErrException != null) {
				idcRequest.setLocalParameter("authException", servletErrException);
			}
			else {
				// Login error page was requested
				if (uri != null && uri.endsWith("/login/error.htm")) {
					Exception e = new Exception("Invalid username/password combination.");
					idcRequest.setLocalParameter("authException", e);
				}
			}

			// force redirect going to entry point
			uri = webRoot + "idcplg/";
			if (isAdmin) {
				uri += "cs-admin/pxs";
			}
		}
		
		// E.g. "/cs/cs-admin/pxs"; used both for the lookup here and for the 503 check further
		// down.
		String adminKey = webRoot + "cs-admin/pxs";
		boolean isAdminServer = false;
		if (uri != null && uri.endsWith("/cs-admin/pxs")) {
			// Admin server has to be defined, so just use it
			isAdminServer = true;
			servletConfig = servletConfigMap.get(adminKey);
		} else {
			servletConfig = servletConfigMap.get(webRoot);
		}

		if (servletConfig != null) {
			// A config that cannot receive requests gets no processing here, but the request still
			// continues below.
			if (servletConfig.m_canReceiveRequests) {
				ServletUtils.executeContentServerIntegrateMethodOnConfig("processFilterEvent",
						idcRequest, servletConfig);
			}
		} else {
			// No special servlet path for this. Use the default
			if (!isAdminServer) {
				// Without a matching config the default integration runs, except on the admin
				// path, which gets no processing at all.
				ServletUtils.executeContentServerIntegrateMethod(idcRequest, "processFilterEvent",
						3);
			}
		}

		// The server is letting us know it needs a login prompt
		if (ServletUtils.searchForBoolean(idcRequest, "ispromptlogin", false)
				&& !idcRequest.getResponseSent()) {

			handleLoginPrompt(idcRequest, supportsSessionLogin);
		}

		// Okay, now do logout if that was requested
		if (idcRequest.getLocalParameter("doLogout") != null) {

			HttpServletResponse resp = (HttpServletResponse) idcRequest.m_response;
			HttpServletRequest req = (HttpServletRequest) idcRequest.m_request;
			CalvoNorData servletData = idcRequest.m_servletConfig;
			HttpSession session = req.getSession(false);

			// E.g. m_relativeWebRoot "/cs/" gives "/cs/idcplg?IdcService=LOGOUT", or with the
			// admin path "/cs/idcplg/cs-admin/pxs?IdcService=LOGOUT".
			StringBuilder builder = new StringBuilder();
			builder.append(servletData.m_relativeWebRoot);
			builder.append("idcplg");
			if (isAdminServer) {
				builder.append("/cs-admin/pxs");
			}
			builder.append("?IdcService=LOGOUT");
			
			// Order of precedence: a mapped logout URL, then session logout through
			// adfAuthentication with end_url pointing back to the LOGOUT service, then the app
			// server logout followed by a direct redirect.
			String redirURL = getLogoutUrl(idcRequest);
			
			if (redirURL != null) {
				resp.sendRedirect(redirURL);
			} 
 			else if (supportsSessionLogin && !m_useLegacyAuth && !m_useLocalLogout) {
				session.setAttribute("end_url", builder.toString());
				resp.sendRedirect(servletData.m_contextRoot + "adfAuthentication?logout=true");
			} 
			else {
				// Log out through the app server specific code.
				idcRequest.logout();

				resp.sendRedirect(builder.toString());
			}

			// Every branch sent a redirect, so later steps and the chain are skipped.
			idcRequest.setResponseSent(true);
		}

		if (!idcRequest.getResponseSent()) {
			// Fall through: Try to figure out if we can service this request
			boolean allowFixup = false;
			boolean sentResponse = false;
			// Admin requests, or requests whose owning web root is already known, get a path fixup
			// only when a config was found; other requests may get the 503 handling below.
			if (isAdminServer
					|| (idcRequest.getRequestAttribute("OwningRelativeWebRoot") != null)) {
				// Only fix up the servlet path when a servlet config was found
				allowFixup = (null != servletConfig);
			} else {
				allowFixup = true;
				CalvoNorData adminServletConfig = servletConfigMap
						.get(adminKey);
				// The 503 response applies only when an admin server is configured, and never to
				// image or resource paths.
				if (null != adminServletConfig) {
					// Detect if a resource file is being requested. We don't want to use the
					// 503 solution there.
					boolean isResourceUrl = (null != defaultServletPath)
							&& (defaultServletPath.startsWith("/images") || defaultServletPath
									.startsWith("/resources/"));
					if (!isResourceUrl) {
						// Missing or stopped config: a 503 is sent, with the admin server's
						// ServerUnavailableMessage as the text when it is defined.
						if ((null == servletConfig) || !servletConfig.m_isRunning) {
							// Set the HTTP response code
							idcRequest.setHttpResponseStatusCode(
									HttpServletResponse.SC_SERVICE_UNAVAILABLE);

							Object oMsg = adminServletConfig
									.getAttribute("ServerUnavailableMessage");
							if (oMsg != null) {
								String encoding = (String) adminServletConfig
										.getAttribute("PageCharset");
								if (encoding == null) {
									// PageCharset falls back to "utf-8" for the error page
									// encoding.
									encoding = "utf-8";
								}
								idcRequest.setRequestAttribute("responseencoding", encoding);
								String errMsg = oMsg.toString();
								idcRequest.setHttpResponseErrorMessage(errMsg);
							}
							
							// Send the response before the filter chain below.
							idcRequest.sendStandardHttpErrorResponse();
							
							// The response was delivered, so don't deliver it again.
							sentResponse = true;
							
							// Ensure the filter chain is not executed further below.
							idcRequest.setResponseSent(true);
						}
					}
				}
			}
			if (allowFixup && !sentResponse) {
				// Check and see whether we should serve the favicon.ico for
				// the top of the web root.
				if ((null == defaultServletPath) && webRoot.startsWith("/favicon.ico")
						&& !m_doNotServeFaviconForTopWebRoot) {
					RequestDispatcher rd = ((HttpServletRequest) request)
							.getRequestDispatcher(m_defaultContextRoot
									+ "images/miredex/favicon.ico");
					rd.forward(request, response);
					idcRequest.setResponseSent(true);
					sentResponse = true;
				} else {
					// defaultServletPath may be null here, when the URI was not under the default
					// context root.
					ServletUtils.fixupUriPath(idcRequest, defaultServletPath);
				}
			}

			// Direct URLs under "/groups/" are marked as not cacheable.
			String servletPath = (String) idcRequest.getRequestAttribute("javax.servlet.include.servlet_path");
			if (null != servletPath && servletPath.indexOf("/groups/") >= 0) {
				idcRequest.setResponseHeader("Cache-Control", "no-cache, no-store");
				idcRequest.setResponseHeader("Pragma", "no-cache");
				idcRequest.setResponseHeader("Expires", "0");
				// Set the Content-Security-Policy so that active content is prevented in
				// classic-style direct URLs. This does not apply to the secure logs.
				if ((null != servletConfig) && !servletPath.startsWith("/groups/secure/logs/")) {
					Map<String, String> envProps = (Map<String, String>) servletConfig
							.getAttribute("SharedObjectsEnv");
					// The sandbox header is on by default once SharedObjectsEnv exists, and is
					// left out for exempt media files.
					if ((null != envProps)
							&& StringUtils.convertToBool(
									envProps.get("UseContentSecurityPolicyHeader"), true)
							&& !isDirectUrlCspSandboxExempt(servletPath, envProps)) {
						idcRequest.setResponseHeader("Content-Security-Policy", "sandbox");
						idcRequest.setResponseHeader("X-Content-Security-Policy", "sandbox");
					}
				}
			}

			// The chain is reached only when no earlier step sent the response.
			if (!sentResponse) {
				// Do the first pass of filter processing
				chain.doFilter(request, response);
			}
		}
	}

	/**
	 * E.g. "/groups/public/doc.PDF" gives "pdf", which is in the safe list and, with no setting,
	 * in the default "pdf,mp4", so it is exempt. "x.html" is never exempt, even if configured; a
	 * path ending in '.' or with no '.' is not exempt.
	 */
	private boolean isDirectUrlCspSandboxExempt(String servletPath, Map<String, String> envProps) {
		int extensionIndex = servletPath.lastIndexOf('.');
		if ((extensionIndex < 0) || (extensionIndex == servletPath.length() - 1)) {
			return false;
		}

		String extension = servletPath.substring(extensionIndex + 1).toLowerCase(Locale.ROOT);
		if (!DIRECT_URL_CSP_SANDBOX_SAFE_EXTENSIONS.contains(extension)) {
			return false;
		}

		String configuredExtensions = envProps.get(DIRECT_URL_CSP_SANDBOX_EXEMPT_EXTENSIONS);
		if ((null == configuredExtensions) || configuredExtensions.trim().isEmpty()) {
			configuredExtensions = DEFAULT_DIRECT_URL_CSP_SANDBOX_EXEMPT_EXTENSIONS;
		}

		// Entries are trimmed and lowercased, so " MP4 " matches "mp4".
		for (String configuredExtension : configuredExtensions.split(",")) {
			if (extension.equals(configuredExtension.trim().toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads UseRedirectedAuthPrompt on every call; defaults to false and is always false for
	 * WebDAV requests.
	 */
	public boolean supportsSessionLogin(CalvoNorRequest idcRequest) {
		String useRedirectedAuthPrompt = m_filterConfig.getInitParameter("UseRedirectedAuthPrompt");

		return StringUtils.convertToBool(useRedirectedAuthPrompt, false)
				&& !ServletUtils.searchForBoolean(idcRequest, "iswebdav", false);
	}

	/**
	 * Chooses one of three login prompts: redirect to adfAuthentication, a WebLogic access check,
	 * or a BASIC challenge; all of them end with the response marked as sent.
	 */
	public void handleLoginPrompt(CalvoNorRequest idcRequest, boolean supportsSessionLogin) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) idcRequest.m_request;
		HttpServletResponse resp = (HttpServletResponse) idcRequest.m_response;

		ServletContext servletContext = idcRequest.m_servletContext;

		if (supportsSessionLogin && !m_useLegacyAuth) {
			// Redirect the user to the ContentServer login page
			String uri = req.getRequestURI();
			String query = req.getQueryString();

			StringBuilder builder = new StringBuilder();
			CalvoNorData servletData = idcRequest.m_servletConfig;
			builder.append(servletData.m_contextRoot);
			builder.append("adfAuthentication?login=true");

			// Set the success URL on the HTTP session and then redirect to the login page
			StringBuilder successUrlBuilder = new StringBuilder();
			successUrlBuilder.append(uri);
			if (query != null && query.length() > 0) {
				successUrlBuilder.append('?');
				successUrlBuilder.append(query);
			}
			HttpSession session = req.getSession(true);
			session.setAttribute("success_url", successUrlBuilder.toString());
			// Also pass the success url as a query parameter unless SameSite is None
			if (!s_SameSite.equals("None")) {
				builder.append("&success_url=" + URLEncoder
						.encode(successUrlBuilder.toString(), StandardCharsets.UTF_8.toString()));
			}

			String redirectURL = builder.toString();
			resp.sendRedirect(redirectURL);
			idcRequest.setResponseSent(true);
		} else if (supportsSessionLogin && ServletUtils.checkAppServerPlatform("WebLogic")) {
			// WLS only, trigger the app server to do a login

			// The login path is not important. This is basically to trigger the WLS
			// auth scheme.
			req.setAttribute("webflow_resource", "/_idcauth");

			Boolean retVal = Boolean.TRUE;

			try {
				// Through reflection, treats the servlet context as WebAppServletContext, fetches
				// its security manager and calls checkAccess(req, resp, true); a false result is
				// only logged in debug mode.
				ClassHelper appContextHelper = new ClassHelper();
				appContextHelper
						.initWithoutInstatiate("weblogic.servlet.internal.WebAppServletContext");
				appContextHelper.initWithObject(servletContext);

				ClassHelper securityManagerHelper = new ClassHelper();
				securityManagerHelper.initWithoutInstatiate(
						"weblogic.servlet.security.internal.ServletSecurityManager");
				securityManagerHelper.initWithObject(appContextHelper.invoke("getSecurityManager"));

				Method checkAccessMethod = securityManagerHelper.m_class.getMethod("checkAccess",
						Class.forName("javax.servlet.http.HttpServletRequest"),
						Class.forName("javax.servlet.http.HttpServletResponse"), boolean.class);
				retVal = (Boolean) checkAccessMethod.invoke(securityManagerHelper.m_obj, req, resp,
						Boolean.TRUE);
			} catch (Exception e) {
				// Any reflection or access failure becomes a ServletException that keeps the
				// original cause.
				ServletException se = new ServletException("Could not authenticate user");
				se.initCause(e);
				throw se;
			}

			if (!retVal.booleanValue() && ServletUtils.m_isDebug) {
				servletContext.log("Failed access to redirected secure URL");
			}
		} else {
			// Trigger BASIC auth login
			String basicRealm = (String) idcRequest.getLocalParameter("IdcBasicAuthRealm");
			idcRequest.setHttpResponseStatusCode(HttpServletResponse.SC_UNAUTHORIZED);
			if (null == basicRealm) {
				basicRealm = "WebLogic Server";
			}
			// CR, LF and their percent-encoded forms become spaces so the header stays on one
			// line, e.g. "My\nRealm" becomes "My Realm".
			basicRealm = basicRealm.replaceAll("(\\r|\\n|%0d|%0a)", " ");
			idcRequest.setResponseHeader("WWW-Authenticate", "Basic realm=\"" + basicRealm + "\"");
			idcRequest.sendStandardHttpErrorResponse();
		}

		idcRequest.setResponseSent(true);
	}

	public String getLogoutUrl(CalvoNorRequest idcRequest) {

		if (null == m_logoutUrlMap)
			return null;

		HttpServletRequest req = (HttpServletRequest)idcRequest.m_request;
		String reqURL = req.getRequestURL().toString();
		String name = null;
		String nameAndPort = null;
		int port = idcRequest.m_request.getLocalPort();

		Set<String> keys = m_logoutUrlMap.stringPropertyNames();
		String redirURL = null;

		int index = reqURL.indexOf("//");
		if (index > 0) {
			int index2 = reqURL.indexOf('/', index+2);
			if (index2 < 0) {
				index2 = reqURL.length();
			}
			nameAndPort = reqURL.substring(index+2, index2);
			index = nameAndPort.indexOf(':');
			if (index >= 0) {
				name = nameAndPort.substring(0, index);
			} else {
				name = nameAndPort;
				// With no port in the URL, the local port is used, so "host:port" keys still
				// match.
				nameAndPort = name + ':' + Integer.toString(port);
			}
		} 

		if ( nameAndPort != null ) {
			for (String k : keys) {
				if (nameAndPort.equalsIgnoreCase(k)) {
					redirURL = m_logoutUrlMap.getProperty(k);
					break;
				}
			}
		}
		if ( redirURL == null ) {
			if ( name != null ) {
				for (String k : keys) {
					if (name.equalsIgnoreCase(k)) {
						redirURL = m_logoutUrlMap.getProperty(k);
						break;
					}
				}
			}
		}
		if ( redirURL == null ) {
			if ( port > 0 ) {
				String strPort = Integer.toString(port);
				for (String k : keys) {
					if (strPort.equals(k)) {
						redirURL = m_logoutUrlMap.getProperty(k);
						break;
					}
				}
			}
		}
		return redirURL;
	}
	
	/**
	 * Only WebLogic responses expose their cookies, so other responses are left untouched. The
	 * attribute is appended to the cookie value, e.g. "abc" becomes "abc; SameSite=Lax", and the
	 * cookie is marked secure.
	 */
	private void addSameSiteCookieAttribute(HttpServletResponse response, HttpServletRequest request) {
		if (!(response instanceof ServletResponseImpl)) {
			return;
		}
		// Only WebLogic responses give access to the cookies to modify here.
		for (String name : m_sessionCookieNames) {
			Cookie cookie = ((ServletResponseImpl) response).getCookie(name);
			if (cookie != null) {
				cookie.setSecure(true);
				cookie.setValue(cookie.getValue() + "; SameSite=" + s_SameSite);
			}
		}
	}

	/**
	 * Adds Strict-Transport-Security only when EnableHSTSResponseHeaders is true, e.g.
	 * "max-age=31536000; includeSubDomains". HSTSMaxAgeSeconds is copied as given, without numeric
	 * checks.
	 */
	public void addHSTSResponseHeaders(CalvoNorRequest idcRequest) {
		String enableHSTSResponseHeaders = ServletUtils.getEnvironmentValue(m_defaultContextRoot,
				"EnableHSTSResponseHeaders");
		if (StringUtils.convertToBool(enableHSTSResponseHeaders, false)) {
			StringBuilder value = new StringBuilder();

			String maxAgeSeconds = ServletUtils.getEnvironmentValue(m_defaultContextRoot,
					"HSTSMaxAgeSeconds");
			if (maxAgeSeconds == null || maxAgeSeconds.isEmpty()) {
				maxAgeSeconds = "31536000"; // default 1 year
			}
			value.append("max-age=").append(maxAgeSeconds);

			String includeSubDomains = ServletUtils.getEnvironmentValue(m_defaultContextRoot,
					"HSTSIncludeSubDomains");
			if (StringUtils.convertToBool(includeSubDomains, false)) {
				value.append("; includeSubDomains");
			}

			String preload = ServletUtils.getEnvironmentValue(m_defaultContextRoot,
					"HSTSPreload");
			if (StringUtils.convertToBool(preload, false)) {
				value.append("; preload");
			}

			idcRequest.setResponseHeader("Strict-Transport-Security", value.toString());
		}
	}

	/**
	 * Returns a fixed release string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 175591 $";
	}
}

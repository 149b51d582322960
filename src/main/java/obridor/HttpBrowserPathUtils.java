/*
 * Works out the browser-facing protocol, host address, CGI paths and web roots used when building
 * URLs in HTML page responses, and caches the result for each request. Settings are read once into
 * static fields by checkInit. computeFullHttpPaths is the entry point: it keeps one
 * HttpBrowserPathInfo in the ExecutionContext and lets a plugin filter fill in the paths. If the
 * paths are still missing, it runs extractBrowserPathInfo, which reads request headers, cookies
 * and the environment, and then determineBrowserUrl, which assembles the URLs. The results are
 * kept in three slots on that info object (browser-relative, absolute and admin), so later calls
 * in the same request reuse them.
 */
package obridor;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataSerializeUtils;
import zendatra.server.DirectoryLocator;
import zendatra.shared.DocumentPathBuilder;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

/**
 * Holds only static state and helpers; the static fields are process-wide settings shared by all
 * threads once checkInit has run.
 */
public class HttpBrowserPathUtils
{
  /*Centralized code to compute url paths for html page response services. */
  
  public static volatile boolean m_isInit = false;
  /**
   * Used only as the lock object for the one-time settings load.
   */
  public static boolean[] m_syncObj = new boolean[] { true };
  /**
   * When set, its scheme and host part take priority over request headers for the browser host and
   * protocol.
   */
  public static String m_httpBrowserFullCgiPath = null;
  public static boolean m_useSSL = false;
  public static boolean m_adminUseSSL = false;
  public static boolean m_adminUsesAbsolutePath = false;
  /**
   * When true, HTTP_HOST is used as a plain host name and is not split into host and port.
   */
  public static boolean m_httpHostDoesNotHavePort = false;
  public static boolean m_httpIgnorePortNumberForIsSslComputation = false;
  public static boolean m_httpIgnoreWebServerInternalPortNumber = false;
  public static boolean m_httpIgnoreServerNameForHostName = false;
  /**
   * Compared as an exact string with the browser port, so "443" matches but "0443" does not.
   */
  public static String m_sslPort = "443";
  
  public static boolean m_httpUseIsHttpsRequestHeader = true;
  
  public static boolean m_useIsSslCookie = false;
  public static String m_isSslCookieName = "UseSSL";
  
  public static boolean m_useHostAddressCookie = false;
  public static String m_hostAddressCookieName = "HttpServerAddress";

  /**
   * When true, absolute URLs are built from the browser's own host and paths, the same way as
   * relative ones.
   */
  public static boolean m_absoluteUrlUsesBrowserPath = false;
  public static boolean m_absoluteUrlHasRelativeSSL = false;
  
  /**
   * Used as the absolute host address only when the SSL choice for a URL differs from the
   * configured UseSSL.
   */
  public static String m_alternateWebAddress = null;
  public static boolean m_useAlternateWebAddress = false;
  
  /**
   * Set by the mere presence of a web-root setting; when true, absolute web roots come from
   * DirectoryLocator instead of being built from the host prefix.
   */
  public static boolean m_isSimpleAbsoluteWebAddress = false;
  public static boolean m_isSimpleAbsoluteCgiAddress = false;
  
  public static boolean m_isTestMode = false;

  /**
   * Double-checked lazy load: the unsynchronized read skips the lock on every later call, and the
   * second check inside the lock stops two racing threads from both loading. Settings are read
   * only once, so later changes to the shared environment are not seen.
   */
  public static void checkInit()
  {
    if (m_isInit)
    {
      return;
    }
    synchronized (m_syncObj)
    {
      if (!m_isInit)
      {
        // Get config
        m_httpBrowserFullCgiPath = getConfigString("HttpBrowserFullCgiPath", m_httpBrowserFullCgiPath);
        
        m_useSSL = getConfigBool("UseSSL", false);
        // The admin SSL choice defaults to the general UseSSL value read just above, so this line
        // must stay after that one.
        m_adminUseSSL = getConfigBool("HttpBrowserUseAdminSSL", m_useSSL);
        m_adminUsesAbsolutePath = getConfigBool("HttpBrowserAdminUsesAbsolutePath", false);
        m_httpHostDoesNotHavePort = getConfigBool("HttpBrowserHttpHostDoesNotHavePort", false);
        m_httpIgnorePortNumberForIsSslComputation = getConfigBool("HttpBrowserIgnorePortNumberForIsSSLComputation", false);
        m_httpIgnoreWebServerInternalPortNumber = getConfigBool("HttpIgnoreWebServerInternalPortNumber", false);
        m_httpIgnoreServerNameForHostName = getConfigBool("HttpIgnoreServerNameForHostName", false);
        
        m_httpUseIsHttpsRequestHeader = getConfigBool("HttpUseIsHttpsRequestHeader", m_httpUseIsHttpsRequestHeader);
        
        m_sslPort = getConfigString("HttpBrowserSSLPort", m_sslPort);
        
        m_useIsSslCookie = getConfigBool("HttpBrowserUseIsSslCookie", false);
        m_isSslCookieName = getConfigString("HttpBrowserIsSslCookieName", m_isSslCookieName);

        m_useHostAddressCookie = getConfigBool("HttpBrowserUseHostAddressCookie", false);
        m_hostAddressCookieName = getConfigString("HttpBrowserHostAddressCookieName", m_hostAddressCookieName);
        
        m_absoluteUrlUsesBrowserPath = getConfigBool("HttpBrowserAbsoluteUrlUsesBrowserPath", m_absoluteUrlUsesBrowserPath);
        m_absoluteUrlHasRelativeSSL = getConfigBool("HttpBrowserAbsoluteUrlHasRelativeSSL", false);
        
        m_alternateWebAddress = getConfigString("HttpBrowserAlternateWebAddress", m_alternateWebAddress);
        // getConfigString already maps an empty value to the default, so this is true only when a
        // non-empty alternate address is configured.
        m_useAlternateWebAddress = ((m_alternateWebAddress != null) && (m_alternateWebAddress.length() != 0));
        
        /* Absolute URL settings overrides. */
        String absoluteWebRoot = getConfigString("HttpAbsoluteWebRoot", null);
        String absoluteBaseRoot = getConfigString("HttpBaseWebRoot", null);
        // Only whether these roots exist matters here; their values are not read.
        m_isSimpleAbsoluteWebAddress = ((absoluteWebRoot != null) || (absoluteBaseRoot != null));
        
        String absoluteCgiRoot = getConfigString("HttpAbsoluteCgiRoot", null);
        m_isSimpleAbsoluteCgiAddress = (absoluteCgiRoot != null);
        
        
        /* Test config */
        m_isTestMode = getConfigBool("HttpBrowserIsTestMode", false);
        
        // Done!
        m_isInit = true;
      }
    }
  }

  /**
   * Returns at once when the stored slot already has a CGI path, unless the caller asked for a
   * different external relative root. Otherwise it offers the work to the "computeBrowserCgiPath"
   * filter and then, if that filter left the slot empty, runs extraction and URL building. The
   * caller's pathResults receives the answer.
   */
  public static void computeFullHttpPaths(HttpBrowserPathResults pathResults, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    checkInit();
    
    Object o = cxt.getCachedObject("HttpBrowserPathInfo");
    HttpBrowserPathInfo info = null;
    HttpBrowserPathResults storedResults = null;
    
    boolean isAbsolute = pathResults.m_isAbsolutePath;
    boolean isAdmin = pathResults.m_isAdminPath;
    
    // Admin requests ignore the caller's absolute flag and take the configured admin setting, and
    // that value is written back so determineBrowserUrl later picks the same slot.
    if (isAdmin)
    {
       /* NOTE: normally not expecting admin to be combined with absolute. */
      isAbsolute = m_adminUsesAbsolutePath;
      pathResults.m_isAbsolutePath = isAbsolute;
    }

    boolean isComputed = false;
    if ((o != null) && (o instanceof HttpBrowserPathInfo))
    {
      info = (HttpBrowserPathInfo)o;
      storedResults = getStoredPathResults(info, isAbsolute, isAdmin);
      
      /* Already computed? */
      isComputed = isComputed(storedResults, pathResults);
      if ((pathResults.m_isExternalRelativeRoot) && (isComputed))
      {
        /* If external relative root changed, need to recompute. */
        pathResults.m_isExternalRelativeRoot = !checkEqualStrings(storedResults.m_relativeRoot, pathResults.m_relativeRoot);
      }
    }
    else
    {
      // First call in this request context: the new info object is cached under the same key, and
      // the cookie header is captured once for later cookie lookups.
      info = new HttpBrowserPathInfo();
      cxt.setCachedObject("HttpBrowserPathInfo", info);
      info.m_cookie = binder.getEnvironmentValue("HTTP_COOKIE");

      /* Remember reference. */
      storedResults = getStoredPathResults(info, isAbsolute, isAdmin);
    }
    
    /* Copy results. */
    pathResults.copyShallow(storedResults);

    // Sets the configured UseSSL as the default; later header, cookie, protocol or port checks can
    // override it.
    if (!info.m_determinedBrowserUseSSL)
    {
      info.m_browserUseSSL = m_useSSL;
    }

    if ((!isComputed) || (pathResults.m_isExternalRelativeRoot))
    {
      // Give filter opportunity to override.
      // Context used for input parameters and output objects.
      cxt.setCachedObject("computeCgiPathResults", pathResults);
      // The filter receives pathResults through the context key set just before it. It can fill
      // the stored slot itself, which makes the recheck below return early.
      PluginFilters.filter("computeBrowserCgiPath", null /*workspace*/, binder, cxt);
    }

    /* May have been updated by push mechanism (ex. computeBrowserCgiPath). */
    isComputed = isComputed(storedResults, pathResults);
    if ((isComputed) && (!pathResults.m_isExternalRelativeRoot))
    {
      return;
    }
        
    extractBrowserPathInfo(info, pathResults, binder, cxt);

    determineBrowserUrl(info, pathResults, binder, cxt);
  }
  
  /**
   * Null and empty strings count as equal. Example: (null, "") is true, ("", "a") is false, ("a",
   * null) is false, and otherwise the comparison is a normal equals.
   */
  public static boolean checkEqualStrings(String str1, String str2)
  {
    boolean retVal = false;

    if ((str1 == null) || (str1.length() == 0))
    {
      retVal = ((str2 == null) || (str2.length() == 0));
    }
    else if (str2 == null)
    {
      retVal = false;
    }
    else
    {
      retVal = str1.equals(str2);
    }

    return retVal;
  }

  /**
   * The admin flag wins over the absolute flag, so an admin request always uses the admin slot.
   * Each slot is created the first time it is needed and then reused, and the back-reference to
   * info is refreshed on every call.
   */
  public static HttpBrowserPathResults getStoredPathResults(HttpBrowserPathInfo info, boolean isAbsolute, boolean isAdmin)
  {
    HttpBrowserPathResults results = null;
    if (isAdmin)
    {
      if (info.m_adminPathResults == null)
      {
        info.m_adminPathResults = new HttpBrowserPathResults(isAbsolute, isAdmin, false);
      }
      results = info.m_adminPathResults;
    }
    else if (isAbsolute)
    {
      if (info.m_absolutePathResults == null)
      {
        info.m_absolutePathResults = new HttpBrowserPathResults(isAbsolute, isAdmin, false);
      }
      results = info.m_absolutePathResults;
    }
    else
    {
      if (info.m_browserPathResults == null)
      {
        info.m_browserPathResults = new HttpBrowserPathResults(isAbsolute, isAdmin, false);
      }
      results = info.m_browserPathResults;
    }
    results.m_pathInfo = info;
    return results;
  }

  /**
   * Only the stored slot's CGI path is tested; a non-empty value means the URLs for that slot are
   * already built.
   */
  public static boolean isComputed(HttpBrowserPathResults storedResults, HttpBrowserPathResults pathResults)
  {
      /* Already computed? ex. may have been updated by push mechanism */
      return ((storedResults.m_cgiPath != null) && (storedResults.m_cgiPath.length() > 0));
  }

    
  /**
   * Fills the request-wide host, port, protocol and SSL facts in info, and its CGI and relative
   * roots, at most once each. A failed host lookup leaves m_hasInfo false, so the next call tries
   * again.
   */
  public static void extractBrowserPathInfo(HttpBrowserPathInfo info, HttpBrowserPathResults pathResults, 
      DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    checkInit();

    String fullPath = null;
    if (info.m_hasInfo == false)
    {
      boolean haveHostName = false;
      boolean haveFullHostAddress = false;
      boolean determinedPort = false;
      
      String fullHostAddress = null;
        
        /* First look if full path has been configured. */
        fullPath = m_httpBrowserFullCgiPath;
        if ((fullPath != null) && (fullPath.length() > 0))
        {
          int index = fullPath.indexOf("://");
          if (index > 0)
          {
            info.m_browserProtocol = fullPath.substring(0, index);

            int index2 = fullPath.indexOf("/", index + 3);
            if (index2 > 0)
            {
              fullHostAddress = fullPath.substring(index + 3, index2);
              haveFullHostAddress = true;
            }
          }
        }
        
        /* Optionally look up from cookie. */
        if ((m_useHostAddressCookie) && (info.m_cookie != null))
        {
          // A non-empty host address cookie replaces any host taken from the configured path.
          String cookieHostAddress = DataSerializeUtils.parseCookie(info.m_cookie, m_hostAddressCookieName);
          if ((cookieHostAddress != null) && (cookieHostAddress.length() > 0))
          {
            fullHostAddress = cookieHostAddress;
            haveFullHostAddress = true;
          }
        }

      if ((!haveHostName) && (!haveFullHostAddress))
      {
        /* First look for HTTP_HOST, which may contain a port number. */
        String serverName = binder.getEnvironmentValue("HTTP_HOST");
        if ((serverName != null) && (serverName.length() > 0))
        {
          if (!m_httpHostDoesNotHavePort)
          {
            String[] results = { null, null };
            // Example: "h:8080" gives host "h" and port "8080". determinedPort is set even when no
            // port was found, so the fallback below never guesses a port for HTTP_HOST.
            parseHostAddress(serverName, results);
            if (SystemUtils.m_verbose)
            {
              Report.debug("httpprotocol", "extractBrowserPathInfo -- extracting host name and port from HTTP_HOST value " + serverName, null);
            }
            
            haveFullHostAddress = true;
            determinedPort = true;
            
            fullHostAddress = serverName;
            
            info.m_browserPort = results[1];
            info.m_browserHostName = results[0];
          }

        }
        else if (!m_httpIgnoreServerNameForHostName)
        {
          // Reached only when HTTP_HOST is empty; SERVER_NAME is then the host name, unless
          // settings say to ignore it.
          serverName = binder.getEnvironmentValue("SERVER_NAME");
        }

        if (!haveFullHostAddress)
        {
          info.m_browserHostName = serverName;
          if ((info.m_browserHostName != null) && (info.m_browserHostName.length() > 0))
          {
            haveHostName = true;
          }
        }
      }
      
      // The web server's own port is used only when no full host address was found, because that
      // address carries its own port.
      if ((!m_httpIgnoreWebServerInternalPortNumber) && (!haveFullHostAddress))
      {
      info.m_browserPort = binder.getEnvironmentValue("SERVER_PORT");
      if (SystemUtils.m_verbose)
      {
        Report.debug("httpprotocol", "extractBrowserPathInfo -- used SERVER_PORT value of " + info.m_browserPort, null);
      }
      
      }
      
      // This fallback also splits a host address taken from the configured path or cookie, which
      // were stored above but not yet parsed.
      if ((info.m_browserPort == null) && (!determinedPort))
      {
          if (!haveFullHostAddress)
          {
            // HttpServerAddress is read from the binder only when no configured or cookie address
            // exists.
            fullHostAddress = binder.getAllowMissing("HttpServerAddress");
          }
          if (fullHostAddress != null)
          {
            if (SystemUtils.m_verbose)
            {
              Report.debug("httpprotocol", "extractBrowserPathInfo -- fall back to using HttpServerAddress of " + fullHostAddress, null);
            }
            String[] results = { null, null };
            parseHostAddress(fullHostAddress, results);
            if (results[1] != null)
            {
              info.m_browserPort = results[1];
            }
            /* Assume not overridden above either. */
            if (!haveHostName)
            {
              info.m_browserHostName = results[0];
            }
          }
        }
      
      // Browser info counts as found only when a non-empty host name came out of the steps above.
      info.m_hasInfo = ((info.m_browserHostName != null) &&
          (info.m_browserHostName.length() > 0));
    }
    
    if (info.m_hasInfo)
    {
      // SSL checks run in order and the first that gives an answer wins: the IS_HTTPS value, then
      // the SSL cookie, then the protocol, then the port.
      if ((!info.m_determinedBrowserUseSSL) && m_httpUseIsHttpsRequestHeader)
      {
        String val = binder.getAllowMissing("IS_HTTPS");
        if ((val != null) && (val.length() > 0))
        {
          info.m_browserUseSSL = StringUtils.convertToBool(val, false);
          info.m_determinedBrowserUseSSL = true;
        }
      }
      
      /* Check for cookies. */
      if ((!info.m_determinedBrowserUseSSL) && (m_useIsSslCookie) && (info.m_cookie != null))
      {
        String useSslCookieVal = DataSerializeUtils.parseCookie(info.m_cookie, m_isSslCookieName);
        if (SystemUtils.m_verbose)
        {
          Report.debug("httpprotocol", "extractBrowserPathInfo -- using IsSslCookie " + useSslCookieVal, null);
        }
      
        if ((useSslCookieVal != null) && (useSslCookieVal.length() > 0))
        {
          // The protocol is cleared so it is rebuilt from the cookie's SSL answer instead of an
          // older configured scheme.
          info.m_browserProtocol = null;
          info.m_browserUseSSL = StringUtils.convertToBool(useSslCookieVal, false);
          info.m_determinedBrowserUseSSL = true;
        }
      }
      
      if (!info.m_determinedBrowserUseSSL)
      {
        /* Check protocol or port. */
        if ((info.m_browserProtocol != null) && (info.m_browserProtocol.length() > 0))
        {
          info.m_browserUseSSL = info.m_browserProtocol.equalsIgnoreCase("https");
        }
        else
        {
            if ((info.m_browserPort != null) && (info.m_browserPort.length() > 0)
                && (!m_httpIgnorePortNumberForIsSslComputation))
            {
              if (SystemUtils.m_verbose)
              {
                Report.debug("httpprotocol", "extractBrowserPathInfo -- SSL port test, browserPort=" + info.m_browserPort + ", sslPort=" + m_sslPort, null);
              }
              // Example: with the default SSL port "443", browser port "443" gives SSL on and
              // "8080" gives SSL off.
              info.m_browserUseSSL = info.m_browserPort.equals(m_sslPort);
            }
        }

        // Marked as decided even when no check matched, which keeps the configured default set in
        // computeFullHttpPaths.
        info.m_determinedBrowserUseSSL = true;
      }
    }
    
    if ((info.m_determinedBrowserUseSSL) && (info.m_browserProtocol == null))
    {
      /* According to configured SSL and port, do we expect protocol to be https?. */
      info.m_browserProtocol = info.m_browserUseSSL ? "https" : "http";
    }
    
    // Runs whether or not a host was found, so relative paths are available even when the URL has
    // no host part.
    if (!info.m_determinedRelativePathInfo)
    {
        String uriPath = binder.getEnvironmentValue("URI_PATH");
        
        boolean addToRoot = true;
        String cgiPathRoot = null;
        boolean useUriPath = false;
        
        cgiPathRoot = binder.getEnvironmentValue("HTTP_CGIPATHROOT");
        if ((cgiPathRoot == null) || (cgiPathRoot.length() == 0))
        {
          // Without the header, the root is the server's relative CGI URL, and its master is later
          // derived by removing any proxied suffix.
          addToRoot = false;
          /* Fall back for backward compatibility. */
          cgiPathRoot = DirectoryLocator.getCgiWebUrl(false);
        }
        else
        {
          /* Master path comes from HTTP_CGIPATHROOT. */
          info.m_browserMasterCgiPathRoot = cgiPathRoot;
        }
        
        // When the request URI contains the CGI root, the whole URI becomes the CGI root and no
        // proxied suffix is added.
        if ((uriPath != null) && (uriPath.indexOf(cgiPathRoot) >= 0))
        {
          useUriPath = true;
          cgiPathRoot = uriPath;
        }
        
        String relativeUrl = binder.getEnvironmentValue("HTTP_RELATIVEURL");
        if ((relativeUrl == null) || (relativeUrl.length() <= 0))
        {
          /* Fall back for backward compatibility. */
          relativeUrl = DocumentPathBuilder.getRelativeWebRoot();
        }
        else
        {
          if ((addToRoot) && (!useUriPath))
          {
            /* If HTTP_RELATIVEURL is set, append the proxied server path to the cgi root. */
            StringBuffer cgiPathBuf = new StringBuffer(cgiPathRoot);
            // Example: root "/r/cgi" with relative URL "/srv/" becomes "/r/cgi/srv/pxs", while the
            // master path stays "/r/cgi".
            buildProxiedServerPath(cgiPathBuf, relativeUrl);
            cgiPathRoot = cgiPathBuf.toString();
          }
        }

        info.m_browserCgiPathRoot = cgiPathRoot;

        if (!addToRoot)
        {
          /* Derive master. */
          info.m_browserMasterCgiPathRoot = parseMasterCgiPath(cgiPathRoot);
        }

        info.m_browserRelativeUrl = relativeUrl;
        info.m_determinedRelativePathInfo = true;
        Report.trace("httpprotocol", "Determined browser host info, browserUseSSL=" + 
                     info.m_browserUseSSL + ", browserHostName=" + 
                     info.m_browserHostName + ", browserPort=" + info.m_browserPort, null);
      }
    }
    
  /**
   * Puts the host in results[0] and the port, when present and non-empty, in results[1]. Examples:
   * "h:8080/x" gives "h" and "8080"; "[::1]:80" gives "[::1]" and "80". "[::1]" and "fe80::1" stay
   * whole with no port, because their last colon does not follow ']'. A leading colon, or no colon
   * at all, leaves the whole string as the host.
   */
  public static void parseHostAddress(String hostAddress, String[] results)
  {
      boolean hasPort = false;
      int portIndex = hostAddress.lastIndexOf(":");
      if (portIndex > 0)
      {
        int firstIndex = hostAddress.indexOf(":");
        // Several colons mean an IPv6 literal, where a port exists only after a closing bracket.
        if ((firstIndex >= 0) && (firstIndex < portIndex))
        {
          /* IPv6 address in brackets, with a ] prior to port number. */
          if (hostAddress.charAt(portIndex - 1) == ']')
          {
            hasPort = true;
          }
        }
        else
        {
          hasPort = true;
        }
        
        if (hasPort)
        {
          String portStr = null;
          
          /* Optionally have a path. */
          int endPortIndex = hostAddress.indexOf('/', portIndex + 1);
          // A slash after the port ends it, so a trailing path is left out of the port.
          if (endPortIndex > 0)
          {
              portStr = hostAddress.substring(portIndex + 1, endPortIndex);
          }
          else
          {
              portStr = hostAddress.substring(portIndex + 1);
          }

          if ((portStr != null) && (portStr.length() > 0))
          {
            results[1] = portStr;
          }
        }
      }
      
      if (hasPort)
      {
        results[0] = hostAddress.substring(0, portIndex);
      }
      else
      {
        results[0] = hostAddress;
      }
  }
  
  /**
   * Reverses buildProxiedServerPath by removing the last segment and the "/pxs" suffix. The scan
   * starts at len - 6 to skip "/pxs" and at least one segment character. Example: "/x/cgi/srv/pxs"
   * gives "/x/cgi"; paths without the suffix come back unchanged.
   */
  public static String parseMasterCgiPath(String cgiPath)
  {
      String retString = cgiPath;
          if (cgiPath.endsWith("/pxs"))
          {
            int len = cgiPath.length();
            
            for (int i = len - 6; i >= 0; --i)
            {
              if (cgiPath.charAt(i) == '/')
              {
                retString = cgiPath.substring(0, i);
                break;
              }
            }
          }
      return retString;
  }

  public static void determineBrowserUrl(HttpBrowserPathInfo info, HttpBrowserPathResults pathResults, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    boolean isAbsolute = pathResults.m_isAbsolutePath;
    boolean isAdmin = pathResults.m_isAdminPath;

    HttpBrowserPathResults storedResults = getStoredPathResults(info, isAbsolute, isAdmin);
    StringBuffer fullPath = new StringBuffer(255);
    
    boolean useNormalAbsoluteWebRoot = false;
    boolean useNormalAbsoluteCgiRoot = false;

    if (info.m_hasInfo)
    {
      // Three cases: relative URLs, or absolute URLs set to follow the browser, copy every browser
      // fact. Non-admin absolute URLs with relative SSL copy only the SSL flag. All others use the
      // configured SSL for admin or normal pages.
      if ((!isAbsolute) || (m_absoluteUrlUsesBrowserPath))
      {
        storedResults.m_useSSL = info.m_browserUseSSL;
        storedResults.m_protocol = info.m_browserProtocol;
        storedResults.m_port = info.m_browserPort;
        storedResults.m_hostName = info.m_browserHostName;
      }
      else if (m_absoluteUrlHasRelativeSSL && (!isAdmin))
      {
          storedResults.m_useSSL = info.m_browserUseSSL;
          if (SystemUtils.m_verbose)
          {
            Report.debug("httpprotocol", "determineBrowserUrl -- absolute URL useSSL=" + storedResults.m_useSSL + ", based on browser value", null);
          }
      }
      else
      {
        storedResults.m_useSSL = isAdmin ? m_adminUseSSL : m_useSSL;
        if (SystemUtils.m_verbose)
        {
          Report.debug("httpprotocol", "determineBrowserUrl -- absolute URL useSSL=" + storedResults.m_useSSL + ", isAdmin=" + isAdmin, null);
        }
      }

      if (storedResults.m_protocol == null)
      {
        storedResults.m_protocol = storedResults.m_useSSL ? "https" : "http";
      }

      if ((isAbsolute) && (!m_absoluteUrlUsesBrowserPath))
      {
        if (storedResults.m_hostAddress == null)
        {
          String hostAddress = null;
          // An absolute URL whose SSL choice differs from the configured default uses the
          // alternate address when one is set, such as an https page on a server configured for
          // plain http.
          if ((storedResults.m_useSSL != m_useSSL) && m_useAlternateWebAddress)
          {
            hostAddress = m_alternateWebAddress;
          }
          else
          {
            hostAddress = binder.getEnvironmentValue("HttpServerAddress");
            if (hostAddress == null)
            {
              Report.trace("deprecation", "DataBinder not populated with environment data", new Throwable());
              hostAddress = SharedObjects.getEnvironmentValue("HttpServerAddress");
            }
          }
          
          String[] results = { null, null };
          // The configured address may include a port, which then replaces any port copied
          // earlier.
          parseHostAddress(hostAddress, results);

          if (SystemUtils.m_verbose)
          {
            Report.debug("httpprotocol", "determineBrowserUrl -- absolute URL hostaddress is " + hostAddress, null);
          }
          
          storedResults.m_hostAddress = hostAddress;
          storedResults.m_hostName = results[0];
          
          /* Overridden? */
          if (results[1] != null)
          {
            storedResults.m_port = results[1];
          }
        }
        else if (isAbsolute)
        {
          if (SystemUtils.m_verbose)
          {
            Report.debug("httpprotocol", "determineBrowserUrl -- absolute URL hostaddress is " + storedResults.m_hostAddress + ", based on browser value", null);
          }
        }
        
        useNormalAbsoluteWebRoot = m_isSimpleAbsoluteWebAddress;
        useNormalAbsoluteCgiRoot = m_isSimpleAbsoluteCgiAddress;
      }
      
      if (storedResults.m_hostAddress == null)
      {
        boolean hasPort = ((storedResults.m_port != null) && (storedResults.m_port.length() > 0));
        // A port is added only when the host name has no colon after its first character. Ports
        // 443 with SSL and 80 without are left out. Example: host "h", port "8443", SSL on gives
        // "h:8443", while port "443" gives just "h".
        boolean addPortNumber = (storedResults.m_hostName.indexOf(":") <= 0) && hasPort;
        
        /* No need to add port number if it is using the default value. */
        if (addPortNumber &&
            ((storedResults.m_useSSL && storedResults.m_port.equals("443"))
              || (!storedResults.m_useSSL && storedResults.m_port.equals("80"))))
        {
          addPortNumber = false;
        }
        
        String hostAddress = storedResults.m_hostName;
        if (addPortNumber)
        {
          hostAddress = hostAddress + ":" + storedResults.m_port;
        }
        
        storedResults.m_hostAddress = hostAddress;
      }
      
      if (storedResults.m_fullHostAddress == null)
      {
        String protocol = storedResults.m_protocol;
        fullPath.append(protocol);
        fullPath.append("://");
        fullPath.append(storedResults.m_hostAddress);
        
        storedResults.m_fullHostAddress = fullPath.toString();
      }
      else
      {
        fullPath.append(storedResults.m_fullHostAddress);
      }
    }
    else
    {
      /* No browser info, so use normal paths. */
      useNormalAbsoluteWebRoot = true;
      useNormalAbsoluteCgiRoot = true;
    }
    int hostPathLen = fullPath.length();
    

    /* Compute any paths not yet stored. */
    if ((storedResults.m_masterCgiPath == null) || 
        (storedResults.m_cgiPath == null) ||
        (storedResults.m_webRoot == null))
    {
      if ((isAbsolute) && (!m_absoluteUrlUsesBrowserPath))
      {
        String fullCgiPath = null;

        // Absolute URLs use the server's absolute CGI URL when no browser info exists or a simple
        // absolute CGI root is set; otherwise they join the host prefix with the relative CGI URL.
        if (useNormalAbsoluteCgiRoot)
        {
          fullCgiPath = DirectoryLocator.getCgiWebUrl(true);
        }
        else
        {
          String relativeCgiPath = DirectoryLocator.getCgiWebUrl(false);
          fullPath.append(relativeCgiPath);
          fullCgiPath = fullPath.toString();
          fullPath.setLength(hostPathLen);
        }

        String masterFullCgiPath = parseMasterCgiPath(fullCgiPath);
        // An existing master path, for example one set by a filter, is kept even though the CGI
        // path is replaced.
        if (storedResults.m_masterCgiPath == null)
        {
          storedResults.m_masterCgiPath = masterFullCgiPath;
        }
        storedResults.m_cgiPath = fullCgiPath;

        String relativeRoot = DocumentPathBuilder.getRelativeWebRoot();
        storedResults.m_relativeRoot = relativeRoot;

        if (useNormalAbsoluteWebRoot)
        {
          storedResults.m_webRoot = DirectoryLocator.getWebRoot(true);
        }
        else
        {
           String relativePath = DirectoryLocator.getWebRoot(false);
           fullPath.append(relativePath);
           storedResults.m_webRoot = fullPath.toString();
           fullPath.setLength(hostPathLen);
        }
      }
      else
      {
        /* Using browser, so lookup value. */
        fullPath.append(info.m_browserMasterCgiPathRoot);
        storedResults.m_masterCgiPath = fullPath.toString();
        fullPath.setLength(hostPathLen);

        fullPath.append(info.m_browserCgiPathRoot);
        storedResults.m_cgiPath = fullPath.toString();
        fullPath.setLength(hostPathLen);

        storedResults.m_relativeRoot = info.m_browserRelativeUrl;
        fullPath.append(storedResults.m_relativeRoot);
        storedResults.m_webRoot = fullPath.toString();
        fullPath.setLength(hostPathLen);
      }


    }

    /* Copy results. */
    pathResults.copyShallow(storedResults);
    
    // A per-call relative root builds a proxied CGI path and web root on the caller's object only,
    // so the shared slot keeps its default values.
    if (pathResults.m_isExternalRelativeRoot)
    {
      StringBuffer cgiPath = new StringBuffer(pathResults.m_masterCgiPath);
      buildProxiedServerPath(cgiPath, pathResults.m_relativeRoot);
      pathResults.m_cgiPath = cgiPath.toString();
      
      fullPath.append(pathResults.m_relativeRoot);
      pathResults.m_webRoot = fullPath.toString();
      fullPath.setLength(hostPathLen);
    }
  }

  /**
   * relativeUrl is appended directly before "pxs" with no separator, so it needs a trailing slash
   * to make a separate segment. Example: "/c" with "/s/" gives "/c/s/pxs".
   */
  public static void buildProxiedServerPath(StringBuffer cgiRoot, String relativeUrl)
  {
    cgiRoot.append(relativeUrl);
    cgiRoot.append("pxs");
  }

  /**
   * Fix up the Web path of a URL by prefixing it with an IDC Web Server host and port.
   */  
  public static String fixupAbsoluteWebUrlPath(String absDocUrl, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    /* Nothing to fix up. */
    if ((absDocUrl == null) || (absDocUrl.length() == 0))
    {
      // Empty input, input with no scheme, and input with no path after the host all come back
      // unchanged.
      return absDocUrl;
    }
    
    /* Not absolute url with protocol and host address. */
    int protocolEndIndex = absDocUrl.indexOf("://");
    if (protocolEndIndex < 0)
    {
       return absDocUrl;
    }

    int hostNameEndIndex = absDocUrl.indexOf('/', protocolEndIndex + 3);
    if (hostNameEndIndex < 0)
    {
       return absDocUrl;
    }
    
    if (isTestMode())
    {
      useTestingParameters(binder, cxt);
    }

    HttpBrowserPathResults pathResults = new HttpBrowserPathResults(true, false, false);
    // Always asks for a non-admin absolute path, so the configured absolute host rules pick the
    // replacement prefix.
    computeFullHttpPaths(pathResults, binder, cxt);
    
    String relativePath = absDocUrl.substring(hostNameEndIndex);
    String newPath = pathResults.m_fullHostAddress + relativePath;
    
    return newPath;
  }
  
  /**
   * Loads settings first, so this is correct even when it runs before any other call.
   */
  static boolean isTestMode()
  {
    checkInit();
    
    return m_isTestMode;
  }
  
  /** Set environment parameters based on parameters passed in for testing.
   *  
   */
  static void useTestingParameters(DataBinder binder, ExecutionContext cxt)
  {
    String serverPort = binder.getLocal("serverPort");
    if (serverPort != null)
    {
      binder.setEnvironmentValue("SERVER_PORT", serverPort);
    }

    String httpCgiPathRoot = binder.getLocal("cgiPathRoot");
    if (httpCgiPathRoot != null)
    {
      binder.setEnvironmentValue("HTTP_CGIPATHROOT", httpCgiPathRoot);
    }
    
    String relativeUrl = binder.getLocal("relativeUrl");
    if (relativeUrl != null)
    {
      binder.setEnvironmentValue("HTTP_RELATIVEURL", relativeUrl);
    }
    
    String extraCookie = binder.getLocal("extraCookie");
    if ((extraCookie != null) && (extraCookie.length() > 0))
    {
      String currentCookie = binder.getEnvironmentValue("HTTP_COOKIE");
      if (currentCookie == null)
      {
        currentCookie = "";
      }
      // The extra cookie is added only if it is not already in the header, so repeated calls do
      // not duplicate it. Example: "x=1" with existing "a=b" gives "x=1; a=b".
      if (currentCookie.indexOf(extraCookie) < 0)
      {
        if (currentCookie.length() > 0)
        {
          currentCookie = extraCookie + "; " + currentCookie;
        }
        else
        {
          currentCookie = extraCookie;
        }
        binder.setEnvironmentValue("HTTP_COOKIE", currentCookie);
      }
    }
  }

  static boolean getConfigBool(String key, boolean defBool)
  {
    return SharedObjects.getEnvValueAsBoolean(key, defBool);
  }

  /**
   * An empty configured value counts as unset and returns the default.
   */
  static String getConfigString(String key, String defStr)
  {
    String retVal = defStr;
    String configVal = SharedObjects.getEnvironmentValue(key);
    if ((configVal != null) && (configVal.length() > 0))
    {
      retVal = configVal;
    }
    return retVal;
  }
  
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 92377 $";
  }

}

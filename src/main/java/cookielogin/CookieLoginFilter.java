/*
 * A plugin filter that drives cookie-based login, picking its work from the hook name cached on
 * the context. At config init it adds its settings to the extra auth config list. At services load
 * it regenerates the filter pages when they are missing. After the HTTP implementor is set up, it
 * decides whether the request counts as cookie-logged-in and records that on the implementor, the
 * binder and condition variables. After the standard headers are added, a logout clears the auth
 * cookies, using the condition variables set earlier on the same service. When user credentials
 * are altered, a scripted override replaces the service's document privilege bits.
 */
package cookielogin;

import zendatra.common.ClassHelperUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DataUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceHttpImplementor;
import zendatra.server.ServiceManager;
import zendatra.shared.FilterImplementor;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.File;
import java.util.Hashtable;

public class CookieLoginFilter
  implements FilterImplementor
{
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    // The hook name arrives as the cached filterParameter. A missing or non-string value makes the
    // filter a no-op, and every path returns 0.
    Object param = cxt.getCachedObject("filterParameter");
    if ((param == null) || (!(param instanceof String)))
    {
      return 0;
    }

    Service service = null;
    ServiceHttpImplementor httpImplementor = null;
    // service and httpImplementor stay null when the context is not a Service, so only the config
    // and page hooks can run with such a context.
    if (cxt instanceof Service)
    {
      service = (Service)cxt;
      Object httpObject = service.getCachedObject("HttpImplementor");
      if ((httpObject instanceof ServiceHttpImplementor))
      {
        httpImplementor = (ServiceHttpImplementor)httpObject;
      }
    }

    if (param.equals("extraAfterConfigInit"))
    {
      String config = SharedObjects.getEnvironmentValue("IdcAuthExtraConfigParams");
      if (config == null)
      {
        config = "";
      }
      // A comma is added only when names already exist: a value A becomes
      // A,CookieAuthTimeoutInDays.security,... while an empty or missing value becomes the list
      // alone.
      if (config.length() > 0)
      {
        config = config + ",";
      }

      config = config + "CookieAuthTimeoutInDays.security,CookieAuthTimeoutInDays,CookieAuthTimeoutInMins.security,CookieAuthTimeoutInMins,CookieProxyPassword,IsWebServerPagesOnly.security,IsWebServerPagesOnly,CookieEnableAutoUpdateCookieTimeout,CookieUseDomainQualifier,UseRedirectLoginChallenge,AllowSecurityServer,UsePortForSecurityServerTest,UseCookieForSecurityServerTest,UseCookieForSecurityServerLogin,RedirectToSecurityServerUrl,RedirectFromSecurityServerUrl,ServerHostAddress.security,ServerHostAddress,ServerPort.security,ServerPort,SecurityServerCookie,CookieIpAddressExcludeLowerBytesCount,UseSecureCookies,EncryptPasswordIntoCookie,EncryptPasswordIntoCookie.security,UnencodedUserNameInCookie";

      SharedObjects.putEnvironmentValue("IdcAuthExtraConfigParams", config);

      boolean webdavDisableVal =
        SharedObjects.getEnvValueAsBoolean("WebDAVDisableOtherFilterCookies", false);
      if (webdavDisableVal)
      {
        SystemUtils.trace("componentloader", "Configuration variable WebDAVDisableOtherFilterCookies was set, \nExtranetLook requires this value to be cleared, so the value is being cleared. \nIf the Webdav component is installed and enabled, this is an expected message and not an error.");
        SharedObjects.putEnvironmentValue("WebDAVDisableOtherFilterCookies", "");
      }
    }
    else if (param.equals("extraAfterServicesLoadInit"))
    {
      checkRecreatePages(ws, binder, cxt);
    }
    else if (param.equals("afterHttpImplementorInit"))
    {
      afterHttpImplementorInit(service, httpImplementor);
    }
    else if (param.equals("afterAddStandardHeaders"))
    {
      afterAddStandardHeaders(service, httpImplementor);
    }
    else if (param.equals("alterUserCredentials"))
    {
      alterUserCredentials(service);
    }

    return 0;
  }

  public void checkRecreatePages(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    // With no workspace passed in, the context must be the extended loader, whose workspace is
    // used instead; if that is also absent the check is skipped.
    if (ws == null)
    {
      IdcExtendedLoader extendedLoader = (IdcExtendedLoader)cxt;
      ws = extendedLoader.getLoaderWorkspace();
      if (ws == null)
      {
        return;
      }
    }

    String dataPath = DirectoryLocator.getUserCacheDir();
    DataResultSet filterPages = SharedObjects.getTable("ExtranetLookPublishedFilterPages");
    if ((filterPages == null) || (filterPages.isEmpty()))
    {
      return;
    }
    // Only the first row's fileName is probed in the user cache directory. If that file is absent,
    // the whole page set is regenerated by running GENERATE_FILTER_PAGES.
    filterPages.first();
    String fileName = ResultSetUtils.getValue(filterPages, "fileName");

    File fileNameFile = new File(dataPath, fileName);
    if (!fileNameFile.exists())
    {
      executeService("GENERATE_FILTER_PAGES", ws, binder, cxt);
    }
  }

  public void executeService(String cmd, Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    ServiceData serviceData = ServiceManager.getFullService(cmd);
    if (serviceData == null)
    {
      throw new DataException(LocaleUtils.encodeMessage("csNoServiceDefined", null, cmd));
    }
    // The service is created with a null output stream and runs as a sysadmin user. That user's
    // empty attribute table is marked as loaded, so no attribute lookup is made for it.
    Service service = ServiceManager.createService(serviceData.m_classID, ws, null, binder, serviceData);

    service.setSendFlags(true, true);
    UserData userData = new UserData("sysadmin");
    userData.m_attributes = new Hashtable();
    userData.m_hasAttributesLoaded = true;
    service.setUserData(userData);

    // These lifecycle calls follow the normal request order: setup, security check, pre, main and
    // post actions, then cleanup.
    service.initDelegatedObjects();
    service.globalSecurityCheck();
    service.preActions();
    service.doActions();
    service.postActions();
    service.cleanUp(false);
    service.clear();
  }

  public void afterHttpImplementorInit(Service service, ServiceHttpImplementor httpImplementor)
    throws DataException, ServiceException
  {
    DataBinder binder = service.getBinder();

    // clNoCookies is stored as a condition variable so that afterAddStandardHeaders, a later hook
    // on the same service, also skips its work.
    boolean noCookies = SharedObjects.getEnvValueAsBoolean("IsWebServerPagesOnly", false);
    service.setConditionVar("clNoCookies", noCookies);
    if (noCookies)
    {
      return;
    }

    // An IsCookieLoggedIn value already in the environment means the evaluation below has run for
    // this request, so it is not repeated.
    if (binder.getEnvironmentValue("IsCookieLoggedIn") != null)
    {
      return;
    }

    String challengeType = binder.getEnvironmentValue("IdcAuthChallengeType");
    boolean isHttpChallenge = (challengeType != null) && (StringUtils.matchEx(challengeType, "*http*", true, true));

    String cookie = binder.getEnvironmentValue("HTTP_COOKIE");
    String userAgent = binder.getEnvironmentValue("HTTP_USER_AGENT");
    if (userAgent != null)
    {
      userAgent = userAgent.toLowerCase();
    }
    boolean setLoginState = false;

    boolean hasWebDavCookie = false;
    // The WebdavSessionID cookie is checked only when a cookie header exists, the user agent is
    // missing or lacks "client", and the implementor is not doing intranet auth.
    if ((cookie != null) && ((userAgent == null) || (userAgent.indexOf("client") < 0)) && (!httpImplementor.isIntranetAuth()))
    {
      String webDavCookie = httpImplementor.parseCookie(cookie, "WebdavSessionID");
      hasWebDavCookie = (webDavCookie != null) && (webDavCookie.length() > 0);
    }
    service.setConditionVar("clHasWebDavCookie", hasWebDavCookie);

    // A user agent containing "discovery", with no WebDAV cookie and no HTTP challenge, is
    // switched to the httpofficeclienttest challenge, which also rules out cookie login state
    // below.
    if ((!hasWebDavCookie) && (!isHttpChallenge) && (userAgent != null) && (userAgent.indexOf("discovery") >= 0))
    {
      binder.setEnvironmentValue("IdcAuthChallengeType", "httpofficeclienttest");
      isHttpChallenge = true;
    }

    // Login state is considered only for requests with a cookie and no HTTP challenge. It is then
    // narrowed to GET, POST or HEAD (a missing method passes) and to requests not flagged as
    // WebdavRequest.
    setLoginState = (!isHttpChallenge) && (cookie != null);

    if (setLoginState)
    {
      String method = binder.getEnvironmentValue("REQUEST_METHOD");
      if ((method != null) && (!method.equalsIgnoreCase("get")) && (!method.equalsIgnoreCase("post")) && (!method.equalsIgnoreCase("head")))
      {
        setLoginState = false;
      }
      else if (DataUtils.getLocalBoolean(binder, "WebdavRequest", false))
      {
        setLoginState = false;
      }
    }

    boolean isCookieLogin = false;

    // A LOGOUT service forces the Logout flag, so both the branch below and the cookie clearing in
    // afterAddStandardHeaders treat the request as a logout.
    if (service.getServiceData().m_name.equalsIgnoreCase("LOGOUT"))
    {
      binder.putLocal("Logout", "1");
    }

    // On logout the logoutServer filters run first. The internet user is then blanked and the
    // login state fixed at "0", overriding anything computed above.
    if (StringUtils.convertToBool(binder.getLocal("Logout"), false))
    {
      PluginFilters.filter("logoutServer", service.getWorkspace(), binder, service);

      binder.setEnvironmentValue("HTTP_INTERNETUSER", "");
      setLoginState = false;
      httpImplementor.m_loginState = "0";
    }

    if (setLoginState)
    {
      boolean allowLogoutForWebdavLogin = DataUtils.getBoolean(binder, "AllowLogoutForWebdavLogin", true);
      // A WebDAV session counts as a cookie login only when logout is allowed for it and an
      // internet user is already set. Otherwise the IdcAuthorization cookie must contain a colon:
      // a value like a:b gives state "1", and one without a colon gives "0".
      if ((hasWebDavCookie) && (allowLogoutForWebdavLogin) && (binder.getEnvironmentValue("HTTP_INTERNETUSER") != null))
      {
        isCookieLogin = true;
      }
      else
      {
        String cookieAuthorization = httpImplementor.parseCookie(cookie, "IdcAuthorization");
        isCookieLogin = (cookieAuthorization != null) && (cookieAuthorization.indexOf(":") >= 0);
      }
      httpImplementor.m_loginState = (isCookieLogin ? "1" : "0");
    }
    // The condition variable is set on every path, but the environment flag is set only when
    // logged in, and that flag is what the early return above checks.
    service.setConditionVar("IsCookieLoggedIn", isCookieLogin);
    if (isCookieLogin)
    {
      binder.setEnvironmentValue("IsCookieLoggedIn", "1");
    }
  }

  public void afterAddStandardHeaders(Service service, ServiceHttpImplementor httpImplementor)
    throws DataException, ServiceException
  {
    if (service.isConditionVarTrue("clNoCookies"))
    {
      return;
    }

    // Nothing is cleared unless the request is a logout and a response buffer is cached. The
    // WebDAV cookie is cleared only if one was seen earlier, and the login state cookie only if no
    // header for it was added already.
    Object buffer = service.getCachedObject("responseBuffer");
    if (buffer == null)
    {
      return;
    }
    DataBinder binder = service.getBinder();
    if (StringUtils.convertToBool(binder.getLocal("Logout"), false))
    {
      clearCookieHeader(httpImplementor, buffer, "IdcAuthorization");
      if (service.isConditionVarTrue("clHasWebDavCookie"))
      {
        clearCookieHeader(httpImplementor, buffer, "WebdavSessionID");
      }
      if (!service.isConditionVarTrue("AddedZendatraLoginStateCookieHeader"))
      {
        clearCookieHeader(httpImplementor, buffer, "ZendatraLoginState");
      }
    }
  }

  public void clearCookieHeader(ServiceHttpImplementor httpImplementor, Object buffer, String key)
    throws ServiceException
  {
    try
    {
      // addCookieHeader is called by reflection; an IdcStringBuilder buffer is passed as IdcAppendable.
      Class[] classes = { buffer.getClass(), String.class, String.class, Long.TYPE };
      if (classes[0].getName().equals("zendatra.common.IdcStringBuilder"))
      {
        classes[0] = Class.forName("zendatra.common.IdcAppendable");
      }
      // Each cookie is cleared by adding it again with an empty value and a zero long argument.
      // Any lookup or invocation failure is wrapped in a ServiceException.
      ClassHelperUtils.executeMethod(httpImplementor, "addCookieHeader", new Object[] { buffer, key, "", new Long(0L) }, classes);
    }
    catch (Exception e)
    {
      throw new ServiceException(e);
    }
  }

  public void alterUserCredentials(Service service) throws DataException
  {
    if (service == null)
      return;

    PageMerger merger = service.getPageMerger();

    ServiceData serviceData = service.getServiceData();
    String serviceName = serviceData.m_name;
    // A negative level leaves the access level untouched. That covers no script for the service,
    // null output and non-numeric output.
    int overrideLevel = CookieLoginUtils.computeOverridePrivilegeLevel(serviceName, service, merger);
    if (overrideLevel < 0)
      return;

    // allDocPriveLevels ^ 0xFFFFFFFF is the complement of 15, so the low four bits are cleared and
    // overrideLevel is ORed in. For example, access level 35 with override 1 gives (35 & ~15) | 1
    // = 33. Higher bits are kept, and an override above 15 would also set bits beyond the low
    // four.
    int allDocPriveLevels = 15;

    // Replace the document privilege bits with the override level.
    serviceData.m_accessLevel = (serviceData.m_accessLevel & (allDocPriveLevels ^ 0xFFFFFFFF) | overrideLevel);
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 94007 $";
  }
}

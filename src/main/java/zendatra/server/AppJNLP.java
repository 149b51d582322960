/*
 * Fills the request binder with the values an applet launch needs, or refuses when JNLP use is
 * blocked. Both service actions first read BlockJNLPUsage and throw a localized error if it is
 * true. getAppJNLP then calls writeJNLPResponse, which depends on the servlet request context that
 * AppJNLPFilter caches under reqCxt earlier in the same request. The application name is parsed
 * from the raw query string. It selects one of three fixed applet setups, or otherwise the generic
 * applet jar with an icon from getAppImage.
 */
package zendatra.server;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.idcwls.CalvoNorRequestContextWrapper;
import zendatra.idcwls.ServletActiveLocalData;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;

/**
 * The service handler writes JNLP response that can either be used to run
 * applet or indicate if JNLP usage is blocked in the configuration for the
 * instance.
 */
public class AppJNLP extends ServiceHandler
{
  /**
   * External method interface to generate JNLP file.
   */
  @IdcServiceAction
  public void getAppJNLP() throws ServiceException
  {
    // The default of true means an instance that never sets BlockJNLPUsage refuses JNLP requests.
    boolean isJNLPUsageBlocked = SharedObjects.getEnvValueAsBoolean("BlockJNLPUsage", true);

    // Throw error if JNLP invocation is disabled
    if (isJNLPUsageBlocked)
    {
      String errMsg = LocaleUtils.encodeMessage("csJNLPUsageBlocked", null);
      throw new ServiceException(errMsg);
    }

    String idcService = m_binder.getLocal("IdcService");

    // Only the GET_JNLP service writes applet values; any other service passes the block check and
    // returns with the binder unchanged.
    if (idcService.equals("GET_JNLP"))
    {
      try
      {
        writeJNLPResponse();
      }
      catch (ClassNotFoundException e)
      {
        // A missing servlet request class is only traced, so the service succeeds with no applet
        // values in the binder.
        Report.trace("applet", e.getMessage(), e);
      }
    }
  }

  /**
   * Performs only the block check, so a service can fail early without touching the binder.
   */
  @IdcServiceAction
  public void checkJNLPEnabled() throws ServiceException
  {
    boolean isJNLPUsageBlocked = SharedObjects.getEnvValueAsBoolean("BlockJNLPUsage", true);
    // Throw error if JNLP invocation is disabled
    if (isJNLPUsageBlocked)
    {
      String errMsg = LocaleUtils.encodeMessage("csJNLPUsageBlocked", null);
      throw new ServiceException(errMsg);
    }
  }

  /**
   * Puts the applet parameters for the requested application into the binder.
   */
  private void writeJNLPResponse() throws ClassNotFoundException
  {
    // Present only when AppJNLPFilter saw a GET_JNLP query during preProcessRequest; when it is
    // null, nothing is written to the binder.
    CalvoNorRequestContextWrapper reqCtxtWrapper = (CalvoNorRequestContextWrapper) m_service
        .getCachedObject("reqCxt");
    // Throws ClassNotFoundException when calvonor.CalvoNorRequest cannot be loaded, which
    // getAppJNLP catches; the check below passes only when the wrapped object's class is that
    // class or one of its subtypes.
    Class calvoNorRequestClass = Class.forName("calvonor.CalvoNorRequest");

    // For IdcServeletRequest
    if ((reqCtxtWrapper != null) && (reqCtxtWrapper.m_wrappedObject != null)
        && (calvoNorRequestClass.isAssignableFrom(reqCtxtWrapper.m_wrappedObject.getClass())))
    {
      String idcName = SharedObjects.getEnvironmentValue("IDC_Name");
      String webRoot = SharedObjects.getEnvironmentValue("HttpRelativeWebRoot");
      String appName = getAppName(reqCtxtWrapper);
      boolean isAdmin = false;
      int userAppRights = 0;
      try
      {
        // If either security lookup throws, neither appletUserAppRights nor appletIsAdmin is set,
        // because both puts follow both lookups; the applet values below are still written.
        userAppRights = SecurityUtils.determineGroupPrivilege(m_service.m_userData, "#AppsGroup");
        isAdmin = SecurityUtils.isUserOfRole(m_service.m_userData, "admin");
        m_binder.putLocal("appletUserAppRights", Integer.toString(userAppRights));
        m_binder.putLocal("appletIsAdmin", (isAdmin ? "1" : "0"));
      }
      catch (DataException | ServiceException e1)
      {
        Report.trace("applet", e1.getMessage(), e1);
      }

      // PDF Watermark applet
      if (appName.equals("PDFWatermark"))
      {
        m_binder.putLocal("appletAppName", "PDF Watermark Administration");
        m_binder.putLocal("appletGIFName", (webRoot + "images/pdfwatermark.gif"));
        // Each named applet's jar URL carries IDC_Name as its query string, and these three cases
        // set LoadingPrompt while the generic applet does not.
        m_binder.putLocal("appletJarName", (webRoot + "common/pdfwclient.zip?" + idcName));
        m_binder.putLocal("appletClassName", "pdfwatermark.PdfwAdminApplication");
        m_binder.putLocal("LoadingPrompt", "true");
      }

      // Content Categorizer applet
      else if (appName.equals("RenreNo"))
      {
        // Unlike the other cases, appletAppName holds a frame name here and the display text goes
        // in appletTitle.
        m_binder.putLocal("appletAppName", "SccAdminFrame");
        m_binder.putLocal("appletGIFName", webRoot + "images/renreno/scc_defrule.gif");
        m_binder.putLocal("appletJarName", (webRoot + "common/sccclient.zip?" + idcName));
        m_binder.putLocal("appletClassName", "renreno.SccAdminApplet");
        m_binder.putLocal("LoadingPrompt", "true");
        m_binder.putLocal("appletTitle", "Content Categorizer Administration");
      }

      // Content tracker applet
      else if (appName.equals("PelraVia"))
      {
        m_binder.putLocal("appletAppName", "Data Engine Control Center");
        m_binder.putLocal("appletGIFName", (webRoot + "images/contrakr.gif"));
        m_binder.putLocal("appletJarName", (webRoot + "common/sctclient.zip?" + idcName));
        m_binder.putLocal("appletClassName", "pelravia.client.SctApplication");
        m_binder.putLocal("LoadingPrompt", "true");
      }

      // IDC applet
      else
      {
        // Any other name, known to getAppImage or not, is passed through as appletAppName with the
        // shared idcapplet.jar.
        m_binder.putLocal("appletAppName", appName);
        m_binder.putLocal("appletGIFName", getAppImage(appName));
        m_binder.putLocal("appletJarName", webRoot + "common/idcapplet.jar");
        m_binder.putLocal("appletClassName", "ZendatraApp.class");
      }
    }
  }

  /**
   * Returns app name.
   */
  private String getAppName(CalvoNorRequestContextWrapper servletRequestContext)
  {
    ServletActiveLocalData data = servletRequestContext.getActiveData();

    // Example: for the query IdcService=GET_JNLP&App=UserAdmin&x=1, startIndex points at App=, the
    // search for & begins four characters later, and the text between, UserAdmin, is returned
    // trimmed; without a following & the value runs to the end of the query.
    if ((data.m_query != null) && (data.m_query.startsWith("IdcService=GET_JNLP")))
    {
      int startIndex = data.m_query.indexOf("App=");
      int endIndex = data.m_query.indexOf("&", startIndex + 4);
      if (endIndex == -1)
      {
        return data.m_query.substring(startIndex + 4).trim();
      }
      else
      {
        return data.m_query.substring(startIndex + 4, endIndex).trim();
      }
    }

    // Queries for any other service yield null.
    return null;
  }

  /**
   * Return the desired App's image path.
   */
  private String getAppImage(String appName)
  {
    String webRoot = SharedObjects.getEnvironmentValue("HttpRelativeWebRoot");
    // Known application names map to images under images/miredex; every other name gets the
    // generic app-icon.gif.
    switch (appName)
    {
    case "WebLayout":
      return webRoot + "images/miredex/weblayed3.gif";
    case "UserAdmin":
      return webRoot + "images/miredex/useradmin3.gif";
    case "RepoMan":
      return webRoot + "images/miredex/repmanager3.gif";
    case "Archiver":
      return webRoot + "images/miredex/archive3.gif";
    case "Workflow":
      return webRoot + "images/miredex/workadmin3.gif";
    case "ConfigMan":
      return webRoot + "images/miredex/docconfig3.gif";
    default:
      return webRoot + "images/app-icon.gif";
    }
  }

  /**
   * Returns a fixed release string and ignores its argument.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 174726 $";
  }
}

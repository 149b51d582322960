/*
 * Post-processes two service actions so that URLs sent to the browser are rewritten by
 * HttpBrowserPathUtils.fixupAbsoluteWebUrlPath. Each method first runs the action's existing code
 * through doCodeEx, then rewrites DocUrl or webdavbaseurl in the binder's local data in place.
 */
package obridor;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.ServiceHandler;

public class BrowserUrlServiceHandler extends ServiceHandler
{

  public BrowserUrlServiceHandler()
  {
  }

  /**
   * Checks for a DocUrl in the DataBinder and replaces it with the
   * absolute web URL computed by HttpBrowserPathUtils.
   */
  public void getURLAbsolute()
    throws DataException, ServiceException
  {
    // The existing code runs first, so HasUrl and DocUrl reflect its outcome before the rewrite;
    // without HasUrl nothing changes.
    m_service.doCodeEx("getURLAbsolute", this);
    if (!m_service.isConditionVarTrue("HasUrl"))
      {return;}

    String absDocUrl = m_binder.getLocal("DocUrl");

    String newAbsDocUrl = HttpBrowserPathUtils.fixupAbsoluteWebUrlPath(absDocUrl, m_binder, m_service);

    m_binder.putLocal("DocUrl", newAbsDocUrl);
  }

  /**
   * Checks for a webdavbaseurl in the DataBinder and replaces it with the
   * absolute web URL computed by HttpBrowserPathUtils.
   */
  public void loadEnvironment()
    throws DataException, ServiceException
  {
    m_service.doCodeEx("loadEnvironment", this);
    String webdavbaseurl = m_binder.getLocal("webdavbaseurl");
    // A missing or empty value is left as it is and never passed to the rewrite.
    if (null != webdavbaseurl && webdavbaseurl.length() > 0)
      {
    	String newWebdavbaseurl = HttpBrowserPathUtils.fixupAbsoluteWebUrlPath(webdavbaseurl, m_binder, m_service);
        m_binder.putLocal("webdavbaseurl", newWebdavbaseurl);
      }
  }

  public static Object idcVersionInfo(Object o)
  {
      return "releaseInfo=dev,releaseRevision=$Rev: 82945 $";
  }

}

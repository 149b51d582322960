/* Stand-in of the host server core: the document handler's web addresses of a revision. */
package zendatra.server;

import zendatra.data.DataException;
import zendatra.shared.DocumentPathBuilder;

public class DocCommonHandler extends ServiceHandler
{
  /** Puts into DocUrl the absolute web address of the revision the local values describe. */
  public void getURLAbsolute() throws DataException
  {
    String ext = m_binder.getAllowMissing("dWebExtension");
    m_binder.putLocal("DocUrl", DocumentPathBuilder.computeWebUrlDir(m_binder, true)
      + m_binder.get("dDocName").toLowerCase() + ((ext == null || ext.isEmpty()) ? "" : "." + ext));
    if (m_service != null)
    {
      m_service.setConditionVar("HasUrl", true);
    }
  }

  /** Puts the environment values a page reads of the server into the local data: webdavbaseurl. */
  public void loadEnvironment()
  {
    String url = zendatra.shared.SharedObjects.getEnvironmentValue("webdavbaseurl");
    if (url != null)
    {
      m_binder.putLocal("webdavbaseurl", url);
    }
  }

  /** The environment values of the server a page reads, as loadEnvironment puts them. */
  public void loadEnvironmentVars()
  {
    loadEnvironment();
  }
}

/*
 * Stand-in of the host server core: the service of the configuration pages; its pages' actions are
 * the subclass's, between the page's load (loadConfigPage, answerConfigPage) or save
 * (postConfigPage, saveConfigPage), which take the page's name and its options file as parameters.
 */
package zendatra.configpage;

import java.util.Properties;
import java.util.Vector;
import zendatra.common.ServiceException;
import zendatra.shared.SharedObjects;

public class ConfigPageService extends zendatra.server.Service
{
  /** The conversion's name as a form field takes it: each character but a letter or digit becomes "_". */
  public String cleanConversionNameForWeb(String name)
  {
    return name.replaceAll("[^A-Za-z0-9]", "_");
  }

  /**
   * Code action loadConfigPage(PAGE, FILE): the page's options, those saved in FILE of the
   * configuration directory over the server's settings, cached as CurrentConfigOptions-PAGE for
   * the page's own actions.
   */
  public void loadConfigPage() throws ServiceException
  {
    Properties options = new Properties(SharedObjects.getEnvironment());
    if (new java.io.File(ConfigPageUtils.getConfigDir() + m_currentAction.getParamAt(1)).exists())
    {
      options.putAll(ConfigPageUtils.loadConfigOptions(m_currentAction.getParamAt(1)));
    }
    setCachedObject("CurrentConfigOptions-" + m_currentAction.getParamAt(0), options);
  }

  /** Code action answerConfigPage(PAGE): the page's options, as saved or as its actions set them, in the response. */
  public void answerConfigPage()
  {
    m_binder.getLocalData().putAll((Properties) getCachedObject("CurrentConfigOptions-" + m_currentAction.getParamAt(0)));
  }

  /**
   * Code action postConfigPage(PAGE): the request's values (but its service and user) as the page's
   * posted options, cached with the order of their keys (none yet) as CustomConfigPostParams-PAGE
   * for the page's own actions.
   */
  public void postConfigPage()
  {
    Properties posted = new Properties();
    posted.putAll(m_binder.getLocalData());
    posted.remove("IdcService");
    posted.remove("dUser");
    setCachedObject("CustomConfigPostParams-" + m_currentAction.getParamAt(0), new Object[] {posted, new Vector()});
  }

  /** Code action saveConfigPage(PAGE, FILE): the posted options, as the page's actions left them, saved in FILE. */
  public void saveConfigPage() throws ServiceException
  {
    Object[] params = (Object[]) getCachedObject("CustomConfigPostParams-" + m_currentAction.getParamAt(0));
    ConfigPageUtils.saveConfigOptions(m_currentAction.getParamAt(1), (Properties) params[0], (Vector) params[1]);
  }
}

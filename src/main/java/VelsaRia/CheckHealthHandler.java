/*
 * Runs health checks for the search engine, the configured key directories and the providers, and
 * records each result in the request binder. Every check reports through appendHealthMessage,
 * which adds its message as a row of the HealthMessages result set and adds its code to a running
 * StatusCode local. A StatusCode of 0 means every check passed, and any failure makes it negative.
 * Failures also write StatusMessageKey and StatusMessage. checkAllHealth calls the other checks in
 * turn, setting pName before each provider check, and then reads the summed StatusCode to choose
 * the overall message.
 */
package VelsaRia;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.DirectoryLocator;
import zendatra.server.SearchService;
import zendatra.server.ServiceHandler;
import zendatra.server.proxy.ProviderStateUtils;
import zendatra.shared.SharedObjects;

import java.util.Properties;
import java.util.Vector;

public class CheckHealthHandler extends ServiceHandler
{
  /**
   * Check the health of the search engine
   */
  public void checkSearchEngineHealth()
    throws DataException
  {
    String msg = "!csScsHealthSearchHealthy";
    int code = 0;
    try
    {
      // A separate SearchService is built on the current workspace, output, binder and service
      // data. Its setup calls run in this order before the search. Any exception from setup or
      // from the search counts as a failure.
      SearchService ss = new SearchService();
      ss.init(m_workspace, m_service.getOutput(), m_binder, m_service.getServiceData());
      ss.createHandlersForService();
      ss.initDelegatedObjects();
      ss.initHandlers();
      ss.setUserData(m_service.getUserData());
      ss.preActions();

      String queryText = m_binder.getLocal("QueryText");
      // QueryText is filled only when it is absent, so a query the caller supplied is kept for the
      // probe search.
      if(queryText == null)
      {
        //Temporary initialization will be used as query text
        m_binder.putLocal("QueryText", "");
      }
      ss.getSearchResults();
    }
    catch(Exception e)
    {
      // On any failure the full error chain becomes the message, and the code -1 goes to
      // appendHealthMessage below.
      msg = ServiceException.getFullErrorMessage(e);
      code = -1;
      SystemUtils.traceDumpException(null, "The search engine is failing", e);
      SystemUtils.err(e, msg);
      m_binder.putLocal("StatusMessageKey", msg);
      m_binder.putLocal("StatusMessage", msg);
    }
    appendHealthMessage(msg, code);
  }

  /**
   * Check the health of the file system
   */
  public void checkFileSystemHealh()
    throws DataException
  {
    String msg = "!csScsHealthFileSystemHealthy";
    int code = 0;
    // The first column of each DirectoryLocator.m_keyDirMap entry names an environment key. The
    // directory path is looked up from that key and then tested.
    int numDirs = DirectoryLocator.m_keyDirMap.length;
    for(int i = 0; i < numDirs; ++i)
    {
      String dirName = DirectoryLocator.m_keyDirMap[i][0];
      String dirPath = SharedObjects.getEnvironmentValue(dirName);
      try
      {
        FileUtils.testFileSystem(dirPath);
      }
      catch(ServiceException e)
      {
        // A failing directory adds its own row and -1 at once, so several failures give several
        // rows. msg and code keep the last failure for the append after the loop.
        msg = LocaleUtils.encodeMessage("csScsHealthFileSystemNotHealthy", e.getMessage(), dirName, dirPath);
        code = -1;
        SystemUtils.err(e, msg);
        SystemUtils.trace(null, "File system failure: directory for '" + dirName + "' at '" + dirPath + "'");
        appendHealthMessage(msg, code);
        m_binder.putLocal("StatusMessageKey", msg);
        m_binder.putLocal("StatusMessage", msg);
      }
    }
    appendHealthMessage(msg, code);
  }

  /**
   * Check the health of a provider
   */
  public void checkProviderHealth()
    throws DataException
  {
    String name = m_binder.get("pName");
    String msg = LocaleUtils.encodeMessage("csScsHealthProviderHealthy", null, name);
    int code = 0;

    // When getProvider gives no provider, getFromAllProviders is searched to pick the reason. The
    // name is not configured if it is absent there too; otherwise the provider's flags mark it
    // disabled, in error or unavailable.
    Provider provider = Providers.getProvider(name);
    if (provider == null)
    {
      provider = Providers.getFromAllProviders(name);
      if (provider == null)
      {
        msg = LocaleUtils.encodeMessage("csProviderNotConfigured", null, name);
      }
      else
      {
        boolean isEnabled = provider.isEnabled();
        boolean isInError = provider.isInError();
        if (!isEnabled)
        {
          msg = "!csProviderDisabled";
        }
        else if (isInError)
        {
          msg = "!csProviderError";
        }
        else
        {
          msg = "!csProviderUnavailable";
        }
      }
      /* Return health not healthy */
      msg = LocaleUtils.encodeMessage("csScsHealthProviderNotHealthy", msg, name);
      SystemUtils.err(null, msg);
      SystemUtils.trace(null, LocaleResources.localizeMessage(msg, m_service));
      appendHealthMessage(msg, -1);
      m_binder.putLocal("StatusMessageKey", msg);
      m_binder.putLocal("StatusMessage", msg);
      return;
    }

    // testConnection records its outcome in the provider state. IsBadConnection set to true marks
    // the provider unhealthy, and a missing value counts as false.
    ProviderStateUtils.testConnection(provider);
    //read the connection state left by the test
    Properties provState = provider.getProviderState();
    boolean isBad = StringUtils.convertToBool(
        provState.getProperty("IsBadConnection"), false);
    if (isBad)
    {
      msg = LocaleUtils.encodeMessage("csScsHealthProviderNotHealthy", null, name);
      m_binder.putLocal("StatusMessageKey", msg);
      m_binder.putLocal("StatusMessage", msg);
      code = -1;
    }
    appendHealthMessage(msg, code);
    // Both status locals are cleared after the result is recorded, so a failure's text remains
    // only as a row in HealthMessages.
    m_binder.putLocal("StatusMessageKey", "");
    m_binder.putLocal("StatusMessage", "");
  }

  public void checkAllHealth()
    throws DataException
  {
    checkSearchEngineHealth();
    checkFileSystemHealh();
    
    // Providers are walked from the last index down to 0. pName is overwritten before each call
    // because checkProviderHealth reads the name from the binder.
    int numProviders = Providers.m_allProviderList.size();
    while (numProviders-- > 0)
    {
      Provider p = (Provider) Providers.m_allProviderList.elementAt(numProviders);
      String pName = p.getName();
      m_binder.putLocal("pName", pName);
      checkProviderHealth();
    }
    // StatusCode is the sum of the codes from all checks above. For example, a failing search plus
    // one bad provider gives -2, and any negative value selects the not-all-healthy key. Either
    // key has oldMsg appended after it.
    int statusCode  = NumberUtils.parseInteger(m_binder.getLocal("StatusCode"), 0);
    String oldMsg = m_binder.getLocal("StatusMessage");
    if(oldMsg == null)
    {
      oldMsg = "";
    }
    
    String newMsg = LocaleUtils.appendMessage("!csScsHealthAllSystemsHealthy", oldMsg);
    if(statusCode < 0)
    {
      newMsg = LocaleUtils.appendMessage("!csScsHealthNotAllSystemsHealthy", oldMsg);
    }
    m_binder.putLocal("StatusMessageKey", newMsg);
    m_binder.putLocal("StatusMessage", newMsg);
  }

  protected void appendHealthMessage(String msg, int code)
  {
    int oldCode = NumberUtils.parseInteger(m_binder.getLocal("StatusCode"), 0);
    m_binder.putLocal("StatusCode", "" + (code + oldCode));
    DataResultSet drset = (DataResultSet)m_binder.getResultSet("HealthMessages");
    if(drset == null)
    {
      drset = new DataResultSet(new String[] {"StatusMessage"});
      m_binder.addResultSet("HealthMessages", drset);
    }
    Vector v = drset.createEmptyRow();
    v.setElementAt(msg, 0);
    drset.addRow(v);
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 98039 $";
  }
}

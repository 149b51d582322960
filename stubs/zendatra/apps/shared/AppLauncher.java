/*
 * Stand-in of the host server core's desktop toolkit: starts an application. Here every
 * application is stand-alone: init starts the server in this process (IdcSystemConfig:
 * the server directory -Dhost.dir) and signs in as its administrator; the application's requests
 * run that server's services, a failed one thrown as a ServiceException of its status message
 * (StatusMessage, the server's text).
 * Observers of a subject are told when the server reports it changed. Errors are shown in message
 * boxes; a fatal one ends the program.
 */
package zendatra.apps.shared;

import java.net.URL;
import java.util.Observer;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.gui.AppFrameHelper;
import zendatra.gui.MessageBox;
import zendatra.host.Host;
import zendatra.server.IdcSystemConfig;
import zendatra.server.SubjectCallbackAdapter;
import zendatra.server.SubjectManager;
import zendatra.shared.UserData;
import zendatra.util.IdcMessage;

public class AppLauncher
{
  protected static ActiveAppInfo m_activeSubjects = new ActiveAppInfo();
  /** The applications: name, frame class, title key and options. */
  protected static String[][] m_appsInfo = new String[0][];
  protected static String m_user;

  public static void init(String appName, boolean isStandAlone, String[][] appsInfo) throws ServiceException, DataException
  {
    m_appsInfo = appsInfo;
    init(appName, isStandAlone, (URL) null);
  }

  /** The server's address is not used: the server runs in this process. */
  public static void init(String appName, boolean isStandAlone, URL serverUrl) throws ServiceException, DataException
  {
    IdcSystemConfig.loadInitialConfig();
    m_user = getUserData().m_name;
  }

  /** Starts the named application's frame, made with a stand-alone application of the user. */
  public static void launch(String appName) throws Exception
  {
    for (String[] info : m_appsInfo)
    {
      if (info[0].equals(appName))
      {
        StandAloneApp app = new StandAloneApp();
        app.setUser(m_user);
        MainFrame frame = (MainFrame) Class.forName(info[1]).getConstructor(StandAloneApp.class).newInstance(app);
        frame.startUp(LocaleResources.getString(info[2], null), true);
        return;
      }
    }
    throw new ServiceException("!csAppNotFound," + appName);
  }

  public static String getUser()
  {
    return m_user;
  }

  public static UserData getUserData()
  {
    try
    {
      return Host.getUser(new DataBinder());
    }
    catch (DataException e)
    {
      throw new IllegalStateException(e);
    }
  }

  public static void executeService(String action, DataBinder binder) throws ServiceException
  {
    Host.runService(action, binder);
    if ("-1".equals(binder.getLocal("StatusCode")))
    {
      throw new ServiceException(binder.getLocal("StatusMessage"));
    }
  }

  public static void executeService(String action, DataBinder binder, AppFrameHelper sys) throws ServiceException
  {
    executeService(action, binder);
  }

  public static void addSubjectObserver(String subject, Observer observer)
  {
    SubjectManager.registerCallback(subject, new SubjectCallbackAdapter()
    {
      @Override
      public void refresh(String changed)
      {
        observer.update(null, changed);
      }
    });
  }

  public static void reportError(AppFrameHelper owner, IdcMessage msg)
  {
    MessageBox.doMessage(owner, LocaleResources.localizeMessage(null, msg, null), 1);
  }

  public static void reportFatal(AppFrameHelper owner, IdcMessage msg)
  {
    reportError(owner, msg);
    System.exit(1);
  }
}

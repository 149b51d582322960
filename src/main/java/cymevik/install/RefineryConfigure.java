/*
 * Installer section that, on a fresh install only, can create the default local admin user by
 * encoding the configured password and storing it in the local users data.
 */
package cymevik.install;

import cymevik.server.RefUserServiceUtils;

import zendatra.apputilities.installer.PromptUser;
import zendatra.apputilities.installer.SectionInstaller;
import zendatra.apputilities.installer.SysInstaller;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserUtils;
import zendatra.util.IdcMessage;

import java.util.Properties;

public class RefineryConfigure implements SectionInstaller
{

  protected SysInstaller m_installer;
  protected SysInstaller m_masterInstaller;
  protected PromptUser m_prompter;

  public RefineryConfigure()
  {
  }

  /**
   * Works only when disposition is new and the installer is not running an update, and only if
   * ConfigureAdminUser is true; the user name defaults to refadmin and the encoding to SHA2-CB.
   */
  public int installSection(String sectionName, String disposition, String arg,
      SysInstaller installer, Properties config) throws ServiceException
  {
    m_installer = installer;
    m_prompter = m_installer.m_promptUser;

    //Configure default admin user.
    if (disposition.equals("new") && !m_installer.m_isUpdate)
    {
      if (m_installer.getInstallBool("ConfigureAdminUser", false))
      {
        String userName = m_installer.getInstallValue("AdminUserName", "refadmin");
        String password = m_installer.getInstallValue("AdminUserPassword", null);
        String enc = m_installer.getInstallValue("AdminUserPasswordEncoding", "SHA2-CB");
        String encodedPassword = UserUtils.encodePassword(userName, password, enc);
        try
        {
          RefUserServiceUtils.updateLocalUserPassword(userName, enc, encodedPassword);
          // UserCache is pointed at the installation's data/users directory before
          // updateSystemUsersTable runs.
          String usersDir = installer.computeDestination("data/users/");
          SharedObjects.putEnvironmentValue("UserCache", usersDir);
          RefUserServiceUtils.updateSystemUsersTable(true);
        }
        catch (Throwable t)
        {
          IdcMessage msg = new IdcMessage(t, "csUnexpectedException", t.getClass().getName());
          installer.m_installLog.warning(LocaleUtils.encodeMessage(msg));
          Report.trace("install", null, t);
        }
      }
    }

    return 0;
  }
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 153751 $";
  }
}

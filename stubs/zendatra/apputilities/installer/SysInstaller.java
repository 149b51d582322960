/* Stand-in of the host server core: the installer that runs install sections, with its install values and target directory. */
package zendatra.apputilities.installer;

import java.util.Properties;
import zendatra.common.Report;
import zendatra.common.StringUtils;

public class SysInstaller
{
  public Properties m_installValues = new Properties();
  public String m_targetDir;
  public boolean m_isUpdate;
  public PromptUser m_promptUser;
  public InstallLog m_installLog = new InstallLog();

  public SysInstaller(Properties installValues, String targetDir)
  {
    m_installValues = installValues;
    m_targetDir = targetDir.replace('\\', '/').endsWith("/") ? targetDir : targetDir + "/";
  }

  public String getInstallValue(String key, String dflt)
  {
    return m_installValues.getProperty(key, dflt);
  }

  public boolean getInstallBool(String key, boolean dflt)
  {
    return StringUtils.convertToBool(m_installValues.getProperty(key), dflt);
  }

  /** The path under the installation's target directory. */
  public String computeDestination(String path)
  {
    return m_targetDir + path;
  }

  /** The install log: entries go to the trace. */
  public static class InstallLog
  {
    public void warning(String msg)
    {
      Report.warning("install", msg, null);
    }
  }
}

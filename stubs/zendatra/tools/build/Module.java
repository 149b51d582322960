/*
 * Stand-in of the host server core: a module of the build, a directory with its build.hda: the
 * local data are the module's properties (ModuleName, ...), the result sets its rules.
 */
package zendatra.tools.build;

import java.io.File;
import java.util.Properties;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.resource.ResourceUtils;
import zendatra.util.IdcException;

public class Module
{
  public BuildManager m_manager;
  public DataBinder m_buildConfig;
  public Properties m_properties = new Properties();
  public String m_moduleName;
  public String m_moduleDirname;
  public boolean m_isExcludedFromBuild;

  public void init(BuildManager manager, File moduleDir) throws IdcException
  {
    m_manager = manager;
    m_moduleDirname = moduleDir.getPath();
    m_buildConfig = ResourceUtils.readDataBinder(m_moduleDirname, "build.hda");
    if (m_buildConfig == null)
    {
      throw new ServiceException("!csBuildModuleConfigMissing," + moduleDir);
    }
    m_properties.putAll(m_buildConfig.getLocalData());
    m_moduleName = m_properties.getProperty("ModuleName", moduleDir.getName());
  }

  /** The module's packages are the archives its directory already holds. */
  public void buildPackages() throws IdcException
  {
    m_manager.m_env.m_trace.report(6, "building module ", m_moduleName);
  }
}

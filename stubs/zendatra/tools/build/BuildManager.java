/*
 * Stand-in of the host server core: the build program. It builds each module directory given
 * after the build directory: the module's class (ModuleClass of its build.hda, default Module) is
 * initialized and builds its packages.
 *   java zendatra.tools.build.BuildManager [-releng] [-verbose] BUILDDIR MODULEDIR...
 */
package zendatra.tools.build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import zendatra.data.DataBinder;
import zendatra.resource.ResourceUtils;
import zendatra.shared.ComponentClassFactory;
import zendatra.util.IdcException;

public class BuildManager
{
  public BuildEnvironment m_env = new BuildEnvironment();

  public void build(File moduleDir) throws IdcException
  {
    DataBinder config = ResourceUtils.readDataBinder(moduleDir.getPath(), "build.hda");
    String cls = (config == null) ? null : config.getLocal("ModuleClass");
    cls = (cls == null) ? Module.class.getName() : cls;
    Module module = (Module) ComponentClassFactory.createClassInstance(cls, cls, "!csBuildModuleClassError," + cls);
    module.init(this, moduleDir);
    if (!module.m_isExcludedFromBuild)
    {
      module.buildPackages();
    }
  }

  public static void main(String[] args)
  {
    BuildManager manager = new BuildManager();
    List<String> dirs = new ArrayList<>();
    for (String arg : args)
    {
      if (arg.equals("-releng"))
      {
        manager.m_env.m_isReleng = true;
      }
      else if (arg.equals("-verbose"))
      {
        manager.m_env.m_isVerbose = true;
        manager.m_env.m_traceLevel = 7;
      }
      else
      {
        dirs.add(arg);
      }
    }
    if (dirs.size() < 2)
    {
      System.err.println("usage: BuildManager [-releng] [-verbose] BUILDDIR MODULEDIR...");
      System.exit(2);
    }
    manager.m_env.m_buildDir = new File(dirs.get(0));
    manager.m_env.m_buildDir.mkdirs();
    int status = 0;
    for (String dir : dirs.subList(1, dirs.size()))
    {
      try
      {
        manager.build(new File(dir));
      }
      catch (IdcException e)
      {
        manager.m_env.m_trace.report(3, "unable to build ", dir, ": ", e);
        status = 1;
      }
    }
    System.exit(status);
  }
}

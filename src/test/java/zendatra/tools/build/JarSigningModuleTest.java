package zendatra.tools.build;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.util.IdcException;

class JarSigningModuleTest
{
  @TempDir
  File dir;

  void module(String pluginJar) throws Exception
  {
    Files.writeString(new File(dir, "build.hda").toPath(), String.join("\n", "@Properties LocalData",
      "ModuleName=demo", "ModuleClass=zendatra.tools.build.JarSigningModule", "PluginJarpath=" + pluginJar, "@end",
      "@ResultSet CodesignRules", "2", "source", "target", "a.jar", "signed/a.jar", "@end", ""));
  }

  @Test
  void moduleWithoutItsPluginJarIsSkippedElseItsArchivesGoToTheSigner() throws Exception
  {
    BuildManager manager = new BuildManager();
    manager.m_env.m_buildDir = new File(dir, "build");
    module("missing/plugin.jar");
    manager.build(dir);
    Files.writeString(new File(dir, "plugin.jar").toPath(), "");
    module("plugin.jar");
    // the module is built: signing needs the JDK's key and jar tools, which its loader must reach
    assertThrows(IdcException.class, () -> manager.build(dir));
  }
}

/*
 * Runs the build manager on a directory holding a build.hda. That file names a JarSigningModule, a
 * plugin jar path and CodesignRules mapping a.jar to signed/a.jar. The first build points at a
 * missing plugin jar and must finish without throwing. The second has the plugin jar and a.jar
 * present, and the signed copy must carry a signature file.
 */
package zendatra.tools.build;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarSigningModuleTest
{
  @TempDir
  File dir;

  /**
   * The .hda text holds LocalData properties, then a result set with 2 columns (source, target)
   * and one row; the trailing empty element ends the file with a newline.
   */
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
    // Nothing is asserted here: the build with a missing plugin jar must only finish without an
    // exception.
    manager.build(dir);
    // An empty file at the plugin path is written before the second build.
    Files.writeString(new File(dir, "plugin.jar").toPath(), "");
    module("plugin.jar");
    try (java.util.jar.JarOutputStream jar = new java.util.jar.JarOutputStream(
      new java.io.FileOutputStream(new File(dir, "a.jar"))))
    {
      jar.putNextEntry(new java.util.jar.JarEntry("a.txt"));
      jar.write("a".getBytes());
    }
    // the module is built: the JDK's key and jar tools sign the archive with a new self-signed key
    new File(dir, "signed").mkdirs();
    manager.m_env.m_buildDir.mkdirs();
    manager.build(dir);
    try (java.util.jar.JarFile signed = new java.util.jar.JarFile(new File(dir, "signed/a.jar")))
    {
      // A .SF entry under META-INF shows the jar tool signed the copy written to signed/a.jar.
      assertTrue(signed.getEntry("META-INF/CODESIGN.SF") != null);
    }
  }
}

/* Stand-in of the host server core: the file behind a configuration path (plain files here). */
package zendatra.common;

import java.io.File;

public class FileUtilsCfgBuilder
{
  public static File getCfgFile(String path, String feature, boolean isDirectory)
  {
    return new File(path);
  }

  /** The server's copy of a file of a loaded component's folder, once written (getCfgOutputStream), else the file. */
  public static File getCfgFile(String path, String feature)
  {
    File copy = getServerCopy(path);
    return (copy != null && copy.isFile()) ? copy : new File(path);
  }

  /**
   * Where the server keeps a file of a loaded component's folder (on the class path) that it
   * writes: DataDir/components/COMPONENT/NAME; null for any other path.
   */
  static File getServerCopy(String path)
  {
    File file = new File(path).getAbsoluteFile();
    String dir = file.getParent().replace('\\', '/') + "/";
    for (java.util.Map.Entry<String, String> e : zendatra.server.utils.ComponentLocationUtils.m_locations.entrySet())
    {
      if (e.getValue().startsWith(dir) && e.getValue().indexOf('/', dir.length()) < 0)
      {
        return new File(zendatra.shared.SharedObjects.getEnvironmentValue("DataDir") + "components/" + e.getKey(), file.getName());
      }
    }
    return null;
  }

  /** A reader of the configuration file, UTF-8. */
  public static java.io.Reader getCfgReader(String path) throws java.io.IOException
  {
    return new java.io.InputStreamReader(new java.io.FileInputStream(path), java.nio.charset.StandardCharsets.UTF_8);
  }

  public static java.io.Reader getCfgReader(File file) throws java.io.IOException
  {
    return getCfgReader(file.getPath());
  }

  public static java.io.Writer getCfgWriter(File file) throws java.io.IOException
  {
    return getCfgWriter(file.getPath(), null);
  }

  /** A writer of the configuration file, UTF-8. */
  public static java.io.Writer getCfgWriter(String path, String feature) throws java.io.IOException
  {
    return new java.io.OutputStreamWriter(getCfgOutputStream(path, feature), java.nio.charset.StandardCharsets.UTF_8);
  }

  /** A stream writing the file, or the server's copy of a file of a loaded component's folder. */
  public static java.io.OutputStream getCfgOutputStream(String path, String feature) throws java.io.IOException
  {
    File copy = getServerCopy(path);
    if (copy != null)
    {
      copy.getParentFile().mkdirs();
      return new java.io.FileOutputStream(copy);
    }
    return new java.io.FileOutputStream(path);
  }
}

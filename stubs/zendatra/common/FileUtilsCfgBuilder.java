/* Stand-in of the host server core: the file behind a configuration path (plain files here). */
package zendatra.common;

import java.io.File;

public class FileUtilsCfgBuilder
{
  public static File getCfgFile(String path, String feature, boolean isDirectory)
  {
    return new File(path);
  }

  public static File getCfgFile(String path, String feature)
  {
    return new File(path);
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

  public static java.io.OutputStream getCfgOutputStream(String path, String feature) throws java.io.IOException
  {
    return new java.io.FileOutputStream(path);
  }
}

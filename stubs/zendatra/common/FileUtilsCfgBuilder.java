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

  public static java.io.OutputStream getCfgOutputStream(String path, String feature) throws java.io.IOException
  {
    return new java.io.FileOutputStream(path);
  }
}

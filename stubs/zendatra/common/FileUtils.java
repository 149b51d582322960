/* Stand-in of the host server core: file and directory helpers. */
package zendatra.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils
{
  /** The path up to its last separator, without it. */
  public static String getDirectory(String path)
  {
    if (path == null)
    {
      return null;
    }
    String p = path.replace('\\', '/');
    int index = p.lastIndexOf('/');
    return (index < 0) ? "" : p.substring(0, index);
  }

  public static String directorySlashes(String dir)
  {
    String d = dir.replace('\\', '/');
    return d.endsWith("/") ? d : d + "/";
  }

  public static void copyFile(String from, String to) throws ServiceException
  {
    try
    {
      File target = new File(to);
      if (target.getParentFile() != null)
      {
        target.getParentFile().mkdirs();
      }
      Files.copy(new File(from).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      throw new ServiceException(e, LocaleUtils.encodeMessage("syFileCopyError", null, from, to));
    }
  }

  /** Checks that the directory exists and that a file can be written and removed in it. */
  public static void testFileSystem(String dir) throws ServiceException
  {
    if (dir == null || !new File(dir).isDirectory())
    {
      throw new ServiceException(LocaleUtils.encodeMessage("syDirectoryMissing", null, dir));
    }
    try
    {
      File probe = File.createTempFile("fstest", ".tmp", new File(dir));
      if (!probe.delete())
      {
        throw new IOException("cannot delete " + probe);
      }
    }
    catch (IOException e)
    {
      throw new ServiceException(e, LocaleUtils.encodeMessage("syFileSystemNotWritable", null, dir));
    }
  }

  public static void checkOrCreateDirectory(String dir, int depth) throws ServiceException
  {
    File f = new File(dir);
    if (!f.isDirectory() && !f.mkdirs())
    {
      throw new ServiceException(LocaleUtils.encodeMessage("syUnableToCreateDirectory", null, dir));
    }
  }

  public static void checkOrCreateDirectoryPrepareForLocks(String dir, int depth, boolean lock)
    throws ServiceException
  {
    checkOrCreateDirectory(dir, depth);
  }

  public static void reserveDirectory(String dir)
  {
  }

  public static void releaseDirectory(String dir)
  {
  }
}

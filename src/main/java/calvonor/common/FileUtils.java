/* The web tier's file helpers: the server core's, under the web tier's package, its errors the web tier's. */
package calvonor.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Each method forwards to the server core's FileUtils method of the same signature, so both tiers
 * behave alike; only checkOrCreateDirectory changes what is thrown, and the stream overload of
 * loadProperties calls Properties directly.
 */
public class FileUtils
{
  /**
   * Returns the core's result code as it is; nothing here interprets it.
   */
  public static int checkFile(String path, boolean isFile, boolean isWritable)
  {
    return zendatra.common.FileUtils.checkFile(path, isFile, isWritable);
  }

  public static int checkFile(String path, int flags)
  {
    return zendatra.common.FileUtils.checkFile(path, flags);
  }

  /** Creates the directory with up to depth missing parents. */
  public static void checkOrCreateDirectory(String dir, int depth) throws ServiceException
  {
    try
    {
      zendatra.common.FileUtils.checkOrCreateDirectory(dir, depth);
    }
    catch (zendatra.common.ServiceException e)
    {
      // The core's exception is wrapped again with the same message and kept as the cause, so
      // web-tier callers catch only this package's ServiceException.
      throw new ServiceException(e.getMessage(), e);
    }
  }

  public static void closeObject(Object obj)
  {
    zendatra.common.FileUtils.closeObject(obj);
  }

  public static String directorySlashes(String dir)
  {
    return zendatra.common.FileUtils.directorySlashes(dir);
  }

  public static String getAbsolutePath(String path)
  {
    return zendatra.common.FileUtils.getAbsolutePath(path);
  }

  public static String getAbsolutePath(String dir, String path)
  {
    return zendatra.common.FileUtils.getAbsolutePath(dir, path);
  }

  public static String[] getMatchingFileNames(String dir, String filter)
  {
    return zendatra.common.FileUtils.getMatchingFileNames(dir, filter);
  }

  public static String getParent(String path)
  {
    return zendatra.common.FileUtils.getParent(path);
  }

  public static void loadProperties(Properties props, String path) throws IOException
  {
    zendatra.common.FileUtils.loadProperties(props, path);
  }

  /** Adds the properties read from the stream. */
  public static void loadProperties(Properties props, InputStream in) throws IOException
  {
    // Keys read from the stream overwrite those already in props, and the stream is left open, so
    // the caller must close it.
    props.load(in);
  }
}

/*
 * The imaging services' temporary files: made in the JVM's temporary directory (or one given)
 * under a prefix of their own, and removed by that prefix when a service starts.
 */
package oracle.imaging.common;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TempFileManager
{
  public static File createTempFile(String prefix, String suffix) throws IOException
  {
    return createTempFile(prefix, suffix, null);
  }

  /** A prefix shorter than three characters is padded, as the JDK asks for three. */
  public static File createTempFile(String prefix, String suffix, File directory) throws IOException
  {
    String p = prefix == null ? "" : prefix;
    while (p.length() < 3)
    {
      p += "_";
    }
    File file = File.createTempFile(p, suffix, directory);
    file.deleteOnExit();
    return file;
  }

  /** Deletes the files of the temporary directory whose names start with the prefix. */
  public static void cleanupTempFiles(Logger logger, String prefix)
  {
    File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles();
    if (files == null)
    {
      return;
    }
    for (File file : files)
    {
      if (file.isFile() && file.getName().startsWith(prefix) && !file.delete())
      {
        logger.log(Level.FINE, "Could not delete temporary file " + file);
      }
    }
  }
}

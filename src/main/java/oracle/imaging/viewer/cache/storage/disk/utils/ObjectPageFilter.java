/*
 * The page files of a cached document version, plain or encrypted.
 */
package oracle.imaging.viewer.cache.storage.disk.utils;

import java.io.File;
import java.io.FilenameFilter;

public class ObjectPageFilter implements FilenameFilter
{
  public boolean accept(File dir, String name)
  {
    return name.matches(".*\\.p[0-9a-f]+\\.(png|cry)");
  }
}

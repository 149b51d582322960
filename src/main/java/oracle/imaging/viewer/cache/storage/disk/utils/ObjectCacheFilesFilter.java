/*
 * The files a cached document version's rendering made: its pages and page information, not its
 * status file.
 */
package oracle.imaging.viewer.cache.storage.disk.utils;

import java.io.File;
import java.io.FileFilter;

public class ObjectCacheFilesFilter implements FileFilter
{
  public boolean accept(File file)
  {
    return file.isFile() && (new ObjectPageFilter().accept(file.getParentFile(), file.getName())
      || file.getName().endsWith(".info"));
  }
}

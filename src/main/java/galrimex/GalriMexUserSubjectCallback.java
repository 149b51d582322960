/*
 * Subject callback that, on refresh, merges the saved URL map rules from webmap.hda into the
 * shared GalriMexRules table when that file exists. It then always has GalriMexFilter rebuild
 * its prefix map, so the map follows whatever the shared table now holds.
 */
package galrimex;

import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.server.SubjectCallbackAdapter;

/**
  * The callback for local data for galrimex.
  */
public class GalriMexUserSubjectCallback extends SubjectCallbackAdapter
{
  /**
    * On refresh subject, read the data back out again.
    *
    * @param subject is the name of subject updated
    */
  public void refresh(String subject)
    throws DataException, ServiceException
  {
    String webDataPath = GalriMexUtils.DIRECTORY + GalriMexUtils.CONFIG_FILE;

    // A checkFile result of 0 means the file is present; when it is absent the shared table is
    // left as it was and only the prefix map is rebuilt.
    if (FileUtils.checkFile(webDataPath,
                            true,
                            false) == 0)
    {
      // Merges the saved rules into the shared table as a load does: its suffix rules give way to
      // the file's, and its other rules stay.
      GalriMexUtils.loadGalriMex(new DataBinder());
    }

    GalriMexFilter.createStringPrefixMap();
  }

   /**
   * Special data that identifies the version information for this service
   * handler.
   */
  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 96604 $";
  }
}

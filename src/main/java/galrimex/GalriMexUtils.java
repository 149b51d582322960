/*
 * Loads and saves the URL map rules, which are kept both as the shared table GalriMexRules and in
 * webmap.hda under the application data directory. Loading starts from the shared table, or seeds
 * it from GalriMexRulesDefaults, removes suffix rules and merges in the saved file's rows on
 * wumrKey. If no file exists yet, the current table is written out instead. Saving writes the file
 * under a directory reservation and then republishes the table, so both copies match.
 */
package galrimex;

import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;

/**
 * Utilities supporting web-based URLs that will map to the
 * content item data files in configuration.
 */
public class GalriMexUtils
{
  /** Serialized data file containing the master web-based URL map */
  public static final String CONFIG_FILE = "webmap.hda";

  /** Fully qualified path to the master configuration directory */
  public static final String DIRECTORY
    = DirectoryLocator.getAppDataDirectory() + "webmap/";

  /**
   * Loads the current web-based URL map rules.
   */
  public static void loadGalriMex(DataBinder data)
    throws ServiceException, DataException
  {
    DataResultSet drset = SharedObjects.getTable("GalriMexRules");
    // On the first load the defaults table is published as the live table, so the deletions and
    // merge below change that same shared object.
    if (drset == null)
    {
      drset = SharedObjects.getTable("GalriMexRulesDefaults");
      SharedObjects.putTable("GalriMexRules", drset);
    }
    if (drset != null)
    {
      data.addResultSet("GalriMexRules", drset);

      String webDataPath = DIRECTORY + CONFIG_FILE;
      // Finds the three columns in the table; an index below 0 means the column is absent, and the
      // steps below check these indexes first.
      FieldInfo[] fi = ResultSetUtils.createInfoList(drset,
        new String[] {"wumrKey", "wumrType", "wumrUrlPattern"}, false);
      if (FileUtils.checkFile(webDataPath,
                              true,
                              false) == 0)
      {
        DataBinder binder = new DataBinder();
        binder = ResourceUtils.readDataBinder(DIRECTORY, CONFIG_FILE);
        DataResultSet savedMap = (DataResultSet)binder.getResultSet("GalriMexRules");
        // The cursor is advanced only for kept rows, the loop relying on deleteCurrentRow to leave
        // it on the following row; rows typed prefix, suffix, prefix leave the two prefix rows.
        if (fi[1].m_index >= 0)
        {
          for (drset.first(); drset.isRowPresent(); )
          {
            if (drset.getStringValue(fi[1].m_index).equals("suffix"))
            {
              drset.deleteCurrentRow();
            }
            else
            {
              drset.next();
            }
          }
        }
        else
        {
          // Without a usable type column every row is dropped, leaving only what the merge brings
          // in from the saved file.
          drset.removeAll();
        }

        if (fi[0].m_index >= 0 &&
            fi[2].m_index >= 0)
        {
          // Rows from the saved file are merged into the remaining rows, matched on wumrKey.
          drset.merge("wumrKey", savedMap, false);
        }
      }
      else if (fi[0].m_index >= 0 &&
               fi[2].m_index >= 0)
      {
        // No saved file exists yet, so the current table is written out and the next load finds
        // one.
        DataBinder mapBinder = new DataBinder();
        mapBinder.addResultSet("GalriMexRules", drset);
        saveGalriMex(mapBinder);
      }
    }
  }


  /**
   * Saves the current web-based URL map rules.
   */
  public static void saveGalriMex(DataBinder data)
    throws ServiceException
  {
    // The directory is created if needed before it is reserved. The reservation is released in
    // finally even when serialization throws, and the shared table is updated only after a
    // successful write.
    FileUtils.checkOrCreateDirectoryEx(DIRECTORY, 0, true);

    FileUtils.reserveDirectory(DIRECTORY);
    try
    {
      ResourceUtils.serializeDataBinder(DIRECTORY, CONFIG_FILE, data, true, true);
    }
    finally
    {
      FileUtils.releaseDirectory(DIRECTORY);
    }

    DataResultSet drset = (DataResultSet)data.getResultSet("GalriMexRules");
    SharedObjects.putTable("GalriMexRules", drset);
  }

  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 68790 $";
  }
}

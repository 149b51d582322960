/*
 * Keeps the progress of a folder migration in a small file, migration_status.hda, in the folders
 * directory under app data, so that a separate poller can report it. Migration code writes a stage
 * key and a percent through calculateStageAndPercent or setStageAndPercent. Pollers read them back
 * through getMigrationStatus, which localizes the stage and derives a status word.
 * clearMigrationPollingStatus deletes the file, and readers then see "not-migrating" again. Every
 * public entry point first calls init() to set up the shared static paths, and does its file work
 * while holding the directory reservation, which it releases in a finally block.
 */
package zendatra.folders.migration;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;

/**
 * Manages migration status for polling.
 */
public class FolderMigrationStatus
{
  // Localized strings for reporting
  static public final String MIGRATING_FOLDERS = "wwFldMigrPollingStatusMigratingFolders";
  static public final String MIGRATING_CONTENT = "wwFldMigrPollingStatusMigratingContent";
  static public final String MIGRATING_FOLDER_SHORTCUT =
      "wwFldMigrPollingStatusMigratingFolderShortcuts";
  static public final String MIGRATING_CONTENT_SHORTCUT =
      "wwFldMigrPollingStatusMigratingContentShortcuts";
  /**
   * When this key is stored together with a percent of "100", getMigrationStatus reports the
   * status "done".
   */
  static public final String MIGRATING_DONE = "wwFldMigrPollingStatusMigratingDone";
  static public final String MIGRATING_FOLDERFOLDERS =
      "wwFldMigrPollingStatusMigratedFoldersAndFolderShortcuts";
  static public final String MIGRATING_FOLDERFILES =
      "wwFldMigrPollingStatusMigratedFilesAndFileShortcuts";

  /**
   * These paths are static and shared by every caller. They stay null until init() has run.
   */
  protected static String m_directory;
  protected static String m_migration_status_filename;
  protected static String m_base_status_path;
  protected static boolean m_isInitialized = false;

  /**
   * Runs once per class load. It builds the paths and makes sure the directory exists before
   * anything reads or writes the file.
   */
  protected static void init()
      throws ServiceException
  {
    if (m_isInitialized)
    {
      return;
    }

    m_directory = DirectoryLocator.getAppDataDirectory() + "folders";
    m_migration_status_filename = "migration_status.hda";
    m_base_status_path = m_directory + "/" + m_migration_status_filename;

    /* Make sure the directory exists in app data and that we can safely write into it */
    FileUtils.checkOrCreateDirectoryPrepareForLocks(m_directory, 0, true);
    // The flag is set only after the directory check succeeds, so a failed check is tried again on
    // the next call.
    m_isInitialized = true;
  }

  /**
   * Calculates the stage and percent based on an increment, and the expected vs. current count.
   * @param migratedCount
   * @param totalMigratedCount
   * @param statusUpdateIncrement
   * @param expectedCount
   * @param taskName
   * @throws ServiceException
   */
  public static void calculateStageAndPercent(long migratedCount, long totalMigratedCount,
      long statusUpdateIncrement, long expectedCount, String taskName)
          throws ServiceException
  {
    // Writes only on every statusUpdateIncrement-th item, which limits file writes. The increment
    // must be nonzero, or the long remainder throws ArithmeticException.
    if ( (migratedCount % statusUpdateIncrement) == 0)
    {
      // Example: a totalMigratedCount of 250 and an expectedCount of 1000 give 0.25 * 100, which
      // is 25. With an expectedCount of 0, the float division does not throw, and the cast gives 0
      // or Integer.MAX_VALUE.
      int percent = (int)( ( ((float)totalMigratedCount) / expectedCount) * 100);
      setStageAndPercent(taskName, Integer.toString(percent));
    }
  }

  /**
   * 
   * @param stage - localized stage value
   * @param percentDone
   * @throws ServiceException
   */
  public static void setStageAndPercent(String stage, String percentDone)
      throws ServiceException
  {
    init();

    FileUtils.reserveDirectory(m_directory);
    try
    {
      // A new binder holds only these two values, so each save replaces the whole file.
      DataBinder db = new DataBinder();
      db.putLocal("migration_stage", stage);
      db.putLocal("migration_percent", percentDone);
      saveConfig(db);
    }
    finally
    {
      FileUtils.releaseDirectory(m_directory);
    }
  }

  /**
   * Returns the localized stage of migration, percent done (integer), and pollingStatus (migration status).
   * 
   * @param cxt ExecutionContext for localizing migration request status.
   * @throws ServiceException
   */
  public static String[] getMigrationStatus(ExecutionContext cxt)
      throws ServiceException
  {
    init();

    DataBinder db = null;
    // These defaults are returned when there is no status file.
    String percent = "0";
    String stage = "wwFldMigrPollingStatusNotMigrating";
    String pollerStatus = "not-migrating";

    FileUtils.reserveDirectory(m_directory);
    try
    {
      db = readStatus();
    }
    finally
    {
      FileUtils.releaseDirectory(m_directory);
    }

    if (db != null)
    {
      // Any status file that can be read counts as a migration in progress until it shows the done
      // state.
      pollerStatus = "migrating";
      percent = db.getLocal("migration_percent");
      stage = db.getLocal("migration_stage");
      if (stage == null)
      {
        stage = "wwFldMigrPollingStatusUnknown";
      }

      if (percent.equals("100") && stage.equals(MIGRATING_DONE))
      {
        pollerStatus = "done";
      }
    }

    String[] statusMsgAndPercent = new String[3];
    // The stored stage is a resource key. It is turned into localized text only here, when it is
    // read.
    statusMsgAndPercent[0] = LocaleResources.getString(stage, cxt);
    statusMsgAndPercent[1] = percent;
    statusMsgAndPercent[2] = pollerStatus;
    return statusMsgAndPercent;
  }

  protected static DataBinder readStatus()
      throws ServiceException
  {
    // Check first if the file exists and is readable
    int retVal = FileUtils.checkFile(m_base_status_path, true, false);
    // A result of -16 is allowed through and leaves data null, so getMigrationStatus reports that
    // no migration is running. Every other nonzero result is raised as an error.
    if (retVal != 0 && retVal != -16)
    {
      throw new ServiceException(retVal,
          LocaleUtils.appendMessage(null,
              FileUtils.getErrorMsg(m_base_status_path, true, retVal)));
    }

    DataBinder data = (retVal == 0 ? ResourceUtils.readDataBinder(m_directory,
        m_migration_status_filename) : null);

    return data;
  }

  /**
   * Deletes the migration status file if it exists.
   *
   * @throws ServiceException
   */
  public static void clearMigrationPollingStatus()
      throws ServiceException
  {
    init();

    FileUtils.reserveDirectory(m_directory);
    try
    {
      // The file is deleted only when checkFile returns 0. Any other result, such as a missing
      // file, leaves nothing to do and raises no error.
      int retVal = FileUtils.checkFile(m_base_status_path, true, true);
      if (retVal == 0)
      {
        // Delete the file
        FileUtils.deleteFile(m_base_status_path);
      }
    }
    finally
    {
      FileUtils.releaseDirectory(m_directory);
    }
  }

  protected static void saveConfig(DataBinder db)
      throws ServiceException
  {
    ResourceUtils.serializeDataBinder(m_directory, m_migration_status_filename, db, true, false);
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 123015 $";
  }
}

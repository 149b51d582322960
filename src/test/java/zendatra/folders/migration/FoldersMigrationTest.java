/*
 * Runs legacy-collection migration on a fresh host before each test. Rows for three collections
 * and their metadata go straight into the Collections and ColMeta tables. FLD_START_MIGRATION then
 * runs, and its run identifier is kept for the tests. One test checks the migrated tree under a
 * dated root, the copied title default, and that FLD_UNDO_MIGRATION removes it all. The other
 * fires the prepareQueryText filter on a search scoped to a folder, then checks that the query
 * text gains a clause naming the migrated Child collection.
 */
package zendatra.folders.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.host.Host;
import zendatra.shared.SharedObjects;

class FoldersMigrationTest
{
  @TempDir
  File dir;

  /**
   * Identifier answered by FLD_START_MIGRATION; it ends the migration root's folder name and is
   * what FLD_UNDO_MIGRATION takes to find that run.
   */
  String migrationRun;

  /** A legacy tree: Legacy and its Child, and a trash folder that the default exclude list leaves out. */
  @BeforeEach
  void migrate() throws Exception
  {
    Host.start(dir);
    Host.getWorkspace().executeSQL("INSERT INTO Collections (dCollectionID, dParentCollectionID, dCollectionName,"
      + " dCollectionMark, dSecurityGroup, dDocTitle) VALUES (1, -1, 'Legacy', NULL, 'Public', 'Old work'),"
      + " (2, 1, 'Child', NULL, NULL, NULL), (9, -1, 'Trash', 'TRASH', 'Public', NULL)");
    Host.getWorkspace().executeSQL("INSERT INTO ColMeta (dCollectionID) VALUES (1), (2), (9)");
    migrationRun = run("FLD_START_MIGRATION").getLocal("dMigrationRun");
  }

  /**
   * Arguments after the service name are name/value pairs, so an odd count throws
   * ArrayIndexOutOfBoundsException at values[i + 1]; the returned binder is the one the service
   * ran on.
   */
  static DataBinder run(String service, String... values)
  {
    DataBinder b = new DataBinder(SharedObjects.getEnvironment());
    for (int i = 0; i < values.length; i += 2)
    {
      b.putLocal(values[i], values[i + 1]);
    }
    return Host.runService(service, b);
  }

  @Test
  void aLegacyTreeIsMigratedUnderANewRootAndUndone() throws Exception
  {
    // BASIC_ISO_DATE formats today as eight digits with no separators, so a run identifier 3 gives
    // "/Migrate_" + yyyyMMdd + "_3".
    String root = "/Migrate_" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "_" + migrationRun;
    assertEquals("Child", run("FLD_INFO", "path", root + "/Legacy/Child").getLocal("fFolderName"));
    // Any status but "0" means FLD_INFO could not resolve the path, so Trash (collection 9) was
    // not migrated.
    assertNotEquals("0", run("FLD_INFO", "path", root + "/Trash").getLocal("StatusCode"));
    ResultSet meta = Host.getWorkspace().createResultSetSQL(
      "SELECT fFieldValue FROM FrameworkFoldersMetaDefaults WHERE fFieldName = 'dDocTitle'");
    // The 'Old work' title set on collection 1 must have become a folder metadata default.
    assertTrue(meta.first());
    assertEquals("Old work", meta.getStringValue(0));

    run("FLD_UNDO_MIGRATION", "dMigrationRun", migrationRun);
    // After undo, neither the dated root nor the Legacy folder under it can be resolved.
    assertNotEquals("0", run("FLD_INFO", "path", root).getLocal("StatusCode"));
    assertNotEquals("0", run("FLD_INFO", "path", root + "/Legacy").getLocal("StatusCode"));
  }

  @Test
  void aSearchInALegacyFolderTakesItsMigratedSubfolders() throws Exception
  {
    DataBinder b = new DataBinder(SharedObjects.getEnvironment());
    b.putLocal("dUser", "sysadmin");
    b.putLocal("folderChildren", "1");
    b.putLocal("QueryText", "dDocTitle <substring> `x`");
    zendatra.server.Service search = Host.createContext(b);
    // The service name is set on the context so the filter handles it as a GET_SEARCH_RESULTS
    // request.
    search.getServiceData().m_name = "GET_SEARCH_RESULTS";
    Host.fireFilter("prepareQueryText", b, search);
    String text = b.getLocal("QueryText");
    assertTrue(text.startsWith("dDocTitle <substring> `x` <AND> ("), text);
    // Collection 2 is Child, set up under Legacy (parent 1); with folderChildren=1, the user's
    // query is kept first and ANDed with a group naming it.
    assertTrue(text.contains("xCollectionID = `2`"), text);
  }
}

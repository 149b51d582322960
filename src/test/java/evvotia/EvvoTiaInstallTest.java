/*
 * Checks what start-up installs for the records component. A second start in the same folder must
 * not add anything again or undo the user's changes. Both tests start the host twice on one
 * temporary folder, so the second start sees the first start's database and files.
 */
package evvotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.host.Host;

class EvvoTiaInstallTest
{
  @TempDir
  File dir;

  @Test
  void theInstallAddsTheReservationSecurityAndTheIrmtFieldsOnce() throws Exception
  {
    Host.start(dir);
    // After the first start there is exactly one OffSite security group.
    assertEquals(1, count("SELECT COUNT(*) FROM SecurityGroups WHERE dGroupName='OffSite'"));
    // the start-up filter keeps the off-site batches' last runs
    assertTrue(new File(dir, "data/evvotia/OffSite/irmt.hda").isFile());
    // a restart finds the install done and adds nothing again
    Host.start(dir);
    // Checked after the restart: the aliases and the REQUEST type are still found.
    DataResultSet aliases = (DataResultSet) Host.runService("GET_ALIASES", new DataBinder()).getResultSet("Alias");
    assertNotNull(aliases.findRow(0, "ReservationGroup"));
    assertNotNull(aliases.findRow(0, "OffSiteRequestReviewGroup"));
    DataResultSet types = (DataResultSet) Host.runService("GET_DOCTYPES", new DataBinder()).getResultSet("DocTypes");
    assertNotNull(types.findRow(0, "REQUEST"));
    // The install records its update step under ComponentUpdate in the Config table, and the
    // restart leaves that value as checked here.
    assertEquals("11", Host.getWorkspace().createResultSetSQL(
      "SELECT dValue FROM Config WHERE dSection='ComponentUpdate' AND dName='EvvoTia'").getStringValue(0));
    // Five Physical metadata set definitions after two starts, so the restart added no duplicates.
    assertEquals(5, count("SELECT COUNT(*) FROM MetadataSetDefs WHERE dMetadataSet='Physical'"));
    // each object type gets its number counter and its prefix
    assertEquals(3, count("SELECT COUNT(*) FROM RmaCounters WHERE dCounterName IN ('BoxID', 'FolderID', 'AllID')"));
    assertEquals("B", Host.getWorkspace().createResultSetSQL(
      "SELECT dObjectTypePrefix FROM ObjectTypes WHERE dObjectTypeID='Box'").getStringValue(0));
  }

  @Test
  void aNewServerGetsTheContainerRulesAndARestartKeepsTheUsersOwn() throws Exception
  {
    Host.start(dir);
    // A new server's Box holds Folder.
    assertEquals("Folder", Host.getWorkspace().createResultSetSQL(
      "SELECT dExtObjectTypeHolds FROM ObjectTypes WHERE dObjectTypeID='Box'").getStringValue(0));
    DataBinder b = new DataBinder();
    b.putLocal("dObjectTypeID", "Box");
    b.putLocal("SelectListValues", "Box");
    // The user makes Box hold Box. The restart below must keep that setting instead of restoring
    // Folder.
    Host.runService("UPDATE_OBJECT_TYPE_RELATIONSHIPS", b);
    Host.start(dir);
    assertEquals("Box", Host.getWorkspace().createResultSetSQL(
      "SELECT dExtObjectTypeHolds FROM ObjectTypes WHERE dObjectTypeID='Box'").getStringValue(0));
  }

  /**
   * Parses the first column of the query's current row as an int; each query here returns a single
   * COUNT(*) row.
   */
  int count(String sql) throws Exception
  {
    return Integer.parseInt(Host.getWorkspace().createResultSetSQL(sql).getStringValue(0));
  }
}

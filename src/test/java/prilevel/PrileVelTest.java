/*
 * Tests the component's install, folder-edit and check-in filters and two script functions, each
 * on a fresh server, with tables seeded through SQL on the host workspace. Folder edits are
 * checked through maps(), which flattens the notification map table into one ordered string, so
 * each assertion compares the whole table at once.
 */
package prilevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.host.Host;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;

class PrileVelTest
{
  @TempDir
  File dir;

  /**
   * Reads every CustomNotificationMap row as "dID:dScriptID", ordered by item and then by script,
   * and joins the rows with single spaces; an empty table gives "".
   */
  String maps() throws Exception
  {
    DataResultSet rows = new DataResultSet();
    // The rows are copied into a DataResultSet so they can be walked with first and next.
    rows.copy(Host.getWorkspace().createResultSetSQL(
      "SELECT dID || ':' || dScriptID FROM CustomNotificationMap ORDER BY dID, dScriptID"));
    StringBuilder sb = new StringBuilder();
    for (boolean more = rows.first(); more; more = rows.next())
    {
      // The separator goes before every value but the first, so rows 11:a and 12:b give "11:a
      // 12:b".
      sb.append(sb.length() == 0 ? "" : " ").append(rows.getStringValue(0));
    }
    return sb.toString();
  }

  @Test
  void installAddsTheScriptFieldsAndSamplesAndFolderEditsPushScriptsDown() throws Exception
  {
    Host.start(dir);
    assertTrue(MetaFieldUtils.hasDocMetaDef("xSecurityScripts") && MetaFieldUtils.hasDocMetaDef("xNotificationScripts"));
    // the option lists are published before the samples go in; a reload finds them
    assertTrue(SharedObjects.getTable("SecurityScriptsList").isEmpty());
    assertEquals("AdminOnly", Host.runService("RELOAD_SECURITY_SCRIPT_LIST", new DataBinder())
      .getResultSet("SecurityScriptsList").getStringValueByName("dKey"));
    // After this filter the notification list's first row holds the sample NotifyReviewers.
    Host.fireFilter("createSchemaObjects", new DataBinder(), null);
    assertEquals("NotifyReviewers", SharedObjects.getTable("NotificationScriptsList").getStringValueByName("dValue"));

    // F2 is a child of F1, and each folder carries its own derived notification script.
    Host.getWorkspace().executeSQL("INSERT INTO RecordFolders (dFolderID, dParentID, dDerivedNotifScripts) VALUES "
      + "('F1', '', 'a'), ('F2', 'F1', 'b')");
    // Item 12 names two folders in one field, F0 and F2, and has no script of its own; item 13
    // sits in F3, which no edit touches, so it never appears in the map.
    Host.getWorkspace().executeSQL("INSERT INTO DocMeta (dID, xFolderID, xNotificationScripts) VALUES "
      + "(11, 'F1', 'own'), (12, 'F0, F2', ''), (13, 'F3', 'x')");
    // The edits below run with custom script evaluation switched on.
    SharedObjects.putEnvironmentValue("RmaEnableCustomScriptEvaluation", "true");
    DataBinder b = new DataBinder();
    b.putLocal("dFolderID", "F1");
    // The script is listed twice to show that a repeated value yields a single map row.
    b.putLocal("dDerivedNotifScripts", "a,a");
    Host.fireFilter("rmaEditFolder", b, null);
    // item 11: its own script and the folder's (once); item 12 in the subfolder: the subfolder's
    assertEquals("11:a 11:own 12:b", maps());
    // the folder's new script replaces its old one on the folder's item
    b.putLocal("dDerivedNotifScripts", "c");
    Host.fireFilter("rmaEditFolder", b, null);
    assertEquals("11:c 11:own 12:b", maps());
  }

  @Test
  void checkinNeedsACategoryOrFolderUnlessExempt() throws Exception
  {
    Host.start(dir);
    SharedObjects.putEnvironmentValue("dodSkipCatFolderRequirement", "false");
    DataBinder b = new DataBinder();
    b.putLocal("dDocName", "R1");
    // With the skip setting false, an item with neither a category nor a folder is rejected by an
    // exception from the filter.
    assertThrows(ServiceException.class, () -> Host.fireFilter("postValidateCheckinData", b, null));
    b.putLocal("dSource", "otherServer");
    // An item from another source passes, with FilterReturn 0.
    assertEquals("0", Host.fireFilter("postValidateCheckinData", b, null).getLocal("FilterReturn"));
    b.putLocal("dSource", "cs");
    // Back on source cs, a folder on its own is enough.
    b.putLocal("xFolderID", "F1");
    assertEquals("0", Host.fireFilter("postValidateCheckinData", b, null).getLocal("FilterReturn"));
  }

  @Test
  void scriptsFollowTheDispositionChainAndNotifyAliasMembers() throws Exception
  {
    Host.start(dir);
    DataBinder b = new DataBinder();
    // A two-step disposition chain: A is triggered by Cutoff and has action Retain; B follows A
    // through dPreviousID and has action Destroy. The rows are added B first.
    DataResultSet disp = new DataResultSet(new String[] {"dDispositionID", "dPreviousID", "dDispEventTrigger",
      "dDispAction", "dDispOrder"});
    disp.addRow(new Vector<>(Arrays.asList("B", "A", "", "Destroy", "2")));
    disp.addRow(new Vector<>(Arrays.asList("A", "", "Cutoff", "Retain", "1")));
    b.addResultSet("DISP_INFO", disp);
    // Destroy is in a step after the Cutoff trigger, giving 1; no step has Transfer, giving 0.
    assertEquals("1", String.valueOf(Host.evalScript("rmaCheckIfActionAfterTrigger", List.of("Destroy", "Cutoff"), b)));
    assertEquals("0", String.valueOf(Host.evalScript("rmaCheckIfActionAfterTrigger", List.of("Transfer", "Cutoff"), b)));

    // The alias ops stands for the users ann and bob.
    Host.getWorkspace().executeSQL("INSERT INTO AliasUser (dAlias, dUserName) VALUES ('ops', 'ann'), ('ops', 'bob')");
    DataResultSet doc = new DataResultSet(new String[] {"dID", "dDocTitle"});
    doc.addRow(new Vector<>(Arrays.asList("7", "Plan")));
    b.addResultSet("DOC_INFO", doc);
    b.putLocal("dScriptID", "NotifyReviewers");
    // The recipient list "ops, carl" expands to ann, bob and carl, which makes three
    // notifications; carl, listed after the alias, is the third row, and its column 3 holds his
    // name.
    Host.evalScript("rmaSendNotification", List.of("ops, carl"), b);
    DataResultSet sent = (DataResultSet) b.getResultSet("ALL_NOTIFICATIONS");
    assertEquals(3, sent.getNumRows());
    assertEquals("carl", sent.getRowValues(2).get(3));
  }
}

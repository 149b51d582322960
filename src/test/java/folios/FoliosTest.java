/*
 * Tests folios: creating them, including from a template, saving their changes, editing them,
 * keeping basket links, and subscribing. Services are called with binders from the binder helper.
 * Content is checked in with checkin. Results are read back through the vault's files, through SQL
 * flattened to one string by sql, and through the slot rows EDIT_FOLIO returns.
 */
package folios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;

class FoliosTest
{
  @TempDir
  File dir;

  @Test
  void aNewFolioIsCheckedInAsItsXml() throws Exception
  {
    Host.start(dir);
    DataBinder b = new DataBinder();
    b.putLocal("dDocTitle", "My folio");
    b.putLocal("dDocType", "Document");
    b.putLocal("dSecurityGroup", "Public");
    DataBinder out = Host.runService("UPDATE_NEW_FOLIO", b);
    assertNull(out.getLocal("StatusCode"), out.getLocal("StatusMessage"));
    // The vault keeps a directory per dID, and its first listed file is read as the folio's XML.
    File[] files = new File(dir, "vault/" + out.getLocal("dID")).listFiles();
    String xml = Files.readString(files[0].toPath());
    assertTrue(xml.contains("<node nodeId='" + out.getLocal("RootNode") + "'>"), xml);

    // a folio made from it as a template: read back from its file, copied, and checked in
    String template = out.getLocal("dDocName");
    // The same binder is reused: the template's dDocName, dID and RootNode are taken out, so
    // templateName drives the second call.
    b.putLocal("templateName", template);
    b.removeLocal("dDocName");
    b.removeLocal("dID");
    b.removeLocal("RootNode");
    DataBinder copy = Host.runService("UPDATE_NEW_FOLIO", b);
    assertNull(copy.getLocal("StatusCode"), copy.getLocal("StatusMessage"));
    String copied = Files.readString(new File(dir, "vault/" + copy.getLocal("dID")).listFiles()[0].toPath());
    // The copy records the template it came from as a property.
    assertTrue(copied.contains("<property key=\"xcst:sourceTemplateID\" value=\"" + template + "\"/>"), copied);
  }

  /**
   * Keys and values alternate, as in binder("a", "1") giving a=1; an odd count throws.
   */
  static DataBinder binder(String... values)
  {
    DataBinder b = new DataBinder();
    for (int i = 0; i < values.length; i += 2)
    {
      b.putLocal(values[i], values[i + 1]);
    }
    return b;
  }

  /**
   * The file is named after the document and holds its name, and the new revision's dID is
   * returned.
   */
  String checkin(String docName) throws Exception
  {
    File file = new File(dir, docName + ".txt");
    Files.writeString(file.toPath(), docName);
    return Host.runService("CHECKIN_UNIVERSAL", binder("dDocName", docName, "dDocTitle", docName, "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", file.getName(), "primaryFile:path", file.getPath())).getLocal("dID");
  }

  /**
   * Every row's fields are joined with spaces and every row ends with ";". Two rows of "1" give
   * "1;1;", and no rows give "".
   */
  static String sql(String query) throws Exception
  {
    zendatra.data.ResultSet r = Host.getWorkspace().createResultSetSQL(query);
    StringBuilder rows = new StringBuilder();
    for (boolean more = r.first(); more; more = r.next())
    {
      for (int i = 0; i < r.getNumFields(); i++)
      {
        rows.append(i == 0 ? "" : " ").append(r.getStringValue(i));
      }
      rows.append(";");
    }
    return rows.toString();
  }

  @Test
  void aSavedFolioWritesItsLinksAndHistoryAndItsBrokenLinksAreFlaggedUntilTheirItemComes() throws Exception
  {
    Host.start(dir);
    String memo = checkin("MEMO1");
    // the editor's changes: an item of MEMO1 and one of GHOST1, which is not there
    DataBinder folio = Host.runService("UPDATE_NEW_FOLIO", binder("dDocTitle", "Folio", "dDocType", "Document",
      "dSecurityGroup", "Public", "RootNode", "ROOT1", "NumChanges", "2", "change0", "0:addItem:ITEM1:ROOT1",
      "change_data0", "xcsd^:dDocName:MEMO1,xcsd^:dID:" + memo, "change1", "1:addItem:ITEM2:ROOT1",
      "change_data1", "xcsd^:dDocName:GHOST1"));
    assertNull(folio.getLocal("StatusCode"), folio.getLocal("StatusMessage"));
    String dID = folio.getLocal("dID");
    // the save's links (Latest) and the indexer's of the released revision (LatestReleased)
    assertEquals("ITEM1 MEMO1 Latest 1;ITEM1 MEMO1 LatestReleased 1;ITEM2 GHOST1 Latest 0;ITEM2 GHOST1 LatestReleased 0;",
      sql("SELECT dCpdGUID, dDocName, dRevisionType, dCpdIsLinkValid FROM FolioLinks WHERE dCpdParentID = " + dID
      + " ORDER BY dCpdGUID, dRevisionType"));
    assertEquals(dID + " addItem ITEM1;ROOT1;" + dID + " addItem ITEM2;ROOT1;",
      sql("SELECT dID, ChangeType, EncodedChangeParams FROM FolioChangeHistory ORDER BY EncodedChangeParams"));

    // its edit flags the broken link, until GHOST1 is checked in
    assertEquals("1", slot(Host.runService("EDIT_FOLIO", binder("dID", dID)), "ITEM2"));
    // Once GHOST1 exists, the next edit clears the broken flag and both of ITEM2's link rows
    // become valid.
    checkin("GHOST1");
    assertEquals("0", slot(Host.runService("EDIT_FOLIO", binder("dID", dID)), "ITEM2"));
    assertEquals("1;1;", sql("SELECT dCpdIsLinkValid FROM FolioLinks WHERE dCpdGUID = 'ITEM2'"));
  }

  @Test
  void aNodeLinkingAFolioThatCannotBeReadIsRemovedAlone() throws Exception
  {
    Host.start(dir);
    // ITEM1 links the folio GONE1, which is not there
    DataBinder folio = Host.runService("UPDATE_NEW_FOLIO", binder("dDocTitle", "Folio", "dDocType", "Document",
      "dSecurityGroup", "Public", "RootNode", "ROOT1", "NumChanges", "3", "change0", "0:addItem:ITEM1:ROOT1",
      "change_data0", "xcsd^:dDocName:GONE1,xcsd^:dFormat:text/xcsr", "change1", "1:addItem:ITEM2:ROOT1",
      "change_data1", "xcsd^:dDocName:MEMO1", "change2", "2:removeNode:ITEM1"));
    assertNull(folio.getLocal("StatusCode"), folio.getLocal("StatusMessage"));
    zendatra.data.DataResultSet slots = (zendatra.data.DataResultSet) Host.runService("EDIT_FOLIO",
      binder("dID", folio.getLocal("dID"))).getResultSet("__DATA_slot");
    // ITEM1 is gone from the edited folio while ITEM2, added in the same save, remains.
    assertNull(slots.findRow(slots.getFieldInfoIndex("nodeId"), "ITEM1"));
    assertTrue(slots.findRow(slots.getFieldInfoIndex("nodeId"), "ITEM2") != null);
  }

  /** The node's xcst:isLinkBroken in the folio the response loaded. */
  static String slot(DataBinder edit, String nodeId)
  {
    zendatra.data.DataResultSet slots = (zendatra.data.DataResultSet) edit.getResultSet("__DATA_slot");
    // findRow sets the row that the next line reads the flag from.
    slots.findRow(slots.getFieldInfoIndex("nodeId"), nodeId);
    return slots.getStringValueByName("xcst:isLinkBroken");
  }

  @Test
  void aFolioSavedInItsEditorIsEditedThere() throws Exception
  {
    Host.start(dir);
    String dID = Host.runService("UPDATE_NEW_FOLIO", binder("dDocTitle", "Panel", "dDocType", "Document",
      "dSecurityGroup", "Public")).getLocal("dID");
    // the task panel's editor (its registration's row of CpdRegisteredEditors) saves the folio's next revision
    DataBinder saved = Host.runService("UPDATE_FOLIO", binder("dID", dID, "CheckinType", "taskpanel"));
    assertNull(saved.getLocal("StatusCode"), saved.getLocal("StatusMessage"));
    DataBinder edit = Host.runService("EDIT_FOLIO", binder("dID", saved.getLocal("dID")));
    assertNull(edit.getLocal("StatusCode"), edit.getLocal("StatusMessage"));
    assertEquals("EDIT_FOLIO", edit.getLocal("ResourceTemplate"));
  }

  @Test
  void theBasketPageBringsItsRowsUpToDate() throws Exception
  {
    Host.start(dir);
    File memo = new File(dir, "memo.txt");
    Files.writeString(memo.toPath(), "hello");
    DataBinder in = new DataBinder();
    // The check-in fields are put from key and value pairs.
    for (String[] kv : new String[][] {{"dDocName", "MEMO1"}, {"dDocTitle", "Memo"}, {"dDocType", "Document"},
      {"dSecurityGroup", "Public"}, {"primaryFile", "memo.txt"}, {"primaryFile:path", memo.getPath()}})
    {
      in.putLocal(kv[0], kv[1]);
    }
    String dID = Host.runService("CHECKIN_UNIVERSAL", in).getLocal("dID");
    // the user's basket B1 holds the revision (its item I1) under a title it no longer has
    DataBinder edit = new DataBinder();
    edit.putLocal("numTopics", "1");
    // The topic string names the action, topic, result set B1, its columns and a row count of 1.
    // Each column's value is passed under its name plus the row number, as id1.
    edit.putLocal("topicString1", "updateRows:content_basket:B1:id,targettype,targetid,dID,dDocTitle:1");
    edit.putLocal("id1", "I1");
    edit.putLocal("targettype1", "content");
    edit.putLocal("targetid1", "MEMO1");
    edit.putLocal("dID1", dID);
    edit.putLocal("dDocTitle1", "Old title");
    Host.runService("PING_SERVER", edit);
    // the basket's link to its item, kept as the basket is edited
    assertEquals("I1 content MEMO1 sysadmin B1;", sql("SELECT * FROM FolioBasketLinks"));

    DataBinder page = new DataBinder();
    page.putLocal("Page", "BASKET_PAGE");
    page.putLocal("cpdBasketID", "B1");
    assertNull(Host.runService("GET_DOC_PAGE", page).getLocal("StatusCode"));
    DataBinder topic = new DataBinder();
    // The basket topic is read back from sysadmin's profile file, and B1's row shows the
    // revision's current title "Memo", not "Old title".
    zendatra.resource.ResourceUtils.serializeDataBinder(new File(dir, "data/users/profiles/sysadmin").getPath(),
      "content_basket.hda", topic, false, false);
    zendatra.data.DataResultSet rows = (zendatra.data.DataResultSet) topic.getResultSet("B1");
    assertTrue(rows.first());
    assertEquals("Memo", rows.getStringValueByName("dDocTitle"));
    // the item taken out of the basket takes its link along
    Host.runService("PING_SERVER", binder("numTopics", "1", "topicString1", "deleteRows:content_basket:B1:I1"));
    assertEquals("", sql("SELECT * FROM FolioBasketLinks"));
  }

  @Test
  void aUserSubscribesToAFolioWithItsRules() throws Exception
  {
    Host.start(dir);
    String dID = Host.runService("UPDATE_NEW_FOLIO", binder("dDocTitle", "My folio", "dDocType", "Document", "dSecurityGroup", "Public")).getLocal("dID");
    // The two notification flags are stored as the rule ":A:C:", under the calling user sysadmin
    // as alias.
    assertNull(Host.runService("ADD_SUBSCRIPTION", binder("dID", dID, "cpdNotifyOnAdd", "1", "cpdNotifyOnChildChange", "1")).getLocal("StatusCode"));
    zendatra.data.ResultSet subscription = Host.runService("GET_DOC_SUBSCRIPTION_INFO", binder("dID", dID)).getResultSet("SUBSCRIPTION_INFO");
    assertTrue(subscription.first());
    assertEquals("sysadmin", subscription.getStringValueByName("dSubscriptionAlias"));
    assertEquals(":A:C:", subscription.getStringValueByName("dSubscriptionRule"));
  }
}

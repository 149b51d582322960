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
    File[] files = new File(dir, "vault/" + out.getLocal("dID")).listFiles();
    String xml = Files.readString(files[0].toPath());
    assertTrue(xml.contains("<node nodeId='" + out.getLocal("RootNode") + "'>"), xml);

    // a folio made from it as a template: read back from its file, copied, and checked in
    String template = out.getLocal("dDocName");
    b.putLocal("templateName", template);
    b.removeLocal("dDocName");
    b.removeLocal("dID");
    b.removeLocal("RootNode");
    DataBinder copy = Host.runService("UPDATE_NEW_FOLIO", b);
    assertNull(copy.getLocal("StatusCode"), copy.getLocal("StatusMessage"));
    String copied = Files.readString(new File(dir, "vault/" + copy.getLocal("dID")).listFiles()[0].toPath());
    assertTrue(copied.contains("<property key=\"xcst:sourceTemplateID\" value=\"" + template + "\"/>"), copied);
  }

  @Test
  void theBasketPageBringsItsRowsUpToDate() throws Exception
  {
    Host.start(dir);
    File memo = new File(dir, "memo.txt");
    Files.writeString(memo.toPath(), "hello");
    DataBinder in = new DataBinder();
    for (String[] kv : new String[][] {{"dDocName", "MEMO1"}, {"dDocTitle", "Memo"}, {"dDocType", "Document"},
      {"dSecurityGroup", "Public"}, {"primaryFile", "memo.txt"}, {"primaryFile:path", memo.getPath()}})
    {
      in.putLocal(kv[0], kv[1]);
    }
    String dID = Host.runService("CHECKIN_UNIVERSAL", in).getLocal("dID");
    // the user's basket B1 holds the revision under a title it no longer has
    DataBinder edit = new DataBinder();
    edit.putLocal("numTopics", "1");
    edit.putLocal("topicString1", "updateRows:content_basket:B1:dID,dDocTitle:1");
    edit.putLocal("dID1", dID);
    edit.putLocal("dDocTitle1", "Old title");
    Host.runService("PING_SERVER", edit);

    DataBinder page = new DataBinder();
    page.putLocal("Page", "BASKET_PAGE");
    page.putLocal("cpdBasketID", "B1");
    assertNull(Host.runService("GET_DOC_PAGE", page).getLocal("StatusCode"));
    DataBinder topic = new DataBinder();
    zendatra.resource.ResourceUtils.serializeDataBinder(new File(dir, "data/users/profiles/sysadmin").getPath(),
      "content_basket.hda", topic, false, false);
    zendatra.data.DataResultSet rows = (zendatra.data.DataResultSet) topic.getResultSet("B1");
    assertTrue(rows.first());
    assertEquals("Memo", rows.getStringValueByName("dDocTitle"));
  }

  @Test
  void aUserSubscribesToAFolioWithItsRules() throws Exception
  {
    Host.start(dir);
    DataBinder b = new DataBinder();
    b.putLocal("dDocTitle", "My folio");
    b.putLocal("dDocType", "Document");
    b.putLocal("dSecurityGroup", "Public");
    String dID = Host.runService("UPDATE_NEW_FOLIO", b).getLocal("dID");
    DataBinder add = new DataBinder();
    add.putLocal("dID", dID);
    add.putLocal("cpdNotifyOnAdd", "1");
    add.putLocal("cpdNotifyOnChildChange", "1");
    assertNull(Host.runService("ADD_SUBSCRIPTION", add).getLocal("StatusCode"));
    DataBinder info = new DataBinder();
    info.putLocal("dID", dID);
    zendatra.data.ResultSet subscription = Host.runService("GET_DOC_SUBSCRIPTION_INFO", info).getResultSet("SUBSCRIPTION_INFO");
    assertTrue(subscription.first());
    assertEquals("sysadmin", subscription.getStringValueByName("dSubscriptionAlias"));
    assertEquals(":A:C:", subscription.getStringValueByName("dSubscriptionRule"));
  }
}

/*
 * Drives the content basket services on a host started over a temporary directory. Documents are
 * checked in, then basket items, each a revision ID with a rendition name, are added and removed
 * by passing BasketItems result sets. The test reads the sysadmin's content_basket.hda topic
 * directly to count the stored rows. Listing the basket also drops items whose revision is gone,
 * which both the listed TotalRows and the stored count show.
 */
package smallcomponents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.host.Host;

/** The content basket (quavaza), kept in the user's content_basket topic. */
class BasketTest
{
  @TempDir
  File dir;

  /**
   * Takes alternating dID and rendition name pairs as rows of a BasketItems result set and runs
   * the service on it.
   */
  static DataBinder items(String service, String... pairs)
  {
    DataBinder b = new DataBinder();
    DataResultSet rows = new DataResultSet(new String[] {"dID", "extraRenditionName"});
    for (int i = 0; i < pairs.length; i += 2)
    {
      rows.addRow(new java.util.Vector<>(Arrays.asList(pairs[i], pairs[i + 1])));
    }
    b.addResultSet("BasketItems", rows);
    return Host.runService(service, b);
  }

  /** The rows of the user's basket topic. */
  int basketRows() throws Exception
  {
    DataResultSet basket = (DataResultSet) zendatra.resource.ResourceUtils.readDataBinderFromPath(
      new File(dir, "data/users/profiles/sysadmin/content_basket.hda").getPath()).getResultSet("BasketItems");
    // A topic without the result set counts as empty, so an emptied basket reads 0.
    return (basket == null) ? 0 : basket.getNumRows();
  }

  @Test
  void itemsAreAddedListedMailedAndRemoved() throws Exception
  {
    Host.start(dir);
    String[] ids = new String[2];
    for (String name : new String[] {"DOC1", "DOC2"})
    {
      File file = new File(dir, name + ".txt");
      Files.write(file.toPath(), name.getBytes());
      // The array slot comes from the name's digit: DOC1 goes to 0 and DOC2 to 1.
      ids[name.charAt(3) - '1'] = Host.runService("CHECKIN_UNIVERSAL", SmallComponentsTest.binder("dDocName", name, "dDocTitle", name, "dDocType",
        "Document", "dSecurityGroup", "Public", "primaryFile", file.getName(), "primaryFile:path", file.getPath())).getLocal("dID");
    }
    // Three items: the first document twice, with two renditions, and the second once.
    items("PREPARE_BASKET_ADDITIONS", ids[0], "Native File", ids[0], "web", ids[1], "primary");
    assertEquals(3, basketRows());
    // A Thumbnail rendition is refused with StatusCode -1.
    assertEquals("-1", items("PREPARE_BASKET_ADDITIONS", ids[0], "Thumbnail").getLocal("StatusCode"));
    DataBinder results = Host.runService("GET_BASKET_RESULTS", new DataBinder());
    // TotalRows counts documents, not items: three items over two documents give 2.
    assertEquals("2", results.getLocal("TotalRows"));
    assertEquals("DOC1", results.getResultSet("SearchResults").getStringValueByName("dDocName"));
    Host.runService("EMAIL_BASKET_LINKS", SmallComponentsTest.binder("emailAddresses", "jo@example.com", "emailSubject", "Basket"));
    // Reads the first file in the outbox, which assumes this is the only mail sent.
    String mail = new String(Files.readAllBytes(new File(dir, "data/mail/outbox").listFiles()[0].toPath()));
    assertTrue(mail.contains("Template: QUAVAZA_BASKET_LINKS_MAIL"), mail);
    items("PREPARE_BASKET_DELETETIONS", ids[0], "web");
    // Removing one of the three items leaves 2 rows.
    assertEquals(2, basketRows());
    // a deleted revision leaves the basket when the basket is listed
    Host.getWorkspace().executeSQL("DELETE FROM Revisions WHERE dID=" + ids[1]);
    // Only DOC1 is still listed, and its two items are stored, but the test expects 1 stored row
    // once the deleted revision's item is dropped.
    assertEquals("1", Host.runService("GET_BASKET_RESULTS", new DataBinder()).getLocal("TotalRows"));
    assertEquals(1, basketRows());
    Host.runService("PREPARE_EMPTY_BASKET_ITEMS", new DataBinder());
    // Emptying leaves no rows, or no result set at all, and both read as 0.
    assertEquals(0, basketRows());
  }

  /** Of two revisions of a document in the basket, the older one kept lists the document when the newer one is deleted. */
  @Test
  void theKeptOlderRevisionOfADeletedOneIsListed() throws Exception
  {
    Host.start(dir);
    File file = new File(dir, "DOC1.txt");
    Files.write(file.toPath(), "DOC1".getBytes());
    String[] ids = new String[2];
    for (int i = 0; i < 2; i++)
    {
      // Both check-ins use the same dDocName, so ids[1] is a newer revision of the document in
      // ids[0].
      ids[i] = Host.runService("CHECKIN_UNIVERSAL", SmallComponentsTest.binder("dDocName", "DOC1", "dDocTitle", "DOC1", "dDocType",
        "Document", "dSecurityGroup", "Public", "primaryFile", file.getName(), "primaryFile:path", file.getPath())).getLocal("dID");
    }
    items("PREPARE_BASKET_ADDITIONS", ids[0], "primary", ids[1], "primary");
    // Deleting the newer revision leaves only the older one's item to list.
    Host.runService("DELETE_REV", SmallComponentsTest.binder("dID", ids[1]));
    DataBinder results = Host.runService("GET_BASKET_RESULTS", new DataBinder());
    assertEquals("1", results.getLocal("TotalRows"));
    assertEquals(ids[0], results.getResultSet("SearchResults").getStringValueByName("dID"));
    assertEquals(1, basketRows());
  }
}

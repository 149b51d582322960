/*
 * Tests the classification handling of check-ins and guides. Before the host starts, start writes
 * a config naming the marking order and the marking that needs no classification. One test fires
 * the check-in validation filter with fields added one by one, then checks the declassification
 * date it fills in. Another compares markings with checkIsUpgrade directly, then runs the upgrade
 * and downgrade services on a checked-in revision. The last creates and edits a guide and loads it
 * into shared tables.
 */
package fenmerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.host.Host;
import zendatra.shared.SharedObjects;

class FenmeRexTest
{
  @TempDir
  File dir;

  /**
   * Markings highest first, with a leading and trailing ", " around every name.
   */
  static final String ORDER = ", Top Secret, Secret, Confidential, Unclassified,";

  /**
   * The config directory and file are written before Host.start, so the host starts with this
   * marking order.
   */
  void start() throws Exception
  {
    new File(dir, "config").mkdirs();
    Files.writeString(new File(dir, "config/config.cfg").toPath(),
      "NorraNoClassifiedMarkingOrder=Top Secret, Secret, Confidential, Unclassified\nRmaNoClassifiedMarkings=Unclassified\n");
    Host.start(dir);
  }

  @Test
  void classifiedCheckinNeedsItsClassifierAndGetsItsDeclassificationDate() throws Exception
  {
    start();
    DataBinder b = new DataBinder();
    b.putLocal("xFolderID", "F1");
    b.putLocal("xClassifiedMarkings", "Secret");
    b.putLocal("xInitialClassification", "Secret");
    // Marked Secret with no classifier or reason, the filter throws.
    assertThrows(ServiceException.class, () -> Host.fireFilter("postValidateCheckinData", b, null));
    b.putLocal("xClassifiedBy", "ann");
    b.putLocal("xClassificationReason", "1.4(a)");
    b.putLocal("xPublicationDate", "2020-01-02 00:00:00");
    // The classifier and reason are given but there is still no declassification date or event, so
    // the filter throws again.
    assertThrows(ServiceException.class, () -> Host.fireFilter("postValidateCheckinData", b, null));
    b.putLocal("xDeclassifyOnDate", "2035-01-01 00:00:00");
    // a declassification more than nine years after publication is refused
    assertThrows(ServiceException.class, () -> Host.fireFilter("postValidateCheckinData", b, null));
    // Emptying the date and giving an event instead passes. The filter then fills in the date:
    // 2020-01-02 plus nine years gives 2029-01-02.
    b.putLocal("xDeclassifyOnDate", "");
    b.putLocal("xDeclassifyOnEventDescription", "treaty ends");
    Host.fireFilter("postValidateCheckinData", b, null);
    // nine years after publication (MaximumYearsBeforeDeclassify)
    assertTrue(b.getLocal("xDeclassifyOnDate").contains("2029-01-02"), b.getLocal("xDeclassifyOnDate"));
    // the lowest marking needs none of it
    DataBinder plain = new DataBinder();
    plain.putLocal("xFolderID", "F1");
    plain.putLocal("xInitialClassification", "");
    // An empty classification passes with FilterReturn "0". The marking defaults to Unclassified,
    // the RmaNoClassifiedMarkings value.
    assertEquals("0", Host.fireFilter("postValidateCheckinData", plain, null).getLocal("FilterReturn"));
    assertEquals("Unclassified", plain.getLocal("xClassifiedMarkings"));
  }

  @Test
  void anUpgradeMustRaiseTheMarkingAndTakesTheUpgradersName() throws Exception
  {
    start();
    // Secret is higher than Confidential in ORDER (1), Unclassified is lower (-1), and a name not
    // in ORDER gives 0.
    assertEquals(1, FenmeRexHandler.checkIsUpgrade("Secret", "Confidential", ORDER));
    assertEquals(-1, FenmeRexHandler.checkIsUpgrade("Unclassified", "Confidential", ORDER));
    assertEquals(0, FenmeRexHandler.checkIsUpgrade("Unknown", "Confidential", ORDER));

    File file = new File(dir, "plan.txt");
    Files.writeString(file.toPath(), "plan");
    DataBinder c = new DataBinder();
    c.putLocal("dDocTitle", "Plan");
    c.putLocal("dDocType", "Document");
    c.putLocal("dSecurityGroup", "Public");
    c.putLocal("primaryFile", "plan.txt");
    c.putLocal("primaryFile:path", file.getPath());
    c.putLocal("xClassifiedMarkings", "Confidential");
    c.putLocal("xClassifiedBy", "ann");
    c.putLocal("xClassificationReason", "1.4(a)");
    c.putLocal("xDeclassifyOnEventDescription", "treaty ends");
    String dID = Host.runService("CHECKIN_UNIVERSAL", c).getLocal("dID");

    DataBinder up = new DataBinder();
    up.putLocal("dID", dID);
    up.putLocal("xClassifiedMarkings", "Secret");
    up.putLocal("xClassifiedUpgradedBy", "bob");
    // Confidential to Secret is an upgrade, so it passes and xClassifiedBy becomes the upgrader
    // bob.
    Host.runService("CHECK_IS_UPGRADE_CLASSIFIED", up);
    assertEquals(null, up.getLocal("StatusCode"), up.getLocal("StatusMessageKey"));
    assertEquals("bob", up.getLocal("xClassifiedBy"));

    DataBinder down = new DataBinder();
    down.putLocal("dID", dID);
    down.putLocal("xClassifiedMarkings", "Unclassified");
    assertEquals("-1", Host.runService("CHECK_IS_UPGRADE_CLASSIFIED", down).getLocal("StatusCode"));
    // The same binder still holds the -1 from the upgrade check, and it must be removed or the
    // downgrade's null assertion would see it.
    down.removeLocal("StatusCode");
    assertEquals(null, Host.runService("CHECK_IS_DOWNGRADE_CLASSIFIED", down).getLocal("StatusCode"));
  }

  @Test
  void aGuideIsCreatedThenEditedAndReachesTheGuidesOptionList() throws Exception
  {
    start();
    for (String description : new String[] {"Guide", "Guide one"})
    {
      DataBinder b = new DataBinder();
      b.putLocal("dDerivedFromID", "SCG-1");
      b.putLocal("dDescription", description);
      b.putLocal("dTopicName", "Nuclear");
      assertEquals(null, Host.runService("RMA_CREATE_AND_EDIT_EXECUTE_SUB", b).getLocal("StatusCode"), b.getLocal("StatusMessage"));
    }
    assertEquals(null, Host.runService("LOAD_GUIDE_TOPIC_OPTION_LIST", new DataBinder()).getLocal("StatusCode"));
    zendatra.data.DataResultSet guides = SharedObjects.getTable("DerivedFrom");
    assertEquals("SCG-1 Guide one Nuclear", guides.getStringValue(0) + " " + guides.getStringValue(1) + " " + guides.getStringValue(2));
    assertEquals("SCG-1", SharedObjects.getTable("DerivedFrom_View").getStringValue(0));
  }
}

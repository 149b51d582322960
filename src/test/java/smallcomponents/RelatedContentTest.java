/*
 * Drives the FOIA and related-content features end to end against a host started in a temporary
 * directory for each test, through services, filters and SQL reads of its tables. Checkins go
 * through a helper that writes a small text file and runs the universal checkin. Links, workflow
 * steps, metadata updates, the annual report, archives and external item lookups are then checked
 * by the rows and values they leave behind.
 */
package smallcomponents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.host.Host;
import zendatra.shared.SharedObjects;

/** Related content and the FOIA component's links, searches, workflow steps and reports. */
class RelatedContentTest
{
  /**
   * JUnit gives each test its own empty directory, both for the files it writes and for
   * Host.start.
   */
  @TempDir
  File dir;

  static DataBinder binder(String... pairs)
  {
    // Uses the key/value pairing helper of SmallComponentsTest, so the same pairing rules apply
    // here.
    return SmallComponentsTest.binder(pairs);
  }

  /** Checks in a text file; gives its dID. */
  String checkin(String name) throws Exception
  {
    // The file sits in the test directory so its full path can go in primaryFile:path, while
    // primaryFile gets only the bare file name.
    File file = new File(dir, name + ".txt");
    Files.write(file.toPath(), "hello".getBytes());
    // dID is read from the binder the service returns, and callers use it to query Revisions,
    // DocMeta and RelatedLinks for this revision.
    return Host.runService("CHECKIN_UNIVERSAL", binder("dDocName", name, "dDocTitle", name, "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", file.getName(), "primaryFile:path", file.getPath())).getLocal("dID");
  }

  @Test
  void installedLinkTypesLinkFormsAndExcludeLinkedItemsFromSearches() throws Exception
  {
    Host.start(dir);
    // The start has already put the link types in the table, and ID 1 is named Supersedes, the
    // type the form checkin below links by.
    assertEquals("Supersedes", SmallComponentsTest.sql("SELECT dLinkTypeName FROM RelatedLinkTypes WHERE dLinkTypeID=1"));
    // Rebuilding the option lists from the table gives three entries, which matches the three
    // RelatedLinkTypes rows counted at the end.
    Host.runService("RELOAD_LINK_TYPES_OPTION_LISTS", new DataBinder());
    assertEquals(3, SharedObjects.getOptList("RelatedLinkTypesList").size());
    // a form's check-in links its items as it makes the revision's data
    File form = new File(dir, "req1.hcsp");
    Files.write(form.toPath(), "<form/>".getBytes());
    // foiaLinkedItems names the link type Supersedes and, after the last colon, two items
    // separated by a comma, DOC7 and DOC8.
    String id = Host.runService("CHECKIN_UNIVERSAL", binder("dDocName", "REQ1", "dDocTitle", "REQ1", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", form.getName(), "primaryFile:path", form.getPath(),
      "foiaLinkedItems", "Supersedes:1:DOC7, DOC8")).getLocal("dID");
    // Each named item gets its own type-1 row under the form's new dID, so there are two rows.
    assertEquals("2", SmallComponentsTest.sql("SELECT COUNT(*) FROM RelatedLinks WHERE dID=" + id + " AND dLinkTypeID=1"));
    // The exclude value names a link type and the side Child, and prepareQueryText appends a NOT
    // clause for each matching name to the given query text.
    DataBinder search = binder("foiaExcludeLink", "Supersedes:Child", "QueryText", "dDocTitle <matches> `R`");
    // The filter is fired with a null context, so only the binder carries the query.
    Host.fireFilter("prepareQueryText", search, null);
    // once, though two links name it
    assertEquals("dDocTitle <matches> `R` <AND>  <NOT> (dDocName <matches> `REQ1`) ", search.getLocal("QueryText"));
    // a second start runs no install step again
    Host.start(dir);
    // The count is the same as after the first start.
    assertEquals("3", SmallComponentsTest.sql("SELECT COUNT(*) FROM RelatedLinkTypes"));
  }

  @Test
  void workflowStepsAndMetadataUpdatesAndTheAnnualReport() throws Exception
  {
    Host.start(dir);
    // REQ1 is the revision the workflow carries, and its dID is kept for the DocMeta and Revisions
    // reads below.
    String id = checkin("REQ1");
    // the step's entry script runs the workflow filters as the request enters the step
    Host.runService("ADD_WORKFLOW", binder("dWfName", "Foia", "dWfDescription", "Requests", "dSecurityGroup", "Public"));
    // The entry script gives one setting per line, and foiaField and foiaValue split on ## and
    // pair up by position. As a result, xPartitionId gets p9, dLinkTypeName gets CrossReference,
    // and DOC9 is linked under that type.
    Host.runService("ADD_WORKFLOWSTEP", binder("dWfName", "Foia", "dWfStepName", "Review", "dUsers", "sysadmin",
      "wfEntryScript", "filter=foiaWorkflowLookupSteps\nfoiaField=xPartitionId##dLinkTypeName\nfoiaValue=p9##CrossReference\n"
      + "foiaLinkedItems=DOC9\nfilter=foiaWorkflowMetadataUpdate"));
    Host.runService("ADD_WORKFLOWDOCUMENTS", binder("dWfName", "Foia", "dDocName", "REQ1"));
    // Starting the workflow moves REQ1 into Review, which runs the entry script, so the asserts
    // that follow read what its filters wrote.
    DataBinder steps = Host.runService("WORKFLOW_START", binder("dWfName", "Foia"));
    assertEquals("Review", steps.getResultSet("WorkflowSteps").getStringValueByName("dWfStepName"));
    assertEquals("p9", SmallComponentsTest.sql("SELECT xPartitionId FROM DocMeta WHERE dID=" + id));
    // DOC9's link row carries type ID 2, the ID the CrossReference name resolves to here.
    assertEquals("DOC9", SmallComponentsTest.sql("SELECT dLinkedID FROM RelatedLinks WHERE dLinkTypeID=2"));
    // fired alone, the update names the revision by its dID only
    Host.fireFilter("foiaWorkflowMetadataUpdate", binder("dID", id, "foiaField", "xPartitionId", "foiaValue", "p8"), null);
    assertEquals("p8", SmallComponentsTest.sql("SELECT xPartitionId FROM DocMeta WHERE dID=" + id));
    // an empty last value still updates the other fields
    Host.fireFilter("foiaWorkflowMetadataUpdate", binder("dID", id, "foiaField", "dDocTitle##xPartitionId", "foiaValue", "Request##"), null);
    assertEquals("Request", SmallComponentsTest.sql("SELECT dDocTitle FROM Revisions WHERE dID=" + id));
    // The dates service puts into xRecordFilingDate a date on the first day of a year, so the
    // value contains -01-01.
    assertTrue(Host.runService("SET_FOIA_ANNUAL_REPORT_DATES", new DataBinder()).getLocal("xRecordFilingDate").contains("-01-01"));
    DataBinder report = new DataBinder();
    // The current-requests set is built by hand with the columns the report reads: filing and exit
    // dates, plus the numbered foiaCol columns.
    DataResultSet current = new DataResultSet(new String[] {"xRecordFilingDate", "xFOIAReqWorkflowExitDate", "foiaCol_105",
      "foiaCol_18", "foiaCol_19", "foiaCol_20"});
    // In the first row, the exit is ten days after the filing, and foiaCol_18 holds 25.
    current.addRow(new Vector<>(Arrays.asList("2024-01-01 00:00:00", "2024-01-11 00:00:00", "Granted", "25", "4", "100")));
    // The second row has no exit date, and foiaCol_18 holds 5.
    current.addRow(new Vector<>(Arrays.asList("2024-02-01 00:00:00", "", "", "5", "0", "0")));
    report.addResultSet("FoiaCurrentRequests", current);
    // The other three sets the service reads are given as a single dID column with no rows.
    for (String name : new String[] {"FoiaDeniedRequests", "FoiaAppealedRequests", "FoiaPreviousPendingRequests"})
    {
      report.addResultSet(name, new DataResultSet(new String[] {"dID"}));
    }
    DataResultSet data = (DataResultSet) Host.runService("PROCESS_FOIA_ANNUAL_REPORT_DATA", report).getResultSet("ReportData");
    // Both current rows count as requests.
    assertEquals("2", data.getStringValueByName("numberOfRequests"));
    // 30 is 25 + 5, the foiaCol_18 values of the two rows.
    assertEquals("30", data.getStringValueByName("totalFeesCollected"));
    // 10.0 is the ten days of the only row with an exit date. A mean over both rows that counted
    // the empty one as zero would give 5.0.
    assertEquals("10.0", data.getStringValueByName("meanProcessingDays"));
    // the component's archive is imported (its revisions checked in again) and its bundle uploaded for the migration's import
    assertEquals("wwImportedFOIAArchive", Host.runService("IMPORT_FOIA_ARCHIVE", new DataBinder()).getLocal("pageTitle"));
    // One revision from the imported archive is looked up by its name.
    assertEquals("Privacy Act Notice", SmallComponentsTest.sql("SELECT dDocTitle FROM Revisions WHERE dDocName='PRIVACY_ACT_NOTICE'"));
    // The bundle's task.hda is placed under cmu/idc/bundles in the host directory.
    assertTrue(new File(dir, "cmu/idc/bundles/FOIA_PrivacyAct_Bundle/task.hda").isFile());
    // ARC1 is archived, exported and imported again, and the import checks it in once more, so its
    // highest revision becomes 2.
    checkin("ARC1");
    Host.runService("ADD_ARCHIVE", binder("aArchiveName", "Foia1"));
    Host.runService("EXPORT_ARCHIVE", binder("aArchiveName", "Foia1"));
    Host.runService("IMPORT_ARCHIVE", binder("aArchiveName", "Foia1"));
    assertEquals("2", SmallComponentsTest.sql("SELECT MAX(dRevisionID) FROM Revisions WHERE dDocName='ARC1'"));
  }

  @Test
  void externalItemInfoIsLoadedFromItsSource() throws Exception
  {
    Host.start(dir);
    String id = checkin("EXT1");
    // Adds the query the Doc source reads from, with one int dID parameter, before the service
    // asks for it.
    Host.getWorkspace().addQuery("DocQexternalDocInfo", "SELECT * FROM Revisions WHERE dID = ?", "dID int");
    DataBinder b = Host.runService("GET_EXTERNAL_ITEM_INFO", binder("dSource", "Doc", "dID", id));
    assertEquals("EXT1", b.getResultSet("EXTERNAL_ITEM_INFO").getStringValueByName("dDocName"));
    // A dID that matches no revision fails the service with StatusCode -1.
    assertEquals("-1", Host.runService("GET_EXTERNAL_ITEM_INFO", binder("dSource", "Doc", "dID", "999")).getLocal("StatusCode"));
  }
}

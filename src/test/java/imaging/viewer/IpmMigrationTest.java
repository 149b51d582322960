/*
 * Runs the imaging annotation migration on a fresh host for each test. Documents are checked in,
 * and parents are linked to children either through legacy annotation XML or through rows in
 * IpmAnnotations and IpmSupContent. The migration services are then called and their results read
 * back. One test migrates a single pair by ID and unmarshals the rendition it writes. Others read
 * the counts and failed rows, run the background migration with retry, delete and purge, and
 * import a malformed application XML. The progress helper polls LOAD_MIGRATION_DATA because a
 * timer's threads do the background work.
 */
package imaging.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;

/** The annotation migration: an older annotation set, checked in as a document, becomes its parent's annotations. */
class IpmMigrationTest
{
  @TempDir
  File dir;

  @Test
  void legacyAnnotationsBecomeTheParentsAnnotationRendition() throws Exception
  {
    Host.start(dir);
    // Service temporary files are kept under this test's directory, so nothing leaks between
    // tests.
    File temp = new File(dir, "temp");
    temp.mkdirs();
    DataBinder.setTemporaryDirectory(temp.getPath());
    File png = new File(dir, "scan.png");
    // whitePage is a 200 by 100 white RGB image, written here as a PNG for check-in.
    javax.imageio.ImageIO.write(PageRendererTest.whitePage(), "png", png);
    // The parent's dID is read from the check-in response's locals and is later passed as
    // ipmParentId.
    String parent = Host.runService("CHECKIN_UNIVERSAL", IpmServicesTest.binder("dDocTitle", "Scan", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "scan.png", "primaryFile:path", png.getPath())).getLocal("dID");
    // Both legacy annotations share this creation stamp and creator. The date is parsed into the
    // audit event checked below.
    String made = "<createDate>Mon Mar 02 12:15:00 UTC 2009</createDate><createdBy>jdoe</createdBy>";
    File legacy = new File(dir, "legacy.xml");
    // Version 1 set with a highlight (opacity and two corner points) and a rotation of 90, both on
    // page 1.
    Files.writeString(legacy.toPath(), "<AnnotationSet><version>1</version>"
      + "<highlightAnnot><annType>HIGHLIGHT</annType><uniqueId>ann-1-1-h1</uniqueId><pageNumber>1</pageNumber>" + made
      + "<securitySetting>STANDARD</securitySetting><opacity>50</opacity><startPoint><x>0.1</x><y>0.1</y></startPoint>"
      + "<endPoint><x>0.5</x><y>0.3</y></endPoint></highlightAnnot>"
      + "<rotationAnnot><annType>ROTATION</annType><uniqueId>ann-1-1-r1</uniqueId><pageNumber>1</pageNumber>" + made
      + "<rotationValue>90</rotationValue></rotationAnnot></AnnotationSet>");
    String child = Host.runService("CHECKIN_UNIVERSAL", IpmServicesTest.binder("dDocTitle", "Annotations", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "legacy.xml", "primaryFile:path", legacy.getPath())).getLocal("dID");

    // The migration is addressed by the parent's and the child's dID, and runs as sysadmin.
    DataBinder b = Host.runService("IMAGING_MIGRATE_ANNOTATIONS_BY_ID", IpmServicesTest.binder("ipmParentId", parent, "ipmChildId", child, "dUser", "sysadmin"));
    // S marks a row that migrated.
    assertEquals("S", b.getLocal("migrationFlag"));
    File rendition;
    // The test does not know where the rendition is stored, so it walks the whole directory tree.
    // The try block closes the stream. get() throws if no such file was written.
    try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir.toPath()))
    {
      rendition = files.filter(p -> p.endsWith("annotationRendition.xml")).findFirst().get().toFile();
    }
    imaging.viewer.model.document.Document document = (imaging.viewer.model.document.Document)
      imaging.ipm.ImagingRepositoryUtils.jaxbContext.createUnmarshaller().unmarshal(rendition);
    // The rendition is version 2, whereas the legacy set was version 1.
    assertEquals(2, document.getVersion());
    imaging.viewer.model.document.Page page = document.getPage().get(0);
    // The rotation becomes the page's orientation rather than an annotation, which leaves the
    // highlight first in the list.
    assertEquals(90, page.getOrientation());
    // The new id is the part of the legacy uniqueId after its last hyphen: ann-1-1-h1 gives h1.
    assertEquals("h1", page.getRedactOrHighlightOrLine().get(0).getId());
    // the legacy stamp's hour is on the 24-hour clock: 12:15 stays past noon
    assertEquals(java.time.Instant.parse("2009-03-02T12:15:00Z"),
      page.getRedactOrHighlightOrLine().get(0).getAuditEvent().get(0).getCreatedOn().toInstant());

    // an annotation without its creation date can't be migrated: its flag is F
    Files.writeString(legacy.toPath(), "<AnnotationSet><version>1</version><highlightAnnot><annType>HIGHLIGHT</annType>"
      + "<uniqueId>ann-1-1-h2</uniqueId><pageNumber>1</pageNumber><securitySetting>STANDARD</securitySetting>"
      + "</highlightAnnot></AnnotationSet>");
    child = Host.runService("CHECKIN_UNIVERSAL", IpmServicesTest.binder("dDocTitle", "Annotations", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "legacy.xml", "primaryFile:path", legacy.getPath())).getLocal("dID");
    b = Host.runService("IMAGING_MIGRATE_ANNOTATIONS_BY_ID", IpmServicesTest.binder("ipmParentId", parent, "ipmChildId", child, "dUser", "sysadmin"));
    // F marks a row that failed to migrate.
    assertEquals("F", b.getLocal("migrationFlag"));
  }

  /** The migration's figures and failed documents over the imaging tables, upgraded as the providers start. */
  @Test
  void migrationDataCountsTheAnnotationSetsAndListsTheFailedOnes() throws Exception
  {
    Host.start(dir);
    // Fired before the INSERT below, which writes the migrationFlag and migrationMsg columns.
    Host.fireFilter("extraAfterProvidersStartedInit", new DataBinder(), null);
    File file = new File(dir, "scan.txt");
    Files.writeString(file.toPath(), "scan");
    String parent = Host.runService("CHECKIN_UNIVERSAL", IpmServicesTest.binder("dDocTitle", "Scan", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "scan.txt", "primaryFile:path", file.getPath())).getLocal("dID");
    // Two rows: the checked-in parent with child 7, failed with a message, and the pair 8 and 9,
    // migrated.
    Host.getWorkspace().executeSQL("INSERT INTO IpmAnnotations (ipmParentId, ipmChildId, ipmRedaction, migrationFlag, migrationMsg)"
      + " VALUES (" + parent + ", 7, 0, 'F', 'Unreadable'), (8, 9, 0, 'S', NULL)");
    DataBinder b = Host.runService("LOAD_MIGRATION_DATA", IpmServicesTest.binder("data", "progress"));
    // Both rows count as documents with annotations. Neither is pending, so 2 of 2 done gives
    // 100.0.
    assertEquals("2", b.getLocal("NoOfDocumentsWithAnnotations"));
    assertEquals("100.0", b.getLocal("Progress"));
    // Only the F row is listed as failed.
    b = Host.runService("LOAD_FAILED_MIGRATION_DOCS", IpmServicesTest.binder());
    assertEquals("1", b.getLocal("TotalCount"));
    zendatra.data.ResultSet failed = b.getResultSet("FiledMigrationDocuments");
    // The columns are parent, child, document kind (annot for an IpmAnnotations row) and the
    // failure message.
    assertEquals(parent + ",7,annot,Unreadable", String.join(",", failed.getStringValue(0), failed.getStringValue(1),
      failed.getStringValue(2), failed.getStringValue(3)));

    // the preview migrates the document's annotation set (its child 7 is no document: F)
    b = Host.runService("PREVIEW_MIGRATION", IpmServicesTest.binder("ipmParentId", parent, "dUser", "sysadmin"));
    // The preview picks the parent's child, 7, from its IpmAnnotations row.
    assertEquals("7", b.getLocal("ipmChildId"));
    assertEquals("F", b.getLocal("migrationFlag"));
  }

  /**
   * CONTROL_MIGRATION run: the migration timer's thread migrates each older row and marks it S or F
   * with its message; a failed row is retried or deleted; the purge deletes the migrated older documents.
   */
  @Test
  void theMigrationMarksEachRowAndThePurgeDeletesTheOlderDocuments() throws Exception
  {
    Host.start(dir);
    File temp = new File(dir, "temp");
    temp.mkdirs();
    DataBinder.setTemporaryDirectory(temp.getPath());
    // Interval and thread counts are set before the providers-started filter and the run action,
    // so the migration starts with them.
    zendatra.shared.SharedObjects.putEnvironmentValue("IpmMigrationCheckInterval", "1");
    zendatra.shared.SharedObjects.putEnvironmentValue("IpmMigrationWorkerThreadsPerNode", "1");
    zendatra.shared.SharedObjects.putEnvironmentValue("IpmPurgeWorkerThreadsPerNode", "1");
    File png = new File(dir, "scan.png");
    javax.imageio.ImageIO.write(PageRendererTest.whitePage(), "png", png);
    File legacy = new File(dir, "legacy.xml");
    // legacy has a creation date and broken has none. As the first test shows, a missing date
    // makes a migration fail.
    Files.writeString(legacy.toPath(), "<AnnotationSet><version>1</version><highlightAnnot><annType>HIGHLIGHT</annType>"
      + "<uniqueId>ann-1-1-h1</uniqueId><pageNumber>1</pageNumber><createDate>Mon Mar 02 10:15:00 UTC 2009</createDate>"
      + "<securitySetting>STANDARD</securitySetting></highlightAnnot></AnnotationSet>");
    File broken = new File(dir, "broken.xml");
    Files.writeString(broken.toPath(), "<AnnotationSet><version>1</version><highlightAnnot><annType>HIGHLIGHT</annType>"
      + "<uniqueId>ann-1-1-h2</uniqueId><pageNumber>1</pageNumber><securitySetting>STANDARD</securitySetting></highlightAnnot></AnnotationSet>");
    String[] ids = new String[5];
    // ids[0] and ids[1] are image parents. ids[2] and ids[3] are their annotation children (legacy
    // and broken). ids[4] is a supporting document for ids[0].
    File[] files = {png, png, legacy, broken, legacy};
    for (int i = 0; i < ids.length; i++)
    {
      ids[i] = Host.runService("CHECKIN_UNIVERSAL", IpmServicesTest.binder("dDocTitle", "Doc", "dDocType", "Document",
        "dSecurityGroup", "Public", "primaryFile", files[i].getName(), "primaryFile:path", files[i].getPath())).getLocal("dID");
    }
    // No migrationFlag is given, so both annotation rows wait to be migrated.
    Host.getWorkspace().executeSQL("INSERT INTO IpmAnnotations (ipmParentId, ipmChildId, ipmRedaction) VALUES ("
      + ids[0] + ", " + ids[2] + ", 0), (" + ids[1] + ", " + ids[3] + ", 0)");
    Host.getWorkspace().executeSQL("INSERT INTO IpmSupContent (ipmParentId, ipmChildId, ipmKey) VALUES (" + ids[0] + ", " + ids[4] + ", 'NOTE')");
    // Fired here, after the inserts, as the migration's setup.
    Host.fireFilter("extraAfterProvidersStartedInit", new DataBinder(), null);
    // The action only starts the work; progress below polls until the timer's thread has handled
    // every row.
    Host.runService("CONTROL_MIGRATION", IpmServicesTest.binder("action", "run"));
    // Waits up to 60 seconds for 100.0. The binder it returns holds the counts checked next.
    DataBinder b = progress("Progress", "100.0");
    // ids[0] with ids[2] migrates and ids[1] with ids[3] fails (no date). The supporting row
    // ids[0] with ids[4] migrates.
    assertEquals("1,1,1,0", String.join(",", b.getLocal("NoOfAnnotDocsMigrated"), b.getLocal("NoOfAnnotDocsFailed"),
      b.getLocal("NoOfSupDocsMigrated"), b.getLocal("NoOfSupDocsFailed")));
    zendatra.data.ResultSet failed = Host.runService("LOAD_FAILED_MIGRATION_DOCS", IpmServicesTest.binder()).getResultSet("FiledMigrationDocuments");
    assertEquals(ids[3], failed.getStringValue(1));
    // The failure message carries the exception's name. It is also passed as the assertion message
    // so a mismatch shows it.
    assertTrue(failed.getStringValue(3).contains("NullPointerException"), failed.getStringValue(3));

    // a failed row retried is to migrate again (N), a failed row deleted is gone
    Host.runService("CONTROL_MIGRATION", IpmServicesTest.binder("action", "stop"));
    // retryOrDelete 1 retries and 0 deletes. count is the number of rows, given under keys
    // suffixed 0.
    String[] row = {"retryOrDelete", "1", "count", "1", "parentId0", ids[1], "childId0", ids[3], "docType0", "annot"};
    Host.runService("RETRY_OR_DELETE_FAILED_DOCS", IpmServicesTest.binder(row));
    b = Host.runService("LOAD_MIGRATION_DATA", IpmServicesTest.binder("data", "progress"));
    // After the retry no row has failed. Two of three rows are done and the retried one is
    // pending, so progress is 66.0: 2 of 3 is 66.7, shown truncated.
    assertEquals("0,66.0", b.getLocal("NoOfAnnotDocsFailed") + "," + b.getLocal("Progress"));
    // The same binder values are reused, now with 0 to delete the row.
    row[1] = "0";
    Host.runService("RETRY_OR_DELETE_FAILED_DOCS", IpmServicesTest.binder(row));
    // Only the ids[0] annotation row remains.
    assertEquals("1", Host.runService("LOAD_MIGRATION_DATA", IpmServicesTest.binder("data", "progress")).getLocal("NoOfDocumentsWithAnnotations"));

    // the purge deletes the migrated older documents and their rows
    Host.runService("CONTROL_MIGRATION", IpmServicesTest.binder("action", "purge"));
    // Waits until the purge has removed the supporting content row.
    progress("NoOfDocumentsWithSupportingContent", "0");
    // The migrated children ids[2] and ids[4] no longer have revisions.
    assertEquals("0", Host.getWorkspace().createResultSetSQL("SELECT COUNT(*) FROM Revisions WHERE dID IN ("
      + ids[2] + ", " + ids[4] + ")").getStringValue(0));
  }

  /** An application XML that can't be read imports no permissions: the service fails instead of reporting success. */
  @Test
  void aMalformedApplicationXmlFailsTheImport() throws Exception
  {
    Host.start(dir);
    File xml = new File(dir, "application.xml");
    // The XML stops before its elements close, so it cannot be parsed.
    Files.writeString(xml.toPath(), "<applications><application><id>1</id>");
    DataBinder b = IpmServicesTest.binder("appXml", "application.xml");
    // The file is handed to the service as the binder's uploaded temporary file for appXml.
    b.addTempFile(xml.getPath());
    b = Host.runService("IMPORT_DOCUMENT_PERMISSIONS_FROM_APPLICATION_XML", b);
    // The failure shows as StatusCode -1, and the success flag is never set.
    assertEquals("-1", b.getLocal("StatusCode"));
    assertEquals(null, b.getLocal("DocumentPermissionsImportSuccessful"));
  }

  /** The migration's progress once its value reaches the one expected (at most 60 seconds). */
  static DataBinder progress(String name, String value) throws Exception
  {
    // Stays null only if the loop never runs.
    DataBinder b = null;
    // Polls every 200 ms; the sleep is the loop's step, so it only runs after a check that missed.
    // After 60 seconds the last binder is returned, and the caller's assertions then fail.
    for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200))
    {
      b = Host.runService("LOAD_MIGRATION_DATA", IpmServicesTest.binder("data", "progress"));
      if (value.equals(b.getLocal(name)))
      {
        break;
      }
    }
    return b;
  }
}

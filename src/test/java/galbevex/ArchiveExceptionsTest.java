/*
 * Tests capturing a failed archive import into the ImportExceptions archive with
 * MOVE_BATCHDOC_TO_ARCHIVE. A document is checked in first, only to obtain a dID the server holds.
 * request then builds a binder naming the source archive, batch and that dID. It also writes the
 * document's file under the source folder and lists it in a BatchDocList result set. Results are
 * checked through the returned binder's flags and through the archive's exports and batch files on
 * disk.
 */
package galbevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import zendatra.resource.ResourceUtils;
import zendatra.server.archive.ArchiveUtils;

class ArchiveExceptionsTest
{
  @TempDir
  File dir;

  /** The failed import's document: one the server holds (the request names it by its dID). */
  String checkin(File file) throws Exception
  {
    // The file's name serves as both title and primaryFile. The dID is read from the binder the
    // check-in returns.
    DataBinder b = new DataBinder();
    b.putLocal("dDocTitle", file.getName());
    b.putLocal("dDocType", "Document");
    b.putLocal("dSecurityGroup", "Public");
    b.putLocal("primaryFile", file.getName());
    b.putLocal("primaryFile:path", file.getPath());
    return Host.runService("CHECKIN_UNIVERSAL", b).getLocal("dID");
  }

  /**
   * Builds a capture request for one dID. For dID 7, the file is x/y/z/a7.txt holding doc7, and
   * dDocName is DOC7. The caller must create source/x/y/z first, since Files.writeString creates
   * no directories.
   */
  DataBinder request(File source, String dID) throws Exception
  {
    DataBinder b = new DataBinder();
    b.putLocal("aArchiveName", "ImportExceptions");
    b.putLocal("sourceArchiveDir", source.getPath() + "/");
    b.putLocal("sourceBatchName", "b/x.hda");
    b.putLocal("sourceIdcName", "idc2");
    b.putLocal("captureException", "1");
    b.putLocal("dID", dID);
    DataResultSet docs = new DataResultSet(new String[] {"dID", "dDocName", "primaryFile"});
    docs.addRow(new Vector<>(Arrays.asList(dID, "DOC" + dID, "x/y/z/a" + dID + ".txt")));
    Files.writeString(new File(source, "x/y/z/a" + dID + ".txt").toPath(), "doc" + dID);
    b.addResultSet("BatchDocList", docs);
    return b;
  }

  @Test
  void failedImportIsCapturedOnceIntoTheExceptionsArchiveAndReportedOnce() throws Exception
  {
    Host.start(dir);
    File source = new File(dir, "source");
    // The document and batch folders must exist before request and the check-in write into them.
    new File(source, "x/y/z").mkdirs();
    new File(source, "b").mkdirs();
    Files.writeString(new File(source, "b/docmetadefinition.hda").toPath(), "@Properties LocalData\n@end\n");
    String id = checkin(new File(source, "b/docmetadefinition.hda"));

    DataBinder b = Host.runService("MOVE_BATCHDOC_TO_ARCHIVE", request(source, id));
    assertEquals("1", b.getLocal("movedEntry"));
    assertEquals("1", b.getLocal("reportErrorToEmail"));
    assertEquals("b/x.hda", b.getLocal("exceptionBatchName"));
    assertEquals("1", b.getLocal("exceptionTotalDocsCaptured"));
    // The archive directory comes from the default collection's location and the archive name. It
    // must end in a separator, because file paths are appended to it directly.
    String archiveDir = ArchiveUtils.buildArchiveDirectory(ArchiveUtils.getCollection((String) null).m_location,
      "ImportExceptions");
    // the file moved into the batch's first content folder, the source kept, the temp folder gone
    assertEquals("doc" + id, Files.readString(new File(archiveDir + "b/1/z/a" + id + ".txt").toPath()));
    assertTrue(new File(source, "x/y/z/a" + id + ".txt").isFile());
    assertFalse(new File(source, "temp/docs/" + id).exists());
    DataResultSet batches = (DataResultSet) ArchiveUtils.readExportsFile(archiveDir, null).getResultSet("BatchFiles");
    assertEquals("1", batches.getStringValueByName("aNumDocuments"));
    assertEquals("idc2", batches.getStringValueByName("IDC_Name"));
    // The batch file's ExportResults row records the file's new place in the archive.
    assertEquals("b/1/z/a" + id + ".txt", ResourceUtils.readDataBinder(archiveDir, "b/x.hda").getResultSet("ExportResults")
      .getStringValueByName("primaryFile"));

    // the same document again: already captured, and not mailed again within the window
    b = Host.runService("MOVE_BATCHDOC_TO_ARCHIVE", request(source, id));
    // A repeat capture is flagged, and reportErrorToEmail is empty, so no second mail is asked
    // for.
    assertEquals("1", b.getLocal("isAlreadyCaptured"));
    assertEquals("", b.getLocal("reportErrorToEmail"));
  }

  @Test
  void captureStopsAtTheArchivesLimitAndABatchIsRewrittenUnderItsNextName() throws Exception
  {
    Host.start(dir);
    // The name gains or raises a ~n suffix before the extension, so b/y.hda becomes b/y~1.hda and
    // b/y~1.hda becomes b/y~2.hda.
    ArchiveServiceExceptionsHandler handler = new ArchiveServiceExceptionsHandler();
    assertEquals("b/y~1.hda", handler.createNextBatchFileName("b/y.hda"));
    assertEquals("b/y~2.hda", handler.createNextBatchFileName("b/y~1.hda"));
    File source = new File(dir, "source");
    new File(source, "x/y/z").mkdirs();
    new File(source, "b").mkdirs();
    Files.writeString(new File(source, "b/docmetadefinition.hda").toPath(), "@Properties LocalData\n@end\n");
    File doc = new File(source, "b/docmetadefinition.hda");
    Host.runService("MOVE_BATCHDOC_TO_ARCHIVE", request(source, checkin(doc)));
    DataBinder b = Host.runService("MOVE_BATCHDOC_TO_ARCHIVE", request(source, checkin(doc)));
    // Each call checks the file in again for a new dID. The second capture's batch takes the next
    // name, and the total counts both documents.
    assertEquals("b/x~1.hda", b.getLocal("exceptionBatchName"));
    assertEquals("2", b.getLocal("exceptionTotalDocsCaptured"));

    // The limit of 2 is already reached by the two captured documents, so the third capture sets
    // isMaxNumExceptions and moves nothing.
    zendatra.shared.SharedObjects.putEnvironmentValue("ImportExceptions:ArchiveExceptionsMaxNumberDocuments", "2");
    b = Host.runService("MOVE_BATCHDOC_TO_ARCHIVE", request(source, checkin(doc)));
    assertEquals("1", b.getLocal("isMaxNumExceptions"));
    assertEquals(null, b.getLocal("movedEntry"));
  }
}

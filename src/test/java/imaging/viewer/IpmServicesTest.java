/*
 * Runs the viewer component's services on a fresh host for each test. Profiles and rules are
 * imported from HDA definition files and read back, and DOC_INFO is built from request locals.
 * Burnt PDF and TIFF downloads are tried with and without IsDynConverterEnabled. Page edits
 * through MODIFY_PAGE_ORDER are checked to produce new revisions with more pages. binder is also
 * used by IpmMigrationTest to build its requests, and pages counts the images in a revision's
 * vault file.
 */
package imaging.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.host.Host;
import zendatra.shared.SharedObjects;

/** The viewer component's services: profiles and rules imported from definition files, a document's info as a result set. */
class IpmServicesTest
{
  @TempDir
  File dir;

  /**
   * Reads its arguments as name, value pairs into locals. An odd count makes pairs[i + 1] throw
   * ArrayIndexOutOfBoundsException.
   */
  static DataBinder binder(String... pairs)
  {
    DataBinder b = new DataBinder();
    for (int i = 0; i < pairs.length; i += 2)
    {
      b.putLocal(pairs[i], pairs[i + 1]);
    }
    return b;
  }

  @Test
  void definitionsAreImportedAndTheRequestBecomesADocInfoRow() throws Exception
  {
    Host.start(dir);
    File profile = new File(dir, "invoice.hda");
    Files.writeString(profile.toPath(), "@Properties LocalData\ndpName=Invoice\ndpTriggerValue=INV\n@end\n");
    // The profile file is given under the upload key with the :path suffix.
    Host.runService("IMPORT_DOC_PROFILE", binder("docProfileDefinitionFile:path", profile.getPath()));
    assertEquals("INV", Host.runService("GET_DOCPROFILE", binder("dpName", "Invoice")).getLocal("dpTriggerValue"));

    File rule = new File(dir, "rule.hda");
    Files.writeString(rule.toPath(), "@Properties LocalData\ndpRuleName=Scans\ndpRuleDescription=Scanned\n@end\n");
    // The rule file is given by its plain parameter, with the path as its value.
    Host.runService("IMPORT_DOC_RULE", binder("docRuleDefinitionFile", rule.getPath()));
    assertEquals("Scanned", Host.runService("GET_DOCRULE", binder("dpRuleName", "Scans")).getLocal("dpRuleDescription"));

    // The request's dID and dDocName become columns of the DOC_INFO row.
    ResultSet info = Host.runService("ADD_DOC_INFO_RESULTSET", binder("dID", "7", "dDocName", "DOC7")).getResultSet("DOC_INFO");
    info.first();
    // The column is found by name through its field index.
    assertEquals("DOC7", info.getStringValue(info.getFieldInfoIndex("dDocName")));
  }

  /** A document's pages are burnt into a download only where the Dynamic Converter makes them. */
  @Test
  void burntDownloadsNeedTheConverter() throws Exception
  {
    Host.start(dir);
    File file = new File(dir, "scan.txt");
    Files.writeString(file.toPath(), "scan");
    String id = Host.runService("CHECKIN_UNIVERSAL", binder("dDocName", "SCAN1", "dDocTitle", "Scan", "dDocType",
      "Document", "dSecurityGroup", "Public", "primaryFile", "scan.txt", "primaryFile:path", file.getPath())).getLocal("dID");
    DataBinder b = Host.runService("GET_BURNT_PDF", binder("dID", id));
    // Without IsDynConverterEnabled the service returns this message key instead of a file.
    assertEquals("!csIpmPelveTecNotEnabled", b.getLocal("StatusMessageKey"));

    // with the converter, a checked-in image's pages (its on-premise preview) are sent as a TIFF,
    // the redaction of its saved annotations burnt in
    SharedObjects.putEnvironmentValue("IsDynConverterEnabled", "true");
    File temp = new File(dir, "temp");
    temp.mkdirs();
    DataBinder.setTemporaryDirectory(temp.getPath());
    File png = new File(dir, "scan.png");
    javax.imageio.ImageIO.write(PageRendererTest.whitePage(), "png", png);
    id = Host.runService("CHECKIN_UNIVERSAL", binder("dDocName", "SCAN2", "dDocTitle", "Scan", "dDocType",
      "Document", "dSecurityGroup", "Public", "primaryFile", "scan.png", "primaryFile:path", png.getPath())).getLocal("dID");
    File annotations = new File(dir, "annotations.xml");
    imaging.viewer.model.document.Page page = PageRendererTest.page();
    // page() builds a page with two redactions but never adds it to its document's page list.
    // Adding it here gets it marshalled.
    page.getParentDocument().getPage().add(page);
    imaging.ipm.ImagingRepositoryUtils.jaxbContext.createMarshaller().marshal(page.getParentDocument(), annotations);
    // Stores the marshalled annotations as the document's saved annotations; the burnt TIFF below
    // reads them.
    Host.runService("IMAGING_CONVERT_SAVE_ANNOTATIONS", binder("ipmParentId", id, "dID", id, "annotationFilePath", annotations.getPath()));
    b = Host.runService("GET_BURNT_TIFF", binder("dID", id));
    // StatusMessage is the assertion message, so a failure shows the service's reason.
    assertEquals("TiffDownload.tiff", b.getLocal("DownloadFileName"), b.getLocal("StatusMessage"));
    java.awt.image.BufferedImage burnt = javax.imageio.ImageIO.read(new File(b.getLocal("DownloadFilePath")));
    // 40,40 falls on the standard redaction, burnt black as in PageRendererTest. 5,5 lies outside
    // every annotation.
    assertEquals(java.awt.Color.BLACK.getRGB(), burnt.getRGB(40, 40));
    assertEquals(java.awt.Color.WHITE.getRGB(), burnt.getRGB(5, 5));

    // each page of a 2-page TIFF is a page of its preview and of the burnt PDF
    File tif = new File(dir, "two.tif");
    // Two-page TIFF bytes, checked in as two.tif.
    java.nio.file.Files.write(tif.toPath(), oracle.imaging.ContentServerRepository.tiff(2));
    id = Host.runService("CHECKIN_UNIVERSAL", binder("dDocName", "SCAN4", "dDocTitle", "Scan", "dDocType",
      "Document", "dSecurityGroup", "Public", "primaryFile", "two.tif", "primaryFile:path", tif.getPath())).getLocal("dID");
    b = Host.runService("GET_BURNT_PDF", binder("dID", id));
    // The PDF is expected to have one page per TIFF page.
    assertEquals(2, new com.lowagie.text.pdf.PdfReader(b.getLocal("DownloadFilePath")).getNumberOfPages(), b.getLocal("StatusMessage"));
  }

  /** A page edit checks the edited file in as the document's next revision (IPM_CREATE_NEW_REVISION). */
  @Test
  void appendedPageMakesANewRevision() throws Exception
  {
    Host.start(dir);
    SharedObjects.putEnvironmentValue("IsDynConverterEnabled", "true");
    File temp = new File(dir, "temp");
    temp.mkdirs();
    DataBinder.setTemporaryDirectory(temp.getPath());
    File png = new File(dir, "scan.png");
    javax.imageio.ImageIO.write(PageRendererTest.whitePage(), "png", png);
    String id = Host.runService("CHECKIN_UNIVERSAL", binder("dDocName", "SCAN3", "dDocTitle", "Scan", "dDocType",
      "Document", "dSecurityGroup", "Public", "primaryFile", "scan.png", "primaryFile:path", png.getPath())).getLocal("dID");
    // Each change key c1 has its own changeType and file. file:path is the upload's local path.
    Host.runService("MODIFY_PAGE_ORDER", binder("dID", id, "pageChangesKeys", "c1", "c1.changeType", "appendPage",
      "c1.file", "scan.png", "c1.file:path", png.getPath()));
    ResultSet rev = Host.runService("DOC_INFO_BY_NAME", binder("dDocName", "SCAN3")).getResultSet("DOC_INFO");
    rev.first();
    // One page edit raises the revision label from 1 to 2.
    assertEquals("2", rev.getStringValueByName("dRevLabel"));
    // The one-page PNG plus the appended page makes 2 pages.
    assertEquals(2, pages(rev));

    // pages given by their plain file parameter alone are appended as well, one after the other
    Host.runService("MODIFY_PAGE_ORDER", binder("dID", id, "pageChangesKeys", "c1,c2", "c1.changeType", "appendPage",
      "c1.file", png.getPath(), "c2.changeType", "appendPage", "c2.file", png.getPath()));
    rev = Host.runService("DOC_INFO_BY_NAME", binder("dDocName", "SCAN3")).getResultSet("DOC_INFO");
    rev.first();
    // Both changes land in a single new revision, labelled 3.
    assertEquals("3", rev.getStringValueByName("dRevLabel"));
    assertEquals(3, pages(rev));
  }

  /** The page count of the revision's file in the vault. */
  static int pages(ResultSet rev) throws Exception
  {
    // Every revision of this document was checked in as scan.png, so the vault file is found under
    // the revision's dID.
    File vault = new File(zendatra.server.DirectoryLocator.getVaultDirectory(), rev.getStringValueByName("dID") + "/scan.png");
    try (javax.imageio.stream.ImageInputStream in = javax.imageio.ImageIO.createImageInputStream(vault))
    {
      // next() throws NoSuchElementException if no reader recognises the file.
      javax.imageio.ImageReader reader = javax.imageio.ImageIO.getImageReaders(in).next();
      reader.setInput(in);
      // true makes the reader scan the whole stream to count its images.
      return reader.getNumImages(true);
    }
  }
}

/*
 * Reads a content server document through the viewer's document provider over HTTP. The test
 * starts the host, opens its listener on a free port, points the ADF connection URL at that port
 * and makes an ADF context for sysadmin current, then checks in a text file. The provider's view
 * of that revision is checked for its metadata, content and export state. It is checked again
 * after an annotations file has been saved for the revision through a host service. The listener
 * is stopped in finally, even when an assertion fails.
 */
package oracle.imaging.viewer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import oracle.adf.share.ADFContext;
import oracle.adf.share.security.SecurityContext;
import oracle.imaging.viewer.provider.ImagingDocumentProvider;
import oracle.imaging.viewer.view.ImagingDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;
import zendatra.host.HostListener;

/** The viewer's document of a content server document, read over the web views' model from the host's listener. */
class ViewerDocumentTest
{
  @TempDir
  File dir;

  @Test
  void aDocumentsInformationFileAndAnnotationsAreReadAndOneTheServerCantExportIsNotDisplayable() throws Exception
  {
    Host.start(dir);
    // Port 0 lets the system pick a free port, which is read back below for the connection URL.
    com.sun.net.httpserver.HttpServer server = HostListener.listen(0);
    try
    {
      // This is set before the provider is first asked for a document, so its connection targets
      // this listener.
      System.setProperty("adf.connection.WccAdfServerConnection.url", "idc://127.0.0.1:" + server.getAddress().getPort());
      ADFContext context = new ADFContext();
      context.setSecurityContext(new SecurityContext("sysadmin"));
      context.setAsCurrent();
      File file = new File(dir, "scan.txt");
      Files.writeString(file.toPath(), "scanned");
      DataBinder in = new DataBinder();
      for (String[] kv : new String[][] {{"primaryFile", "scan.txt"}, {"primaryFile:path", file.getPath()},
        {"dDocName", "SCAN1"}, {"dDocTitle", "Scan"}, {"dDocType", "Document"}, {"dSecurityGroup", "Public"}})
      {
        in.putLocal(kv[0], kv[1]);
      }
      // The checkin writes the new revision's dID into the same binder, and the rest of the test
      // reads it from there.
      Host.runService("CHECKIN_UNIVERSAL", in);

      ImagingDocument document = ImagingDocumentProvider.getInstance().getImagingDocument("default", in.getLocal("dID"));
      assertEquals("SCAN1", document.getName());
      assertEquals("Scan", document.getDocTitle());
      assertEquals("Public", document.getSecurityGroup());
      assertTrue(document.getFields().isEmpty());
      // Before any annotations are saved, the annotations document carries the revision's own dID.
      assertEquals(in.getLocal("dID"), document.getAnnotationsDocument().getId());
      assertFalse(document.hasAnnotationsLoadFailed());
      // renderDocument(false) streams the checked-in file's bytes unchanged.
      assertArrayEquals("scanned".getBytes(), document.renderDocument(false).getStream().readAllBytes());
      // The host has no document preview to export the pages: the export reads as failed.
      assertFalse(document.isDisplayable());
      assertTrue(document.isConversionFailed());
      // A document the server does not give is no viewer's document.
      assertThrows(IllegalStateException.class, () -> ImagingDocumentProvider.getInstance().getImagingDocument("default", "999"));

      // Stored annotations (the revision's annotations rendition) are read back with their pages.
      imaging.viewer.model.document.Document annotations = new imaging.viewer.model.document.Document(in.getLocal("dID"));
      annotations.getPage().add(new imaging.viewer.model.document.Page(annotations, 1));
      File xml = new File(dir, "annotations.xml");
      try (java.io.OutputStream out = Files.newOutputStream(xml.toPath()))
      {
        oracle.imaging.viewer.factory.DocumentFactory.getInstance().save(annotations, out);
      }
      DataBinder save = new DataBinder();
      save.putLocal("ipmParentId", in.getLocal("dID"));
      save.putLocal("annotationFilePath", xml.getPath());
      // ipmParentId ties the saved annotations to the checked-in revision.
      Host.runService("IMAGING_CONVERT_SAVE_ANNOTATIONS", save);
      // The document is fetched again so that the saved annotations are read.
      document = ImagingDocumentProvider.getInstance().getImagingDocument("default", in.getLocal("dID"));
      assertEquals(1, document.getAllPages().size());
      assertEquals(1, document.getAllPages().iterator().next().getId());
    }
    finally
    {
      server.stop(0);
    }
  }
}

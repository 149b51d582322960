/*
 * Checks renditions stored beside a checked-in document. Each test checks in a text file through
 * CHECKIN_UNIVERSAL and adds a rendition with EDIT_RENDITIONS. It then reaches that rendition
 * through GET_RENDITION, the rendition path script, the bundle services, static rendition creation
 * and document delete. The run helper builds each request from name/value pairs on the host that
 * start brings up fresh for every test.
 */
package branolio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;
import zendatra.shared.SharedObjects;

/** Renditions kept beside a document: added, listed through the rendition request, refused when misnamed. */
class BranoLioTest
{
  @TempDir
  File dir;

  @BeforeEach
  void start() throws Exception
  {
    Host.start(dir);
  }

  /**
   * Copies the pairs in order into local data, so keyValues must have an even length; an odd count
   * throws ArrayIndexOutOfBoundsException on the last name. A value whose name ends in :path is
   * also added as a temp file of the binder, as every upload here is.
   */
  static DataBinder run(String service, String... keyValues)
  {
    DataBinder binder = new DataBinder(SharedObjects.getEnvironment());
    for (int i = 0; i < keyValues.length; i += 2)
    {
      binder.putLocal(keyValues[i], keyValues[i + 1]);
      if (keyValues[i].endsWith(":path"))
      {
        binder.addTempFile(keyValues[i + 1]);
      }
    }
    return Host.runService(service, binder);
  }

  @Test
  void addedRenditionIsStoredAndFoundByName() throws Exception
  {
    File doc = new File(dir, "doc.txt");
    Files.write(doc.toPath(), "document".getBytes());
    DataBinder in = run("CHECKIN_UNIVERSAL", "dDocTitle", "Doc", "dDocType", "Document", "dSecurityGroup", "Public",
      "primaryFile", "doc.txt", "primaryFile:path", doc.getPath());
    // dID and dDocName come from the check-in's answer and tie every later request to this first
    // revision.
    String dID = in.getLocal("dID");
    String docName = in.getLocal("dDocName");
    File extra = new File(dir, "extra.txt");
    Files.write(extra.toPath(), "extra rendition".getBytes());

    // renditionKeys lists the entry prefixes. The r1 entries then carry one rendition's name, file
    // name, upload path, action and description.
    DataBinder out = run("EDIT_RENDITIONS", "dID", dID, "dDocName", docName, "renditionKeys", "r1", "r1.name", "extra",
      "r1.file", "extra.txt", "r1.file:path", extra.getPath(), "r1.action", "add", "r1.description", "Extra");
    // A null StatusCode means the service set no error; the message is the failure text.
    assertEquals(null, out.getLocal("StatusCode"), out.getLocal("StatusMessage"));

    // the file request sends the rendition's entry, as the component's sendFileResponse filter finds it
    out = run("GET_RENDITION", "dDocName", docName, "Rendition", "extra");
    assertEquals("extra.txt", out.getLocal("DownloadFileName"));
    assertEquals("extra rendition", Files.readString(new File(out.getLocal("DownloadFilePath")).toPath()));

    // The rendition folder sits in the web layout under the group and type folders. For dDocName X
    // it is x@d~1.dir, the lower-cased name followed by that fixed suffix, and it holds
    // manifest.hda.
    File renditionDir = new File(dir, "weblayout/groups/public/documents/document/" + docName.toLowerCase() + "@d~1.dir");
    assertTrue(new File(renditionDir, "manifest.hda").isFile());
    assertEquals("/groups/public/documents/document/" + docName.toLowerCase() + "@d~1.dir/extra.txt",
      Host.evalScript("docGetRenditionPath", java.util.Arrays.asList("extra", docName), new DataBinder()));
    // A rendition name with a slash is refused with StatusCode -1. The later lookup of extra shows
    // the earlier rendition is still in place.
    out = run("EDIT_RENDITIONS", "dID", dID, "dDocName", docName, "renditionKeys", "r1", "r1.name", "a/b",
      "r1.file", "extra.txt", "r1.file:path", extra.getPath(), "r1.action", "add");
    assertEquals("-1", out.getLocal("StatusCode"));
    // a rendition added later joins the manifest's earlier ones
    out = run("EDIT_RENDITIONS", "dID", dID, "dDocName", docName, "renditionKeys", "r2", "r2.name", "more",
      "r2.file", "extra.txt", "r2.file:path", extra.getPath(), "r2.action", "add");
    assertEquals(null, out.getLocal("StatusCode"), out.getLocal("StatusMessage"));
    // The first rendition is still found by name after r2 was added.
    assertEquals("extra.txt", run("GET_RENDITION", "dDocName", docName, "Rendition", "extra").getLocal("DownloadFileName"));

    // the document's delete takes its renditions with it
    run("DELETE_DOC", "dID", dID, "dDocName", docName);
    // Only the rendition file is checked after the delete, not the folder or its manifest.
    assertFalse(new File(renditionDir, "extra.txt").exists());
  }

  /**
   * A bundle runs the rendition request for each row and zips the files, named by the entry name
   * include or the original name; a static rendition is found at the rendition's static location.
   */
  @Test
  void bundleZipsEachRowsRenditionAndStaticRenditionIsLocated() throws Exception
  {
    File doc = new File(dir, "doc.txt");
    Files.write(doc.toPath(), "document".getBytes());
    DataBinder in = run("CHECKIN_UNIVERSAL", "dDocTitle", "Doc", "dDocType", "Document", "dSecurityGroup", "Public",
      "primaryFile", "doc.txt", "primaryFile:path", doc.getPath());
    String docName = in.getLocal("dDocName");
    File extra = new File(dir, "extra.txt");
    Files.write(extra.toPath(), "extra rendition".getBytes());
    run("EDIT_RENDITIONS", "dID", in.getLocal("dID"), "dDocName", docName, "renditionKeys", "r1", "r1.name", "extra",
      "r1.file", "extra.txt", "r1.file:path", extra.getPath(), "r1.action", "add", "r1.type", "web");

    // Each pair is a bundle service and the zip entry it must produce. CREATE_RENDITION_BUNDLE
    // names the entry docName/extra.txt and BUILD_RENDITION_BUNDLE uses the original name doc.txt;
    // both entries must hold the rendition's bytes.
    for (String[] service : new String[][] {{"CREATE_RENDITION_BUNDLE", docName + "/extra.txt"}, {"BUILD_RENDITION_BUNDLE", "doc.txt"}})
    {
      DataBinder binder = new DataBinder(SharedObjects.getEnvironment());
      // The bundle rows use pkg:-prefixed columns, and the single row asks for this document's
      // rendition extra.
      zendatra.data.DataResultSet rows = new zendatra.data.DataResultSet(new String[] {"pkg:dDocName", "pkg:Rendition"});
      rows.addRow(new java.util.Vector<>(java.util.List.of(docName, "extra")));
      binder.addResultSet("RenditionBundle", rows);
      DataBinder out = Host.runService(service[0], binder);
      assertEquals(null, out.getLocal("StatusCode"), out.getLocal("StatusMessage"));
      // DownloadFilePath points at the built zip; try-with-resources closes it before the next
      // service runs.
      try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(out.getLocal("DownloadFilePath")))
      {
        assertEquals("extra rendition", new String(zip.getInputStream(zip.getEntry(service[1])).readAllBytes()));
      }
    }

    // The rendition was added with type web. Its static URL is the rendition folder plus the
    // rendition name extra, with no file extension.
    DataBinder out = run("CREATE_STATIC_RENDITION", "dID", in.getLocal("dID"), "doConversion", "0");
    assertEquals(null, out.getLocal("StatusCode"), out.getLocal("StatusMessage"));
    assertEquals("/groups/public/documents/document/" + docName.toLowerCase() + "@d~1.dir/extra", out.getLocal("outputUrlPath"));
  }
}

/*
 * Covers the pellaro tags on Office documents. A minimal docx zip is checked in, and
 * CREATE_FILE_NAME returns a download copy whose docProps/custom.xml carries the document name.
 * Firing postValidateCheckinData on a copy of that download strips the tags and leaves them in the
 * binder as DISPropertiesHDA. The custom helper reads custom.xml from any zip and gives an empty
 * string when the part is absent.
 */
package smallcomponents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;

/** The desktop tags (pellaro) written into a downloaded Office document and taken out at check-in. */
class OfficeTagsTest
{
  @TempDir
  File dir;

  /**
   * Writes a three-part package, with content types, package relationships and an empty document
   * body, and no custom.xml.
   */
  File docx(String name) throws Exception
  {
    File file = new File(dir, name);
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
    {
      String[][] parts = {{"[Content_Types].xml", "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"></Types>"},
        {"_rels/.rels", "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"></Relationships>"},
        {"word/document.xml", "<w:document/>"}};
      for (String[] part : parts)
      {
        zip.putNextEntry(new ZipEntry(part[0]));
        zip.write(part[1].getBytes("UTF-8"));
      }
    }
    return file;
  }

  static String custom(String path) throws Exception
  {
    try (ZipFile zip = new ZipFile(path))
    {
      ZipEntry entry = zip.getEntry("docProps/custom.xml");
      // A missing custom.xml reads as an empty string, which marks a document that carries no
      // tags.
      return (entry == null) ? "" : new String(zip.getInputStream(entry).readAllBytes(), "UTF-8");
    }
  }

  @Test
  void downloadsAreTaggedAndCheckinsUntagged() throws Exception
  {
    Host.start(dir);
    File memo = docx("memo.docx");
    String dID = Host.runService("CHECKIN_UNIVERSAL", SmallComponentsTest.binder("dDocName", "MEMO", "dDocTitle", "Memo",
      "dDocType", "Document", "dSecurityGroup", "Public", "primaryFile", "memo.docx", "primaryFile:path", memo.getPath())).getLocal("dID");
    DataBinder get = Host.runService("CREATE_FILE_NAME", SmallComponentsTest.binder("dDocName", "MEMO"));
    String tagged = get.getLocal("DownloadFilePath");
    // The download copy's custom.xml holds a DISdDocName property with the value MEMO.
    assertTrue(custom(tagged).contains("name=\"DISdDocName\"><vt:lpwstr>MEMO<"), custom(tagged));
    // The source file stays untagged, because the tags go into a separate copy.
    assertEquals("", custom(memo.getPath()));
    // asked not to tag, the download is the vault file
    assertTrue(Host.runService("CREATE_FILE_NAME", SmallComponentsTest.binder("dDocName", "MEMO", "noPellaRo", "1"))
      .getLocal("DownloadFilePath").replace('\\', '/').endsWith("vault/" + dID + "/memo.docx"));
    File back = new File(dir, "back.docx");
    // The filter edits a copy, so the tagged download stays intact.
    Files.copy(new File(tagged).toPath(), back.toPath());
    DataBinder checkin = SmallComponentsTest.binder("IdcService", "CHECKIN_UNIVERSAL", "primaryFile", "back.docx",
      "primaryFile:path", back.getPath(), "dFormat", "application/docx", "dodSkipCatFolderRequirement", "1");
    // The filter is fired with no service context, with only the check-in binder.
    Host.fireFilter("postValidateCheckinData", checkin, null);
    assertFalse(custom(back.getPath()).contains("DISdDocName"));
    // The stripped tags are kept in the binder's DISPropertiesHDA local.
    assertTrue(checkin.getLocal("DISPropertiesHDA").contains("DISPROPERTIES"));
  }
}

/*
 * Checks that checking in an email file fills metadata from its headers, through a header-to-field
 * conversion map that can be saved. Each test starts the host in a fresh temporary folder, writes
 * a mail file there and checks it in through checkin. The mapping tests save a map with
 * SAVE_EVDATEC_MAPPINGS_EML and, in a finally block, save an empty map again so later checkins do
 * not see the custom mapping. The last test builds a minimal Outlook message with POI and reads it
 * both through the extractor and through a checkin.
 */
package evdatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;
import zendatra.shared.SharedObjects;
import zendatra.shared.schema.SchemaViewConfig;

class EvdaTecTest
{
  @TempDir
  File dir;

  /**
   * Runs a universal checkin with only the file name, path, type and security group. Whatever else
   * the returned binder holds, such as the title or the email fields, therefore comes from the
   * checkin itself.
   */
  DataBinder checkin(File mail)
  {
    DataBinder b = new DataBinder();
    b.putLocal("primaryFile", mail.getName());
    b.putLocal("primaryFile:path", mail.getPath());
    b.putLocal("dDocType", "Document");
    b.putLocal("dSecurityGroup", "Public");
    return Host.runService("CHECKIN_UNIVERSAL", b);
  }

  @Test
  void checkinOfAnEmailTakesItsHeadersAndACustomMappingIsSavedAndUsed() throws Exception
  {
    Host.start(dir);
    // The default mapping view must already be loaded by start-up, before any mapping is saved.
    assertNotNull(((SchemaViewConfig) SharedObjects.getTable("SchemaViewConfig")).getData("EvdaTecMapping_View"));
    File mail = new File(dir, "note.eml");
    Files.writeString(mail.toPath(), "From: Ann Lee <ann@example.com>\nTo: bob@example.com, cy@example.com\n"
      + "Message-ID: <42@example.com>\nSubject: Budget review\n\nHello\n");
    DataBinder b = checkin(mail);
    // A null status code means the checkin succeeded. With no custom mapping, the title comes from
    // Subject and the sender's display name from From, while Message-ID is not mapped.
    assertEquals(null, b.getLocal("StatusCode"));
    assertEquals("Budget review", b.getLocal("dDocTitle"));
    assertEquals("Ann Lee", b.getLocal("xEmailFrom"));
    assertEquals(null, b.getLocal("xMessageId"));

    DataBinder save = new DataBinder();
    // The map is a newline-separated list of header and field pairs. Here there are two pairs, one
    // of them naming a header the mail does not have.
    save.putLocal("EvdaTecMappedFields", "Message-ID\nxMessageId\nUnknown-Header\nxNone");
    Host.runService("SAVE_EVDATEC_MAPPINGS_EML", save);
    try
    {
      // The conversion map lists one row for the two pairs sent, so the pair naming Unknown-Header
      // is not kept.
      assertEquals(1, ((zendatra.data.DataResultSet) Host.runService("GET_EVDATEC_EML_CONVERSION_MAP",
        new DataBinder()).getResultSet("MappedEvdaTec")).getNumRows());
      DataBinder user = new DataBinder();
      user.putLocal("dDocTitle", "Kept");
      user.putLocal("primaryFile", mail.getName());
      user.putLocal("primaryFile:path", mail.getPath());
      user.putLocal("dDocType", "Document");
      user.putLocal("dSecurityGroup", "Public");
      // A second checkin of the same file, now with a title from the user, picks up the newly
      // mapped Message-ID with its angle brackets.
      b = Host.runService("CHECKIN_UNIVERSAL", user);
      assertEquals("<42@example.com>", b.getLocal("xMessageId"));
      // a title the user gave is kept
      assertEquals("Kept", b.getLocal("dDocTitle"));
    }
    finally
    {
      // Saving an empty map clears the custom mapping even when an assertion above fails.
      save.putLocal("EvdaTecMappedFields", "");
      Host.runService("SAVE_EVDATEC_MAPPINGS_EML", save);
    }
  }

  @Test
  void mappingsLeftOutOfASaveAreNoLongerUsed() throws Exception
  {
    Host.start(dir);
    File mail = new File(dir, "note.eml");
    Files.writeString(mail.toPath(), "From: Ann Lee <ann@example.com>\nReply-To: cy@example.com\n"
      + "Message-ID: <42@example.com>\nSubject: Budget review\n\nHello\n");
    DataBinder save = new DataBinder();
    save.putLocal("EvdaTecMappedFields", "Reply-To\nxEmailCc\nMessage-ID\nxMessageId");
    Host.runService("SAVE_EVDATEC_MAPPINGS_EML", save);
    try
    {
      assertEquals("<42@example.com>", checkin(mail).getLocal("xMessageId"));
    }
    finally
    {
      save.putLocal("EvdaTecMappedFields", "");
      Host.runService("SAVE_EVDATEC_MAPPINGS_EML", save);
    }
    assertEquals(null, checkin(mail).getLocal("xMessageId"));
  }

  @Test
  void outlookMessageStreamsAreReadThroughTheConversionMap() throws Exception
  {
    Host.start(dir);
    File msg = new File(dir, "mail.msg");
    try (POIFSFileSystem fs = new POIFSFileSystem(); FileOutputStream out = new FileOutputStream(msg))
    {
      // Writes the subject stream as UTF-16LE text; it is the only stream this message file holds.
      fs.createDocument(new java.io.ByteArrayInputStream("Quarterly plan".getBytes(StandardCharsets.UTF_16LE)),
        "__substg1.0_0037001F");
      fs.writeFilesystem(out);
    }
    MetadataExtractorMSG extractor = new MetadataExtractorMSG();
    extractor.initialize();
    Properties props = new Properties();
    // The extractor puts the stream's text into xEmailSubject, and the checkin below uses the same
    // subject as the title.
    extractor.extractMetadata(msg.getPath(), props);
    assertEquals("Quarterly plan", props.getProperty("xEmailSubject"));
    assertEquals("Quarterly plan", checkin(msg).getLocal("dDocTitle"));
  }
}

/*
 * Checks thumbnail generation on a host whose file store uses the provider, enabled through
 * config.cfg before start. checkin stores a file as a new revision and answers its dID. thumbnail
 * runs GENERATE_THUMBNAIL on it, and state reads the revision's rendition, processing and release
 * columns into one string. Three cases run in turn: a PNG image, a text file the converter can't
 * read, and a request asking for a primary metafile.
 */
package zendatra.refinery.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.host.Host;

class GenerateThumbnailTest
{
  @TempDir
  File dir;

  /**
   * primaryFile holds only the file name, while primaryFile:path gives where the content is read
   * from; the new revision's dID is returned.
   */
  String checkin(String name, File file)
  {
    DataBinder b = new DataBinder();
    String[][] values = {{"dDocName", name}, {"dDocTitle", name}, {"dDocType", "Photo"}, {"dSecurityGroup", "Public"},
      {"primaryFile", file.getName()}, {"primaryFile:path", file.getPath()}};
    for (String[] v : values)
    {
      b.putLocal(v[0], v[1]);
    }
    return Host.runService("CHECKIN_UNIVERSAL", b).getLocal("dID");
  }

  DataBinder thumbnail(String dID, String name)
  {
    DataBinder b = new DataBinder();
    b.putLocal("dID", dID);
    b.putLocal("dDocName", name);
    return Host.runService("GENERATE_THUMBNAIL", b);
  }

  /**
   * Joins dRendition1, dProcessingState and dReleaseState in that order; for the image, "TYU"
   * reads as rendition T, processing state Y, release state U.
   */
  String state(String dID) throws Exception
  {
    ResultSet rset = Host.getWorkspace().createResultSetSQL(
      "SELECT dRendition1, dProcessingState, dReleaseState FROM Revisions WHERE dID=" + dID);
    return rset.getStringValue(0) + rset.getStringValue(1) + rset.getStringValue(2);
  }

  @Test
  void thumbnailOfAnImageIsStoredAsRenditionTAndAFailedConversionIsRecorded() throws Exception
  {
    new File(dir, "config").mkdirs();
    // config.cfg is written before Host.start so the setting is in place when the host reads its
    // configuration.
    Files.writeString(new File(dir, "config/config.cfg").toPath(), "FileStoreUseProvider=true\n");
    Host.start(dir);
    File image = new File(dir, "photo.png");
    ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", image);
    String dID = checkin("PHOTO1", image);
    DataBinder b = thumbnail(dID, "PHOTO1");
    assertEquals(null, b.getLocal("StatusMessageKey"));
    // the conversion state is written and the revision is marked for indexing
    assertEquals("TYU", state(dID));
    BufferedImage thumb = ImageIO.read(new File(dir, "weblayout/groups/Public/documents/Photo/PHOTO1~1@t.jpg"));
    // A 400x200 source gives a thumbnail 100 pixels wide; only the width is checked.
    assertEquals(100, thumb.getWidth());

    // a file the engine can't read: no rendition, the revision's state is incomplete
    File text = new File(dir, "note.txt");
    Files.writeString(text.toPath(), "not an image");
    String textID = checkin("NOTE1", text);
    thumbnail(textID, "NOTE1");
    assertEquals("IU", state(textID).replace("null", ""));

    // a metafile gets no thumbnail
    DataBinder meta = new DataBinder();
    meta.putLocal("dID", dID);
    meta.putLocal("dDocName", "PHOTO1");
    // Asking for a primary metafile makes the same revision's thumbnail request fail with the
    // message key checked below.
    meta.putLocal("createPrimaryMetaFile", "1");
    Host.runService("GENERATE_THUMBNAIL", meta);
    assertEquals("!csGenerateThumbnailShortdMessageErr", meta.getLocal("StatusMessageKey"));
  }
}

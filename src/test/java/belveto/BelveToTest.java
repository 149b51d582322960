/*
 * Checks a component that the host installs at start: the rendition-set metadata field and its
 * option list, the rendition set a check-in gets from its file's conversion, and the service that
 * turns XMP placeholder fields on and off. Each test gets a new host on its own temporary
 * directory through start. The enabled helper reads one field's flag back from the service's
 * answer.
 */
package belveto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.host.Host;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;

/** The digital asset component: its install and the XMP placeholder fields. */
class BelveToTest
{
  @TempDir
  File dir;

  @BeforeEach
  void start() throws Exception
  {
    Host.start(dir);
  }

  /**
   * Walks the XmpPlaceHolders rows from the first and returns the fldEnabled value of the first
   * row whose xmpfldname matches. It returns null when no row matches, so a field the answer lacks
   * stays distinct from a disabled one ("0").
   */
  static String enabled(DataBinder binder, String field)
  {
    ResultSet set = binder.getResultSet("XmpPlaceHolders");
    for (boolean more = set.first(); more; more = set.next())
    {
      if (field.equals(set.getStringValueByName("xmpfldname")))
      {
        return set.getStringValueByName("fldEnabled");
      }
    }
    return null;
  }

  @Test
  void installAddsTheRenditionSetFieldsWithTheirOptions()
  {
    assertTrue(MetaFieldUtils.hasDocMetaDef("xPackagedConversions"));
    assertTrue(SharedObjects.getOptList("xPackagedConversionsList").contains("BasicRenditions"));
    assertEquals("2", SharedObjects.getEnvironmentValue("NumAdditionalRenditions"));
  }

  /** A check-in's conversion decides its rendition set: an image's digital media conversion takes the default set. */
  @Test
  void checkinTakesTheDefaultRenditionSetOnlyForDigitalMedia() throws Exception
  {
    // The shared format table is changed before any check-in, so png files take the digital media
    // conversion while the text file keeps its own.
    zendatra.data.DataResultSet formats = SharedObjects.getTable("DocFormats");
    formats.findRow(formats.getFieldIndex("dExtension"), "png");
    formats.setCurrentValue(formats.getFieldIndex("dConversion"), "Digital Media Graphics");
    SharedObjects.putEnvironmentValue("DefaultPackedConversionSet", "BasicRenditions");
    java.io.File png = new java.io.File(dir, "pic.png");
    // A 2x2 RGB image written by ImageIO gives a real PNG file for the check-in.
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
    java.io.File txt = new java.io.File(dir, "note.txt");
    java.nio.file.Files.write(txt.toPath(), "note".getBytes());
    for (java.io.File f : new java.io.File[] {png, txt})
    {
      // Each file gets its own binder over the shared environment with the same title, type, group
      // and upload entries, named after that file.
      DataBinder binder = new DataBinder(SharedObjects.getEnvironment());
      for (String[] kv : new String[][] {{"dDocTitle", f.getName()}, {"dDocType", "Document"}, {"dSecurityGroup", "Public"},
        {"primaryFile", f.getName()}, {"primaryFile:path", f.getPath()}})
      {
        binder.putLocal(kv[0], kv[1]);
      }
      // The text file asks for a set itself, yet the assertion expects it blank after check-in, so
      // only the digital media conversion fills the field.
      if (f == txt)
      {
        binder.putLocal("xPackagedConversions", "MultipleFormats");
      }
      DataBinder out = Host.runService("CHECKIN_UNIVERSAL", binder);
      // The status message is the failure text, so a refused check-in shows its reason.
      assertEquals(f == png ? "BasicRenditions" : "", out.getLocal("xPackagedConversions"), out.getLocal("StatusMessage"));
    }
  }

  @Test
  void placeholderFieldsAreAddedAndRemovedAsAsked()
  {
    DataBinder binder = new DataBinder(SharedObjects.getEnvironment());
    binder.putLocal("City", "1");
    DataBinder out = Host.runService("UPDATE_XMP_FIELD_STATUS", binder);
    // Only City was sent, so Country is reported as "0". Enabling City creates the xCity field
    // definition.
    assertEquals("1", enabled(out, "City"));
    assertEquals("0", enabled(out, "Country"));
    assertTrue(MetaFieldUtils.hasDocMetaDef("xCity"));

    binder = new DataBinder(SharedObjects.getEnvironment());
    binder.putLocal("City", "0");
    out = Host.runService("UPDATE_XMP_FIELD_STATUS", binder);
    // Sending "0" for the same field disables it and removes xCity again.
    assertEquals("0", enabled(out, "City"));
    assertFalse(MetaFieldUtils.hasDocMetaDef("xCity"));
  }
}

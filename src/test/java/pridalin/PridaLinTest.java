/*
 * Starts a server in a temporary folder and checks what its install step does to the configuration
 * file, the metadata fields and the document formats, and what the config-info service then
 * reports. The first test starts the same folder a second time to show the install does not repeat
 * its work. The second test shows that without the mode flag nothing is installed or written.
 */
package pridalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.host.Host;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;

class PridaLinTest
{
  @TempDir
  File dir;

  @Test
  void fusionAppsInstallConfiguresTheServerOnceAndConfigInfoReportsIt() throws Exception
  {
    new File(dir, "config").mkdirs();
    // UseAccounts starts as false so the check below can show the install rewrote it.
    Files.writeString(new File(dir, "config/config.cfg").toPath(), "FusionAppsMode=true\nUseAccounts=false\n");
    Host.start(dir);
    String cfg = Files.readString(new File(dir, "config/config.cfg").toPath());
    // The whole file is passed as the assertion message, so a failure shows the rewritten content.
    assertTrue(cfg.contains("UseAccounts=true") && cfg.contains("ThumbnailHeight=400"), cfg);
    assertTrue(MetaFieldUtils.hasDocMetaDef("xPartnerProgram"));
    DataResultSet formats = (DataResultSet) Host.runService("GET_DOCFORMATS", new DataBinder()).getResultSet("DocFormats");
    // Positions the result set on the text/plain row so the next call reads that row's
    // description.
    formats.findRow(0, "text/plain");
    assertEquals("Set by PridaLin", formats.getStringValueByName("dDescription"));

    DataBinder b = Host.runService("GET_CONFIG_INFO", new DataBinder());
    DataResultSet params = (DataResultSet) b.getResultSet("ConfigParameters");
    params.findRow(0, "ThumbnailWidth");
    assertEquals("400", params.getStringValueByName("Value"));
    DataResultSet artifacts = (DataResultSet) b.getResultSet("FAArtifactInfo");
    // findRow answers null when no row matches, so this only proves that a MetadataArtifacts row
    // exists.
    assertTrue(artifacts.findRow(0, "MetadataArtifacts") != null);
    assertEquals("false", b.getLocal("FusionAppsAttachmentsEnabled"));

    // a second start finds every section done and leaves a changed format alone
    DataBinder edit = new DataBinder();
    edit.putLocal("dFormat", "text/plain");
    edit.putLocal("dConversion", "Other");
    // The edit carries no dDescription; after the second start no DocFormats row may hold the
    // install's description, which the lookup below checks.
    Host.runService("EDIT_DOCFORMAT", edit);
    Host.start(dir);
    formats = SharedObjects.getTable("DocFormats");
    assertNull(formats.findRow(formats.getFieldIndex("dDescription"), "Set by PridaLin"));
  }

  @Test
  void withoutFusionAppsModeTheInstallDoesNothing() throws Exception
  {
    // No config folder is created here, and the last assertion checks that the install did not
    // create config.cfg either.
    Host.start(dir);
    assertTrue(!MetaFieldUtils.hasDocMetaDef("xPartnerProgram"));
    assertTrue(!new File(dir, "config/config.cfg").exists());
  }
}

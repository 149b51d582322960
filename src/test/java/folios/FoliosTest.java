package folios;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;

class FoliosTest
{
  @TempDir
  File dir;

  @Test
  void aNewFolioIsCheckedInAsItsXml() throws Exception
  {
    Host.start(dir);
    DataBinder b = new DataBinder();
    b.putLocal("dDocTitle", "My folio");
    b.putLocal("dDocType", "Document");
    b.putLocal("dSecurityGroup", "Public");
    DataBinder out = Host.runService("UPDATE_NEW_FOLIO", b);
    assertNull(out.getLocal("StatusCode"), out.getLocal("StatusMessage"));
    File[] files = new File(dir, "vault/" + out.getLocal("dID")).listFiles();
    String xml = Files.readString(files[0].toPath());
    assertTrue(xml.contains("<node nodeId='" + out.getLocal("RootNode") + "'>"), xml);

    // a folio made from it as a template: read back from its file, copied, and checked in
    String template = out.getLocal("dDocName");
    b.putLocal("templateName", template);
    b.removeLocal("dDocName");
    b.removeLocal("dID");
    b.removeLocal("RootNode");
    DataBinder copy = Host.runService("UPDATE_NEW_FOLIO", b);
    assertNull(copy.getLocal("StatusCode"), copy.getLocal("StatusMessage"));
    String copied = Files.readString(new File(dir, "vault/" + copy.getLocal("dID")).listFiles()[0].toPath());
    assertTrue(copied.contains("<property key=\"xcst:sourceTemplateID\" value=\"" + template + "\"/>"), copied);
  }
}

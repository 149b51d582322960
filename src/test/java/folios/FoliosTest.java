package folios;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;

class FoliosTest
{
  @TempDir
  File dir;

  @Test
  void aNewFolioHasItsRootNode() throws Exception
  {
    Host.start(dir);
    DataBinder out = Host.runService("LOAD_OR_CREATE_NEW_FOLIO", new DataBinder());
    assertEquals(24, out.getLocal("RootNode").length(), out.toString());
  }
}

/*
 * Runs the health-check services on a host started in a temporary directory. A plain host answers
 * status 0, the all-healthy message and a healthy search row. The second test writes providers.hda
 * and config.cfg before the start: one provider listens, one port refuses connections, one
 * provider is disabled, and the web layout directory is removed after the start. The combined
 * check then answers a negative status, while the listening provider alone still checks out.
 */
package VelsaRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.host.Host;
import zendatra.shared.SharedObjects;

class CheckHealthTest
{
  @TempDir
  File dir;

  @Test
  void allChecksPassOnAHealthyServer() throws Exception
  {
    Host.start(dir);
    DataBinder b = Host.runService("CHECK_ALL_HEALTH", new DataBinder(SharedObjects.getEnvironment()));
    assertEquals("0", b.getLocal("StatusCode"));
    assertEquals("!csScsHealthAllSystemsHealthy", b.getLocal("StatusMessage"));
    ResultSet rows = b.getResultSet("HealthMessages");
    rows.first();
    assertEquals("!csScsHealthSearchHealthy", rows.getStringValue(0));
  }

  @Test
  void failingProvidersAndDirectoriesMakeTheStatusNegative() throws Exception
  {
    // Both sockets bind to free loopback ports. Closing down at once leaves its port number known
    // but refusing connections, while up keeps listening for the whole try block.
    try (ServerSocket up = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
      ServerSocket down = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
    {
      int downPort = down.getLocalPort();
      down.close();
      new File(dir, "data").mkdirs();
      try (FileWriter w = new FileWriter(new File(dir, "data/providers.hda")))
      {
        // This is a four-column result set with three rows. up and down point at the two ports,
        // and off is disabled with a blank host and port.
        w.write("@ResultSet Providers\n4\npName\nIntradocServerHostName\nIntradocServerPort\nIsEnabled\n"
          + "up\n127.0.0.1\n" + up.getLocalPort() + "\n1\ndown\n127.0.0.1\n" + downPort + "\n1\noff\n\n\n0\n@end\n");
      }
      new File(dir, "config").mkdirs();
      try (FileWriter w = new FileWriter(new File(dir, "config/config.cfg")))
      {
        // WeblayoutDir points at a directory under the temp folder. Backslashes become forward
        // slashes so that a Windows path is written in a form the config file keeps as it is.
        w.write("WeblayoutDir=" + new File(dir, "missing").getAbsolutePath().replace('\\', '/') + "\n");
      }
      Host.start(dir);
      // the web layout's directory gone (the first start's check-ins made it)
      zendatra.common.FileUtils.deleteDirectory(new File(dir, "missing"), true);
      DataBinder b = Host.runService("CHECK_ALL_HEALTH", new DataBinder(SharedObjects.getEnvironment()));
      // one directory (its row and the closing row), one provider that refuses the connection, one disabled provider
      assertEquals("-4", b.getLocal("StatusCode"));
      assertTrue(b.getLocal("StatusMessage").startsWith("!csScsHealthNotAllSystemsHealthy"));
      DataBinder one = new DataBinder(SharedObjects.getEnvironment());
      one.putLocal("pName", "up");
      // Checked on its own by pName, the provider that is still listening answers status 0.
      assertEquals("0", Host.runService("CHECK_PROVIDER_HEALTH", one).getLocal("StatusCode"));
    }
  }
}

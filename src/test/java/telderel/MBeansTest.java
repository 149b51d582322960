package telderel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.loader.IdcClassLoader;

class MBeansTest
{
  @TempDir
  File dir;

  @Test
  void aServerHostedInTheApplicationServerRegistersItsIntegrationMBean() throws Exception
  {
    new File(dir, "config").mkdirs();
    Files.writeString(new File(dir, "config/config.cfg").toPath(), "IsHostedInAppServer=true\n");
    // the application server loads the content server through its class loader
    IdcClassLoader loader = new IdcClassLoader(ClassLoader.getSystemClassLoader());
    loader.init(new File(zendatra.host.Host.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
    Class<?> host = loader.loadClass("zendatra.host.Host");
    host.getMethod("start", File.class).invoke(null, dir);

    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    ObjectName name = new ObjectName("EMDomain:name=Oracle WebCenter Content - Content Server,type=EMIntegration,"
      + "EMTargetType=oracle_ucm,Application=cs");
    assertTrue(server.isRegistered(name));
    assertEquals("Oracle WebCenter Content - Content Server", server.getAttribute(name, "Name"));
    server.unregisterMBean(name);
  }
}

/*
 * Checks that starting in application-server mode registers a management bean on the platform
 * MBean server and that the running host serves sensor metrics over HTTP. Each test writes
 * IsHostedInAppServer=true into config.cfg in a fresh temporary directory before starting the
 * host. Each test unregisters the bean at its end, because the platform MBean server is shared by
 * the whole JVM and a bean left behind would clash with the next registration under the same name.
 */
package telderel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.host.Host;
import zendatra.host.HostListener;
import zendatra.loader.IdcClassLoader;

class MBeansTest
{
  @TempDir
  File dir;

  @Test
  void theStartOfAServerHostedInTheApplicationServerRegistersItsMBeanAndFeedsItsSensors() throws Exception
  {
    new File(dir, "config").mkdirs();
    Files.writeString(new File(dir, "config/config.cfg").toPath(), "IsHostedInAppServer=true\n");
    int port;
    // Binding port 0 lets the operating system pick a free port. The socket is closed before the
    // host starts so that the host can bind that same port.
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    // HostListener.main is given no arguments, so the directory and port reach it as system
    // properties. They are cleared in finally so that later tests starting a host do not inherit
    // them.
    System.setProperty("host.dir", dir.getPath());
    System.setProperty("host.port", String.valueOf(port));
    try
    {
      HostListener.main(new String[0]);
    }
    finally
    {
      System.clearProperty("host.dir");
      System.clearProperty("host.port");
    }

    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    ObjectName name = new ObjectName("EMDomain:name=Oracle WebCenter Content - Content Server,type=EMIntegration,"
      + "EMTargetType=oracle_ucm,Application=Oracle WebCenter Content - Content Server");
    assertEquals("Oracle WebCenter Content - Content Server", server.getAttribute(name, "Name"));
    server.unregisterMBean(name);
    // the running server's monitor reports its threads to their sensor
    String metrics = new String(new URL("http://127.0.0.1:" + port + "/dms/").openStream().readAllBytes());
    // The (?s) flag lets . match newlines, so the activeThreads line can sit anywhere in the
    // response, and \d+ accepts any thread count.
    assertTrue(metrics.matches("(?s).*/dmsGeneric/CS_Connections activeThreads=\\d+\n.*"), metrics);
  }

  @Test
  void setServerTimeZeroZeroesTheUptimeOfTheMBeanTheStartRegistered() throws Exception
  {
    new File(dir, "config").mkdirs();
    Files.writeString(new File(dir, "config/config.cfg").toPath(), "IsHostedInAppServer=true\n");
    // the application server loads the content server through its class loader
    IdcClassLoader loader = new IdcClassLoader(ClassLoader.getSystemClassLoader());
    loader.init(new File(Host.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
    Class<?> host = loader.loadClass("zendatra.host.Host");
    host.getMethod("start", File.class).invoke(null, dir);
    Class<?> binder = loader.loadClass("zendatra.data.DataBinder");
    host.getMethod("fireFilter", String.class, binder, loader.loadClass("zendatra.server.Service"))
      .invoke(null, "setServerTimeZero", binder.getConstructor().newInstance(), null);

    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    ObjectName name = new ObjectName("EMDomain:name=Oracle WebCenter Content - Content Server,type=EMIntegration,"
      + "EMTargetType=oracle_ucm,Application=Oracle WebCenter Content - Content Server");
    // Asks the MBean server for the loader of the registered bean, so that getUpTime is read from
    // the RegisterCSBeans class of the loader that started the host. After setServerTimeZero, 0 is
    // expected.
    assertEquals(0L, server.getClassLoaderFor(name).loadClass("telderel.RegisterCSBeans").getMethod("getUpTime").invoke(null));
    server.unregisterMBean(name);
  }
}

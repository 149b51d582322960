package idc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import idc.provider.KeepaliveSocketOutgoingProvider;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.host.Host;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.provider.ServerRequestUtils;

/**
 * Providers of the server's provider settings (data/providers): an incoming socket provider whose
 * connections are keep-alive ones, served by the keep-alive server thread, and a keep-alive
 * outgoing provider whose pooled connections send requests to it, each connection serving many.
 */
class KeepaliveProvidersTest
{
  @TempDir
  File dir;

  static int freePort() throws Exception
  {
    try (ServerSocket s = new ServerSocket(0))
    {
      return s.getLocalPort();
    }
  }

  /** Writes the providers' list and each provider's settings (name, then key=value lines). */
  static void providers(File dir, String[]... providers) throws Exception
  {
    StringBuilder list = new StringBuilder("@Properties LocalData\n@end\n@ResultSet Providers\n2\npName\npDescription\n");
    for (String[] p : providers)
    {
      list.append(p[0]).append('\n').append(p[0]).append(" provider\n");
      File d = new File(dir, "data/providers/" + p[0].toLowerCase());
      d.mkdirs();
      StringBuilder data = new StringBuilder("@Properties LocalData\npName=" + p[0] + "\n");
      for (int i = 1; i < p.length; i++)
      {
        data.append(p[i]).append('\n');
      }
      Files.writeString(new File(d, "provider.hda").toPath(), data.append("@end\n").toString());
    }
    Files.writeString(new File(dir, "data/providers/providers.hda").toPath(), list.append("@end\n").toString());
  }

  @Test
  void requestsGoOverPooledKeepaliveConnections() throws Exception
  {
    int port = freePort();
    providers(dir,
      new String[] {"KeepIn", "ProviderType=incoming", "ProviderClass=zendatra.provider.SocketIncomingProvider",
        "ProviderConnection=idc.provider.KeepaliveSocketIncomingConnection",
        "ProviderServerThread=idc.server.KeepaliveIdcServerThread", "ServerPort=" + port});
    Host.start(dir);
    // the outgoing provider added by the providers' administration: its definition takes the server port it connects to
    DataBinder add = Host.runService("ADD_EDIT_PROVIDER", IdcProviderFiltersTest.binder("pName", "KeepOut", "pType", "keepaliveoutgoing",
      "pDescription", "Keep-alive requests", "ProviderClass", "idc.provider.KeepaliveSocketOutgoingProvider",
      "ProviderConnection", "idc.provider.KeepaliveSocketOutgoingConnection", "ProviderRequest", "idc.provider.KeepaliveServerRequest",
      "ZendatraServerHostName", "127.0.0.1:" + port, "ZendatraServerPort", String.valueOf(port), "NumConnections", "2"));
    assertEquals(null, add.getLocal("StatusCode"));
    assertTrue(Files.readString(new File(dir, "data/providers/keepout/provider.hda").toPath()).contains("ServerPort=" + port));

    Provider out = Providers.getProvider("KeepOut");
    assertTrue(out.getProvider() instanceof KeepaliveSocketOutgoingProvider);
    Provider in = Providers.getProvider("KeepIn");
    // the outgoing provider's pool opened its two connections as it started (the server counts them as it accepts them)
    for (int i = 0; i < 50 && !"2".equals(in.getProviderState().get("AcceptedConnections")); i++)
    {
      Thread.sleep(100);
    }
    assertEquals("2", in.getProviderState().get("AcceptedConnections"));

    // a document checked in and read back through the outgoing provider
    File file = new File(dir, "hello.txt");
    Files.writeString(file.toPath(), "hello");
    DataBinder checkin = IdcProviderFiltersTest.binder("IdcService", "CHECKIN_UNIVERSAL", "dDocName", "KA1", "dDocTitle", "Over keep-alive",
      "dDocType", "Document", "dSecurityGroup", "Public", "primaryFile", "hello.txt", "primaryFile:path", file.getPath());
    ServerRequestUtils.doAnonymousProxyRequest(out, checkin, new ExecutionContextAdaptor());
    assertEquals("KA1", checkin.getLocal("dDocName"));
    for (int i = 0; i < 5; i++)
    {
      DataBinder info = IdcProviderFiltersTest.binder("IdcService", "DOC_INFO_BY_NAME", "dDocName", "KA1");
      ServerRequestUtils.doAnonymousProxyRequest(out, info, new ExecutionContextAdaptor());
      info.getResultSet("DOC_INFO").first();
      assertEquals("Over keep-alive", info.getResultSet("DOC_INFO").getStringValueByName("dDocTitle"));
    }
    // a request of a CGI caller: the server answers it as the proxied CGI request it is
    DataBinder cgi = IdcProviderFiltersTest.binder("IdcService", "PING_SERVER", "IsJava", "0", "QUERY_STRING", "IdcService=PING_SERVER");
    ServerRequestUtils.doAnonymousProxyRequest(out, cgi, new ExecutionContextAdaptor());
    assertEquals("0", cgi.getLocal("IsJava"));

    // the provider's test: a ping, then the pool's state
    KeepaliveSocketOutgoingProvider provider = (KeepaliveSocketOutgoingProvider) out.getProvider();
    provider.testConnection(new DataBinder(), new ExecutionContextAdaptor());
    assertEquals("0", out.getProviderState().get("IsBadConnection"));
    assertTrue(provider.isStarted());
    // every request went over the two connections of the pool
    assertEquals("2", in.getProviderState().get("AcceptedConnections"));
    provider.stopProvider();
  }

  /** The provider's test of a bad pooled connection fails, and hands the connection back to the pool. */
  @Test
  void aFailedTestOfABadConnectionReleasesIt() throws Exception
  {
    // the outgoing provider reaches the server through a relay that drops its first connection
    int port = freePort();
    ServerSocket relay = new ServerSocket(0);
    Thread relaying = new Thread(() -> {
      try
      {
        for (int n = 0; ; n++)
        {
          java.net.Socket in = relay.accept();
          if (n == 0)
          {
            // the first connection takes a request and is reset without an answer
            in.getInputStream().read();
            in.setSoTimeout(500);
            try
            {
              while (in.getInputStream().read() >= 0)
              {
              }
            }
            catch (java.net.SocketTimeoutException e)
            {
              in.setSoLinger(true, 0);
              in.close();
            }
            continue;
          }
          java.net.Socket to = new java.net.Socket("127.0.0.1", port);
          pipe(in.getInputStream(), to.getOutputStream());
          pipe(to.getInputStream(), in.getOutputStream());
        }
      }
      catch (java.io.IOException e)
      {
        // the relay is closed
      }
    });
    relaying.setDaemon(true);
    relaying.start();
    providers(dir,
      new String[] {"KeepIn", "ProviderType=incoming", "ProviderClass=zendatra.provider.SocketIncomingProvider",
        "ProviderConnection=idc.provider.KeepaliveSocketIncomingConnection",
        "ProviderServerThread=idc.server.KeepaliveIdcServerThread", "ServerPort=" + port},
      new String[] {"KeepOut", "ProviderType=outgoing", "ProviderClass=idc.provider.KeepaliveSocketOutgoingProvider",
        "ProviderConnection=idc.provider.KeepaliveSocketOutgoingConnection", "ProviderRequest=idc.provider.KeepaliveServerRequest",
        "ZendatraServerHostName=127.0.0.1", "ServerPort=" + relay.getLocalPort(), "NumConnections=1",
        "ProviderConnectionWaitSeconds=1"});
    Host.start(dir);
    KeepaliveSocketOutgoingProvider provider = (KeepaliveSocketOutgoingProvider) Providers.getProvider("KeepOut").getProvider();
    try
    {
      // the ping over the dropped connection fails and leaves it bad; the next test finds it bad
      assertThrows(ServiceException.class, () -> provider.testConnection(new DataBinder(), new ExecutionContextAdaptor()));
      assertEquals("csConnectionInError", assertThrows(ServiceException.class,
        () -> provider.testConnection(new DataBinder(), new ExecutionContextAdaptor())).getMessage());
      // another request thread gets the pool's one connection, which reconnects, and its test passes
      Throwable[] failed = {null};
      Thread other = new Thread(() -> {
        try
        {
          provider.testConnection(new DataBinder(), new ExecutionContextAdaptor());
        }
        catch (Throwable t)
        {
          failed[0] = t;
        }
      });
      other.start();
      other.join();
      assertEquals(null, failed[0]);
      assertEquals("0", Providers.getProvider("KeepOut").getProviderState().get("IsBadConnection"));
    }
    finally
    {
      provider.stopProvider();
      relay.close();
    }
  }

  static void pipe(java.io.InputStream in, java.io.OutputStream out)
  {
    Thread t = new Thread(() -> {
      try
      {
        in.transferTo(out);
      }
      catch (java.io.IOException e)
      {
        // either end closed
      }
    });
    t.setDaemon(true);
    t.start();
  }

  static void keytool(File dir, String... args) throws Exception
  {
    java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(System.getProperty("java.home") + "/bin/keytool"));
    cmd.addAll(java.util.List.of(args));
    assertEquals(0, new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start().waitFor());
  }

  /** SSL providers: the incoming one listens with its key store, the outgoing one trusts its certificate. */
  @Test
  void sslProvidersTalkOverTls() throws Exception
  {
    keytool(dir, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
      "-validity", "2", "-storetype", "JKS", "-keystore", "server.jks", "-storepass", "secret1", "-keypass", "secret1");
    keytool(dir, "-exportcert", "-alias", "server", "-keystore", "server.jks", "-storepass", "secret1", "-file", "server.cer");
    keytool(dir, "-importcert", "-noprompt", "-alias", "server", "-file", "server.cer", "-storetype", "JKS",
      "-keystore", "trust.jks", "-storepass", "secret2");
    // the trust store's password stored encrypted, as the provider's settings keep it
    String encrypted = zendatra.conversion.DataConversion.uuencode(new zendatra.conversion.ZendatraCrypto().encrypt(
      "secret2".getBytes(), "STORE_KEY_PLACEHOLDER".getBytes()));
    int port = freePort();
    providers(dir,
      new String[] {"SslIn", "ProviderType=sslincoming", "ProviderClass=idc.provider.ssl.SSLSocketIncomingProvider",
        "ProviderConnection=idc.provider.KeepaliveSocketIncomingConnection",
        "ProviderServerThread=idc.server.KeepaliveIdcServerThread", "ServerPort=" + port,
        "KeystoreFile=" + new File(dir, "server.jks"), "KeystorePassword=secret1", "KeystoreAlias=server",
        "KeystoreAliasPassword=secret1", "NeedClientAuth=0"},
      new String[] {"SslOut", "ProviderType=ssloutgoing", "ProviderClass=idc.provider.KeepaliveSocketOutgoingProvider",
        "ProviderConnection=idc.provider.ssl.SSLSocketOutgoingConnection", "ProviderRequest=idc.provider.KeepaliveServerRequest",
        "ZendatraServerHostName=127.0.0.1", "ServerPort=" + port, "NumConnections=1",
        "TruststoreFile=" + new File(dir, "trust.jks"), "TruststorePassword=" + encrypted, "TruststorePasswordEncoding=Encrypted"});
    Host.start(dir);

    Provider out = Providers.getProvider("SslOut");
    DataBinder ping = IdcProviderFiltersTest.binder("IdcService", "PING_SERVER");
    ServerRequestUtils.doAnonymousProxyRequest(out, ping, new ExecutionContextAdaptor());
    assertEquals(null, ping.getLocal("StatusCode"));
    // both ends made their SSL context once, kept on the provider
    assertTrue(out.getProviderObject("ProviderContext") instanceof javax.net.ssl.SSLContext);
    assertTrue(Providers.getProvider("SslIn").getProviderObject("ProviderContext") instanceof javax.net.ssl.SSLContext);
    ((KeepaliveSocketOutgoingProvider) out.getProvider()).testConnection(new DataBinder(), new ExecutionContextAdaptor());
    assertEquals("0", out.getProviderState().get("IsBadConnection"));
  }
}

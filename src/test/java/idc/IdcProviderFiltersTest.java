package idc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;
import oracle.security.jps.service.keystore.KeyStoreService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;
import zendatra.server.Service;

class IdcProviderFiltersTest
{
  @TempDir
  File dir;

  static DataBinder binder(String... pairs)
  {
    DataBinder b = new DataBinder();
    for (int i = 0; i < pairs.length; i += 2)
    {
      b.putLocal(pairs[i], pairs[i + 1]);
    }
    return b;
  }

  /** A provider's definition gets its default key and trust stores and the server port its connection reads. */
  @Test
  void providerValidationFillsKeystoresAndPort() throws Exception
  {
    // at start, after the services load, the key stores of providers that are gone are deleted with their trust stores
    KeyStoreService kss = new KeyStoreService();
    kss.createKeyStore("IDCCS", "SSLProvider_keystore_gone", null, null);
    kss.createKeyStore("IDCCS", "SSLProvider_truststore_gone", null, null);
    Host.start(dir);
    assertFalse(Arrays.asList(kss.listKeyStores("IDCCS")).contains("SSLProvider_keystore_gone"));
    assertFalse(Arrays.asList(kss.listKeyStores("IDCCS")).contains("SSLProvider_truststore_gone"));

    DataBinder b = binder("ProviderType", "ssloutgoing", "ProviderName", "web1", "UseDefaultKeystoreFile", "1",
      "UseDefaultTruststoreFile", "no", "ZendatraServerPort", "4445");
    Host.fireFilter("validateProvider", b, Host.createContext(b));
    assertTrue(b.getLocal("KeystoreFile").endsWith("data/providers/web1/keystore.jks"));
    assertEquals("0", b.getLocal("UseDefaultTruststoreFile"));
    assertEquals("4445", b.getLocal("ServerPort"));
    // an incoming provider keeps its port
    b = binder("ProviderType", "sslincoming", "ProviderName", "in1", "ZendatraServerPort", "4445");
    Host.fireFilter("validateProvider", b, Host.createContext(b));
    assertEquals(null, b.getLocal("ServerPort"));
  }

  /** A request proxied from a CGI client is answered as CGI, and an outgoing one asks for the response its caller reads. */
  @Test
  void proxiedRequestsTakeTheirCallersResponseRule() throws Exception
  {
    Host.start(dir);
    DataBinder b = binder("QUERY_STRING", "IdcService=PING_SERVER");
    b.setEnvironmentValue("IDCRESPONSERULE", "cgi");
    Host.fireFilter("allowProxiedRequest", b, Host.createContext(b));
    assertEquals("0", b.getLocal("IsJava"));
    assertEquals("GET", b.getEnvironmentValue("REQUEST_METHOD"));

    b = binder("IsJava", "0");
    b.m_isSuspended = true;
    b.m_remainingLength = 10;
    Service cxt = Host.createContext(b);
    Properties headers = new Properties();
    cxt.setCachedObject("requestHeaders", headers);
    Host.fireFilter("proxiedRequestHeaders", b, cxt);
    assertEquals("cgi", headers.get("IDCRESPONSERULE"));
    assertFalse(b.m_isSuspended);
    assertEquals(13, b.m_remainingLength);
  }
}

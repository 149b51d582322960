package calvonor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zendatra.host.Host;
import zendatra.host.HostListener;

/**
 * The content server's web tier deployed on the application server stand-in, in front of the
 * host's listener: the domain's server lives in DOMAIN/ucm/cs, its port in its config.cfg.
 */
class WebTierTest
{
  @TempDir
  static File domain;
  static HttpServer listener;
  static org.eclipse.jetty.server.Server web;
  static String base;

  @BeforeAll
  static void start() throws Exception
  {
    File cs = new File(domain, "ucm/cs");
    Host.start(cs);
    listener = HostListener.listen(0);
    Files.writeString(new File(cs, "config/config.cfg").toPath(),
      "IntradocServerPort=" + listener.getAddress().getPort() + "\n");
    System.setProperty("domain.home", domain.getPath());
    System.setProperty("idc.home", new File(domain, "idc").getPath());
    System.setProperty("weblogic.users", "weblogic/welcome1");
    web = weblogic.Server.startWebServices(0);
    base = "http://localhost:" + web.getURI().getPort();
  }

  @AfterAll
  static void stop() throws Exception
  {
    web.stop();
    listener.stop(0);
    System.clearProperty("domain.home");
  }

  /** The answer to a request (method, path, user or null, content type and body or null). */
  static String call(String method, String path, String user, String type, String body) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
    c.setRequestMethod(method);
    if (user != null)
    {
      c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":welcome1").getBytes()));
    }
    if (body != null)
    {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", type);
      c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    }
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    return c.getResponseCode() + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
  }

  @Test
  void contentServerFilterPassesRequestsToTheServerAsTheirUser() throws Exception
  {
    assertTrue(call("GET", "/cs/idcplg?IdcService=PING_SERVER", "weblogic", null, null)
      .contains("StatusMessage=You are logged in as 'weblogic'."));
    assertTrue(call("POST", "/cs/idcplg", null, "application/x-www-form-urlencoded", "IdcService=PING_SERVER")
      .contains("You are logged in as 'anonymous'."));
  }
}

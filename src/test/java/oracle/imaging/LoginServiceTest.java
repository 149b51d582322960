/*
 * Starts the web services in-process on a free port, with group membership from `jps.users` and
 * credentials from `weblogic.users`. Each test then posts minimal SOAP envelopes with Basic
 * authentication to `/LoginService`. A JVM-wide `CookieManager` keeps the HTTP session between
 * calls, so login state persists from one call to the next within a test.
 */
package oracle.imaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginServiceTest
{
  private static org.eclipse.jetty.server.Server server;

  @BeforeAll
  static void start() throws Exception
  {
    // "ghost" has credentials but no group entry, which the refusal test relies on.
    System.setProperty("jps.users", "weblogic:Administrators,ops;jdoe:users");
    System.setProperty("weblogic.users", "weblogic/welcome1,jdoe/pw1,ghost/pw2");
    oracle.security.jps.JpsContextFactory.getContextFactory().getContext();
    ((oracle.security.jps.service.idstore.IdentityStoreService) oracle.security.jps.JpsContextFactory.getContextFactory()
      .getContext().getServiceInstance(oracle.security.jps.service.idstore.IdentityStoreService.class)).refresh();
    server = weblogic.Server.startWebServices(0);
    // Without a shared cookie store, each call would open a new session, and the repeated-login
    // and logout checks could not hold.
    CookieHandler.setDefault(new CookieManager());
  }

  @AfterAll
  static void stop() throws Exception
  {
    server.stop();
    // Restored to null so later tests in the JVM do not inherit this cookie store.
    CookieHandler.setDefault(null);
  }

  private static String call(String user, String password, String operation) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL(server.getURI() + "/LoginService").openConnection();
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "text/xml");
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes()));
    c.getOutputStream().write(("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns:" + operation
      + " xmlns:ns=\"http://imaging.oracle/\"/></S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8));
    // A wrong password is rejected at the HTTP level with 401 before any SOAP body is produced, so
    // no body is read in that case.
    if (c.getResponseCode() == 401)
    {
      return "401";
    }
    // `getInputStream` throws for error statuses, so responses of 400 and above, such as SOAP
    // faults, are read from the error stream.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toString("UTF-8");
  }

  @Test
  void loggedInUserReadsItselfAndItsGroupsUntilLogout() throws Exception
  {
    assertTrue(call("weblogic", "welcome1", "login").contains("loginResponse"));
    assertTrue(call("weblogic", "welcome1", "getUserInfo").contains("<name>weblogic</name><type>USER</type>"));
    String groups = call("weblogic", "welcome1", "getUserGroups");
    assertTrue(groups.contains("<name>Administrators</name>") && groups.contains("<name>ops</name>"), groups);
    // A second login in the same session is expected to fail with `TCM-00021`, and after logout
    // any call returns `TCM-00001`.
    assertTrue(call("weblogic", "welcome1", "login").contains("<exceptionCode>TCM-00021</exceptionCode>"));
    call("weblogic", "welcome1", "logout");
    assertTrue(call("weblogic", "welcome1", "getUserInfo").contains("<exceptionCode>TCM-00001</exceptionCode>"));
  }

  @Test
  void unknownCallersAreRefused() throws Exception
  {
    assertEquals("401", call("weblogic", "wrong", "login"));
    // Valid credentials alone are not enough: a user missing from the identity store gets
    // `TCM-06012`.
    assertTrue(call("ghost", "pw2", "login").contains("<exceptionCode>TCM-06012</exceptionCode>"));
  }
}

/*
 * Runs the web services with two users and keeps a separate session cookie per user, so the
 * administrator and the ordinary user hold distinct HTTP sessions at once. `start` logs both users
 * in before any test runs. The tests check that user preferences stay with their owner, and that
 * only the administrator may change system preferences and input directories, which everyone may
 * read.
 */
package oracle.imaging;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PreferenceServiceTest
{
  private static org.eclipse.jetty.server.Server server;
  /**
   * Maps a user to the `name=value` part of its latest `Set-Cookie`; it is static because the
   * logins in `start` must serve every test.
   */
  private static final Map<String, String> sessions = new HashMap<String, String>();

  @BeforeAll
  static void start() throws Exception
  {
    System.setProperty("jps.users", "weblogic:Administrators,ops;jdoe:users");
    System.setProperty("weblogic.users", "weblogic/welcome1,jdoe/pw1");
    ((oracle.security.jps.service.idstore.IdentityStoreService) oracle.security.jps.JpsContextFactory.getContextFactory()
      .getContext().getServiceInstance(oracle.security.jps.service.idstore.IdentityStoreService.class)).refresh();
    SystemManager.clear();
    // Clearing and then seeding makes the `weblogic` user the administrator these tests expect.
    SystemManager.seedSystemSecurity(new SessionData(Locale.US, new SecurityMember("weblogic", SecurityMember.Type.USER), false));
    server = weblogic.Server.startWebServices(0);
    for (String user : new String[] {"weblogic", "jdoe"})
    {
      assertTrue(call(user, "LoginService", "login", "").contains("loginResponse"));
    }
  }

  @AfterAll
  static void stop() throws Exception
  {
    server.stop();
  }

  /** One SOAP call as the user, in the user's own HTTP session. */
  private static String call(String user, String service, String operation, String parameters) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL(server.getURI() + "/" + service).openConnection();
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "text/xml");
    // The password is picked from the user name, matching the `weblogic.users` property set in
    // `start`.
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + (user.equals("jdoe") ? "pw1" : "welcome1")).getBytes()));
    if (sessions.containsKey(user))
    {
      c.setRequestProperty("Cookie", sessions.get(user));
    }
    // Parameters are inserted into the body unescaped, so a caller passing XML as text must escape
    // it, as the `&lt;map/&gt;` preference does.
    c.getOutputStream().write(("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns:" + operation
      + " xmlns:ns=\"http://imaging.oracle/\">" + parameters + "</ns:" + operation + "></S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8));
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    if (c.getHeaderField("Set-Cookie") != null)
    {
      // Only the part before the first ';' is kept, dropping cookie attributes such as path, so it
      // can be sent back as a `Cookie` header.
      sessions.put(user, c.getHeaderField("Set-Cookie").split(";")[0]);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toString("UTF-8");
  }

  @Test
  void userPreferenceIsKeptForItsUserOverSoap() throws Exception
  {
    call("jdoe", "PreferenceService", "setUserPreference", "<context>viewer</context><preferences>&lt;map/&gt;</preferences>");
    assertTrue(call("jdoe", "PreferenceService", "getUserPreference", "<context>viewer</context>")
      .contains("<preference>&lt;map/&gt;</preference>"));
    // The administrator reading the same context gets no `<preference>` element, because the value
    // belongs to the other user.
    assertFalse(call("weblogic", "PreferenceService", "getUserPreference", "<context>viewer</context>").contains("<preference>"));
  }

  @Test
  void onlyTheAdministratorChangesSystemPreferencesAndInputDirectories() throws Exception
  {
    // The ordinary user's attempt is refused with `TCM-06002`, while the administrator's identical
    // call then succeeds and is visible to that user.
    String refused = call("jdoe", "PreferenceService", "setSystemPreference", "<context>UIDefaultColorSet</context><preferences>dark</preferences>");
    assertTrue(refused.contains("<exceptionCode>TCM-06002</exceptionCode>"), refused);
    call("weblogic", "PreferenceService", "setSystemPreference", "<context>UIDefaultColorSet</context><preferences>dark</preferences>");
    assertTrue(call("jdoe", "PreferenceService", "getSystemPreference", "<context>UIDefaultColorSet</context>")
      .contains("<preference>dark</preference>"));
    // Repeated `directories` elements form the list, which is read back as `pathList` elements in
    // the same order.
    call("weblogic", "PreferenceService", "setInputDirectories", "<directories>/in/a</directories><directories>/in/b</directories>");
    String dirs = call("jdoe", "PreferenceService", "getInputDirectories", "");
    assertTrue(dirs.contains("<pathList>/in/a</pathList><pathList>/in/b</pathList>"), dirs);
  }
}

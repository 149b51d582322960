/*
 * Starts the web services once with three server users, of whom only two are listed for the
 * identity store. It then requests the preferences page as different users. The session cookie is
 * carried by hand through a one-element array. Saving keeps a value for the user beyond the
 * session, reverting drops an unsaved change, another user does not see it, and the user missing
 * from the identity list gets an empty page.
 */
package oracle.imaging.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The user preferences page: the login filter logs the user into the imaging services, the session bean saves or drops the preferences through the preference service. */
class UserPreferencesPageTest
{
  private static org.eclipse.jetty.server.Server server;

  @BeforeAll
  static void start() throws Exception
  {
    System.setProperty("axf.database", "jdbc:h2:mem:userprefs;DB_CLOSE_DELAY=-1");
    System.setProperty("ebs.database", "jdbc:h2:mem:userprefsebs;DB_CLOSE_DELAY=-1");
    System.setProperty("jps.users", "weblogic:Administrators;jdoe:users");
    System.setProperty("weblogic.users", "weblogic/welcome1,jdoe/pw1,guest/pw1");
    server = weblogic.Server.startWebServices(0);
  }

  @AfterAll
  static void stop() throws Exception
  {
    server.stop();
  }

  /** The page as the user, in the session of the cookie given (none: a new session). */
  private static String page(String user, String[] cookie, String query) throws Exception
  {
    // The cookie array is in and out. A null entry sends no cookie, and a Set-Cookie in the
    // response replaces the entry with its part before the first semicolon, so the next call stays
    // in that session. The password is chosen from the user name.
    HttpURLConnection c = (HttpURLConnection) new URL(server.getURI() + "/faces/Pages/UserPrefs.jspx?" + query).openConnection();
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + (user.equals("weblogic") ? "welcome1" : "pw1")).getBytes()));
    if (cookie[0] != null)
    {
      c.setRequestProperty("Cookie", cookie[0]);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    c.getInputStream().transferTo(out);
    if (c.getHeaderField("Set-Cookie") != null)
    {
      cookie[0] = c.getHeaderField("Set-Cookie").split(";")[0];
    }
    return out.toString("UTF-8");
  }

  @Test
  void preferencesAreSavedForTheUserOrDropped() throws Exception
  {
    // The save and the revert share this array, so the revert acts in the same session as the
    // save.
    String[] session = new String[1];
    String saved = page("jdoe", session, "email=jdoe@example.com&command=save");
    assertTrue(saved.contains("user: jdoe") && saved.contains("email: jdoe@example.com"), saved);
    String dropped = page("jdoe", session, "email=other@example.com&command=revert");
    assertTrue(dropped.contains("email: jdoe@example.com"), dropped);
    // A fresh array means a new session, so the value seen here must have been kept for the user
    // and not just in the session.
    String again = page("jdoe", new String[1], "");
    assertTrue(again.contains("email: jdoe@example.com"), again);
    String other = page("weblogic", new String[1], "");
    assertTrue(other.contains("user: weblogic") && !other.contains("jdoe@example.com"), other);
  }

  @Test
  void aUserTheImagingServicesDoNotKnowGetsNoPage() throws Exception
  {
    assertTrue(page("guest", new String[1], "").isEmpty());
  }
}

/*
 * Starts the web services once, on a free port, with separate in-memory H2 databases and a single
 * server user. It then drives the login page with a login command in the query. A correct password
 * answers with a redirect to the application root, and a wrong one answers with a page that flags
 * the error.
 */
package oracle.imaging.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The login page's bean, as the page declares it, on the server's users. */
class LoginBeanTest
{
  private static org.eclipse.jetty.server.Server server;

  @BeforeAll
  static void start() throws Exception
  {
    System.setProperty("axf.database", "jdbc:h2:mem:loginbean;DB_CLOSE_DELAY=-1");
    System.setProperty("ebs.database", "jdbc:h2:mem:loginbeanebs;DB_CLOSE_DELAY=-1");
    System.setProperty("weblogic.users", "jdoe/pw1");
    // Port 0 lets the server pick a free port, and getURI() then carries the real one for the
    // requests below.
    server = weblogic.Server.startWebServices(0);
  }

  @AfterAll
  static void stop() throws Exception
  {
    server.stop();
  }

  private static HttpURLConnection login(String user, String password) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL(server.getURI()
      + "/faces/Authentication/Login.jspx?command=login&username=" + user + "&password=" + password).openConnection();
    // Redirects are not followed, so the 302 and its Location header stay visible to the
    // assertions.
    c.setInstanceFollowRedirects(false);
    return c;
  }

  @Test
  void loginGoesOnToTheApplicationOrShowsTheError() throws Exception
  {
    HttpURLConnection c = login("jdoe", "pw1");
    assertEquals(302, c.getResponseCode());
    assertTrue(c.getHeaderField("Location").endsWith("/imaging/"), c.getHeaderField("Location"));
    c = login("jdoe", "wrong");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    c.getInputStream().transferTo(out);
    assertTrue(out.toString("UTF-8").contains("showError: true"), out.toString("UTF-8"));
  }
}

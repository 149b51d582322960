/*
 * Starts the web services with a default cookie manager, so every page call in the test runs in
 * one session, and then calls the viewer layout page with flags. The first call only records show
 * flags as pending. The second call's properties command refreshes the panels, which opens both of
 * them and empties the pending list. The third call sets hide flags that the history refresh
 * applies, collapsing both panels, with the bottom one collapsed from the end.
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

/** The viewer's layout page (ViewerAdf): the page flow's show and hide flags, kept in the session, act on a panel's refresh. */
class ViewerAdfPageTest
{
  private static org.eclipse.jetty.server.Server server;

  @BeforeAll
  static void start() throws Exception
  {
    System.setProperty("axf.database", "jdbc:h2:mem:viewer;DB_CLOSE_DELAY=-1");
    System.setProperty("ebs.database", "jdbc:h2:mem:viewerebs;DB_CLOSE_DELAY=-1");
    System.setProperty("jps.users", "weblogic:Administrators;jdoe:users");
    System.setProperty("weblogic.users", "weblogic/welcome1,jdoe/pw1");
    // The cookie manager is installed before the server starts, and the pending flags depend on
    // every call reaching the same session.
    java.net.CookieHandler.setDefault(new java.net.CookieManager());
    server = weblogic.Server.startWebServices(0);
  }

  @AfterAll
  static void stop() throws Exception
  {
    server.stop();
  }

  private static String page(String query) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL(server.getURI() + "/faces/Pages/ViewerAdf.jspx?" + query).openConnection();
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("jdoe:pw1".getBytes()));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    c.getInputStream().transferTo(out);
    return out.toString("UTF-8");
  }

  @Test
  void aPanelsRefreshShowsOrHidesItAsThePageFlowAsked() throws Exception
  {
    String asked = page("horizontalSplitterCollapsed=true&showTab=true&showAccordionPanel=true");
    assertTrue(asked.contains("bottom: collapsed true") && asked.contains("pending: [showAccordionPanel, showTab]"), asked);
    String shown = page("horizontalSplitterCollapsed=true&command=properties");
    // Both panels come out open even though this request again asks for the horizontal splitter to
    // be collapsed, because the show flags pending from the first call take effect on the refresh.
    assertTrue(shown.contains("left: collapsed false") && shown.contains("bottom: collapsed false, from end false")
      && shown.contains("properties: left true, bottom true") && shown.contains("history: left false, bottom false")
      && shown.contains("pending: []"), shown);
    String hidden = page("hideTab=true&hideAccordionPanel=true&command=history");
    assertTrue(hidden.contains("left: collapsed true") && hidden.contains("bottom: collapsed true, from end true") && hidden.contains("pending: []"), hidden);
  }
}

package oracle.imaging.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The help request filter, as the server deploys it from the web application's descriptor on its pages. */
class HelpRequestFilterTest
{
  private static org.eclipse.jetty.server.Server server;

  @BeforeAll
  static void start() throws Exception
  {
    System.setProperty("axf.database", "jdbc:h2:mem:helpfilter;DB_CLOSE_DELAY=-1");
    System.setProperty("ebs.database", "jdbc:h2:mem:helpfilterebs;DB_CLOSE_DELAY=-1");
    System.setProperty("weblogic.users", "jdoe/pw1");
    server = weblogic.Server.startWebServices(0);
  }

  @AfterAll
  static void stop() throws Exception
  {
    server.stop();
  }

  /** The driver page echoes the request it composed from the page's parameters, as the filter handed them on. */
  private static String driver(String key, String value) throws Exception
  {
    return driver(key, value, "");
  }

  private static String driver(String key, String value, String more) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL(server.getURI() + "/faces/AxfDriver.jspx?key1="
      + URLEncoder.encode(key, "UTF-8") + "&value1=" + URLEncoder.encode(value, "UTF-8") + more).openConnection();
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("jdoe:pw1".getBytes()));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    c.getInputStream().transferTo(out);
    return out.toString("UTF-8");
  }

  @Test
  void pageParametersLoseScript() throws Exception
  {
    String page = driver("note", "a eval(x) b (y) c");
    assertTrue(page.contains("{note=a  c}"), page);
    page = driver("<script>x", "'javascript:go()' JavaScript");
    assertTrue(page.contains("{<>x=\"\" Java}"), page);
    // a parameter whose name holds the word ("description") is handed on with its value
    page = driver("note", "x", "&description=y");
    assertTrue(page.contains("{note=x}"), page);
    // words that only hold the letters keep them
    page = driver("description", "a subscription transcript");
    assertTrue(page.contains("{description=a subscription transcript}"), page);
  }
}

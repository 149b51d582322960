/*
 * Calls the AXF solution mediator's SOAP execute operation over HTTP against a freshly started
 * server with its own in-memory configuration database. The static helpers execute and value are
 * also used by AxfPagesTest: execute posts a SOAP envelope around a request fragment and returns
 * the response body, and value pulls one element's text from it. The tests check that a command
 * opens its task flow in a new conversation owned by the caller. They also check the error codes
 * for another caller, an unknown command, an unknown solution and a missing username.
 */
package oracle.imaging.axf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.imaging.axf.data.version2.ParameterSet;
import oracle.imaging.axf.service.AxfConfigurationServiceBean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AxfSolutionMediatorTest
{
  private static org.eclipse.jetty.server.Server server;

  @BeforeAll
  static void start() throws Exception
  {
    // Its own in-memory database name keeps this class's rows apart from the other test classes'
    // databases.
    System.setProperty("axf.database", "jdbc:h2:mem:axfmediator;DB_CLOSE_DELAY=-1");
    System.setProperty("weblogic.users", "weblogic/welcome1,jdoe/pw1");
    server = weblogic.Server.startWebServices(0);
    try (Connection c = AxfConfigurationServiceBean.getConnection(); Statement s = c.createStatement())
    {
      // Only the StartInvoiceProcessing command is configured, so any other command of AP_INVOICES
      // is unknown.
      s.execute("INSERT INTO AXF_SOLUTIONS VALUES ('AP_INVOICES', 'ejb/AxfCommandSolution')");
      s.execute("INSERT INTO AXF_SOLUTION_PARAMETERS VALUES ('AP_INVOICES', 'StartInvoiceProcessing', 'TaskList', 'TASK_FLOW_ID', '/WEB-INF/taskflows/axf-tasklist-tfd.xml#axf-tasklist-tfd')");
    }
    AxfServiceLocator.getConfigurationService().clearDbCache();
  }

  @AfterAll
  static void stop() throws Exception
  {
    server.stop();
  }

  /**
   * Posts the request fragment inside a SOAP execute envelope with basic credentials. The service
   * URL is built from the weblogic.webRoot system property.
   */
  static String execute(String user, String password, String request) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("weblogic.webRoot") + "/imaging/AxfSolutionMediatorService").openConnection();
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "text/xml");
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes()));
    c.getOutputStream().write(("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns:execute"
      + " xmlns:ns=\"http://service.axf.imaging.oracle/\"><request>" + request + "</request></ns:execute></S:Body></S:Envelope>")
      .getBytes(StandardCharsets.UTF_8));
    // For status 400 and above the body is read from the error stream, so fault responses come
    // back as text whose errorCode can be checked instead of raising an IOException.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    (c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).transferTo(out);
    return out.toString("UTF-8");
  }

  /**
   * Returns the text of the first <element>…</element> pair, or null when there is none. The
   * pattern takes only text without '<', so an element with attributes or child elements is not
   * matched. For example, value("<a><pid>p1</pid></a>", "pid") gives p1.
   */
  static String value(String xml, String element)
  {
    Matcher m = Pattern.compile("<" + element + ">([^<]*)</" + element + ">").matcher(xml);
    return m.find() ? m.group(1) : null;
  }

  @Test
  void commandOpensItsTaskFlowInTheCallersConversation() throws Exception
  {
    String response = execute("jdoe", "pw1", "<solutionNamespace>AP_INVOICES</solutionNamespace>"
      + "<commandNamespace>StartInvoiceProcessing</commandNamespace><username>jdoe</username>"
      + "<requestParameters><entry><key>InvoiceId</key><value>42</value></entry></requestParameters>");
    String cid = value(response, "conversationId");
    String pid = value(response, "pid");
    // OPEN_BROWSER tells the caller to open the page whose URL comes back in value.
    assertEquals("OPEN_BROWSER", value(response, "command"), response);
    // The URL names the conversation and parameter set, with & escaped as &amp; in the XML.
    assertTrue(value(response, "value").endsWith("/imaging/faces/AxfSession.jspx?cid=" + cid + "&amp;pid=" + pid), response);
    // The parameter set under pid holds the configured TASK_FLOW_ID together with the request's
    // InvoiceId.
    ParameterSet ps = AxfServiceLocator.getAxfSessionManager().getConversation(cid).getParameterSet(pid);
    assertEquals("/WEB-INF/taskflows/axf-tasklist-tfd.xml#axf-tasklist-tfd", ps.getParameters().get("TASK_FLOW_ID"));
    assertEquals("42", ps.getParameters().get("InvoiceId"));
    assertEquals("jdoe", AxfServiceLocator.getAxfSessionManager().getConversation(cid).getUsername());

    // another authenticated caller may not continue the conversation, nor may an unknown command run
    String other = execute("weblogic", "welcome1", "<solutionNamespace>AP_INVOICES</solutionNamespace>"
      + "<commandNamespace>StartInvoiceProcessing</commandNamespace><conversationId>" + cid + "</conversationId><username>jdoe</username>");
    // weblogic is authenticated but is not the conversation's user jdoe.
    assertEquals("TCM-90010", value(other, "errorCode"), other);
    String unknown = execute("jdoe", "pw1", "<solutionNamespace>AP_INVOICES</solutionNamespace>"
      + "<commandNamespace>Nothing</commandNamespace><conversationId>" + cid + "</conversationId><username>jdoe</username>");
    // Nothing is not a command configured for AP_INVOICES.
    assertEquals("TCM-91008", value(unknown, "errorCode"), unknown);
  }

  @Test
  void unconfiguredSolutionAndMissingUserAreRefused() throws Exception
  {
    String unknown = execute("jdoe", "pw1", "<solutionNamespace>NONE</solutionNamespace><username>jdoe</username>");
    // NONE has no row in AXF_SOLUTIONS.
    assertEquals("TCM-91005", value(unknown, "errorCode"), unknown);
    // the browser is sent to the message page, which names the error
    HttpURLConnection page = (HttpURLConnection) new URL(value(unknown, "value")).openConnection();
    page.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("jdoe:pw1".getBytes()));
    assertEquals(200, page.getResponseCode());
    // The error id is the part of the returned URL after errorId=, and the message page must show
    // it.
    assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
      .contains("errorId: " + value(unknown, "value").replaceAll(".*errorId=", "")));
    // A request without username is refused with its own code.
    String noUser = execute("jdoe", "pw1", "<solutionNamespace>AP_INVOICES</solutionNamespace>");
    assertEquals("TCM-90006", value(noUser, "errorCode"), noUser);
  }
}

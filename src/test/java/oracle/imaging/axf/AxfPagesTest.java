/*
 * Starts a web server with in-memory configuration and EBS databases, seeds both, and drives the
 * AXF pages over HTTP as the logged-in user jdoe. Each test first opens a command through the
 * solution mediator's SOAP call, which returns a page URL in a new conversation; loading that URL
 * through get binds the conversation to the session cookie that get keeps in the shared static
 * session field. Later page requests in the same test send that cookie, so the pages act on that
 * conversation. The logout test clears the cookie afterwards so other tests start a new session.
 */
package oracle.imaging.axf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;

import oracle.imaging.axf.service.AxfConfigurationServiceBean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AxfPagesTest
{
  /**
   * Shared by every test of the class; started once in start and stopped in stop.
   */
  private static org.eclipse.jetty.server.Server server;

  @BeforeAll
  static void start() throws Exception
  {
    // The H2 in-memory URLs use DB_CLOSE_DELAY=-1 so each database outlives the connections closed
    // below. The users are comma-separated user/password pairs, and jdoe/pw1 is what get and open
    // log in with.
    System.setProperty("axf.database", "jdbc:h2:mem:axfpages;DB_CLOSE_DELAY=-1");
    System.setProperty("weblogic.users", "weblogic/welcome1,jdoe/pw1");
    System.setProperty("ebs.database", "jdbc:h2:mem:axfebs;DB_CLOSE_DELAY=-1");
    // Port 0 is passed here, and the tests build page URLs from server.getURI() instead of a fixed
    // port.
    server = weblogic.Server.startWebServices(0);
    // EBS data for the coding page: a Company segment on value set 100 and an Account segment on
    // value set 101, three Account values, one account aliased SUPPLIES with code 01.7530, and
    // project 5 named P-100.
    try (Connection c = weblogic.EbsServices.getConnection(); Statement s = c.createStatement())
    {
      s.execute("INSERT INTO EBS_ACCOUNT_SEGMENTS VALUES (1, 'Company', 'SEGMENT1', 100, 'I'), (2, 'Account', 'SEGMENT2', 101, 'D')");
      s.execute("INSERT INTO EBS_SEGMENT_VALUES VALUES (100, '01', 'Operations'), (101, '7530', 'Office supplies'), (101, '7540', 'Postage'), (101, '8010', 'Travel')");
      s.execute("INSERT INTO EBS_ACCOUNTS VALUES (1001, '01.7530', 'SUPPLIES', 'Office supplies')");
      s.execute("INSERT INTO EBS_PROJECTS VALUES (5, 'P-100', 'Roll-out')");
    }
    // Configuration of the AP_INVOICES solution: the commands, task flows, the workflow provider,
    // one sidebar menu and metadata block, two pickers and the PRIORITIES enumeration.
    try (Connection c = AxfConfigurationServiceBean.getConnection(); Statement s = c.createStatement())
    {
      s.execute("INSERT INTO AXF_SOLUTIONS VALUES ('AP_INVOICES', 'ejb/AxfCommandSolution')");
      s.execute("INSERT INTO AXF_SOLUTION_PARAMETERS VALUES ('AP_INVOICES', 'StartInvoiceProcessing', 'TaskList', 'TASK_FLOW_ID', '/WEB-INF/taskflows/axf-tasklist-tfd.xml#axf-tasklist-tfd')");
      s.execute("INSERT INTO AXF_SOLUTION_ATTRIBUTES VALUES ('AP_INVOICES', 'CONNECTION_PROVIDER', 'oracle.imaging.axf.servicemodules.bpel.sim.BpelWorkflowSimulator')");
      s.execute("INSERT INTO AXF_SOLUTION_PARAMETERS VALUES ('AP_INVOICES', 'OpenTask', 'TaskViewer', 'TASK_FLOW_ID', '/WEB-INF/taskflows/axf-taskviewer-tfd.xml#axf-taskviewer-tfd')");
      s.execute("INSERT INTO AXF_ACTION_MENU VALUES (1, 'AP_INVOICES', 'axf-tasklist-tfd', 'LEFT_SIDEBAR', 'Tasks', 1)");
      s.execute("INSERT INTO AXF_ACTIONS VALUES (10, 1, 'Open task', 'OpenTask', 'false', 1)");
      s.execute("INSERT INTO AXF_METADATA_BLOCKS VALUES (5, 'AP_INVOICES', 'axf-tasklist-tfd', 'LEFT_SIDEBAR', 'Summary', 'FIELDS', 1)");
      // Shared prefix of the picker rows; each row adds the command, its page class, then one
      // parameter name and value.
      String picker = "INSERT INTO AXF_SOLUTION_PARAMETERS VALUES ('AP_INVOICES', ";
      s.execute(picker + "'PickUser', 'oracle.imaging.axf.web.IdentityPicker', 'IDENTITY_ATTRIBUTE', 'ASSIGNEDUSER')");
      s.execute(picker + "'PickUser', 'oracle.imaging.axf.web.IdentityPicker', 'CMD_ON_OK', 'OpenTask')");
      s.execute(picker + "'SetPriority', 'oracle.imaging.axf.web.EnumerationPicker', 'ATTRIBUTE_NAME', 'PRIORITY')");
      s.execute(picker + "'SetPriority', 'oracle.imaging.axf.web.EnumerationPicker', 'LOV_REFERENCE', 'PRIORITIES')");
      s.execute(picker + "'SetPriority', 'oracle.imaging.axf.web.EnumerationPicker', 'CMD_ON_OK', 'OpenTask')");
      s.execute(picker + "'CodeInvoice', 'TaskFlow', 'TASK_FLOW_ID', '/WEB-INF/taskflows/axf-coding-tfd.xml#axf-coding-tfd')");
      s.execute("INSERT INTO AXF_ENUM_TYPES VALUES ('PRIORITIES')");
      s.execute("INSERT INTO AXF_ENUM_ITEMS VALUES ('PRIORITIES', '1', 'High', 1)");
      s.execute("INSERT INTO AXF_ENUM_ITEMS VALUES ('PRIORITIES', '3', 'Normal', 2)");
    }
    // Clears the configuration cache so the rows inserted above are read, not values cached before
    // them.
    AxfServiceLocator.getConfigurationService().clearDbCache();
  }

  @AfterAll
  static void stop() throws Exception
  {
    server.stop();
  }

  private static String session;

  /**
   * Sends a GET with jdoe's basic credentials and the session cookie, if one is kept, and returns
   * the body as UTF-8 text. Reading the Set-Cookie header sends the request, and only the first
   * name=value pair is kept, dropping attributes such as Path. A response without Set-Cookie
   * leaves the kept session unchanged.
   */
  static String get(String url) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("jdoe:pw1".getBytes()));
    if (session != null)
    {
      c.setRequestProperty("Cookie", session);
    }
    if (c.getHeaderField("Set-Cookie") != null)
    {
      session = c.getHeaderField("Set-Cookie").split(";")[0];
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    c.getInputStream().transferTo(out);
    return out.toString("UTF-8");
  }

  /** Opens the command's page for task T1 in a conversation of its own, as the calling application would. */
  static String open(String command) throws Exception
  {
    // The mediator answers with an XML-escaped page URL, so &amp; is turned back into & before
    // loading it. Loading it through get ties the new conversation to the kept session cookie.
    String response = AxfSolutionMediatorTest.execute("jdoe", "pw1", "<solutionNamespace>AP_INVOICES</solutionNamespace><commandNamespace>"
      + command + "</commandNamespace><username>jdoe</username><requestParameters><entry><key>TASK_ID</key><value>T1</value></entry></requestParameters>");
    get(AxfSolutionMediatorTest.value(response, "value").replace("&amp;", "&"));
    return AxfSolutionMediatorTest.value(response, "conversationId");
  }

  @Test
  void logoutEndsTheUsersConversationsAndSession() throws Exception
  {
    String cid = open("StartInvoiceProcessing");
    // Redirects are not followed so the 302 and its Location header can be checked. The session
    // cookie from open is sent so the logout ends that session's conversation.
    HttpURLConnection c = (HttpURLConnection) new URL(server.getURI() + "/faces/AxfLogout.jspx?command=logout").openConnection();
    c.setInstanceFollowRedirects(false);
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("jdoe:pw1".getBytes()));
    c.setRequestProperty("Cookie", session);
    assertEquals(302, c.getResponseCode());
    assertTrue(c.getHeaderField("Location").endsWith("/imaging/adfAuthentication?logout=true&end_url=/imaging"));
    assertNull(AxfServiceLocator.getAxfSessionManager().getConversation(cid));
    // The ended session's cookie is dropped so later requests in this class start a fresh session.
    session = null;
  }

  @Test
  void pickersShowTheTasksChoicesAndRunTheirCommandOnOk() throws Exception
  {
    open("PickUser");
    // The identity picker lists each match of the search text as id=display name; coop matches
    // jcooper.
    String page = get(server.getURI() + "/faces/AxfIdentityPicker.jspx?command=search&search=coop");
    assertTrue(page.contains("jcooper=James Cooper (jcooper)"), page);
    get(server.getURI() + "/faces/AxfIdentityPicker.jspx?command=ok&selection=jcooper");
    // Choosing a user runs the picker's CMD_ON_OK command, OpenTask, which the session page then
    // shows as the conversation's command.
    assertTrue(get(server.getURI() + "/faces/AxfSession.jspx").contains("COMMAND_NAMESPACE=OpenTask"));

    open("SetPriority");
    page = get(server.getURI() + "/faces/AxfEnumerationPicker.jspx");
    // The enumeration picker shows the PRIORITIES items in their sequence order, 1=High then
    // 3=Normal, and the current value 3.
    assertTrue(page.contains("values: [1=High, 3=Normal]\nvalue: 3\n"), page);
    get(server.getURI() + "/faces/AxfEnumerationPicker.jspx?command=ok&value=1");
    assertTrue(get(server.getURI() + "/faces/AxfSession.jspx").contains("COMMAND_NAMESPACE=OpenTask"));
  }

  @Test
  void codingPageFillsTheAccountFromItsAliasAndAddsValidatedLines() throws Exception
  {
    open("CodeInvoice");
    // The alias SUPP matches SUPPLIES, whose code 01.7530 fills the Company and Account segments
    // as [01, 7530]. The add command without an amount adds no line and reports the amount as
    // required.
    String page = get(server.getURI() + "/faces/AxfCoding.jspx?alias=SUPP&command=add");
    assertTrue(page.contains("segments: [Company, Account]\naccount: [01, 7530]\nprojects: [P-100 Roll-out]\n"), page);
    assertTrue(page.contains("lines: []\n") && page.contains("Amount is required for line item"), page);
    page = get(server.getURI() + "/faces/AxfCoding.jspx?command=add&amount=250");
    assertTrue(page.contains("lines: [01.7530 250.0]\ntotal: 250.0"), page);
    // the dependent Account segment's search keeps its matches when its table counts them
    page = get(server.getURI() + "/faces/AxfCoding.jspx?segment=1&search=75");
    // Segment 1 is Account, and 75 matches its values 7530 and 7540, so two are found.
    assertTrue(page.contains("found: 2\n"), page);
  }

  @Test
  void taskListShowsTheViewsTasksInTheSortedOrder() throws Exception
  {
    open("StartInvoiceProcessing");
    String page = get(server.getURI() + "/faces/AxfTaskList.jspx?view=inbox");
    // The inbox view lists five tasks unsorted, starting with task number 0.
    assertTrue(page.contains("rows: 5\nsort: null\n") && page.contains("number=\"0\"), TaskInfo"), page);
    page = get(server.getURI() + "/faces/AxfTaskList.jspx?sort=TASKNUMBER&ascending=false");
    // The view chosen by the previous request is kept, so sorting TASKNUMBER descending puts
    // number 4 before number 0.
    assertTrue(page.contains("sort: TASKNUMBER\ntasks: [TaskInfo(id=") && page.indexOf("number=\"4\"") < page.indexOf("number=\"0\""), page);
  }

  @Test
  void driverComposesARequestAndClearsTheConfigurationCache() throws Exception
  {
    // SIZES does not exist yet.
    assertNull(AxfServiceLocator.getConfigurationService().getEnumeratedListOfValues("SIZES"));
    try (Connection c = AxfConfigurationServiceBean.getConnection(); Statement s = c.createStatement())
    {
      s.execute("INSERT INTO AXF_ENUM_TYPES VALUES ('SIZES')");
    }
    // The new SIZES row stays unseen while the configuration service answers from its cache.
    assertNull(AxfServiceLocator.getConfigurationService().getEnumeratedListOfValues("SIZES"));
    // The driver builds a request from the key1/value1 pair, with no solution, command or
    // conversation given, and its resetDbCache command clears the cache.
    assertTrue(get(server.getURI() + "/faces/AxfDriver.jspx?key1=InvoiceId&value1=42&command=resetDbCache")
      .contains("request: null/null cid=null {InvoiceId=42}"));
    // After the reset the SIZES row is read from the database.
    assertNotNull(AxfServiceLocator.getConfigurationService().getEnumeratedListOfValues("SIZES"));
  }

  @Test
  void conversationPageOpensTheCommandsTaskFlowAndListsTheInbox() throws Exception
  {
    String response = AxfSolutionMediatorTest.execute("jdoe", "pw1", "<solutionNamespace>AP_INVOICES</solutionNamespace>"
      + "<commandNamespace>StartInvoiceProcessing</commandNamespace><username>jdoe</username>");
    // The mediator's URL is unescaped and the inbox view added, so one page shows the task flow,
    // user, views, tasks, menu and metadata block.
    String page = get(AxfSolutionMediatorTest.value(response, "value").replace("&amp;", "&") + "&view=inbox");
    assertTrue(page.contains("taskFlow: /WEB-INF/taskflows/axf-tasklist-tfd.xml#axf-tasklist-tfd\n"), page);
    assertTrue(page.contains("user: jdoe\n"), page);
    assertTrue(page.contains("views: [test_view_id=Test View]\n"), page);
    assertTrue(page.contains("number=\"4\")]"), page);
    assertTrue(page.contains("menus: [Tasks [10:Open task=OpenTask]]\n"), page);
    assertTrue(page.contains("metadata: [Summary]\n"), page);

    // the menu's action sends its command in the conversation, whose tab then shows the task flow it opened
    page = get(server.getURI() + "/faces/AxfSession.jspx?command=action&actionId=10");
    // Action 10 is the menu's Open task entry, whose OpenTask command opens the task viewer flow
    // configured for it.
    assertTrue(page.contains("activeTaskFlow: /WEB-INF/taskflows/axf-taskviewer-tfd.xml#axf-taskviewer-tfd\n"), page);
    assertTrue(page.contains("COMMAND_NAMESPACE=OpenTask"), page);

    // a conversation the server does not know opens the empty task flow
    assertTrue(get(server.getURI() + "/faces/AxfSession.jspx?cid=unknown-cid&pid=p").contains("taskFlow: /WEB-INF/taskflows/empty-tfd.xml#empty-tfd"));
  }
}

/*
 * Writes a WSDL and an inspection document into a temp folder and registers a workflow connection
 * whose front address is that folder. It then starts the web services once for three tests. One
 * test walks the workflow settings page from composite through component and payload to a field
 * mapping. Another walks the new-application editor's steps to its summary. The third tests a
 * connection against the folder and against an unreachable address. All three share the server and
 * a default cookie manager, so session state carries between requests unless the cookies are
 * cleared.
 */
package oracle.imaging.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import oracle.imaging.Connection;
import oracle.imaging.ContentServerRepository;
import oracle.imaging.Definition;
import oracle.imaging.connection.ConnectionServiceImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The application editor (ApplicationState, FieldDefItem), its workflow settings (BpelConfigState) and the workflow connection's test (ConnectionStateBPEL) over a workflow server's inspection document and WSDL. */
class WorkflowSettingsPageTest
{
  /**
   * The folder is static so that the BeforeAll method can write into it and all tests can read the
   * same files.
   */
  @TempDir
  static File dir;
  private static File soa;
  private static ContentServerRepository repository;
  private static org.eclipse.jetty.server.Server server;

  private static String page(String page, String query) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL(server.getURI() + "/faces/Pages/" + page + "?" + query).openConnection();
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("weblogic:welcome1".getBytes()));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    (c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).transferTo(out);
    return c.getResponseCode() + "\n" + out.toString("UTF-8");
  }

  @BeforeAll
  static void start() throws Exception
  {
    soa = new File(dir, "soa");
    // The path holds the partition, the composite name and its revision, split by "!". The page
    // shows it as "default/InvoiceApproval (1.0)", and the component command sends it back in the
    // same form.
    File wsdl = new File(soa, "services/default/InvoiceApproval!1.0/ApproveService.wsdl");
    wsdl.getParentFile().mkdirs();
    // The schema gives Invoice a Vendor and an optional Amount, and these become the three payload
    // paths checked in the first test.
    Files.writeString(wsdl.toPath(), "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:tns='urn:inv'>"
      + "<types><xsd:schema targetNamespace='urn:inv'><xsd:element name='Invoice'><xsd:complexType><xsd:sequence>"
      + "<xsd:element name='Vendor' type='xsd:string'/><xsd:element name='Amount' type='xsd:decimal' minOccurs='0'/>"
      + "</xsd:sequence></xsd:complexType></xsd:element></xsd:schema></types>"
      + "<message name='ApproveRequest'><part name='payload' element='tns:Invoice'/></message>"
      + "<portType name='Approve'><operation name='approve'><input message='tns:ApproveRequest'/></operation></portType></definitions>");
    // The inspection entry names ApproveService and points its description at the WSDL file path.
    // Its abstracts carry the application and the partition.
    Files.writeString(new File(soa, "inspection.wsil").toPath(), "<inspection xmlns='http://schemas.xmlsoap.org/ws/2001/10/inspection/'>"
      + "<service><abstract>Application: soa-infra</abstract><abstract>Partition: default</abstract><name>ApproveService</name>"
      + "<description referencedNamespace='http://schemas.xmlsoap.org/wsdl/' location='" + wsdl.getPath() + "'/></service></inspection>");

    repository = new ContentServerRepository(new File(dir, "host"), "system.appId", "xIpmAppId");
    Connection workflow = new Connection("Approvals");
    workflow.setProperties(new Connection.Properties(Connection.ConnectionType.WORKFLOW));
    workflow.getDetails().put("bpel.front.address", soa.getPath() + "/");
    workflow.getDetails().put("bpel.provider", "t3://localhost:8001");
    workflow.getSecurity().add(new Definition.Security(repository.admin.getUser(), true));
    new ConnectionServiceImpl(repository.admin).createConnection(workflow);
    // The server user gets the admin role with privilege 15 in the security table.
    zendatra.host.Host.getWorkspace().executeSQL("INSERT INTO UserSecurityAttributes VALUES ('weblogic', 'admin', 'role', 15)");

    System.setProperty("axf.database", "jdbc:h2:mem:workflowsettings;DB_CLOSE_DELAY=-1");
    System.setProperty("ebs.database", "jdbc:h2:mem:workflowsettingsebs;DB_CLOSE_DELAY=-1");
    System.setProperty("jps.users", "weblogic:Administrators");
    System.setProperty("weblogic.users", "weblogic/welcome1");
    ((oracle.security.jps.service.idstore.IdentityStoreService) oracle.security.jps.JpsContextFactory.getContextFactory()
      .getContext().getServiceInstance(oracle.security.jps.service.idstore.IdentityStoreService.class)).refresh();
    java.net.CookieHandler.setDefault(new java.net.CookieManager());
    server = weblogic.Server.startWebServices(0);
  }

  @AfterAll
  static void stop() throws Exception
  {
    // The server is null if setup failed before it was assigned, and the repository is stopped in
    // any case.
    if (server != null)
    {
      server.stop();
    }
    repository.stop();
  }

  @Test
  void aCompositesOperationPayloadIsMappedToAnApplicationField() throws Exception
  {
    // With an empty query the page starts at its bpelJndi step and lists the composites found
    // through the connection.
    String start = page("WorkflowSettings.jspx", "");
    assertTrue(start.contains("connection: Approvals") && start.contains("composites: [default/InvoiceApproval (1.0)]") && start.contains("stop: bpelJndi"), start);
    String component = page("WorkflowSettings.jspx", "command=component&composite=default/InvoiceApproval!1.0");
    assertTrue(component.contains("stop: bpelComponent") && component.contains("service: ApproveService") && component.contains("operation: approve"), component);
    String payload = page("WorkflowSettings.jspx", "command=payload");
    assertTrue(payload.contains("stop: bpelPayload") && payload.contains("payload: [/Invoice, /Invoice/Vendor, /Invoice/Amount]"), payload);
    String mapped = page("WorkflowSettings.jspx", "command=map&element=/Invoice/Vendor&field=Vendor");
    assertTrue(mapped.contains("mapping: [/Invoice/Vendor=DocumentFieldValue:Vendor]"), mapped);
  }

  @Test
  void aNewApplicationIsDefinedThroughTheEditorsTrainAndSummarized() throws Exception
  {
    // a session of its own: the summary leaves the new application selected in the session
    java.net.CookieStore cookies = ((java.net.CookieManager) java.net.CookieHandler.getDefault()).getCookieStore();
    // Clearing the shared cookie store starts a new session for this test. It is cleared again at
    // the end so the application left selected does not reach the other tests.
    cookies.removeAll();
    String start = page("AppNew.jspx", "name=Receipts");
    assertTrue(start.contains("stop: general") && start.contains("repository: Content"), start);
    page("AppNew.jspx", "command=next");
    // The first next moves from general to fieldDefs. This second one, with no field defined yet,
    // stays there with an error.
    String noField = page("AppNew.jspx", "command=next");
    assertTrue(noField.contains("stop: fieldDefs") && noField.contains("message: ERROR"), noField);
    page("AppNew.jspx", "command=field&field=Amount&required=true");
    String stop = null;
    // After the field is added, each next moves one step forward. The last page is kept in stop so
    // its field list can be checked.
    for (String expected : new String[] {"applicationSecurity", "documentSecurity", "bpel", "summary"})
    {
      stop = page("AppNew.jspx", "command=next");
      assertTrue(stop.contains("stop: " + expected), stop);
    }
    assertTrue(stop.contains("fields: [Amount:TEXT required]"), stop);
    page("AppNew.jspx", "command=submit");
    String summary = page("AppSummary.jspx", "");
    assertTrue(summary.contains("Receipts") && summary.contains("editMode: false") && summary.contains("fields: [Amount:TEXT required]"), summary);
    cookies.removeAll();
  }

  @Test
  void theConnectionTestListsTheServersCompositesOrReportsTheFailure() throws Exception
  {
    // The address is the folder itself, which lists the composite. Port 1 on localhost gives an
    // empty list and an error message.
    String found = page("ConnectionBPEL.jspx", "command=test&alias=workflow&address=" + soa.getPath());
    assertTrue(found.startsWith("200") && found.contains("composites: [default/InvoiceApproval (1.0)]") && !found.contains("message:"), found);
    String failed = page("ConnectionBPEL.jspx", "command=test&alias=workflow&address=http://localhost:1/soa");
    assertTrue(failed.contains("composites: []") && failed.contains("message: ERROR"), failed);
  }
}

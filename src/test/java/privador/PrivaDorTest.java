/*
 * Runs the BPEL integration against one server whose deployments folder is a copy of test
 * resources and whose JMS messages go to an in-memory broker. Each test starts the host again over
 * the same folder. The first start creates the Soa1 connection; later starts find its saved file
 * and keep it, so configurations made by one test remain for the next. The helpers build request
 * binders from name-value pairs. The tests cover configuration, payload mapping, invocation by
 * folder, HTTP and JMS, fault repair, import and the connection rules.
 */
package privador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.host.Host;
import zendatra.server.DocProfileManager;

class PrivaDorTest
{
  /**
   * An in-VM ActiveMQ broker with no persistence and no JMX, so it lives only inside this JVM; the
   * server and the test's consumer both connect through this URL.
   */
  static final String BROKER = "vm://privador?broker.persistent=false&broker.useJmx=false";

  /** One server for the class: the component's manager keeps the first server's folder. */
  @TempDir
  static File dir;

  /**
   * The deployments folder copied from the resources; the tests read instance files here and write
   * endpoint files here.
   */
  File soa;

  /**
   * Puts the values as locals in name, value, name, value order; an odd count fails with an index
   * error on the missing last value.
   */
  DataBinder run(String service, String... values)
  {
    DataBinder b = new DataBinder();
    for (int i = 0; i < values.length; i += 2)
    {
      b.putLocal(values[i], values[i + 1]);
    }
    return Host.runService(service, b);
  }

  @BeforeEach
  void start() throws Exception
  {
    soa = new File(dir, "soa");
    // The resource is turned into a file path, so the resource folder must be a plain directory on
    // disk.
    Path from = Paths.get(getClass().getResource("/privador/soa").toURI());
    try (Stream<Path> files = Files.walk(from))
    {
      for (Path p : (Iterable<Path>) files::iterator)
      {
        // Relativizing and then resolving by string maps each resource path under soa while
        // keeping its subfolders.
        Path to = soa.toPath().resolve(from.relativize(p).toString());
        if (Files.isDirectory(p))
        {
          Files.createDirectories(to);
        }
        else if (!Files.exists(to))
        {
          Files.copy(p, to);
        }
      }
    }
    new File(dir, "config").mkdirs();
    // Rewritten on each start so the server's JMS provider URL points at the in-memory broker.
    Files.writeString(new File(dir, "config/config.cfg").toPath(), "BpelJmsProviderUrl=" + BROKER + "\n");
    Host.start(dir);
    // The connection file persists in the shared folder, so the connection is created only on the
    // first start.
    if (new File(dir, "data/orabpel/connection/soa1.hda").exists())
    {
      return;
    }
    // the connection to the deployments folder
    assertEquals(null, run("ORABPEL_CONFIGURATION_UPDATE", "obType", "connection", "isNewBpel", "1", "obConfigID", "Soa1",
      "obDomain", "default", "obInitialContextFactory", "weblogic.jndi.WLInitialContextFactory",
      "obProviderUrl", soa.toURI().toString(), "obSecurityPrincipal", "weblogic",
      "obSecurityCredentials", "secret1", "cobSecurityCredentials", "secret1").getLocal("StatusMessage"));
  }

  /**
   * Configures the process id on Soa1 for component default/Approval!1.0, service ApprovalService
   * and operation approve; the extra pairs are put after these, so a repeated name such as
   * componentId is set again with the later value.
   */
  DataBinder configureProcess(String id, String... extra)
  {
    List<String> values = new java.util.ArrayList<>(Arrays.asList("obType", "process", "isNewBpel", "1", "obConfigID", id,
      "obConnectionID", "Soa1", "componentId", "default/Approval!1.0", "obService", "ApprovalService", "obOperation", "approve"));
    values.addAll(Arrays.asList(extra));
    return run("ORABPEL_CONFIGURATION_UPDATE", values.toArray(new String[0]));
  }

  @Test
  void aProcessIsConfiguredMappedAndInvokedAndItsInstanceFollowed() throws Exception
  {
    DataBinder test = run("ORABPEL_CONNECTION_TEST", "obType", "connection", "obConfigID", "Soa1");
    assertEquals("wwOBConnectionValidationSucceded", test.getLocal("ValidationMessage"));
    // The first deployed row is the Approval component with its one operation; the second row
    // carries the revision tag Default.
    ResultSet processes = run("GET_DEPLOYED_PROCESSES", "obConnectionID", "Soa1", "isNewBpel", "1").getResultSet("PROCESSES");
    assertEquals("default/Approval!1.0", processes.getStringValueByName("componentId"));
    assertEquals("approve", processes.getStringValueByName("operations"));
    processes.next();
    assertEquals("Default", processes.getStringValueByName("revisionTag"));

    assertEquals(null, configureProcess("Approve1").getLocal("StatusMessage"));
    DataBinder payload = run("GET_PAYLOAD_DEFINITION", "obType", "process", "obConfigID", "Approve1");
    // The type's fields come back as rows in order: docName first, and the third row with
    // maxOccurs 3.
    ResultSet fields = payload.getResultSet("ComplexType_approvalRequest");
    assertEquals("docName", fields.getStringValueByName("name"));
    fields.next();
    fields.next();
    assertEquals("3", fields.getStringValueByName("maxOccurs"));
    // Each mapping is a numbered fN_field and fN_choice pair; the choice @literal takes its value
    // from fN_literal instead of a document field.
    assertEquals(null, run("ORABPEL_PAYLOAD_MAPPING_UPDATE", "obType", "process", "obConfigID", "Approve1",
      "f0_field", "approvalRequest.docName", "f0_choice", "dDocName", "f1_field", "approvalRequest.title",
      "f1_choice", "dDocTitle", "f2_field", "approvalRequest.reviewer", "f2_choice", "@literal",
      "f2_literal", "alice,bob").getLocal("StatusMessage"));

    DataBinder invoked = run("INVOKE_PROCESS", "obType", "process", "obConfigID", "Approve1", "dDocName", "DOC1",
      "dDocTitle", "Hello");
    String conversation = invoked.getLocal("conversationId");
    // The first invocation writes instance 1 into the soa folder; the payload is stored in
    // properties form, which escapes each colon as a backslash and colon.
    String instance = Files.readString(new File(soa, "instances/1.properties").toPath());
    // The literal "alice,bob" is split at the comma into two reviewer elements, within the field's
    // maxOccurs of 3.
    assertTrue(instance.contains("<ap\\:docName>DOC1</ap\\:docName><ap\\:title>Hello</ap\\:title>"
      + "<ap\\:reviewer>alice</ap\\:reviewer><ap\\:reviewer>bob</ap\\:reviewer>"), instance);

    DataBinder binder = new DataBinder();
    // The new instance is open and not closed, and the status call sets bpState and processId on
    // the binder passed in.
    assertEquals("1", String.valueOf(Host.evalScript("obIsInstanceOpen", List.of("Approve1", conversation), binder)));
    assertEquals("0", String.valueOf(Host.evalScript("obIsInstanceClosed", List.of("Approve1", conversation), binder)));
    Host.evalScript("obRetrieveStatus", List.of("Approve1", conversation), binder);
    assertEquals("open", binder.getLocal("bpState"));
    assertEquals("1", binder.getLocal("processId"));

    // a date field goes as UTC with dotted milliseconds, whatever the server's time zone
    run("ORABPEL_PAYLOAD_MAPPING_UPDATE", "obType", "process", "obConfigID", "Approve1",
      "f0_field", "approvalRequest.docName", "f0_choice", "dInDate");
    DataBinder dated = new DataBinder();
    dated.putLocal("obType", "process");
    dated.putLocal("obConfigID", "Approve1");
    // Date(0) is the epoch, which in GMT+02:00 reads 02:00 local time, so the expected
    // 00:00:00.000Z shows that the value is sent in UTC.
    dated.putLocalDate("dInDate", new java.util.Date(0));
    java.util.TimeZone zone = java.util.TimeZone.getDefault();
    // The default zone is changed only around the call and restored in finally, so later tests run
    // in the JVM's own zone even if the call throws.
    java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+02:00"));
    try
    {
      conversation = Host.runService("INVOKE_PROCESS", dated).getLocal("conversationId");
    }
    finally
    {
      java.util.TimeZone.setDefault(zone);
    }
    // The same binder is reused; this call sets instanceTrace for the second conversation.
    Host.evalScript("obRetrieveStatus", List.of("Approve1", conversation), binder);
    assertTrue(binder.getLocal("instanceTrace").contains(">1970-01-01T00:00:00.000Z<"), binder.getLocal("instanceTrace"));
  }

  @Test
  void aWebServiceProcessIsSentToItsEndpoint() throws Exception
  {
    byte[] wsdl = Files.readAllBytes(new File(soa, "default/Approval!1.0/ApprovalService.wsdl").toPath());
    // Filled on the server's handler thread and read on the test thread, so a thread-safe list is
    // used.
    List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();
    // Port 0 picks a free port on the loopback address; the chosen port is read back for the
    // endpoint file.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/soa/ApprovalService", exchange -> {
      // The request body is read for both methods before any response is sent.
      byte[] body = exchange.getRequestBody().readAllBytes();
      if ("GET".equals(exchange.getRequestMethod()))
      {
        // The ?WSDL fetch gets the copied service description.
        exchange.sendResponseHeaders(200, wsdl.length);
        exchange.getResponseBody().write(wsdl);
      }
      else
      {
        received.add(new String(body, StandardCharsets.UTF_8));
        // Any other request, such as the SOAP call, is recorded and answered 202 with length -1,
        // which sends no body.
        exchange.sendResponseHeaders(202, -1);
      }
      exchange.close();
    });
    server.start();
    try
    {
      File web = new File(soa, "default/WebApproval!1.0");
      web.mkdirs();
      // The .url file in the component folder holds that component's endpoint, which here points
      // at the local server.
      Files.writeString(new File(web, "ApprovalService.url").toPath(),
        "http://127.0.0.1:" + server.getAddress().getPort() + "/soa/ApprovalService?WSDL");
      // obIsWeb 1 marks the process as a web-service one for the WebApproval component.
      configureProcess("Web1", "componentId", "default/WebApproval!1.0", "obIsWeb", "1");
      run("ORABPEL_PAYLOAD_MAPPING_UPDATE", "obType", "process", "obConfigID", "Web1",
        "f0_field", "approvalRequest.docName", "f0_choice", "dDocName");
      DataBinder invoked = run("INVOKE_PROCESS", "obType", "process", "obConfigID", "Web1", "dDocName", "DOC9");
      assertEquals(null, invoked.getLocal("StatusMessage"));
      // Exactly one POST must arrive, and it must carry the approvalRequest element with the
      // mapped name DOC9.
      assertEquals(1, received.size());
      assertTrue(received.get(0).contains("approvalRequest") && received.get(0).contains(">DOC9<"), received.get(0));
    }
    finally
    {
      // Stopping with delay 0 ends the server at once, whether the test passes or fails.
      server.stop(0);
    }
  }

  @Test
  void aNewDocumentOfAnAutoInvokedProfileQueuesItsProcessAndFaultsAreRepaired() throws Exception
  {
    // Profiles are chosen by dDocType; the Invoice profile matches items whose type is Invoice.
    DocProfileManager.updateTrigger("dDocType");
    DataBinder profile = new DataBinder();
    profile.putLocal("dpName", "Invoice");
    profile.putLocal("dpDisplayLabel", "Invoice");
    profile.putLocal("dpTriggerValue", "Invoice");
    DocProfileManager.createOrUpdateProfile("Invoice", profile, true, Host.createContext(new DataBinder()));
    // With obProfileAutoInvoke 1, checking in an item of this profile is expected to send Auto1's
    // invocation to the queue.
    configureProcess("Auto1", "obProfileID", "Invoice", "obProfileAutoInvoke", "1");
    Connection connection = new ActiveMQConnectionFactory(BROKER).createConnection();
    try
    {
      connection.start();
      Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      // The consumer is opened before the check-in; each receive waits up to 10 seconds for a
      // message.
      MessageConsumer queue = session.createConsumer(session.createQueue(JMSPublisher.BPEL_INJECT_QUEUE));
      File file = new File(dir, "inv.txt");
      Files.writeString(file.toPath(), "invoice");
      // primaryFile:path gives the location of the uploaded file on disk.
      DataBinder checkin = run("CHECKIN_UNIVERSAL", "dDocName", "INV1", "dDocTitle", "T", "dDocType", "Invoice",
        "dSecurityGroup", "Public", "primaryFile", "inv.txt", "primaryFile:path", file.getPath());
      String sent = ((TextMessage) queue.receive(10000)).getText();
      // The message text carries the new item's dID and the process id as name=value pairs.
      assertTrue(sent.contains("dID=" + checkin.getLocal("dID")) && sent.contains("obConfigID=Auto1"), sent);

      // Two faults are logged for the Invoice profile: one for Auto1 on item 70 and one for
      // another process on item 8.
      run("LOG_FAULT", "dDocId", "70", "dProcessId", "Auto1", "dDocProfileId", "Invoice", "dFaultMessage", "timeout");
      run("LOG_FAULT", "dDocId", "8", "dProcessId", "Other", "dDocProfileId", "Invoice", "dFaultMessage", "timeout");
      assertEquals(2, ((zendatra.data.DataResultSet) run("LIST_FAULTS").getResultSet("FAULTS")).getNumRows());
      // Repairing Auto1 sends item 70 to the queue again and removes only that fault, leaving the
      // one for Other; clearing then removes the rest.
      run("REPAIR_FAULTS", "processId", "Auto1");
      sent = ((TextMessage) queue.receive(10000)).getText();
      assertTrue(sent.contains("dID=70") && sent.contains("obConfigID=Auto1"), sent);
      assertEquals(1, ((zendatra.data.DataResultSet) run("LIST_FAULTS").getResultSet("FAULTS")).getNumRows());
      run("CLEAR_FAULTS");
      assertEquals(0, ((zendatra.data.DataResultSet) run("LIST_FAULTS").getResultSet("FAULTS")).getNumRows());
    }
    finally
    {
      connection.close();
    }
  }

  @Test
  void configurationsAreImportedFromAnApplicationFileAndADefinitionFile() throws Exception
  {
    File xml = new File(getClass().getResource("/privador/application.xml").toURI());
    DataBinder b = new DataBinder();
    b.putLocal("appFile:path", xml.getPath());
    b.addTempFile(xml.getPath());
    Host.runService("IMPORT_PROCESS_CONFIGURATION_FROM_APPLICATION_XML", b);
    ResultSet configs = run("GET_CONFIGURATIONS", "obType", "process").getResultSet("CONFIGURATIONS");
    boolean imported = false;
    // The configuration IDs are generated, so the loop only checks that some ID begins with
    // bpelProcess and names the Approval process.
    for (boolean more = configs.first(); more; more = configs.next())
    {
      imported |= configs.getStringValueByName("obConfigID").startsWith("bpelProcess")
        && "Approval".equals(configs.getStringValueByName("obProcess"));
    }
    assertTrue(imported);
    // a malformed file fails the request
    File bad = new File(dir, "bad.xml");
    Files.writeString(bad.toPath(), "<applications><application>");
    DataBinder failed = new DataBinder();
    failed.addTempFile(bad.getPath());
    // A StatusCode of -1 marks the failed request.
    assertEquals("-1", Host.runService("IMPORT_PROCESS_CONFIGURATION_FROM_APPLICATION_XML", failed).getLocal("StatusCode"));

    File def = new File(dir, "def.hda");
    // The definition file uses the server's data format: local values between @Properties
    // LocalData and @end, then the obPayload table. In that table, 6 is the column count, followed
    // by the six column names and one row of six values, with mapping left empty.
    Files.writeString(def.toPath(), "@Properties LocalData\nobConfigID=Imported1\nobConnectionID=Soa1\nobDomainId=default\n"
      + "obProcess=Approval\nobRevision=1.0\nobService=ApprovalService\nobOperation=approve\n@end\n"
      + "@ResultSet obPayload\n6\nname\ntype\nminOccurs\nmaxOccurs\nmapping\nnamespace\n"
      + "approvalRequest\nComplexType_approvalRequest\n1\n1\n\nap\n@end\n");
    DataBinder imported1 = run("ORABPEL_IMPORT_PROCESS", "processDefinitionFile:path", def.getPath());
    assertEquals(null, imported1.getLocal("StatusMessage"));
    DataBinder info = run("ORABPEL_CONFIGURATION_INFO", "obType", "process", "obConfigID", "Imported1");
    // The imported payload table is kept with the configuration and shown back by the info
    // service.
    assertEquals("1", info.getLocal("hasPayloadMapping"));
    assertEquals("ComplexType_approvalRequest", info.getResultSet("obPayload").getStringValueByName("type"));
  }

  @Test
  void aConnectionInUseStaysAndAnUnreachableServerFailsItsTest()
  {
    // Process Uses1 refers to Soa1, so deleting the connection is refused with
    // csOBConnectionInUse.
    configureProcess("Uses1");
    DataBinder delete = run("ORABPEL_CONFIGURATION_DELETE", "obType", "connection", "obConfigID", "Soa1");
    assertTrue(delete.getLocal("StatusMessageKey").contains("csOBConnectionInUse"), delete.getLocal("StatusMessageKey"));
    // Configuring the same id a second time is refused as not unique.
    DataBinder again = configureProcess("Uses1");
    assertTrue(again.getLocal("StatusMessageKey").contains("csOBConfigurationDefinitionNotUnique"));
    run("ORABPEL_CONFIGURATION_UPDATE", "obType", "connection", "isNewBpel", "1", "obConfigID", "Remote1",
      "obDomain", "default", "obInitialContextFactory", "weblogic.jndi.WLInitialContextFactory",
      "obProviderUrl", "t3://localhost:1", "obSecurityCsfKey", "");
    assertEquals("wwOBConnectionValidationFailed",
      run("ORABPEL_CONNECTION_TEST", "obType", "connection", "obConfigID", "Remote1").getLocal("ValidationMessage"));
  }
}

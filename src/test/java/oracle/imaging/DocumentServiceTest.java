/*
 * Runs tests with no content server. setUp clears the system and definition state, seeds security
 * for weblogic, and stores an Invoices application that weblogic may use. Two tests start the web
 * services on Jetty and post SOAP envelopes over HTTP. A default CookieManager lets a login call
 * and the calls after it share one HTTP session; each of these tests resets the default handler
 * when it ends. The remaining tests call the batch and document services from the services factory
 * directly and check the exception codes they raise.
 */
package oracle.imaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Locale;

import oracle.imaging.commonagent.ServicesFactoryManager;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DocumentServiceTest
{
  /**
   * The stored application's NameId, later compared with a batch's target application.
   */
  private NameId app;

  @BeforeEach
  void setUp() throws Exception
  {
    SystemManager.clear();
    DefinitionManager.clear();
    SessionData admin = new SessionData(Locale.US, new SecurityMember("weblogic", SecurityMember.Type.USER), false);
    SystemManager.seedSystemSecurity(admin);
    Application invoices = new Application("Invoices");
    invoices.getSecurity().add(new Definition.Security(admin.getUser(), true));
    app = new DefinitionManager<Application>(Application.class).storeDefinition(invoices, null);
  }

  private static String soap(org.eclipse.jetty.server.Server server, String service, String body) throws Exception
  {
    // Each service is reached at the server URI followed by its service name.
    HttpURLConnection c = (HttpURLConnection) new URL(server.getURI() + "/" + service).openConnection();
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "text/xml");
    // These credentials match the weblogic/welcome1 user set as a system property in
    // startWebServices.
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("weblogic:welcome1".getBytes()));
    c.getOutputStream().write(("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>" + body
      + "</S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8));
    // HttpURLConnection throws from getInputStream when the status is 400 or above, so the error
    // stream is read instead to capture the SOAP fault body.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    // The body is returned whether it holds a result or a fault, and callers search it for the
    // text they expect.
    return out.toString("UTF-8");
  }

  /** Serves the web services to weblogic, whose calls share one HTTP session through the cookie handler. */
  private static org.eclipse.jetty.server.Server startWebServices() throws Exception
  {
    // The user properties are set before the identity store is refreshed so that the refresh picks
    // them up.
    System.setProperty("jps.users", "weblogic:Administrators");
    System.setProperty("weblogic.users", "weblogic/welcome1");
    ((oracle.security.jps.service.idstore.IdentityStoreService) oracle.security.jps.JpsContextFactory.getContextFactory()
      .getContext().getServiceInstance(oracle.security.jps.service.idstore.IdentityStoreService.class)).refresh();
    // With a CookieManager as default, the session cookie from the login response is sent on every
    // later call in the test.
    CookieHandler.setDefault(new CookieManager());
    // Port 0 lets the server pick a free port, which soap then reads from getURI.
    return weblogic.Server.startWebServices(0);
  }

  @Test
  void uploadOverSoapGivesTheLoggedInCallerAnUploadToken() throws Exception
  {
    org.eclipse.jetty.server.Server server = startWebServices();
    try
    {
      // The content is Base64-encoded for the SOAP body, and %s takes the file name of each call.
      String upload = "<ns:uploadDocument xmlns:ns=\"http://imaging.oracle/\"><arg0>"
        + Base64.getEncoder().encodeToString("scanned page".getBytes()) + "</arg0><arg1>%s</arg1></ns:uploadDocument>";
      // This upload comes before any login, and the response is expected to carry the code
      // TCM-00001.
      assertTrue(soap(server, "DocumentContentService", String.format(upload, "scan.tif")).contains("<exceptionCode>TCM-00001</exceptionCode>"));
      // The response is ignored; the call only sets the session cookie that the next uploads
      // reuse.
      soap(server, "LoginService", "<ns:login xmlns:ns=\"http://imaging.oracle/\"/>");
      String token = soap(server, "DocumentContentService", String.format(upload, "scan.tif"));
      // A non-empty return element is taken as the upload token; (?s) lets the dot match across
      // line breaks.
      assertTrue(token.matches("(?s).*<return>[^<]+</return>.*"), token);
      // A file name with a folder part is refused with TCM-02016, the same code the local
      // createDocument gives for a name without an extension.
      assertTrue(soap(server, "DocumentContentService", String.format(upload, "dir/scan.tif")).contains("<exceptionCode>TCM-02016</exceptionCode>"));
    }
    finally
    {
      server.stop();
      // Clearing the default handler keeps this session's cookies out of later tests.
      CookieHandler.setDefault(null);
    }
  }

  @Test
  void ticketInputAndDocumentServicesServeTheLoggedInCallerOverSoap() throws Exception
  {
    // The input is stored before the server starts, so listInputs has a definition that weblogic
    // may view.
    Input scans = new Input("Scans");
    scans.getSecurity().add(new Definition.Security(new SecurityMember("weblogic", SecurityMember.Type.USER), true));
    new DefinitionManager<Input>(Input.class).storeDefinition(scans, null);
    org.eclipse.jetty.server.Server server = startWebServices();
    String ns = " xmlns:ns=\"http://imaging.oracle/\">";
    try
    {
      soap(server, "LoginService", "<ns:login" + ns + "</ns:login>");
      String ticket = soap(server, "TicketService", "<ns:createTicket" + ns + "<arg0><parameters><parameterName>documentId</parameterName>"
        + "<parameterValue>1.42</parameterValue></parameters><singleUse>false</singleUse><ticketExpires>false</ticketExpires></arg0></ns:createTicket>");
      // Pulls the ticket id out of the createTicket response's return element and wraps it in a
      // deleteTicket request.
      String delete = "<ns:deleteTicket" + ns + "<arg0>" + ticket.replaceAll("(?s).*<return>(.*)</return>.*", "$1") + "</arg0></ns:deleteTicket>";
      assertTrue(soap(server, "TicketService", delete).contains("deleteTicketResponse"), ticket);
      // Deleting the same ticket a second time is expected to fail with TCM-14006.
      assertTrue(soap(server, "TicketService", delete).contains("<exceptionCode>TCM-14006</exceptionCode>"));
      String inputs = soap(server, "InputService", "<ns:listInputs" + ns + "<ability>VIEW</ability></ns:listInputs>");
      assertTrue(inputs.contains("<name>Scans</name>"), inputs);
      // The same code is expected when the local document service is asked for id 17 at the end of
      // this class.
      assertTrue(soap(server, "DocumentService", "<ns:getDocument" + ns + "<documentId>17</documentId><sectionSet><sections>PROPERTIES"
        + "</sections></sectionSet></ns:getDocument>").contains("<exceptionCode>TCM-00007</exceptionCode>"));
    }
    finally
    {
      server.stop();
      CookieHandler.setDefault(null);
    }
  }

  @Test
  void agentCreatesListsReadsAndRemovesAnEmptyBatch() throws Exception
  {
    BatchService batches = new ServicesFactoryManager().getServicesFactory().getBatchService();
    // The batch names its application as invoices, in a different case from the stored Invoices,
    // and the next assertion expects it to resolve to the stored application.
    Batch batch = batches.createBatch(new NameId("invoices"), new NameId("Scans"));
    assertEquals(app, batches.getBatch(batch.getBatchId()).getTargetApp());
    assertEquals(Batch.BatchState.OPEN, batches.getBatch(batch.getBatchId()).getCurrentState());
    // Without a repository no batch is listed, even though the batch exists and getBatch finds it.
    assertTrue(batches.listBatches().isEmpty(), "no repository lists the application to the agent");
    batches.removeEmptyBatch(batch.getBatchId());
    // After removal the batch cannot be fetched, and the code TCM-10006 is expected.
    assertEquals("TCM-10006", assertThrows(ImagingException.class, () -> batches.getBatch(batch.getBatchId())).getExceptionCode());
  }

  @Test
  void committedBatchTakesNoDocuments() throws Exception
  {
    BatchService batches = new ServicesFactoryManager().getServicesFactory().getBatchService();
    Batch batch = batches.createBatch(app, new NameId("Scans"));
    // After commit, indexing a document into the batch is expected to fail with TCM-10002.
    batches.commitBatch(batch);
    assertEquals("TCM-10002", assertThrows(ImagingException.class, () -> batches.indexBatchDocument(batch,
      new ByteArrayInputStream("x".getBytes()), new ArrayList<Document.FieldValue>(), "a.tif", false, null)).getExceptionCode());
  }

  @Test
  void documentServiceRefusesBadNamesAndIds() throws Exception
  {
    LocalDocumentService documents = new ServicesFactoryManager().getServicesFactory().getDocumentService();
    // A file name without an extension is refused with TCM-02016.
    assertEquals("TCM-02016", assertThrows(ImagingException.class, () -> documents.createDocument(
      new ByteArrayInputStream("x".getBytes()), "scan", app, new ArrayList<Document.FieldValue>(), false)).getExceptionCode());
    assertEquals("TCM-00007", assertThrows(ImagingException.class, () -> documents.getDocument("17",
      Document.SectionSet.of(Document.SectionFlag.PROPERTIES))).getExceptionCode());
  }
}

/*
 * Starts the imaging servlets once for the whole class over a content-server repository in a
 * shared temporary directory, then checks page rendering, stored annotations, multipart upload and
 * update of documents, and the viewer launch file. The static helpers invoices, scan and serve
 * also build this setup for DesktopViewerTest; start calls them in that order, since a document
 * can only be created in a stored application, and the server comes last. Every request carries
 * Basic credentials for the one configured user, and ok and text read the status and the body,
 * taking the error stream on failure.
 */
package oracle.imaging.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

import javax.imageio.ImageIO;

import oracle.imaging.Application;
import oracle.imaging.ContentServerRepository;
import oracle.imaging.Document;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.commonagent.ServicesFactoryManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The imaging servlets as the application server deploys them (imaging-ws/WEB-INF/web.xml), over a document kept in a content server. */
class ImagingServletsTest
{
  @TempDir
  static File dir;
  private static ContentServerRepository repository;
  private static org.eclipse.jetty.server.Server server;
  private static Application invoices;
  /**
   * Id of the three-page document made in start and shared by the tests; the annotation test
   * writes to it.
   */
  private static String id;

  /** The repository's application Invoices, whose documents (group Public) weblogic may read, write and annotate. */
  static Application invoices(ContentServerRepository repository) throws Exception
  {
    // Context data names the security group Public and repository application id 1.
    Application invoices = repository.application("IpmSecurityGroupAppDocuments", "Public", "REPOSITORY_APP_ID", "1");
    // The admin user's document security entry is added before the definition is stored.
    invoices.getDocumentSecurity().add(new Application.DocumentSecurity(repository.admin.getUser(), true));
    // Stores the definition and puts the assigned id back on the object; the upload test sends it
    // as applicationId.
    invoices.setId(new DefinitionManager<Application>(Application.class).storeDefinition(invoices, null).getId());
    zendatra.data.DataBinder role = new zendatra.data.DataBinder();
    role.putLocal("dRoleName", "imaging");
    role.putLocal("dGroupName", "Public");
    role.putLocal("dPrivilege", "15");
    zendatra.host.Host.runService("ADD_ROLE", role);
    // The role is given to the user through a direct row in UserSecurityAttributes.
    zendatra.host.Host.getWorkspace().executeSQL("INSERT INTO UserSecurityAttributes VALUES ('weblogic', 'imaging', 'role', 15)");
    return invoices;
  }

  /** A new document of three pages (scan.tif) of the application. */
  static String scan(Application invoices) throws Exception
  {
    // Creates the document through the services factory, not over HTTP, with no field values; the
    // returned string is the new document's id.
    return new ServicesFactoryManager().getServicesFactory().getDocumentService().createDocument(
      new ByteArrayInputStream(ContentServerRepository.tiff(3)), "scan.tif", invoices.toNameId(), new ArrayList<Document.FieldValue>(), false);
  }

  /** The servlets (on the application server with its web services) to weblogic, password welcome1. */
  static org.eclipse.jetty.server.Server serve() throws Exception
  {
    // H2 in-memory databases with DB_CLOSE_DELAY=-1 stay open after their last connection closes,
    // for as long as the JVM runs.
    System.setProperty("axf.database", "jdbc:h2:mem:servlets;DB_CLOSE_DELAY=-1");
    System.setProperty("ebs.database", "jdbc:h2:mem:servletsebs;DB_CLOSE_DELAY=-1");
    // Set before the identity store refresh so the store picks up this single user; each call of
    // serve sets them again.
    System.setProperty("jps.users", "weblogic:Administrators");
    System.setProperty("weblogic.users", "weblogic/welcome1");
    ((oracle.security.jps.service.idstore.IdentityStoreService) oracle.security.jps.JpsContextFactory.getContextFactory()
      .getContext().getServiceInstance(oracle.security.jps.service.idstore.IdentityStoreService.class)).refresh();
    // Port 0 lets the server choose a free port.
    return weblogic.Server.startWebServices(0);
  }

  @BeforeAll
  static void start() throws Exception
  {
    repository = new ContentServerRepository(new File(dir, "host"));
    invoices = invoices(repository);
    id = scan(invoices);
    server = serve();
  }

  @AfterAll
  static void stop() throws Exception
  {
    server.stop();
    repository.stop();
  }

  /**
   * Builds the request without reading a reply; getResponseCode or a stream read on the result
   * sends it, while a body is written at once.
   */
  private static HttpURLConnection call(String method, String path, byte[] body) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL(server.getURI() + path).openConnection();
    c.setRequestMethod(method);
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("weblogic:welcome1".getBytes()));
    if (body != null)
    {
      c.setDoOutput(true);
      c.getOutputStream().write(body);
    }
    return c;
  }

  /** The call answered 200; else its error page tells why. */
  private static void ok(HttpURLConnection c) throws Exception
  {
    // The body is read only on failure, so the assertion message shows the error page.
    if (c.getResponseCode() != 200)
    {
      assertEquals(200, c.getResponseCode(), text(c));
    }
  }

  private static String text(HttpURLConnection c) throws Exception
  {
    // getInputStream throws for statuses of 400 and up, so the error stream is read in that case.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toString("UTF-8");
  }

  @Test
  void aPageOfTheDocumentIsRendered() throws Exception
  {
    // Renders page 2 of the three as PNG; the width expected below is 41 pixels.
    HttpURLConnection c = call("GET", "/renderimage?documentId=" + id + "&page=2&format=png", null);
    ok(c);
    assertEquals(41, ImageIO.read(c.getInputStream()).getWidth());
    // a page the document does not have
    assertEquals(500, call("GET", "/renderimage?documentId=" + id + "&page=4&format=png", null).getResponseCode());
  }

  @Test
  void annotationsAreStoredAndReadBack() throws Exception
  {
    oracle.imaging.rendering.annotation.AnnotationSet set = new oracle.imaging.rendering.annotation.AnnotationSet();
    oracle.external.annots.NoteAnnot note = new oracle.external.annots.NoteAnnot();
    note.setPageNumber(1);
    set.addAnnotation(note);
    // A set holding one note on page 1, serialized to the XML the servlet takes.
    byte[] xml = new oracle.imaging.rendering.annotation.AnnotSerializer().serializeAnnotations(set).readAllBytes();
    // annotations made on another version than the document's are refused
    assertEquals(500, call("POST", "/annotations/setAnnotations?documentId=" + id + "&version=7", xml).getResponseCode());
    // With version 1 the same set is stored.
    HttpURLConnection c = call("POST", "/annotations/setAnnotations?documentId=" + id + "&version=1", xml);
    ok(c);
    c = call("GET", "/annotations/getAnnotations?documentId=" + id, null);
    // Parses the stored set back; exactly the one note must be there.
    assertEquals(1, new oracle.imaging.rendering.annotation.AnnotSerializer().deserializeAnnotationStream(
      new ByteArrayInputStream(text(c).getBytes(StandardCharsets.UTF_8))).getAnnotationList().size());
  }

  @Test
  void aDocumentIsUploadedIntoTheApplicationGiven() throws Exception
  {
    // Hand-built multipart body: each part starts with -- and the boundary, and the closing line
    // adds a trailing --.
    String boundary = "----part";
    String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"bill.tif\"\r\n"
      + "Content-Type: image/tiff\r\n\r\n";
    ByteArrayOutputStream post = new ByteArrayOutputStream();
    post.write(body.getBytes(StandardCharsets.UTF_8));
    post.write(ContentServerRepository.tiff(2));
    post.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    // The target application is given by id in the query string; the response body is the new
    // document's id.
    HttpURLConnection c = (HttpURLConnection) new URL(server.getURI() + "/uploaddocument/createdocument?applicationId="
      + invoices.getId()).openConnection();
    c.setRequestMethod("POST");
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("weblogic:welcome1".getBytes()));
    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    c.setDoOutput(true);
    c.getOutputStream().write(post.toByteArray());
    ok(c);
    String created = text(c);
    c = call("GET", "/renderimage?documentId=" + created + "&page=2&format=png", null);
    ok(c);
    // The uploaded two-page image renders its second page.
    assertEquals(41, ImageIO.read(c.getInputStream()).getWidth());
  }

  @Test
  void aDocumentIsUpdatedWithItsMetadataPartFirst() throws Exception
  {
    // the metadata part (the document's XML) is read before the content part
    Document metadata = new Document();
    // Only the id is set, naming a fresh three-page document to update.
    metadata.setId(scan(invoices));
    ByteArrayOutputStream post = new ByteArrayOutputStream();
    post.write(("--part\r\nContent-Disposition: form-data; name=\"document\"; filename=\"document.xml\"\r\n"
      + "Content-Type: text/xml\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    // JAXB writes the Document as XML straight into the multipart buffer.
    javax.xml.bind.JAXBContext.newInstance(Document.class).createMarshaller().marshal(metadata, post);
    post.write(("\r\n--part\r\nContent-Disposition: form-data; name=\"content\"; filename=\"bill.tif\"\r\n"
      + "Content-Type: image/tiff\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    post.write(ContentServerRepository.tiff(2));
    post.write("\r\n--part--\r\n".getBytes(StandardCharsets.UTF_8));
    // The URL names no document; the one to update comes from the metadata part.
    HttpURLConnection c = (HttpURLConnection) new URL(server.getURI() + "/uploaddocument/updatedocument").openConnection();
    c.setRequestMethod("POST");
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("weblogic:welcome1".getBytes()));
    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
    c.setDoOutput(true);
    c.getOutputStream().write(post.toByteArray());
    ok(c);
    // the document's new revision has the two pages sent
    ok(call("GET", "/renderimage?documentId=" + metadata.getId() + "&page=2&format=png", null));
    // The document had three pages before the update, so the failure on page 3 shows the new
    // revision replaced them.
    assertEquals(500, call("GET", "/renderimage?documentId=" + metadata.getId() + "&page=3&format=png", null).getResponseCode());
  }

  @Test
  void theViewersLaunchFileCallsBackForItsArguments() throws Exception
  {
    // With k1, k2, k3, driver and tool the servlet returns the launch file, whose XML points back
    // at /imaging/jnlp/getJnlp.
    String jnlp = text(call("GET", "/jnlp/getJnlp?k1=a&k2=b&k3=c&driver=true&tool=JNLP", null));
    assertTrue(jnlp.contains("<jnlp") && jnlp.contains("/imaging/jnlp/getJnlp"), jnlp);
    // Without k3 the request is refused with 403.
    assertEquals(403, call("GET", "/jnlp/getJnlp?k1=a&k2=b&driver=true&tool=JNLP", null).getResponseCode());
  }
}

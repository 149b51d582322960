package oracle.imaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;

import javax.imageio.ImageIO;

import oracle.imaging.common.DefinitionManager;
import oracle.imaging.commonagent.ServicesFactoryManager;
import oracle.imaging.connection.ConnectionServiceImpl;
import oracle.imaging.document.RetrieveDocumentImpl;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.host.Host;
import zendatra.host.HostListener;

/** Documents of an application that a content server keeps (the host's listener), created and rendered. */
class DocumentRepositoryTest
{
  @TempDir
  File dir;
  private HttpServer server;
  private NameId app;

  @BeforeEach
  void start() throws Exception
  {
    Host.start(new File(dir, "host"));
    server = HostListener.listen(0);
    SystemManager.clear();
    DefinitionManager.clear();
    SessionData admin = new SessionData(Locale.US, new SecurityMember("weblogic", SecurityMember.Type.USER), false);
    SystemManager.seedSystemSecurity(admin);
    SessionContext.setSessionData(admin);
    Connection repo = new Connection("Content");
    repo.setProperties(new Connection.Properties(Connection.ConnectionType.REPOSITORY));
    repo.getDetails().put("repository.type", "UCM");
    repo.getDetails().put("repository.machine", "127.0.0.1");
    repo.getDetails().put("repository.port", String.valueOf(server.getAddress().getPort()));
    repo.getSecurity().add(new Definition.Security(admin.getUser(), true));
    NameId repoId = new ConnectionServiceImpl(admin).createConnection(repo);
    Application invoices = new Application("Invoices");
    invoices.setProperties(new Application.Properties());
    invoices.getProperties().setRepository(repoId);
    invoices.getContextData().put(ApplicationContext.REPOSITORY_ID, String.valueOf(repoId.getId()));
    invoices.getContextData().put("IpmSecurityGroupAppDocuments", "Public");
    invoices.getSecurity().add(new Definition.Security(admin.getUser(), true));
    app = new DefinitionManager<Application>(Application.class).storeDefinition(invoices, null);
  }

  @AfterEach
  void stop()
  {
    server.stop(0);
    SessionContext.getThreadLocal().remove();
  }

  @Test
  void aCreatedDocumentsPageIsRenderedThroughTheRenderChain() throws Exception
  {
    BufferedImage page = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(page, "png", png);
    LocalDocumentService documents = new ServicesFactoryManager().getServicesFactory().getDocumentService();
    String id = documents.createDocument(new ByteArrayInputStream(png.toByteArray()), "scan.png", app,
      new java.util.ArrayList<Document.FieldValue>(), false);
    RepositoryManager repository = RepositoryManagerFactory.getInstance(id);

    Document document = new Document();
    document.setId(id);
    document.setName("scan.png");
    document.setProperties(new Document.Properties());
    document.getProperties().setMimeType("image/png");
    document.getProperties().setVersion(1);
    document.getProperties().setStatus("AVAILABLE");
    RenderOptions options = new RenderOptions();
    options.setFormat(RenderOptions.OutputFormat.JPEG);
    options.setRotation(RenderOptions.RotationStop.NINETY);
    RenderResult result = new RetrieveDocumentImpl(repository).retrieveDocumentPage(document, options);
    assertEquals("image/jpeg", result.getMimeType());
    BufferedImage rendered = ImageIO.read(result.getPages()[0].getPageData().getInputStream());
    assertEquals(20, rendered.getWidth());
    assertEquals(40, rendered.getHeight());
    options.setPageNumber(2);
    assertEquals("TCM-07038", assertThrows(ImagingException.class,
      () -> new RetrieveDocumentImpl(repository).retrieveDocumentPage(document, options)).getExceptionCode());
  }
}

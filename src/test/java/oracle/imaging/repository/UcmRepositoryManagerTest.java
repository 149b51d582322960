package oracle.imaging.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.Definition;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.LocalDocumentService;
import oracle.imaging.NameId;
import oracle.imaging.SecurityMember;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.commonagent.ServicesFactoryManager;
import oracle.imaging.connection.ConnectionServiceImpl;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.host.Host;
import zendatra.host.HostListener;

/** Documents of an application kept in a content server: the host's listener on loopback. */
class UcmRepositoryManagerTest
{
  @TempDir
  File dir;
  private HttpServer server;
  private ApplicationContext context;
  private Application invoices;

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

    invoices = new Application("Invoices");
    invoices.getSecurity().add(new Definition.Security(admin.getUser(), true));
    invoices.setProperties(new Application.Properties());
    invoices.getProperties().setRepository(repoId);
    invoices.getContextData().put(ApplicationContext.REPOSITORY_ID, String.valueOf(repoId.getId()));
    invoices.getContextData().put("IpmSecurityGroupAppDocuments", "Public");
    invoices.setId(new DefinitionManager<Application>(Application.class).storeDefinition(invoices, null).getId());
    context = invoices.getContextData();
  }

  @AfterEach
  void stop()
  {
    server.stop(0);
    SessionContext.getThreadLocal().remove();
  }

  private static String read(InputStream in) throws Exception
  {
    try (InputStream s = in)
    {
      return new String(s.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  void theDocumentServiceChecksADocumentInThatIsReadAndVersionedInItsRepository() throws Exception
  {
    LocalDocumentService documents = new ServicesFactoryManager().getServicesFactory().getDocumentService();
    String id = documents.createDocument(new ByteArrayInputStream("first".getBytes(StandardCharsets.UTF_8)), "invoice.txt",
      invoices.toNameId(), new ArrayList<Document.FieldValue>(), false);
    assertTrue(id.startsWith(invoices.getId() + "."), id);
    String firstRevision = documents.getDocumentDidByVersion(id, 1);

    RepositoryManager repository = RepositoryManagerFactory.getInstance(id);
    repository.updateDocument(id, new ByteArrayInputStream("second".getBytes(StandardCharsets.UTF_8)),
      new UpdateDocumentData("invoice.txt", null, invoices, false, 0), context);
    assertEquals("second", read(repository.retrieveRawDocument(id, -1)));
    assertEquals("first", read(repository.retrieveRawDocument(id, 1)));
    assertEquals(firstRevision, repository.getDocumentDidByVersion(id, 1));
  }

  @Test
  void anUnknownConnectionOrDocumentHasNoRepository()
  {
    assertEquals("TCM-99009", assertThrows(ImagingException.class,
      () -> RepositoryManagerFactory.getInstance(new NameId(999))).getExceptionCode());
    assertEquals("TCM-99009", assertThrows(ImagingException.class,
      () -> RepositoryManagerFactory.getInstance("x.ID1")).getExceptionCode());
  }
}

package oracle.imaging.zendatra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.Definition;
import oracle.imaging.Document;
import oracle.imaging.LocalDocumentService;
import oracle.imaging.NameId;
import oracle.imaging.SecurityMember;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.commonagent.ServicesFactoryManager;
import oracle.imaging.connection.ConnectionServiceImpl;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.host.Host;
import zendatra.host.HostListener;

/** The imaging document service reads and locks an application's documents through the content server's imaging component. */
class ImagingRepositoryEndToEndTest
{
  @TempDir
  File dir;
  private HttpServer server;

  @AfterEach
  void stop()
  {
    server.stop(0);
    SessionContext.getThreadLocal().remove();
  }

  @Test
  void aCreatedDocumentIsReadAndLockedThroughTheServersImagingServices() throws Exception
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
    repo.getDetails().put("system.appId", "xIpmAppId");
    repo.getSecurity().add(new Definition.Security(admin.getUser(), true));
    NameId repoId = new ConnectionServiceImpl(admin).createConnection(repo);
    Application invoices = new Application("Invoices");
    invoices.setProperties(new Application.Properties());
    invoices.getProperties().setRepository(repoId);
    invoices.getContextData().put(ApplicationContext.REPOSITORY_ID, String.valueOf(repoId.getId()));
    invoices.getContextData().put("IpmSecurityGroupAppDocuments", "IPMSYS_APP_1");
    invoices.getContextData().put("REPOSITORY_APP_ID", "1");
    invoices.getSecurity().add(new Definition.Security(admin.getUser(), true));
    NameId app = new DefinitionManager<Application>(Application.class).storeDefinition(invoices, null);

    LocalDocumentService documents = new ServicesFactoryManager().getServicesFactory().getDocumentService();
    String id = documents.createDocument(new ByteArrayInputStream("scan".getBytes(StandardCharsets.UTF_8)), "scan.txt", app,
      new ArrayList<Document.FieldValue>(), false);
    Document document = documents.getDocument(id, Document.SectionSet.of(Document.SectionFlag.PROPERTIES));
    assertEquals(id, document.getId());
    assertEquals(1, document.getProperties().getVersion());
    assertEquals(true, document.getProperties().getIsLatestVersion());

    RepositoryManager repository = RepositoryManagerFactory.getInstance(id);
    repository.lockDocument(id);
    assertEquals(SessionContext.getUser().getName(), documents.getDocument(id, Document.SectionSet.of(Document.SectionFlag.PROPERTIES)).getProperties().getLockedBy());
  }
}

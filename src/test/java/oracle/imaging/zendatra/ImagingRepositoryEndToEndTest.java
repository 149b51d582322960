/*
 * Creates a document through the local document service over a content-server repository whose
 * application is stored with the security group IPMSYS_APP_1. It reads the document's properties
 * back, then locks it through the repository manager chosen for its id and checks who holds the
 * lock. The repository field is set in the test and stopped after it, and the two extra
 * constructor strings are passed as given.
 */
package oracle.imaging.zendatra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import oracle.imaging.Application;
import oracle.imaging.ContentServerRepository;
import oracle.imaging.Document;
import oracle.imaging.LocalDocumentService;
import oracle.imaging.NameId;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.commonagent.ServicesFactoryManager;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.session.SessionContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The imaging document service reads and locks an application's documents through the content server's imaging component. */
class ImagingRepositoryEndToEndTest
{
  @TempDir
  File dir;
  private ContentServerRepository repository;

  @AfterEach
  void stop()
  {
    repository.stop();
  }

  @Test
  void aCreatedDocumentIsReadAndLockedThroughTheServersImagingServices() throws Exception
  {
    repository = new ContentServerRepository(new File(dir, "host"), "system.appId", "xIpmAppId");
    Application invoices = repository.application("IpmSecurityGroupAppDocuments", "IPMSYS_APP_1", "REPOSITORY_APP_ID", "1");
    // The stored definition's NameId is what createDocument needs to file the document under the
    // application.
    NameId app = new DefinitionManager<Application>(Application.class).storeDefinition(invoices, null);

    LocalDocumentService documents = new ServicesFactoryManager().getServicesFactory().getDocumentService();
    String id = documents.createDocument(new ByteArrayInputStream("scan".getBytes(StandardCharsets.UTF_8)), "scan.txt", app,
      new ArrayList<Document.FieldValue>(), false);
    Document document = documents.getDocument(id, Document.SectionSet.of(Document.SectionFlag.PROPERTIES));
    assertEquals(id, document.getId());
    // A new document is version 1 and is its own latest version.
    assertEquals(1, document.getProperties().getVersion());
    assertEquals(true, document.getProperties().getIsLatestVersion());

    // This local shadows the field, and the @AfterEach stop still uses the field.
    RepositoryManager repository = RepositoryManagerFactory.getInstance(id);
    repository.lockDocument(id);
    // The lock is recorded under the session's current user.
    assertEquals(SessionContext.getUser().getName(), documents.getDocument(id, Document.SectionSet.of(Document.SectionFlag.PROPERTIES)).getProperties().getLockedBy());
  }
}

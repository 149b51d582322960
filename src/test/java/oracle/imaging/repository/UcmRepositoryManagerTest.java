/*
 * Runs documents of an application through a content server whose listener runs on loopback inside
 * a temporary host directory. setUp adds an administrator, an application with one Vendor text
 * field mapped to the server field xVendor, and the server's metadata fields, then stores the
 * application. The tests check in and version a document through the document service and
 * repository manager. They search the application's documents by Vendor, and they check that an
 * unknown connection id or document id gets no repository manager.
 */
package oracle.imaging.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import oracle.imaging.Application;
import oracle.imaging.ContentServerRepository;
import oracle.imaging.Document;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.LocalDocumentService;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.SearchArgument;
import oracle.imaging.SearchValue;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.commonagent.ServicesFactoryManager;
import oracle.imaging.search.SearchServiceImpl;
import oracle.imaging.session.SessionContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.host.Host;
import zendatra.shared.MetaFieldUtils;

/** Documents of an application kept in a content server: the host's listener on loopback. */
class UcmRepositoryManagerTest
{
  @TempDir
  File dir;
  private ContentServerRepository repository;
  private ApplicationContext context;
  private Application invoices;

  @BeforeEach
  void start() throws Exception
  {
    // Each pair of arguments after the host directory is passed as a name followed by its value.
    repository = new ContentServerRepository(new File(dir, "host"), "system.appId", "xIpmAppId", "system.parentId", "xIpmParentId",
      "system.supportkey", "xIpmScKey", "group.suptcontent", "Public");
    // the imaging administrator (weblogic, of the Administrators) is the content server's administrator
    Host.getWorkspace().executeSQL("INSERT INTO UserSecurityAttributes VALUES ('weblogic', 'admin', 'role', 15)");
    // The application's REPOSITORY_APP_ID is 7, the value checked later in the new revision's
    // xIpmAppId.
    invoices = repository.application("IpmSecurityGroupAppDocuments", "Public", "REPOSITORY_APP_ID", "7");
    Application.FieldDefinition vendor = new Application.FieldDefinition();
    vendor.setId(1);
    vendor.setName("Vendor");
    vendor.setType(FieldType.TEXT);
    invoices.getFieldDefinitions().add(vendor);
    // Field 1, Vendor, is kept in the content server field xVendor.
    invoices.getContextData().put("FIELD_1_REPOSITORY_NAME", "xVendor");
    // the content server's metadata fields, as its imaging component adds them
    for (String field : new String[] {"xIpmAppId", "xVendor", "xIpmParentId", "xIpmScKey"})
    {
      MetaFieldUtils.updateMetaData(Host.getWorkspace(), null, field, field, "Text", "0", "1", "1", "0", "", "", "", "", "1", true);
    }
    // Storing the definition gives the application its id, which document ids then start with.
    invoices.setId(new DefinitionManager<Application>(Application.class).storeDefinition(invoices, null).getId());
    context = invoices.getContextData();
  }

  @AfterEach
  void stop()
  {
    repository.stop();
  }

  /**
   * Reads the whole stream as UTF-8 and closes it.
   */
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
    // Document ids start with the application's id and a dot.
    assertTrue(id.startsWith(invoices.getId() + "."), id);
    // The content server's id of revision 1, compared after the update to show that it stays
    // unchanged.
    String firstRevision = documents.getDocumentDidByVersion(id, 1);

    // The repository manager is found from the document id alone.
    RepositoryManager repository = RepositoryManagerFactory.getInstance(id);
    // Supporting content and updates are done with the content server's administrator in the
    // session.
    SessionContext.setSessionData(this.repository.admin);
    repository.setSupportingContent(id, "memo", "memo.txt", new ByteArrayInputStream("note".getBytes(StandardCharsets.UTF_8)), context);
    repository.updateDocument(id, new ByteArrayInputStream("second".getBytes(StandardCharsets.UTF_8)),
      new UpdateDocumentData("invoice.txt", null, invoices, false, 0), context);
    // Version -1 reads the latest revision, and version 1 still reads the first content.
    assertEquals("second", read(repository.retrieveRawDocument(id, -1)));
    assertEquals("first", read(repository.retrieveRawDocument(id, 1)));
    assertEquals(firstRevision, repository.getDocumentDidByVersion(id, 1));
    // the supporting content stays the document's in its new revision
    assertEquals("{memo=memo.txt}", repository.getSupportingContentInformation(id).toString());
    assertEquals("note", read(repository.getSupportingContent(id, "memo")));
    // the new revision, checked in without field values, stays in its application
    zendatra.data.ResultSet latest = Host.getWorkspace().createResultSetSQL("SELECT xIpmAppId FROM DocMeta WHERE dID = "
      + repository.getDocumentDidByVersion(id, -1));
    // The new revision's xIpmAppId must be the application's 7 even though no field values were
    // given.
    assertEquals("7", latest.first() ? latest.getStringValue(0) : null);
  }

  @Test
  void theSearchServiceFindsTheApplicationsDocumentsByAFieldValue() throws Exception
  {
    // Here the repository manager is found from the application's context data instead of a
    // document id.
    RepositoryManager repository = RepositoryManagerFactory.getInstance(context);
    String acme = null;
    for (String name : new String[] {"ACME", "Other"})
    {
      String id = repository.createDocument(new ByteArrayInputStream(name.getBytes(StandardCharsets.UTF_8)),
        new CreateDocumentData(name + ".txt", Arrays.asList(new Document.FieldValue(1, FieldType.TEXT, name)), invoices, -1, -1, 0, null),
        context);
      // Keeps the id of the first document created, the one with Vendor ACME.
      acme = (acme == null) ? id : acme;
    }
    // The search shows field 1 as the Vendor column and keeps the application's documents whose
    // field 1 equals ACME.
    Search search = new Search("By vendor");
    search.setProperties(new Search.Properties());
    Search.SelectedField field = new Search.SelectedField();
    field.setApplicationId(invoices.toNameId());
    field.setFieldId(new NameId(1));
    Search.ResultColumn column = new Search.ResultColumn();
    column.setColumnTitle("Vendor");
    column.getSelectedFields().add(field);
    search.getResultColumns().add(column);
    Search.Condition condition = new Search.Condition();
    condition.setFieldDefinition(new NameId(1));
    condition.setSearchOperator(Search.Operator.EQUAL);
    condition.setSearchValue(new SearchValue(SearchValue.Type.TEXT, "ACME"));
    search.getSearchExpressions().add(new Search.ApplicationExpression(invoices.toNameId(), condition));

    Search.ResultSet found = new SearchServiceImpl(SessionContext.getSessionData()).executeSearch(search, new ArrayList<SearchArgument>());
    assertEquals(Arrays.asList("Vendor"), found.getColumnTitles());
    // Only the ACME document matches; Other is excluded.
    assertEquals(1, found.getResults().size());
    assertEquals(acme, found.getResults().get(0).getDocumentId());
    assertEquals("ACME", found.getResults().get(0).getColumnValues().get(0).getValue());

    // a column and a condition that name their field by name alone
    field.setFieldId(new NameId("Vendor"));
    // The condition names the field in lower case, vendor, and still matches the field Vendor.
    condition.setFieldDefinition(new NameId("vendor"));
    found = new SearchServiceImpl(SessionContext.getSessionData()).executeSearch(search, new ArrayList<SearchArgument>());
    assertEquals(1, found.getResults().size());
    assertEquals("ACME", found.getResults().get(0).getColumnValues().get(0).getValue());
  }

  @Test
  void anUnknownConnectionOrDocumentHasNoRepository()
  {
    // Connection id 999 matches no repository, and the document id x.ID1 gets the same code.
    assertEquals("TCM-99009", assertThrows(ImagingException.class,
      () -> RepositoryManagerFactory.getInstance(new NameId(999))).getExceptionCode());
    assertEquals("TCM-99009", assertThrows(ImagingException.class,
      () -> RepositoryManagerFactory.getInstance("x.ID1")).getExceptionCode());
  }
}

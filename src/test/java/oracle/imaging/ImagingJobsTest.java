/*
 * Runs each test against a content server repository started in a fresh temporary folder. Setup
 * defines Invoices with one text field, Vendor, whose id is 1 and whose repository name is
 * xVendor. It creates xIpmAppId and xVendor as server metadata fields and stores the application
 * to get its id. It then records the security group and repository application id in the context
 * data, and grants ipmagent an imaging role on that group. The tests create, copy, version and
 * annotate documents, insert a page, and list target applications. The last test files a dropped
 * CSV with the input agent and checks the cleanup of the processed file.
 */
package oracle.imaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;


import oracle.imaging.common.DefinitionManager;
import oracle.imaging.commonagent.ServicesFactoryManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.host.Host;
import zendatra.shared.MetaFieldUtils;

/** A content server connection made as a new user makes it, and documents of its application copied and versioned. */
class ImagingJobsTest
{
  /**
   * The temporary folder holds the host and, in the filing test, the input directory.
   */
  @TempDir
  File dir;
  private ContentServerRepository repository;
  private Application invoices;

  @BeforeEach
  void start() throws Exception
  {
    repository = new ContentServerRepository(new File(dir, "host"));
    invoices = repository.application();
    // Field id 1 is what the document helpers and the input mapping below refer to.
    Application.FieldDefinition vendor = new Application.FieldDefinition();
    vendor.setId(1);
    vendor.setName("Vendor");
    vendor.setType(FieldType.TEXT);
    vendor.setLength(40);
    invoices.getFieldDefinitions().add(vendor);
    // This entry ties field id 1 to the server field xVendor, one of the two metadata fields
    // created next.
    invoices.getContextData().put("FIELD_1_REPOSITORY_NAME", "xVendor");
    for (String field : new String[] {"xIpmAppId", "xVendor"})
    {
      MetaFieldUtils.updateMetaData(Host.getWorkspace(), null, field, field, "Text", "0", "1", "1", "0", "", "", "", "", "1", true);
    }
    DefinitionManager<Application> applications = new DefinitionManager<Application>(Application.class);
    // The returned id is set on the object so that the context entries below, and
    // modifyDefinition, use the stored id.
    invoices.setId(applications.storeDefinition(invoices, null).getId());
    // the application's documents are in its own security group, which the agent's user may read
    String group = "IPMSYS_APP_" + invoices.getId();
    invoices.getContextData().put("IpmSecurityGroupAppDocuments", group);
    invoices.getContextData().put("REPOSITORY_APP_ID", String.valueOf(invoices.getId()));
    applications.modifyDefinition(invoices, null);
    Host.runService("ADD_GROUP", binder("dGroupName", group, "dDescription", "Invoices"));
    // The privilege here is 15, unlike the 1 given in the repository render test.
    Host.runService("ADD_ROLE", binder("dRoleName", "imaging", "dGroupName", group, "dPrivilege", "15"));
    Host.getWorkspace().executeSQL("INSERT INTO UserSecurityAttributes VALUES ('ipmagent', 'imaging', 'role', 15)");
  }

  private static zendatra.data.DataBinder binder(String... kv)
  {
    zendatra.data.DataBinder binder = new zendatra.data.DataBinder();
    for (int i = 0; i < kv.length; i += 2)
    {
      binder.putLocal(kv[i], kv[i + 1]);
    }
    return binder;
  }

  @AfterEach
  void stop()
  {
    repository.stop();
  }

  /**
   * A new services factory is fetched on each call; no service object is kept between calls.
   */
  private LocalDocumentService documents() throws Exception
  {
    return new ServicesFactoryManager().getServicesFactory().getDocumentService();
  }

  /**
   * Each invoice has the text content first and a single value for field 1.
   */
  private String createInvoice(String vendor) throws Exception
  {
    return documents().createDocument(new ByteArrayInputStream("first".getBytes(StandardCharsets.UTF_8)), "invoice.txt",
      invoices.toNameId(), new ArrayList<Document.FieldValue>(Arrays.asList(new Document.FieldValue(1, FieldType.TEXT, vendor))), false);
  }

  /**
   * Only the field values are read, and the first is taken, which is Vendor because the
   * application has no other field.
   */
  private Object vendor(String id) throws Exception
  {
    return documents().getDocument(id, Document.SectionSet.of(Document.SectionFlag.FIELDVALUES)).getFieldValues().get(0).getValue();
  }

  @Test
  void aNewConnectionTakesTheServersNamesOfTheImagingFieldsSoItsDocumentsAreReadBack() throws Exception
  {
    Connection.Details details = new oracle.imaging.connection.ConnectionServiceImpl(repository.admin)
      .getConnection(repository.connection, Connection.SectionSet.of(Connection.SectionFlag.DETAILS)).getDetails();
    // The connection read back carries the server's field and type names, so documents stored
    // under them can be read back by name.
    assertEquals("xIpmAppId", details.get("system.appId"));
    assertEquals("IpmAnnotation", details.get("doctype.annotation"));
    assertEquals("ACME", vendor(createInvoice("ACME")));
  }

  @Test
  void aDocumentWithoutAnnotationsIsCopied() throws Exception
  {
    // The copy gets no new field values, and its content is expected to equal the source's
    // content.
    String copy = documents().copyDocument(createInvoice("ACME"), invoices.toNameId(), new ArrayList<Document.FieldValue>(), true);
    assertEquals("first", new String(documents().retrieve(copy).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
  }

  @Test
  void aNewVersionKeepsTheFieldValuesNotGiven() throws Exception
  {
    String id = createInvoice("ACME");
    // The new version carries an empty field list, yet the next assertions expect the new content
    // and the old vendor value.
    documents().updateDocument(id, new ByteArrayInputStream("second".getBytes(StandardCharsets.UTF_8)), "invoice.txt",
      new ArrayList<Document.FieldValue>(), false);
    assertEquals("second", new String(documents().retrieve(id).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    assertEquals("ACME", vendor(id));
  }

  @Test
  void annotationsSetOnADocumentAreReadBack() throws Exception
  {
    java.io.ByteArrayOutputStream page = new java.io.ByteArrayOutputStream();
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_BYTE_BINARY), "png", page);
    String id = documents().createDocument(new ByteArrayInputStream(page.toByteArray()), "scan.png", invoices.toNameId(),
      new ArrayList<Document.FieldValue>(), false);
    oracle.imaging.rendering.annotation.AnnotationSet set = new oracle.imaging.rendering.annotation.AnnotationSet();
    oracle.external.annots.NoteAnnot note = new oracle.external.annots.NoteAnnot();
    note.setPageNumber(1);
    set.addAnnotation(note);
    java.io.InputStream xml = new oracle.imaging.rendering.annotation.AnnotSerializer().serializeAnnotations(set);
    // The serialized annotations are wrapped as text/xml in a DataHandler before they are set on
    // the document.
    documents().setAnnotations(id, new javax.activation.DataHandler(new javax.mail.util.ByteArrayDataSource(xml, "text/xml")));
    assertEquals(1, new oracle.imaging.rendering.annotation.AnnotSerializer().deserializeAnnotationStream(
      documents().getAnnotations(id).getInputStream()).getAnnotationList().size());
  }

  @Test
  void pagesInsertedIntoADocumentLeaveTheAnnotationsOfThePagesBeforeThemInPlace() throws Exception
  {
    ServicesFactory services = new ServicesFactoryManager().getServicesFactory();
    // The document starts with two TIFF pages, and the note below sits on page 1.
    String id = services.getDocumentService().createDocument(new ByteArrayInputStream(ContentServerRepository.tiff(2)), "scan.tif",
      invoices.toNameId(), new ArrayList<Document.FieldValue>(), false);
    oracle.imaging.rendering.annotation.AnnotationSet set = new oracle.imaging.rendering.annotation.AnnotationSet();
    oracle.external.annots.NoteAnnot note = new oracle.external.annots.NoteAnnot();
    note.setPageNumber(1);
    set.addAnnotation(note);
    services.getDocumentService().setAnnotations(id, new javax.activation.DataHandler(new javax.mail.util.ByteArrayDataSource(
      new oracle.imaging.rendering.annotation.AnnotSerializer().serializeAnnotations(set), "text/xml")));
    PageChange insert = new PageChange(PageChange.ChangeType.InsertPage);
    insert.setNewPageNumber(2);
    // The extra page is uploaded first; the returned token is what the insert change refers to.
    insert.setUploadToken(services.getDocumentContentService().uploadDocument(new javax.activation.DataHandler(
      new javax.mail.util.ByteArrayDataSource(ContentServerRepository.tiff(1), "image/tiff")), "page.tif"));
    // Inserting at page 2 moves the old page 2 to page 3, while page 1, and the note on it, stay
    // where they are.
    services.getDocumentService().modifyPageOrder(id, new ArrayList<PageChange>(Arrays.asList(insert)));
    assertEquals(1, new oracle.imaging.rendering.annotation.AnnotSerializer().deserializeAnnotationStream(
      services.getDocumentService().getAnnotations(id).getInputStream()).getAnnotationList().get(0).getPageNumber());
  }

  @Test
  void anApplicationsDataDefinedOnTheServerListsItAsATarget() throws Exception
  {
    String id = String.valueOf(invoices.getId());
    // Adding the application data on the server is expected to make listTargetApplications return
    // exactly this application's id.
    Host.runService("IPM_ADD_APPLICATION_DATA", binder("ipmAppId", id, "ipmImagingAppId", id, "ipmAppName", "Invoices"));
    assertEquals(Arrays.asList(invoices.getId()), documents().listTargetApplications(Document.Ability.VIEWDOCUMENT)
      .stream().map(NameId::getId).collect(java.util.stream.Collectors.toList()));
  }

  @Test
  void aFileDroppedInAnInputDirectoryIsFiledAsDocumentsOfTheInputsApplicationAndCleanedUpOnceExpired() throws Exception
  {
    File in = new File(dir, "in");
    in.mkdirs();
    oracle.imaging.config.IpmSystemConfig config = new oracle.imaging.config.IpmSystemConfig();
    // The config lists the new folder as the one input directory the agent reads.
    config.setInputDirectories(new String[] {in.getPath()});
    Input scans = new Input("Scans");
    scans.setProperties(new Input.Properties());
    scans.getProperties().setOnline(true);
    scans.setSourceProperties(new Input.SourceProperties());
    scans.getSourceProperties().setInputSource("CSV Input Source");
    // The *.txt data source picks up scans.txt and leaves the two .tif files to be named by it.
    scans.getSourceProperties().setDataSource("*.txt");
    scans.setMappings(new Input.Mappings());
    scans.getMappings().setApplication(invoices.toNameId());
    // Section 2 is the file name and section 1 the vendor: the line ACME|a.tif files a.tif with
    // Vendor ACME.
    scans.getMappings().setFileInputSection("2");
    Input.FieldMap vendor = new Input.FieldMap();
    vendor.setInputSection("1");
    vendor.setApplicationField(new NameId(1, "Vendor"));
    scans.getMappings().getPrimaryMappings().add(vendor);
    scans.getSecurity().add(new Definition.Security(repository.admin.getUser(), true));
    new DefinitionManager<Input>(Input.class).storeDefinition(scans, null);
    java.nio.file.Files.write(new File(in, "a.tif").toPath(), "page a".getBytes());
    java.nio.file.Files.write(new File(in, "b.tif").toPath(), "page b".getBytes());
    java.nio.file.Files.write(new File(in, "scans.txt").toPath(), "ACME|a.tif\nGLOBEX|b.tif\n".getBytes());

    // The filing bean is deployed as a message bean before the agent looks for work.
    weblogic.Server.deployMessageBean(new oracle.imaging.inputagent.FilingAgentBean());
    oracle.imaging.inputagent.InputAgentBean agent = new oracle.imaging.inputagent.InputAgentBean();
    weblogic.Server.deploy(agent);
    // A single piece of work is expected from the one CSV file.
    assertEquals(1, agent.checkForWork());
    File processed = new File(in, "Processed/scans.txt");
    // Polls up to 200 times at 100 ms, about 20 seconds, for the CSV to move into Processed.
    for (int i = 0; i < 200 && !processed.exists(); i++)
    {
      Thread.sleep(100);
    }
    String id = String.valueOf(invoices.getId());
    // The application data is added before listBatches; without it the batch list comes back
    // empty.
    Host.runService("IPM_ADD_APPLICATION_DATA", binder("ipmAppId", id, "ipmImagingAppId", id, "ipmAppName", "Invoices"));
    BatchService batches = new ServicesFactoryManager().getServicesFactory().getBatchService();
    // The first listed batch is taken, since the CSV yields one batch.
    long batch = batches.listBatches().get(0).getBatchId();
    // Batch sequence 1 is the first CSV line, so its vendor is ACME; sequence 2 is b.tif, whose
    // content is page b.
    assertEquals("ACME", vendor(batches.findDocumentForBatchSequence(batch, 1)));
    assertEquals("page b", new String(documents().retrieve(batches.findDocumentForBatchSequence(batch, 2)).getInputStream().readAllBytes()));
    assertEquals(Batch.BatchState.CLOSED, batches.getBatch(batch).getCurrentState());
    // Once the file has moved to Processed, no work is found.
    assertEquals(0, agent.checkForWork());

    config.setCleanupExpireDays(1);
    config.setCleanupInputFiles(true);
    weblogic.Server.TimerService cleanup = weblogic.Server.deploy(new oracle.imaging.inputagent.InputAgentCleanupBean());
    cleanup.fire();
    // The processed file was just written, so with one expire day the first cleanup keeps it.
    assertTrue(processed.exists());
    // Moving the modified time back two days (172,800,000 ms) puts the file past the one-day
    // limit, so the second cleanup removes it.
    processed.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
    cleanup.fire();
    assertFalse(processed.exists());
  }
}

/*
 * Runs each test against a content server repository started in a fresh temporary folder. Setup
 * stores the Invoices application, then records a per-application security group in its context
 * data. It creates that group and an imaging role on the server, and grants the role to the
 * ipmagent user. The test creates a PNG document through the services factory and reads its bytes
 * back. It then renders the document as a rotated JPEG and expects an out-of-range page to be
 * refused. Teardown stops the listener and clears the thread's session.
 */
package oracle.imaging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import oracle.imaging.common.DefinitionManager;
import oracle.imaging.commonagent.ServicesFactoryManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.host.Host;

/** Documents of an application that a content server keeps (the host's listener), created and rendered. */
class DocumentRepositoryTest
{
  /**
   * JUnit supplies a new temporary directory for each test, so every run starts its host in an
   * empty folder.
   */
  @TempDir
  File dir;
  private ContentServerRepository repository;
  private NameId app;

  @BeforeEach
  void start() throws Exception
  {
    // The trailing pair is an extra connection detail, passed as key then value.
    repository = new ContentServerRepository(new File(dir, "host"), "system.docstatus", "xIpmDocStatus");
    Application invoices = repository.application();
    DefinitionManager<Application> applications = new DefinitionManager<Application>(Application.class);
    // storeDefinition returns the NameId holding the new id; the in-memory object does not yet
    // carry it.
    app = applications.storeDefinition(invoices, null);
    // the application's documents are in its own security group, which the agent's user may read
    String group = "IPMSYS_APP_" + app.getId();
    // The id is copied onto the object so that modifyDefinition addresses the stored definition.
    invoices.setId(app.getId());
    invoices.getContextData().put("IpmSecurityGroupAppDocuments", group);
    applications.modifyDefinition(invoices, null);
    // The group is created before the role that names it, and the role before the row that grants
    // it to ipmagent.
    Host.runService("ADD_GROUP", binder("dGroupName", group, "dDescription", "Invoices"));
    Host.runService("ADD_ROLE", binder("dRoleName", "imaging", "dGroupName", group, "dPrivilege", "1"));
    Host.getWorkspace().executeSQL("INSERT INTO UserSecurityAttributes VALUES ('ipmagent', 'imaging', 'role', 15)");
  }

  /**
   * Builds a binder from key/value pairs; an odd count throws ArrayIndexOutOfBoundsException at
   * kv[i + 1].
   */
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

  @Test
  void aCreatedDocumentIsRetrievedAndItsPageRenderedThroughTheRenderChain() throws Exception
  {
    // The page is 40 wide and 20 high, so the rotation below can be checked by its swapped sides.
    BufferedImage page = new BufferedImage(40, 20, BufferedImage.TYPE_BYTE_BINARY);
    ByteArrayOutputStream image = new ByteArrayOutputStream();
    ImageIO.write(page, "png", image);
    LocalDocumentService documents = new ServicesFactoryManager().getServicesFactory().getDocumentService();
    String id = documents.createDocument(new ByteArrayInputStream(image.toByteArray()), "scan.png", app,
      new java.util.ArrayList<Document.FieldValue>(), false);
    // Retrieving the document must return exactly the PNG bytes that were stored.
    assertArrayEquals(image.toByteArray(), documents.retrieve(id).getInputStream().readAllBytes());

    RenderOptions options = new RenderOptions();
    options.setFormat(RenderOptions.OutputFormat.JPEG);
    // A ninety-degree turn swaps width and height: 40 by 20 becomes 20 wide and 40 high, as the
    // next asserts expect.
    options.setRotation(RenderOptions.RotationStop.NINETY);
    RenderResult result = documents.retrievePage(id, options);
    assertEquals("image/jpeg", result.getMimeType());
    BufferedImage rendered = ImageIO.read(result.getPages()[0].getPageData().getInputStream());
    assertEquals(20, rendered.getWidth());
    assertEquals(40, rendered.getHeight());
    // The PNG has only one page, so asking for page 2 is refused with the code TCM-07038.
    options.setPageNumber(2);
    assertEquals("TCM-07038", assertThrows(ImagingException.class, () -> documents.retrievePage(id, options)).getExceptionCode());
  }
}

/*
 * Prepares a content server repository with one application, its security group and a role, and
 * grants that role to two users. It stores a small text document through the imaging document
 * service, then starts the web services and fetches the retrieve page for that document's id. The
 * page is expected to contain the file's text. Users, groups and the identity store refresh are
 * set before any of this, so the server knows the calling user when the page authenticates it.
 */
package oracle.imaging.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

import oracle.imaging.Application;
import oracle.imaging.ContentServerRepository;
import oracle.imaging.Document;
import oracle.imaging.commonagent.ServicesFactoryManager;
import oracle.imaging.common.DefinitionManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.host.Host;

/** The document download of the UI (RetrieveDocBean, as its page declares it) reads a document's file through the user's imaging services. */
class RetrieveDocPageTest
{
  @TempDir
  File dir;

  @Test
  void theDocumentsFileIsWrittenToTheDownload() throws Exception
  {
    System.setProperty("axf.database", "jdbc:h2:mem:retrievedoc;DB_CLOSE_DELAY=-1");
    System.setProperty("ebs.database", "jdbc:h2:mem:retrievedocebs;DB_CLOSE_DELAY=-1");
    System.setProperty("jps.users", "weblogic:Administrators");
    System.setProperty("weblogic.users", "weblogic/welcome1");
    ((oracle.security.jps.service.idstore.IdentityStoreService) oracle.security.jps.JpsContextFactory.getContextFactory()
      .getContext().getServiceInstance(oracle.security.jps.service.idstore.IdentityStoreService.class)).refresh();
    ContentServerRepository repository = new ContentServerRepository(new File(dir, "host"));
    org.eclipse.jetty.server.Server server = null;
    try
    {
      Application receipts = repository.application();
      DefinitionManager<Application> applications = new DefinitionManager<Application>(Application.class);
      // The stored id is written back onto the application, because the group name and
      // REPOSITORY_APP_ID below are derived from it. For example, id 3 gives group IPMSYS_APP_3,
      // and modifyDefinition then saves that context data.
      receipts.setId(applications.storeDefinition(receipts, null).getId());
      String group = "IPMSYS_APP_" + receipts.getId();
      receipts.getContextData().put("IpmSecurityGroupAppDocuments", group);
      receipts.getContextData().put("REPOSITORY_APP_ID", String.valueOf(receipts.getId()));
      applications.modifyDefinition(receipts, null);
      zendatra.data.DataBinder binder = new zendatra.data.DataBinder();
      // One binder is reused for both services, so the ADD_ROLE call still carries the group name
      // and description set for ADD_GROUP.
      binder.putLocal("dGroupName", group);
      binder.putLocal("dDescription", "Receipts");
      Host.runService("ADD_GROUP", binder);
      binder.putLocal("dRoleName", "clerk");
      binder.putLocal("dPrivilege", "15");
      Host.runService("ADD_ROLE", binder);
      for (String user : new String[] {"ipmagent", "weblogic"})
      {
        // Both the agent user and the server user get the clerk role with privilege 15 directly in
        // the security table.
        Host.getWorkspace().executeSQL("INSERT INTO UserSecurityAttributes VALUES ('" + user + "', 'clerk', 'role', 15)");
      }
      String id = new ServicesFactoryManager().getServicesFactory().getDocumentService().createDocument(
        new ByteArrayInputStream("receipt 42".getBytes(StandardCharsets.UTF_8)), "receipt.txt", receipts.toNameId(),
        new ArrayList<Document.FieldValue>(), false);

      // The server starts only after the data is in place. If any step above throws, server stays
      // null, and that is why the finally block checks it.
      server = weblogic.Server.startWebServices(0);
      HttpURLConnection c = (HttpURLConnection) new URL(server.getURI() + "/faces/Pages/RetrieveDoc.jspx?documentId=" + id).openConnection();
      c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("weblogic:welcome1".getBytes()));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      c.getInputStream().transferTo(out);
      assertTrue(out.toString("UTF-8").contains("file: receipt 42"), out.toString("UTF-8"));
    }
    finally
    {
      if (server != null)
      {
        server.stop();
      }
      repository.stop();
    }
  }
}

/*
 * Defines an invoices application with one text field on a content server and stores three
 * one-page documents, two for vendor ACME and one for Other. It saves a search for ACME and then
 * drives the UI pages over HTTP. First it runs the saved search from its form and lists the
 * results. Next it builds a search with a prompt and runs it with a value. In a fresh session it
 * builds a search whose value comes from the value dialog. Last it reads the first result's
 * properties after attaching a sticky note. The pages keep their state in the session, so a
 * default cookie manager carries the session cookie between requests.
 */
package oracle.imaging.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;

import oracle.imaging.Application;
import oracle.imaging.ContentServerRepository;
import oracle.imaging.Definition;
import oracle.imaging.Document;
import oracle.imaging.FieldType;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.commonagent.ServicesFactoryManager;
import oracle.imaging.search.SearchServiceImpl;
import zendatra.host.Host;
import zendatra.shared.MetaFieldUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The UI's search form and results (SearchExecutionBean and the session's search results cache, as the pages declare them) over a content server. */
class SearchPagesTest
{
  @TempDir
  File dir;

  /**
   * Returns the status code, a newline, then the body, and callers split on the first newline to
   * get both. Error statuses are read from the error stream, since the input stream throws on
   * them. Redirects are not followed, so a form command's 302 is seen as is.
   */
  private static String page(org.eclipse.jetty.server.Server server, String path) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL(server.getURI() + "/faces/Pages/" + path).openConnection();
    c.setInstanceFollowRedirects(false);
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("weblogic:welcome1".getBytes()));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    (c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).transferTo(out);
    return c.getResponseCode() + "\n" + out.toString("UTF-8");
  }

  @Test
  void aSavedSearchRunsFromItsFormAndItsResultsAreListed() throws Exception
  {
    ContentServerRepository repository = new ContentServerRepository(new File(dir, "host"), "system.appId", "xIpmAppId");
    org.eclipse.jetty.server.Server server = null;
    try
    {
      Application invoices = repository.application("IpmSecurityGroupAppDocuments", "Public", "REPOSITORY_APP_ID", "7");
      Application.FieldDefinition vendor = new Application.FieldDefinition("Vendor", FieldType.TEXT);
      // Field id 1 links this definition to the NameId(1) used in the search's column and
      // condition. It also links it to FIELD_1_REPOSITORY_NAME, which maps it to the xVendor
      // metadata field.
      vendor.setId(1);
      vendor.setLength(40);
      invoices.getFieldDefinitions().add(vendor);
      invoices.getContextData().put("FIELD_1_REPOSITORY_NAME", "xVendor");
      invoices.getDocumentSecurity().add(new Application.DocumentSecurity(repository.admin.getUser(), true));
      // Both metadata fields are created before any document is stored: xIpmAppId is the
      // application id field given to the repository, and xVendor holds the vendor.
      for (String field : new String[] {"xIpmAppId", "xVendor"})
      {
        MetaFieldUtils.updateMetaData(Host.getWorkspace(), null, field, field, "Text", "0", "1", "1", "0", "", "", "", "", "1", true);
      }
      invoices.setId(new DefinitionManager<Application>(Application.class).storeDefinition(invoices, null).getId());
      Host.getWorkspace().executeSQL("INSERT INTO UserSecurityAttributes VALUES ('weblogic', 'admin', 'role', 15)");
      // ACME is stored twice so that the EQUAL condition on ACME matches two rows while Other
      // matches one.
      for (String name : new String[] {"ACME", "ACME", "Other"})
      {
        new ServicesFactoryManager().getServicesFactory().getDocumentService().createDocument(new ByteArrayInputStream(ContentServerRepository.tiff(1)),
          name + ".tif", invoices.toNameId(), Arrays.asList(new Document.FieldValue(vendor, name)), false);
      }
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
      condition.setSearchValue(new oracle.imaging.SearchValue(oracle.imaging.SearchValue.Type.TEXT, "ACME"));
      search.getSearchExpressions().add(new Search.ApplicationExpression(invoices.toNameId(), condition));
      search.getSecurity().add(new Definition.Security(repository.admin.getUser(), true));
      new SearchServiceImpl(repository.admin).createSearch(search);

      System.setProperty("axf.database", "jdbc:h2:mem:searchpages;DB_CLOSE_DELAY=-1");
      System.setProperty("ebs.database", "jdbc:h2:mem:searchpagesebs;DB_CLOSE_DELAY=-1");
      System.setProperty("jps.users", "weblogic:Administrators");
      System.setProperty("weblogic.users", "weblogic/welcome1");
      ((oracle.security.jps.service.idstore.IdentityStoreService) oracle.security.jps.JpsContextFactory.getContextFactory()
        .getContext().getServiceInstance(oracle.security.jps.service.idstore.IdentityStoreService.class)).refresh();
      // A fresh cookie manager starts the session in which the form command leaves the search for
      // the results page to read.
      java.net.CookieHandler.setDefault(new java.net.CookieManager());
      server = weblogic.Server.startWebServices(0);
      String[] form = page(server, "SearchForm.jspx?command=search&search=By%20vendor").split("\n", 2);
      assertEquals("302", form[0], form[1]);
      String results = page(server, "SearchResults.jspx");
      assertTrue(results.contains("search: By vendor") && results.contains("rows: 2") && results.contains("columns: [Vendor]"), results);
      // Result ids are digits, a dot, then word characters, and both listed rows must carry ACME
      // in the Vendor column.
      assertTrue(results.matches("(?s).*results: \\[\\d+\\.\\w+ \\[ACME\\], \\d+\\.\\w+ \\[ACME\\]\\].*"), results);

      // a search built on its page, run with its parameter
      String[] built = page(server, "SearchBuilder.jspx?command=save&name=Vendors&application=" + invoices.getId() + "&field=1&prompt=Vendor%20name").split("\n", 2);
      assertEquals("302", built[0], built[1]);
      // The save redirected, and the results page now shows the built search with its prompt as
      // the only parameter.
      String parameters = page(server, "SearchResults.jspx");
      assertTrue(parameters.contains("search: Vendors") && parameters.contains("parameters: [Vendor name]"), parameters);
      // Filling the prompt with Other narrows the Vendors search to the single Other document.
      String run = page(server, "SearchResults.jspx?command=run&value=Other");
      assertTrue(run.contains("search: Vendors") && run.contains("rows: 1") && run.matches("(?s).*results: \\[\\d+\\.\\w+ \\[Other\\]\\].*"), run);

      // in a new session, a search whose condition takes its value from the value dialog
      java.net.CookieHandler.setDefault(new java.net.CookieManager());
      // Here the value command fixes the condition's value, so the later save and run need no
      // parameter and find both ACME documents.
      String value = page(server, "SearchBuilder.jspx?command=value&name=ACME%20only&application=" + invoices.getId() + "&field=1&value=ACME");
      assertTrue(value.contains("condition: Vendor ACME"), value);
      assertEquals("302", page(server, "SearchBuilder.jspx?command=save").split("\n", 2)[0]);
      String acme = page(server, "SearchResults.jspx?command=run");
      assertTrue(acme.contains("search: ACME only") && acme.contains("parameters: []") && acme.contains("rows: 2"), acme);

      // the first document's properties, as the viewer's properties panel shows them
      String id = results.replaceAll("(?s).*results: \\[(\\d+\\.\\w+) .*", "$1");
      oracle.imaging.rendering.annotation.AnnotationSet notes = new oracle.imaging.rendering.annotation.AnnotationSet();
      oracle.external.annots.NoteAnnot note = new oracle.external.annots.NoteAnnot();
      note.setPageNumber(1);
      note.setNoteText("pay by Friday");
      notes.addAnnotation(note);
      // The note set is serialized to XML and handed over as a text/xml data handler for the
      // document's annotations.
      new ServicesFactoryManager().getServicesFactory().getDocumentService().setAnnotations(id, new javax.activation.DataHandler(
        new javax.mail.util.ByteArrayDataSource(new oracle.imaging.rendering.annotation.AnnotSerializer().serializeAnnotations(notes), "text/xml")));
      String properties = page(server, "DocumentProperties.jspx?documentId=" + id);
      // The sticky-note pattern allows no comma around the text, so the note must appear within a
      // single list entry.
      assertTrue(properties.contains("mode: VIEW") && properties.contains("application: Invoices")
        && properties.contains("fields: [Vendor=ACME]") && properties.contains("rejected: false")
        && properties.matches("(?s).*stickyNotes: \\[[^,]*pay by Friday[^,]*\\].*"), properties);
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

/*
 * Drives the imaging REST endpoints end to end over HTTP, against a content-server repository kept
 * in a per-test temporary directory. Before each test, groups, roles and a user are seeded through
 * host services, and the web services are started on a free port. Every request then goes through
 * call, which records the status and keeps the first session cookie, so later requests run in the
 * same server session. The tests define applications, searches and inputs, create and copy
 * documents, export and re-import definitions, and check the statuses the services give for bad
 * queries, unknown names and missing rights.
 */
package oracle.imaging.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import oracle.imaging.ContentServerRepository;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;

/**
 * The imaging REST services on the application server stand-in: an application defined through
 * REST is the one its documents, searches and inputs then use, in the caller's session.
 */
class ImagingRestServicesTest
{
  /**
   * JSON fragment that grants the one user the four listed definition permissions; it is spliced
   * into each definition body so the caller can later read, change and delete what it created.
   */
  private static final String SECURITY = "\"security\":[{\"name\":\"weblogic\",\"type\":\"USER\",\"permissions\":{\"view\":1,\"modify\":1,\"delete\":1,\"grantAccess\":1}}]";

  /**
   * JUnit gives each test a fresh directory, so the repository built on it starts empty every
   * time.
   */
  @TempDir
  File dir;
  private ContentServerRepository repository;
  private org.eclipse.jetty.server.Server server;
  /**
   * HTTP status of the most recent call; tests read it after calls whose body they ignore.
   */
  private int status;
  /**
   * Cookie name=value pair from the first Set-Cookie seen; null makes the next call open a new
   * session, which is how the rights check switches users.
   */
  private String session;
  /**
   * user:password pair sent as Basic credentials on every call; a test that reassigns it must also
   * clear session.
   */
  private String user = "weblogic:welcome1";

  @BeforeEach
  void start() throws Exception
  {
    // The two extra arguments come back as a detail pair of the connection named Content, as the
    // first test checks.
    repository = new ContentServerRepository(new File(dir, "host"), "system.appId", "xIpmAppId");
    // The group, a role in that group and a user holding the role must exist in the host before an
    // application names the group in its context data.
    host("ADD_GROUP", "dGroupName", "IPMSYS_APP_1");
    host("ADD_ROLE", "dRoleName", "clerk", "dGroupName", "IPMSYS_APP_1", "dPrivilege", "15");
    host("ADD_USER", "dName", "weblogic", "AttributeInfo", "role,clerk,15");
    // These properties are read by the identity store when it refreshes, so they are set before
    // the refresh below; jdoe belongs to users rather than Administrators.
    System.setProperty("jps.users", "weblogic:Administrators;jdoe:users");
    System.setProperty("weblogic.users", "weblogic/welcome1,jdoe/pw1");
    ((oracle.security.jps.service.idstore.IdentityStoreService) oracle.security.jps.JpsContextFactory.getContextFactory()
      .getContext().getServiceInstance(oracle.security.jps.service.idstore.IdentityStoreService.class)).refresh();
    // Port 0 lets the server pick a free port; call reads the real address back through
    // server.getURI().
    server = weblogic.Server.startWebServices(0);
  }

  @AfterEach
  void stop() throws Exception
  {
    server.stop();
    repository.stop();
  }

  /**
   * Builds a binder from alternating key and value arguments and runs the named host service; an
   * odd argument count throws ArrayIndexOutOfBoundsException at the last key.
   */
  private static void host(String service, String... keyValues)
  {
    DataBinder binder = new DataBinder();
    for (int i = 0; i < keyValues.length; i += 2)
    {
      binder.putLocal(keyValues[i], keyValues[i + 1]);
    }
    Host.runService(service, binder);
  }

  /**
   * Sends one request under /rest/ with Basic credentials and any held session cookie, records the
   * status, and returns the body as UTF-8 text; type is only sent when body is non-null.
   */
  private String call(String method, String path, String type, byte[] body) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL(server.getURI() + "/rest/" + path).openConnection();
    c.setRequestMethod(method);
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes()));
    if (session != null)
    {
      c.setRequestProperty("Cookie", session);
    }
    if (body != null)
    {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", type);
      // The body is written before getResponseCode, which is what actually sends the request.
      c.getOutputStream().write(body);
    }
    status = c.getResponseCode();
    String cookie = c.getHeaderField("Set-Cookie");
    // Only the first cookie is kept; a later Set-Cookie does not replace it.
    if (session == null && cookie != null)
    {
      // Keeps the name=value part and drops attributes, so "S=abc; Path=/" becomes "S=abc".
      session = cookie.split(";")[0];
    }
    // HttpURLConnection throws from getInputStream for statuses of 400 and up, so error bodies are
    // read from the error stream instead.
    InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toString("UTF-8");
  }

  private String json(String method, String path, String body) throws Exception
  {
    return call(method, path, "application/json", body.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * URLEncoder turns spaces into +, which is replaced by %20, so "Amount eq 42" becomes
   * ?q=Amount%20eq%2042.
   */
  private static String q(String query) throws Exception
  {
    return "?q=" + URLEncoder.encode(query, "UTF-8").replace("+", "%20");
  }

  @Test
  void anApplicationDefinedThroughRestHoldsDocumentsSearchesAndInputs() throws Exception
  {
    // The metadata field xAmount has to exist before the application maps its field 1 onto it
    // through FIELD_1_REPOSITORY_NAME.
    host("ADD_METADEF", "dName", "xAmount", "dType", "Text", "dIsEnabled", "1", "dIsSearchable", "1");
    // Defines Receipts on the connection named Content with one number field; the response body is
    // the plain success sentence.
    assertEquals("Create operation successful.", json("POST", "applications", "{\"name\":\"Receipts\",\"properties\":{\"repository\":"
      + "{\"name\":\"Content\"},\"fastCheckIn\":true},\"contextData\":{\"IpmSecurityGroupAppDocuments\":\"IPMSYS_APP_1\",\"REPOSITORY_APP_ID\":\"1\","
      + "\"FIELD_1_REPOSITORY_NAME\":\"xAmount\"},"
      + SECURITY + ",\"documentSecurity\":[{\"name\":\"weblogic\",\"type\":\"USER\",\"permissions\":{\"view\":true,\"write\":true}}],"
      + "\"fieldDefinitions\":[{\"id\":1,\"name\":\"Amount\",\"type\":\"NUMBER\"}]}"));
    // Filtering by name and expanding properties makes the repository reference come back with the
    // id of the repository's connection.
    String apps = call("GET", "applications" + q("name eq \"Receipts\"") + "&expand=properties", null, null);
    assertTrue(apps.contains("\"repository\":{\"id\":" + repository.connection.getId() + ",\"name\":\"Content\"}"), apps);
    assertTrue(apps.contains("\"fastCheckIn\":true"), apps);
    assertTrue(call("GET", "connections/Content?expand=details", null, null).contains("\"system.appId\":\"xIpmAppId\""));

    String uploaded = call("POST", "documentContent/scan.txt", "application/octet-stream", "scanned page".getBytes());
    // The upload answers with a sentence around a token; the regex cuts it down to the token
    // alone, which the create path then names.
    String token = uploaded.replaceAll("Document uploaded with token (.*)\\.", "$1");
    // the field values given in the query (by the field's name)
    String id = call("POST", "documents/create/" + token + "/Receipts/false" + q("Amount eq 42"), null, null);
    // A created id is digits, a dot, IPM_ and digits; the part after the dot is later expected as
    // the DOCUMENT_ID column.
    assertTrue(id.matches("\\d+\\.IPM_\\d+"), id);
    String document = call("GET", "documents/" + id + "?expand=fieldValues", null, null);
    assertTrue(document.contains("\"applicationName\":\"Receipts\""), document);
    // The value comes back typed TEXT, matching the dType of xAmount, though the application
    // declared the field NUMBER.
    assertTrue(document.contains("\"name\":\"Amount\",\"type\":\"TEXT\",\"value\":\"42\""), document);
    assertEquals("scanned page", call("GET", "documentContent/" + id, null, null));
    // a digit run past the int range is kept as given
    call("PUT", "documents/" + id + "/update/null/false" + q("Amount eq 3000000000"), null, null);
    // 3000000000 is above Integer.MAX_VALUE (2147483647), yet the update still answers 200.
    assertEquals(200, status);

    // The lazy .*? stops at the first "id": in the listing and keeps only its digits, used from
    // here on as the application id.
    String appId = apps.replaceAll("(?s).*?\"id\":(\\d+).*", "$1");
    // Reference to the application by id and name, reused in the search and input bodies.
    String app = "{\"id\":" + appId + ",\"name\":\"Receipts\"}";
    json("POST", "searches", "{\"name\":\"All receipts\",\"properties\":{\"maxRows\":10}," + SECURITY + ",\"searchExpressions\":"
      + "[{\"applicationId\":" + app + "}],\"resultColumns\":[{\"columnTitle\":\"Document\",\"selectedFields\":[{\"applicationId\":"
      + app + ",\"property\":\"DOCUMENT_ID\"}]},{\"columnTitle\":\"Created by\",\"selectedFields\":[{\"applicationId\":"
      + app + ",\"property\":\"CREATED_BY_NAME\"}]},{\"columnTitle\":\"Created\",\"selectedFields\":[{\"applicationId\":"
      + app + ",\"property\":\"CREATE_DATE\"}]}]}");
    // The search is named in the path, its space written as %20.
    String found = call("GET", "searches/All%20receipts/execute", null, null);
    // Expects three TEXT columns in order: the id part after the dot, the creating user, and a
    // date starting yyyy-mm-dd; for id 12.IPM_34 the first column is IPM_34.
    assertTrue(found.matches("(?s).*\"documentId\":\"" + id + "\",\"columnValues\":\\[\\{\"type\":\"TEXT\",\"value\":\""
      + id.substring(id.indexOf('.') + 1) + "\"\\},\\{\"type\":\"TEXT\",\"value\":\"weblogic\"\\},"
      + "\\{\"type\":\"TEXT\",\"value\":\"\\d{4}-\\d\\d-\\d\\d [^\"]+\"\\}\\].*"), found);

    // Input Scans maps input section 1 to the field Amount of Receipts.
    json("POST", "inputs", "{\"name\":\"Scans\",\"properties\":{\"priority\":1},\"sourceProperties\":{\"inputSource\":"
      + "\"Control Input Source\"},\"mappings\":{\"application\":{\"name\":\"Receipts\"},\"primaryMappings\":[{\"inputSection\":\"1\","
      + "\"applicationField\":{\"name\":\"Amount\"}}]}," + SECURITY + "}");
    // Sets the input online; the query for online inputs that follows must then list it with the
    // application reference.
    json("PUT", "inputs/Scans/state", "{\"field\":\"ONLINE\",\"value\":true}");
    String online = call("GET", "inputs" + q("ability eq \"online\""), null, null);
    assertTrue(online.contains("\"application\":" + app), online);
  }

  @Test
  void definitionsAreExportedValidatedAndImportedAgain() throws Exception
  {
    // Minimal application with one field, enough for a search to select field id 1.
    json("POST", "applications", "{\"name\":\"Receipts\",\"properties\":{\"repository\":{\"name\":\"Content\"}}," + SECURITY
      + ",\"fieldDefinitions\":[{\"id\":1,\"name\":\"Amount\",\"type\":\"NUMBER\"}]}");
    // Replaces everything around the first id in the response, turning the whole body into an {id,
    // name} reference.
    String app = call("GET", "applications/Receipts", null, null).replaceAll("(?s).*?\"id\":(\\d+).*", "{\"id\":$1,\"name\":\"Receipts\"}");
    json("POST", "searches", "{\"name\":\"By amount\",\"properties\":{\"maxRows\":10}," + SECURITY + ",\"searchExpressions\":"
      + "[{\"applicationId\":" + app + "}],\"resultColumns\":[{\"columnTitle\":\"Amount\",\"selectedFields\":[{\"applicationId\":"
      + app + ",\"fieldId\":{\"id\":1}}]}]}");
    // Exports the application and the search in one body, which is posted back below.
    String export = call("GET", "importexport/performexport?appName=Receipts&searchName=By%20amount", null, null);
    assertEquals(200, status, export);
    assertEquals("No error found in the import data definition.", json("POST", "importexport/performvalidation", export));
    // Pointing the export at connection Elsewhere instead of Content must fail validation with the
    // code checked.
    assertTrue(json("POST", "importexport/performvalidation", export.replace("\"Content\"", "\"Elsewhere\""))
      .contains("TCM-00026"));

    // Both definitions are deleted, the search, which refers to the application, first, so the
    // import below creates them anew.
    call("DELETE", "searches/By%20amount", null, null);
    call("DELETE", "applications/Receipts", null, null);
    String summary = json("PUT", "importexport/performimport", export);
    assertTrue(summary.contains("\"definitionType\":\"APPLICATION\",\"status\":\"CREATED\""), summary);
    assertTrue(summary.contains("\"definitionType\":\"SEARCH\",\"status\":\"CREATED\""), summary);
    String imported = call("GET", "applications/Receipts", null, null).replaceAll("(?s).*?\"id\":(\\d+).*", "$1");
    String search = call("GET", "searches/By%20amount?expand=all", null, null);
    // The imported search must point at the id the import gave the application.
    assertTrue(search.contains("\"applicationId\":{\"id\":" + imported), search);
    // A second import of the same export finds the application present and reports it MODIFIED,
    // not CREATED.
    String again = json("PUT", "importexport/performimport", export);
    assertTrue(again.contains("\"definitionType\":\"APPLICATION\",\"status\":\"MODIFIED\""), again);

    // only the imaging administrator imports and exports
    user = "jdoe:pw1";
    // Clearing session forces a new session under the new credentials; otherwise the old cookie
    // would still be sent.
    session = null;
    call("GET", "importexport/performexport?appName=Receipts", null, null);
    assertEquals(403, status);
    json("PUT", "importexport/performimport", export);
    assertEquals(403, status);
  }

  @Test
  void aDocumentIsCopiedToAnotherApplicationWithItsAnnotations() throws Exception
  {
    // Two applications with the same group and a document permission that allows standard
    // annotations; Archive is the copy target.
    for (String name : new String[] {"Receipts", "Archive"})
    {
      json("POST", "applications", "{\"name\":\"" + name + "\",\"properties\":{\"repository\":{\"name\":\"Content\"}},"
        + "\"contextData\":{\"IpmSecurityGroupAppDocuments\":\"IPMSYS_APP_1\",\"REPOSITORY_APP_ID\":\"1\"}," + SECURITY
        + ",\"documentSecurity\":[{\"name\":\"weblogic\",\"type\":\"USER\",\"permissions\":{\"view\":true,\"write\":true,"
        + "\"annotateStandard\":true}}]}");
    }
    // tiff(1) gives a one-page image; the upload answer is cut to its token as in the first test.
    String token = call("POST", "documentContent/scan.tif", "application/octet-stream", ContentServerRepository.tiff(1))
      .replaceAll("Document uploaded with token (.*)\\.", "$1");
    String id = call("POST", "documents/create/" + token + "/Receipts/false", null, null);
    // the pages of a rendition, written with spaces or not as numbers
    call("GET", "documentContent/rendition/" + id + "/false/false/TIFF/%5B1,%201%5D", null, null);
    assertEquals(200, status);
    // A page list that is not numbers answers 400.
    call("GET", "documentContent/rendition/" + id + "/false/false/TIFF/one", null, null);
    assertEquals(400, status);
    // a document without annotations is copied with none
    json("POST", "documents/" + id + "/copy/Archive/true", "{}");
    assertEquals(200, status);
    // Adds one note on page 1, sent as an annotation set in XML with a plain text content type.
    call("POST", "documents/" + id + "/annotation", "text/plain", ("<AnnotationSet><version>1</version><noteAnnot><annType>NOTE"
      + "</annType><pageNumber>1</pageNumber><noteText>pay soon</noteText></noteAnnot></AnnotationSet>").getBytes());
    // The copy answer is the new document's id, used below to read it and its annotations back.
    String copy = json("POST", "documents/" + id + "/copy/Archive/true", "{}");
    assertEquals(200, status, copy);
    assertTrue(call("GET", "documents/" + copy, null, null).contains("\"applicationName\":\"Archive\""));
    String notes = call("GET", "documents/" + copy + "/annotation", null, null);
    assertTrue(notes.contains("pay soon"), notes);
  }

  @Test
  void queriesNamesAndRightsAreCheckedAsTheServicesSay() throws Exception
  {
    // An unknown operator makes the query unparsable: the body says so and the status is 400.
    assertTrue(call("GET", "applications" + q("name xx \"Receipts\""), null, null).contains("could not be parsed"));
    assertEquals(400, status);
    // The ne operator is refused with 400 as well.
    call("GET", "applications" + q("name ne \"Receipts\""), null, null);
    assertEquals(400, status);
    // a group on the right keeps its own operands, and the outer operator stays
    String nested = "name eq \"Receipts\" and (id eq 1 or id eq 2)";
    // Parsing and then printing must give back the input exactly, parentheses included.
    assertEquals(nested, new oracle.imaging.rest.query.QueryParser().parse(nested).toString());
    // Unknown names answer 404 for applications, connections and search execution alike.
    call("GET", "applications/Nothing", null, null);
    assertEquals(404, status);
    call("GET", "connections/Nothing", null, null);
    assertEquals(404, status);
    call("GET", "searches/Nothing/execute", null, null);
    assertEquals(404, status);
    json("POST", "applications", "{\"name\":\"Receipts\"," + SECURITY + "}");
    // A name that differs only in case from an existing one is refused with 500.
    json("POST", "applications", "{\"name\":\"receipts\"," + SECURITY + "}");
    assertEquals(500, status);
    // Deleting Receipts removes the only application, so the listing then answers with the
    // no-match sentence.
    call("DELETE", "applications/Receipts", null, null);
    assertEquals(200, status);
    assertEquals("No matching definitions were found.", call("GET", "applications", null, null));
    // a body whose field has the wrong type resolves to a bad request
    assertEquals(400, oracle.imaging.rest.mapper.ErrorDetailResolverFactory.getFactory().getErrorDetailResolver()
      .resolve(new com.fasterxml.jackson.databind.JsonMappingException(null, "Cannot deserialize")).getStatus());
  }
}

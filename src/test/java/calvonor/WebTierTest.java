/*
 * Runs the web tier end to end against a real host. One host is started in DOMAIN/ucm/cs for the
 * whole class, a listener is opened on a free port, and that port is written into the config.cfg
 * of both cs and ibr. The web server then starts on another free port, with the domain, users and
 * credentials passed as system properties. Each test sends requests through call, dav, a plain
 * connection or a JMS session and matches the status and body text. All tests share one host and
 * its data, and JUnit does not fix their order.
 */
package calvonor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zendatra.host.Host;
import zendatra.host.HostListener;

/**
 * The content server's web tier deployed on the application server stand-in, in front of the
 * host's listener: the domain's server lives in DOMAIN/ucm/cs, its port in its config.cfg.
 */
class WebTierTest
{
  @TempDir
  static File domain;
  /**
   * The host's listener, bound to port 0 so the system picks a free port; its real port is read
   * back for config.cfg.
   */
  static HttpServer listener;
  /**
   * The web server under test, stopped once after all tests.
   */
  static org.eclipse.jetty.server.Server web;
  static String base;

  @BeforeAll
  static void start() throws Exception
  {
    // The content server lives in DOMAIN/ucm/cs, so the host starts there before the listener
    // opens.
    File cs = new File(domain, "ucm/cs");
    Host.start(cs);
    listener = HostListener.listen(0);
    // the refinery's web tier is pointed at the same listener
    for (String server : new String[] {"cs", "ibr"})
    {
      // mkdirs creates each config folder before writing. Each config.cfg holds only the
      // listener's actual port, taken from getAddress because port 0 was asked for.
      new File(domain, "ucm/" + server + "/config").mkdirs();
      Files.writeString(new File(domain, "ucm/" + server + "/config/config.cfg").toPath(),
        "IntradocServerPort=" + listener.getAddress().getPort() + "\n");
    }
    // These properties are set before startWebServices runs. The domain home locates
    // ucm/<server>/config, the users property lists the accepted user/password pairs, and the
    // credentials property names the user the grant service accepts.
    System.setProperty("domain.home", domain.getPath());
    System.setProperty("idc.home", new File(domain, "idc").getPath());
    System.setProperty("weblogic.users", "weblogic/welcome1,sysadmin/welcome1");
    System.setProperty("jps.credentials", "oracle.wsm.security/MA_CSF_KEY=weblogic:welcome1");
    // Tracing stays on for the whole class; the JMS test counts service answers in what reaches
    // System.err.
    System.setProperty("host.trace", "true");
    // Port 0 again lets the system choose; base takes the real port from the server's URI.
    web = weblogic.Server.startWebServices(0);
    base = "http://localhost:" + web.getURI().getPort();
  }

  @AfterAll
  static void stop() throws Exception
  {
    // The web server stops before the listener it forwards to.
    web.stop();
    listener.stop(0);
    System.clearProperty("domain.home");
    System.clearProperty("host.trace");
  }

  /** The answer to a request (method, path, user or null, content type and body or null). */
  static String call(String method, String path, String user, String type, String body) throws Exception
  {
    // Opens the connection on base + path. With a user it sends Basic credentials for that user
    // with the shared test password. With a body it writes the body as UTF-8 under the given
    // content type.
    HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
    c.setRequestMethod(method);
    if (user != null)
    {
      c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":welcome1").getBytes()));
    }
    if (body != null)
    {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", type);
      c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    }
    // Statuses of 400 and above are read from the error stream, which can be null when no body
    // came back. The answer is the status, a space and the body, for example "404 " with nothing
    // after it.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    return c.getResponseCode() + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
  }

  @Test
  void contentServerFilterPassesRequestsToTheServerAsTheirUser() throws Exception
  {
    // PING_SERVER answers with the user it ran as, so the first request shows the caller's
    // identity reaching the server. A POST without credentials runs as anonymous.
    assertTrue(call("GET", "/cs/idcplg?IdcService=PING_SERVER", "weblogic", null, null)
      .contains("StatusMessage=You are logged in as 'weblogic'."));
    assertTrue(call("POST", "/cs/idcplg", null, "application/x-www-form-urlencoded", "IdcService=PING_SERVER")
      .contains("You are logged in as 'anonymous'."));
    // A request that names no service gets the csNoServiceDefined message.
    assertTrue(call("GET", "/cs/idcplg", "weblogic", null, null).contains("StatusMessage=csNoServiceDefined"));
    // wrong basic credentials are refused, not served as anonymous
    assertTrue(call("GET", "/cs/idcplg?IdcService=PING_SERVER", "nobody", null, null).startsWith("401 "));
  }

  @Test
  void folderRestServiceBrowsesTheServersFolders() throws Exception
  {
    // The create's answer is not checked; the browse below shows the result.
    call("POST", "/cs/idcplg?IdcService=FLD_CREATE_FOLDER&fParentGUID=FLD_ROOT&fFolderName=Projects", "sysadmin", null, null);
    String browse = call("GET", "/cs/rest/wcc/api/v1.1/folders/browse", "sysadmin", null, null);
    // The browse answer is JSON, and the folder name is matched as text; the whole answer is the
    // failure message.
    assertTrue(browse.startsWith("200 ") && browse.contains("\"fFolderName\":\"Projects\""), browse);
    // the server's rules hold for the caller: a user without rights may not read the root
    assertTrue(call("GET", "/cs/rest/wcc/api/v1.1/folders/browse", "weblogic", null, null).contains("csFldNoPermissionToOperation"));
    // a folder's file is downloaded by its GUID, which the server's database resolves
    newFile(newFolder("Downloads"), "DOWN1");
    // FLD_INFO through the generic REST call answers JSON with the file's details.
    String info = call("GET", "/cs/rest/wcc/api/v1.1/generic/invoke?IdcService=FLD_INFO&path=/Downloads/down1.txt", "sysadmin", null, null);
    // The leading greedy .* makes the pattern capture the last fFileGUID in the answer. If no GUID
    // is present, the whole answer stays unchanged and the download below fails.
    String file = info.replaceAll("(?s).*\"fFileGUID\":\"([^\"]*)\".*", "$1");
    // newFile makes a file's content equal to its document name, so DOWN1's download reads "200
    // DOWN1".
    assertEquals("200 DOWN1", call("GET", "/cs/rest/wcc/api/v1.1/folders/files/" + file + "/data", "sysadmin", null, null));
    // A GUID the database does not know answers 404.
    assertTrue(call("GET", "/cs/rest/wcc/api/v1.1/folders/files/NOSUCHFILE/data", "sysadmin", null, null).startsWith("404 "));
  }

  /**
   * A SOAP grant request. CS_WEBKEY names the server by its web key cs, and the business object is
   * given by application, type, key and value entries. A user context entry and a user name
   * follow.
   */
  static final String GRANT = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
    + "<ns:execute xmlns:ns=\"http://service.axf.imaging.oracle/\"><request><commandNamespace>AF_GRANT_ACCESS</commandNamespace>"
    + "<requestParameters><entry><key>CS_WEBKEY</key><value>cs</value></entry><entry><key>application</key><value>EBS</value></entry>"
    + "<entry><key>businessObjectType</key><value>PO</value></entry><entry><key>businessObjectKey1</key><value>PO_ID</value></entry>"
    + "<entry><key>businessObjectValue1</key><value>42</value></entry></requestParameters><solutionNamespace>AF</solutionNamespace>"
    + "<userContext><entry><key>RESP_ID</key><value>7</value></entry></userContext><username>jdoe</username></request>"
    + "</ns:execute></S:Body></S:Envelope>";

  @Test
  void grantServiceGrantsAccessAndAnswersTheSearchAddress() throws Exception
  {
    // A granted request answers with an OPEN_BROWSER command whose address carries an afGuid
    // parameter.
    String answer = call("POST", "/cs/idcws/AfGrantService", "weblogic", "text/xml", GRANT);
    assertTrue(answer.contains("<command>OPEN_BROWSER</command>") && answer.contains("afGuid="), answer);
    // only the user the credential store names may grant access
    assertTrue(call("POST", "/cs/idcws/AfGrantService", "sysadmin", "text/xml", GRANT).contains("<errorMessage>"));
  }

  @Test
  void grantServiceRefusesARequestWithoutParameters() throws Exception
  {
    // The greedy pattern removes everything from the opening requestParameters tag to the closing
    // userContext tag, so the solution namespace between them goes too. Only commandNamespace and
    // username stay in the request.
    String answer = call("POST", "/cs/idcws/AfGrantService", "weblogic", "text/xml", GRANT.replaceAll("<requestParameters>.*</userContext>", ""));
    assertTrue(answer.contains("<errorCode>TCM-91019</errorCode>"), answer);
  }

  @Test
  void messageBeansRunTheQueuedServiceOnTheirServer() throws Exception
  {
    // System.err is swapped for an auto-flushing buffer so the answers printed while the messages
    // are handled can be counted. The finally block restores the old stream even when the test
    // fails.
    java.io.ByteArrayOutputStream trace = new java.io.ByteArrayOutputStream();
    java.io.PrintStream err = System.err;
    System.setErr(new java.io.PrintStream(trace, true));
    try
    {
      // The connection factory and both queues are looked up by name in the default JNDI context.
      javax.jms.Connection connection = ((javax.jms.ConnectionFactory) new javax.naming.InitialContext()
        .lookup("jms/ipm/IpmConnectionFactory")).createConnection();
      javax.jms.Session session = connection.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
      // The same PING_SERVER message goes to the response queue and the request queue. Each is
      // handled on its server, so two answers are expected.
      for (String queue : new String[] {"jms/cs/IBRResponseQueue", "jms/cs/IBRRequestQueue"})
      {
        javax.jms.MapMessage message = session.createMapMessage();
        // The service name and its request data travel as string properties of the message, not as
        // map entries.
        message.setStringProperty("IdcService", "PING_SERVER");
        message.setStringProperty("requestData", "");
        session.createProducer((javax.jms.Queue) new javax.naming.InitialContext().lookup(queue)).send(message);
      }
      // Polls every 100 ms for at most 100 rounds, about ten seconds, until the text appears
      // twice. split with limit -1 keeps trailing empty parts, so n occurrences give n+1 pieces: 3
      // means two answers.
      for (int i = 0; i < 100 && trace.toString().split("logged in as 'sysadmin'", -1).length < 3; i++)
      {
        Thread.sleep(100);
      }
      connection.close();
    }
    finally
    {
      System.setErr(err);
    }
    // The final count uses StatusMessageYou..., the field name written straight before its value
    // in the trace, and still expects 3 pieces. The whole trace is the failure message.
    assertEquals(3, trace.toString().split("StatusMessageYou are logged in as 'sysadmin'.", -1).length, trace.toString());
  }

  @Test
  void webdavFilterRunsTheRequestAsTheServersWebdavService() throws Exception
  {
    // Shared is made through the server so the WebDAV tree has a folder in which to create Notes.
    call("POST", "/cs/idcplg?IdcService=FLD_CREATE_FOLDER&fParentGUID=FLD_ROOT&fFolderName=Shared", "sysadmin", null, null);
    // the server's WebDAV answers pass with their status and headers
    java.net.http.HttpResponse<String> options = dav("OPTIONS", "/", null);
    assertEquals("1,2", options.headers().firstValue("DAV").orElse(null), options.headers().toString());
    assertTrue(options.headers().firstValue("Allow").orElse("").contains("MKCOL"), options.headers().toString());
    assertEquals(404, dav("GET", "/Shared/none.txt", null).statusCode());
    // MKCOL of a new collection under Shared answers 201 Created.
    assertEquals(201, dav("MKCOL", "/Shared/Notes/", null).statusCode());
    // The PUT's answer is not checked here; the lock below is taken on the file it writes.
    dav("PUT", "/Shared/Notes/memo.txt", "memo");
    // Asks for an exclusive write lock. The token must come back in the Lock-Token header as
    // <opaquelocktoken:...>, and on failure the status and headers are shown.
    java.net.http.HttpResponse<String> lock = dav("LOCK", "/Shared/Notes/memo.txt", "<?xml version=\"1.0\"?><D:lockinfo xmlns:D=\"DAV:\">"
      + "<D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype><D:owner>me</D:owner></D:lockinfo>");
    assertTrue(lock.headers().firstValue("Lock-Token").orElse("").startsWith("<opaquelocktoken:"), lock.statusCode() + " " + lock.headers());
    // outside the server's web key there is nothing to find
    assertEquals(404, ((HttpURLConnection) new URL(base + "/cs/_dav/other/x").openConnection()).getResponseCode());
    // nor at the bare WebDAV root of the application's context
    assertEquals(404, ((HttpURLConnection) new URL(base + "/cs/_dav").openConnection()).getResponseCode());
  }

  /** The answer to a WebDAV request of sysadmin (a path under the server's WebDAV root, a body or null). */
  static java.net.http.HttpResponse<String> dav(String method, String path, String body) throws Exception
  {
    // HttpURLConnection refuses methods such as MKCOL and LOCK, so the java.net.http client is
    // used, built anew per request and kept on HTTP/1.1. It always authenticates as sysadmin. The
    // path is appended to /cs/_dav/cs/idcplg/webdav, so "/" is the server's WebDAV root. A null
    // body sends no content.
    return java.net.http.HttpClient.newBuilder().version(java.net.http.HttpClient.Version.HTTP_1_1).build().send(
      java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + "/cs/_dav/cs/idcplg/webdav" + path))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("sysadmin:welcome1".getBytes()))
        .method(method, body == null ? java.net.http.HttpRequest.BodyPublishers.noBody() : java.net.http.HttpRequest.BodyPublishers.ofString(body))
        .build(), java.net.http.HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void webdavFilterPutsAFileIntoAFolderAndItsNextRevision() throws Exception
  {
    newFolder("Drop");
    // Both PUTs go to one path and both answer 201. The second stores new content, which the GET
    // then reads back.
    String put = call("PUT", "/cs/_dav/cs/idcplg/webdav/Drop/note.txt", "sysadmin", "text/plain", "first");
    assertTrue(put.startsWith("201 "), put);
    assertTrue(call("PUT", "/cs/_dav/cs/idcplg/webdav/Drop/note.txt", "sysadmin", "text/plain", "second").startsWith("201 "));
    assertEquals("200 second", call("GET", "/cs/_dav/cs/idcplg/webdav/Drop/note.txt", "sysadmin", null, null));
  }

  @Test
  void genericRestServiceRunsTheNamedServiceWithItsFile() throws Exception
  {
    // The multipart body is built by hand. Each field part is the boundary, a Content-Disposition
    // line with the name, a blank line and the value.
    String boundary = "b0undary";
    StringBuilder form = new StringBuilder();
    for (String[] field : new String[][] {{"IdcService", "CHECKIN_UNIVERSAL"}, {"dDocTitle", "Memo"}, {"dDocType", "Document"},
      {"dSecurityGroup", "Public"}})
    {
      form.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n");
    }
    // The file part adds a filename and content type, and the final boundary ends with -- to close
    // the form.
    form.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"primaryFile\"; filename=\"memo.txt\"\r\n"
      + "Content-Type: text/plain\r\n\r\nmemo text\r\n--" + boundary + "--\r\n");
    String checkin = call("POST", "/cs/rest/wcc/api/v1.1/generic/invoke", "sysadmin", "multipart/form-data; boundary=" + boundary,
      form.toString());
    // dFileSize 9 is the byte length of "memo text", so the file arrived without the part's
    // trailing CRLF.
    assertTrue(checkin.contains("\"dOriginalName\":\"memo.txt\"") && checkin.contains("\"dFileSize\":\"9\""), checkin);
    // An unknown service named through the generic call answers csNoServiceDefined followed by its
    // name.
    assertTrue(call("GET", "/cs/rest/wcc/api/v1.1/generic/invoke?IdcService=NO_SUCH", "sysadmin", null, null)
      .contains("csNoServiceDefined NO_SUCH"));
  }

  @Test
  void documentsRestServiceChecksInAndReadsDocumentsWhereTheFusionComponentIsActive() throws Exception
  {
    String boundary = "d0cs";
    String form = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"dDocTitle\"\r\n\r\nPlan\r\n--" + boundary
      + "\r\nContent-Disposition: form-data; name=\"dSecurityGroup\"\r\n\r\nPublic\r\n--" + boundary
      + "\r\nContent-Disposition: form-data; name=\"dDocType\"\r\n\r\nDocument\r\n--" + boundary
      + "\r\nContent-Disposition: form-data; name=\"primaryFile\"; filename=\"plan.txt\"\r\n\r\nthe plan\r\n--" + boundary + "--\r\n";
    // The check-in is sent before the component check, so both branches assert on the same answer.
    String checkin = call("POST", "/cs/rest/files/data", "sysadmin", "multipart/form-data; boundary=" + boundary, form);
    boolean fusion = false;
    // The documents service works only where PridaLin appears, ignoring case, in the first column
    // of the Components table; elsewhere the test checks the 503 refusal and stops.
    zendatra.data.DataResultSet components = zendatra.shared.SharedObjects.getTable("Components");
    for (boolean more = components.first(); more; more = components.next())
    {
      // |= keeps scanning to the last row and never resets the flag once found.
      fusion |= "PridaLin".equalsIgnoreCase(components.getStringValue(0));
    }
    if (!fusion)
    {
      assertTrue(checkin.startsWith("503 ") && checkin.contains("not available in non-FA Environment"), checkin);
      return;
    }
    // The greedy pattern keeps the last dDocName in the check-in's JSON answer.
    String name = checkin.replaceAll("(?s).*\"dDocName\":\"([^\"]*)\".*", "$1");
    assertTrue(call("GET", "/cs/rest/files/" + name, "sysadmin", null, null).contains("\"title\":\"Plan\""));
    assertEquals("200 the plan", call("GET", "/cs/rest/files/" + name + "/data", "sysadmin", null, null));
  }

  /** JSON in the documents service's requests may escape a slash, as the service's own answers do. */
  @Test
  void documentsRestServiceReadsAnEscapedSlashInItsJson() throws Exception
  {
    String boundary = "sl4sh";
    // In the Java source \\/ is a backslash and a slash, so the JSON part sends Q1\/Q2, the JSON
    // escape of Q1/Q2. The file info must show the title in that same escaped form.
    String form = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"metadataValues\"\r\n\r\n"
      + "{\"dDocTitle\":\"Q1\\/Q2\",\"dDocType\":\"Document\",\"dSecurityGroup\":\"Public\"}\r\n--" + boundary
      + "\r\nContent-Disposition: form-data; name=\"primaryFile\"; filename=\"q.txt\"\r\n\r\nq\r\n--" + boundary + "--\r\n";
    String checkin = call("POST", "/cs/rest/files/data", "sysadmin", "multipart/form-data; boundary=" + boundary, form);
    if (checkin.startsWith("503 "))
    {
      // the service answers only where the fusion component is active
      return;
    }
    assertTrue(checkin.startsWith("201 "), checkin);
    String name = checkin.replaceAll("(?s).*\"dDocName\":\"([^\"]*)\".*", "$1");
    String info = call("GET", "/cs/rest/files/" + name, "sysadmin", null, null);
    assertTrue(info.contains("\"title\":\"Q1\\/Q2\""), checkin + " " + info);
  }

  @Test
  void officeFilesServiceReadsWritesAndLocksTheDocument() throws Exception
  {
    // The file goes inline as Base64 in primaryFile:content, with no multipart form. Its three
    // bytes must show as Size 3 in the file info.
    String checkin = call("GET", "/cs/rest/wcc/api/v1.1/generic/invoke?IdcService=CHECKIN_UNIVERSAL&dDocTitle=Sheet"
      + "&dDocType=Document&dSecurityGroup=Public&primaryFile=sheet.txt&primaryFile:content="
      + Base64.getEncoder().encodeToString("one".getBytes()), "sysadmin", null, null);
    String name = checkin.replaceAll("(?s).*\"dDocName\":\"([^\"]*)\".*", "$1");
    String files = "/cs/rest/wopi/files/" + name;
    assertTrue(call("GET", files, "sysadmin", null, null).contains("\"BaseFileName\":\"sheet.txt\",\"Size\":3"));
    // A POST to /contents replaces the file's bytes, which the GET that follows reads back with
    // the status.
    assertTrue(call("POST", files + "/contents", "sysadmin", "application/octet-stream", "two!").startsWith("200 "));
    assertEquals("200 two!", call("GET", files + "/contents", "sysadmin", null, null));
    // The lock is sent by hand because call sets no extra headers: X-WOPI-Override LOCK on a POST
    // to the file's own address must answer 200.
    HttpURLConnection lock = (HttpURLConnection) new URL(base + files).openConnection();
    lock.setRequestMethod("POST");
    lock.setRequestProperty("X-WOPI-Override", "LOCK");
    lock.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("sysadmin:welcome1".getBytes()));
    assertEquals(200, lock.getResponseCode());
    // another user may no longer write it
    assertTrue(call("GET", files, "weblogic", null, null).contains("\"UserCanWrite\":false"));
  }

  @Test
  void systemRestServicePingsAndListsTheDocumentTypes() throws Exception
  {
    // The ping runs as the caller, and the document type list holds Document as a JSON object's
    // first field.
    assertTrue(call("GET", "/cs/rest/wcc/api/v1.1/system/ping", "sysadmin", null, null).contains("You are logged in as 'sysadmin'."));
    assertTrue(call("GET", "/cs/rest/wcc/api/v1.1/system/doctypes", "sysadmin", null, null).contains("{\"dDocType\":\"Document\""));
    assertTrue(call("GET", "/cs/rest/wcc/api/v1.1/system/docProfiles", "sysadmin", null, null).contains("\"DocumentProfiles\""));
  }

  @Test
  void systemRestServiceAnswersADataSourceAndTheDocumentsConfigurationAndDeletesTypesAndProfiles() throws Exception
  {
    String system = "/cs/rest/wcc/api/v1.1/system/";
    // The check-in names the document SOURCED so the data source query can select it; its answer
    // is not checked.
    call("GET", "/cs/rest/wcc/api/v1.1/generic/invoke?IdcService=CHECKIN_UNIVERSAL&dDocName=SOURCED&dDocTitle=Sourced"
      + "&dDocType=Document&dSecurityGroup=Public&primaryFile=s.txt&primaryFile:content=cw==", "sysadmin", null, null);
    // whereClause is URL-encoded, with %3D for = and %27 for a quote, so it reads
    // Revisions.dDocName='SOURCED'.
    String items = call("GET", system + "Documents/items?whereClause=Revisions.dDocName%3D%27SOURCED%27", "sysadmin", null, null);
    assertTrue(items.startsWith("200 ") && items.contains("\"Documents\":[{") && items.contains("\"dDocTitle\":\"Sourced\""), items);
    String config = call("GET", system + "docConfigInfo", "sysadmin", null, null);
    assertTrue(config.contains("{\"dDocType\":\"Document\"") && config.contains("\"SecurityGroups\":[")
      && config.contains("\"dFormat\":\"text/plain\""), config);
    assertTrue(call("GET", system + "docMetaInfo", "sysadmin", null, null).contains("\"DocMetaDefinition\":["));
    // The boundary passed to form must match the one in the content type, here dt for the new type
    // Memo.
    call("POST", system + "doctypes", "sysadmin", "multipart/form-data; boundary=dt", form("dt", "dDocType", "Memo", "dDescription", "Memos", "dGif", "memo.gif"));
    assertTrue(call("GET", system + "doctypes", "sysadmin", null, null).contains("\"dDocType\":\"Memo\""));
    assertTrue(call("DELETE", system + "doctypes/Memo", "sysadmin", null, null).startsWith("200 "));
    // After the delete the type list no longer contains Memo.
    assertTrue(!call("GET", system + "doctypes", "sysadmin", null, null).contains("\"dDocType\":\"Memo\""));
    call("POST", system + "docProfiles", "sysadmin", "multipart/form-data; boundary=dp", form("dp", "dpName", "Memos"));
    assertTrue(call("DELETE", system + "docProfiles/Memos", "sysadmin", null, null).startsWith("200 "));
    // A deleted profile answers 404 when read by name.
    assertTrue(call("GET", system + "docProfiles/Memos", "sysadmin", null, null).startsWith("404 "));
  }

  /** A service's own error code gives the status: -16 (not found) 404, -20 (no rights) 403, another 500. */
  @Test
  void serviceErrorsAnswerTheStatusOfTheirCode() throws Exception
  {
    String missing = call("GET", "/cs/rest/wcc/api/v1.1/taxonomies/NO_SUCH", "sysadmin", null, null);
    assertTrue(missing.startsWith("404 ") && missing.contains("\"errorCode\":-16"), missing);
    String refused = call("POST", "/cs/rest/wcc/api/v1.1/taxonomies", "weblogic", "application/json", "{\"dTaxonomyName\":\"Mine\"}");
    assertTrue(refused.startsWith("403 ") && refused.contains("csTaxonomyAdminOnly"), refused);
    // An unknown service through the generic call carries neither -16 nor -20, so it gets 500.
    assertTrue(call("GET", "/cs/rest/wcc/api/v1.1/generic/invoke?IdcService=NO_SUCH_SERVICE", "sysadmin", null, null).startsWith("500 "));
  }

  @Test
  void filesRestServiceUploadsReadsAndDeletesADocument() throws Exception
  {
    String boundary = "f1les";
    // metadataValues carries the document's fields as a JSON part beside the file part.
    String form = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"metadataValues\"\r\n\r\n"
      + "{\"dDocTitle\":\"Budget\",\"dDocType\":\"Document\",\"dSecurityGroup\":\"Public\"}\r\n--" + boundary
      + "\r\nContent-Disposition: form-data; name=\"primaryFile\"; filename=\"budget.txt\"\r\n\r\n100\r\n--" + boundary + "--\r\n";
    String files = "/cs/rest/wcc/api/v1.1/files/";
    String upload = call("POST", files + "data", "sysadmin", "multipart/form-data; boundary=" + boundary, form);
    String name = upload.replaceAll("(?s).*\"dDocName\":\"([^\"]*)\".*", "$1");
    assertTrue(call("GET", files + name, "sysadmin", null, null).contains("\"dDocTitle\":\"Budget\""));
    assertEquals("200 100", call("GET", files + name + "/data", "sysadmin", null, null));
    // The PUT sends only new metadata; the title change shows in the versions list.
    call("PUT", files + name, "sysadmin", "multipart/form-data; boundary=" + boundary,
      form(boundary, "metadataValues", "{\"dDocTitle\":\"Budget 2\"}"));
    assertTrue(call("GET", files + name + "/versions", "sysadmin", null, null).contains("\"dDocTitle\":\"Budget 2\""));
    // Posting data to an existing name checks in a second revision. The 100 in the file part is
    // the only 100 in the form, so replace changes only the content.
    String second = call("POST", files + name + "/data", "sysadmin", "multipart/form-data; boundary=" + boundary,
      form.replace("100", "200"));
    // The greedy pattern takes the last dID in the second check-in's answer, the new revision's
    // ID.
    String dID = second.replaceAll("(?s).*\"dID\":\"([^\"]*)\".*", "$1");
    assertEquals("200 200", call("GET", files + name + "/data", "sysadmin", null, null));
    // Deleting that revision by dID leaves the first as latest, so the data reads 100 again.
    call("DELETE", files + ".by.did/" + dID, "sysadmin", null, null);
    assertEquals("200 100", call("GET", files + name + "/data", "sysadmin", null, null));
    // Deleting by name removes the whole item, after which reading it answers 404 with
    // csUnableToGetRevInfo2.
    call("DELETE", files + name, "sysadmin", null, null);
    String gone = call("GET", files + name, "sysadmin", null, null);
    assertTrue(gone.startsWith("404 ") && gone.contains("csUnableToGetRevInfo2"), gone);
  }

  @Test
  void filesRestServiceEditsARevisionByIdAndCopiesItToANewItem() throws Exception
  {
    String files = "/cs/rest/wcc/api/v1.1/files/";
    // The check-in names the item ORIG and keeps only the dID from its answer; the file content
    // travels as Base64 in the query.
    String dID = call("GET", "/cs/rest/wcc/api/v1.1/generic/invoke?IdcService=CHECKIN_UNIVERSAL&dDocName=ORIG&dDocTitle=Orig"
      + "&dDocType=Document&dSecurityGroup=Public&primaryFile=o.txt&primaryFile:content=b3JpZw==", "sysadmin", null, null)
      .replaceAll("(?s).*\"dID\":\"([^\"]*)\".*", "$1");
    // The metadata edit targets that revision by dID, and reading by name shows it because it is
    // the item's only revision.
    call("PUT", files + ".by.did/" + dID, "sysadmin", "multipart/form-data; boundary=md", form("md", "metadataValues", "{\"dDocTitle\":\"Edited\"}"));
    assertTrue(call("GET", files + "ORIG", "sysadmin", null, null).contains("\"dDocTitle\":\"Edited\""));
    // copyRevision makes the new item ORIGCOPY from that revision; the title and the file content
    // both carry over.
    call("POST", files + "ORIG/" + dID + "/copyRevision", "sysadmin", "application/json", "{\"newDocName\":\"ORIGCOPY\"}");
    assertTrue(call("GET", files + "ORIGCOPY", "sysadmin", null, null).contains("\"dDocTitle\":\"Edited\""));
    assertEquals("200 orig", call("GET", files + "ORIGCOPY/data", "sysadmin", null, null));
  }

  @Test
  void restServiceWithoutItsServerImplementationSaysWhichComponentIsMissing() throws Exception
  {
    // The server answers 500 and names the component to enable. Without credentials the same route
    // answers 401.
    String applications = call("GET", "/cs/rest/wcc/api/v1.1/system/applications/A1", "sysadmin", null, null);
    assertTrue(applications.startsWith("500 ") && applications.contains("Ensure component 'RestImplementation' is enabled"), applications);
    assertTrue(call("GET", "/cs/rest/wcc/api/v1.1/system/applications/A1", null, null, null).startsWith("401 "));
  }

  @Test
  void taxonomiesRestServiceKeepsCategoriesThatOnlyTheAdministratorChanges() throws Exception
  {
    String taxonomies = "/cs/rest/wcc/api/v1.1/taxonomies";
    // Each new GUID is picked from the JSON answer by the greedy pattern, which takes the last
    // match.
    String taxonomy = call("POST", taxonomies, "sysadmin", "application/json", "{\"dTaxonomyName\":\"Regions\"}")
      .replaceAll("(?s).*\"dTaxonomyGUID\":\"([^\"]*)\".*", "$1");
    String europe = call("POST", taxonomies + "/" + taxonomy + "/categories", "sysadmin", "application/json",
      "{\"dCategoryName\":\"Europe\"}").replaceAll("(?s).*\"dCategoryGUID\":\"([^\"]*)\".*", "$1");
    // France becomes a child of Europe through dParentCategoryGUID.
    call("POST", taxonomies + "/" + taxonomy + "/categories", "sysadmin", "application/json",
      "{\"dCategoryName\":\"France\",\"dParentCategoryGUID\":\"" + europe + "\"}");
    // The other user may read the categories. France's entry must show an empty description right
    // after its name, so field order matters.
    String categories = call("GET", taxonomies + "/" + taxonomy + "/categories", "weblogic", null, null);
    assertTrue(categories.contains("\"dCategoryName\":\"France\",\"dCategoryDescription\":\"\"")
      && categories.contains("\"dParentCategoryGUID\":\"" + europe + "\""), categories);
    // A category that has children is not deleted; the answer names csCategoryHasSubcategories.
    assertTrue(call("DELETE", taxonomies + "/" + taxonomy + "/categories/" + europe, "sysadmin", null, null)
      .contains("csCategoryHasSubcategories"));
    assertTrue(call("POST", taxonomies, "weblogic", "application/json", "{\"dTaxonomyName\":\"Mine\"}").contains("csTaxonomyAdminOnly"));
    // The security group Maps is added through the server and then tied to the taxonomy. The other
    // user may then read the group's taxonomies.
    call("POST", "/cs/idcplg?IdcService=ADD_GROUP&dGroupName=Maps&dDescription=Maps", "sysadmin", null, null);
    call("POST", taxonomies + "/" + taxonomy + "/securityGroups/.add", "sysadmin", "application/json", "{\"dSecurityGroup\":\"Maps\"}");
    assertTrue(call("GET", taxonomies + "/" + taxonomy + "/securityGroups", "sysadmin", null, null).contains("\"dSecurityGroup\":\"Maps\""));
    assertTrue(call("GET", "/cs/rest/wcc/api/v1.1/system/securityGroups/Maps/taxonomies", "weblogic", null, null)
      .contains("\"dTaxonomyName\":\"Regions\""));
    call("DELETE", taxonomies + "/" + taxonomy, "sysadmin", null, null);
    // After the delete, reading the taxonomy answers csTaxonomyNotFound.
    assertTrue(call("GET", taxonomies + "/" + taxonomy, "sysadmin", null, null).contains("csTaxonomyNotFound"));
  }

  @Test
  void pagesAndUsersRestServicesAnswerTheDisplayFieldsAndTheCallersPermissions() throws Exception
  {
    String fields = call("GET", "/cs/rest/wcc/api/v1.1/pages/displayFields?dpAction=CheckinNew", "sysadmin", null, null);
    assertTrue(fields.startsWith("200 ") && fields.contains("\"dDocTitle\""), fields);
    String permissions = call("GET", "/cs/rest/wcc/api/v1.1/users/permissions", "sysadmin", null, null);
    // The permission row for the #all account is matched as exact JSON text, so the field order
    // and the privilege value must match as written.
    assertTrue(permissions.startsWith("200 ") && permissions.contains("{\"dDocAccount\":\"#all\",\"privilege\":\"15\"}"), permissions);
  }

  /** The native web services: a session logged in as the caller runs the server request it is sent. */
  @Test
  void nativeWebServicesRunTheRequestOfALoggedInSession() throws Exception
  {
    // A CookieManager becomes the JVM default so the session cookie from the login reaches the
    // request that follows. The previous handler is put back in finally.
    java.net.CookieHandler previous = java.net.CookieHandler.getDefault();
    java.net.CookieHandler.setDefault(new java.net.CookieManager());
    try
    {
      String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>%s</S:Body></S:Envelope>";
      String ns = "xmlns:ns=\"http://idcnativews.webservices.calvonor/\"";
      // The login answer is not checked; the request below only passes if its session holds.
      call("POST", "/cs/idcnativews/IdcWebLogin", "sysadmin", "text/xml",
        String.format(envelope, "<ns:contentServerLogin " + ns + "/>"));
      // The request is a binder in text form: a method line, $$$$, then LocalData properties
      // between @Properties and @end. It is sent Base64-encoded as arg1, with the web key cs as
      // arg0.
      String hda = Base64.getEncoder().encodeToString(("REQUEST_METHOD=POST\n$$$$\n@Properties LocalData\n"
        + "IdcService=PING_SERVER\n@end\n").getBytes(StandardCharsets.UTF_8));
      String answer = call("POST", "/cs/idcnativews/IdcWebRequest", "sysadmin", "text/xml", String.format(envelope,
        "<ns:contentServerRequest " + ns + "><arg0>cs</arg0><arg1>" + hda + "</arg1></ns:contentServerRequest>"));
      // The reply binder comes Base64-encoded in the return element. The pattern extracts it and
      // it is decoded as UTF-8.
      String binder = new String(Base64.getDecoder().decode(answer.replaceAll("(?s).*<return>([^<]*)<.*", "$1")),
        StandardCharsets.UTF_8);
      assertTrue(binder.contains("You are logged in as 'sysadmin'."), binder);
    }
    finally
    {
      java.net.CookieHandler.setDefault(previous);
    }
  }

  /** A request the server fails on is answered with the native web service's error reply, not an empty one. */
  @Test
  void nativeWebServiceAnswersTheErrorOfAFailedRequest() throws Exception
  {
    // The same ping is followed by a Rows result set that the server fails on. The reply binder
    // must still arrive and carry StatusCode -1.
    String hda = Base64.getEncoder().encodeToString(("REQUEST_METHOD=POST\n$$$$\n@Properties LocalData\n"
      + "IdcService=PING_SERVER\n@end\n@ResultSet Rows\nfields\n@end\n").getBytes(StandardCharsets.UTF_8));
    String answer = call("POST", "/cs/idcnativews/IdcWebRequest", "sysadmin", "text/xml", String.format(
      "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns:contentServerRequest xmlns:ns="
      + "\"http://idcnativews.webservices.calvonor/\"><arg0>cs</arg0><arg1>%s</arg1></ns:contentServerRequest></S:Body></S:Envelope>", hda));
    String binder = new String(Base64.getDecoder().decode(answer.replaceAll("(?s).*<return>([^<]*)<.*", "$1")),
      StandardCharsets.UTF_8);
    assertTrue(binder.contains("StatusCode=-1"), answer);
  }

  @Test
  void genericSoapServiceRunsTheRequestedServiceAsItsCaller() throws Exception
  {
    // The generic SOAP request names its server by webKey and the service by IdcService. The
    // answer's fields come back as Field elements.
    String answer = call("POST", "/cs/idcws/GenericSoapPort", "weblogic", "text/xml",
      "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ucm:GenericRequest"
      + " xmlns:ucm=\"http://www.oracle.com/UCM\" webKey=\"cs\"><Service IdcService=\"PING_SERVER\"><Document/></Service>"
      + "</ucm:GenericRequest></S:Body></S:Envelope>");
    assertTrue(answer.contains("<Field name=\"StatusMessage\">You are logged in as 'weblogic'.</Field>"), answer);
  }

  /** A multipart form of the fields (name, value, ...). */
  static String form(String boundary, String... fields)
  {
    // Writes each name/value pair as its own part and ends with the closing boundary, so fields
    // must come in pairs. form("b", "x", "1") gives --b, the part named x with value 1, then
    // --b--. A caller may put a file part starting with --boundary before it, as the workflow
    // tests do.
    StringBuilder form = new StringBuilder();
    for (int i = 0; i < fields.length; i += 2)
    {
      form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
        .append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
    }
    return form.append("--").append(boundary).append("--\r\n").toString();
  }

  @Test
  void workflowsRestServiceRoutesADocumentToItsReviewerWhoApprovesIt() throws Exception
  {
    String type = "multipart/form-data; boundary=wf";
    String file = "--wf\r\nContent-Disposition: form-data; name=\"primaryFile\"; filename=\"plan.txt\"\r\n\r\nplan\r\n";
    // The file part is placed before the form's own first boundary, giving one body with the file
    // and the check-in fields.
    call("POST", "/cs/rest/wcc/api/v1.1/generic/invoke", "sysadmin", type, file + form("wf", "IdcService",
      "CHECKIN_UNIVERSAL", "dDocName", "WFDOC", "dDocTitle", "Plan", "dDocType", "Document", "dSecurityGroup", "Public"));
    String workflows = "/cs/rest/wcc/api/v1.1/workflows";
    // The workflow is created, then a step with the other user as its reviewer, then the document
    // is added, and only then is the workflow started.
    call("POST", workflows, "sysadmin", type, form("wf", "dWfName", "Review", "dWfDescription", "Reviews", "dSecurityGroup", "Public"));
    call("POST", workflows + "/Review/steps", "sysadmin", type, form("wf", "dWfStepName", "Check", "dUsers", "weblogic"));
    call("POST", workflows + "/Review/files/WFDOC", "sysadmin", null, null);
    String start = call("POST", workflows + "/Review/.start", "sysadmin", null, null);
    assertTrue(start.startsWith("200 "), start);
    // The reviewer's in-queue lists the document once the workflow has started.
    String queue = call("GET", workflows + "/inqueue/items", "weblogic", null, null);
    assertTrue(queue.contains("\"dDocName\":\"WFDOC\""), queue);
    // Approval by the reviewer of the single step must leave the document RELEASED.
    String approved = call("POST", "/cs/rest/wcc/api/v1.1/files/WFDOC/workflow/.approve", "weblogic", null, null);
    assertTrue(approved.contains("\"dStatus\":\"RELEASED\""), approved);
  }

  @Test
  void workflowsRestServiceCancelsEditsAndDeletesAWorkflow() throws Exception
  {
    String type = "multipart/form-data; boundary=wf";
    String file = "--wf\r\nContent-Disposition: form-data; name=\"primaryFile\"; filename=\"audit.txt\"\r\n\r\naudit\r\n";
    call("POST", "/cs/rest/wcc/api/v1.1/generic/invoke", "sysadmin", type, file + form("wf", "IdcService",
      "CHECKIN_UNIVERSAL", "dDocName", "AUDITDOC", "dDocTitle", "Audit", "dDocType", "Document", "dSecurityGroup", "Public"));
    String workflows = "/cs/rest/wcc/api/v1.1/workflows";
    call("POST", workflows, "sysadmin", type, form("wf", "dWfName", "Audit", "dWfDescription", "Audits", "dSecurityGroup", "Public"));
    call("POST", workflows + "/Audit/steps", "sysadmin", type, form("wf", "dWfStepName", "Look", "dUsers", "weblogic"));
    call("POST", workflows + "/Audit/files/AUDITDOC", "sysadmin", null, null);
    call("POST", workflows + "/Audit/.start", "sysadmin", null, null);
    // An active workflow is not deleted. Cancelling it answers 200 and takes it out of the
    // reviewer's queue.
    assertTrue(call("DELETE", workflows + "/Audit", "sysadmin", null, null).contains("csWfIsActive"));
    assertTrue(call("POST", workflows + "/Audit/.cancel", "sysadmin", null, null).startsWith("200 "));
    assertTrue(!call("GET", workflows + "/inqueue/items", "weblogic", null, null).contains("\"dWfName\":\"Audit\""));
    // After the cancel, the PUT changes only the description.
    call("PUT", workflows + "/Audit", "sysadmin", type, form("wf", "dWfDescription", "Yearly audits"));
    assertTrue(call("GET", workflows + "/Audit", "sysadmin", null, null).contains("\"dWfDescription\":\"Yearly audits\""));
    assertTrue(call("DELETE", workflows + "/Audit", "sysadmin", null, null).startsWith("200 "));
    // A deleted workflow reads back as an empty Workflow list.
    assertTrue(call("GET", workflows + "/Audit", "sysadmin", null, null).contains("\"Workflow\":[]"));
  }

  @Test
  void workflowStepsAliasesAndDocumentRevisionsAreKeptUntilTheStart() throws Exception
  {
    String type = "multipart/form-data; boundary=wf";
    String workflows = "/cs/rest/wcc/api/v1.1/workflows";
    call("POST", workflows, "sysadmin", type, form("wf", "dWfName", "Steps", "dSecurityGroup", "Public"));
    call("POST", workflows + "/Steps/steps", "sysadmin", type, form("wf", "dWfStepName", "One", "dUsers", "weblogic"));
    call("POST", workflows + "/Steps/steps", "sysadmin", type, form("wf", "dWfStepName", "Two", "dUsers", "weblogic"));
    // aliases takes a comma-separated list, and deleting one alias leaves the other.
    call("POST", workflows + "/Steps/steps/One/aliases", "sysadmin", type, form("wf", "aliases", "Readers,jdoe"));
    call("DELETE", workflows + "/Steps/steps/One/aliases/jdoe", "sysadmin", null, null);
    // The PUT on step One replaces its users with sysadmin, and step Two is then removed.
    call("PUT", workflows + "/Steps/steps/One", "sysadmin", type, form("wf", "dUsers", "sysadmin"));
    call("DELETE", workflows + "/Steps/steps/Two", "sysadmin", null, null);
    String steps = call("GET", workflows + "/Steps", "sysadmin", null, null);
    // One reading of the workflow checks all four changes at once.
    assertTrue(steps.contains("\"dUsers\":\"sysadmin\"") && !steps.contains("\"Two\"") && steps.contains("\"dAlias\":\"Readers\"")
      && !steps.contains("jdoe"), steps);
    call("GET", "/cs/rest/wcc/api/v1.1/generic/invoke?IdcService=CHECKIN_UNIVERSAL&dDocName=STEPDOC&dDocTitle=S&dDocType=Document"
      + "&dSecurityGroup=Public&primaryFile=s.txt&primaryFile:content=cw==", "sysadmin", null, null);
    call("POST", workflows + "/Steps/files/STEPDOC", "sysadmin", null, null);
    // A document added before the start is listed among the workflow's document revisions, and
    // removing it empties that list.
    assertTrue(call("GET", workflows + "/Steps/docrevisions", "sysadmin", null, null).contains("\"dDocName\":\"STEPDOC\""));
    call("DELETE", workflows + "/Steps/files/STEPDOC", "sysadmin", null, null);
    assertTrue(call("GET", workflows + "/Steps/docrevisions", "sysadmin", null, null).contains("\"WorkflowDocRevisions\":[]"));
  }

  /** The GUID of a new folder of that name under the root. */
  static String newFolder(String name) throws Exception
  {
    // Creates the folder and reads its GUID back from FLD_INFO by path. The lazy .*? takes the
    // first fFolderGUID in the answer, unlike the greedy patterns elsewhere, which take the last.
    call("POST", "/cs/idcplg?IdcService=FLD_CREATE_FOLDER&fParentGUID=FLD_ROOT&fFolderName=" + name, "sysadmin", null, null);
    return call("GET", "/cs/rest/wcc/api/v1.1/generic/invoke?IdcService=FLD_INFO&path=/" + name, "sysadmin", null, null)
      .replaceAll("(?s).*?\"fFolderGUID\":\"([^\"]*)\".*", "$1");
  }

  @Test
  void publicLinksRestServiceLinksAFolderForThoseWhoMayReadIt() throws Exception
  {
    String folder = newFolder("Shared");
    String links = "/cs/rest/wcc/api/v1.1/publiclinks/";
    // A public link is made for the folder with a role and answers 201. Its dLinkID is then used
    // to read, list and delete it.
    String created = call("POST", links + ".by.folder/" + folder, "sysadmin", "application/json", "{\"dRoleName\":\"downloader\"}");
    assertTrue(created.startsWith("201 "), created);
    String id = created.replaceAll("(?s).*\"dLinkID\":\"([^\"]*)\".*", "$1");
    String info = call("GET", links + id, "sysadmin", null, null);
    assertTrue(info.contains("\"dRoleName\":\"downloader\"") && info.contains("\"fFolderName\":\"Shared\""), info);
    assertTrue(call("GET", links + ".by.folder/" + folder, "sysadmin", null, null).contains(id));
    // The other user may not read the folder, so reading the link is refused with the folder's
    // permission error.
    assertTrue(call("GET", links + id, "weblogic", null, null).contains("csFldNoPermissionToOperation"));
    call("DELETE", links + id, "sysadmin", null, null);
    // A deleted link answers csSharedLinkNotFound.
    assertTrue(call("GET", links + id, "sysadmin", null, null).contains("csSharedLinkNotFound"));
  }

  @Test
  void appLinkIsMadeForAUserAndItsTokenRefreshedOnlyWithItsRefreshToken() throws Exception
  {
    String folder = newFolder("Team");
    String links = "/cs/rest/wcc/api/v1.1/applinks/";
    // The assigned user and role go as query parameters, with an empty JSON body.
    String link = call("POST", links + ".by.folder/" + folder + "?dAssignedUser=weblogic&dRoleName=contributor", "sysadmin",
      "application/json", "{}");
    assertTrue(link.contains("\"assignedUser\":\"weblogic\",\"role\":\"contributor\""), link);
    String id = link.replaceAll("(?s).*\"appLinkID\":\"([^\"]*)\".*", "$1");
    String access = link.replaceAll("(?s).*\"accessToken\":\"([^\"]*)\".*", "$1");
    String refresh = link.replaceAll("(?s).*\"refreshToken\":\"([^\"]*)\".*", "$1");
    // A refresh token that does not match the link's is refused.
    assertTrue(call("POST", links + id + "/.refreshAccessToken", "sysadmin", "application/json", "{\"refreshToken\":\"x\"}")
      .contains("csAppLinkInvalidRefreshToken"));
    String refreshed = call("POST", links + id + "/.refreshAccessToken", "sysadmin", "application/json",
      "{\"refreshToken\":\"" + refresh + "\"}");
    // Refreshing keeps the refresh token and replaces the access token.
    assertTrue(refreshed.startsWith("200 ") && refreshed.contains(refresh) && !refreshed.contains(access), refreshed);
    // The other user has no rights on the folder, so their link request is refused.
    assertTrue(call("POST", links + ".by.folder/" + folder + "?dAssignedUser=jdoe", "weblogic", "application/json", "{}")
      .contains("csFldNoPermissionToOperation"));
  }

  @Test
  void bulkDeleteJobDeletesEachItemItMayAndCountsTheFailures() throws Exception
  {
    // Old1 and Old2 are created and Missing is not, so 3 items are processed and 1 fails. The job
    // is accepted with 202 and then polled until it ends.
    for (String name : new String[] {"Old1", "Old2"})
    {
      call("POST", "/cs/idcplg?IdcService=FLD_CREATE_FOLDER&fParentGUID=FLD_ROOT&fFolderName=" + name, "sysadmin", null, null);
    }
    String job = call("POST", "/cs/rest/wcc/api/v1.1/.bulk/.delete", "sysadmin", "application/json",
      "{\"items\":[\"path:/Old1\",\"path:/Missing\",\"path:/Old2\"]}");
    assertTrue(job.startsWith("202 "), job);
    String done = finished(job);
    assertTrue(done.contains("\"status\":\"COMPLETED\"") && done.contains("\"processedItems\":3")
      && done.contains("\"failedItems\":1") && done.contains("path:/Missing"), done);
    // Old2 comes after the failing item and is deleted too, so one failure does not stop the job.
    String gone = call("GET", "/cs/rest/wcc/api/v1.1/generic/invoke?IdcService=FLD_INFO&path=/Old2", "sysadmin", null, null);
    assertTrue(gone.startsWith("404 ") && gone.contains("csFldThisItemDoesNotExist"), gone);
  }

  /** The status of the bulk job (its 202 answer) once it ended. */
  static String finished(String job) throws Exception
  {
    // Picks dJobId from the 202 answer and polls the job's status every 100 ms while it reads
    // PROCESSING, for at most 50 rounds, about five seconds. One last read is returned whatever it
    // says.
    String status = "/cs/rest/wcc/api/v1.1/.bulk/" + job.replaceAll("(?s).*\"dJobId\":\"([^\"]*)\".*", "$1");
    for (int i = 0; i < 50 && call("GET", status, "sysadmin", null, null).contains("PROCESSING"); i++)
    {
      Thread.sleep(100);
    }
    return call("GET", status, "sysadmin", null, null);
  }

  /** A new document NAME, file name.txt, in the folder. */
  static void newFile(String folder, String name) throws Exception
  {
    // Checks in document NAME with title NAME into the folder's GUID, as name.toLowerCase() +
    // ".txt", with the name's own bytes as content. So newFile(f, "SORT1") makes sort1.txt holding
    // SORT1. The answer is not read.
    call("GET", "/cs/rest/wcc/api/v1.1/generic/invoke?IdcService=CHECKIN_UNIVERSAL&dDocName=" + name + "&dDocTitle=" + name
      + "&dDocType=Document&dSecurityGroup=Public&fParentGUID=" + folder + "&primaryFile=" + name.toLowerCase() + ".txt"
      + "&primaryFile:content=" + Base64.getEncoder().encodeToString(name.getBytes()), "sysadmin", null, null);
  }

  @Test
  void bulkCategoryJobsGiveDocumentsTheirCategories() throws Exception
  {
    String folder = newFolder("Sorted");
    newFile(folder, "SORT1");
    newFile(folder, "SORT2");
    String rest = "/cs/rest/wcc/api/v1.1/";
    // The taxonomy and category GUIDs are taken from the JSON answers.
    String taxonomy = call("POST", rest + "taxonomies", "sysadmin", "application/json", "{\"dTaxonomyName\":\"Kinds\"}")
      .replaceAll("(?s).*\"dTaxonomyGUID\":\"([^\"]*)\".*", "$1");
    String kind = call("POST", rest + "taxonomies/" + taxonomy + "/categories", "sysadmin", "application/json",
      "{\"dCategoryName\":\"Memo\"}").replaceAll("(?s).*\"dCategoryGUID\":\"([^\"]*)\".*", "$1");
    // The folder itself is one of the items, so the add fails once with csBulkItemIsNotAFile while
    // sort1.txt gets the category.
    String added = finished(call("POST", rest + ".bulk/categories/.add", "sysadmin", "application/json",
      "{\"items\":[\"path:/Sorted/sort1.txt\",\"path:/Sorted\"],\"categories\":[\"" + kind + "\"]}"));
    assertTrue(added.contains("\"failedItems\":1") && added.contains("csBulkItemIsNotAFile path:/Sorted"), added);
    // copy gives sort2.txt the categories that sort1.txt holds.
    finished(call("POST", rest + ".bulk/categories/.copy", "sysadmin", "application/json",
      "{\"items\":[\"path:/Sorted/sort2.txt\"],\"sourceItem\":\"path:/Sorted/sort1.txt\"}"));
    assertTrue(call("GET", rest + "files/SORT2/taxonomies", "sysadmin", null, null).contains("\"dCategoryName\":\"Memo\""));
    // The other user is refused reading the document's categories.
    assertTrue(call("GET", rest + "files/SORT2/taxonomies", "weblogic", null, null).contains("csUserInsufficientAccess"));
    finished(call("POST", rest + ".bulk/categories/.remove", "sysadmin", "application/json",
      "{\"items\":[\"path:/Sorted/sort1.txt\"],\"categories\":[\"" + kind + "\"]}"));
    // After the remove, sort1.txt has an empty category list.
    assertTrue(call("GET", rest + "files/SORT1/taxonomies", "sysadmin", null, null).contains("\"DocumentCategories\":[]"));
  }

  @Test
  void bulkDownloadJobPacksTheItemsFilesIntoAZip() throws Exception
  {
    newFile(newFolder("Packed"), "PACK1");
    // One existing file and one missing one make exactly one failure, and the zip must hold only
    // pack1.txt.
    String job = call("POST", "/cs/rest/wcc/api/v1.1/.bulk/.download", "sysadmin", "application/json",
      "{\"items\":[\"path:/Packed/pack1.txt\",\"path:/Packed/none.txt\"]}");
    assertTrue(finished(job).contains("\"failedItems\":1"));
    // The package is read as a stream by hand. ZipInputStream gives the entries in order, and null
    // after the first shows there is no other.
    HttpURLConnection c = (HttpURLConnection) new URL(base + "/cs/rest/wcc/api/v1.1/.bulk/"
      + job.replaceAll("(?s).*\"dJobId\":\"([^\"]*)\".*", "$1") + "/.download/package").openConnection();
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("sysadmin:welcome1".getBytes()));
    try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(c.getInputStream()))
    {
      assertEquals("pack1.txt", zip.getNextEntry().getName());
      assertEquals("PACK1", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
      assertEquals(null, zip.getNextEntry());
    }
  }

  @Test
  void userTokenIsRefusedWhereNoIdentityDomainIsJoined() throws Exception
  {
    // Where no identity domain is joined, the token request answers 503 and names the caller.
    String token = call("POST", "/cs/rest/wcc/api/v1.1/users/token", "sysadmin", null, null);
    assertTrue(token.startsWith("503 ") && token.contains("'sysadmin'"), token);
  }

  @Test
  void attachmentsAreListedForADocumentAndRefusedForAMissingOne() throws Exception
  {
    String checkin = call("GET", "/cs/rest/wcc/api/v1.1/generic/invoke?IdcService=CHECKIN_UNIVERSAL&dDocTitle=Case"
      + "&dDocType=Document&dSecurityGroup=Public&primaryFile=case.txt&primaryFile:content="
      + Base64.getEncoder().encodeToString("case".getBytes()), "sysadmin", null, null);
    String name = checkin.replaceAll("(?s).*\"dDocName\":\"([^\"]*)\".*", "$1");
    // A document without attachments answers exactly {"count":0}; an unknown document answers 404.
    assertEquals("200 {\"count\":0}", call("GET", "/cs/rest/wcc/api/v1.1/files/" + name + "/attachments/", "sysadmin", null, null));
    assertTrue(call("GET", "/cs/rest/wcc/api/v1.1/files/NO_SUCH/attachments/", "sysadmin", null, null).startsWith("404 "));
  }
}

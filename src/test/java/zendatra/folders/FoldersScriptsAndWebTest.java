/*
 * Exercises folder script functions, personal folder lookups, the WebDAV services and the
 * documents-server connection against a host started afresh in a temporary directory before each
 * test. The helpers build a binder and run one service or script function. `webdav` also fills a
 * per-request environment with the URL, depth and header values. `dav` and `send` go through a
 * real HTTP listener instead. Some tests call `Host.start(dir)` again partway through, to check
 * that state written before the restart is read back on start.
 */
package zendatra.folders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;
import zendatra.shared.SharedObjects;

class FoldersScriptsAndWebTest
{
  @TempDir
  File dir;

  @BeforeEach
  void start() throws Exception
  {
    Host.start(dir);
  }

  /**
   * Values are read in name/value pairs: names at even indexes, values at odd ones. An odd count
   * makes `values[i + 1]` run past the end and throw.
   */
  static DataBinder run(String service, String... values)
  {
    DataBinder b = new DataBinder(SharedObjects.getEnvironment());
    for (int i = 0; i < values.length; i += 2)
    {
      b.putLocal(values[i], values[i + 1]);
    }
    return Host.runService(service, b);
  }

  /**
   * The arguments go to the script as a list, with a fresh binder. Callers compare the result
   * through `String.valueOf`, so a flag comes back as "1" or "0".
   */
  static Object script(String function, String... args) throws Exception
  {
    return Host.evalScript(function, Arrays.asList(args), new DataBinder(SharedObjects.getEnvironment()));
  }

  @Test
  void scriptFunctionsKnowTheBuiltInAndExistingFolders() throws Exception
  {
    // FLD_ROOT counts as built in, while a folder made by a service does not.
    assertEquals("1", String.valueOf(script("fldIsBuiltInFolder", "FLD_ROOT")));
    String guid = run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Projects").getLocal("fFolderGUID");
    assertEquals("0", String.valueOf(script("fldIsBuiltInFolder", guid)));
    assertEquals("1", String.valueOf(script("fldDoesFolderIdExist", guid)));
    // An unknown id answers "0" rather than failing.
    assertEquals("0", String.valueOf(script("fldDoesFolderIdExist", "NOSUCH")));
  }

  @Test
  void thePersonalFolderNameLeavesTheFavoritesFlagAsItWas() throws Exception
  {
    // The binder is kept so the flag can be read after the script has run. It is preset to "0",
    // and that value must survive the personal-folder lookup.
    DataBinder b = new DataBinder(SharedObjects.getEnvironment());
    b.putLocal("doMarkFavorites", "0");
    Host.evalScript("fldGetUsersPersonalFolderName", Arrays.asList("sysadmin"), b);
    assertEquals("0", b.getLocal("doMarkFavorites"));
  }

  @Test
  void eachRequestGivesTheUserItsPersonalFolders()
  {
    // A null StatusMessageKey shows that the Favorites path under the user's personal folder
    // resolved without error.
    DataBinder b = run("FLD_INFO", "path", "/Users/sysadmin/Favorites");
    assertEquals(null, b.getLocal("StatusMessageKey"));
    assertEquals("/Users/sysadmin/Favorites", b.getLocal("folderPath"));
  }

  @Test
  void webdavOptionsListsTheAllowedMethods()
  {
    DataBinder b = run("WEBDAV_OPTIONS");
    assertTrue(b.getLocal("Allow").contains("PROPFIND"));
    assertEquals("1,2", b.getLocal("Dav"));
  }

  @Test
  void aDocumentsServerThatDoesNotAnswerIsNotSaved()
  {
    // Nothing is expected to answer at this loopback address, so the test fails and DCSServerURL
    // must stay unset in the environment.
    DataBinder b = run("DCS_SAVE_CONNECTION", "odcsUrl", "http://127.0.0.1:1/cs", "odcsUser", "u", "odcsPassword", "p");
    assertTrue(b.getLocal("odcsTestResult").contains("csDCSUnableToSaveServerConfig"));
    assertEquals(null, SharedObjects.getEnvironmentValue("DCSServerURL"));
  }

  @Test
  void aSavedDocumentsServerConnectionIsUsedAfterTheNextStart() throws Exception
  {
    java.util.List<String> auth = new java.util.ArrayList<>();
    // Port 0 lets the system pick a free port, read back through getAddress.
    com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
      new java.net.InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      auth.add(x.getRequestHeaders().getFirst("Authorization"));
      // The same JSON answer is sent for every path. Its appLinkID, L1, is what
      // DCS_GENERATE_APP_LINK must return later.
      byte[] body = "{\"id\":\"F:USER:u\",\"name\":\"u\",\"appLinkID\":\"L1\",\"refreshToken\":\"R1\",\"accessToken\":\"T1\",\"role\":\"manager\"}".getBytes();
      x.sendResponseHeaders(200, body.length);
      x.getResponseBody().write(body);
      x.close();
    });
    server.start();
    try
    {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cs";
      DataBinder b = run("DCS_SAVE_CONNECTION", "odcsUrl", url, "odcsUser", "u", "odcsPassword", "p");
      assertEquals("wwDCSConnectionSettingsSaved", b.getLocal("odcsTestResult"));
      // a connection test sends back no stored password
      assertEquals(null, run("DCS_TEST_CONNECTION", "odcsUrl", url, "odcsUser", "u", "odcsPassword", "p").getLocal("DCSServerPassword"));
      // The restart reloads from the same directory, so the saved URL, user and password have to
      // come back from storage to be used below.
      Host.start(dir);
      String guid = run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Cloud",
        "fApplication", "framework.cloud").getLocal("fFolderGUID");
      assertEquals("L1", run("DCS_GENERATE_APP_LINK", "fFolderGUID", guid).getLocal("dAppLinkID"));
      assertEquals("Basic dTpw", auth.get(auth.size() - 1));   // u:p, the saved password decrypted
    }
    finally
    {
      // Stopping in finally frees the port even when an assertion fails.
      server.stop(0);
    }
  }

  /**
   * The shared environment is copied into a new Properties, so per-request entries such as
   * ORIGINALURL, DEPTH and the headers do not change it. Only calls that pass CONTENT_LENGTH get
   * LOCK_BODY as the request body. For example, the refresh passes just TIMEOUT and IF, so it
   * sends no body.
   */
  static DataBinder webdav(String service, String url, String... headers)
  {
    java.util.Properties env = new java.util.Properties();
    env.putAll(SharedObjects.getEnvironment());
    env.put("ORIGINALURL", url);
    env.put("DEPTH", "1");
    for (int i = 0; i < headers.length; i += 2)
    {
      env.put(headers[i], headers[i + 1]);
    }
    DataBinder b = new DataBinder(env);
    if (env.get("CONTENT_LENGTH") != null)
    {
      b.putLocal("REQUEST_DAV_BODY", LOCK_BODY);
    }
    return Host.runService(service, b);
  }

  /**
   * Asks for an exclusive write lock owned by jdoe; its character length is what the lock requests
   * send as CONTENT_LENGTH.
   */
  static final String LOCK_BODY = "<?xml version=\"1.0\"?><D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:exclusive/></D:lockscope>"
    + "<D:locktype><D:write/></D:locktype><D:owner>jdoe</D:owner></D:lockinfo>";

  static int locks() throws Exception
  {
    // Counts the rows of the WebdavLocks table; the cast is needed for getNumRows.
    return ((zendatra.data.DataResultSet) Host.getWorkspace().createResultSetSQL("SELECT lID FROM WebdavLocks")).getNumRows();
  }

  @Test
  void aWebdavLockIsKeptUntilItsTokenUnlocksItOrItExpires() throws Exception
  {
    run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Projects");
    String url = "/cs/idcplg/webdav/Projects/new.txt";
    String length = String.valueOf(LOCK_BODY.length());
    DataBinder locked = webdav("WEBDAV_LOCK", url, "CONTENT_LENGTH", length, "TIMEOUT", "Second-600");
    assertEquals("200", locked.getLocal("httpStatusReturnCode"));
    assertEquals(1, locks());
    // a refresh sends the same token back
    DataBinder refreshed = webdav("WEBDAV_LOCK", url, "TIMEOUT", "Second-600", "IF", "(" + locked.getLocal("Lock-Token") + ")");
    // The third argument is the failure message, so a refused refresh shows the service's
    // StatusMessage.
    assertEquals(locked.getLocal("Lock-Token"), refreshed.getLocal("Lock-Token"), refreshed.getLocal("StatusMessage"));
    // A token naming a different path must not release this path's lock.
    DataBinder refused = webdav("WEBDAV_UNLOCK", url, "LOCK-TOKEN", "<opaquelocktoken:/Projects/other.txt>");
    assertTrue(refused.getLocal("StatusMessageKey").contains("csWebdavVirtualLockFileTokenInvalid"));
    assertEquals("200", webdav("WEBDAV_UNLOCK", url, "LOCK-TOKEN", locked.getLocal("Lock-Token")).getLocal("httpStatusReturnCode"));
    assertEquals(0, locks());
    // a lock that times out at once is removed by the unlock thread, which sweeps when it starts
    webdav("WEBDAV_LOCK", url, "CONTENT_LENGTH", length, "TIMEOUT", "Second-0");
    // Restarting starts the unlock thread, which removes the lock created with a zero timeout.
    Host.start(dir);
    // Polls up to 100 times at 20 ms, about two seconds in all, and stops early once the table is
    // empty.
    for (int i = 0; i < 100 && locks() > 0; i++)
    {
      Thread.sleep(20);
    }
    assertEquals(0, locks());
  }

  /**
   * Credentials are left off only when 401 is expected. The response code is asserted before the
   * body is read, and only a 200 response returns its body; any other status returns null.
   */
  static String dav(int port, String method, String path, String body, int status) throws Exception
  {
    java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + port + path).openConnection();
    c.setRequestMethod(method);
    if (status != 401)
    {
      c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("sysadmin:idc".getBytes()));
    }
    if (body != null)
    {
      c.setDoOutput(true);
      c.getOutputStream().write(body.getBytes());
    }
    assertEquals(status, c.getResponseCode());
    return (status == 200) ? new String(c.getInputStream().readAllBytes()) : null;
  }

  @Test
  void webdavGetsAFiledDocumentAndPutsItsNextRevision() throws Exception
  {
    File file = new File(dir, "report.txt");
    java.nio.file.Files.writeString(file.toPath(), "quarterly report");
    String guid = run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Projects").getLocal("fFolderGUID");
    run("CHECKIN_UNIVERSAL", "dDocName", "REPORT", "dDocTitle", "Quarterly", "dDocType", "Document", "dSecurityGroup", "Public",
      "primaryFile", "report.txt", "primaryFile:path", file.getPath(), "fParentGUID", guid);
    // Listening on port 0 picks a free port, read back just below.
    com.sun.net.httpserver.HttpServer listener = zendatra.host.HostListener.listen(0);
    try
    {
      int port = listener.getAddress().getPort();
      String path = "/cs/idcplg/webdav/Projects/report.txt";
      dav(port, "GET", path, null, 401);
      assertEquals("quarterly report", dav(port, "GET", path, null, 200));
      // The PUT answers 201, but the title stays Quarterly. The next GET returns the new content,
      // and FolderFiles then holds revision 2.
      dav(port, "PUT", path, "revised report", 201);
      assertEquals("Quarterly", run("DOC_INFO_BY_NAME", "dDocName", "REPORT").getLocal("dDocTitle"));
      assertEquals("revised report", dav(port, "GET", path, null, 200));
      zendatra.data.ResultSet row = Host.getWorkspace().createResultSetSQL("SELECT dRevisionID FROM FolderFiles WHERE dDocName = 'REPORT'");
      // If no row comes back, null is compared, so the assertion fails instead of throwing.
      assertEquals("2", row.first() ? row.getStringValue(0) : null);
    }
    finally
    {
      listener.stop(0);
    }
    // Checked after the listener has stopped: the WebDAV base URL comes from the environment, not
    // from a live listener.
    assertEquals("http://localhost/cs/idcplg/webdav", run("LOAD_ENVIRONMENT_VARS").getLocal("webdavbaseurl"));
  }

  /**
   * HttpURLConnection.setRequestMethod accepts only standard HTTP methods, so LOCK and MKCOL are
   * sent with java.net.http instead. Credentials are always sent, and a null body becomes an empty
   * one.
   */
  static java.net.http.HttpResponse<String> send(int port, String method, String path, String body) throws Exception
  {
    return java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(
      java.net.URI.create("http://127.0.0.1:" + port + path))
      .header("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("sysadmin:idc".getBytes()))
      .method(method, (body == null) ? java.net.http.HttpRequest.BodyPublishers.noBody()
        : java.net.http.HttpRequest.BodyPublishers.ofString(body)).build(), java.net.http.HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void webdavAnswersWithTheStatusAndHeadersItsResponseFiltersSet() throws Exception
  {
    run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Projects");
    com.sun.net.httpserver.HttpServer listener = zendatra.host.HostListener.listen(0);
    try
    {
      int port = listener.getAddress().getPort();
      assertEquals(404, send(port, "GET", "/cs/idcplg/webdav/Projects/missing.txt", null).statusCode());
      assertEquals("1,2", send(port, "OPTIONS", "/cs/idcplg/webdav/Projects/", null).headers().firstValue("DAV").orElse(null));
      java.net.http.HttpResponse<String> lock = send(port, "LOCK", "/cs/idcplg/webdav/Projects/plan.txt", LOCK_BODY);
      assertEquals(200, lock.statusCode());
      // The returned lock token is built from the path inside the WebDAV root.
      assertEquals("<opaquelocktoken:/Projects/plan.txt>", lock.headers().firstValue("Lock-Token").orElse(null));
      assertEquals(201, send(port, "MKCOL", "/cs/idcplg/webdav/Projects/New", null).statusCode());
    }
    finally
    {
      listener.stop(0);
    }
  }

  @Test
  void webdavMakesAFolderAndListsIt()
  {
    run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Projects");
    assertEquals("201", webdav("WEBDAV_MKCOL", "/cs/idcplg/webdav/Projects/New").getLocal("httpStatusReturnCode"));
    // Browsing the parent confirms that the collection made over WebDAV is an ordinary child
    // folder.
    assertEquals("1", run("FLD_BROWSE", "path", "/Projects").getLocal("TotalChildFoldersCount"));
    assertEquals("207", webdav("WEBDAV_PROPFIND", "/cs/idcplg/webdav/Projects").getLocal("httpStatusReturnCode"));
    // the listing is the XML page the service answers with, its child collection named
    String page = new String(Host.m_responsePage.get(), java.nio.charset.StandardCharsets.UTF_8);
    // The page is passed as the failure message, so a mismatch shows the whole XML answer.
    assertTrue(page.contains("multistatus") && page.contains("/Projects/New"), page);
  }
}

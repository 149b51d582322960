/*
 * Checks several server request handlers, each test starting the host in its own temporary
 * directory. Some send real HTTP GETs through get, which starts a listener on a free port, sends
 * one request and parses the answer as a serialized binder. Others run services directly on
 * binders. The cases are JNLP blocking, desktop-client redirects, profile view mappings,
 * GET_FILE's ETag and Range handling, the scheduled empty-folder cleanup, and the server log
 * filter. The static address field is set inside get and read afterwards to build expected
 * redirect URLs.
 */
package zendatra.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.host.Host;
import zendatra.resource.ResourceUtils;
import zendatra.shared.SharedObjects;

class ServerHandlersTest
{
  @TempDir
  File dir;

  /** The listener's address of the last request. */
  static String address;

  /** A GET request to the host's listener, with headers (name, value, ...); the answer's local values. */
  static java.util.Properties get(String query, String... headers) throws Exception
  {
    // Port 0 lets the system pick a free port, and the listener is stopped in the finally block,
    // so each call runs on a new port.
    com.sun.net.httpserver.HttpServer server = zendatra.host.HostListener.listen(0);
    // Kept so tests can build the expected host:port part of redirect URLs after the call returns.
    address = "127.0.0.1:" + server.getAddress().getPort();
    try
    {
      // The query is appended as given, so callers pass it already URL-encoded; the queries here
      // use only plain characters.
      java.net.http.HttpRequest.Builder request = java.net.http.HttpRequest.newBuilder(
        java.net.URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/idcplg?" + query));
      // Headers come as name/value pairs, like the service arguments elsewhere.
      for (int i = 0; i < headers.length; i += 2)
      {
        request.header(headers[i], headers[i + 1]);
      }
      String body = java.net.http.HttpClient.newHttpClient().send(request.build(),
        java.net.http.HttpResponse.BodyHandlers.ofString()).body();
      // The response body is read as a serialized data binder, and only its local values are
      // returned.
      return ResourceUtils.parse(body).getLocalData();
    }
    finally
    {
      server.stop(0);
    }
  }

  @Test
  void jnlpIsRefusedUnlessUnblockedAndNamesTheRequestedApp() throws Exception
  {
    Host.start(dir);
    // With no setting changed, GET_JNLP is refused.
    assertEquals("!csJNLPUsageBlocked", get("IdcService=GET_JNLP").getProperty("StatusMessageKey"));

    // the listener fires preProcessRequest in the request's context, where the filter finds the query
    SharedObjects.putEnvironmentValue("BlockJNLPUsage", "false");
    // The extra x=1 parameter is sent along with App.
    java.util.Properties b = get("IdcService=GET_JNLP&App=UserAdmin&x=1");
    // appletAppName is expected only when the CalvoNorRequest class is on the classpath; otherwise
    // it stays unset.
    boolean hasRequestClass = Thread.currentThread().getContextClassLoader().getResource("calvonor/CalvoNorRequest.class") != null;
    assertEquals(hasRequestClass ? "UserAdmin" : null, b.getProperty("appletAppName"));
  }

  @Test
  void desktopClientRedirectsToTheInstallerOfTheClientsSystem() throws Exception
  {
    Host.start(dir);
    // the common root comes from the server's web root; host and port from the request's headers
    java.util.Properties b = get("IdcService=GET_DESKTOP_CLIENT&Action=Download&IS_HTTPS=0",
      "User-Agent", "Mozilla/5.0 (Macintosh)");
    assertEquals("http://" + address + "/cs/common/wccadmin-installer.dmg", b.getProperty("RedirectUrl"));

    // The first Accept-Language tag, de, becomes the language; the a=1 cookie is carried into the
    // launch URL.
    b = get("IdcService=GET_DESKTOP_CLIENT&Action=Launch&IS_HTTPS=0", "Accept-Language", "de;q=0.9,en-US",
      "Cookie", "a=1");
    assertEquals("wccadmin://" + java.net.URLEncoder.encode("http://" + address, "UTF-8")
      + "/cs/idcplg;a=1;CurrentLanguageId=de;RelativeWebRoot=/cs/", b.getProperty("RedirectUrl"));

    // a locale the server doesn't map keeps the default language
    b = get("IdcService=GET_DESKTOP_CLIENT&Action=Launch&IS_HTTPS=0", "Cookie", "IdcLocale=Espanol");
    assertTrue(b.getProperty("RedirectUrl").endsWith(";CurrentLanguageId=en-US;RelativeWebRoot=/cs/"));

    // An Action other than Download or Launch is refused with a key naming the Action parameter.
    assertEquals("!csInvalidInputParam,Action", get("IdcService=GET_DESKTOP_CLIENT&Action=Other&IS_HTTPS=0")
      .getProperty("StatusMessageKey"));
  }

  @Test
  void profileViewMappingsAreKeptInTheUsersTopicAndSanitizedOnOutput() throws Exception
  {
    Host.start(dir);
    DataBinder profile = new DataBinder();
    profile.putLocal("dpName", "Invoice");
    // Creates the Invoice profile that the mappings below refer to.
    Host.runService("ADD_DOCPROFILE", profile);
    // a request of another page leaves the profiles unloaded
    DataBinder load = new DataBinder();
    // Run with no parameters, the load still ends without a status code.
    Host.runService("LOAD_DOC_PROFILE_TABLE_WITH_KEY", load);
    assertNull(load.getLocal("StatusCode"));
    DataBinder topic = new DataBinder();
    DataResultSet templates = new DataResultSet(new String[] {"listTemplateId", "baseTemplateId"});
    templates.addRow(new java.util.Vector<>(java.util.List.of("T1", "Headline")));
    topic.addResultSet("CustomListTemplates", templates);
    // Writes the sysadmin user's pne_portal.hda topic with one CustomListTemplates row, T1 based
    // on Headline; GET_PROFILE_VIEW_MAPPING later reports that base template.
    ResourceUtils.serializeDataBinder(dir + "/data/users/profiles/sysadmin", "pne_portal.hda", topic, true, false);

    DataBinder b = new DataBinder();
    b.putLocal("dpName", "Invoice");
    b.putLocal("listTemplateId", "T1");
    Host.runService("ADD_PROFILE_VIEW_MAPPING", b);
    assertNull(b.getLocal("StatusCode"));
    // Adding the same profile and template pair again is refused as a duplicate.
    Host.runService("ADD_PROFILE_VIEW_MAPPING", b);
    assertEquals("!csDpNameAlreadyMapped,Invoice,T1", b.getLocal("StatusMessageKey"));

    DataBinder get = new DataBinder();
    get.putLocal("dpName", "Invoice");
    // An unknown local value and result set sent in the request must not come back in the answer.
    get.putLocal("Unexpected", "x");
    get.addResultSet("UnexpectedSet", new DataResultSet(new String[] {"x"}));
    Host.runService("GET_PROFILE_VIEW_MAPPING", get);
    DataResultSet view = (DataResultSet) get.getResultSet("ViewForProfile");
    view.first();
    assertEquals("Headline", view.getStringValueByName("baseTemplateId"));
    assertNull(get.getLocal("Unexpected"));
    assertNull(get.getResultSet("UnexpectedSet"));

    DataBinder del = new DataBinder();
    del.putLocal("listTemplateId", "T1");
    // Removing every mapping for T1 leaves Invoice with none, so the next lookup answers
    // DpProfileDoesNotExist.
    Host.runService("DELETE_PROFILE_VIEW_MAPPINGS_FOR_LIST_TEMPLATE", del);
    get = new DataBinder();
    get.putLocal("dpName", "Invoice");
    Host.runService("GET_PROFILE_VIEW_MAPPING", get);
    assertTrue(get.getLocal("StatusMessageKey").startsWith("!csDpProfileDoesNotExist,Invoice"));
  }

  @Test
  void matchingETagAnswersNotModifiedAndBadRangeUnsatisfiable() throws Exception
  {
    Host.start(dir);
    zendatra.host.HostListener.listen(0).stop(0);
    java.io.File file = new java.io.File(dir, "a.txt");
    java.nio.file.Files.writeString(file.toPath(), "0123456789");
    DataBinder in = new DataBinder();
    in.putLocal("primaryFile", "a.txt");
    in.putLocal("primaryFile:path", file.getPath());
    for (String[] kv : new String[][] {{"dDocName", "TAG1"}, {"dDocTitle", "Tag"}, {"dDocType", "Document"},
      {"dSecurityGroup", "Public"}})
    {
      in.putLocal(kv[0], kv[1]);
    }
    String dID = Host.runService("CHECKIN_UNIVERSAL", in).getLocal("dID");

    DataBinder get = request(dID, null);
    Host.runService("GET_FILE", get);
    assertTrue(get.getLocal("DownloadFilePath").endsWith("a.txt"));
    // The ETag is computed from a fresh request for the same revision, so it equals what GET_FILE
    // compares If-None-Match against.
    String etag = HTTPHeaderValidator.createETag(null, request(dID, null));
    get = request(dID, etag);
    Host.runService("GET_FILE", get);
    // With a matching ETag, no file is sent and the default response header becomes 304.
    assertNull(get.getLocal("DownloadFilePath"));
    assertEquals("HTTP/1.1 304 Not Modified", get.getEnvironmentValue("HTTP_DEFAULT_RESPONSE_HEADER"));

    get = request(dID, null);
    // With dFileSize set to 10, a range ending at byte 50 is answered 416.
    get.setEnvironmentValue("HTTP_RANGE", "bytes=5-50");
    get.putLocal("dFileSize", "10");
    Host.runService("GET_FILE", get);
    assertEquals("HTTP/1.1 416 Requested Range Not Satisfiable", get.getEnvironmentValue("HTTP_DEFAULT_RESPONSE_HEADER"));
  }

  @Test
  void emptyFolderCleanupIsScheduledAtStartAndRunsWhenDue() throws Exception
  {
    File config = new File(dir, "config/config.cfg");
    config.getParentFile().mkdirs();
    // Turns on the job and vault clean-up, and sets the skip threshold to 0 so folders created
    // moments ago are not skipped for their age.
    java.nio.file.Files.writeString(config.toPath(), "EnableEmptyFolderCleanupScheduledJob=true\n"
      + "EnableEmptyFolderCleanupUnderVaultDir=true\nEmptyFolderSkipThresholdInMinutes=0\n");
    Host.start(dir);
    String job = "SELECT * FROM ScheduledJobs WHERE dSjName='VaultWeblayoutEmptyFolderCleanupJob'";
    // The job row is written to ScheduledJobs at start when the job is enabled.
    assertFalse(Host.getWorkspace().createResultSetSQL(job).isEmpty());
    // Sets up a/b/c as a chain of empty folders, a/keep holding a file, and vault/document/x/y as
    // another empty chain.
    File docs = new File(dir, "weblayout/groups/public/documents");
    new File(docs, "a/b/c").mkdirs();
    new File(docs, "a/keep").mkdirs();
    java.nio.file.Files.writeString(new File(docs, "a/keep/f.txt").toPath(), "x");
    new File(dir, "vault/document/x/y").mkdirs();
    // the running server's scheduler takes the due job up; its clean-up starts 5 seconds later
    Thread scheduler = new Thread(() -> zendatra.server.jobs.ScheduledJobManager.runDueJobs(Host.getWorkspace()));
    scheduler.setDaemon(true);
    scheduler.start();
    // Polls up to 200 times at 100 ms, about 20 seconds, for the delayed clean-up to remove a/b.
    for (int i = 0; i < 200 && new File(docs, "a/b").exists(); i++)
    {
      Thread.sleep(100);
    }
    assertFalse(new File(docs, "a/b").exists());
    assertTrue(new File(docs, "a/keep/f.txt").exists());
    assertFalse(new File(dir, "vault/document/x").exists());
    // The empty subtree under vault/document goes, but vault/document itself stays.
    assertTrue(new File(dir, "vault/document").exists());

    // A restart with the job disabled must delete the scheduled job row.
    java.nio.file.Files.writeString(config.toPath(), "EnableEmptyFolderCleanupScheduledJob=false\n");
    Host.start(dir);
    assertTrue(Host.getWorkspace().createResultSetSQL(job).isEmpty());
  }

  @Test
  void theLogHoldsBackAServicesRepeatedMessagesAsItsFilterSays() throws Exception
  {
    new File(dir, "config").mkdirs();
    // The filter rule names a service and a message key; ServerLogFilterMaxCount is 0.
    java.nio.file.Files.writeString(new File(dir, "config/config.cfg").toPath(),
      "ServerLogFilter=DOC_INFO_BY_NAME:csUnableToGetRevInfo2\nServerLogFilterMaxCount=0\n");
    Host.start(dir);
    java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
    java.io.PrintStream err = System.err;
    // The log is captured from System.err with autoflush on, and the original stream is restored
    // in finally even if a service throws.
    System.setErr(new java.io.PrintStream(log, true));
    try
    {
      // three messages of the rule: the first and one more are logged; three others all are
      for (String name : new String[] {"NONE", "NONE", "NONE", null, null, null})
      {
        DataBinder b = new DataBinder();
        if (name != null)
        {
          b.putLocal("dDocName", name);
        }
        Host.runService("DOC_INFO_BY_NAME", b);
      }
    }
    finally
    {
      System.setErr(err);
    }
    // The expected 5 is the two logged repeats of the filtered message plus the three requests
    // sent with no dDocName.
    String[] lines = log.toString().split("\n");
    assertEquals(5, java.util.Arrays.stream(lines).filter(l -> l.startsWith("error services: DOC_INFO_BY_NAME")).count(),
      log.toString());
  }

  /**
   * Builds a GET_FILE request for the TAG1 revision; its environment is a new Properties with the
   * shared environment only as defaults, so values set here are written to it and not to the
   * shared one.
   */
  static DataBinder request(String dID, String ifNoneMatch)
  {
    DataBinder b = new DataBinder(new java.util.Properties(SharedObjects.getEnvironment()));
    b.putLocal("dDocName", "TAG1");
    b.putLocal("dID", dID);
    b.setEnvironmentValue("REQUEST_METHOD", "GET");
    if (ifNoneMatch != null)
    {
      b.setEnvironmentValue("HTTP_IF_NONE_MATCH", ifNoneMatch);
    }
    return b;
  }
}

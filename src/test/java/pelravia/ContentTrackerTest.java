/*
 * Runs the content tracker plugin on one host started once for the class, with one document, DOC1,
 * checked in at startup. Each service call goes through `run`, which seeds the request from the
 * environment and adds key/value pairs. Results are read back from the SctAccessLog table with
 * `logged`, while `reduced` polls until the background reduction has written web rows for a date.
 * All tests share the server, its tables and its log files, so each assertion narrows its query by
 * sequence number, service name or date. Tests that change shared configuration undo it before
 * they end.
 */
package pelravia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.host.Host;
import zendatra.host.HostListener;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.Service;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

/** The content tracker keeps its state for the life of the server, so one server serves every test. */
class ContentTrackerTest
{
  @TempDir
  static File dir;

  /**
   * Formatted as yyyyMMdd, the form that the sequence keys and the sctLog-<date> file names begin
   * with.
   */
  static String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
  /** The checked-in document's dID (after the revisions a new server checks in itself). */
  static String docID;

  @BeforeAll
  static void start() throws Exception
  {
    Host.start(dir);
    Files.write(new File(dir, "hello.txt").toPath(), "hello".getBytes());
    // The file is written before the check-in because the request names its path; the returned dID
    // is kept in `docID`.
    docID = run("CHECKIN_UNIVERSAL", "dDocName", "DOC1", "dDocTitle", "Hello", "dDocType", "Document", "dSecurityGroup", "Public",
      "primaryFile", "hello.txt", "primaryFile:path", new File(dir, "hello.txt").getPath()).getLocal("dID");
  }

  static DataBinder run(String service, String... values)
  {
    // Starting from the environment gives each request the server's configured values before the
    // pairs are added.
    DataBinder b = new DataBinder(SharedObjects.getEnvironment());
    for (int i = 0; i < values.length; i += 2)
    {
      b.putLocal(values[i], values[i + 1]);
    }
    return Host.runService(service, b);
  }

  /** The values of the column in the access log's rows that the condition selects. */
  static List<String> logged(String column, String where) throws Exception
  {
    // The caller's condition is spliced into the SQL as given. Rows come in SctSequence order, and
    // only the first selected column is read.
    ResultSet rset = Host.getWorkspace().createResultSetSQL("SELECT " + column + " FROM SctAccessLog WHERE " + where
      + " ORDER BY SctSequence");
    List<String> values = new ArrayList<>();
    for (boolean more = rset.first(); more; more = rset.next())
    {
      values.add(rset.getStringValue(0));
    }
    return values;
  }

  /** Waits for the reduction thread's web rows of the date. */
  static List<String> reduced(String date) throws Exception
  {
    // Turns yyyyMMdd into the table's date form, for example 20200101 into SctDateStamp =
    // '2020-01-01'.
    String where = "SctEntryType = 'W' AND SctDateStamp = '" + date.substring(0, 4) + "-" + date.substring(4, 6) + "-"
      + date.substring(6) + "'";
    // Polls up to 100 times at 200 ms, about 20 s. If no row appears it still returns the empty
    // list, so a missed reduction fails the caller's assertion rather than throwing here.
    for (int i = 0; i < 100 && logged("cs_uriStem", where).isEmpty(); i++)
    {
      Thread.sleep(200);
    }
    return logged("sc_scs_dID", where);
  }

  @Test
  void startPreparesTheTrackersConfigurationTablesAndCounters() throws Exception
  {
    for (String file : new String[] {"sct.cfg", "trackerinfo.cfg", "SctServiceFilter.hda", "SctApplicationFilter.hda"})
    {
      assertTrue(new File(dir, "data/pelravia/config/" + file).isFile(), file);
    }
    assertTrue(Host.getWorkspace().hasTable("SctAccessLogArchive"));
    assertTrue(Host.getWorkspace().hasTable("SctUserGroups"));
    // Both paths get "/" appended after getPath drops any trailing separator, so the configured
    // directory matches whether or not it was written with one.
    assertEquals(new File(dir, "data/pelravia/data").getPath() + "/",
      new File(SharedObjects.getEnvironmentValue("SctFilterPluginLogDir")).getPath() + "/");
    assertTrue(Host.getWorkspace().createResultSetSQL("SELECT * FROM Counters WHERE dCounterName = 'SctPluginCounter'").first());
  }

  @Test
  void aTrackedServiceIsLoggedWithItsServiceEntryAndFieldMap() throws Exception
  {
    DataBinder b = run("DOC_INFO_BY_NAME", "dDocName", "DOC1");
    // The key is the date followed by "/", for example "20240102/…" for a call made on that day.
    assertTrue(b.getLocal("SctEventSequenceKey").startsWith(today + "/"));
    // Filtering by this call's SctSequence keeps rows from other tests' DOC_INFO_BY_NAME calls out
    // of the list.
    assertEquals(List.of("Content Access"), logged("sc_scs_eventType", "sc_scs_idcService = 'DOC_INFO_BY_NAME'"
      + " AND SctSequence = " + b.getLocal("SctSequence")));
    // a search is on the list, but only content access is tracked; a service not on the list is not logged
    run("GET_SEARCH_RESULTS", "QueryText", "dDocTitle LIKE 'Hel%'");
    run("GET_DOCTYPES");
    // One query covers both services; an empty result shows neither was logged.
    assertTrue(logged("SctSequence", "sc_scs_idcService IN ('GET_SEARCH_RESULTS', 'GET_DOCTYPES')").isEmpty());
  }

  @Test
  void aFailedServiceIsLoggedWithItsStatus() throws Exception
  {
    DataBinder b = run("DOC_INFO_BY_NAME", "dDocName", "MISSING");
    assertEquals("-1", b.getLocal("StatusCode"));
    // The failing lookup is logged too, with the service's StatusCode -1 as its status.
    assertEquals(List.of("-1"), logged("sc_scs_status", "sc_scs_dDocName = 'MISSING'"));
  }

  @Test
  void aPagesSubServiceIsLoggedAtTheEndOfItsActions() throws Exception
  {
    DataBinder b = new DataBinder(SharedObjects.getEnvironment());
    b.putLocal("dID", docID);
    // Running DOC_INFO from a page script sets SctSequence in the same binder, which selects its
    // row. The logged DOC1, which the request never named, shows the entry was written after the
    // actions loaded the document.
    Host.evalScript("executeService", List.of("DOC_INFO"), b);
    assertEquals(List.of("DOC1"), logged("sc_scs_dDocName", "sc_scs_idcService = 'DOC_INFO' AND SctSequence = "
      + b.getLocal("SctSequence")));
  }

  @Test
  void aCheckinIsLoggedAsTheApplicationEventOfItsFilter() throws Exception
  {
    // The row comes from the check-in done in `start`, with DOC1's title in its first extended
    // field.
    assertEquals(List.of("Hello"), logged("extField_1", "sc_scs_eventType = 'Content Checkin' AND sc_scs_dDocName = 'DOC1'"));
  }

  @Test
  void aCheckoutIsLoggedFromTheDocumentHistory() throws Exception
  {
    run("CHECKOUT", "dDocName", "DOC1", "dID", docID);
    assertEquals(List.of("DOC1"), logged("sc_scs_dDocName", "sc_scs_idcService = 'CHECKOUT'"));
    // Undoing the checkout leaves DOC1 as the other tests sharing the server expect it.
    run("UNDO_CHECKOUT", "dDocName", "DOC1", "dID", docID);
  }

  @Test
  void aWebdavGetIsLogged() throws Exception
  {
    String folder = run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Projects").getLocal("fFolderGUID");
    // The folder and its file link give DOC1 the WebDAV path that ORIGINALURL names below.
    run("FLD_CREATE_FILE", "fParentGUID", folder, "dDocName", "DOC1");
    Properties env = new Properties();
    env.putAll(SharedObjects.getEnvironment());
    env.put("ORIGINALURL", "/cs/idcplg/webdav/Projects/hello.txt");
    Host.runService("WEBDAV_GET", new DataBinder(env));
    // Exactly one row shows the request was logged once.
    assertEquals(1, logged("SctSequence", "sc_scs_idcService = 'WEBDAV_GET'").size());
  }

  @Test
  void anExternalUsersChangedCredentialsAreMirroredIntoTheUserTables() throws Exception
  {
    // The role must exist for the mirroring to keep it; "unknown" is never added.
    run("ADD_ROLE", "dRoleName", "auditor", "dGroupName", "Public", "dPrivilege", "1");
    DataBinder b = new DataBinder(SharedObjects.getEnvironment());
    b.putLocal("dUser", "ext1");
    Service context = Host.createContext(b);
    UserData user = context.getUserData();
    user.setProperty("dUserAuthType", "EXTERNAL");
    user.addAttribute("role", "auditor", 1);
    user.addAttribute("role", "unknown", 1);
    // The filter reads the user from the cached TargetUserData object, which carries the external
    // type and both roles.
    context.setCachedObject("TargetUserData", user);
    Host.fireFilter("alterUserCredentials", b, context);
    ResultSet rset = Host.getWorkspace().createResultSetSQL(
      "SELECT dAttributeName FROM UserSecurityAttributes WHERE dUserName = 'ext1'");
    assertTrue(rset.first());
    assertEquals("auditor", rset.getStringValue(0));
    // Only the known role is mirrored: a single row, auditor, with no row for "unknown".
    assertFalse(rset.next());
  }

  @Test
  void aWebRequestIsLoggedAndReducedIntoTheAccessLog() throws Exception
  {
    // Port 0 lets the system pick a free port, which is read back from the server's address.
    com.sun.net.httpserver.HttpServer server = HostListener.listen(0);
    try
    {
      HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
        + server.getAddress().getPort() + "/cs/groups/public/documents/document/doc1.txt")).build(),
        HttpResponse.BodyHandlers.ofString());
      // the checked-in document's web-viewable copy
      assertEquals(200, answer.statusCode());
    }
    finally
    {
      server.stop(0);
    }
    // The served request writes a log file whose name starts with sctLog- and today's date;
    // exactly one is expected.
    File[] logs = new File(dir, "data/pelravia/data").listFiles((d, name) -> name.startsWith("sctLog-" + today));
    assertEquals(1, logs.length);
    assertTrue(run("SCT_GET_AVAIL_DATES").getResultSet("AvailableDates").first());
    // The "new" cycle reduces today's file in the background, so `reduced` waits for its rows.
    run("SCT_REDUCE_DATA", "SctLogDate", today, "SctLogCycle", "new");
    assertEquals(List.of(docID), reduced(today));
    // a request without a host header (HTTP/1.0) is served too
    server = HostListener.listen(0);
    // A raw socket sends an HTTP/1.0 request with no Host header, which the HTTP client cannot
    // send. readAllBytes returns once the server closes the connection.
    try (java.net.Socket socket = new java.net.Socket("127.0.0.1", server.getAddress().getPort()))
    {
      socket.getOutputStream().write("GET /cs/groups/public/documents/document/doc1.txt HTTP/1.0\r\n\r\n".getBytes());
      assertTrue(new String(socket.getInputStream().readAllBytes()).startsWith("HTTP/1.1 200"));
    }
    finally
    {
      server.stop(0);
    }
  }

  @Test
  void theReductionCopiesItsSnapshotIntoTheMetadataFields() throws Exception
  {
    run("ADD_METADEF", "dName", "xLastAccess", "dType", "Date", "dCaption", "Last access");
    run("ADD_METADEF", "dName", "xShortCount", "dType", "Int", "dCaption", "Accesses");
    String[] snapshot = {"SctSnapshotEnable", "true", "SctSnapshotLastAccessEnable", "true", "SctSnapshotLastAccessField",
      "xLastAccess", "SctSnapshotShortCountEnable", "true", "SctSnapshotShortCountField", "xLastAccess",
      "SctSnapshotShortCountInterval", "7"};
    // Index 9 is SctSnapshotShortCountField. Naming the date field there is rejected with an error
    // key that names the field.
    assertEquals("!apSctErrFieldMustBeInt,xLastAccess", run("SCT_SET_SNAPSHOT_STATE", snapshot)
      .getLocal("SctServiceSnapshotUpdateStatus"));
    // With an Int field at index 9 the update succeeds, and the status field stays unset.
    snapshot[9] = "xShortCount";
    assertEquals(null, run("SCT_SET_SNAPSHOT_STATE", snapshot).getLocal("SctServiceSnapshotUpdateStatus"));
    // A one-line log for 2020-01-01 at 09:00:00 requesting DOC1's web path gives the reduction one
    // access to count.
    Files.write(new File(dir, "data/pelravia/data/sctLog-20200101-localhost.txt").toPath(),
      "20200101,09:00:00,9,127.0.0.1,jdoe,GET,/cs/groups/public/documents/document/doc1.txt,localhost,127.0.0.1,x,-,-\n"
      .getBytes());
    run("SCT_REDUCE_DATA", "SctLogDate", "20200101", "SctLogCycle", "new");
    assertEquals(List.of(docID), reduced("20200101"));
    ResultSet meta = Host.getWorkspace().createResultSetSQL("SELECT xLastAccess, xShortCount FROM DocMeta WHERE dID = " + docID);
    // Re-queries up to 50 times at 200 ms until xShortCount is filled, because the snapshot update
    // lands after the reduced rows.
    for (int i = 0; i < 50 && meta.first() && meta.getStringValue(1).isEmpty(); i++)
    {
      Thread.sleep(200);
      meta = Host.getWorkspace().createResultSetSQL("SELECT xLastAccess, xShortCount FROM DocMeta WHERE dID = " + docID);
    }
    // The last access comes from the log line's date and time, and the short count is that single
    // access.
    assertTrue(meta.getStringValue(0).startsWith("2020-01-01 09:00"), meta.getStringValue(0));
    assertEquals("1", meta.getStringValue(1));
  }

  @Test
  void theOldestRecentDatesRowsMoveIntoTheArchiveTables() throws Exception
  {
    // five recent dates are kept: a sixth reduced date archives the oldest (and any date another test reduced before)
    for (int day = 1; day <= 6; day++)
    {
      // Builds the dates 20190101 to 20190106, each with one access line.
      String date = "2019010" + day;
      Files.write(new File(dir, "data/pelravia/data/sctLog-" + date + "-localhost.txt").toPath(), (date
        + ",09:00:00,9,127.0.0.1,jdoe,GET,/cs/groups/public/documents/document/doc1.txt,localhost,127.0.0.1,x,-,-\n")
        .getBytes());
      run("SCT_REDUCE_DATA", "SctLogDate", date, "SctLogCycle", "new");
      // Each date's recent/<date> directory marks its reduction as done before the next starts,
      // keeping the dates in order.
      for (int i = 0; i < 100 && !new File(dir, "data/pelravia/data/recent/" + date).isDirectory(); i++)
      {
        Thread.sleep(200);
      }
    }
    ResultSet rset = Host.getWorkspace().createResultSetSQL(
      "SELECT sc_scs_dID FROM SctAccessLogArchive WHERE SctDateStamp = '2019-01-01'");
    assertTrue(rset.first());
    assertEquals(docID, rset.getStringValue(0));
    // The 2019-01-01 row is now in the archive table and no longer in the access log.
    assertTrue(logged("SctSequence", "SctDateStamp = '2019-01-01'").isEmpty());
  }

  @Test
  void theSchedulerReducesYesterdaysLogsAtItsTime() throws Exception
  {
    // Yesterday is taken as the current time minus 86400000 ms, that is 24 hours.
    String yesterday = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86400000L));
    Files.write(new File(dir, "data/pelravia/data/sctLog-" + yesterday + "-localhost.txt").toPath(), (yesterday
      + ",09:00:00,7,127.0.0.1,jdoe,GET,/cs/groups/public/documents/document/doc1.txt,localhost,127.0.0.1,x,-,-\n").getBytes());
    // Waits out seconds 51 to 59, so the HH:mm written next is still the current minute when the
    // scheduler is started.
    while (new Date().getTime() / 1000 % 60 > 50)
    {
      Thread.sleep(1000);
    }
    run("SCT_SET_TRACKER_INFO", "CTrackerTimeToRun", new SimpleDateFormat("HH:mm").format(new Date()));
    Properties socket = new Properties();
    socket.put("ServerPort", "0");
    Providers.addProvider(new Provider("SystemServerSocket", socket));
    // The port-0 socket provider must be added before this providers-started filter is fired by
    // hand. The test then expects yesterday's log to be reduced at the time just set.
    PluginFilters.filter("extraAfterProvidersStartedInit", Host.getWorkspace(), new DataBinder(), Host.m_startContext);
    assertEquals(List.of(docID), reduced(yesterday));
  }

  @Test
  void databaseQueriesAnswerRowsAndDocumentAddresses() throws Exception
  {
    DataBinder b = run("SCT_GET_URL", "sqlstmt", "SELECT dDocName, dSecurityGroup, dDocType FROM Revisions WHERE dID = " + docID);
    ResultSet rows = b.getResultSet("Rows");
    assertTrue(rows.first());
    // DocUrl is built from the row's group, type and lowercased name: public, document and doc1.
    assertEquals("http://localhost/cs/groups/public/documents/document/doc1", rows.getStringValueByName("DocUrl"));
    // A query on a missing table answers with StatusCode -1 rather than throwing.
    assertEquals("-1", run("SctService", "sqlstmt", "SELECT * FROM NoSuchTable").getLocal("StatusCode"));
  }

  @Test
  void theLogServiceRecordsAnApplicationsEventUnderItsOwnService() throws Exception
  {
    // The event is logged under the service the application names, DOC_INFO, with its reference
    // kept.
    DataBinder b = run("SCT_LOG_SERVICE", "SctIdcService", "DOC_INFO", "dDocName", "DOC1", "sctReference", "viewer");
    assertEquals(List.of("viewer"), logged("sc_scs_reference", "SctSequence = " + b.getLocal("SctSequence")
      + " AND sc_scs_idcService = 'DOC_INFO'"));
    // a file request names its native file, whatever the application says
    b = run("SCT_LOG_EVENT", "SctIdcService", "GET_FILE", "dDocName", "DOC1", "sctReference", "preview");
    assertEquals(List.of("native"), logged("sc_scs_reference", "SctSequence = " + b.getLocal("SctSequence")));
  }

  @Test
  void administrationEditsTheServiceListAndTheCollector() throws Exception
  {
    DataBinder b = new DataBinder(SharedObjects.getEnvironment());
    for (String[] kv : new String[][] {{"sctServiceName", "GET_DOCTYPES"}, {"sctCallingProduct", "Admin"},
      {"sctEventType", "Content Access"}, {"sctReference", "types"}, {"sctFieldMap", ""}})
    {
      b.putLocal(kv[0], kv[1]);
    }
    // Adding GET_DOCTYPES to the tracked list makes the next call log with the Admin calling
    // product.
    Host.runService("SCT_SET_SERVICE_DETAILS", b);
    run("GET_DOCTYPES");
    assertEquals(List.of("Admin"), logged("sc_scs_callingProduct", "sc_scs_idcService = 'GET_DOCTYPES'"));
    // The test removes the service again so that later tests sharing the server still find
    // GET_DOCTYPES untracked.
    run("SCT_DELETE_SERVICE", "sctServiceName", "GET_DOCTYPES", "sctFieldMap", "");
    // an update moves its service to the end; deleting a service not on the list then removes no other one
    run("SCT_SET_SERVICE_DETAILS", "sctServiceName", "DOC_INFO", "sctCallingProduct", "Core Server", "sctEventType",
      "Content Access", "sctReference", "", "sctFieldMap", "");
    run("SCT_DELETE_SERVICE", "sctServiceName", "NO_SUCH_SERVICE", "sctFieldMap", "");
    // Deleting a name not on the list leaves the file's other entries, such as DOC_INFO_BY_NAME,
    // in place.
    assertTrue(Files.readString(new File(dir, "data/pelravia/config/SctServiceFilter.hda").toPath()).contains("DOC_INFO_BY_NAME"));
    assertTrue(run("SCT_GET_FIELD_MAP", "SctFieldMapName", "SearchFieldMap").getResultSet("FieldMap").first());
    run("SCT_SET_COLLECTOR_STATE", "SctLogEnabled", "false");
    try
    {
      assertEquals("false", run("SCT_GET_TRACKER_CONFIG_INFO").getLocal("SctLogEnabled"));
      assertTrue(Files.readString(new File(dir, "data/pelravia/config/sct.cfg").toPath()).contains("SctLogEnabled=false"));
      // With the collector off, a tracked service gets no SctSequence in its binder.
      assertTrue(run("DOC_INFO_BY_NAME", "dDocName", "DOC1").getLocal("SctSequence") == null);
    }
    finally
    {
      // Re-enabled in finally so that a failed assertion above does not stop logging for the other
      // tests.
      run("SCT_SET_COLLECTOR_STATE", "SctLogEnabled", "true");
    }
  }
}

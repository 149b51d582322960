/*
 * Drives the external retention manager's services, filters and script functions through the host.
 * Before each test, start runs a host on a fresh temporary directory. Services are called by run
 * with local name/value pairs, filters by Host.fireFilter and functions by Host.evalScript.
 * Results are checked in ermStatusCode, StatusCode and StatusMessage, in the returned result sets
 * read with ResultSetUtils, and in the workspace's tables through SQL.
 */
package lorladex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.host.Host;

/** The retention manager's services, filters and script functions as the host joins them. */
class ExternalRetentionManagerTest
{
  @TempDir
  File dir;

  @BeforeEach
  void start() throws Exception
  {
    Host.start(dir);
  }

  /**
   * pairs alternate name and value, e.g. run("X", "a", "1") sets a=1; an odd count makes pairs[i +
   * 1] throw ArrayIndexOutOfBoundsException.
   */
  static DataBinder run(String service, String... pairs)
  {
    DataBinder b = new DataBinder();
    for (int i = 0; i < pairs.length; i += 2)
    {
      b.putLocal(pairs[i], pairs[i + 1]);
    }
    return Host.runService(service, b);
  }

  @Test
  void namespaceIsStoredWithItsTableAndRefusedTwiceOrMisnamed() throws Exception
  {
    DataBinder b = run("CREATE_EXTERNAL_NAMESPACE", "namespace", "Finance", "namespaceDisplayName", "Money");
    // An ermStatusCode of "0" marks success, and the namespace's table is NS followed by its name,
    // here NSFinance.
    assertEquals("0", b.getLocal("ermStatusCode"));
    assertTrue(Host.getWorkspace().createResultSetSQL("SELECT * FROM NSFinance").isEmpty());
    // The stored definitions hold a Namespaces row for Finance with its display name Money.
    DataBinder stored = ErmHandler.loadExternalDataBinder();
    assertEquals("Money", ResultSetUtils.findValue(stored.getResultSet("Namespaces"), "namespace", "Finance",
      "namespaceDisplayName"));

    // All four names are refused with 301: a case variant of the stored Finance, a leading digit,
    // a hyphen, and seventeen letters.
    assertEquals("301", run("CREATE_EXTERNAL_NAMESPACE", "namespace", "FINANCE").getLocal("ermStatusCode"));
    assertEquals("301", run("CREATE_EXTERNAL_NAMESPACE", "namespace", "1st").getLocal("ermStatusCode"));
    assertEquals("301", run("CREATE_EXTERNAL_NAMESPACE", "namespace", "a-b").getLocal("ermStatusCode"));
    assertEquals("301", run("CREATE_EXTERNAL_NAMESPACE", "namespace", "abcdefghijklmnopq").getLocal("ermStatusCode"));
  }

  @Test
  void fieldLengthsComeFromTheSettingsAndTheDatabase()
  {
    ResultSet lengths = run("GET_MAXIMUM_FIELD_LENGTHS").getResultSet("maximumFieldLengths");
    // The test relies on row order: the first row's length is 30 and, after next(), the second
    // row's is 200.
    assertEquals("30", ResultSetUtils.getValue(lengths, "length"));
    lengths.next();
    assertEquals("200", ResultSetUtils.getValue(lengths, "length"));
  }

  @Test
  void sourcesListAndRemovalRefuseTheDefaultAndUnknownSources()
  {
    // With no source added the removable list is empty; removing "physical" gets its own message,
    // while an unknown source or no dSources at all gives StatusCode -1.
    assertTrue(run("LOAD_REMOVEABLE_EXTERNAL_SOURCES").getResultSet("RemoveableExternalSourceList").isEmpty());
    assertEquals("csCannotDeleteDefaultSource", run("REMOVE_EXTERNAL_SOURCES", "dSources", "physical").getLocal("StatusMessage"));
    assertEquals("-1", run("REMOVE_EXTERNAL_SOURCES", "dSources", "Claims").getLocal("StatusCode"));
    assertEquals("-1", run("REMOVE_EXTERNAL_SOURCES").getLocal("StatusCode"));
  }

  @Test
  void aSourceAddedIsListedWithTheQueriesOfTheComponentsTemplates() throws Exception
  {
    DataBinder b = new DataBinder();
    b.putLocal("dSource", "Claims");
    // Each row maps a retention field to the external field and its caption, here dDocName to
    // ClaimNo shown as Claim.
    zendatra.data.DataResultSet map = new zendatra.data.DataResultSet(new String[] {"rmField", "externalField", "externalCaption"});
    map.addRow(new java.util.Vector<>(List.of("dDocName", "ClaimNo", "Claim")));
    b.addResultSet("externalFieldMap", map);
    // The StatusMessage is only the failure text if ermStatusCode is not "0".
    assertEquals("0", Host.runService("CREATE_EXTERNAL_SOURCE", b).getLocal("ermStatusCode"), b.getLocal("StatusMessage"));

    ResultSet list = run("LOAD_EXTERNAL_SOURCE_NAME_TO_OPTION_LIST").getResultSet("ExternalSourceList");
    assertEquals("Claims", ResultSetUtils.findValue(list, "dValue", "Claims", "dOption"));
    // the source's own queries and data source, made from the templates, run on its table
    Host.getWorkspace().executeSQL("INSERT INTO Claims (dID, dDocName, dSource) VALUES (7, 'C-7', 'Claims')");
    DataBinder q = new DataBinder();
    q.putLocal("dDocName", "C-7");
    // The query's name is the source name followed by the template's, so ClaimsQrecordsdIDByDName
    // finds dID 7 for C-7.
    assertEquals("7", ResultSetUtils.getValue(Host.getWorkspace().createResultSet("ClaimsQrecordsdIDByDName", q), "dID"));
    assertNotNull(zendatra.server.DataUtils.lookupSQL("ClaimsExternalItems"));

    // removed with its scheduled tasks (and, asked for, its tables)
    Host.getWorkspace().executeSQL("INSERT INTO ScheduledTasks (dTaskID, dInData, dStatus) VALUES ('T1', 'dSource=Claims', 'N')");
    // deleteSourceTables=1 asks for the tables too, so the later SELECT on Claims is expected to
    // throw.
    assertNotEquals("-1", run("REMOVE_EXTERNAL_SOURCES", "dSources", "Claims", "deleteSourceTables", "1").getLocal("StatusCode"));
    assertTrue(run("LOAD_EXTERNAL_SOURCE_NAME_TO_OPTION_LIST").getResultSet("ExternalSourceList").isEmpty());
    assertTrue(Host.getWorkspace().createResultSetSQL("SELECT * FROM ScheduledTasks").isEmpty());
    assertThrows(Exception.class, () -> Host.getWorkspace().createResultSetSQL("SELECT * FROM Claims"));
  }

  @Test
  void aFederatedSearchIsSavedWithItsSourcesAndCriteria() throws Exception
  {
    DataBinder b = new DataBinder();
    // dSource is a comma-separated list, here two sources.
    for (String[] kv : new String[][] {{"searchTaskName", "Claims"}, {"dSource", "CS,Physical"}, {"searchEngine", "1"}})
    {
      b.putLocal(kv[0], kv[1]);
    }
    zendatra.data.DataResultSet criteria = new zendatra.data.DataResultSet(new String[] {"conjunction", "field", "operator", "value"});
    // The first criterion has an empty conjunction; the second row carries only the AND.
    criteria.addRow(new java.util.Vector<>(List.of("", "dDocTitle", "hasAsSubstring", "claim")));
    criteria.addRow(new java.util.Vector<>(List.of("AND", "", "", "")));
    b.addResultSet("searchTextRS", criteria);
    String id = Host.runService("SAVE_FEDERATED_SEARCH_INFO", b).getLocal("dSearchTaskID");
    // its results' simple database
    assertTrue(new File(dir, "data/externalretentionmanager/search/simple_db/00000000.jdb").exists());

    ResultSet list = run("GET_FEDERATED_SEARCH_LIST").getResultSet("FEDERATED_SEARCH_INFO");
    // numSources counts the two entries of "CS,Physical".
    assertEquals("2", ResultSetUtils.findValue(list, "dSearchTaskID", id, "numSources"));
    DataBinder info = run("GET_FEDERATED_SEARCH_INFO", "dSearchTaskID", id);
    // The saved list comes back joined by a comma and a space.
    assertEquals("CS, Physical", info.getLocal("sourceList"));
    ResultSet saved = info.getResultSet("searchTextRS");
    assertEquals("claim", ResultSetUtils.getValue(saved, "value"));
    assertTrue(saved.next());
    assertEquals("AND", ResultSetUtils.getValue(saved, "conjunction"));
    // An unknown search ID gives StatusCode -1.
    assertEquals("-1", run("GET_FEDERATED_SEARCH_INFO", "dSearchTaskID", "1").getLocal("StatusCode"));
    // no source has answered yet: no results, each source not started
    DataBinder results = run("GET_FEDERATED_ITEM_SEARCH_RESULTS", "dSearchTaskID", id);
    assertEquals("0", results.getLocal("TotalRows"));
    // The first status row is for CS, the first source named.
    assertEquals("CS", ResultSetUtils.getValue(results.getResultSet("searchStatus"), "source"));
    run("DELETE_FEDERATED_SEARCH", "dSearchTaskID", id);
    assertTrue(run("GET_FEDERATED_SEARCH_LIST").getResultSet("FEDERATED_SEARCH_INFO").isEmpty());
  }

  @Test
  void theScheduledSearchesRunASavedSearchOnTheServersOwnDocuments() throws Exception
  {
    File file = new File(dir, "claim.txt");
    java.nio.file.Files.writeString(file.toPath(), "claim");
    DataBinder checkin = new DataBinder();
    for (String[] kv : new String[][] {{"dDocName", "DOC1"}, {"dDocTitle", "Claim"}, {"dDocType", "Document"},
      {"dSecurityGroup", "Public"}, {"primaryFile", "claim.txt"}, {"primaryFile:path", file.getPath()}})
    {
      checkin.putLocal(kv[0], kv[1]);
    }
    Host.runService("CHECKIN_UNIVERSAL", checkin);
    DataBinder b = new DataBinder();
    for (String[] kv : new String[][] {{"searchTaskName", "Claims"}, {"dSource", "CS"}, {"searchEngine", "1"}})
    {
      b.putLocal(kv[0], kv[1]);
    }
    // The criteria set has no rows, and the search is still expected to find DOC1.
    b.addResultSet("searchTextRS", new zendatra.data.DataResultSet(new String[] {"conjunction", "field", "operator", "value"}));
    String id = Host.runService("SAVE_FEDERATED_SEARCH_INFO", b).getLocal("dSearchTaskID");
    // the search's tracking item, which each run revises
    run("CHECKIN_FEDERATED_SEARCH_TRACKING_FILE", "dSearchTaskID", id, "searchTaskName", "Claims");

    // the server's scheduler runs them as its event ErmScheduledTasks
    Host.fireScheduledEvent("ErmScheduledTasks");
    DataBinder results = run("GET_FEDERATED_ITEM_SEARCH_RESULTS", "dSearchTaskID", id);
    assertEquals("DOC1", ResultSetUtils.findValue(results.getResultSet("SearchResults"), "dDocName", "DOC1", "dDocName"));
    assertEquals("1", results.getLocal("isSearchCompleted"));
    assertEquals("2", run("DOC_INFO_BY_NAME", "dDocName", "FedSrch_" + id).getLocal("dRevisionID"));

    // a freeze of its results is a task the general work thread takes up once the server's monitor check finds work
    String task = run("SCHEDULE_FREEZE_FEDERATED_SEARCH_RESULTS", "dSearchTaskID", id, "auditComments", "F1",
      "auditComments2", "Audit").getLocal("dTaskID");
    // The task is polled up to 100 times, 100 ms apart, calling checkMonitors each time so the
    // work thread is offered the task.
    for (int i = 0; i < 100 && !"true".equals(run("CHECK_TASK_STATUS", "dSource", "Physical", "dTaskID", task)
      .getLocal("isTaskCompleted")); i++)
    {
      zendatra.server.SubjectManager.checkMonitors();
      Thread.sleep(100);
    }
    assertEquals("true", run("CHECK_TASK_STATUS", "dSource", "Physical", "dTaskID", task).getLocal("isTaskCompleted"));
  }

  @Test
  void wizardFileAndSearchEngineSettingsAreKept() throws Exception
  {
    // The generated wizard file name is expected to be digits only.
    assertTrue(run("GENERATE_WIZARD_PAGE_FILENAME").getLocal("wizardFile").matches("\\d+"));
    // a search engine on loopback answering its data groups
    com.sun.net.httpserver.HttpServer engine = com.sun.net.httpserver.HttpServer.create(
      new java.net.InetSocketAddress("127.0.0.1", 0), 0);
    // A fixed reply with one group: ID 3, name claims, display name Claims.
    byte[] answer = ("<Envelope><Body><getDataGroupsResponse><return><groupID>3</groupID><groupName>claims</groupName>"
      + "<groupDisplayName>Claims</groupDisplayName></return></getDataGroupsResponse></Body></Envelope>").getBytes();
    engine.createContext("/search", x -> {
      // The request body is drained before replying, and the reply's length is sent as a fixed
      // content length.
      x.getRequestBody().readAllBytes();
      x.sendResponseHeaders(200, answer.length);
      x.getResponseBody().write(answer);
      x.close();
    });
    engine.start();
    String url = "http://127.0.0.1:" + engine.getAddress().getPort() + "/search";
    try
    {
      String file = run("SAVE_SES_SERVER_CONFIG", "sesUrl", url).getLocal("wizardFile");
      assertEquals(url, run("LOAD_SAVED_SES_SERVER_CONFIG", "wizardFile", file).getLocal("sesUrl"));
      ResultSet groups = run("GET_AVAILABLE_SES_GROUPS", "wizardFile", file).getResultSet("SESGroups");
      assertEquals("3", ResultSetUtils.findValue(groups, "groupName", "claims", "groupID"));
      assertEquals("Claims", ResultSetUtils.getValue(groups, "groupDisplayName"));
    }
    finally
    {
      // Stopping in finally shuts the server down even when an assertion fails.
      engine.stop(0);
    }
  }

  @Test
  void externalSearchDropsTheRevisionsTablePrefix() throws Exception
  {
    DataBinder b = new DataBinder();
    b.putLocal("IsExternalSearch", "1");
    b.putLocal("QueryText", "Revisions.dDocName <matches> `A`");
    // The Revisions. prefix is dropped only when IsExternalSearch is "1"; with "0" the query text
    // stays as given.
    assertEquals("dDocName <matches> `A`", Host.fireFilter("postFixUpAndValidateQuery", b, null).getLocal("QueryText"));
    b.putLocal("IsExternalSearch", "0");
    b.putLocal("QueryText", "Revisions.dDocName <matches> `A`");
    assertEquals("Revisions.dDocName <matches> `A`", Host.fireFilter("postFixUpAndValidateQuery", b, null).getLocal("QueryText"));
  }

  @Test
  void percentagesAreFormattedAndAZeroTotalGivesNothing() throws Exception
  {
    // The results show the arguments as value, total, decimal places and suffix: 1 of 3 with 2
    // places is 33.33%, with 0 places 33%, and a total of 0 gives an empty string.
    assertEquals("33.33%", Host.evalScript("getFormattedPercentage", List.of("1", "3", "2", "%"), new DataBinder()));
    assertEquals("33%", Host.evalScript("getFormattedPercentage", List.of("1", "3", "0", "%"), new DataBinder()));
    assertEquals("", Host.evalScript("getFormattedPercentage", List.of("1", "0", "2", "%"), new DataBinder()));
  }

  @Test
  void installRecordsItsUpgradeStagesAndAddsTheRetentionColumns() throws Exception
  {
    // The install is expected to leave a Config row named 'LorlaDex FieldAdditions'.
    ResultSet rset = Host.getWorkspace().createResultSetSQL("SELECT * FROM Config WHERE dName='LorlaDex FieldAdditions'");
    assertFalse(rset.isEmpty());
    // with the shipped sources every stage runs, and the start-up lists them beside the server's own
    assertFalse(Host.getWorkspace().createResultSetSQL("SELECT * FROM Config WHERE dName='LorlaDex' AND dValue='9'").isEmpty());
    zendatra.data.DataResultSet sources = zendatra.shared.SharedObjects.getTable("InternalExternalSources");
    assertEquals("CS", zendatra.data.ResultSetUtils.findValue(sources, "sourceName", "CS", "sourceName"));
    // The Physical source is expected to map to the table ExtItems.
    assertEquals("ExtItems", zendatra.data.ResultSetUtils.findValue(sources, "sourceName", "Physical", "tableName"));
    // the uninstall removes the rows the install wrote under the component's name
    Host.fireFilter("ExternalRetentionManagerComponentUninstallFilter", new DataBinder(), null);
    assertTrue(Host.getWorkspace().createResultSetSQL("SELECT * FROM Config WHERE dName='LorlaDex'").isEmpty());
  }

  @Test
  void theFilePlanIsSentAsAFileWithTheRetentionObjectsTheArchiveExportGives() throws Exception
  {
    DataBinder plan = run("GET_XML_FILE_PLAN");
    // The StatusMessage is only the failure text if no file name comes back.
    assertEquals("fileplan.xml", plan.getLocal("DownloadFileName"), plan.getLocal("StatusMessage"));
    assertTrue(new String(java.nio.file.Files.readAllBytes(new File(plan.getLocal("DownloadFilePath")).toPath())).contains("<FilePlan>"));
    // the document types as a retention object of the import/export manifest
    zendatra.data.DataResultSet manifest = zendatra.shared.SharedObjects.getTable("ImportExportManifest");
    // The manifest's first row is put in the retention group in the host's shared table, so the
    // next export includes it as a retention object.
    manifest.first();
    manifest.setCurrentValue(manifest.getFieldInfoIndex("Group"), "retention");
    plan = run("GET_XML_FILE_PLAN", "isIncludeRetentionObjects", "1");
    assertEquals("0", plan.getLocal("ermStatusCode"), plan.getLocal("StatusMessage"));
    String xml = new String(java.nio.file.Files.readAllBytes(new File(plan.getLocal("DownloadFilePath")).toPath()));
    assertTrue(xml.contains("<DocTypes>") && xml.contains("Document"), xml);
  }

  @Test
  void handlerMethodsRunAsTheServicesNamedAfterThem() throws Exception
  {
    ResultSet fields = run("GET_INTERNAL_DEFAULT_FIELDS").getResultSet("defaultInternalFields");
    // The first default internal field's dName is expected to start with "x".
    assertTrue(fields.first() && ResultSetUtils.getValue(fields, "dName").startsWith("x"));
    // GET_SEARCH_REQUEST with no dSource reports the missing parameter by name in its message key.
    assertEquals("!$csErmExternalParameterMissing dSource", run("GET_SEARCH_REQUEST").getLocal("StatusMessageKey"));
  }
}

package commonutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.host.Host;
import zendatra.resource.ResourceUtils;
import zendatra.shared.SharedObjects;

/** The common utilities: query cache, dialogs, import/export, installer, time events, wizard, scripts. */
class CommonUtilitiesTest
{
  @TempDir
  File dir;

  @BeforeEach
  void start() throws Exception
  {
    Host.start(dir);
  }

  static DataBinder run(String service, String... pairs)
  {
    DataBinder b = new DataBinder(SharedObjects.getEnvironment());
    for (int i = 0; i < pairs.length; i += 2)
    {
      b.putLocal(pairs[i], pairs[i + 1]);
    }
    Host.runService(service, b);
    return b;
  }

  static int rows(DataBinder b, String rset)
  {
    return ((DataResultSet) b.getResultSet(rset)).getNumRows();
  }

  @Test
  void cachedQueryRowsStayUntilTheirValueIsRemoved() throws Exception
  {
    Host.getWorkspace().executeSQL("INSERT INTO Revisions (dID, dDocName, dRevisionID) VALUES (11, 'DOC1', 1)");
    // the first lookup after a start clears the cache on disk; the next one keeps its rows
    run("CU_GET_CACHED_QUERY_RESULTSET", "dDocName", "DOC1");
    assertEquals(1, rows(run("CU_GET_CACHED_QUERY_RESULTSET", "dDocName", "DOC1"), "CachedRevisions"));
    Host.getWorkspace().executeSQL("INSERT INTO Revisions (dID, dDocName, dRevisionID) VALUES (12, 'DOC1', 2)");
    assertEquals(1, rows(run("CU_GET_CACHED_QUERY_RESULTSET", "dDocName", "DOC1"), "CachedRevisions"));
    run("CU_REMOVE_CACHED_QUERY_VALUE", "dDocName", "DOC1");
    assertEquals(2, rows(run("CU_GET_CACHED_QUERY_RESULTSET", "dDocName", "DOC1"), "CachedRevisions"));
  }

  @Test
  void aDialogIncludeIsSplitIntoMarkupAndScript()
  {
    DataBinder b = run("CU_GET_STANDARD_DIALOG", "dialogIncludeName", "cu_standard_dialog", "dialogMessage", "Saved",
      "dialogTitle", "Done");
    assertEquals("<div class=\"cuDialog\">Saved</div>", b.getLocal("dialogMarkup"));
    assertEquals("cuDialogTitle = \"Done\";", b.getLocal("dialogScript"));
    assertEquals("-1", run("CU_GET_STANDARD_DIALOG").getLocal("StatusCode"));
  }

  @Test
  void anArchiveHoldsTheManifestItemsAskedForAndImportsThem() throws Exception
  {
    Host.getWorkspace().executeSQL("INSERT INTO DocTypes (dDocType, dDescription) VALUES ('Memo', 'Memos')");
    File archive = new File(dir, "export.hda");
    DataBinder b = run("CU_EXPORT_ARCHIVE", "aDocumentTypes", "1", "saveExportFilePath", archive.getPath());
    assertNull(b.getLocal("StatusCode"), b.getLocal("StatusMessage"));
    DataBinder read = ResourceUtils.readDataBinderFromPath(archive.getPath());
    assertEquals("Memos", ResultSetUtils.findValue(read.getResultSet("DocTypes"), "dDocType", "Memo", "dDescription"));

    Host.start(new File(dir, "other"));
    DataBinder imported = run("CU_IMPORT_ARCHIVE", "archiveFile", archive.getPath(), "aDocumentTypes", "1",
      "StatusFileName", "status.hda");
    assertNull(imported.getLocal("StatusCode"), imported.getLocal("StatusMessage"));
    assertEquals("Memos", ResultSetUtils.findValue(run("GET_DOCTYPES").getResultSet("DocTypes"), "dDocType", "Memo",
      "dDescription"));
    assertEquals("0", run("CU_CHECK_IMPORT_STATUS", "StatusFileName", "status.hda").getLocal("NumErrors"));

    File none = new File(dir, "none.hda");
    run("CU_EXPORT_ARCHIVE", "saveExportFilePath", none.getPath());
    assertNull(ResourceUtils.readDataBinderFromPath(none.getPath()).getResultSet("DocTypes"));
  }

  @Test
  void anArchiveIsSavedOnlyInTheTemporaryFolder() throws Exception
  {
    String temp = DataBinder.getTemporaryDirectory();
    DataBinder.setTemporaryDirectory(new File(dir, "temp").getPath());
    try
    {
      File outside = new File(dir, "export.hda");
      assertEquals("-1", run("CU_EXPORT_ARCHIVE", "aDocumentTypes", "1", "saveExportFilePath", outside.getPath())
        .getLocal("StatusCode"));
      assertFalse(outside.exists());
    }
    finally
    {
      DataBinder.setTemporaryDirectory(temp);
    }
  }

  @Test
  void publishingTheSchemaNeedsAnAdmin() throws Exception
  {
    assertEquals("wwViewsInstalled", run("CU_PUBLISH_SCHEMA_TO_DATA_DIR").getLocal("pageTitle"));
    assertEquals("-1", run("CU_PUBLISH_SCHEMA_TO_DATA_DIR", "dUser", "guest").getLocal("StatusCode"));
  }

  @Test
  void timeEventsAreStoredAndScheduled() throws Exception
  {
    DataBinder add = run("UPDATE_SCHEDULED_TIME_EVENTS", "numAddScheduledEvents", "1", "eventName1", "NightlyCleanup",
      "add:event1:interval", "2", "add:event1:intervalType", "inHours", "add:event1:startHour", "1",
      "add:event1:endHour", "5");
    assertNull(add.getLocal("StatusCode"), add.getLocal("StatusMessage"));
    DataBinder get = run("GET_SCHEDULED_TIME_EVENTS", "eventName", "NightlyCleanup");
    assertEquals("inHours", ResultSetUtils.findValue(get.getResultSet("ScheduledTimeEvents"), "eventName",
      "NightlyCleanup", "intervalType"));
    assertEquals("2", ResultSetUtils.findValue(SharedObjects.getTable("IdcScheduledSystemEvents"), "action",
      "NightlyCleanup", "defaultInterval"));
    assertEquals("5", SharedObjects.getEnvironmentValue("NightlyCleanup_EndHour"));

    DataBinder bad = run("UPDATE_SCHEDULED_TIME_EVENTS", "numAddScheduledEvents", "1", "eventName1", "Weekly",
      "add:event1:intervalType", "inWeeks");
    assertEquals("-1", bad.getLocal("StatusCode"));
    assertEquals(1, rows(run("GET_ALL_SCHEDULED_TIME_EVENTS"), "ScheduledTimeEvents"));
    run("DELETE_SCHEDULED_TIME_EVENT", "eventName", "NightlyCleanup");
    assertEquals(0, rows(run("GET_ALL_SCHEDULED_TIME_EVENTS"), "ScheduledTimeEvents"));
  }

  @Test
  void deletedTimeEventsLeaveTheScheduler() throws Exception
  {
    for (String name : new String[] {"A", "B", "C"})
    {
      run("UPDATE_SCHEDULED_TIME_EVENTS", "numAddScheduledEvents", "1", "eventName1", name, "add:event1:interval", "1",
        "add:event1:intervalType", "inHours", "add:event1:startHour", "1", "add:event1:endHour", "5");
    }
    run("DELETE_SCHEDULED_TIME_EVENTS", "eventNames", "A,B");
    DataResultSet scheduler = SharedObjects.getTable("IdcScheduledSystemEvents");
    assertNull(scheduler.findRow(ResultSetUtils.getIndexMustExist(scheduler, "action"), "A"));
    assertNull(scheduler.findRow(ResultSetUtils.getIndexMustExist(scheduler, "action"), "B"));
  }

  @Test
  void aWizardWithoutApplicablePagesGoesToItsExitService() throws Exception
  {
    // the simple profiles wizard shows a page only when its dpWizardPage flag is set
    DataBinder b = run("CU_GET_WIZARD_INFO", "wdWizard", "SimpleProfiles");
    assertEquals(0, rows(b, "WizardPages"));
    assertTrue(b.getLocal("RedirectParams").startsWith("IdcService=SP_GET_PROFILE_INFO&dMetadataSet="));
    assertEquals("-1", run("CU_GET_WIZARD_INFO", "wdWizard", "NoSuchWizard").getLocal("StatusCode"));
    // a page whose flag is set is shown
    b = run("CU_GET_WIZARD_INFO", "wdWizard", "SimpleProfiles", "dpWizardPage:FieldDefaults", "1");
    assertEquals("FieldDefaults", b.getResultSet("WizardPages").getStringValueByName("wpName"));
    assertEquals(1, rows(b, "WizardPages"));

    DataBinder page = new DataBinder();
    page.putLocal("wdWizard", "SimpleProfiles");
    Host.evalScript("cuLoadWizardPages", Arrays.asList(), page);
    assertEquals("SPWizardPages", page.getLocal("wdPageDefinition"));
    // at the end of a request a wizard page's redirect becomes the request's
    DataBinder end = new DataBinder();
    end.putLocal("wizardPageRedirectParams", "IdcService=SP_GET_PROFILES");
    assertEquals("IdcService=SP_GET_PROFILES", Host.fireFilter("onEndServiceRequestActions", end, null).getLocal("RedirectParams"));
  }

  @Test
  void sortSpecsKeepOnlyValidFieldsAndOrders() throws Exception
  {
    DataBinder b = new DataBinder();
    b.putLocal("msEngineName", "DATABASE");
    b.putLocal("SortField", "dDocTitle,dInDate,bad field");
    b.putLocal("SortOrder", "asc,sideways,desc");
    assertEquals("ORDER BY dDocTitle asc", Host.evalScript("msGetOrderBySortSpec", Arrays.asList(), b));
    // an invalid first pair leaves no separator before the first valid one
    b.putLocal("SortField", "bad field,dDocTitle");
    b.putLocal("SortOrder", "asc,desc");
    assertEquals("ORDER BY dDocTitle desc", Host.evalScript("msGetOrderBySortSpec", Arrays.asList(), b));
  }

  @Test
  void noValidSortPairLeavesNoOrderByClause() throws Exception
  {
    DataBinder b = new DataBinder();
    b.putLocal("msEngineName", "DATABASE");
    b.putLocal("SortField", "bad field");
    b.putLocal("SortOrder", "asc");
    assertEquals("", Host.evalScript("msGetOrderBySortSpec", Arrays.asList(), b));
  }

  @Test
  void multiSortSetsTheSortSpecsAndTheSearchDesignsSortFields() throws Exception
  {
    new File(dir, "config").mkdirs();
    java.nio.file.Files.writeString(new File(dir, "config/config.cfg").toPath(), "IsMultiSortEnabled=true\nOTSSortFields=dDocTitle\n");
    Host.start(dir);
    DataResultSet queries = SharedObjects.getTable("SearchQueryDefinition");
    assertEquals("<$msEngineName=\"DATABASE\"$><$msGetOrderBySortSpec()$>", queries.getStringValueByName("SortSpec"));
    zendatra.server.SearchLoader.retrieveSearchDesign("DATABASE");
    assertEquals("dDocTitle,DrillDown", SharedObjects.getEnvironmentValue("TextSdataFields"));
  }

  @Test
  void theArchiveOptionsAreListedForExportAndImport()
  {
    DataBinder export = run("CU_BUILD_CHOICE_LIST_META_DEFINITION");
    assertEquals("aExportDate", export.getResultSet("ExportMetaDefinition").getStringValueByName("dName"));
    DataBinder imp = run("CU_BUILD_IMPORT_CHOICE_LIST_META_DEFINITION");
    assertEquals("aDocumentTypes", imp.getResultSet("ImportMetaDefinition").getStringValueByName("dName"));
  }

  @Test
  void theScriptCommandPrintsTheFunctionsValueAndTheBinder() throws Exception
  {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    java.io.PrintStream stdout = System.out;
    System.setProperty("host.dir", dir.getPath());
    System.setOut(new java.io.PrintStream(out, true, "UTF-8"));
    try
    {
      Host.main(new String[] {"script=cuLoadWizardPages", "wdWizard=SimpleProfiles"});
    }
    finally
    {
      System.setOut(stdout);
      System.clearProperty("host.dir");
    }
    assertTrue(out.toString("UTF-8").contains("wdPageDefinition=SPWizardPages"), out.toString("UTF-8"));
  }

  @Test
  void commonScriptFunctions() throws Exception
  {
    assertEquals("a &lt;b&gt; &amp; &quot;c&quot;", Host.evalScript("cuSafeXml", Arrays.asList("a <b> & \"c\"\u0001"),
      new DataBinder()));
    assertEquals("1", Host.evalScript("cuIsTwentyFourHourLocale", Arrays.asList("server"), new DataBinder()));
    Date in2Days = (Date) Host.evalScript("cuGetDateFromCurrent", Arrays.asList("0", "0", "2", "0", "0", "0"),
      new DataBinder());
    long days = (in2Days.getTime() - System.currentTimeMillis() + 60000) / (24 * 3600 * 1000L);
    assertEquals(2, days);
  }
}

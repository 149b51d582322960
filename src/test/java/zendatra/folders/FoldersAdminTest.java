/*
 * Runs folder services through the host, covering capabilities, quotas and size sync, and auto
 * suggestions. The tests also cover retention jobs and retention folders, the trash toggle, user
 * home folders, soft links, and moving folders and files to a user's trash and back. A host is
 * started in a fresh directory before each test. Tests that write config.cfg or seed role rows
 * start the host again so that the new data is loaded. run fills a binder over the shared
 * environment from name-value pairs and runs the service; results and status keys are read from
 * the returned binder.
 */
package zendatra.folders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.host.Host;
import zendatra.shared.SharedObjects;

class FoldersAdminTest
{
  @TempDir
  File dir;

  @BeforeEach
  void start() throws Exception
  {
    Host.start(dir);
  }

  static DataBinder run(String service, String... values)
  {
    DataBinder b = new DataBinder(SharedObjects.getEnvironment());
    // Values come in pairs, a name then its value, so an odd count would read past the end of the
    // array and throw.
    for (int i = 0; i < values.length; i += 2)
    {
      b.putLocal(values[i], values[i + 1]);
    }
    return Host.runService(service, b);
  }

  @Test
  void capabilitiesAreGrantedOnAFolderAndRefusedOnTheRoot()
  {
    String guid = run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Projects").getLocal("fFolderGUID");
    // testedItems names an item with a type prefix, fFolderGUID:<guid>. Each tested capability
    // comes back as a column of TestResults holding 1 or 0.
    ResultSet r = run("FLD_TEST_USER_CAPABILITIES", "testedItems", "fFolderGUID:" + guid,
      "testedCapabilities", "CREATE_CHILD_FOLDER,DELETE").getResultSet("TestResults");
    r.first();
    assertEquals("1", r.getStringValueByName("CREATE_CHILD_FOLDER"));
    assertEquals("1", r.getStringValueByName("DELETE"));
    r = run("FLD_TEST_USER_CAPABILITIES", "testedItems", "fFolderGUID:FLD_ROOT", "testedCapabilities", "DELETE")
      .getResultSet("TestResults");
    r.first();
    // The root refuses DELETE, although the folder under it allowed it.
    assertEquals("0", r.getStringValueByName("DELETE"));
  }

  @Test
  void quotaNeedsFolderSizesToBeKept()
  {
    DataBinder b = run("FLD_SYNC_FOLDER_SIZES");
    // Without UpdateFolderSizes in config.cfg, size sync is refused as an invalid operation.
    assertTrue(b.getLocal("StatusMessageKey").contains("csFldInvalidOperation"));
  }

  @Test
  void aQuotaIsSetOnAFolderWhenFolderSizesAreKept() throws Exception
  {
    new File(dir, "config").mkdirs();
    java.nio.file.Files.writeString(new File(dir, "config/config.cfg").toPath(), "UpdateFolderSizes=1\n");
    Host.start(dir);
    run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Projects");
    // item1 names the target with a path: prefix, and StatusCode 0 means success.
    assertEquals("0", run("FLD_SET_QUOTA", "item1", "path:/Projects", "quota", "1000").getLocal("StatusCode"));
    assertEquals("1000", run("FLD_INFO", "path", "/Projects").getLocal("fAllocatedFolderSize"));
    // A negative quota is refused with csFldQuotaSizeDescription.
    DataBinder refused = run("FLD_SET_QUOTA", "item1", "path:/Projects", "quota", "-5");
    assertTrue(refused.getLocal("StatusMessageKey").contains("csFldQuotaSizeDescription"));
    assertEquals("0", run("FLD_SYNC_FOLDER_SIZES").getLocal("StatusCode"));
    assertEquals("0", run("FLD_UPDATE_FOLDER_SIZES").getLocal("StatusCode"));
  }

  @Test
  void aQuotaBelowTheSizeOfAFolderOverTwoGigabytesIsRefused() throws Exception
  {
    new File(dir, "config").mkdirs();
    java.nio.file.Files.writeString(new File(dir, "config/config.cfg").toPath(), "UpdateFolderSizes=1\n");
    Host.start(dir);
    run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Projects");
    // 3000000000 exceeds the int maximum of 2147483647, so the size must be read as a long for the
    // 1000-byte quota to be refused as smaller.
    Host.getWorkspace().executeSQL("UPDATE FolderFolders SET fFolderSize = 3000000000 WHERE fFolderName = 'Projects'");
    DataBinder refused = run("FLD_SET_QUOTA", "item1", "path:/Projects", "quota", "1000");
    assertTrue(String.valueOf(refused.getLocal("StatusMessageKey")).contains("csFldQuotaSizeSmallerThanFolderSize"));
  }

  @Test
  void suggestionsAreLimitedToTheFoldersAskedFor() throws Exception
  {
    new File(dir, "config").mkdirs();
    java.nio.file.Files.writeString(new File(dir, "config/config.cfg").toPath(), "EnableAutoSuggest=1\n");
    Host.start(dir);
    String projects = run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Projects").getLocal("fFolderGUID");
    String archive = run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Archive").getLocal("fFolderGUID");
    run("FLD_CREATE_FOLDER", "fParentGUID", projects, "fFolderName", "Plan");
    run("FLD_CREATE_FOLDER", "fParentGUID", archive, "fFolderName", "Plans");
    // The context names the table and column to suggest from, with filters in parentheses
    // separated by dots. The result set is named suggestions.<context>.
    String context = "FolderFolders.fFolderName(fIsLibrary=0.fFolderType=owner)";
    // pla matches both Plan and Plans, which sit under different top-level folders, so there are 2
    // rows.
    ResultSet all = run("GET_SUGGESTIONS", "query", "pla", "contexts", context).getResultSet("suggestions." + context);
    assertEquals(2, ((zendatra.data.DataResultSet) all).getNumRows());
    // fFolderGUID limits suggestions to folders under Projects, leaving Plan only. The
    // fFolderGUID- parameter below excludes them instead, leaving Plans.
    ResultSet within = run("GET_SUGGESTIONS", "query", "pla", "contexts", context, "fFolderGUID", projects)
      .getResultSet("suggestions." + context);
    assertTrue(within.first());
    assertEquals("Plan", within.getStringValueByName("term"));
    assertTrue(!within.next());
    ResultSet outside = run("GET_SUGGESTIONS", "query", "pla", "contexts", context, "fFolderGUID-", projects)
      .getResultSet("suggestions." + context);
    assertTrue(outside.first());
    assertEquals("Plans", outside.getStringValueByName("term"));
    // favorites folders are left out of the index
    String any = "FolderFolders.fFolderName()";
    // Empty filters suggest from every folder, yet fav is expected to match nothing because
    // favorites folders are not indexed.
    assertTrue(!run("GET_SUGGESTIONS", "query", "fav", "contexts", any).getResultSet("suggestions." + any).first());
  }

  @Test
  void retentionJobsAndMigrationStatusAreListed()
  {
    ResultSet jobs = run("LRM_GET_SCHEDULED_JOBS").getResultSet("LightRMScheduledJobs");
    assertTrue(jobs.first());
    assertEquals("LrmRetentionRevisions", jobs.getStringValueByName("lrmSjName"));
    // Parameters are named as job, underscore, field, and the start hour of 2 shows in the next
    // listing.
    run("LRM_UPDATE_SCHEDULED_JOBS", "LrmRetentionRevisions_lrmSjIntervalType", "D", "LrmRetentionRevisions_lrmSjStartHour", "2");
    jobs = run("LRM_GET_SCHEDULED_JOBS").getResultSet("LightRMScheduledJobs");
    assertTrue(jobs.first());
    assertEquals("2", jobs.getStringValueByName("lrmSjStartHour"));
    // One row for each of the 12 months.
    assertEquals(12, ((zendatra.data.DataResultSet) run("LRM_GET_CALENDAR_MONTHS").getResultSet("CalendarMonths")).getNumRows());
    assertEquals("7000", run("FLD_GET_MIGRATION_STATUS").getLocal("FolderMigrateRefreshWhenDoneDelayMs"));
  }

  @Test
  void aRetentionFolderKeepsTheNewestRevisionsOfTheDocumentsItsQueryFinds() throws Exception
  {
    File file = new File(dir, "memo.txt");
    java.nio.file.Files.writeString(file.toPath(), "memo");
    // Three check-ins of Quarterly under one dDocName give QUARTERLY revisions 1, 2 and 3. Other
    // gets a single revision.
    for (String title : new String[] {"Quarterly", "Quarterly", "Quarterly", "Other"})
    {
      run("CHECKIN_UNIVERSAL", "dDocName", title.toUpperCase(), "dDocTitle", title, "dDocType", "Document",
        "dSecurityGroup", "Public", "primaryFile", "memo.txt", "primaryFile:path", file.getPath());
    }
    // The retention folder matches titles Quarterly, sorts them newest first by dInDate and keeps
    // fNumRevisions 1. The age and checksum interval types are left empty.
    DataBinder folder = run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Keep", "fApplication", "query.retention",
      "isLRMRetentionFolder", "1", "fNumRevisions", "1", "fQueryText", "dDocTitle <matches> `Quarterly`", "fQueryFormat", "UNIVERSAL",
      "fSortField", "dInDate", "fSortOrder", "Desc", "fAgeIntervalType", "", "fChecksumIntervalType", "");
    assertEquals("0", folder.getLocal("StatusCode"), folder.getLocal("StatusMessage"));
    run("LRM_RUN_RETENTION_REVISIONS");
    // After the run, QUARTERLY keeps only revision 3, and OTHER, which the query does not match,
    // is untouched. Ordering by dDocName puts OTHER first.
    ResultSet left = Host.getWorkspace().createResultSetSQL("SELECT dDocName, dRevisionID FROM Revisions"
      + " WHERE dDocName IN ('QUARTERLY', 'OTHER') ORDER BY dDocName");
    assertTrue(left.first());
    assertEquals("OTHER", left.getStringValue(0));
    assertTrue(left.next());
    assertEquals("3", left.getStringValue(1));
    assertTrue(!left.next());
  }

  @Test
  void theTrashToggleIsKeptInTheServersCopyOfTheComponentsSettings() throws Exception
  {
    assertEquals("true", run("FLD_TRASH_TOGGLE_CONFIG", "trashStatus", "disabled").getLocal("statusUpdated"));
    // The toggle writes the component's environment file under data/components, and each restart
    // shows the value being read back from that file.
    assertTrue(new File(dir, "data/components/FrameworkFolders/frameworkfolders_environment.cfg").isFile());
    Host.start(dir);
    assertEquals("false", SharedObjects.getEnvironmentValue("EnableFoldersTrash"));
    assertEquals("true", run("FLD_TRASH_TOGGLE_CONFIG", "trashStatus", "enabled").getLocal("statusUpdated"));
    Host.start(dir);
    assertEquals("true", SharedObjects.getEnvironmentValue("EnableFoldersTrash"));
  }

  @Test
  void aUserWritesInItsOwnFolderThroughItsRoleOnTheGroup() throws Exception
  {
    // Seeded before the restart, giving the contributor role privilege 15 on Public.
    Host.getWorkspace().executeSQL("INSERT INTO RoleDefinition (dRoleName, dGroupName, dPrivilege) VALUES ('contributor', 'Public', 15)");
    Host.getWorkspace().executeSQL("INSERT INTO UserSecurityAttributes VALUES ('jdoe', 'contributor', 'role', 15)");
    Host.start(dir);
    // FLD_USER:<name> addresses a user's home folder as the parent. Its owner may create there,
    // while another user gets StatusCode -1.
    DataBinder created = run("FLD_CREATE_FOLDER", "dUser", "jdoe", "fParentGUID", "FLD_USER:jdoe", "fFolderName", "Work");
    assertEquals("0", created.getLocal("StatusCode"), created.getLocal("StatusMessage"));
    DataBinder refused = run("FLD_CREATE_FOLDER", "dUser", "nobody", "fParentGUID", "FLD_USER:jdoe", "fFolderName", "Work");
    assertEquals("-1", refused.getLocal("StatusCode"));
  }

  @Test
  void aUserMakesNoFolderInTheHomeOfAUserWhoseNameBeginsWithItsOwn() throws Exception
  {
    Host.getWorkspace().executeSQL("INSERT INTO RoleDefinition (dRoleName, dGroupName, dPrivilege) VALUES ('contributor', 'Public', 15)");
    Host.getWorkspace().executeSQL("INSERT INTO UserSecurityAttributes VALUES ('jdo', 'contributor', 'role', 15)");
    Host.start(dir);
    run("PING_SERVER", "dUser", "jdoe");
    // 'jdo' is a prefix of 'jdoe', so the refusal shows that the home check compares whole names,
    // not prefixes.
    DataBinder refused = run("FLD_CREATE_FOLDER", "dUser", "jdo", "fParentGUID", "FLD_USER:jdoe", "fFolderName", "Work");
    assertTrue(refused.getLocal("StatusMessageKey").contains("csFldCantCreateFolderInOtherUsersHome"));
  }

  @Test
  void aUserSeesTheShortcutsOfADocumentOfItsGroup() throws Exception
  {
    Host.getWorkspace().executeSQL("INSERT INTO RoleDefinition (dRoleName, dGroupName, dPrivilege) VALUES ('contributor', 'Public', 15)");
    Host.getWorkspace().executeSQL("INSERT INTO UserSecurityAttributes VALUES ('jdoe', 'contributor', 'role', 15)");
    Host.start(dir);
    File file = new File(dir, "memo.txt");
    java.nio.file.Files.writeString(file.toPath(), "memo");
    run("CHECKIN_UNIVERSAL", "dDocName", "MEMO", "dDocTitle", "Memo", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "memo.txt", "primaryFile:path", file.getPath());
    String work = run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Work").getLocal("fFolderGUID");
    // fFileType soft adds a shortcut to MEMO in Work. The link's path is the folder path plus the
    // file name memo.txt.
    run("FLD_CREATE_FILE", "fParentGUID", work, "dDocName", "MEMO", "fFileType", "soft");
    ResultSet links = run("FLD_LOAD_SOFT_LINKS_FOR_DOCUMENT", "dUser", "jdoe", "dDocName", "MEMO").getResultSet("SoftLinks");
    assertTrue(links.first());
    assertEquals("/Work/memo.txt", links.getStringValueByName("path"));
  }

  @Test
  void aDeletedFolderGoesToItsUsersTrashWhenAsked() throws Exception
  {
    Host.getWorkspace().executeSQL("INSERT INTO RoleDefinition (dRoleName, dGroupName, dPrivilege) VALUES ('contributor', 'Public', 15)");
    Host.getWorkspace().executeSQL("INSERT INTO UserSecurityAttributes VALUES ('jdoe', 'contributor', 'role', 15)");
    Host.start(dir);
    run("FLD_CREATE_FOLDER", "dUser", "jdoe", "fParentGUID", "FLD_USER:jdoe", "fFolderName", "Work");
    // isMoveToTrash 1 sends the folder to /Trash/<user> instead of deleting it, so the home shows
    // no child folders.
    DataBinder deleted = run("FLD_DELETE", "dUser", "jdoe", "item1", "path:/Users/jdoe/Work", "isMoveToTrash", "1");
    assertEquals("0", deleted.getLocal("StatusCode"), deleted.getLocal("StatusMessage"));
    assertEquals("0", run("FLD_BROWSE", "dUser", "jdoe", "path", "/Users/jdoe").getLocal("TotalChildFoldersCount"));
    ResultSet trash = run("FLD_BROWSE", "dUser", "jdoe", "path", "/Trash/jdoe").getResultSet("ChildFolders");
    assertTrue(trash.first());
    ResultSet users = run("FLD_GET_NON_EMPTY_TRASH_USERS_COUNT").getResultSet("TRASH_USERS");
    assertTrue(users.first());
    assertEquals("jdoe", users.getStringValueByName("fOwner"));
    // Restoring by the trash entry's GUID puts the folder back in its home, so the counts return
    // to 1 and 0.
    DataBinder restored = run("FLD_RESTORE", "dUser", "jdoe", "item1", "fFolderGUID:" + trash.getStringValueByName("fFolderGUID"));
    assertEquals("0", restored.getLocal("StatusCode"), restored.getLocal("StatusMessage"));
    assertEquals("1", run("FLD_BROWSE", "dUser", "jdoe", "path", "/Users/jdoe").getLocal("TotalChildFoldersCount"));
    assertEquals("0", run("FLD_BROWSE", "dUser", "jdoe", "path", "/Trash/jdoe").getLocal("TotalChildFoldersCount"));
  }

  @Test
  void aUsersFiledDocumentGoesToItsTrashAndBack() throws Exception
  {
    Host.getWorkspace().executeSQL("INSERT INTO RoleDefinition (dRoleName, dGroupName, dPrivilege) VALUES ('contributor', 'Public', 15)");
    Host.getWorkspace().executeSQL("INSERT INTO UserSecurityAttributes VALUES ('jdoe', 'contributor', 'role', 15)");
    Host.start(dir);
    File file = new File(dir, "memo.txt");
    java.nio.file.Files.writeString(file.toPath(), "memo");
    String work = run("FLD_CREATE_FOLDER", "dUser", "jdoe", "fParentGUID", "FLD_USER:jdoe", "fFolderName", "Work").getLocal("fFolderGUID");
    // fParentGUID on the check-in files the new document in Work and returns its fFileGUID.
    String memo = run("CHECKIN_UNIVERSAL", "dUser", "jdoe", "dDocName", "MEMO", "dDocTitle", "Memo", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "memo.txt", "primaryFile:path", file.getPath(), "fParentGUID", work).getLocal("fFileGUID");
    DataBinder deleted = run("FLD_DELETE", "dUser", "jdoe", "item1", "fFileGUID:" + memo, "isMoveToTrash", "1");
    assertEquals("0", deleted.getLocal("StatusCode"), deleted.getLocal("StatusMessage"));
    ResultSet trash = run("FLD_BROWSE", "dUser", "jdoe", "path", "/Trash/jdoe").getResultSet("ChildFiles");
    assertTrue(trash.first());
    assertEquals("MEMO", trash.getStringValueByName("dDocName"));
    DataBinder restored = run("FLD_RESTORE", "dUser", "jdoe", "item1", "fFileGUID:" + trash.getStringValueByName("fFileGUID"));
    assertEquals("0", restored.getLocal("StatusCode"), restored.getLocal("StatusMessage"));
    ResultSet files = run("FLD_BROWSE", "dUser", "jdoe", "path", "/Users/jdoe/Work").getResultSet("ChildFiles");
    assertTrue(files.first());
    // The restored file is expected to show RELEASED again.
    assertEquals("RELEASED", files.getStringValueByName("dStatus"));
  }

  @Test
  void anItemWhoseParentIsInTheTrashStaysThere() throws Exception
  {
    Host.getWorkspace().executeSQL("INSERT INTO RoleDefinition (dRoleName, dGroupName, dPrivilege) VALUES ('contributor', 'Public', 15)");
    Host.getWorkspace().executeSQL("INSERT INTO UserSecurityAttributes VALUES ('jdoe', 'contributor', 'role', 15)");
    Host.start(dir);
    String work = run("FLD_CREATE_FOLDER", "dUser", "jdoe", "fParentGUID", "FLD_USER:jdoe", "fFolderName", "Work").getLocal("fFolderGUID");
    run("FLD_CREATE_FOLDER", "dUser", "jdoe", "fParentGUID", work, "fFolderName", "Notes");
    run("FLD_DELETE", "dUser", "jdoe", "item1", "path:/Users/jdoe/Work/Notes", "isMoveToTrash", "1");
    ResultSet trash = run("FLD_BROWSE", "dUser", "jdoe", "path", "/Trash/jdoe").getResultSet("ChildFolders");
    assertTrue(trash.first());
    String notes = trash.getStringValueByName("fFolderGUID");
    run("FLD_DELETE", "dUser", "jdoe", "item1", "path:/Users/jdoe/Work", "isMoveToTrash", "1");
    // Notes is trashed first and then its parent Work. Restoring Notes alone fails with -1 while
    // its parent is in the trash, and both folders stay there, 2 in all.
    DataBinder refused = run("FLD_RESTORE", "dUser", "jdoe", "item1", "fFolderGUID:" + notes);
    assertEquals("-1", refused.getLocal("StatusCode"));
    assertEquals("2", run("FLD_BROWSE", "dUser", "jdoe", "path", "/Trash/jdoe").getLocal("TotalChildFoldersCount"));
  }
}

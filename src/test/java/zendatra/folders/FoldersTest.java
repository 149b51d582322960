/*
 * Drives the folder services end to end against a host started in a fresh temporary directory
 * before each test. The services covered create, browse, edit, move, copy and delete folders, mark
 * them read-only, keep favorites, file checked-in documents, run query folders, store user
 * settings and provision personal folders. Outcomes are read from binder locals such as
 * StatusCode, which is "0" on success and "-1" on refusal, and from result sets such as
 * ChildFolders and ChildFiles. Some tests write to FolderFolders directly, or read FolderFiles,
 * through workspace SQL to set up or check state that no service shows.
 */
package zendatra.folders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.host.Host;
import zendatra.shared.SharedObjects;

class FoldersTest
{
  @TempDir
  File dir;

  @BeforeEach
  void start() throws Exception
  {
    Host.start(dir);
  }

  /**
   * Values are name/value pairs put into the binder as locals. An odd count runs past the end of
   * the array and throws.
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
   * Rewinds with first() before scanning, so the same result set can be searched again after an
   * earlier loop. Returns the GUID of the first row whose name matches exactly, case included, or
   * null when no row matches or the set is empty.
   */
  static String guidOf(ResultSet rset, String name)
  {
    for (boolean more = rset.first(); more; more = rset.next())
    {
      if (name.equals(rset.getStringValueByName("fFolderName")))
      {
        return rset.getStringValueByName("fFolderGUID");
      }
    }
    return null;
  }

  @Test
  void aUsersPersonalFolderTakesItsGroupAndKeepsItsValues() throws Exception
  {
    // the user's folder, kept under another group (and named otherwise) since it was made
    Host.getWorkspace().executeSQL("UPDATE FolderFolders SET fSecurityGroup = 'Secure', fFolderName = 'Mine'"
      + " WHERE fFolderGUID = 'FLD_USER:sysadmin'");
    // Any request makes the host check the user's personal folder. The group is put back to Public
    // while the changed name Mine is kept, which the single concatenated comparison checks as
    // "Public Mine".
    run("PING_SERVER");
    ResultSet r = Host.getWorkspace().createResultSetSQL("SELECT fSecurityGroup, fFolderName FROM FolderFolders"
      + " WHERE fFolderGUID = 'FLD_USER:sysadmin'");
    assertTrue(r.first());
    assertEquals("Public Mine", r.getStringValue(0) + " " + r.getStringValue(1));
  }

  @Test
  void aUsersPersonalFoldersAreMadeWhenItsNameIsTaken() throws Exception
  {
    // A folder named jdoe under FLD_USERS exists before jdoe's first request, so the personal
    // folder cannot take that name.
    run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_USERS", "fFolderName", "jdoe");
    run("PING_SERVER", "dUser", "jdoe");
    ResultSet r = Host.getWorkspace().createResultSetSQL("SELECT fFolderName FROM FolderFolders"
      + " WHERE fFolderGUID LIKE 'FLD_USER:jdoe%' ORDER BY fFolderGUID");
    assertTrue(r.first());
    assertEquals("jdoe_jdoe", r.getStringValue(0));
    assertTrue(r.next());
    assertEquals("Favorites", r.getStringValue(0));
  }

  @Test
  void createdFolderIsBrowsedUnderItsParent()
  {
    DataBinder created = run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Projects");
    // The service's message serves as the failure text when the status is not "0".
    assertEquals("0", created.getLocal("StatusCode"), created.getLocal("StatusMessage"));
    DataBinder browse = run("FLD_BROWSE", "path", "/");
    assertEquals("/", browse.getLocal("folderPath"));
    assertNotNull(guidOf(browse.getResultSet("ChildFolders"), "Projects"));
    DataBinder info = run("FLD_INFO", "path", "/Projects");
    assertEquals("/Projects", info.getLocal("folderPath"));
    // RETRIEVE_ITEM_INFO resolves the same path to the same folderPath as FLD_INFO.
    assertEquals("/Projects", run("RETRIEVE_ITEM_INFO", "path", "/Projects").getLocal("folderPath"));
  }

  @Test
  void formsDialogsShortcutsAndListingMarkupRunUnderTheirServices()
  {
    String guid = run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Projects").getLocal("fFolderGUID");
    // A soft folder points at the Projects folder through fTargetGUID. Its TargetInfo result set
    // names that target.
    DataBinder link = run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Link", "fFolderType", "soft", "fTargetGUID", guid);
    assertEquals("0", link.getLocal("StatusCode"), link.getLocal("StatusMessage"));
    assertEquals(guid, guidOf(link.getResultSet("TargetInfo"), "Projects"));
    // Asking for listing markup adds a FolderListingHTML set whose first row holds HTML with a
    // link to Enterprise Libraries.
    ResultSet markup = run("FLD_BROWSE", "path", "/", "constructListingMarkup", "1").getResultSet("FolderListingHTML");
    assertTrue(markup.first());
    assertTrue(markup.getStringValue(0).contains(">Enterprise Libraries</a>"), markup.getStringValue(0));
    assertEquals("/Projects", run("PREPARE_CREATE_EDIT_FOLDER_FORM", "action", "edit", "path", "/Projects").getLocal("folderPath"));
    // For a create form, the parent GUID FLD_ROOT is shown as the path "/".
    assertEquals("/", run("PREPARE_CREATE_EDIT_FOLDER_FORM", "action", "create", "fParentGUID", "FLD_ROOT").getLocal("parentPath"));
    assertNotNull(guidOf(run("PREPARE_FOLDERS_BROWSE_POPUP").getResultSet("ChildFolders"), "Link"));
    // The dialog flag makes FLD_MARK_FOLDER_READ_ONLY also return markup naming the folder.
    assertEquals("<div>Folder Projects is now read-only.</div>", run("FLD_MARK_FOLDER_READ_ONLY", "fFolderGUID", guid,
      "constructDidMarkFolderReadOnlyDialog", "1").getLocal("dialogMarkup"));
  }

  @Test
  void aSecondFolderOfTheSameNameGetsAnotherName()
  {
    run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Projects");
    // The lower-case name clashes with Projects, ignoring case. Creation still succeeds, but the
    // new folder is given another name.
    DataBinder again = run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "projects");
    assertEquals("0", again.getLocal("StatusCode"));
    ResultSet children = run("FLD_BROWSE", "path", "/").getResultSet("ChildFolders");
    int named = 0;
    for (boolean more = children.first(); more; more = children.next())
    {
      // Names are counted ignoring case. Both folders must contain "projects", while the exact
      // name Projects stays with the first.
      named += children.getStringValueByName("fFolderName").toLowerCase().contains("projects") ? 1 : 0;
    }
    assertEquals(2, named);
    assertNotNull(guidOf(children, "Projects"));
  }

  @Test
  void aCopyIntoTheSameFolderIsNamedACopyOfItsName()
  {
    run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Projects");
    // The first copy into the same parent is named "Copy of Projects". The second, whose status is
    // checked next, becomes "Copy(1) of Projects".
    run("FLD_COPY", "item1", "path:/Projects", "destination", "path:/");
    assertEquals("0", run("FLD_COPY", "item1", "path:/Projects", "destination", "path:/").getLocal("StatusCode"));
    ResultSet children = run("FLD_BROWSE", "path", "/").getResultSet("ChildFolders");
    assertNotNull(guidOf(children, "Copy of Projects"));
    assertNotNull(guidOf(children, "Copy(1) of Projects"));
  }

  @Test
  void aFolderUnderAMissingParentIsRefused()
  {
    // An unknown parent is refused with "-1" and a DoesNotExist message key.
    DataBinder b = run("FLD_CREATE_FOLDER", "fParentGUID", "NO_SUCH_FOLDER", "fFolderName", "X");
    assertEquals("-1", b.getLocal("StatusCode"));
    assertTrue(b.getLocal("StatusMessageKey").contains("DoesNotExist"));
  }

  @Test
  void editChangesTheDescription()
  {
    run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Projects");
    DataBinder edit = run("FLD_EDIT_FOLDER", "path", "/Projects", "fFolderDescription", "Work");
    assertEquals("0", edit.getLocal("StatusCode"), edit.getLocal("StatusMessage"));
    ResultSet info = run("FLD_INFO", "path", "/Projects").getResultSet("FolderInfo");
    // The result set must be positioned on its row before a value is read by name.
    info.first();
    assertEquals("Work", info.getStringValueByName("fFolderDescription"));
  }

  @Test
  void aReadOnlyFolderTakesNoChildrenUntilUnmarked()
  {
    String guid = run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Projects").getLocal("fFolderGUID");
    // While marked read-only, the folder refuses a child with csFldReadOnlyFolder. Once unmarked,
    // the same request succeeds.
    run("FLD_MARK_FOLDER_READ_ONLY", "fFolderGUID", guid);
    DataBinder refused = run("FLD_CREATE_FOLDER", "fParentGUID", guid, "fFolderName", "Sub");
    assertEquals("-1", refused.getLocal("StatusCode"));
    assertTrue(refused.getLocal("StatusMessageKey").contains("csFldReadOnlyFolder"));
    run("FLD_UNMARK_FOLDER_READ_ONLY", "fFolderGUID", guid);
    assertEquals("0", run("FLD_CREATE_FOLDER", "fParentGUID", guid, "fFolderName", "Sub").getLocal("StatusCode"));
  }

  @Test
  void moveCopyAndDeleteChangeWhatIsBrowsed()
  {
    run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Projects");
    run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Archive");
    assertEquals("0", run("FLD_MOVE", "item1", "path:/Projects", "destination", "path:/Archive").getLocal("StatusCode"));
    assertNotNull(guidOf(run("FLD_BROWSE", "path", "/Archive").getResultSet("ChildFolders"), "Projects"));
    // After the move, Projects is gone from the root listing and is listed only under Archive.
    assertEquals(null, guidOf(run("FLD_BROWSE", "path", "/").getResultSet("ChildFolders"), "Projects"));
    assertEquals("0", run("FLD_COPY", "item1", "path:/Archive/Projects", "destination", "path:/").getLocal("StatusCode"));
    assertNotNull(guidOf(run("FLD_BROWSE", "path", "/").getResultSet("ChildFolders"), "Projects"));
    assertEquals("0", run("FLD_DELETE", "item1", "path:/Archive").getLocal("StatusCode"));
    assertEquals(null, guidOf(run("FLD_BROWSE", "path", "/").getResultSet("ChildFolders"), "Archive"));
    // Deleting Archive also removes the moved Projects beneath it, so asking for its path answers
    // "-1".
    assertEquals("-1", run("FLD_INFO", "path", "/Archive/Projects").getLocal("StatusCode"));
  }

  @Test
  void aFavoriteIsAShortcutInTheUsersFavoritesFolder()
  {
    String guid = run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Projects").getLocal("fFolderGUID");
    // Items are given as a field name and a GUID joined by a colon.
    assertEquals("0", run("FLD_ADD_FAVORITES", "items", "fFolderGUID:" + guid).getLocal("StatusCode"));
    ResultSet favorites = run("FLD_BROWSE", "path", "/Users/sysadmin/Favorites").getResultSet("ChildFolders");
    assertTrue(favorites.first());
    // The favorite is a soft folder in the user's Favorites folder, pointing at the original;
    // deleting the favorite leaves zero child folders.
    assertEquals("soft", favorites.getStringValueByName("fFolderType"));
    assertEquals(guid, favorites.getStringValueByName("fTargetGUID"));
    run("FLD_DELETE_FAVORITES", "items", "fFolderGUID:" + guid);
    assertEquals("0", run("FLD_BROWSE", "path", "/Users/sysadmin/Favorites").getLocal("TotalChildFoldersCount"));
  }

  @Test
  void aCheckedInDocumentIsFiledAndGetsAShortcut() throws Exception
  {
    File file = new File(dir, "report.txt");
    java.nio.file.Files.writeString(file.toPath(), "quarterly report");
    // The document is checked in without a parent, then filed below: first as an owner file, then
    // as a soft shortcut.
    run("CHECKIN_UNIVERSAL", "dDocName", "REPORT", "dDocTitle", "Quarterly", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "report.txt", "primaryFile:path", file.getPath());
    String guid = run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Projects").getLocal("fFolderGUID");
    run("FLD_CREATE_FILE", "fParentGUID", guid, "dDocName", "REPORT");
    run("FLD_CREATE_FILE", "fParentGUID", guid, "dDocName", "REPORT", "fFileType", "soft");
    ResultSet files = run("FLD_BROWSE", "path", "/Projects").getResultSet("ChildFiles");
    assertTrue(files.first());
    // The soft file comes first in the listing, named "Copy of report.txt". Its fTargetGUID must
    // equal the owner file's fFileGUID.
    assertEquals("Copy of report.txt", files.getStringValueByName("fFileName"));
    assertEquals("soft", files.getStringValueByName("fFileType"));
    String target = files.getStringValueByName("fTargetGUID");
    assertTrue(files.next());
    assertEquals("owner", files.getStringValueByName("fFileType"));
    assertEquals(target, files.getStringValueByName("fFileGUID"));
    // the document's shortcuts, found from its name
    ResultSet links = run("FLD_LOAD_SOFT_LINKS_FOR_DOCUMENT", "dDocName", "REPORT").getResultSet("SoftLinks");
    assertTrue(links.first());
    // The shortcut's path is its folder path plus its file name.
    assertEquals("/Projects/Copy of report.txt", links.getStringValueByName("path"));
    DataBinder refused = run("FLD_CREATE_FILE", "fParentGUID", guid, "dDocName", "NOPE");
    // Filing a content id that was never checked in is refused with csFldInvalidContentID.
    assertTrue(refused.getLocal("StatusMessageKey").contains("csFldInvalidContentID"));
  }

  @Test
  void aCheckInWithAParentFolderFilesTheDocumentThere() throws Exception
  {
    File file = new File(dir, "report.txt");
    java.nio.file.Files.writeString(file.toPath(), "quarterly report");
    String guid = run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Projects").getLocal("fFolderGUID");
    DataBinder checkin = run("CHECKIN_UNIVERSAL", "dDocName", "REPORT", "dDocTitle", "Quarterly", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "report.txt", "primaryFile:path", file.getPath(), "fParentGUID", guid);
    ResultSet files = run("FLD_BROWSE", "path", "/Projects").getResultSet("ChildFiles");
    assertTrue(files.first());
    assertEquals("REPORT", files.getStringValueByName("dDocName"));
    // The check-in passes back the new file's GUID as a local, matching the row found by browsing.
    assertEquals(checkin.getLocal("fFileGUID"), files.getStringValueByName("fFileGUID"));
    // into an enterprise library (as Enterprise Libraries is) the check-in sets the revisions' library (UfldSetLibraryGUID)
    String library = run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ENTERPRISE_LIBRARY", "fFolderName", "Handbooks",
      "fIsLibrary", "1").getLocal("fFolderGUID");
    DataBinder filed = run("CHECKIN_UNIVERSAL", "dDocName", "HB", "dDocTitle", "Handbook", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "report.txt", "primaryFile:path", file.getPath(), "fParentGUID", library);
    assertEquals(null, filed.getLocal("StatusMessageKey"));
    // The document's xLibraryGUID equals the library folder's GUID.
    assertEquals(library, run("DOC_INFO_BY_NAME", "dDocName", "HB").getLocal("xLibraryGUID"));
  }

  @Test
  void aFiledDocumentIsRevisedMovedCopiedAndDeleted() throws Exception
  {
    File file = new File(dir, "report.txt");
    java.nio.file.Files.writeString(file.toPath(), "quarterly report");
    String projects = run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Projects").getLocal("fFolderGUID");
    run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Archive");
    String file1 = run("CHECKIN_UNIVERSAL", "dDocName", "REPORT", "dDocTitle", "Quarterly", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "report.txt", "primaryFile:path", file.getPath(), "fParentGUID", projects).getLocal("fFileGUID");
    // The second revision names no parent, yet it belongs to the same file, so FLD_FILE_REVISIONS
    // then counts two rows.
    run("CHECKIN_UNIVERSAL", "dDocName", "REPORT", "dDocTitle", "Quarterly 2", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "report.txt", "primaryFile:path", file.getPath());
    assertEquals(2, ((zendatra.data.DataResultSet) run("FLD_FILE_REVISIONS", "fFileGUID", file1).getResultSet("REVISIONS")).getNumRows());
    // The account is applied only when its isSelected flag is "1". It reaches the folder's
    // document, whose dDocAccount becomes fin.
    assertEquals("0", run("FLD_PROPAGATE", "fFolderGUID", projects, "dDocAccount", "fin", "dDocAccount:isSelected", "1").getLocal("StatusCode"));
    assertEquals("fin", run("DOC_INFO_BY_NAME", "dDocName", "REPORT").getLocal("dDocAccount"));
    // Editing the file renames it to q.txt and changes its owner, which shows as the document's
    // dDocAuthor.
    assertEquals("0", run("FLD_EDIT_FILE", "fFileGUID", file1, "fFileName", "q.txt", "fOwner", "jdoe").getLocal("StatusCode"));
    assertEquals("jdoe", run("DOC_INFO_BY_NAME", "dDocName", "REPORT").getLocal("dDocAuthor"));
    assertEquals("0", run("FLD_MOVE", "item1", "fFileGUID:" + file1, "destination", "path:/Archive").getLocal("StatusCode"));
    // Copying the filed document makes a new content item named Copy_of_REPORT in Projects.
    assertEquals("0", run("FLD_COPY", "item1", "fFileGUID:" + file1, "destination", "path:/Projects").getLocal("StatusCode"));
    ResultSet copies = run("FLD_BROWSE", "path", "/Projects").getResultSet("ChildFiles");
    assertTrue(copies.first());
    assertEquals("Copy_of_REPORT", copies.getStringValueByName("dDocName"));
    // The renamed file is deleted by its new path under Archive, which leaves the document EXPIRED
    // rather than removed.
    assertEquals("0", run("FLD_DELETE", "item1", "path:/Archive/q.txt").getLocal("StatusCode"));
    assertEquals("EXPIRED", run("DOC_INFO_BY_NAME", "dDocName", "REPORT").getLocal("dStatus"));
  }

  @Test
  void aFiledDocumentsReleaseUpdateAndRevisionDeleteChangeItsFileRow() throws Exception
  {
    File file = new File(dir, "report.txt");
    java.nio.file.Files.writeString(file.toPath(), "quarterly report");
    String projects = run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Projects").getLocal("fFolderGUID");
    run("CHECKIN_UNIVERSAL", "dDocName", "REPORT", "dDocTitle", "Quarterly", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "report.txt", "primaryFile:path", file.getPath(), "fParentGUID", projects);
    // The dID of the second revision is kept, for the update and for the revision delete.
    String dID = run("CHECKIN_UNIVERSAL", "dDocName", "REPORT", "dDocTitle", "Quarterly 2", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "report.txt", "primaryFile:path", file.getPath()).getLocal("dID");
    ResultSet row = run("FLD_BROWSE", "path", "/Projects").getResultSet("ChildFiles");
    // the released revision (the indexer's result) is the file's published one
    assertTrue(row.first());
    // With two revisions checked in, the published revision is 2.
    assertEquals("2", row.getStringValueByName("dPublishedRevisionID"));
    // A null StatusMessage means the update succeeded; the author change then shows as the file's
    // fOwner.
    assertEquals(null, run("UPDATE_DOCINFO", "dID", dID, "dDocName", "REPORT", "dDocAuthor", "jdoe").getLocal("StatusMessage"));
    row = run("FLD_BROWSE", "path", "/Projects").getResultSet("ChildFiles");
    assertTrue(row.first());
    assertEquals("jdoe", row.getStringValueByName("fOwner"));
    // its latest revision deleted, the file is the previous revision
    assertEquals(null, run("DELETE_REV", "dID", dID).getLocal("StatusMessage"));
    row = run("FLD_BROWSE", "path", "/Projects").getResultSet("ChildFiles");
    assertTrue(row.first());
    assertEquals("1", row.getStringValueByName("dRevisionID"));
    // Deleting the whole document removes its file row, so the listing comes back empty.
    assertEquals(null, run("DELETE_DOC", "dDocName", "REPORT").getLocal("StatusMessage"));
    assertTrue(!run("FLD_BROWSE", "path", "/Projects").getResultSet("ChildFiles").first());
  }

  @Test
  void favoritesAreRenamedAndFoldersSearchedByTheirFields()
  {
    String guid = run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Projects").getLocal("fFolderGUID");
    run("FLD_ADD_FAVORITES", "items", "fFolderGUID:" + guid);
    String shortcut = run("FLD_BROWSE", "path", "/Users/sysadmin/Favorites").getResultSet("ChildFolders").getStringValueByName("fFolderGUID");
    // Renames the shortcut, not the original, by pairing its GUID with a "field:value" name.
    assertEquals("0", run("FLD_RENAME_FAVORITES", "items", "fFolderGUID:" + shortcut, "names", "fFolderName:Work").getLocal("StatusCode"));
    assertNotNull(guidOf(run("FLD_BROWSE", "path", "/Users/sysadmin/Favorites").getResultSet("ChildFolders"), "Work"));
    // The favorite is now named Work, so only the original Projects folder contains "roj", which
    // gives a TotalCount of 1.
    DataBinder found = run("FLD_FOLDER_SEARCH", "QueryText", "fFolderName <substring> `roj`");
    assertEquals("1", found.getLocal("TotalCount"));
    assertEquals(guid, guidOf(found.getResultSet("SEARCH_RESULTS"), "Projects"));
  }

  @Test
  void theUsersViewIsSavedInItsTopicAndCleared()
  {
    run("FLD_SAVE_USER_CONFIG", "webview", "thumbnail");
    assertEquals("thumbnail", run("FLD_LOAD_USER_CONFIG").getLocal("webview"));
    // Saving an empty value clears the setting, so the next load returns no webview local at all.
    run("FLD_SAVE_USER_CONFIG", "webview", "");
    assertEquals(null, run("FLD_LOAD_USER_CONFIG").getLocal("webview"));
  }

  @Test
  void aQueryFolderListsTheDocumentsItsQueryFinds() throws Exception
  {
    File file = new File(dir, "report.txt");
    java.nio.file.Files.writeString(file.toPath(), "quarterly report");
    // Checks in two documents whose names are their titles in upper case: QUARTERLY and MEMO.
    for (String title : new String[] {"Quarterly", "Memo"})
    {
      run("CHECKIN_UNIVERSAL", "dDocName", title.toUpperCase(), "dDocTitle", title, "dDocType", "Document",
        "dSecurityGroup", "Public", "primaryFile", "report.txt", "primaryFile:path", file.getPath());
    }
    // A query folder lists whatever its query finds, sorted by dInDate in descending order, rather
    // than holding files itself.
    DataBinder created = run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Reports", "fApplication", "query",
      "fQueryText", "dDocTitle <matches> `Quarterly`", "fQueryFormat", "UNIVERSAL", "fSortField", "dInDate", "fSortOrder", "Desc");
    assertEquals("0", created.getLocal("StatusCode"), created.getLocal("StatusMessage"));
    ResultSet files = run("FLD_BROWSE", "path", "/Reports").getResultSet("ChildFiles");
    assertTrue(files.first());
    assertEquals("QUARTERLY", files.getStringValueByName("dDocName"));
    // Only one document matches, so the listing has no second row.
    assertTrue(!files.next());
    // Editing the query text changes the listing on the next browse without recreating the folder.
    run("FLD_EDIT_FOLDER", "path", "/Reports", "fQueryText", "dDocTitle <matches> `Memo`");
    files = run("FLD_BROWSE", "path", "/Reports").getResultSet("ChildFiles");
    assertTrue(files.first());
    assertEquals("MEMO", files.getStringValueByName("dDocName"));
    // Query text in a form the service does not accept for the UNIVERSAL format is refused with
    // csFldInvalidQueryText.
    DataBinder refused = run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Bad", "fApplication", "query",
      "fQueryText", "dDocTitle = 'Memo'", "fQueryFormat", "UNIVERSAL", "fSortField", "dInDate", "fSortOrder", "Desc");
    assertTrue(refused.getLocal("StatusMessageKey").contains("csFldInvalidQueryText"));
  }

  @Test
  void aQueryFolderKeepsAQueryTextInParentheses()
  {
    String text = "(dDocTitle <matches> `Memo` <OR> dDocTitle <substring> `Quarter`)";
    DataBinder created = run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Reports", "fApplication", "query",
      "fQueryText", text, "fQueryFormat", "UNIVERSAL", "fSortField", "dInDate", "fSortOrder", "Desc");
    assertEquals("0", created.getLocal("StatusCode"), created.getLocal("StatusMessage"));
    // The stored query text comes back unchanged, parentheses included.
    assertEquals(text, run("FLD_INFO", "path", "/Reports").getLocal("fQueryText"));
  }
}

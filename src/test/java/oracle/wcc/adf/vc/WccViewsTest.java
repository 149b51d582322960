/*
 * Drives the web views' pages end to end against a running Host. Once per class, the Host is
 * started in a temporary directory and given features, a setting and a document profile. A
 * listener exposes the Host on a free port, and a web server is started whose connection property
 * points at that port. Each test prepares content directly through Host.runService, requests pages
 * through get (basic authentication for user, plus the replayed session cookie), and then checks
 * the plain-text page body or rereads the server's data. Nothing here clears the Host's content
 * between tests, so each test uses its own document names and folders.
 */
package oracle.wcc.adf.vc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.host.Host;
import zendatra.host.HostListener;
import zendatra.shared.SharedObjects;

/** The web views' pages on the application server, through their filters and model to the host's listener. */
class WccViewsTest
{
  @TempDir
  static File dir;

  /**
   * The listener returned by HostListener.listen(0); its bound port is what the web server's
   * connection property is built from, and stop closes it.
   */
  static com.sun.net.httpserver.HttpServer host;
  /**
   * The web server whose URI get resolves page paths against; it is created last in start and
   * stopped first in stop.
   */
  static org.eclipse.jetty.server.Server server;
  /**
   * The cookie's name=value pair sent with every page request; null makes the next request start a
   * fresh session, whose cookie get then records.
   */
  static String session;
  /** The user of the next page requests (user:password). */
  static String user;

  /**
   * Setup order matters: the connection URL needs the listener's port, so the listener is opened
   * before the system properties are set and the web server is started.
   */
  @BeforeAll
  static void start() throws Exception
  {
    // The Host is started on the shared temporary directory before any environment value, profile
    // or listener is set up.
    Host.start(dir);
    // the features the web views' filter asks the server for
    for (String feature : new String[] {"FrameworkFolders=2.1", "DCFilterCallbacks=2.0", "ViewerCache=1.0", "Imaging=1.0"})
    {
      // Each entry is split at "=": for example "ViewerCache=1.0" stores the value 1.0 under the
      // key Feature.ViewerCache.
      SharedObjects.putEnvironmentValue("Feature." + feature.split("=")[0], feature.split("=")[1]);
    }
    // the setting that lets a signature's password go without a secure request (the desktop's approval page)
    SharedObjects.putEnvironmentValue("DisableESigSSLCheck", "1");
    // A profile whose trigger value INV is what the search form, new-document form and upload
    // dialog pages are later opened with; a trigger value the server lacks, NONE, is used to get
    // their failure paths.
    zendatra.data.DataBinder profile = new zendatra.data.DataBinder();
    profile.putLocal("dpName", "Invoice");
    profile.putLocal("dpTriggerValue", "INV");
    profile.putLocal("dpDisplayLabel", "Invoices");
    Host.runService("ADD_DOCPROFILE", profile);
    // Port 0 lets the system pick a free port; the port actually bound is read back from
    // getAddress() on the next line.
    host = HostListener.listen(0);
    System.setProperty("adf.connection.WccAdfServerConnection.url", "idc://127.0.0.1:" + host.getAddress().getPort());
    // Pairs of user/password; get encodes user as user:password, so "sysadmin:idc" and "jdoe:doe"
    // match these two entries.
    System.setProperty("weblogic.users", "sysadmin/idc,jdoe/doe");
    // H2 in-memory databases; DB_CLOSE_DELAY=-1 keeps each one alive for the life of the JVM even
    // after its last connection closes.
    System.setProperty("axf.database", "jdbc:h2:mem:wccaxf;DB_CLOSE_DELAY=-1");
    System.setProperty("ebs.database", "jdbc:h2:mem:wccebs;DB_CLOSE_DELAY=-1");
    // Port 0 again picks a free port, which get reads back through server.getURI().
    server = weblogic.Server.startWebServices(0);
  }

  @AfterAll
  static void stop() throws Exception
  {
    // The web server is stopped before the listener its pages connect to; stop(0) on the listener
    // closes it without waiting for exchanges to finish.
    server.stop();
    host.stop(0);
  }

  /** Each test is a user's session of its own: the pages' beans and messages are the session's. */
  @org.junit.jupiter.api.BeforeEach
  void newSession()
  {
    // Clearing the cookie here means the first page request of every test opens a new session, and
    // the default user is restored after a test that switched to jdoe.
    session = null;
    user = "sysadmin:idc";
  }

  /**
   * Requests one page and returns its body as UTF-8 text, keeping the session cookie for the
   * following calls. Because getInputStream throws for an HTTP error status, a page that fails
   * makes the test fail with an exception rather than returning a body.
   */
  static String get(String page) throws Exception
  {
    // The path begins with "/", so resolve replaces the server URI's path: "Main.jspx" becomes
    // /wcc/faces/Main.jspx on the server's host and port.
    HttpURLConnection c = (HttpURLConnection) new URL(server.getURI().resolve("/wcc/faces/" + page).toURL().toString()).openConnection();
    // Basic authentication is the Base64 of "user:password", sent on every request, so a new
    // session is still signed in as the current user.
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes()));
    if (session != null)
    {
      c.setRequestProperty("Cookie", session);
    }
    String body = new String(c.getInputStream().readAllBytes(), "UTF-8");
    if (c.getHeaderField("Set-Cookie") != null)
    {
      // Only the part before the first ";" is kept (the cookie's name=value), dropping attributes
      // such as its path, so it can be sent back as-is in a Cookie header.
      session = c.getHeaderField("Set-Cookie").split(";")[0];
    }
    return body;
  }

  @Test
  void thePreferencesDialogSavesTheAccessibilityTabForTheSessionsUser() throws Exception
  {
    // The scan command changes the preference, so the page reports changed: true; the second
    // request, in the same session, shows the saved value with nothing changed.
    assertEquals("user: sysadmin\nchanged: true\nuseScanUpload: true\n", get("Preferences.jspx?command=scan"));
    assertEquals("user: sysadmin\nchanged: false\nuseScanUpload: true\n", get("Preferences.jspx"));
  }

  /** The revision's xWebsiteSection, as the server keeps it. */
  static String section(String dID) throws Exception
  {
    // The query takes one int parameter, dID, bound from the binder's local value of the same
    // name.
    Host.getWorkspace().addQuery("QtestWebsiteSection", "SELECT xWebsiteSection FROM DocMeta WHERE dID = ?", "dID int");
    zendatra.data.DataBinder binder = new zendatra.data.DataBinder();
    binder.putLocal("dID", dID);
    zendatra.data.ResultSet meta = Host.getWorkspace().createResultSet("QtestWebsiteSection", binder);
    // Moves to the first row; the value is then read from column 0, the only column selected.
    meta.first();
    return meta.getStringValue(0);
  }

  @Test
  void theFoldersMetadataIsPropagatedToItsDocuments() throws Exception
  {
    zendatra.data.DataBinder folder = new zendatra.data.DataBinder();
    folder.putLocal("fParentGUID", "FLD_ROOT");
    folder.putLocal("fFolderName", "Reports");
    Host.runService("FLD_CREATE_FOLDER", folder);
    // The folder service writes its results into the binder it was given, so the new folder's GUID
    // is read back from folder.
    String guid = folder.getLocal("fFolderGUID");
    File file = new File(dir, "report.txt");
    java.nio.file.Files.writeString(file.toPath(), "report");
    zendatra.data.DataBinder in = new zendatra.data.DataBinder();
    // Each pair is a local value of the check-in: primaryFile is the file's name, primaryFile:path
    // its location on disk, and fParentGUID files the document in the new folder.
    for (String[] kv : new String[][] {{"dDocName", "REPORT1"}, {"dDocTitle", "Report"}, {"dDocType", "Document"},
      {"dSecurityGroup", "Public"}, {"primaryFile", "report.txt"}, {"primaryFile:path", file.getPath()}, {"fParentGUID", guid}})
    {
      in.putLocal(kv[0], kv[1]);
    }
    Host.runService("CHECKIN_UNIVERSAL", in);
    String page = get("PropagateMetadata.jspx?folder=" + guid + "&command=propagate&field=xWebsiteSection&value=News");
    assertTrue(page.startsWith("folder: Reports\noutcome: SUCCESS"), page);
    // The check-in also wrote the new revision's dID into in, so the propagated value is read
    // straight from DocMeta for that revision.
    assertEquals("News", section(in.getLocal("dID")));
    // nothing given: the dialog asks for a field
    assertTrue(get("PropagateMetadata.jspx?folder=" + guid + "&command=propagate&field=xWebsiteSection").contains("ERROR"));
    // the desktop's page of the folder by its path, which then tells the desktop to close its dialog
    page = get("DisPropagateMetadata.jspx?path=/Reports&disCallback=cb1&command=propagate&field=xWebsiteSection&value=Desk");
    // Here the folder is found from its path /Reports rather than from its GUID; the second
    // propagate overwrites News with Desk.
    assertTrue(page.startsWith("formDefined: true\noutcome: SUCCESS"), page);
    // The script hands the desktop the operation through returnObj and invokes the callback named
    // by disCallback, cb1.
    assertTrue(page.contains("returnObj.operation = 'dismissHostControl';oracle.wcc.adf.dis._invokeDisCallback('cb1'"), page);
    assertEquals("Desk", section(in.getLocal("dID")));
  }

  @Test
  void theDesktopsSearchFormOfAProfileGivesTheSearchOfItsValues() throws Exception
  {
    // The current cookie is set aside so the NONE request below can run without it, in a new
    // session, and is put back afterwards.
    String saved = session;
    String page = get("DisSearchForm.jspx?dpTriggerValue=INV&disCallback=cb2&command=search&field=dDocTitle&value=Budget");
    assertTrue(page.startsWith("formDefined: true"), page);
    // The search spec is built from the field and value given: dDocTitle and Budget give
    // "dDocTitle <matches> `Budget`".
    assertTrue(page.contains("returnObj.validated = true;returnObj.searchSpec = \"dDocTitle <matches> `Budget`\""), page);
    // a profile the server does not have, in a new session: no form, the desktop is told the page failed
    session = null;
    page = get("DisSearchForm.jspx?dpTriggerValue=NONE&disCallback=cb3");
    session = saved;
    assertTrue(page.contains("returnObj.renderStatus = '1'"), page);
  }

  @Test
  void theDesktopsFolderPropertiesPageRenamesTheFolder() throws Exception
  {
    zendatra.data.DataBinder folder = new zendatra.data.DataBinder();
    folder.putLocal("fParentGUID", "FLD_ROOT");
    folder.putLocal("fFolderName", "Projects");
    Host.runService("FLD_CREATE_FOLDER", folder);
    String page = get("DisFolderInfo.jspx?path=/Projects&disCallback=cb4&command=save&property=fFolderName&value=Plans");
    // The page shows the new name Plans right away; FLD_INFO then confirms that the rename reached
    // the server.
    assertTrue(page.startsWith("folderDefined: true\nupdatable: true\nfolder: Plans\n"), page);
    assertTrue(page.contains("returnObj.operation = 'dismissHostControl'"), page);
    zendatra.data.DataBinder info = new zendatra.data.DataBinder();
    info.putLocal("fFolderGUID", folder.getLocal("fFolderGUID"));
    Host.runService("FLD_INFO", info);
    // The folder's row is read from the FolderInfo result set that FLD_INFO fills in.
    zendatra.data.ResultSet renamed = info.getResultSet("FolderInfo");
    renamed.first();
    assertEquals("Plans", renamed.getStringValueByName("fFolderName"));
  }

  @Test
  void theDocumentsPropertiesPageApprovesAndRejectsItInItsWorkflow() throws Exception
  {
    File file = new File(dir, "plan.txt");
    java.nio.file.Files.writeString(file.toPath(), "plan");
    zendatra.data.DataBinder in = new zendatra.data.DataBinder();
    for (String[] kv : new String[][] {{"dDocName", "PLAN1"}, {"dDocTitle", "Plan"}, {"dDocType", "Document"},
      {"dSecurityGroup", "Public"}, {"primaryFile", "plan.txt"}, {"primaryFile:path", file.getPath()}})
    {
      in.putLocal(kv[0], kv[1]);
    }
    Host.runService("CHECKIN_UNIVERSAL", in);
    // In each row, element 0 is the service to run and the rest are key=value locals: a two-step
    // workflow, both steps assigned to sysadmin, holding PLAN1 and then started.
    String[][] setup = {{"ADD_WORKFLOW", "dWfName=Board", "dWfDescription=Board review", "dSecurityGroup=Public"},
      {"ADD_WORKFLOWSTEP", "dWfName=Board", "dWfStepName=First", "dUsers=sysadmin"},
      {"ADD_WORKFLOWSTEP", "dWfName=Board", "dWfStepName=Second", "dUsers=sysadmin"},
      {"ADD_WORKFLOWDOCUMENTS", "dWfName=Board", "dDocName=PLAN1"}, {"WORKFLOW_START", "dWfName=Board"}};
    for (String[] request : setup)
    {
      zendatra.data.DataBinder binder = new zendatra.data.DataBinder();
      for (int i = 1; i < request.length; i++)
      {
        // The key is the text before the first "=" and the value is the piece after it.
        binder.putLocal(request[i].split("=")[0], request[i].split("=")[1]);
      }
      Host.runService(request[0], binder);
    }
    // Before any action the document is in review at its first step, and no command has produced
    // an outcome, so outcome is null.
    assertEquals("document: PLAN1\ntitle: Plan\nstatus: REVIEW\nstep: First\noutcome: null\n",
      get("DocInfo.jspx?dDocName=PLAN1&command=workflow"));
    assertTrue(get("DocInfo.jspx?dDocName=PLAN1&command=approve").endsWith("outcome: SUCCESS Workflow approve success: plan.txt\n"));
    // Approving the first step moves the document on to Second.
    assertTrue(get("DocInfo.jspx?dDocName=PLAN1&command=workflow").contains("step: Second\n"));
    // rejected, it goes back to the first step
    assertTrue(get("DocInfo.jspx?dDocName=PLAN1&command=reject&reason=Later").contains("Workflow reject success"));
    assertTrue(get("DocInfo.jspx?dDocName=PLAN1&command=workflow").contains("step: First\n"));
  }

  @Test
  void theDesktopsLibraryPropertiesPageRenamesALibraryAndRefusesAFolder() throws Exception
  {
    zendatra.data.DataBinder library = new zendatra.data.DataBinder();
    // A library is created under FLD_ENTERPRISE_LIBRARY with fIsLibrary set to 1; the page then
    // finds it by its GUID rather than by a path.
    for (String[] kv : new String[][] {{"fParentGUID", "FLD_ENTERPRISE_LIBRARY"}, {"fFolderName", "Handbooks"},
      {"fIsLibrary", "1"}, {"fLibraryType", "1"}})
    {
      library.putLocal(kv[0], kv[1]);
    }
    Host.runService("FLD_CREATE_FOLDER", library);
    String page = get("DisLibraryInfo.jspx?fFolderGUID=" + library.getLocal("fFolderGUID")
      + "&disCallback=cb5&command=save&property=fFolderName&value=Manuals");
    assertTrue(page.startsWith("libraryDefined: true\nupdatable: true\nlibrary: Manuals\n"), page);
    // a plain folder, in a new session, is no library
    zendatra.data.DataBinder folder = new zendatra.data.DataBinder();
    folder.putLocal("fParentGUID", "FLD_ROOT");
    folder.putLocal("fFolderName", "Plain");
    Host.runService("FLD_CREATE_FOLDER", folder);
    // The plain folder is opened without the cookie, so the previous library's bean in the old
    // session cannot answer for it.
    String saved = session;
    session = null;
    page = get("DisLibraryInfo.jspx?path=/Plain&disCallback=cb6");
    session = saved;
    assertTrue(page.startsWith("libraryDefined: false\n"), page);
    // renderStatus '1' is what the desktop is given when the page has no object to show.
    assertTrue(page.contains("returnObj.renderStatus = '1'"), page);
  }

  @Test
  void theDesktopsDocumentsPageHandsItTheSelectedDocumentsIds() throws Exception
  {
    File file = new File(dir, "note.txt");
    java.nio.file.Files.writeString(file.toPath(), "note");
    zendatra.data.DataBinder in = new zendatra.data.DataBinder();
    for (String[] kv : new String[][] {{"dDocName", "NOTE1"}, {"dDocTitle", "Note"}, {"dDocType", "Document"},
      {"dSecurityGroup", "Public"}, {"primaryFile", "note.txt"}, {"primaryFile:path", file.getPath()}})
    {
      in.putLocal(kv[0], kv[1]);
    }
    Host.runService("CHECKIN_UNIVERSAL", in);
    // select=true marks the listed documents as selected before the select command runs, so the
    // script carries at least one id.
    String page = get("DisDocuments.jspx?disCallback=cb7&command=select&select=true");
    assertTrue(page.startsWith("callback: cb7\nfound: "), page);
    assertTrue(page.contains("outcome: null\n"), page);
    // (?s) lets .* match across the page's newlines; the pattern requires an array whose element 0
    // is a number, the selected document's id.
    assertTrue(page.matches("(?s).*returnObj.operation = 'selectComplete';returnObj.selectedIds = new Array\\(\\);"
      + "returnObj.selectedIds\\[0\\]=[0-9]+;.*"), page);
    // nothing selected: the user is told so
    assertTrue(get("DisDocuments.jspx?disCallback=cb7&command=select").contains("outcome: ERROR"));
  }

  @Test
  void theFavoritesPageListsTheUsersFavoritesAndTakesOneOff() throws Exception
  {
    zendatra.data.DataBinder folder = new zendatra.data.DataBinder();
    folder.putLocal("fParentGUID", "FLD_ROOT");
    folder.putLocal("fFolderName", "Starred");
    Host.runService("FLD_CREATE_FOLDER", folder);
    zendatra.data.DataBinder favorite = new zendatra.data.DataBinder();
    // A favorite is given as items of the form fFolderGUID:<guid> together with its display name
    // Star.
    favorite.putLocal("items", "fFolderGUID:" + folder.getLocal("fFolderGUID"));
    favorite.putLocal("names", "Star");
    Host.runService("FLD_ADD_FAVORITES", favorite);
    // The toggle takes the favorite off on the server, but the page's after line still shows the
    // session's list of 1. A fresh session then reads the server's list and finds 0.
    assertEquals("favorites: 1\nfirst: Star\noutcome: null\nafter: 1\n", get("Favorites.jspx?command=toggle"));
    // the server's favorites, in a new session: none left
    session = null;
    assertTrue(get("Favorites.jspx").startsWith("favorites: 0\n"));
  }

  @Test
  void theDesktopsRevisionCheckInFormValidatesTheNewValues() throws Exception
  {
    File file = new File(dir, "draft.txt");
    java.nio.file.Files.writeString(file.toPath(), "draft");
    zendatra.data.DataBinder in = new zendatra.data.DataBinder();
    for (String[] kv : new String[][] {{"dDocName", "DRAFT1"}, {"dDocTitle", "Draft"}, {"dDocType", "Document"},
      {"dSecurityGroup", "Public"}, {"primaryFile", "draft.txt"}, {"primaryFile:path", file.getPath()}})
    {
      in.putLocal(kv[0], kv[1]);
    }
    Host.runService("CHECKIN_UNIVERSAL", in);
    // The revision form is opened by the revision's dID; validating with dDocTitle=Final gives the
    // new values as HDA text.
    String page = get("DisCheckinRevision.jspx?dID=" + in.getLocal("dID") + "&disCallback=cb8&command=validate&field=dDocTitle&value=Final");
    assertTrue(page.startsWith("formDefined: true\n"), page);
    // In the page, the HDA text appears escaped inside the script's string: each line ends with a
    // literal backslash-n, which the Java literal "\\n" matches.
    assertTrue(page.contains("returnObj.validated = true;returnObj.hdaString = \"@Properties LocalData\\n"), page);
    assertTrue(page.contains("dDocTitle=Final\\n"), page);
    // a required field left empty: not valid, and the user is told which
    page = get("DisCheckinRevision.jspx?dID=" + in.getLocal("dID") + "&disCallback=cb8&command=validate&field=dSecurityGroup&value=");
    assertTrue(page.contains("returnObj.validated = false;"), page);
    assertTrue(page.contains("message: ERROR 2 Required field missing: dSecurityGroup"), page);
  }

  @Test
  void theDesktopsNewDocumentFormValidatesItOnceItsRequiredFieldsAreSet() throws Exception
  {
    zendatra.data.DataBinder folder = new zendatra.data.DataBinder();
    folder.putLocal("fParentGUID", "FLD_ROOT");
    folder.putLocal("fFolderName", "Inbox");
    Host.runService("FLD_CREATE_FOLDER", folder);
    // The shared prefix ends in "command=", so each request appends just the command name and its
    // parameters.
    String page = "DisCheckinNew.jspx?dOriginalName=report.txt&dpTriggerValue=INV&path=/Inbox&disCallback=cb9&command=";
    assertTrue(get(page + "render").startsWith("formDefined: true\n"));
    // the security group is still missing
    String validated = get(page + "validate&field=dDocType&value=Document");
    assertTrue(validated.contains("returnObj.validated = false;"), validated);
    assertTrue(validated.contains("message: ERROR 2 Required field missing: dSecurityGroup"), validated);
    validated = get(page + "validate&field=dSecurityGroup&value=Public");
    assertTrue(validated.contains("returnObj.validated = true;"), validated);
    // the title from the file's name, the profile's trigger value, the folder
    assertTrue(validated.contains("dDocTitle=report\\n"), validated);
    assertTrue(validated.contains("xIdcProfile=INV\\n"), validated);
    assertTrue(validated.contains("fParentGUID=" + folder.getLocal("fFolderGUID") + "\\n"), validated);
    // the next file of a profile the server does not have, in the same dialog: no form, the desktop is told the page failed
    String none = get("DisCheckinNew.jspx?dOriginalName=other.txt&dpTriggerValue=NONE&path=/Inbox&disCallback=cb9&command=render");
    assertTrue(none.startsWith("formDefined: false\n") && none.contains("returnObj.renderStatus = '1'"), none);
  }

  @Test
  void theFoldersListingRenamesTheSelectedFolderAndAsksForAnEmailToFollowIt() throws Exception
  {
    zendatra.data.DataBinder folder = new zendatra.data.DataBinder();
    folder.putLocal("fParentGUID", "FLD_ROOT");
    folder.putLocal("fFolderName", "Drafts");
    Host.runService("FLD_CREATE_FOLDER", folder);
    String page = "Folders.jspx?folder=" + folder.getLocal("fFolderGUID");
    // The success message carries both names, the old name Drafts and the new name Finals.
    assertEquals("folder: Drafts\noutcome: SUCCESS Rename folder success message: Drafts, Finals\n",
      get(page + "&command=rename&name=Finals"));
    // With no command, the page just shows the folder's current name, now Finals.
    assertTrue(get(page).startsWith("folder: Finals\n"));
    // a user without an e-mail address follows nothing
    assertTrue(get(page + "&command=follow").contains("outcome: ERROR User email required to follow"));
  }

  @Test
  void theMainPageCountsTheUsersWorkflowQueueAndFollowsAGlobalLink() throws Exception
  {
    File file = new File(dir, "task.txt");
    java.nio.file.Files.writeString(file.toPath(), "task");
    zendatra.data.DataBinder in = new zendatra.data.DataBinder();
    for (String[] kv : new String[][] {{"dDocName", "TASK1"}, {"dDocTitle", "Task"}, {"dDocType", "Document"},
      {"dSecurityGroup", "Public"}, {"primaryFile", "task.txt"}, {"primaryFile:path", file.getPath()}})
    {
      in.putLocal(kv[0], kv[1]);
    }
    Host.runService("CHECKIN_UNIVERSAL", in);
    // The first line of the page reads "assignedToMe: N"; N is parsed from the text after that
    // prefix.
    int before = Integer.parseInt(get("Main.jspx").split("\n")[0].substring("assignedToMe: ".length()));
    String[][] setup = {{"ADD_WORKFLOW", "dWfName=Desk", "dWfDescription=Desk review", "dSecurityGroup=Public"},
      {"ADD_WORKFLOWSTEP", "dWfName=Desk", "dWfStepName=Read", "dUsers=sysadmin"},
      {"ADD_WORKFLOWDOCUMENTS", "dWfName=Desk", "dDocName=TASK1"}, {"WORKFLOW_START", "dWfName=Desk"}};
    for (String[] request : setup)
    {
      zendatra.data.DataBinder binder = new zendatra.data.DataBinder();
      for (int i = 1; i < request.length; i++)
      {
        binder.putLocal(request[i].split("=")[0], request[i].split("=")[1]);
      }
      Host.runService(request[0], binder);
    }
    // a new session: the model's count is kept for a session
    session = null;
    String page = get("Main.jspx?command=go&page=LIBRARY_LIST_PAGE");
    // The one-step workflow assigns TASK1 to sysadmin, so the fresh session counts exactly one
    // more item than before.
    assertEquals("assignedToMe: " + (before + 1), page.split("\n")[0]);
    // The go command with page LIBRARY_LIST_PAGE switches the main page to that page, which is
    // tied to LIBRARY_QUERY.
    assertTrue(page.contains("pageType: LIBRARY_LIST_PAGE\nqueryType: LIBRARY_QUERY\n"), page);
  }

  @Test
  void theTaskFlowResolvesItsFolderParameterAndRefusesAMissingFolder() throws Exception
  {
    zendatra.data.DataBinder folder = new zendatra.data.DataBinder();
    folder.putLocal("fParentGUID", "FLD_ROOT");
    folder.putLocal("fFolderName", "Flow");
    Host.runService("FLD_CREATE_FOLDER", folder);
    // The path /Flow resolves to the folder just created, so the flow is valid; no command ran, so
    // outcome is null.
    assertEquals("bounded: true\nvalid: true\nfolder: Flow\noutcome: null\n", get("TaskFlow.jspx?path=/Flow"));
    session = null;
    // A fresh session is used, and the unknown path /Nowhere leaves the folder null and the flow
    // invalid.
    assertTrue(get("TaskFlow.jspx?path=/Nowhere").startsWith("bounded: true\nvalid: false\nfolder: null\n"));
  }

  @Test
  void theDocumentsListingRejectsAndApprovesAChosenDocumentInItsWorkflow() throws Exception
  {
    File file = new File(dir, "list.txt");
    java.nio.file.Files.writeString(file.toPath(), "list");
    zendatra.data.DataBinder in = new zendatra.data.DataBinder();
    for (String[] kv : new String[][] {{"dDocName", "LIST1"}, {"dDocTitle", "List"}, {"dDocType", "Document"},
      {"dSecurityGroup", "Public"}, {"primaryFile", "list.txt"}, {"primaryFile:path", file.getPath()}})
    {
      in.putLocal(kv[0], kv[1]);
    }
    Host.runService("CHECKIN_UNIVERSAL", in);
    String[][] setup = {{"ADD_WORKFLOW", "dWfName=Listing", "dWfDescription=Listing review", "dSecurityGroup=Public"},
      {"ADD_WORKFLOWSTEP", "dWfName=Listing", "dWfStepName=Only", "dUsers=sysadmin"},
      {"ADD_WORKFLOWDOCUMENTS", "dWfName=Listing", "dDocName=LIST1"}, {"WORKFLOW_START", "dWfName=Listing"}};
    for (String[] request : setup)
    {
      zendatra.data.DataBinder binder = new zendatra.data.DataBinder();
      for (int i = 1; i < request.length; i++)
      {
        binder.putLocal(request[i].split("=")[0], request[i].split("=")[1]);
      }
      Host.runService(request[0], binder);
    }
    // the search bar's search of the text finds it
    assertTrue(get("Documents.jspx?text=list").endsWith("found: [LIST1]\n"));
    // Rejecting the single-step workflow returns the document to that same step, so it can still
    // be approved next.
    assertTrue(get("Documents.jspx?doc=LIST1&command=reject&reason=Again")
      .startsWith("document: LIST1\noutcome: SUCCESS Workflow reject success: list.txt\n"));
    assertTrue(get("Documents.jspx?doc=LIST1&command=approve")
      .startsWith("document: LIST1\noutcome: SUCCESS Workflow approve success: list.txt\n"));
    // its only step approved, the document left its workflow released
    zendatra.data.DataBinder info = new zendatra.data.DataBinder();
    info.putLocal("dDocName", "LIST1");
    Host.runService("DOC_INFO_BY_NAME", info);
    assertEquals("RELEASED", info.getLocal("dStatus"));
  }

  @Test
  void theSearchBarsSearchBoxSearchesItsTextInTheQueryTypeChosen() throws Exception
  {
    File file = new File(dir, "boxes.txt");
    java.nio.file.Files.writeString(file.toPath(), "boxes");
    zendatra.data.DataBinder in = new zendatra.data.DataBinder();
    for (String[] kv : new String[][] {{"dDocName", "BOX1"}, {"dDocTitle", "Boxes"}, {"dDocType", "Document"},
      {"dSecurityGroup", "Public"}, {"primaryFile", "boxes.txt"}, {"primaryFile:path", file.getPath()}})
    {
      in.putLocal(kv[0], kv[1]);
    }
    Host.runService("CHECKIN_UNIVERSAL", in);
    String found = get("SearchBar.jspx?text=boxes&command=search");
    // With no queryType given, the search runs as DOCUMENT_QUERY; the search text is echoed, and
    // the result list holds BOX1.
    assertTrue(found.contains("queryType: DOCUMENT_QUERY\nsearchText: boxes\n") && found.contains("in search mode: boxes")
      && found.endsWith("found: [BOX1]\n"), found);
    String folders = get("SearchBar.jspx?text=box&queryType=FOLDER_QUERY&command=search");
    // For FOLDER_QUERY the text is shown as the folder filter.
    assertTrue(folders.contains("queryType: FOLDER_QUERY") && folders.contains("folderFilter: box\n"), folders);
  }

  @Test
  void theUploadDialogChecksInTheFileTheBrowserDrops() throws Exception
  {
    get("Upload.jspx?command=open&profile=INV");
    // The dropped file is listed at 0% until its content reaches the proxy.
    String dropped = get("Upload.jspx?command=drop&name=notes.txt&size=10");
    assertTrue(dropped.startsWith("documents: [notes.txt 0%]\n"), dropped);
    // the browser posts the dropped file to the content proxy, which answers its token
    HttpURLConnection c = (HttpURLConnection) new URL(server.getURI().resolve("/wcc/wccproxy/u").toURL().toString()).openConnection();
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("sysadmin:idc".getBytes()));
    c.setDoOutput(true);
    // "some notes" is 10 bytes in UTF-8, the size the drop announced, so the progress step below
    // reports 100%.
    c.getOutputStream().write("some notes".getBytes("UTF-8"));
    String token = new String(c.getInputStream().readAllBytes(), "UTF-8");
    // The token ties the proxy's stored content to the listed file named notes.txt.
    assertTrue(get("Upload.jspx?command=progress&name=notes.txt&token=" + token).startsWith("documents: [notes.txt 100%]\n"));
    for (String field : new String[] {"dDocName=NOTES1", "dDocTitle=Notes", "dSecurityGroup=Public", "dDocType=Document"})
    {
      get("Upload.jspx?field=" + field.split("=")[0] + "&value=" + field.split("=")[1]);
    }
    String uploaded = get("Upload.jspx?command=upload");
    // After a successful upload the pending list is empty and the message names the uploaded file.
    assertTrue(uploaded.startsWith("documents: []\noutcome: SUCCESS Upload unfiled success message [notes.txt]\n"), uploaded);
    zendatra.data.DataBinder info = new zendatra.data.DataBinder();
    info.putLocal("dDocName", "NOTES1");
    Host.runService("DOC_INFO_BY_NAME", info);
    assertEquals("Notes", info.getLocal("dDocTitle"));
    assertEquals("notes.txt", info.getLocal("dOriginalName"));
  }

  @Test
  void theLinksPopupGivesTheLatestReleasedRevisionsAddresses() throws Exception
  {
    File file = new File(dir, "hello.txt");
    java.nio.file.Files.writeString(file.toPath(), "hello");
    zendatra.data.DataBinder in = new zendatra.data.DataBinder();
    for (String[] kv : new String[][] {{"dDocName", "HELLO1"}, {"dDocTitle", "Hello"}, {"dDocType", "Document"},
      {"dSecurityGroup", "Public"}, {"primaryFile", "hello.txt"}, {"primaryFile:path", file.getPath()}})
    {
      in.putLocal(kv[0], kv[1]);
    }
    Host.runService("CHECKIN_UNIVERSAL", in);
    // Both the revision's dID and the document's name are passed; the first line of the popup
    // reports the revision.
    String links = get("DocumentLinks.jspx?command=links&dID=" + in.getLocal("dID") + "&dDocName=HELLO1");
    assertEquals("revision: " + in.getLocal("dID"), links.split("\n")[0]);
    // The download address names the document and asks for its latest released revision rather
    // than a fixed dID.
    assertTrue(links.contains("IdcService=GET_FILE&dDocName=HELLO1&RevisionSelectionMethod=LatestReleased"), links);
    assertTrue(links.contains("/wcc/faces/wccdoc?dDocName=HELLO1\n"), links);
    // the same popup without a document's name shows no links, not the last document's
    links = get("DocumentLinks.jspx?command=links&dID=" + in.getLocal("dID") + "&dDocName=");
    // The request has an empty dDocName, and nothing from HELLO1 may remain in the popup.
    assertTrue(!links.contains("HELLO1"), links);
  }

  @Test
  void theDesktopsApprovalPageSignsAndApprovesTheDocumentAfterSigningInAgain() throws Exception
  {
    File file = new File(dir, "deal.txt");
    java.nio.file.Files.writeString(file.toPath(), "deal");
    zendatra.data.DataBinder in = new zendatra.data.DataBinder();
    for (String[] kv : new String[][] {{"dDocName", "DEAL1"}, {"dDocTitle", "Deal"}, {"dDocType", "Document"},
      {"dSecurityGroup", "Public"}, {"primaryFile", "deal.txt"}, {"primaryFile:path", file.getPath()}})
    {
      in.putLocal(kv[0], kv[1]);
    }
    Host.runService("CHECKIN_UNIVERSAL", in);
    for (String[] request : new String[][] {{"ADD_WORKFLOW", "dWfName=Sign", "dWfDescription=Signed", "dSecurityGroup=Public"},
      {"ADD_WORKFLOWSTEP", "dWfName=Sign", "dWfStepName=Legal", "dUsers=sysadmin"},
      {"ADD_WORKFLOWDOCUMENTS", "dWfName=Sign", "dDocName=DEAL1"}, {"WORKFLOW_START", "dWfName=Sign"}})
    {
      zendatra.data.DataBinder binder = new zendatra.data.DataBinder();
      for (int i = 1; i < request.length; i++)
      {
        binder.putLocal(request[i].split("=")[0], request[i].split("=")[1]);
      }
      Host.runService(request[0], binder);
    }
    // The approval form opens for the document that now sits in the one-step Sign workflow.
    String page = get("DisWorkflowApproval.jspx?dDocName=DEAL1&disCallback=cb9");
    assertTrue(page.startsWith("formDefined: true\n"), page);
    // a wrong password is refused
    page = get("DisWorkflowApproval.jspx?dDocName=DEAL1&disCallback=cb9&command=approve&password=nope");
    assertTrue(!page.contains("approveComplete"), page);
    // idc is sysadmin's password from the users list given in start.
    page = get("DisWorkflowApproval.jspx?dDocName=DEAL1&disCallback=cb9&command=approve&password=idc");
    assertTrue(page.contains("returnObj.operationStatus = 'SUCCESS'"), page);
    zendatra.data.DataBinder doc = new zendatra.data.DataBinder();
    doc.putLocal("dDocName", "DEAL1");
    Host.runService("DOC_INFO_BY_NAME", doc);
    // Approving the only step releases the document, which shows in the DOC_INFO row's dStatus.
    assertEquals("RELEASED", doc.getResultSet("DOC_INFO").getStringValueByName("dStatus"));
    // signed by the user
    zendatra.data.DataBinder signatures = new zendatra.data.DataBinder();
    signatures.putLocal("ESigViewSignaturesDocID", in.getLocal("dID"));
    // Revision ID 1, since DEAL1 was checked in only once.
    signatures.putLocal("ESigViewSignaturesRevisionID", "1");
    signatures.putLocal("ESigViewSignaturesDocName", "DEAL1");
    Host.runService("ESIG_GET_SIGNATURES", signatures);
    assertEquals("sysadmin", signatures.getResultSet("ESigViewSignaturesResultSet").getStringValueByName("esigSignerFullName"));
  }

  /**
   * Runs one service on a new binder and returns it so that callers can read its results. Each
   * argument is split at its first "=", so "fParentGUID=FLD_USER:jdoe" gives the name fParentGUID
   * and the value FLD_USER:jdoe, and a path with further "=" stays whole. An argument with no "="
   * makes substring throw StringIndexOutOfBoundsException.
   */
  static zendatra.data.DataBinder run(String service, String... values) throws Exception
  {
    zendatra.data.DataBinder binder = new zendatra.data.DataBinder();
    for (String value : values)
    {
      binder.putLocal(value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1));
    }
    Host.runService(service, binder);
    return binder;
  }

  @Test
  void theTrashPageListsAUsersDeletedDocumentAndRestoresAndEmptiesIt() throws Exception
  {
    // a user's document filed in the user's folder, moved to the user's trash
    run("ADD_ROLE", "dRoleName=contributor", "dGroupName=Public", "dPrivilege=15");
    // jdoe gets the contributor role with privilege 15 on Public, the group its document is
    // checked into.
    run("ADD_USER", "dName=jdoe", "AttributeInfo=role,contributor,15");
    // The folder is created as jdoe under FLD_USER:jdoe; its GUID is read back from the returned
    // binder.
    String work = run("FLD_CREATE_FOLDER", "dUser=jdoe", "fParentGUID=FLD_USER:jdoe", "fFolderName=Work").getLocal("fFolderGUID");
    File file = new File(dir, "gone.txt");
    java.nio.file.Files.writeString(file.toPath(), "gone");
    String guid = run("CHECKIN_UNIVERSAL", "dUser=jdoe", "dDocName=GONE1", "dDocTitle=Gone", "dDocType=Document",
      "dSecurityGroup=Public", "fParentGUID=" + work, "primaryFile=gone.txt", "primaryFile:path=" + file.getPath()).getLocal("fFileGUID");
    run("FLD_DELETE", "dUser=jdoe", "item1=fFileGUID:" + guid, "isMoveToTrash=1");
    // The user is switched before any page request in this test, so the session the trash page
    // opens belongs to jdoe.
    user = "jdoe:doe";
    assertEquals("trash: [gone.txt]\noutcome: null\n", get("Trash.jspx?folder=FLD_TRASH:jdoe"));
    assertTrue(get("Trash.jspx?folder=FLD_TRASH:jdoe&command=restore&file=gone.txt").startsWith("trash: []\noutcome: SUCCESS"));
    // first() is true only if the Work folder lists a child file again, which means the restore
    // put the file back.
    assertTrue(run("FLD_BROWSE", "dUser=jdoe", "fFolderGUID=" + work).getResultSet("ChildFiles").first());
    // The file is sent to the trash again so there is something for the empty command to remove.
    run("FLD_DELETE", "dUser=jdoe", "item1=fFileGUID:" + guid, "isMoveToTrash=1");
    assertEquals("trash: []\noutcome: SUCCESS Empty trash success msg\n", get("Trash.jspx?folder=FLD_TRASH:jdoe&command=empty"));
    // Once the trash is emptied, Work has no child file left, so first() finds no row.
    assertTrue(!run("FLD_BROWSE", "dUser=jdoe", "fFolderGUID=" + work).getResultSet("ChildFiles").first());
  }
}

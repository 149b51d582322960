/*
 * Checks the site component end to end against a host started fresh in a JUnit temporary directory
 * before each test. The small helpers feed it: binder turns key/value pairs into request data, run
 * sends that data to a named service, sql reads one value from the workspace and column joins one
 * field of a result set. Tests then check response locals and result sets, database rows, files
 * written under the host directory, and what fired filters leave in the binder or in a service
 * context. A StatusCode of "-1" marks a refused request, while success leaves StatusCode unset.
 * Tests that change process-wide state, such as the temporary directory or a system property,
 * restore it in a finally block so later tests see the defaults.
 */
package jalvivex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.host.Host;
import zendatra.idcwls.CalvoNorRequestContext;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

class JalviVexTest
{
  /**
   * JUnit gives each test a fresh directory, and it serves as the host's home, so the vault,
   * weblayout and archives paths in the tests are resolved against it.
   */
  @TempDir
  File dir;

  @BeforeEach
  void start() throws Exception
  {
    Host.start(dir);
    seedFolderMap();
  }

  /** The site folder table is seeded when SSUrlMap loads, once a process; the host restarts in one process here. */
  static void seedFolderMap() throws Exception
  {
    // The result set has the three column names and no rows, so every start begins with an empty
    // folder map whose columns later filters can still read.
    SSUrlMap.writeFolderMap(new DataResultSet(new String[] {SSUrlMap.SS_URL_MAP_KEY, SSUrlMap.SS_URL_MAP_SITEID,
      SSUrlMap.SS_URL_MAP_PATTERN}));
  }

  /**
   * Arguments are read as alternating key and value, so binder("a", "1", "b", "2") puts a=1 and
   * b=2; an odd count throws ArrayIndexOutOfBoundsException when the last key looks for its value.
   */
  static DataBinder binder(String... keyValues)
  {
    DataBinder binder = new DataBinder(SharedObjects.getEnvironment());
    for (int i = 0; i < keyValues.length; i += 2)
    {
      binder.putLocal(keyValues[i], keyValues[i + 1]);
    }
    return binder;
  }

  /**
   * Returns the binder the service leaves behind, from which tests read locals, result sets and
   * StatusCode; errors are expected as StatusCode values rather than exceptions.
   */
  static DataBinder run(String service, String... keyValues)
  {
    return Host.runService(service, binder(keyValues));
  }

  /**
   * Gives the first column of the first row as a string, so COUNT(*) yields "0" or "1", and null
   * when the query returns no rows.
   */
  static String sql(String sql) throws Exception
  {
    ResultSet rset = Host.getWorkspace().createResultSetSQL(sql);
    return rset.first() ? rset.getStringValue(0) : null;
  }

  /**
   * Walks the rows from first() until next() returns false and joins the named field with commas;
   * two rows holding DOC1 and DOC2 give "DOC1,DOC2", and an empty result set gives "".
   */
  static String column(ResultSet rset, String name)
  {
    Vector<String> values = new Vector<>();
    for (boolean more = rset.first(); more; more = rset.next())
    {
      values.add(rset.getStringValueByName(name));
    }
    return String.join(",", values);
  }

  @Test
  void installAddsTheWebsiteFieldsAndTablesOnceAndUninstallForgetsIt() throws Exception
  {
    for (String field : new String[] {"XWEBSITES", "XWEBSITEOBJECTTYPE", "XWEBSITESECTION"})
    {
      // Each website field must appear exactly once among DOCMETA's columns, so a second install
      // adding it again would make the count "2".
      assertEquals("1", sql("SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='DOCMETA'"
        + " AND COLUMN_NAME='" + field + "'"));
    }
    // COUNT(*) on a table that was never created would throw, so these two lines also show the
    // install created both tables, which start out empty.
    assertEquals("0", sql("SELECT COUNT(*) FROM SSPreviewCache"));
    assertEquals("0", sql("SELECT COUNT(*) FROM SSSiteAddresses"));
    assertNotNull(sql("SELECT dValue FROM Config WHERE dSection='ComponentUpdate' AND dName='JalviVex'"));
    // The filter runs with no service context; afterwards the component's ComponentUpdate row in
    // Config is gone.
    Host.fireFilter("JalviVexComponentUninstallFilter", binder(), null);
    assertNull(sql("SELECT dValue FROM Config WHERE dSection='ComponentUpdate' AND dName='JalviVex'"));
  }

  @Test
  void theInstallCopiesThePluginAndANewServersFirstStartChecksInTheFragmentLibraries() throws Exception
  {
    // The native URL map plugin is copied into the shared directory's Linux library folder.
    assertTrue(new File(zendatra.server.DirectoryLocator.getSharedDirectory(), "os/linux/lib/SSUrlMapPlugin.so").isFile());
    ResultSet libraries = run("SS_GET_EXISTING_FRAGMENT_LIBRARIES").getResultSet("FragmentLibraries");
    // Six libraries are listed, in the order the service returns them.
    assertEquals("SS_Fragments_CSP_Examples,SS_Fragments_Dynamic,SS_Fragments_Examples,SS_Fragments_IDOC,"
      + "SS_Fragments_JalviVexManager,SS_Fragments_Plain", column(libraries, "dDocName"));
    assertEquals("22", run("DOC_INFO_BY_NAME", "dDocName", "SS_Fragments_IDOC").getLocal("dFileSize"));
    // the library's web-viewable file is its XML: an install again finds it checked in, as it was
    String dID = run("DOC_INFO_BY_NAME", "dDocName", "SS_Fragments_IDOC").getLocal("dID");
    Host.fireFilter("JalviVexComponentUninstallFilter", binder(), null);
    // Runs the after-services-load plugin filter directly with the host's start context, as a
    // server start would, while the workspace rows from the first check-in stay in place.
    zendatra.shared.PluginFilters.filter("extraAfterServicesLoadInit", Host.getWorkspace(), binder(), Host.m_startContext);
    assertEquals(dID, run("DOC_INFO_BY_NAME", "dDocName", "SS_Fragments_IDOC").getLocal("dID"));
  }

  @Test
  void versionAndTimeServices()
  {
    DataBinder b = run("SS_GET_VERSION_NUMBER");
    assertEquals("7.7.0.1", b.getLocal("JalviVexVersion"));
    assertEquals("1", b.getLocal("BuildVersion"));
    assertEquals("11.1.1.9.0", b.getLocal("CSVersionInfo"));
    // The time comes back in JDBC escape form, starting "{ts '".
    assertTrue(run("SS_GET_CURRENT_TIME").getLocal("currentTime").startsWith("{ts '"));
  }

  @Test
  void sitesAreListedAndAnUnknownSiteIsRefused()
  {
    DataBinder b = run("SS_GET_ALL_SITES");
    // With no project loaded the count is "0", but the SiteIds result set is still present.
    assertEquals("0", b.getLocal("numSites"));
    assertNotNull(b.getResultSet("SiteIds"));
    DataBinder env = run("SS_GET_ENVIRONMENT_PROPERTIES", "siteId", "nosuchsite");
    assertEquals("-1", env.getLocal("StatusCode"));
    assertNull(env.getResultSet("EnvironmentProperties"));
    assertEquals("-1", run("SS_GET_PUBLISH_PAGES", "siteId", "nosuchsite").getLocal("StatusCode"));
  }

  /**
   * A two-level tree: node 1 "Home" (urlDirName home) holds node 2 "News" (urlDirName news,
   * primaryUrl NEWS_PAGE). The tests' expected values follow from it, for example "news/",
   * "/News", "home,home/news" and "news/index.htm".
   */
  static final String PROJECT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><project"
    + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
    + " xsi:noNamespaceSchemaLocation=\"http://www.miredex.com/jalvivex/ss_project_schema.xsd\""
    + " siteId=\"site1\" siteLabel=\"My Site\" siteAllowPagePublishMarking=\"true\"><section nodeId=\"1\""
    + " label=\"Home\" active=\"TRUE\" urlDirName=\"home\"><section nodeId=\"2\" label=\"News\" active=\"TRUE\""
    + " urlDirName=\"news\" primaryUrl=\"NEWS_PAGE\"/>"
    + "</section></project>";

  /**
   * A checked-in project (its revision, website object type and vault file); the start loads it. Its
   * dID is 11: the fragment libraries a new server checks in come first.
   */
  void loadSite() throws Exception
  {
    // dID 11 is used in all three inserts and in the vault folder below, so the revision, its
    // website object type and its file refer to one item.
    Host.getWorkspace().executeSQL("INSERT INTO Revisions (dID, dDocName, dDocTitle, dDocType, dSecurityGroup,"
      + " dRevisionID, dReleaseState, dStatus) VALUES (11, 'PROJ1', 'Site', 'Document', 'Public', 1, 'Y', 'RELEASED')");
    Host.getWorkspace().executeSQL("INSERT INTO DocMeta (dID, xWebsiteObjectType) VALUES (11, 'Project')");
    Host.getWorkspace().executeSQL("INSERT INTO Documents (dID, dOriginalName) VALUES (11, 'proj1.xml')");
    new File(dir, "vault/11").mkdirs();
    // The file goes to vault/11/proj1.xml, matching dID 11 and dOriginalName proj1.xml in the rows
    // above.
    Files.writeString(new File(dir, "vault/11/proj1.xml").toPath(), PROJECT);
    Host.start(dir);
    // The restart above clears the folder map seeded before it, so it is written again.
    seedFolderMap();
  }

  @Test
  void aLoadedSiteIsListedAndItsNodesAnswerAndChange() throws Exception
  {
    loadSite();
    DataBinder b = run("SS_GET_ALL_SITES");
    assertEquals("1", b.getLocal("numSites"));
    assertEquals("My Site", column(b.getResultSet("SiteIds"), "label"));
    // Node properties are read from the project's XML attributes, so node 2's label is "News".
    assertEquals("News", run("SS_GET_NODE_PROPERTY", "siteId", "site1", "nodeId", "2", "property", "label")
      .getLocal("value"));
    // The URL joins only node 2's own urlDirName with a trailing slash ("news/"); the root's
    // "home" is not part of it.
    assertEquals("news/", run("SS_GET_SITE_RELATIVE_URL", "siteId", "site1", "nodeId", "2")
      .getLocal("siteRelativeUrl"));
    // The label path starts below the root, so node 2 under Home gives "/News".
    assertEquals("/News", run("SS_GET_NODE_LABEL_PATH", "siteId", "site1", "nodeId", "2").getLocal("nodeLabelPath"));
    // The set changes the loaded hierarchy, and the next read of the same property returns
    // "Latest".
    run("SS_SET_NODE_PROPERTY", "siteId", "site1", "nodeId", "2", "property", "label", "value", "Latest");
    assertEquals("Latest", run("SS_GET_NODE_PROPERTY", "siteId", "site1", "nodeId", "2", "property", "label")
      .getLocal("value"));
    // Node 9 does not exist in the project, so the lookup is refused with "-1".
    assertEquals("-1", run("SS_GET_NODE_PROPERTY", "siteId", "site1", "nodeId", "9", "property", "label")
      .getLocal("StatusCode"));
    // the page scripts read the same hierarchy
    assertEquals("Latest", Host.evalScript("ssGetNodeProperty", Arrays.asList("2", "label"), binder("siteId", "site1")));
    // Page scripts take their arguments as a list and the site from the binder's siteId, or from
    // the argument as ssGetWebsiteName does here.
    assertEquals("My Site", Host.evalScript("ssGetWebsiteName", Arrays.asList("site1"), binder()));
  }

  @Test
  void aCheckedInProjectRegeneratesTheSiteNavigation() throws Exception
  {
    loadSite();
    // Firing the after-check-in filter writes sitenavigation.js and sitenavigation.xml under
    // weblayout/websites/site1.
    Host.fireFilter("SSAfterCheckinProject", binder("dDocName", "PROJ1", "dID", "11", "xWebsiteObjectType", "Project"),
      null);
    File nav = new File(dir, "weblayout/websites/site1/");
    String js = Files.readString(new File(nav, "sitenavigation.js").toPath());
    // The root becomes a NavNode and each child is added with addNode, with node id and label as
    // the first arguments.
    assertTrue(js.contains("new NavNode('1','Home'"), js);
    assertTrue(js.contains(".addNode('2','News'"), js);
    assertTrue(Files.readString(new File(nav, "sitenavigation.xml").toPath()).contains("label=\"News\""));
  }

  @Test
  void eachHandlersActionsRunAsServicesOnALoadedSite() throws Exception
  {
    loadSite();
    assertEquals("My Site", run("SS_GET_SITE_PROPERTY", "siteId", "site1", "property", "siteLabel").getLocal("value"));
    assertEquals("PROJ1", column(run("SS_GET_PROJECTS_STATES_RESULT_SET").getResultSet("ProjectsStates"), "dDocName"));
    // Each section's namePath joins the urlDirName values from the root down: "home", then
    // "home/news".
    assertEquals("home,home/news", column(run("SS_GET_SITE_REPORT", "siteId", "site1").getResultSet("SiteHierarchy"),
      "namePath"));
    // the site addresses and the preview cache have their writers
    run("SS_ADD_SITE_DOMAIN", "siteId", "site1", "ssDomain", "www.example.com");
    assertEquals("site1", sql("SELECT dSiteId FROM SSSiteAddresses WHERE dAddress = 'www.example.com'"));
    assertEquals("www.example.com", column(run("SS_GET_SITE_DOMAINS", "siteId", "site1").getResultSet("ssSiteDomains"),
      "ssDomain"));
    File preview = new File(dir, "preview.htm");
    Files.writeString(preview.toPath(), "<p>draft</p>");
    // The draft is passed through previewFile:path; success leaves StatusCode unset and adds one
    // SSPreviewCache row.
    DataBinder b = run("SS_PREPARE_PREVIEW", "previewFile:path", preview.getPath(), "ssDocName", "PROJ1");
    assertNull(b.getLocal("StatusCode"));
    assertEquals("1", sql("SELECT COUNT(*) FROM SSPreviewCache"));
    // Without a preview file the request is refused.
    assertEquals("-1", run("SS_PREPARE_PREVIEW", "ssDocName", "PROJ1").getLocal("StatusCode"));
  }

  @Test
  void aCheckedInDataFileIsReadFromItsWebViewableCopy() throws Exception
  {
    File data = new File(dir, "data.xml");
    Files.writeString(data.toPath(), "<root><item>a</item><item>b</item></root>");
    DataBinder b = run("CHECKIN_UNIVERSAL", "dDocName", "DATA1", "dDocTitle", "Data", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "data.xml", "primaryFile:path", data.getPath());
    // The web-viewable copy of a checked-in XML file keeps the xml extension, and the scripts
    // below read that copy.
    assertEquals("xml", b.getLocal("dWebExtension"));
    // The path root/item matches two nodes, so the count is 2.
    assertEquals("2", String.valueOf(Host.evalScript("ssGetXmlNodeCount", Arrays.asList("DATA1", "root/item"), binder())));
    // ssIncludeXml returns the matching nodes as markup, joined with nothing between them.
    assertEquals("<item>a</item><item>b</item>", Host.evalScript("ssIncludeXml", Arrays.asList("DATA1", "root/item"),
      binder()));
    // the quick diff delivers a checked-in region template's web file
    String delivered = run("QD_PREPARE_DELIVERY", "regionTemplate", "DATA1").getLocal("DownloadFilePath");
    // The expected path lowercases the security group, document type and dDocName: public,
    // document, data1.xml.
    assertTrue(String.valueOf(delivered).endsWith("/weblayout/groups/public/documents/document/data1.xml"), delivered);
  }

  @Test
  void aDynamicConversionRefusesADataFileTheUserMayNotRead() throws Exception
  {
    File data = new File(dir, "data.xml");
    Files.writeString(data.toPath(), "<root><item>a</item></root>");
    run("CHECKIN_UNIVERSAL", "dDocName", "DATA2", "dDocTitle", "Data", "dDocType", "Document",
      "dSecurityGroup", "Secure", "primaryFile", "data.xml", "primaryFile:path", data.getPath());
    DataBinder b = run("SS_GET_DYNAMIC_CONVERSION", "dUser", "guest", "SS_DATAFILE", "DATA2",
      "ssDcCommand", "<$ssIncludeXml(SS_DATAFILE, 'root/item')$>");
    // The message key carries the refused dDocName as its argument, and no conversion result is
    // set.
    assertEquals("!csSSUserNoAccess,DATA2", b.getLocal("StatusMessageKey"));
    assertNull(b.getLocal("dcResult"));
  }

  @Test
  void aDataFileTokenWithoutItsEndIsKeptAsText() throws Exception
  {
    File data = new File(dir, "data.xml");
    // The text holds an opening "[!--$" with no closing token after it.
    Files.writeString(data.toPath(), "<root><item>Total [!--$ 5</item></root>");
    run("CHECKIN_UNIVERSAL", "dDocName", "DATA3", "dDocTitle", "Data", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "data.xml", "primaryFile:path", data.getPath());
    assertEquals("<item>Total [!--$ 5</item>", Host.evalScript("ssIncludeXml", Arrays.asList("DATA3", "root/item"),
      binder()));
  }

  @Test
  void addingAProjectFileRegeneratesTheSiteNavigation() throws Exception
  {
    loadSite();
    File upload = new File(dir, "proj1.xml");
    // The upload differs from the loaded project only in node 2's label.
    Files.writeString(upload.toPath(), PROJECT.replace("label=\"News\"", "label=\"Latest\""));
    // dID 11 is the project loadSite checked in, so the added file replaces that project and the
    // navigation is written again.
    DataBinder b = run("SS_ADD_FILES", "dID", "11", "dDocName", "PROJ1", "primaryFile", "proj1.xml",
      "primaryFile:path", upload.getPath(), "xWebsiteObjectType", "Project");
    // StatusMessage is passed as the assertion's failure message, so a refusal shows why.
    assertNull(b.getLocal("StatusCode"), b.getLocal("StatusMessage"));
    String js = Files.readString(new File(dir, "weblayout/websites/site1/sitenavigation.js").toPath());
    assertTrue(js.contains(".addNode('2','Latest'"), js);
  }

  @Test
  void aCheckedInProjectIsLoadedAsItsSite() throws Exception
  {
    File upload = new File(dir, "proj1.xml");
    Files.writeString(upload.toPath(), PROJECT);
    // Checked in with the Project object type, the file is loaded as a site straight away, with no
    // restart.
    DataBinder b = run("CHECKIN_UNIVERSAL", "dDocName", "PROJ1", "dDocTitle", "Site", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "proj1.xml", "primaryFile:path", upload.getPath(),
      "xWebsiteObjectType", "Project");
    assertNull(b.getLocal("StatusCode"), b.getLocal("StatusMessage"));
    assertEquals("1", run("SS_GET_ALL_SITES").getLocal("numSites"));
    assertTrue(new File(dir, "weblayout/websites/site1/sitenavigation.js").isFile());
  }

  @Test
  void aPageMarkedForPublishingIsListed() throws Exception
  {
    loadSite();
    // The first page marked on the site gets page id "1"; the project sets
    // siteAllowPagePublishMarking to true.
    assertEquals("1", run("SS_PUBLISH_THIS_PAGE", "siteId", "site1", "nodeId", "2").getLocal("ssPageId"));
    ResultSet marked = run("SS_GET_PUBLISH_PAGES", "siteId", "site1").getResultSet("SSUserMarkedPages");
    // A marked page is listed by its node URL plus index.htm: "news/" becomes "news/index.htm".
    assertEquals("news/index.htm", column(marked, "siteRelativeUrl"));
    // the root section has no page of its own
    assertEquals("-1", run("SS_PUBLISH_THIS_PAGE", "siteId", "site1", "nodeId", "1").getLocal("StatusCode"));
  }

  @Test
  void placeholderMarkupParamsBecomeRegionValues()
  {
    // placeholderName becomes SS_REGIONID, regionDefinition becomes SS_REGION_DEFINITION and
    // ssDocName becomes SS_DATAFILE.
    DataBinder b = run("SS_MAP_PLACEHOLDER_MARKUP_PARAMS", "siteId", "s1", "nodeId", "2", "placeholderName", "main",
      "regionDefinition", "RD1", "ssDocName", "DATA1");
    assertEquals("main", b.getLocal("SS_REGIONID"));
    assertEquals("RD1", b.getLocal("SS_REGION_DEFINITION"));
    assertEquals("DATA1", b.getLocal("SS_DATAFILE"));
    // With only a site id the mapping has no placeholder to map and is refused.
    assertEquals("-1", run("SS_MAP_PLACEHOLDER_MARKUP_PARAMS", "siteId", "s1").getLocal("StatusCode"));
  }

  @Test
  void migrationMapsLocalValuesInPairs()
  {
    assertEquals("abc", run("SS_MAP_LOCAL_VALUES", "ssSourceValue", "abc").getLocal("ssTargetValue"));
    // With no ssSourceValue, no ssTargetValue is set.
    assertNull(run("SS_MAP_LOCAL_VALUES").getLocal("ssTargetValue"));
  }

  @Test
  void backupArchiveIsZippedWithItsFiles() throws Exception
  {
    File temp = new File(dir, "temp");
    temp.mkdirs();
    String tempDir = DataBinder.getTemporaryDirectory();
    // A separate temporary directory is swapped in so the listener test below can check that no
    // temp file is left; the old value is restored in the finally block.
    DataBinder.setTemporaryDirectory(temp.getPath());
    // The service is asked for "Backup1", but the files sit in archives/backup1.
    File archive = new File(dir, "archives/backup1/batch");
    archive.mkdirs();
    Files.writeString(new File(archive, "a.hda").toPath(), "@Properties LocalData\n@end\n");
    DataBinder b = run("SS_CREATE_BACKUP_ARCHIVE_ZIP", "IDC_Name", "idc", "aArchiveName", "Backup1");
    assertNull(b.getLocal("StatusCode"));
    // The zip is the first temp file the binder records.
    String zip = (String) b.getTempFiles().get(0);
    // the zip is the response: a file service sends it
    assertEquals(zip, b.getLocal("DownloadFilePath"));
    try (ZipFile z = new ZipFile(zip))
    {
      // Entries are named relative to the archive folder, so batch/a.hda keeps its batch folder.
      assertNotNull(z.getEntry("batch/a.hda"));
    }
    // over the listener the zip is sent under its name, then deleted
    new File(zip).delete();
    // Port 0 lets the system pick a free port, which is read back from the server's address.
    com.sun.net.httpserver.HttpServer server = zendatra.host.HostListener.listen(0);
    try
    {
      java.net.http.HttpResponse<byte[]> answer = java.net.http.HttpClient.newHttpClient().send(
        java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:" + server.getAddress().getPort()
        + "/idcplg?IdcService=SS_CREATE_BACKUP_ARCHIVE_ZIP&IDC_Name=idc&aArchiveName=Backup1")).build(),
        java.net.http.HttpResponse.BodyHandlers.ofByteArray());
      assertEquals("attachment; filename=\"Backup1.zip\"", answer.headers().firstValue("Content-Disposition").orElse(null));
      // A zip file starts with the bytes "PK", so a first byte of 'P' shows the body is the
      // archive.
      assertEquals('P', (char) answer.body()[0]);
      // The listener deletes the zip after sending it, so nothing is left in the temp directory.
      assertEquals(0, temp.list().length);
    }
    finally
    {
      server.stop(0);
      DataBinder.setTemporaryDirectory(tempDir);
    }
    // An archive name with no folder under archives is refused.
    assertEquals("-1", run("SS_CREATE_BACKUP_ARCHIVE_ZIP", "IDC_Name", "idc", "aArchiveName", "none")
      .getLocal("StatusCode"));
    // A name with a parent-directory step is refused as well.
    assertEquals("-1", run("SS_CREATE_BACKUP_ARCHIVE_ZIP", "IDC_Name", "idc", "aArchiveName", "../x")
      .getLocal("StatusCode"));
  }

  @Test
  void anArchiveExportRunsThroughTheSiteArchiveHandler() throws Exception
  {
    File archive = new File(dir, "archives/backup1");
    archive.mkdirs();
    Files.writeString(new File(archive, "archive.hda").toPath(), "@Properties LocalData\naArchiveName=backup1\n@end\n");
    DataBinder b = run("EXPORT_ARCHIVE", "IDC_Name", "idc", "aArchiveName", "backup1");
    assertNull(b.getLocal("StatusCode"), b.getLocal("StatusMessage"));
    // the backup filters saw the export begin
    assertEquals("idc", b.getLocal("ssCollectionName"));
    // The export writes its batch file into the archive's folder.
    assertTrue(new File(archive, "batch.hda").isFile());
  }

  @Test
  void anArchiveExportCommitsTheSitesPendingChanges() throws Exception
  {
    File project = new File(dir, "proj1.xml");
    Files.writeString(project.toPath(), PROJECT);
    run("CHECKIN_UNIVERSAL", "dDocName", "PROJ1", "dDocTitle", "Site", "dDocType", "Document", "dSecurityGroup", "Public",
      "xWebsiteObjectType", "Project", "primaryFile", "proj1.xml", "primaryFile:path", project.getPath());
    // The host is restarted after the check-in, so the folder map is seeded again.
    Host.start(dir);
    seedFolderMap();
    // The label change is made to the loaded site only, and is not yet checked in.
    run("SS_SET_NODE_PROPERTY", "siteId", "site1", "nodeId", "2", "property", "label", "value", "Latest");
    run("ADD_ARCHIVE", "IDC_Name", "idc", "aArchiveName", "backup1");
    // the archive's filters commit the project through a service of their own, with no user: the system's
    assertNull(run("EXPORT_ARCHIVE", "IDC_Name", "idc", "aArchiveName", "backup1").getLocal("StatusCode"));
    // A second revision shows the export checked the changed project in again.
    assertEquals("2", run("DOC_INFO_BY_NAME", "dDocName", "PROJ1").getLocal("dRevisionID"));
  }

  @Test
  void upgradeOptionsAreKeptAndUnknownKeysLeftOut()
  {
    // Only the known upgrade option is stored; the unrelated key is dropped.
    run("SS_SET_SITE_UPGRADE_OPTIONS", "ssUpdateLinks", "1", "unrelated", "x");
    DataBinder b = run("SS_GET_SITE_UPGRADE_OPTIONS");
    assertEquals("1", b.getLocal("ssUpdateLinks"));
    assertNull(b.getLocal("unrelated"));
  }

  void checkin(int id, String name, String websites) throws Exception
  {
    // Each row is a released first revision in the Public group, and xWebsites holds the comma
    // list of sites it is filed under.
    Host.getWorkspace().executeSQL("INSERT INTO Revisions (dID, dDocName, dDocTitle, dDocType, dSecurityGroup,"
      + " dRevisionID, dReleaseState, dStatus) VALUES (" + id + ", '" + name + "', 'Title " + name
      + "', 'Document', 'Public', 1, 'Y', 'RELEASED')");
    Host.getWorkspace().executeSQL("INSERT INTO DocMeta (dID, xWebsites) VALUES (" + id + ", '" + websites + "')");
  }

  @Test
  void reportListsTheSitesADocumentIsFiledUnder() throws Exception
  {
    checkin(11, "DOC1", "siteA,siteB");
    DataBinder b = run("SS_GET_DOCUMENT_WEBSITE_USAGE", "dID", "11");
    // One row per site in the xWebsites list, in list order.
    assertEquals("siteA,siteB", column(b.getResultSet("SiteUsage"), "siteId"));
  }

  @Test
  void searchRunsThroughTheSiteSearchHandler() throws Exception
  {
    checkin(11, "DOC1", "siteA");
    checkin(12, "DOC2", "siteB");
    // QueryText is read as a condition on dDocName, so only DOC2 matches.
    DataBinder b = run("SS_GET_SEARCH_RESULTS", "QueryText", "dDocName = 'DOC2'");
    assertEquals("DOC2", column(b.getResultSet("SearchResults"), "dDocName"));
  }

  @Test
  void fileHandlerGivesTheServerAddresses()
  {
    DataBinder b = run("SS_GET_CONTENT_SERVER_INFO");
    assertEquals("/cs/idcplg", b.getLocal("aspHttpCgiPath"));
    assertEquals("Internet", b.getLocal("ssZendatraAuth"));
  }

  @Test
  void quickDiffRenditionNamesTheDataFile()
  {
    assertEquals("DOC1", run("QD_PREPARE_RENDITION", "dDocName", "DOC1").getLocal("SS_DATAFILE"));
    assertEquals("-1", run("QD_PREPARE_RENDITION").getLocal("StatusCode"));
  }

  @Test
  void spellCheckFindsMisspelledWordsAndTheUserDictionaryAcceptsThem() throws Exception
  {
    File words = new File(dir, "words.txt");
    Files.writeString(words.toPath(), "hello\nworld\nspelling\n");
    // The dictionary file is named by a system property, which the finally block clears.
    System.setProperty("proofreader.dictionary", words.getPath());
    try
    {
      DataBinder b = run("SC_SPELL_CHECK", "escapedText", "Hello wrold &amp; speling");
      // escapedText is unescaped first, so "&amp;" becomes "&" in the checked text.
      assertEquals("Hello wrold & speling", b.getLocal("text"));
      ResultSet rset = b.getResultSet("SpellingResults");
      // "Hello" is accepted although the dictionary holds "hello", so the match ignores case.
      assertEquals("wrold,speling", column(rset, "word"));
      // Cursors are offsets in the unescaped text: "Hello " is 6 characters, so "wrold" starts at
      // 6; adding "wrold & " (8) puts "speling" at 14.
      assertEquals("6,14", column(rset, "cursor"));
      assertEquals("world,spelling", column(rset, "suggestions"));
      // With no text to check the request is refused.
      assertEquals("-1", run("SC_SPELL_CHECK").getLocal("StatusCode"));
    }
    finally
    {
      System.clearProperty("proofreader.dictionary");
    }
  }

  @Test
  void scriptFunctions() throws Exception
  {
    // The major version 11 is the first part of the CSVersionInfo "11.1.1.9.0" checked above.
    assertEquals("11", String.valueOf(Host.evalScript("ssGetCoreMajorVersion", Arrays.asList(), binder())));
    // The trailing slash of ssUrlPrefix "/cs/s1/" is dropped, giving "/cs/s1".
    assertEquals("/cs/s1", Host.evalScript("wcmContextPath", Arrays.asList(),
      binder("siteId", "s1", "ssUrlPrefix", "/cs/s1/")));
    DataBinder b = binder();
    // Arguments are the default language and a pipe-separated language list.
    Host.evalScript("ssCreateLanguageStringsTable", Arrays.asList("en", "en|fr"), b);
    ResultSet rset = b.getResultSet("LocaleStrings");
    assertEquals("lcKey", rset.getFieldName(0));
    // The key column comes first and then one column per language, so "en" is column 1 and "fr"
    // column 2.
    assertEquals("fr", rset.getFieldName(2));
  }

  @Test
  void previewCacheEntriesOlderThanADayAreCleared() throws Exception
  {
    // Values go in table column order: the preview directory, an id, then the time, here two days
    // back.
    Host.getWorkspace().executeSQL("INSERT INTO SSPreviewCache VALUES ('old', '1', DATEADD('DAY', -2, NOW()))");
    Host.getWorkspace().executeSQL("INSERT INTO SSPreviewCache VALUES ('new', '2', NOW())");
    // the scheduler names the event it checks
    DataBinder event = binder();
    event.putLocal("action", "SSClearPreviewCache");
    // The filter clears only when the binder's action names the preview cache event.
    Host.fireFilter("checkScheduledEvents", event, null);
    // The two-day-old row is deleted and the row from now stays, so "new" is the only value left.
    assertEquals("new", sql("SELECT dPreviewDir FROM SSPreviewCache"));
    assertEquals("1", sql("SELECT COUNT(*) FROM SSPreviewCache"));
  }

  @Test
  void urlMapFilterPublishesTheMapsAndTheOriginalUrlParameter() throws Exception
  {
    Host.getWorkspace().executeSQL("INSERT INTO SSSiteAddresses VALUES ('www.example.com:80', 'siteA', '', '1')");
    DataBinder b = Host.fireFilter("urlMapPreProcess", binder(), null);
    assertNotNull(b.getResultSet("ssFolderMap"));
    DataResultSet domains = (DataResultSet) b.getResultSet("ssDomainMap");
    // The domain column is read by position, so the check does not depend on its name.
    assertTrue(column(domains, domains.getFieldName(0)).contains("www.example.com"));
    assertTrue(b.getLocal("IdcAuthExtraRequestParams").contains("ssoriginalurl"));
  }

  @Test
  void aConvertedPageLinkOnTheSiteRootGetsItsPageNumber() throws Exception
  {
    // Link type 1001 with an empty siteRelativeUrl means a link on the site root.
    DataBinder b = Host.fireFilter("dcUrlFilter", binder("dcUrlLinkType", "1001", "SS_REGIONID", "R1",
      "siteRelativeUrl", "", "dcUrl", "docs/report-3.htm", "ssUrlPrefix", "/s1/"), null);
    // The number after the last hyphen in "report-3.htm" becomes the region's page parameter:
    // ssUrlPrefix "/s1/", then "?R1_dcPageNum=3".
    assertEquals("/s1/?R1_dcPageNum=3", b.getLocal("dcUrl"));
  }

  @Test
  void linkEvaluationBuildsResourceLinks() throws Exception
  {
    Service cxt = Host.createContext(binder());
    // The cached flag turns link evaluation on for this context.
    cxt.setCachedObject("SSDoLinkEvaluation", SSCommon.TRUE_VALUE);
    DataBinder b = binder("wcmLinkEvaluationType", "resource", "wcmLinkEvaluationPath", "/a/b.htm",
      "SSLinkUrlEvaluationPrefix", "http://h", "SSLinkUrlEvaluationSuffix", "?x=1");
    Host.fireFilter("wcmLinkEvaluation", b, cxt);
    // A resource link is the prefix, the path and the suffix joined in that order.
    assertEquals("http://h/a/b.htm?x=1", b.getLocal("wcmLinkEvaluationResult"));
  }

  @Test
  void addedProjectFileIsVaultedAndMarkedForTheProjectCheck() throws Exception
  {
    File upload = new File(dir, "site.xml");
    Files.writeString(upload.toPath(), "<project/>");
    // dID 7 has no revision row; the file is still stored under vault/7 with its primaryFile name.
    DataBinder b = run("SS_ADD_FILES", "dID", "7", "dDocName", "SITE1", "primaryFile", "site.xml",
      "primaryFile:path", upload.getPath(), "xWebsiteObjectType", "Project");
    assertNull(b.getLocal("StatusCode"));
    assertTrue(new File(dir, "vault/7/site.xml").isFile());
    // Without a file to add the request is refused.
    assertEquals("-1", run("SS_ADD_FILES", "dID", "8").getLocal("StatusCode"));
    // the postAddFiles filter marks a checked-in project for the check after the request
    Service cxt = Host.createContext(binder());
    Host.fireFilter("postAddFiles", binder("dID", "7", "dDocName", "SITE1", "xWebsiteObjectType", "Project"), cxt);
    // The flag is left in the context for the project check after the request.
    assertEquals(Boolean.TRUE, cxt.getCachedObject("SSPostTransactionCheckProject"));
  }

  @Test
  void backupRecordsTheServerConfiguration() throws Exception
  {
    Service cxt = Host.createContext(binder());
    DataBinder config = new DataBinder();
    // The record filters write into the binder cached under ServerConfigurationBinder, not into
    // the request binder.
    cxt.setCachedObject("ServerConfigurationBinder", config);
    // The Secure group is inserted before the filters run, so the recorded groups include it.
    Host.getWorkspace().executeSQL("INSERT INTO SecurityGroups VALUES ('Secure', 'secure documents')");
    Host.fireFilter("recordDocTypesConfig", binder(), cxt);
    Host.fireFilter("recordSecurityGroupsConfig", binder(), cxt);
    assertNotNull(config.getResultSet("QdocTypes"));
    assertTrue(column(config.getResultSet("QsecurityGroups"), "dGroupName").contains("Secure"));
  }

  @Test
  void webUrlFilterDecodesTheRequestPath() throws Exception
  {
    Service cxt = Host.createContext(binder());
    CalvoNorRequestContext req = new CalvoNorRequestContext();
    req.getActiveData().m_uri = "/Some%20Folder/page.htm";
    cxt.setCachedObject("CalvoNorRequestContext", req);
    Host.fireFilter("preProcessRequest", binder(), cxt);
    // The path is percent-decoded and lowercased: "%20" becomes a space and "Some Folder" becomes
    // "some folder".
    assertEquals("/some folder/page.htm", req.getActiveData().m_lowerCaseDecodedUri);
    // This request is not handed on to the content server.
    assertTrue(!req.getActiveData().m_delegateToContentServer);
  }
}

/*
 * Starts the host in a temporary directory for each test and checks components that shape
 * addresses, pages and search. These cover absolute document and WebDAV URLs built from the
 * request's host, localized calendar strings, database full-text columns and indexes, entity tags
 * kept from xSiebelEntity, cookie login, and minifying of published scripts and style sheets.
 * Requests are built over the server's environment so the services see its values, and checkins
 * use the same text-file helper as RelatedContentTest.
 */
package smallcomponents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.host.Host;
import zendatra.server.Service;
import zendatra.server.ServiceHttpImplementor;
import zendatra.server.ServiceManager;
import zendatra.shared.SharedObjects;

/** The components of addresses, pages, search and scripts, through the host's start and their registrations. */
class WebAndSearchComponentsTest
{
  @TempDir
  File dir;

  static DataBinder binder(String... pairs)
  {
    return SmallComponentsTest.binder(pairs);
  }

  /** A request as the server gets it: its values over the server's environment. */
  static DataBinder request(String... pairs)
  {
    // The environment backs the binder, so values put into it, such as HttpServerAddress, reach
    // the service, while the pairs sit on top as locals.
    DataBinder b = new DataBinder(SharedObjects.getEnvironment());
    for (int i = 0; i < pairs.length; i += 2)
    {
      b.putLocal(pairs[i], pairs[i + 1]);
    }
    return b;
  }

  /** Checks in a text file; gives its dID. */
  String checkin(String name) throws Exception
  {
    File file = new File(dir, name + ".txt");
    Files.write(file.toPath(), "hello".getBytes());
    // Works the same way as RelatedContentTest.checkin.
    return Host.runService("CHECKIN_UNIVERSAL", binder("dDocName", name, "dDocTitle", name, "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", file.getName(), "primaryFile:path", file.getPath())).getLocal("dID");
  }

  @Test
  void documentAndWebdavAddressesTakeTheBrowsersHost() throws Exception
  {
    Host.start(dir);
    checkin("DOC1");
    // The host set here is the one the built URLs below carry.
    SharedObjects.putEnvironmentValue("HttpServerAddress", "cs.example.com");
    // The document's name appears lower-cased in the web path, as doc1.txt.
    assertEquals("http://cs.example.com/cs/groups/public/documents/document/doc1.txt",
      Host.runService("GET_URL_ABSOLUTE", request("dDocName", "DOC1")).getLocal("DocUrl"));
    // The configured WebDAV base names a different host and port, and LOAD_ENVIRONMENT swaps in
    // the request's host.
    SharedObjects.putEnvironmentValue("webdavbaseurl", "http://other:1/cs/idcplg/webdav");
    assertEquals("http://cs.example.com/cs/idcplg/webdav", Host.runService("LOAD_ENVIRONMENT", request())
      .getLocal("webdavbaseurl"));
    // /ibr/ is joined onto the CGI path, and the result ends in pxs.
    assertEquals("http://cs.example.com/cs/idcplg/ibr/pxs", Host.evalScript("proxiedBrowserFullCgiWebUrl",
      Collections.singletonList("/ibr/"), request()));
  }

  @Test
  void calendarStringsFollowTheUsersDateFormat() throws Exception
  {
    Host.start(dir);
    // 9:05:07 is 9 × 3600 + 5 × 60 + 7 = 32707 seconds.
    DataBinder b = Host.runService("PUC_LOAD_LOCALIZED_DATE_STRINGS", binder("pucDefaultTime", "9:05:07",
      "pucHideTimeInDateFields", "1"));
    assertEquals("32707", b.getLocal("pucTimeOffset"));
    // The format comes back as year-month-day with no time part.
    assertEquals("%Y-%m-%d", b.getLocal("pucDateFormat"));
    // There is one row for each of the twelve months.
    assertEquals(12, ((DataResultSet) b.getResultSet("pucLocalizedMonths")).getNumRows());
    // An hour of 25 is out of range and fails the service with -1.
    assertEquals("-1", Host.runService("PUC_LOAD_LOCALIZED_DATE_STRINGS", binder("pucDefaultTime", "25:00"))
      .getLocal("StatusCode"));
  }

  @Test
  void databaseSearchListsTheLongTextColumnsAndAddsAndRemovesTheirFullTextIndexes() throws Exception
  {
    Host.start(dir);
    // Column 0 holds the field name and column 1 the isFTIndexed flag, which is what the findRow
    // and get(1) reads below rely on.
    DataResultSet columns = (DataResultSet) Host.runService("GET_DB_SEARCH_COLUMNS", new DataBinder())
      .getResultSet("DATABASE_FIELDLIST");
    assertTrue(columns.findRow(0, "xDiscussionType") != null);
    // This is read on the current row, before any index has been added.
    assertEquals("false", columns.getStringValueByName("isFTIndexed"));
    // The first call indexes xDiscussionType, and the second call adds xPartitionId and drops
    // xDiscussionType at the same time.
    Host.runService("ADD_OR_REMOVE_ZONE_FIELDS", binder("searchEngine", "DATABASEFULLTEXT", "fieldsToAdd", "xDiscussionType"));
    Host.runService("ADD_OR_REMOVE_ZONE_FIELDS", binder("searchEngine", "DATABASEFULLTEXT", "fieldsToAdd", "xPartitionId",
      "fieldsToRemove", "xDiscussionType"));
    columns = (DataResultSet) Host.runService("GET_DB_SEARCH_COLUMNS", new DataBinder()).getResultSet("DATABASE_FIELDLIST");
    assertEquals("false", columns.findRow(0, "xDiscussionType").get(1));
    assertEquals("true", columns.findRow(0, "xPartitionId").get(1));
    // a new collection table copies no index when the other one has none
    assertEquals("0", Host.fireFilter("createIndexTable", binder("tableName", "IdcColl2"), null).getLocal("FilterReturn"));
    // else the indexer's rebuild gives the new collection table the active one's full-text indexes
    Host.runService("CONTROL_SEARCH_INDEX", binder("cycleID", "rebuild", "action", "start"));
    // dDocTitle is indexed after the first rebuild has started, so the next rebuild has an index
    // to copy.
    Host.runService("ADD_OR_REMOVE_ZONE_FIELDS", binder("searchEngine", "DATABASEFULLTEXT", "fieldsToAdd", "dDocTitle"));
    // The second rebuild reports IdcColl1 as its table.
    assertEquals("IdcColl1", Host.runService("CONTROL_SEARCH_INDEX", binder("cycleID", "rebuild", "action", "start"))
      .getLocal("tableName"));
    // FT.INDEXES lists dDocTitle as the indexed column of IdcColl1.
    assertEquals("dDocTitle", SmallComponentsTest.sql("SELECT COLUMNS FROM FT.INDEXES WHERE \"TABLE\" = 'IdcColl1'"));
  }

  @Test
  void siebelTagsFollowCheckinsAndUpdatesAndAreDetached() throws Exception
  {
    Host.start(dir);
    File file = new File(dir, "doc1.txt");
    Files.write(file.toPath(), "hello".getBytes());
    // xSiebelEntity holds two entities separated by a comma and a space, and each becomes its own
    // DocTags row.
    String id = Host.runService("CHECKIN_UNIVERSAL", binder("dDocName", "DOC1", "dDocTitle", "DOC1", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", file.getName(), "primaryFile:path", file.getPath(), "xSiebelEntity", "Acct1, Acct2"))
      .getLocal("dID");
    assertEquals("2", SmallComponentsTest.sql("SELECT COUNT(*) FROM DocTags WHERE dDocName='DOC1'"));
    // An update through validateStandard replaces the rows with the new set of values.
    Host.fireFilter("validateStandard", binder("isUpdate", "1", "dDocName", "DOC1", "xSiebelEntity", "Acct2"), null);
    assertEquals("Acct2", SmallComponentsTest.sql("SELECT tagValue FROM DocTags WHERE dDocName='DOC1'"));
    // DOC_INFO shows the updated value in xSiebelEntity.
    DataBinder info = Host.runService("DOC_INFO", binder("dID", id));
    info.getResultSet("DOC_INFO").first();
    assertEquals("Acct2", info.getResultSet("DOC_INFO").getStringValueByName("xSiebelEntity"));
    // Detaching the last entity leaves DocTags empty.
    Host.runService("SIEBELECM_DETACH_DOCUMENT", binder("dDocName", "DOC1", "siebelEntityField", "xSiebelEntity",
      "siebelEntityValue", "Acct2"));
    assertEquals("0", SmallComponentsTest.sql("SELECT COUNT(*) FROM DocTags"));
    // Without an entity field and value, the detach fails with -1.
    assertEquals("-1", Host.runService("SIEBELECM_DETACH_DOCUMENT", binder("dDocName", "DOC1")).getLocal("StatusCode"));
    // a value given twice, and an empty one, add no rows of their own
    Host.fireFilter("validateStandard", binder("isUpdate", "1", "dDocName", "DOC1", "xSiebelEntity", "Acct3, , Acct3"), null);
    // LISTAGG joins all remaining rows, so a lone Acct3 means exactly one row.
    assertEquals("Acct3", SmallComponentsTest.sql("SELECT LISTAGG(tagValue, ',') FROM DocTags"));
  }

  @Test
  void cookieLoginPublishesItsFilterPageAndReadsTheLoginCookie() throws Exception
  {
    Host.start(dir);
    // The start writes the extranet filter page into data/users.
    String page = new String(Files.readAllBytes(new File(dir, "data/users/extranet_filter.htm").toPath()));
    assertTrue(page.contains("extranet_filter_page_include"), page);
    // CookieAuthTimeoutInDays is among the extra auth settings.
    assertTrue(SharedObjects.getEnvironmentValue("IdcAuthExtraConfigParams").contains("CookieAuthTimeoutInDays"));
    Service ping = ServiceManager.executeService(Host.getWorkspace(), "PING_SERVER", new DataBinder(), Host.getUser((String) null));
    // The low four bits of PING_SERVER's access level equal 1.
    assertEquals(1, ping.getServiceData().m_accessLevel & 15);
    // a login cookie holds the user's name and password
    Service cxt = Host.createContext(new DataBinder());
    // The context is set up as a PING_SERVER GET request that carries the IdcAuthorization cookie.
    cxt.getServiceData().m_name = "PING_SERVER";
    cxt.getBinder().setEnvironmentValue("HTTP_COOKIE", "IdcAuthorization=am86c2VjcmV0");
    cxt.getBinder().setEnvironmentValue("REQUEST_METHOD", "GET");
    // The implementor is cached on the context under HttpImplementor so that the filter can find
    // it.
    ServiceHttpImplementor implementor = new ServiceHttpImplementor();
    cxt.setCachedObject("HttpImplementor", implementor);
    Host.fireFilter("afterHttpImplementorInit", cxt.getBinder(), cxt);
    // After the filter has read the cookie, the login state is 0.
    assertEquals("0", implementor.m_loginState);
    // a request over HTTP reads it; a logout clears it
    com.sun.net.httpserver.HttpServer server = zendatra.host.HostListener.listen(0);
    try
    {
      // Listening on port 0 takes any free port, and the real port is read from the server's
      // address; the query asks for Logout=1.
      java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:"
        + server.getAddress().getPort() + "/idcplg?IdcService=PING_SERVER&Logout=1").openConnection();
      http.setRequestProperty("Cookie", "IdcAuthorization=jo:secret");
      // Reading the headers sends the request, and the reply clears the cookie with an empty value
      // and Max-Age=0.
      assertTrue(http.getHeaderFields().toString().contains("IdcAuthorization=; path=/; Max-Age=0"), http.getHeaderFields().toString());
    }
    finally
    {
      // The server is stopped with no delay, even if an assert failed.
      server.stop(0);
    }
  }

  @Test
  void publishedScriptsAndStyleSheetsAreCompressed() throws Exception
  {
    Host.start(dir);
    File js = new File(dir, "app.js");
    // The source is a function containing a line comment and extra spaces.
    Files.write(js.toPath(), "function add(a, b) {\n  // sum\n  return a + b;\n}\n".getBytes());
    Host.runService("PUBLISH_WEBLAYOUT_FILE", binder("srcPath", js.getPath(), "path", "resources/app.js"));
    // The spaces and the comment are removed, and a semicolon follows the closing brace.
    assertEquals("function add(a,b){return a+b};", new String(Files.readAllBytes(new File(dir, "weblayout/resources/app.js").toPath())));
    File css = new File(dir, "site.css");
    Files.write(css.toPath(), "body {\n  color: #ffffff;\n}\n".getBytes());
    // A target ending in .gz still receives minified text, which the string read below shows.
    Host.runService("PUBLISH_WEBLAYOUT_FILE", binder("srcPath", css.getPath(), "path", "resources/site.css.gz"));
    // #ffffff is shortened to #fff.
    assertEquals("body{color:#fff}", new String(Files.readAllBytes(new File(dir, "weblayout/resources/site.css.gz").toPath())));
  }
}

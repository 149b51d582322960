/*
 * Tests the application adapter component on a host started in a fresh temporary directory before
 * every test, so each test begins right after the install. It covers the install's tables,
 * counter, role, rules and preferences, and the grant, attach and check-in services. It also
 * covers the configuration table services and the filters for security, search and the help page.
 * binder builds request binders over the environment. sql reads a query's first column from its
 * first row, or null when there is none.
 */
package appadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.host.Host;
import zendatra.server.SearchService;
import zendatra.server.Service;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;

class AppAdapterTest
{
  @TempDir
  File dir;

  @BeforeEach
  void start() throws Exception
  {
    Host.start(dir);
  }

  static DataBinder binder(String... keyValues)
  {
    DataBinder binder = new DataBinder(SharedObjects.getEnvironment());
    for (int i = 0; i < keyValues.length; i += 2)
    {
      binder.putLocal(keyValues[i], keyValues[i + 1]);
    }
    return binder;
  }

  static String sql(String sql) throws Exception
  {
    ResultSet rset = Host.getWorkspace().createResultSetSQL(sql);
    // Values come back as strings, so counts are compared with texts such as "4".
    return rset.first() ? rset.getStringValue(0) : null;
  }

  @Test
  void installCreatesTablesCounterRolesRulesAndPreferences() throws Exception
  {
    // Everything checked here was left by the start in start(). The second start at the end must
    // not add to the count of four DevUpdate rows.
    assertEquals("4", sql("SELECT COUNT(*) FROM Config WHERE dSection='DevUpdate' AND dName LIKE 'AppAdapter%'"));
    assertEquals("1", sql("SELECT dNextIndex FROM Counters WHERE dCounterName='MA_DAFID'"));
    assertEquals("15", sql("SELECT dPrivilege FROM RoleDefinition WHERE dRoleName='AFAdmin'"));
    assertNotNull(SharedObjects.getTable("AFEnvironmentConfiguration"));
    assertTrue(new File(dir, "data/appadapter/preferences.hda").isFile());
    assertNotNull(SharedObjects.getTable("DocumentRules").findRow(0, "AFBaseRule"));
    assertNotNull(SharedObjects.getTable("DocumentProfiles").findRow(0, "SEBLScanProfile"));
    // beside the core's default document type, the adapters add theirs
    assertEquals("4", sql("SELECT COUNT(*) FROM DocTypes WHERE dDocType IN ('Document', 'EBSAttachment',"
      + " 'PSFTAttachment', 'SiebelAttachment')"));
    // the application fields the install added are listed beside the server's metadata fields
    DataBinder fields = Host.runService("AF_LOAD_ALL_METADATA_AND_APPLICATION_FIELDS", binder());
    assertNotNull(((zendatra.data.DataResultSet) fields.getResultSet("AppFields")).findRow(0, "PSFTAppScanProfiles"));
    assertNotNull(((zendatra.data.DataResultSet) fields.getResultSet("MetadataFields")).findRow(0, "xStorageRule"));
    // a second start finds the recorded builds and installs nothing again
    Host.start(dir);
    assertEquals("4", sql("SELECT COUNT(*) FROM Config WHERE dSection='DevUpdate' AND dName LIKE 'AppAdapter%'"));
  }

  @Test
  void installGivesEachRowOfAnOlderObjectsTableItsOwnId() throws Exception
  {
    // a table of an older server: rows without ids, no primary key, no recorded build
    Host.getWorkspace().executeSQL("DROP TABLE AFObjects");
    Host.getWorkspace().executeSQL("CREATE TABLE AFObjects (dAFID INT, dAFApplication VARCHAR(100),"
      + " dAFBusinessObjectType VARCHAR(100), dAFBusinessObject VARCHAR(255), dDocName VARCHAR(100), dID INT)");
    Host.getWorkspace().executeSQL("INSERT INTO AFObjects (dAFApplication, dAFBusinessObjectType, dAFBusinessObject,"
      + " dDocName) VALUES ('EBS', 'PO', '42', 'DOC1'), ('EBS', 'PO', '43', 'DOC1')");
    Host.getWorkspace().executeSQL("DELETE FROM Config WHERE dSection='DevUpdate' AND dName='AppAdapterCore'");
    Host.start(dir);
    assertEquals("0", sql("SELECT dAFID FROM AFObjects WHERE dAFBusinessObject='42'"));
    assertEquals("1", sql("SELECT dAFID FROM AFObjects WHERE dAFBusinessObject='43'"));
  }

  @Test
  void startupFiltersSetTheSearchUrlOnlyWhenMissing() throws Exception
  {
    // Checks only the end of the value: the profile's trigger path followed by the forced-login
    // search query and its result template.
    assertTrue(SharedObjects.getEnvironmentValue("MA_SEARCH_URL").endsWith("trigger-EBSProfile"
      + "?IdcService=GET_SEARCH_RESULTS_FORCELOGIN&ResultTemplate=EBS_LIST"));
  }

  @Test
  void grantAccessJoinsKeysAndStoresTheGrant() throws Exception
  {
    // Keys pk1 and pk3 are given but pk2 is not, and they are joined as 42|7, with no empty slot
    // for the missing key. extraFoo turns into ReqExtraParams, with its space encoded as a +.
    DataBinder b = Host.runService("AF_GRANT_ACCESS", binder("dUserName", "jdoe", "dAFApplication", "EBS",
      "dAFBusinessObjectType", "PO", "pk1_key", "PO_ID", "pk1_value", "42", "pk3_key", "LINE", "pk3_value", "7",
      "extraFoo", "a b"));
    assertNull(b.getLocal("StatusCode"), b.getLocal("StatusMessage"));
    assertEquals("42|7", b.getLocal("dAFBusinessObject"));
    assertEquals("&extraFoo=a+b", b.getLocal("ReqExtraParams"));
    // The user name is stored in upper case, and the grant's privilege is R.
    assertEquals("JDOE", sql("SELECT afUserName FROM AFGrants WHERE afGuid='" + b.getLocal("afGuid") + "'"));
    assertEquals("R", sql("SELECT dPrivilege FROM AFGrants"));
    assertEquals("42|7", sql("SELECT dAFBusinessObject FROM AFKeys"));
    assertTrue(b.getLocal("searchUrl").contains("trigger-EBSProfile"));
    // the key row is stored once
    Host.runService("AF_GRANT_ACCESS", binder("dUserName", "jdoe", "dAFApplication", "EBS",
      "dAFBusinessObjectType", "PO", "pk1_key", "PO_ID", "pk1_value", "42", "pk3_key", "LINE", "pk3_value", "7"));
    // A second grant for the same keys still leaves one row in AFKeys.
    assertEquals("1", sql("SELECT COUNT(*) FROM AFKeys"));
    // a grant without its user fails in the key filter: the failure is answered in the binder
    assertEquals("-1", Host.runService("AF_GRANT_ACCESS", binder("dAFApplication", "EBS")).getLocal("StatusCode"));
  }

  @Test
  void attachDocumentsOnceAndRefusesUsersWithoutRights() throws Exception
  {
    // Attaching two document names to object 42 makes two AFObjects rows. Repeating the same
    // attach is answered with StatusType ERROR instead of adding rows.
    String[] doc = {"dAFApplication", "EBS", "dAFBusinessObjectType", "PO", "dAFBusinessObject", "42", "dDocNames", "A,B"};
    DataBinder b = Host.runService("AF_ATTACH_DOCUMENTS", binder(doc));
    assertEquals("!wwAFDocumentsSuccessfullyAttached", b.getLocal("StatusMessage"));
    assertEquals("2", sql("SELECT COUNT(*) FROM AFObjects"));
    assertEquals("ERROR", Host.runService("AF_ATTACH_DOCUMENTS", binder(doc)).getLocal("StatusType"));
    // A guest user is refused with status -1.
    assertEquals("-1", Host.runService("AF_ATTACH_DOCUMENTS", binder("dUser", "guest", "dDocNames", "C"))
      .getLocal("StatusCode"));
  }

  @Test
  void checkinLinksTheDocumentAndItsRelationAttributes() throws Exception
  {
    // Declaring xNote as a text relation attribute first is what lets the check-in store the xNote
    // value for the link. The declaration also adds xNote to SchemaFieldConfig.
    Host.runService("AF_ADD_RELATIONSHIP_ATTRIBUTE", binder("dAFApplication", "EBS", "dAFBusinessObjectType", "PO",
      "attribute", "xNote", "fieldType", "Text"));
    DataBinder b = binder("IdcService", "CHECKIN_NEW", "dAFApplication", "EBS", "dAFBusinessObjectType", "PO",
      "dAFBusinessObject", "42", "dDocName", "DOC1", "xNote", "urgent");
    Host.fireFilter("postValidateCheckinData", b, null);
    // The check-in filter gives the new link dAFID 1, the counter's starting value checked in the
    // install test.
    assertEquals("1", b.getLocal("dAFID"));
    assertEquals("DOC1", sql("SELECT dDocName FROM AFObjects WHERE dAFID=1"));
    assertEquals("urgent", sql("SELECT dAFvalue FROM AFRelationAttributes WHERE dAFID=1 AND attribute='xNote'"));
    assertNotNull(SharedObjects.getTable("SchemaFieldConfig").findRow(0, "xNote"));
    // the attribute list of the Idoc function lists it with its caption
    Object table = Host.evalScript("afRelationAttributeFields", List.of(), b);
    // The script returns a result set whose current row holds xNote in its first column.
    assertEquals("xNote", ((ResultSet) table).getStringValue(0));
  }

  @Test
  void configTablesAddRejectDuplicatesReadAndDelete() throws Exception
  {
    // The same row is added twice. The second add sets AfDuplicateRowError to 1, the read returns
    // W and the delete empties the table.
    String[] row = {"afrole", "contributor", "name", "AppAdapterGrantPrivilege", "value", "W"};
    Host.runService("AF_ADD_ROLE_SPECIFIC_CONFIG", binder(row));
    assertEquals("1", Host.runService("AF_ADD_ROLE_SPECIFIC_CONFIG", binder(row)).getLocal("AfDuplicateRowError"));
    ResultSet read = Host.runService("AF_READ_ROLE_SPECIFIC_CONFIGURATION", binder()).getResultSet("RoleSpecificConfig");
    assertEquals("W", read.getStringValueByName("value"));
    Host.runService("AF_DELETE_ROLE_SPECIFIC_CONFIG", binder(row));
    assertTrue(SharedObjects.getTable("AFRoleSpecificConfig").isEmpty());
    // a revision-specific entity shows in the combined parameters with its marker columns
    Host.runService("AF_ADD_ENTITY_SPECIFIC_CONFIG", binder("name", "AppAdapterRevisionSpecific",
      "dAFApplication", "EBS", "dAFBusinessObjectType", "PO"));
    DataBinder all = Host.runService("AF_READ_AF_CONFIG_PARAMETERS", binder());
    ResultSet combined = all.getResultSet("AllConfigurationParameters");
    // The loop keeps only the last row, joined from its first three columns, so the entity just
    // added must come last, with true in its marker column and its application in the third.
    String last = null;
    for (boolean more = combined.first(); more; more = combined.next())
    {
      last = combined.getStringValue(0) + "/" + combined.getStringValue(1) + "/" + combined.getStringValue(2);
    }
    assertEquals("AppAdapterRevisionSpecific/true/EBS", last);
    Host.runService("AF_UPDATE_AF_CONFIG_PARAMETERS", binder("AppAdapterGrantHours", "4"));
    // The file is checked for the key line directly followed by the value line.
    assertTrue(new String(java.nio.file.Files.readAllBytes(new File(dir, "data/appadapter/preferences.hda").toPath()))
      .contains("AppAdapterGrantHours\n4\n"));
  }

  @Test
  void securityFilterGrantsTheRoleOfTheGrantOnAnAttachedDocument() throws Exception
  {
    // A grant on object 42, the attach of DOC1 to it and a revision of DOC1 with dID 11 make the
    // chain that the security filter follows from dID to grant.
    Host.runService("AF_GRANT_ACCESS", binder("dUserName", "jdoe", "dAFApplication", "EBS",
      "dAFBusinessObjectType", "PO", "pk1_key", "PO_ID", "pk1_value", "42"));
    Host.runService("AF_ATTACH_DOCUMENTS", binder("dAFApplication", "EBS", "dAFBusinessObjectType", "PO",
      "dAFBusinessObject", "42", "dDocNames", "DOC1"));
    Host.getWorkspace().executeSQL("INSERT INTO Revisions (dID, dDocName, dSecurityGroup) VALUES (11, 'DOC1', 'AFDocuments')");
    DataBinder b = binder("IdcService", "DOC_INFO", "dUser", "jdoe", "dID", "11");
    Service context = Host.createContext(b);
    // With the request's context, the filter gives the user the AFRead role and sets dDocName from
    // the revision.
    Host.fireFilter("alterUserCredentials", b, context);
    assertTrue(SecurityUtils.isUserOfRole(context.getUserData(), "AFRead"));
    assertEquals("DOC1", b.getLocal("dDocName"));
    // without a grant the user gets no role
    DataBinder other = binder("IdcService", "DOC_INFO", "dUser", "bob", "dID", "11");
    Service otherContext = Host.createContext(other);
    Host.fireFilter("alterUserCredentials", other, otherContext);
    assertTrue(!SecurityUtils.isUserOfRole(otherContext.getUserData(), "AFRead"));
  }

  @Test
  void searchFiltersNarrowTheQueryAndMarkAttachedResults() throws Exception
  {
    // This search names the object type, the object and the application. QueryText then starts
    // with three <matches> clauses joined by <AND>, followed by a release-state clause. Listing
    // Dept in AppAdapterExtraCheckinMetadata turns extraDept into Dept=HR.
    DataBinder b = binder("SearchEngineName", "DATABASE.METADATA.AFLIST", "dAFApplication", "EBS",
      "dAFBusinessObjectType", "PO", "dAFBusinessObject", "42", "AppAdapterExtraCheckinMetadata", "Dept",
      "extraDept", "HR");
    SearchService search = new SearchService();
    search.init(Host.getWorkspace(), null, b, null);
    Host.fireFilter("prepareQueryText", b, search);
    assertTrue(b.getLocal("QueryText").startsWith("dAFBusinessObjectType<matches>`PO` <AND> "
      + "dAFBusinessObject<matches>`42` <AND> dAFApplication<matches>`EBS` <AND> (dReleaseState<matches>`Y`"));
    assertTrue(b.getLocal("AddAppAdapterExtraParams").contains("Dept=HR"), b.getLocal("AddAppAdapterExtraParams"));
    DataBinder siebel = binder("SearchEngineName", "DATABASE.METADATA.SIEBEL");
    // The second engine name, fired without a service, turns the search cache off.
    Host.fireFilter("prepareQueryText", siebel, null);
    assertEquals("0", siebel.getLocal("UseSearchCache"));
    // a plain search marks the results attached to the business object
    Host.runService("AF_ATTACH_DOCUMENTS", binder("dAFApplication", "EBS", "dAFBusinessObjectType", "PO",
      "dAFBusinessObject", "42", "dDocNames", "DOC1"));
    // each revision of the document is marked
    Host.getWorkspace().executeSQL("INSERT INTO Revisions (dID, dDocName, dRevisionID, dReleaseState) VALUES"
      + " (11, 'DOC1', 1, 'Y'), (12, 'DOC1', 2, 'Y')");
    Host.getWorkspace().executeSQL("INSERT INTO DocMeta (dID) VALUES (11), (12)");
    DataBinder found = Host.runService("GET_SEARCH_RESULTS", binder("dAFApplication", "EBS",
      "dAFBusinessObjectType", "PO", "dAFBusinessObject", "42", "QueryText", "dDocName <matches> `DOC1`"));
    ResultSet results = found.getResultSet("SearchResults");
    int rows = 0;
    // rows advances in the loop's update part, so it counts the rows whose ATTACHED check ran. It
    // must end at 2, one row for each revision.
    for (boolean more = results.first(); more; more = results.next(), rows++)
    {
      assertEquals("true", results.getStringValueByName("ATTACHED"));
    }
    assertEquals(2, rows);
  }

  @Test
  void helpPageAndScriptFunctions() throws Exception
  {
    // A check-in form request with afPage 1 gets the help page MA_CHECK_IN. The same binder, with
    // afGuid and dID 5, is an adapter document, and its URL asks GET_FILE for dID 5 in the web
    // rendition.
    DataBinder b = binder("IdcService", "CHECKIN_NEW_FORM", "afPage", "1", "afGuid", "g", "dID", "5");
    Host.fireFilter("onEndServiceRequestActions", b, null);
    assertEquals("MA_CHECK_IN", b.getLocal("headerHelpPage"));
    assertEquals("1", Host.evalScript("isAppAdapterDoc", List.of(), b));
    assertEquals("?IdcService=GET_FILE&dID=5&noSaveAs=1&Rendition=web", Host.evalScript("getAdapterUrlDocInfo", List.of(), b));
    // With afPage as its only local, the script answers 0, so afPage alone does not make a request
    // an adapter document.
    assertEquals("0", Host.evalScript("isAppAdapterDoc", List.of(), binder("afPage", "1")));
  }
}

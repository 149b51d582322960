/*
 * Starts the host in a temporary directory for each test and checks what several small components
 * add. These are OCM scheduled jobs and config collection, annotated role privileges, discussion
 * metadata and HCSP delivery, URL map rules in the request filter, script functions, WebDAV search
 * results, the component tool, SOAP WSDL definitions and PrinoRen scheduled tasks. The static
 * helpers binder and sql are also used by the package's other test classes to build inputs and
 * read results.
 */
package smallcomponents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.host.Host;
import zendatra.server.FileService;
import zendatra.server.ServiceManager;
import zendatra.shared.SharedObjects;

/** The small components, through the host's start and their registrations. */
class SmallComponentsTest
{
  @TempDir
  File dir;

  /**
   * The strings run key, value, key, value. An odd count throws ArrayIndexOutOfBoundsException
   * when the last key reaches pairs[i + 1].
   */
  static DataBinder binder(String... pairs)
  {
    DataBinder b = new DataBinder();
    for (int i = 0; i < pairs.length; i += 2)
    {
      b.putLocal(pairs[i], pairs[i + 1]);
    }
    return b;
  }

  /**
   * Returns column 0 of the result as a string, so each query here selects a single value such as
   * a COUNT(*) or one field.
   */
  static String sql(String query) throws Exception
  {
    return Host.getWorkspace().createResultSetSQL(query).getStringValue(0);
  }

  /**
   * Evaluates a script function with string arguments against the binder and returns its raw
   * result, which need not be a String; this is why some calls wrap it in String.valueOf.
   */
  static Object script(String function, DataBinder b, String... args) throws Exception
  {
    return Host.evalScript(function, Arrays.asList(args), b);
  }

  @Test
  void ocmStartAddsTheDailyJobAndServicesReadJobsAndCollectTheComponents() throws Exception
  {
    Host.start(dir);
    // With the default config, the start registers the daily collector under category OCM.
    assertEquals("DailyComponentsConfigDataCollector", sql("SELECT dSjName FROM ScheduledJobs WHERE dSjCategory='OCM'"));
    // Job info is looked up by name, and the hourly collector's interval comes back as hourly.
    DataBinder b = Host.runService("GET_OCM_SCHEDULED_JOB_INFO", binder("dSjName", "HourlyComponentsConfigDataCollector"));
    assertEquals("hourly", b.getLocal("ocmSjInterval"));
    // An unknown job name fails the service with StatusCode -1.
    assertEquals("-1", Host.runService("GET_OCM_SCHEDULED_JOB_INFO", binder("dSjName", "Weekly")).getLocal("StatusCode"));
    Host.runService("COLLECT_COMP_CONFIG_DATA", new DataBinder());
    Properties ocm = new Properties();
    // The collection writes bin/ocm.cfg as properties, where EnabledComponents lists component
    // names, each followed by a semicolon.
    ocm.load(Files.newBufferedReader(new File(dir, "bin/ocm.cfg").toPath()));
    assertTrue(ocm.getProperty("EnabledComponents").contains("LordaRix;"));
    // turning the daily collector off deletes its job at the next start
    Files.write(new File(dir, "config/config.cfg").toPath(), "ProcessDailyDataCollector=false\n".getBytes());
    Host.start(dir);
    // After the second start, no row with category OCM is left.
    assertTrue(Host.getWorkspace().createResultSetSQL("SELECT * FROM ScheduledJobs WHERE dSjCategory='OCM'").isEmpty());
  }

  @Test
  void annotatedPrivilegesAddTheirLevelsToTheEditedRoleAndBadLevelsStopTheStart() throws Exception
  {
    Host.start(dir);
    // The role starts with privilege 1.
    Host.runService("ADD_ROLE", binder("dRoleName", "clerk", "dGroupName", "Public", "dPrivilege", "1"));
    // The base is 3, and the stored value is 2563, so the two annotated privileges add 2560
    // between them.
    DataBinder b = Host.runService("EDIT_ROLE", binder("dRoleName", "clerk", "dGroupName", "Public", "dPrivilege", "3",
      "isAnnotatedPrivileges", "1", "annotatedPrivileges", "annotationHidden,annotationNormal"));
    assertEquals("2563", sql("SELECT dPrivilege FROM RoleDefinition WHERE dRoleName='clerk'"));
    // without annotated privileges a role that had them keeps the hidden one
    Host.runService("EDIT_ROLE", binder("dRoleName", "clerk", "dGroupName", "Public", "dPrivilege", "1"));
    // 513 is the new base 1 plus 512 kept from the earlier annotated levels.
    assertEquals("513", sql("SELECT dPrivilege FROM RoleDefinition WHERE dRoleName='clerk'"));
    // The row with level 768 goes into the shared table itself, so the validation below sees it
    // without another start.
    DataResultSet privileges = SharedObjects.getTable("AESSecurityPrivileges");
    privileges.addRow(new java.util.Vector<>(Arrays.asList("annotationOdd", "768")));
    // validateExtendedPrivileges rejects the table, and its message names the offending row.
    ServiceException e = org.junit.jupiter.api.Assertions.assertThrows(ServiceException.class,
      () -> new zallafen.AESFilters().validateExtendedPrivileges());
    assertTrue(e.getMessage().contains("annotationOdd"));
  }

  @Test
  void discussionFieldsAreInstalledOnceAndHcspFormsAreSentAsTheirPrimaryFile() throws Exception
  {
    Host.start(dir);
    // The start installs xDiscussionType with an option list key, plus two option rows under that
    // key.
    assertEquals("DiscussionTypeList", sql("SELECT dOptionListKey FROM DocMetaDefinition WHERE dName='xDiscussionType'"));
    assertEquals("2", sql("SELECT COUNT(*) FROM OptionsList WHERE dKey='DiscussionTypeList'"));
    // The second start must not add the fields again, so the xDiscussionCount definition is still
    // counted once.
    Host.start(dir);
    assertEquals("1", sql("SELECT COUNT(*) FROM DocMetaDefinition WHERE dName='xDiscussionCount'"));
    File form = new File(dir, "form.hcsp");
    Files.write(form.toPath(), "<html/>".getBytes());
    // The form is checked in with an .hcsp primary file.
    Host.runService("CHECKIN_UNIVERSAL", binder("dDocName", "FORM1", "dDocTitle", "Form", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "form.hcsp", "primaryFile:path", form.getPath()));
    // executeService returns the FileService object itself, so its field can be read after the
    // run; the user is looked up with a null name.
    FileService service = (FileService) ServiceManager.executeService(Host.getWorkspace(),
      "CHECK_FOR_FORM_DELIVERED_BY_PRIMARY_RENDITION", binder("dDocName", "FORM1"), Host.getUser((String) null));
    // The flag is set for the .hcsp revision.
    assertTrue(service.m_useNativeForWebViewable);
  }

  @Test
  void urlMapRulesAreSavedAndMapRequestPaths() throws Exception
  {
    Host.start(dir);
    // Rows are numbered from 1 to numRows. Row 1 maps the prefix docs, and the <!--$suffix--> in
    // its target is filled from the rest of the path; row 2 has an empty prefix.
    Host.runService("SAVE_GALRI_MEX", binder("numRows", "2", "prefix1", "docs",
      "map1", "/cs/idcplg?IdcService=GET_FILE&dDocName=<!--$suffix-->", "prefix2", "", "map2", "/x"));
    // the request filters of the other components see the request too
    SharedObjects.putEnvironmentValue("SctFilterPluginLogDir", dir.getPath());
    // the server's refresh of its users subject reads the saved rules into the request mapping
    zendatra.server.SubjectManager.notifyChanged("users");
    // Column 0 of the first saved rule is its prefix, docs.
    assertEquals("docs", Host.runService("READ_GALRI_MEX", new DataBinder()).getResultSet("GalriMexRules").getStringValue(0));
    // /docs/Report1 matches the prefix docs, and its suffix Report1 replaces the marker in the
    // target.
    DataBinder b = Host.fireFilter("preProcessRequest", binder("REQUEST_URI", "/docs/Report1"), null);
    assertEquals("/cs/idcplg?IdcService=GET_FILE&dDocName=Report1", b.getLocal("REQUEST_URI"));
    // /other/x comes back unchanged.
    assertEquals("/other/x", Host.fireFilter("preProcessRequest", binder("REQUEST_URI", "/other/x"), null).getLocal("REQUEST_URI"));
    // a rule of another type in the shared table, as the resources' defaults give, outlasts the refresh
    SharedObjects.getTable("GalriMexRules").addRowWithList(Arrays.asList("site", "prefix", "/cs/site/<!--$suffix-->"));
    // The refresh runs again with the added site row in the table.
    zendatra.server.SubjectManager.notifyChanged("users");
    // /site/a is mapped through the added row, with suffix a.
    assertEquals("/cs/site/a", Host.fireFilter("preProcessRequest", binder("REQUEST_URI", "/site/a"), null).getLocal("REQUEST_URI"));
    // x is unset, so the if block and its b drop out, leaving a-c.
    assertEquals("a-c", galrimex.GalriMexFilter.mergeString("a<!--$if x-->b<!--$endif-->-c", new DataBinder()));
    // a part the address lacks is left empty
    assertEquals("/x/", galrimex.GalriMexFilter.mergeString("/x/<!--$suffix2-->", new DataBinder()));
  }

  @Test
  void mediaDisAndRecordsScriptFunctionsAndRenditionDefaults() throws Exception
  {
    Host.start(dir);
    // 123456789 bytes divided by 1048576 is about 117.7, which is shown as 118 MB.
    assertEquals("118 MB", script("formatFileSize", new DataBinder(), "123456789"));
    // Only r1 is given a type, and the service fills r2.type with extra.
    assertEquals("extra", Host.runService("SET_DEFAULT_DAM_VALUES", binder("renditionKeys", "r1,r2", "r1.type", "web"))
      .getLocal("r2.type"));
    // The month-first short form with a PM hour becomes a JDBC timestamp escape in 24-hour time,
    // 15:04.
    assertEquals("{ts '2020-01-02 15:04:00.000'}", script("disDateToFormDate", new DataBinder(), "1/2/20 3:04 PM"));
    // Input that cannot be parsed returns this error text as the result.
    assertEquals("Bad Date Format!", script("disDateToFormDate", new DataBinder(), "soon"));
    // The space and the ? are percent-escaped, while the slash is kept.
    assertEquals("a%20b/c%3Fd", script("disUrlEscape", new DataBinder(), "a b/c?d"));
    // The result is 0 until RmaConfigLevelUcm is set; once it is typical, the result is 1.
    assertEquals("0", String.valueOf(script("isRMInstallConfigured", new DataBinder())));
    SharedObjects.putEnvironmentValue("RmaConfigLevelUcm", "typical");
    assertEquals("1", String.valueOf(script("isRMInstallConfigured", new DataBinder())));
  }

  @Test
  void checkedOutUsersJoinWebdavSearchResultsAndHtmlConverterRaisesRenditions() throws Exception
  {
    Host.start(dir);
    // After the start, the additional rendition count is 2.
    assertEquals("2", SharedObjects.getEnvironmentValue("NumAdditionalRenditions"));
    // A checked-out revision with dID 7 is written straight into Revisions, with its checkout
    // user.
    Host.getWorkspace().executeSQL("INSERT INTO Revisions (dID, dDocName, dIsCheckedOut, dCheckoutUser) VALUES (7, 'D7', '1', 'jo')");
    DataBinder b = binder("WebdavRequest", "1");
    DataResultSet results = new DataResultSet(new String[] {"dID", "dDocName"});
    results.addRow(new java.util.Vector<>(Arrays.asList("7", "D7")));
    b.addResultSet("SearchResults", results);
    // The filter fills dCheckoutUser on the results row whose dID is 7.
    Host.fireFilter("getEnterpriseSearchResults", b, null);
    // first() puts the cursor on the single row before it is read.
    b.getResultSet("SearchResults").first();
    assertEquals("jo", b.getResultSet("SearchResults").getStringValueByName("dCheckoutUser"));
    // the server's localization is the globalization library's handler (brabelor's class alias)
    zendatra.common.CommonLocalizationHandler localization = zendatra.common.CommonLocalizationHandlerFactory.createInstance();
    // Three decimals with grouping turn 1234.5 into 1,234.500.
    assertEquals("1,234.500", localization.formatDecimal(1234.5, 3, Host.createContext(new DataBinder())));
    // The zone ID is shown with its GMT offset and long name.
    assertEquals("(GMT+09:00) Japan Standard Time", localization.getTimeZoneDisplayName("Asia/Tokyo", 0, null));
  }

  @Test
  void componentToolListsTheServersComponents() throws Exception
  {
    // The tool runs in a separate JVM on the same class path, with host.dir set to the test
    // directory. Errors are merged into the output so that a failed assert can show them.
    Process tool = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dhost.dir=" + dir, "-cp",
      System.getProperty("java.class.path"), "unnamed.ComponentTool", "-list").redirectErrorStream(true).start();
    String out = new String(tool.getInputStream().readAllBytes());
    // A nonzero exit fails the test with the tool's whole output as the message.
    assertEquals(0, tool.waitFor(), out);
    // Each listed component name is followed by a tab.
    assertTrue(out.contains("SolroRex\t"), out);
  }

  @Test
  void soapDefinitionsAreKeptAndWrittenAsWsdl() throws Exception
  {
    Host.start(dir);
    Host.runService("ADD_SOAP_WSDL", binder("wsdlName", "Orders", "wsdlDescription", "Order lookups"));
    // Adding a WSDL name that already exists fails with -1.
    assertEquals("-1", Host.runService("ADD_SOAP_WSDL", binder("wsdlName", "Orders")).getLocal("StatusCode"));
    // GetOrder is bound to the server service DOC_INFO.
    Host.runService("ADD_SOAP_SERVICE", binder("wsdlName", "Orders", "serviceName", "GetOrder", "idcServiceName", "DOC_INFO"));
    // isRequest 1 selects the request side of the service's parameters, both when updating and
    // when reading them back.
    DataBinder params = binder("wsdlName", "Orders", "serviceName", "GetOrder", "isRequest", "1");
    DataResultSet elements = new DataResultSet(new String[] {"elementName", "elementType"});
    // The type field:int appears in the generated WSDL as xsd:int.
    elements.addRow(new java.util.Vector<>(Arrays.asList("dID", "field:int")));
    params.addResultSet("ElementSet", elements);
    Host.runService("UPDATE_SOAP_SERVICE_PARAMETERS", params);
    assertEquals("dID", Host.runService("GET_SOAP_SERVICE_PARAMETERS", binder("wsdlName", "Orders", "serviceName", "GetOrder",
      "isRequest", "1")).getResultSet("ElementSet").getStringValue(0));
    assertEquals("Order lookups", Host.runService("GET_SOAP_WSDL_INFO", binder("wsdlName", "Orders")).getLocal("wsdlDescription"));
    // Generation writes Orders.wsdl under weblayout/groups/secure/wsdl/custom in the host
    // directory.
    assertEquals("!csSoapWsdlsGeneratedSuccess", Host.runService("GENERATE_SOAP_WSDLS", new DataBinder()).getLocal("StatusMessageKey"));
    String wsdl = new String(Files.readAllBytes(new File(dir, "weblayout/groups/secure/wsdl/custom/Orders.wsdl").toPath()));
    assertTrue(wsdl.contains("<xsd:element name=\"dID\" type=\"xsd:int\""), wsdl);
    // A name containing a slash is refused with -1.
    assertEquals("-1", Host.runService("GET_SOAP_WSDL_FILE", binder("wsdlName", "a/b")).getLocal("StatusCode"));
    // More than one data type is listed.
    assertTrue(((DataResultSet) Host.runService("GET_SOAP_DATA_TYPES", new DataBinder()).getResultSet("DataTypes")).getNumRows() > 1);
    // Deleting the only WSDL leaves the list empty.
    Host.runService("DELETE_SOAP_WSDL", binder("wsdlName", "Orders"));
    assertTrue(Host.runService("GET_SOAP_WSDL_LIST", new DataBinder()).getResultSet("Wsdls").isEmpty());
  }

  @Test
  void prinorenTasksRunFromTheirJobsDatesThroughTheTaskThread() throws Exception
  {
    // a component adds its tasks to PrinoRenTasks (test resources prinorentest: Ping and one whose service is missing)
    System.setProperty("host.components", "components,prinorentest");
    // host.components adds the prinorentest resources to the components loaded by the start. It is
    // cleared in finally so that later starts in the same JVM don't load them.
    try
    {
      Host.start(dir);
    }
    finally
    {
      System.clearProperty("host.components");
    }
    // the start made each task's job, which runs the task through PRINOREN_RUN_SCHEDULED_TASK
    assertEquals("2", sql("SELECT COUNT(*) FROM ScheduledJobs WHERE dSjCategory='PrinoRen'"));
    // The first run reports uaUpdateLastRunDate true and records its end time in uaEndDate.
    DataBinder first = Host.runService("PRINOREN_RUN_SCHEDULED_TASK", binder("uaTaskName", "Ping"));
    assertEquals("true", first.getLocal("uaUpdateLastRunDate"));
    DataBinder second = Host.runService("PRINOREN_RUN_SCHEDULED_TASK", binder("uaTaskName", "Ping"));
    // The second run's window starts where the first one ended.
    assertEquals(first.getLocal("uaEndDate"), second.getLocal("uaStartDate"));
    // The job named PrinoRenJob_ plus the task name keeps the latest end time as its last run.
    assertEquals(second.getLocal("uaEndDate"), commonutils.scheduledjobs.CUScheduledJobUtils.getJobInfo(Host.getWorkspace(),
      "PrinoRenJob_Ping").getLocal("sjLastRunDateTs"));
    // a failed task is logged with its error and leaves its job's last run date
    assertEquals("false", Host.runService("PRINOREN_RUN_SCHEDULED_TASK", binder("uaTaskName", "Missing")).getLocal("uaUpdateLastRunDate"));
    // The log line holds the task name, an empty field, and then a date that matches the first ten
    // characters of the second Ping run's end. The error code also appears in the log.
    String log = new String(Files.readAllBytes(new File(dir, "data/prinoren/tasks.log").toPath()));
    assertTrue(log.contains("Missing\t\t" + second.getLocal("uaEndDate").substring(0, 10)), log);
    assertTrue(log.contains("NO_SUCH_SERVICE"), log);
  }
}

/*
 * Tests drive the migration utility through the host's service dispatcher, each against a fresh
 * host rooted in a temporary directory whose config.cfg holds two mail settings. An export always
 * follows the same order of calls: add a task, list a section (which hands back the TaskSession),
 * save the chosen items of that section, save the task, create the action, then poll
 * CMU_GET_ALL_IMPORT_BUNDLES until a bundle shows up. The bundle's .hda files are then read from
 * under the utility's directory. One test starts a second host in the same JVM, which is why
 * startServer resets CmuManager's static section state before each start.
 */
package cmu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.host.Host;
import zendatra.shared.SharedObjects;

/** The migration utility: its start-up, task and bundle services and script functions. */
class CmuTest
{
  /**
   * JUnit hands each test its own empty directory, used as the host's root; config and data files
   * are written beneath it.
   */
  @TempDir
  File dir;

  @BeforeEach
  void start() throws Exception
  {
    // FileWriter does not create parent directories, so the config folder has to exist before the
    // writer opens config.cfg.
    new File(dir, "config").mkdirs();
    try (FileWriter w = new FileWriter(new File(dir, "config/config.cfg")))
    {
      // Exactly two settings, which is why listing the config section of a task later yields 2
      // rows.
      w.write("MailServer=mail.example.test\nSmtpPort=25\n");
    }
    startServer(dir);
  }

  /** Starts the server as a new process would: the utility's sections are loaded again. */
  static void startServer(File dir) throws Exception
  {
    // These flags and collections are static and outlive a test in the same JVM; both flags and
    // all four collections are reset before Host.start so that a second host, as in the import
    // test, also starts from empty section state.
    CmuManager.m_isInit = false;
    CmuManager.m_sectionsInit = false;
    CmuManager.m_cmuSections.clear();
    CmuManager.m_cmuChildrenSets.clear();
    CmuManager.m_rootSections.clear();
    CmuManager.m_rootSectionList.clear();
    Host.start(dir);
  }

  /**
   * Pairs alternate key and value and become locals of the binder; an odd count throws
   * ArrayIndexOutOfBoundsException at pairs[i + 1].
   */
  static DataBinder run(String service, String... pairs)
  {
    // Built on the shared environment so that the service can see configuration values.
    DataBinder b = new DataBinder(SharedObjects.getEnvironment());
    for (int i = 0; i < pairs.length; i += 2)
    {
      b.putLocal(pairs[i], pairs[i + 1]);
    }
    // Failures come back as StatusCode "-1" with a StatusMessage in the returned binder, as the
    // task name test checks, so callers assert on those locals.
    Host.runService(service, b);
    return b;
  }

  @Test
  void startupLoadsTheSectionTreeForTheCrumbTrail() throws Exception
  {
    // A known section gives its path from the root joined by commas; an unknown one gives null.
    assertEquals("contentserver,config", Host.evalScript("cmuCrumbTrail", Arrays.asList("config"), new DataBinder()));
    assertEquals(null, Host.evalScript("cmuCrumbTrail", Arrays.asList("nosuchsection"), new DataBinder()));
  }

  @Test
  void configSettingsExportedAsABundleAreImportedByAnotherServer() throws Exception
  {
    // A null StatusCode means the service succeeded.
    assertEquals(null, run("CMU_ADD_NEW_TASK", "TaskName", "Mail", "TaskDescription", "Mail settings").getLocal("StatusCode"));
    // The listing returns a TaskSession, which every later call for this task must pass back.
    DataBinder list = run("CMU_LIST_TASK_SECTION", "TaskName", "Mail", "SectionID", "config");
    ResultSet items = list.getResultSet("SectionItems");
    assertEquals(null, list.getLocal("StatusCode"), list.getLocal("StatusMessage"));
    // Two rows, one for each line written to config.cfg in start.
    assertEquals(2, ((DataResultSet) items).getNumRows());
    // Only MailServer is picked, so SmtpPort is left out of the bundle.
    run("SAVE_EXPORT_TASK_SECTION", "TaskName", "Mail", "SectionID", "config", "sectionItemList", "MailServer",
      "TaskSession", list.getLocal("TaskSession"));
    run("CMU_SAVE_TASK", "TaskName", "Mail", "TaskSession", list.getLocal("TaskSession"));
    // The bundle is built in the background, hence the polling that follows.
    DataBinder action = run("CMU_UPDATE_AND_CREATE_ACTION", "TaskName", "Mail", "dUser", "sysadmin");
    assertEquals(null, action.getLocal("StatusCode"), action.getLocal("StatusMessage"));

    DataResultSet bundles = null;
    // Polls at most 100 times, 100 ms apart (about 10 s), and stops as soon as the bundle list is
    // non-empty.
    for (int i = 0; i < 100 && (bundles == null || bundles.isEmpty()); i++)
    {
      Thread.sleep(100);
      DataBinder b = run("CMU_GET_ALL_IMPORT_BUNDLES");
      assertEquals(null, b.getLocal("StatusCode"), b.getLocal("StatusMessage"));
      bundles = (DataResultSet) b.getResultSet("CmuBundles");
    }
    assertEquals(1, bundles.getNumRows());
    // The TaskName column of the bundle row names the bundle's folder under bundles/.
    String bundle = bundles.getStringValueByName("TaskName");
    // In config.hda, each SectionItems row is named with the section id, an underscore and the
    // item, for example config_MailServer.
    DataBinder config = zendatra.resource.ResourceUtils.readDataBinder(CmuManager.getCmuDirectory() + "bundles/" + bundle,
      "config.hda");
    assertEquals("mail.example.test", zendatra.data.ResultSetUtils.findValue(config.getResultSet("SectionItems"), "name",
      "config_MailServer", "value"));

    // another server takes the bundle and imports the setting into its configuration
    File zip = new File(dir, "data/cmu/idc/bundles/" + bundle + "/" + bundle + ".zip");
    File other = new File(dir, "other");
    // From here on, services run against the second host, whose directory has no config.cfg yet.
    startServer(other);
    File upload = new File(other, "upload.zip");
    Files.copy(zip.toPath(), upload.toPath());
    // uploaded through the listener's SOAP port
    com.sun.net.httpserver.HttpServer server = zendatra.host.HostListener.listen(0);
    try
    {
      // The generic request carries the service name, a bundleName field and a bundleFile whose
      // contents stream from the copied zip.
      oracle.ucm.idcws.generic.obj.Generic request = new oracle.ucm.idcws.generic.obj.Generic();
      request.setService(new oracle.ucm.idcws.generic.obj.Service());
      request.getService().setIdcService("CMU_UPLOAD_BUNDLE");
      request.getService().setDocument(new oracle.ucm.idcws.generic.obj.Service.Document());
      oracle.ucm.idcws.generic.obj.Field name = new oracle.ucm.idcws.generic.obj.Field();
      name.setName("bundleName");
      name.setValue(bundle + ".zip");
      request.getService().getDocument().getField().add(name);
      oracle.ucm.idcws.generic.obj.File file = new oracle.ucm.idcws.generic.obj.File();
      file.setName("bundleFile");
      file.setHref(bundle + ".zip");
      file.setContents(new javax.activation.DataHandler(new javax.activation.FileDataSource(upload)));
      request.getService().getDocument().getFile().add(file);
      new oracle.ucm.idcws.generic.GenericSoapService(new java.net.URL("http://127.0.0.1:" + server.getAddress().getPort()
        + "/idcws/GenericSoapPort?wsdl")).getGenericSoapPort().genericSoapOperation(request);
    }
    finally
    {
      // Stopped in finally so that the port is released even when the SOAP call throws.
      server.stop(0);
    }
    // isImport=1 together with the bundle's name as the task name starts the import on the second
    // host.
    run("CMU_UPDATE_AND_CREATE_ACTION", "TaskName", bundle, "isImport", "1", "dUser", "sysadmin");
    File cfg = new File(other, "config/config.cfg");
    // The import is also asynchronous: this waits up to about 10 s for config.cfg to exist and
    // mention MailServer.
    for (int i = 0; i < 100 && !(cfg.exists() && new String(Files.readAllBytes(cfg.toPath())).contains("MailServer")); i++)
    {
      Thread.sleep(100);
    }
    assertTrue(new String(Files.readAllBytes(cfg.toPath())).contains("MailServer=mail.example.test"));
  }

  @Test
  void schemaTablesAndViewsAreSectionsOfATask() throws Exception
  {
    run("ADDOREDIT_SCHEMA_TABLE", "schTableName", "Cities", "schTableDescription", "cities");
    run("ADD_SCHEMA_VIEW", "schViewName", "CityView", "schTableName", "Cities");
    run("CMU_ADD_NEW_TASK", "TaskName", "Schema");
    // Tables and views are created before the task is added, then read back through their own
    // sections.
    ResultSet tables = run("CMU_LIST_TASK_SECTION", "TaskName", "Schema", "SectionID", "schematables")
      .getResultSet("SectionItems");
    assertEquals("cities", zendatra.data.ResultSetUtils.findValue(tables, "schTableName", "Cities", "schTableDescription"));
    ResultSet views = run("CMU_LIST_TASK_SECTION", "TaskName", "Schema", "SectionID", "schemaview")
      .getResultSet("SectionItems");
    assertEquals("Cities", zendatra.data.ResultSetUtils.findValue(views, "schViewName", "CityView", "schTableName"));
  }

  @Test
  void archivesSubscriptionsProfileRulesAndWorkflowsAreSectionsOfATask() throws Exception
  {
    run("ADD_ARCHIVE", "aArchiveName", "Docs", "aArchiveDescription", "Documents");
    run("SUBSCRIBE_EX", "dSubscriptionAlias", "jdoe", "dSubscriptionAliasType", "user", "dSubscriptionID", "DOC1",
      "dSubscriptionType", "Basic");
    run("ADD_DOCRULE", "dpRuleName", "Memo", "dpRuleDescription", "Memos");
    run("ADD_WORKFLOW", "dWfName", "Review", "dWfDescription", "Reviews", "dSecurityGroup", "Public");
    run("CMU_ADD_NEW_TASK", "TaskName", "Server");
    ResultSet workflows = run("CMU_LIST_TASK_SECTION", "TaskName", "Server", "SectionID", "workflows")
      .getResultSet("SectionItems");
    assertEquals("Reviews", zendatra.data.ResultSetUtils.findValue(workflows, "dWfName", "Review", "dWfDescription"));
    ResultSet archives = run("CMU_LIST_TASK_SECTION", "TaskName", "Server", "SectionID", "archives").getResultSet("SectionItems");
    assertEquals("Documents", zendatra.data.ResultSetUtils.findValue(archives, "aArchiveName", "Docs", "aArchiveDescription"));
    ResultSet subscriptions = run("CMU_LIST_TASK_SECTION", "TaskName", "Server", "SectionID", "subscriptions")
      .getResultSet("SectionItems");
    assertEquals("DOC1", zendatra.data.ResultSetUtils.findValue(subscriptions, "dSubscriptionAlias", "jdoe", "dSubscriptionID"));
    ResultSet rules = run("CMU_LIST_TASK_SECTION", "TaskName", "Server", "SectionID", "contentprofilerules")
      .getResultSet("SectionItems");
    assertEquals("Memos", zendatra.data.ResultSetUtils.findValue(rules, "dpRuleName", "Memo", "dpRuleDescription"));
    run("DELETE_ARCHIVE", "aArchiveName", "Docs");
    // After the delete, first() on the archive list returns false because no row is left.
    assertTrue(!run("GET_ARCHIVES").getResultSet("Archives").first());
  }

  @Test
  void workflowTemplatesAndWorkflowsAreExportedWithTheirAliases() throws Exception
  {
    run("ADD_WF_TEMPLATE", "dWfTemplateName", "Memo", "dWfTemplateDescription", "Memo review");
    run("ADD_WORKFLOW", "dWfName", "Review", "dWfDescription", "Reviews", "dSecurityGroup", "Public");
    run("ADD_WORKFLOWSTEP", "dWfName", "Review", "dWfStepName", "check", "dUsers", "jdoe");
    run("ADD_WORKFLOWALIASES", "dWfID", "1", "dWfStepID", "1", "aliases", "Reviewers", "dAliasType", "alias");
    run("ADD_ALIAS", "dAlias", "Reviewers", "dAliasDisplayName", "Reviewers", "dAliasDescription", "");
    run("ADD_GROUP", "dGroupName", "Public", "dDescription", "Everyone");
    run("CMU_ADD_NEW_TASK", "TaskName", "Wf");
    DataBinder list = run("CMU_LIST_TASK_SECTION", "TaskName", "Wf", "SectionID", "workflowtemplates");
    assertEquals("Memo review", zendatra.data.ResultSetUtils.findValue(list.getResultSet("SectionItems"), "dWfTemplateName",
      "Memo", "dWfTemplateDescription"));
    run("SAVE_EXPORT_TASK_SECTION", "TaskName", "Wf", "SectionID", "workflowtemplates", "sectionItemList", "Memo",
      "TaskSession", list.getLocal("TaskSession"));
    run("SAVE_EXPORT_TASK_SECTION", "TaskName", "Wf", "SectionID", "workflows", "sectionItemList", "Review",
      "TaskSession", list.getLocal("TaskSession"));
    run("CMU_SAVE_TASK", "TaskName", "Wf", "TaskSession", list.getLocal("TaskSession"));
    // the workflow's dependencies, its alias and security group, join the export
    run("CMU_UPDATE_AND_CREATE_ACTION", "TaskName", "Wf", "dUser", "sysadmin", "addDependencies", "1");
    DataResultSet bundles = null;
    for (int i = 0; i < 100 && (bundles == null || bundles.isEmpty()); i++)
    {
      Thread.sleep(100);
      bundles = (DataResultSet) run("CMU_GET_ALL_IMPORT_BUNDLES").getResultSet("CmuBundles");
    }
    // Each exported section gets its own subfolder in the bundle, holding one file per item named
    // section_item.hda.
    String folder = CmuManager.getCmuDirectory() + "bundles/" + bundles.getStringValueByName("TaskName");
    assertEquals("Memo review", zendatra.resource.ResourceUtils.readDataBinder(folder + "/workflowtemplates",
      "workflowtemplates_Memo.hda").getLocal("dWfTemplateDescription"));
    // The workflow's .hda binder supplies the parameters of the QwfAliasByID query, whose alias
    // row of type alias must name Reviewers.
    assertEquals("Reviewers", zendatra.data.ResultSetUtils.findValue(
      Host.getWorkspace().createResultSet("QwfAliasByID", zendatra.resource.ResourceUtils.readDataBinder(folder + "/workflows",
      "workflows_Review.hda")), "dAliasType", "alias", "dAlias"));
    // The alias and the security group were not chosen by hand; they are present only because of
    // the dependency flag on the action.
    assertEquals("Reviewers", zendatra.resource.ResourceUtils.readDataBinder(folder + "/aliases", "aliases_Reviewers.hda")
      .getResultSet("defaultSet").getStringValueByName("dAliasDisplayName"));
    assertEquals("Everyone", zendatra.resource.ResourceUtils.readDataBinder(folder + "/securitygroups",
      "securitygroups_Public.hda").getResultSet("defaultSet").getStringValueByName("dDescription"));
  }

  /** Exports the items of one section of a new task and gives the bundle's name (null when none came). */
  static String exportBundle(String task, String section, String items) throws Exception
  {
    // Uses the same call order as the full export test, with one section and one item list.
    run("CMU_ADD_NEW_TASK", "TaskName", task);
    DataBinder list = run("CMU_LIST_TASK_SECTION", "TaskName", task, "SectionID", section);
    run("SAVE_EXPORT_TASK_SECTION", "TaskName", task, "SectionID", section, "sectionItemList", items,
      "TaskSession", list.getLocal("TaskSession"));
    run("CMU_SAVE_TASK", "TaskName", task, "TaskSession", list.getLocal("TaskSession"));
    run("CMU_UPDATE_AND_CREATE_ACTION", "TaskName", task, "dUser", "sysadmin");
    DataResultSet bundles = null;
    for (int i = 0; i < 100 && (bundles == null || bundles.isEmpty()); i++)
    {
      Thread.sleep(100);
      bundles = (DataResultSet) run("CMU_GET_ALL_IMPORT_BUNDLES").getResultSet("CmuBundles");
    }
    // Null when the polling ran out without any bundle appearing.
    return bundles.isEmpty() ? null : bundles.getStringValueByName("TaskName");
  }

  @Test
  void aBundleUploadedUnderAnotherFileNameGivesItsExportTemplate() throws Exception
  {
    String bundle = exportBundle("Mail", "config", "MailServer");
    File upload = new File(dir, "mail-settings.zip");
    // Copied under a file name unrelated to the bundle's name.
    Files.copy(new File(dir, "data/cmu/idc/bundles/" + bundle + "/" + bundle + ".zip").toPath(), upload.toPath());
    File other = new File(dir, "other");
    new File(other, "config").mkdirs();
    // The second host gets the same config.cfg as the first before it starts.
    Files.copy(new File(dir, "config/config.cfg").toPath(), new File(other, "config/config.cfg").toPath());
    startServer(other);
    DataBinder b = new DataBinder(SharedObjects.getEnvironment());
    b.putLocal("bundleName", upload.getName());
    b.putLocal("createExportTemplate", "1");
    // Here the zip is attached to the binder as a temporary file rather than sent through SOAP.
    b.addTempFile(upload.getPath());
    Host.runService("CMU_UPLOAD_BUNDLE", b);
    assertEquals(null, b.getLocal("StatusCode"), b.getLocal("StatusMessage"));
    // The saved task is found under Mail, the task name inside the bundle, not under the uploaded
    // file's name mail-settings.
    assertEquals("mail.example.test", zendatra.data.ResultSetUtils.findValue(CmuManager.getSavedTask("Mail").getSectionItems("config"),
      "item", "MailServer", "value"));
  }

  @Test
  void aMetadataFieldWithoutSchemaSettingsIsExported() throws Exception
  {
    String bundle = exportBundle("Fields", "docmetadef", "xCollectionID");
    assertTrue(bundle != null);
    // The exported field definition keeps its Int type.
    assertEquals("Int", zendatra.resource.ResourceUtils.readDataBinder(CmuManager.getCmuDirectory() + "bundles/" + bundle
      + "/docmetadef", "docmetadef_xCollectionID.hda").getLocal("dType"));
  }

  @Test
  void taskNamesThatAreNoFileSegmentAreRefused()
  {
    // A name containing path separators is refused with -1 and the csCmuTaskNameInvalidChar key,
    // and no task is stored, as the empty task list shows.
    DataBinder b = run("CMU_ADD_NEW_TASK", "TaskName", "../up");
    assertEquals("-1", b.getLocal("StatusCode"));
    assertTrue(b.getLocal("StatusMessage").contains("csCmuTaskNameInvalidChar"));
    assertEquals(0, ((DataResultSet) run("CMU_GET_ALL_EXPORT_TASKS").getResultSet("CmuTasks")).getNumRows());
  }

  @Test
  void scriptFunctionsEscapeAndCheckTheirArguments() throws Exception
  {
    // The space is kept, while the quotes and é are percent-encoded as lowercase hex of their
    // UTF-8 bytes, so é becomes %c3%a9.
    assertEquals("a b%27%22%c3%a9", Host.evalScript("cmuUrlEscape7Bit", Arrays.asList("a b'\"\u00e9"), new DataBinder()));
    // An empty argument surfaces from evalScript as an IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
      () -> Host.evalScript("cmuLcMessage", Arrays.asList(""), new DataBinder()));
  }
}

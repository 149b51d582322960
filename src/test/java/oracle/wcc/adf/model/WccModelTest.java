/*
 * Runs the model's managers end to end against a host started once in a shared temporary
 * directory, with an auto-suggest setting and an Invoice profile, answering over an HTTP listener
 * on a free port that a system property points the model at. Each call goes through
 * WccModelExample.run with an operation name and up to two arguments, and its result is cast to
 * the type that operation gives. Tests seed data through the host's services or by SQL on its
 * workspace, then read it back as the current context's user, sysadmin unless a test switches it.
 * Folders, documents and rows made by one test remain for later ones.
 */
package oracle.wcc.adf.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import oracle.adf.share.ADFContext;
import oracle.adf.share.WccModelExample;
import oracle.adf.share.security.SecurityContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.host.Host;
import zendatra.host.HostListener;

/** The model's managers as a user's request runs them, over the remote client to the host's listener. */
class WccModelTest
{
  /**
   * Static so the single host started before all tests keeps one directory for the whole class.
   */
  @TempDir
  static File dir;

  static com.sun.net.httpserver.HttpServer server;

  @BeforeAll
  static void listen() throws Exception
  {
    // The config file is written before Host.start, so the host finds it in its config directory
    // when it starts.
    new File(dir, "config").mkdirs();
    java.nio.file.Files.writeString(new File(dir, "config/config.cfg").toPath(),
      "EnableAutoSuggest=1\nFeature.AutoSuggestConfig=1.0\n");
    Host.start(dir);
    zendatra.data.DataBinder binder = new zendatra.data.DataBinder();
    binder.putLocal("dpName", "Invoice");
    binder.putLocal("dpTriggerValue", "INV");
    binder.putLocal("dpDisplayLabel", "Invoices");
    // The profile's name, trigger value and label are what the profile and form tests later match
    // on.
    Host.runService("ADD_DOCPROFILE", binder);
    // Port 0 lets the listener take any free port, read back from its address for the URL.
    server = HostListener.listen(0);
    // The model reaches the host through this property's URL, so it is set before any model call.
    System.setProperty("adf.connection.WccAdfServerConnection.url", "idc://127.0.0.1:" + server.getAddress().getPort());
    // Making this context current runs every later model call as sysadmin until a test installs
    // another.
    ADFContext context = new ADFContext();
    context.setSecurityContext(new SecurityContext("sysadmin"));
    context.setAsCurrent();
  }

  @AfterAll
  static void stop()
  {
    // Stopping with a zero delay ends the listener at once; the host is not stopped here.
    server.stop(0);
  }

  @Test
  void theUserIsReadAndAFolderMadeFoundByPathAndListed()
  {
    // Called without arguments, the user operation gives the context's user.
    assertEquals("sysadmin", ((User)WccModelExample.run("user", null, null)).getDName());

    // The folder is made under the root folder's GUID; looked up again by its path, it must carry
    // the same GUID.
    Folder made = (Folder)WccModelExample.run("mkdir", FolderManager.getRootFolderGuid(), "Contracts");
    Folder found = (Folder)WccModelExample.run("folder", "/Contracts", null);
    assertEquals(made.getFFolderGUID(), found.getFFolderGUID());
    assertEquals("Contracts", found.getFFolderName());
    List<?> children = (List<?>)WccModelExample.run("children", FolderManager.getRootFolderGuid(), null);
    // contains relies on the listed child being equal to the folder found by path.
    assertTrue(children.contains(found));
  }

  @Test
  void theContentProfilesAndTheServersVersionAreRead()
  {
    // The profile is picked by name, since the list can hold other profiles the host has; get
    // fails the test if Invoice is absent.
    Profile invoice = ((List<?>)WccModelExample.run("profiles", null, null)).stream().map(p -> (Profile)p)
      .filter(p -> "Invoice".equals(p.getDpName())).findFirst().get();
    assertEquals("INV", invoice.getDpTriggerValue());
    assertEquals("Invoices", invoice.getDpDisplayLabel());
    // The upload profiles must include it too, matched by its INV trigger value.
    assertTrue(((List<?>)WccModelExample.run("uploadprofiles", null, null)).stream()
      .anyMatch(p -> "INV".equals(((Profile)p).getDpTriggerValue())));
    // The version the model reports must equal the product version the host code declares.
    assertEquals(zendatra.common.VersionInfo.getProductVersion(), WccModelExample.run("version", null, null));
  }

  @Test
  void theUsersSecurityGroupsAreReadWithTheirDescriptionsAndPrivileges()
  {
    // AFDocuments is picked by name from the user's groups and checked for its description and
    // privilege value.
    SecurityGroup group = ((List<?>)WccModelExample.run("groups", null, null)).stream().map(g -> (SecurityGroup)g)
      .filter(g -> "AFDocuments".equals(g.getDGroupName())).findFirst().get();
    assertEquals("Documents attached to business objects", group.getDDescription());
    assertEquals(15L, group.getPrivilege().getPrivilegeValue());
    // and a new server's standard groups
    assertTrue(((List<?>)WccModelExample.run("groups", null, null)).stream().map(g -> ((SecurityGroup)g).getDGroupName())
      .collect(java.util.stream.Collectors.toList()).containsAll(List.of("Public", "Secure")));
  }

  /** A user's account nested in another gives its own privilege to its names, with the other's. */
  @Test
  void aUsersNestedAccountAddsItsPrivilege() throws Exception
  {
    // AttributeInfo lists entries of three items, type, name and privilege: HR at 1 and HR/PAY at
    // 3.
    zendatra.data.DataBinder binder = new zendatra.data.DataBinder();
    binder.putLocal("dName", "jdoe");
    binder.putLocal("AttributeInfo", "account,HR,1,account,HR/PAY,3");
    Host.runService("ADD_USER", binder);
    Host.getWorkspace().executeSQL("INSERT INTO DocumentAccounts (dDocAccount) VALUES ('HR'), ('HR/PAY')");
    ADFContext context = new ADFContext();
    context.setSecurityContext(new SecurityContext("jdoe"));
    // setAsCurrent returns the context it replaced, kept so the finally block can put sysadmin
    // back for later tests.
    ADFContext previous = context.setAsCurrent();
    try
    {
      // The second listed account is the nested HR/PAY, which must report the 3 given to it in
      // AttributeInfo.
      Account pay = (Account)((List<?>)WccModelExample.run("accounts", null, null)).get(1);
      assertEquals("HR/PAY", pay.getDDocAccount());
      assertEquals(3L, pay.getPrivilege().getPrivilegeValue());
    }
    finally
    {
      ADFContext.resetADFContext(previous);
    }
  }

  /** The user's profile saved and read again, the server's public address, and its components enabled. */
  @Test
  void theUsersProfileIsSavedAndTheServersAddressAndComponentsAreAnswered()
  {
    // The saved language and time zone come back first, followed by whether the user's own locale
    // is used.
    String profile = (String)WccModelExample.run("profile", "English-UK", "Europe/Paris");
    assertTrue(profile.startsWith("English-UK Europe/Paris, own locale: true"), profile);
    // Putting the public address into the shared environment is enough for the next call to build
    // its URL: http, that host, then /cs/idcplg.
    zendatra.shared.SharedObjects.putEnvironmentValue("PublicHttpServerAddress", "www.example.com");
    assertEquals("http://www.example.com/cs/idcplg", WccModelExample.run("cgiurl", null, null));
    // enabled from the next start, which the model tells as its error 10902
    WccException e = assertThrows(WccException.class, () -> WccModelExample.run("toggle", null, null));
    assertEquals(10902, e.getErrorNumber());
    // Although the call throws, the component's status row has been written to the ComponentStatus
    // table, found by name in column 0.
    assertTrue(zendatra.shared.SharedObjects.getTable("ComponentStatus").findRow(0, "PelveTec") != null);
  }

  @Test
  void aFolderIsMadeAFavoriteAndItsCapabilitiesTested()
  {
    WccModelExample.run("mkdir", FolderManager.getRootFolderGuid(), "Reports");
    // The favorite gets its own name, MyReports, which the favorites list shows in place of the
    // folder's name.
    WccModelExample.run("favorite", "/Reports", "MyReports");
    // Capabilities come back keyed by the Capability enum's constant names, each with a Boolean.
    java.util.Map<?, ?> can = (java.util.Map<?, ?>)WccModelExample.run("can", "/Reports", null);
    // For sysadmin on this folder, making a subfolder is allowed while check-in is not.
    assertEquals(Boolean.TRUE, can.get(CapabilitiesManager.Capability.CREATE_CHILD_FOLDER.name()));
    assertEquals(Boolean.FALSE, can.get(CapabilitiesManager.Capability.CHECK_IN.name()));
    Folder favorite = (Folder)((List<?>)WccModelExample.run("favorites", null, null)).get(0);
    assertEquals("MyReports", favorite.getFFolderName());
  }

  @Test
  void theAliasesAndDocumentClassesAreReadFromTheServersTables() throws Exception
  {
    // An alias is inserted straight into the Alias table and must be the first alias the model
    // lists.
    Host.getWorkspace().executeSQL("INSERT INTO Alias (dAlias, dAliasDisplayName) VALUES ('legal', 'Legal team')");
    Alias alias = (Alias)((List<?>)WccModelExample.run("aliases", null, null)).get(0);
    assertEquals("legal", alias.getDAlias());
    assertEquals("Legal team", alias.getDAliasDisplayName());
    // Base must be the first document class the model lists.
    assertEquals("Base", ((DocumentClass)((List<?>)WccModelExample.run("classes", null, null)).get(0)).getDDocClass());
  }

  @Test
  void aCheckedInDocumentIsFoundByNameByTheSearchAndInstantSearchAndPutInTheBasket() throws Exception
  {
    File file = new File(dir, "memo.txt");
    java.nio.file.Files.writeString(file.toPath(), "memo");
    zendatra.data.DataBinder in = new zendatra.data.DataBinder();
    // Each pair is a check-in field; primaryFile names the upload and primaryFile:path gives where
    // the host reads it on disk.
    for (String[] kv : new String[][] {{"dDocName", "MEMO1"}, {"dDocTitle", "Budget memo"}, {"dDocType", "Document"},
      {"dSecurityGroup", "Public"}, {"primaryFile", "memo.txt"}, {"primaryFile:path", file.getPath()}})
    {
      in.putLocal(kv[0], kv[1]);
    }
    Host.runService("CHECKIN_UNIVERSAL", in);

    // The lower-case word budget matches the title Budget memo, and the first link's revision
    // carries the content name.
    Link link = (Link)((List<?>)WccModelExample.run("search", "budget", null)).get(0);
    assertEquals("MEMO1", link.getRevision().getDDocName());
    assertTrue(((List<?>)WccModelExample.run("search", "nothing", null)).isEmpty());
    assertEquals("memo.txt", ((Revision)WccModelExample.run("doc", "MEMO1", null)).getDOriginalName());
    // The instant search on the prefix mem gives a list of lists; the first inner list's first
    // element is the memo's revision.
    List<?> instant = (List<?>)WccModelExample.run("instant", "mem", null);
    assertEquals("memo.txt", ((Revision)((List<?>)instant.get(0)).get(0)).getDOriginalName());
    // The basket operation takes the search word and a second argument, primary, and lists the
    // matching item first.
    AssetBasketItem asset = (AssetBasketItem)((List<?>)WccModelExample.run("basket", "budget", "primary")).get(0);
    assertEquals("MEMO1", asset.getDDocName());
  }

  @Test
  void aProfilesUploadFormAndADocumentsPropertiesFormGiveTheServersFields() throws Exception
  {
    // The Invoice upload form fills the author with the current user's name.
    String upload = (String)WccModelExample.run("form", "upload", "Invoice");
    assertTrue(upload.contains("dDocAuthor=sysadmin"), upload);
    oracle.wcc.adf.model.form.FormManager forms = oracle.wcc.adf.model.form.FormManager.getInstance();
    // The same form is built straight from FormManager, choosing the Invoice profile from its
    // upload profiles.
    oracle.wcc.adf.model.form.Form form = forms.getUploadForm(forms.getUploadProfiles((String)null).stream()
      .filter(p -> "Invoice".equals(p.getDpName())).findFirst().get(), null, null, null);
    oracle.wcc.adf.model.form.Field type = form.getField("dDocType");
    // dDocType's value list must offer Document and the field must be required.
    assertTrue(type.getListOfValues().getValues().containsKey("Document"));
    assertTrue(type.isRequired());
    // a required field without a value makes the form prompt for metadata
    assertTrue(form.isPromptForMetadata());

    File file = new File(dir, "letter.txt");
    java.nio.file.Files.writeString(file.toPath(), "dear");
    zendatra.data.DataBinder in = new zendatra.data.DataBinder();
    for (String[] kv : new String[][] {{"dDocName", "LETTER1"}, {"dDocTitle", "Dear"}, {"dDocType", "Document"},
      {"dSecurityGroup", "Public"}, {"primaryFile", "letter.txt"}, {"primaryFile:path", file.getPath()}})
    {
      in.putLocal(kv[0], kv[1]);
    }
    Host.runService("CHECKIN_UNIVERSAL", in);
    // The properties form begins with the original file name, then the document's fields and
    // values.
    String properties = (String)WccModelExample.run("form", "properties", "LETTER1");
    assertTrue(properties.startsWith("letter.txt {dDocName=LETTER1, dDocTitle=Dear, dDocType=Document, dSecurityGroup=Public"), properties);
  }

  @Test
  void aWorkflowRoutesADocumentThroughItsStepsBackOnARejectionAndReleasesIt() throws Exception
  {
    File file = new File(dir, "policy.txt");
    java.nio.file.Files.writeString(file.toPath(), "policy");
    zendatra.data.DataBinder in = new zendatra.data.DataBinder();
    for (String[] kv : new String[][] {{"dDocName", "POLICY1"}, {"dDocTitle", "Policy"}, {"dDocType", "Document"},
      {"dSecurityGroup", "Public"}, {"primaryFile", "policy.txt"}, {"primaryFile:path", file.getPath()}})
    {
      in.putLocal(kv[0], kv[1]);
    }
    Host.runService("CHECKIN_UNIVERSAL", in);
    // Each row is a service name followed by key=value pairs: the Legal step is added before
    // Board, both assigned to sysadmin, and the document is enrolled before the workflow starts.
    String[][] setup = {{"ADD_WORKFLOW", "dWfName=Review", "dWfDescription=Legal review", "dSecurityGroup=Public"},
      {"ADD_WORKFLOWSTEP", "dWfName=Review", "dWfStepName=Legal", "dUsers=sysadmin", "dWfStepIsAll=1"},
      {"ADD_WORKFLOWSTEP", "dWfName=Review", "dWfStepName=Board", "dUsers=sysadmin"},
      {"ADD_WORKFLOWDOCUMENTS", "dWfName=Review", "dDocName=POLICY1"}, {"WORKFLOW_START", "dWfName=Review"}};
    for (String[] request : setup)
    {
      zendatra.data.DataBinder binder = new zendatra.data.DataBinder();
      for (int i = 1; i < request.length; i++)
      {
        // Each pair is split at =, so a value must hold no further =, or it would be cut there:
        // a=b=c gives the value b.
        binder.putLocal(request[i].split("=")[0], request[i].split("=")[1]);
      }
      Host.runService(request[0], binder);
    }
    assertEquals("Review", ((Workflow)((List<?>)WccModelExample.run("workflows", null, null)).get(0)).getDWfName());
    // One item, the enrolled document, waits in sysadmin's queue.
    assertEquals(1, WccModelExample.run("queue", null, null));
    // the step the document waits in
    java.util.function.Supplier<String> step = () -> ((Workflow.Step)((WorkflowDetail)WccModelExample
      .run("workflow", "POLICY1", null)).getCurrentStepDetail().getProperties().get("Step")).getDWfStepName();
    assertEquals("Legal", step.get());

    // An approval by sysadmin moves the document from Legal to Board.
    WccModelExample.run("approve", "POLICY1", null);
    assertEquals("Board", step.get());
    // a rejection sends it back to the first step
    WccModelExample.run("reject", "POLICY1", "Too long");
    assertEquals("Legal", step.get());
    // After the rejection two approvals pass Legal and then Board; the last one takes the document
    // out and returns the history checked below.
    WccModelExample.run("approve", "POLICY1", null);
    List<?> history = (List<?>)WccModelExample.run("approve", "POLICY1", null);
    // out of the workflow: released, its run ended, the workflow no longer active
    assertEquals(1, history.size());
    assertEquals("RELEASED", ((Revision)WccModelExample.run("doc", "POLICY1", null)).getDStatus());
    assertTrue(((List<?>)WccModelExample.run("workflows", null, null)).isEmpty());
    // Approving once the document is out fails with a status message key saying it is not in a
    // workflow.
    WccException e = assertThrows(WccException.class, () -> WccModelExample.run("approve", "POLICY1", null));
    assertTrue(e.getCSStatusMessageKey().contains("csWfDocNotInWorkflow"), e.getCSStatusMessageKey());
  }

  @Test
  void serverValuesAreReadAsTheirTypesAndAnUnknownTypeIsRefused()
  {
    // Booleans are read from 1 and 0, an empty string reads as null, and 42 reads as a BigInteger.
    assertEquals(Boolean.TRUE, WccServiceInvoker.parseRidcString("1", Boolean.class));
    assertEquals(Boolean.FALSE, WccServiceInvoker.parseRidcString("0", Boolean.class));
    assertEquals(null, WccServiceInvoker.parseRidcString("", Long.class));
    assertEquals(new java.math.BigInteger("42"), WccServiceInvoker.parseRidcString("42", java.math.BigInteger.class));
    // The string is read as UTC and its six fraction digits are cut, not rounded, to milliseconds:
    // .390801 becomes .390.
    java.sql.Timestamp ts = WccServiceInvoker.parseRidcString("2026-12-16 15:34:24.390801", java.sql.Timestamp.class);
    assertEquals("2026-12-16T15:34:24.390Z", ts.toInstant().toString());
    // Writing goes the other way, TRUE becoming 1.
    assertEquals("1", WccServiceInvoker.toRidcString(Boolean.TRUE));
    // java.util.Date is not among the readable types, so it is refused with error 11404.
    WccException e = assertThrows(WccException.class, () -> WccServiceInvoker.parseRidcString("x", java.util.Date.class));
    assertEquals(11404, e.getErrorNumber());
    // a value the type can't read goes on as it failed; one that is no date is the model's error
    assertThrows(NumberFormatException.class, () -> WccServiceInvoker.parseRidcString("x", Integer.class));
    e = assertThrows(WccException.class, () -> WccServiceInvoker.parseRidcString("x", java.sql.Timestamp.class));
    assertEquals(11403, e.getErrorNumber());
  }

  @Test
  void aMissingFolderIsTheModelsMappedError()
  {
    // A path with no folder comes back as a WccException carrying error 12416 and a status message
    // key.
    WccException e = assertThrows(WccException.class, () -> WccModelExample.run("folder", "/Nope", null));
    assertEquals(12416, e.getErrorNumber());
    assertTrue(e.getCSStatusMessageKey() != null);
  }
}

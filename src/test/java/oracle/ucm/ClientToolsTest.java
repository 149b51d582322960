/*
 * Runs the content server's command-line tools, each in a separate JVM, against a host listening
 * on a free local port. Before each test the host starts under dir/host, its listener opens, and
 * an item REPORT holding "quarterly report" is checked in; the listener is stopped after each
 * test. runMain starts a tool's main with this JVM's java and class path and returns its exit
 * status and merged output. The tests compare both and also use the output as the assertion
 * message. The sql helper reads single values from the host's database to check what a tool
 * changed.
 */
package oracle.ucm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;
import zendatra.host.HostListener;
import zendatra.shared.SharedObjects;

/** The command-line tools, each run by its main in its own JVM against the host's listener. */
public class ClientToolsTest
{
  @TempDir
  File dir;

  /**
   * Set in start and shared by each test and by stop.
   */
  HttpServer server;
  /**
   * The listener's port as text, for the tools' --url arguments.
   */
  String port;

  @BeforeEach
  void start() throws Exception
  {
    // The host lives in a subdirectory, so the tools can write their output files straight into
    // dir.
    Host.start(new File(dir, "host"));
    server = HostListener.listen(0);
    port = String.valueOf(server.getAddress().getPort());
    File file = new File(dir, "report.txt");
    Files.write(file.toPath(), "quarterly report".getBytes(StandardCharsets.UTF_8));
    DataBinder binder = new DataBinder(SharedObjects.getEnvironment());
    for (String[] kv : new String[][] {{"dDocName", "REPORT"}, {"dDocTitle", "Quarterly"}, {"dDocType", "Document"},
      {"dSecurityGroup", "Public"}, {"primaryFile", "report.txt"}, {"primaryFile:path", file.getPath()}})
    {
      binder.putLocal(kv[0], kv[1]);
    }
    // A null StatusMessageKey means the checkin succeeded.
    assertEquals(null, Host.runService("CHECKIN_UNIVERSAL", binder).getLocal("StatusMessageKey"));
  }

  @AfterEach
  void stop()
  {
    server.stop(0);
  }

  /** Runs the class's main in a new JVM; returns the exit status, then the output. */
  public static String[] runMain(Class<?> main, String... args) throws Exception
  {
    // The child JVM uses the same java binary and class path as the test, so every tool class here
    // can be loaded by name.
    List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
      System.getProperty("java.class.path"), main.getName()));
    command.addAll(Arrays.asList(args));
    // stderr is merged into stdout, so one stream holds all of the tool's messages.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // The output is read to its end before waitFor, so the child never blocks on a full pipe.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return new String[] {String.valueOf(process.waitFor()), output};
  }

  @Test
  void downloadToolWritesTheLatestRevisionAndItsDigest() throws Exception
  {
    String[] run = runMain(oracle.ucm.client.DownloadTool.class, "--url=idc://127.0.0.1:" + port,
      "--username=sysadmin", "--dDocName=REPORT", "--outputDir=" + dir, "--sha2");
    assertEquals("0", run[0], run[1]);
    assertEquals("quarterly report", new String(Files.readAllBytes(new File(dir, "report.txt").toPath())));
    // SHA-256 of "quarterly report"
    assertTrue(run[1].contains("[SHA-256=07DA4984CC545B940A1ED292475591BC0DEA3044A438BB021DB0A0F575C74418]"), run[1]);
  }

  @Test
  void downloadToolFailsOnAnUnknownItem() throws Exception
  {
    // An unknown dID of 99 gives exit status 1 and an "Error - " line.
    String[] run = runMain(oracle.ucm.client.DownloadTool.class, "--url=http://127.0.0.1:" + port + "/idcplg",
      "--username=sysadmin", "--dID=99", "--outputDir=" + dir);
    assertEquals("1", run[0], run[1]);
    assertTrue(run[1].contains("Error - "), run[1]);
    // nothing written beside the host and the checked-in source file
    assertEquals(2, dir.list().length, run[1]);
  }

  @Test
  void searchToolListsTheMatchingItems() throws Exception
  {
    // The query matches the title with the <matches> operator and a backquoted value.
    String[] run = runMain(oracle.ucm.client.SearchTool.class, "--url=http://127.0.0.1:" + port + "/idcplg",
      "--username=sysadmin", "--QueryText=dDocTitle <matches> `Quarterly`");
    assertEquals("0", run[0], run[1]);
    assertTrue(run[1].contains("REPORT"), run[1]);
  }

  @Test
  void webServiceDownloadToolWritesTheFile() throws Exception
  {
    // The web-service tools take their URL under /idcws, along with a password.
    String[] run = runMain(oracle.ucm.idcws.client.DownloadTool.class, "--url=http://127.0.0.1:" + port + "/idcws",
      "--username=sysadmin", "--password=x", "--dDocName=REPORT", "--outputDir=" + dir);
    assertEquals("0", run[0], run[1]);
    assertEquals("quarterly report", new String(Files.readAllBytes(new File(dir, "report.txt").toPath())));
  }

  @Test
  void genericServiceToolCallsAnyService() throws Exception
  {
    // through the SOAP 1.2 port
    String[] run = runMain(oracle.ucm.idcws.client.GenericServiceTool.class, "--url=http://127.0.0.1:" + port
      + "/idcws/GenericSoap12Port", "--username=sysadmin", "--password=x", "--IdcService=DOC_INFO_BY_NAME", "--k0=dDocName",
      "--v0=REPORT", "--verbose");
    // --k0 and --v0 pass one name and its value to the service, and --verbose prints the answer,
    // which includes dOriginalName.
    assertEquals("0", run[0], run[1]);
    assertTrue(run[1].contains("dOriginalName=report.txt"), run[1]);
  }

  @Test
  void scriptDriverRunsItsMethodsAndStopsOnAFailedCheck() throws Exception
  {
    File script = new File(dir, "check.def");
    // The script sets the URL, the user and substitutions, then appends methods with m+=; the
    // second method saves the answer's dDocTitle into the variable title, which is read back as
    // $$title.
    String lines = "url=http://127.0.0.1:" + port + "/idcplg\nuser=sysadmin\nAllowSubstitutions=true\n"
      + "m+=callService DOC_INFO_BY_NAME dDocName REPORT\n"
      + "m+=saveResponseBinderLocalDataPropertyToVariable title dDocTitle\n";
    Files.write(script.toPath(), (lines + "m+=throwIfNotMatches $$title Quarterly \"wrong title\"\n").getBytes());
    String[] run = runMain(oracle.ucm.script.ScriptDriver.class, "parameterfile=" + script);
    // A matching title exits 0, and the driver's output names each method before it runs.
    assertEquals("0", run[0], run[1]);
    assertTrue(run[1].contains("Next method: throwIfNotMatches"), run[1]);
    Files.write(script.toPath(), (lines + "m+=throwIfNotMatches $$title Annual \"wrong title\"\n").getBytes());
    run = runMain(oracle.ucm.script.ScriptDriver.class, "parameterfile=" + script);
    // A title that does not match makes throwIfNotMatches fail the run with exit status 1 and its
    // message.
    assertEquals("1", run[0], run[1]);
    assertTrue(run[1].contains("wrong title"), run[1]);
    // a last line that ends with the continuation mark is still read
    Files.write(script.toPath(), (lines + "m+=throwIfNotMatches $$title \\\nAnnual \"wrong title\" \\\n").getBytes());
    run = runMain(oracle.ucm.script.ScriptDriver.class, "parameterfile=" + script);
    // Split over two lines by the continuation mark, the method still compares against Annual and
    // fails.
    assertEquals("1", run[0], run[1]);
    assertTrue(run[1].contains("wrong title"), run[1]);
  }

  @Test
  void contentDownloadRunsAsTheAgentCallsIt() throws Exception
  {
    File out = new File(dir, "agent.txt");
    // OpenToolRunner takes the tool's class name followed by NAME=VALUE parameters, and QUIET is
    // set here.
    String[] run = runMain(oracle.odi.sdk.opentools.OpenToolRunner.class, "oracle.ucm.idcws.client.odi.ContentDownload",
      "URL=http://127.0.0.1:" + port + "/idcws", "USERNAME=sysadmin", "PASSWORD=x", "DDOCNAME=REPORT",
      "OUTPUTFILE=" + out, "QUIET=true");
    assertEquals("0", run[0], run[1]);
    assertEquals("quarterly report", new String(Files.readAllBytes(out.toPath())));
    // a mandatory parameter left unset stops the tool before any request
    run = runMain(oracle.odi.sdk.opentools.OpenToolRunner.class, "oracle.ucm.idcws.client.odi.ContentDownload",
      "USERNAME=sysadmin");
    // Without URL, the run exits 1 and names the missing parameter.
    assertEquals("1", run[0], run[1]);
    assertTrue(run[1].contains("\"URL\" is mandatory"), run[1]);
  }

  static String sql(String sql) throws Exception
  {
    zendatra.data.ResultSet rset = Host.getWorkspace().createResultSetSQL(sql);
    // Returns the first column of the first row, or null when the query returns no rows.
    return rset.first() ? rset.getStringValue(0) : null;
  }

  @Test
  void uploadToolChecksInTheNextRevisionOfAnItem() throws Exception
  {
    File file = new File(dir, "report2.txt");
    Files.write(file.toPath(), "second quarter".getBytes());
    // Checking in to an existing dDocName adds a revision rather than a new item.
    String[] run = runMain(oracle.ucm.client.UploadTool.class, "--url=idc://127.0.0.1:" + port, "--username=sysadmin",
      "--primaryFile=" + file, "--dDocName=REPORT", "--dDocType=Document", "--dSecurityGroup=Public");
    assertEquals("0", run[0], run[1]);
    // REPORT's highest dID is the revision just uploaded, which must be revision 2.
    String dID = sql("SELECT MAX(dID) FROM Revisions WHERE dDocName = 'REPORT'");
    assertEquals("2", sql("SELECT dRevisionID FROM Revisions WHERE dID = " + dID));
    // The file is stored in the host's vault under its dID, with its own file name.
    assertEquals("second quarter", new String(Files.readAllBytes(new File(dir, "host/vault/" + dID + "/report2.txt").toPath())));
    // the security group is required
    run = runMain(oracle.ucm.client.UploadTool.class, "--url=idc://127.0.0.1:" + port, "--username=sysadmin",
      "--primaryFile=" + file, "--dDocType=Document");
    assertEquals("1", run[0], run[1]);
    // Without dSecurityGroup, the tool exits 1 and names the field.
    assertTrue(run[1].contains("dSecurityGroup"), run[1]);
  }

  @Test
  void webServiceUploadToolChecksInADirectoryOnThreads() throws Exception
  {
    File folder = new File(dir, "batch");
    folder.mkdirs();
    Files.write(new File(folder, "a.txt").toPath(), "a".getBytes());
    Files.write(new File(folder, "b.txt").toPath(), "b".getBytes());
    // Two files are checked in from the folder on two threads, each as a new item with its file
    // name as dOriginalName.
    String[] run = runMain(oracle.ucm.idcws.client.UploadTool.class, "--url=http://127.0.0.1:" + port + "/idcws",
      "--username=sysadmin", "--password=x", "--directory=" + folder, "--threads=2", "--dDocType=Document",
      "--dSecurityGroup=Public");
    assertEquals("0", run[0], run[1]);
    assertEquals("2", sql("SELECT COUNT(*) FROM Documents WHERE dOriginalName IN ('a.txt', 'b.txt')"));
    run = runMain(oracle.ucm.idcws.client.SearchTool.class, "--url=http://127.0.0.1:" + port + "/idcws",
      "--username=sysadmin", "--password=x", "--dDocTitle=b.txt");
    assertEquals("0", run[0], run[1]);
    // The web-service search by the title b.txt finds that upload and leaves REPORT out.
    assertTrue(run[1].contains("b.txt") && !run[1].contains("REPORT"), run[1]);
  }

  @Test
  void storageToolsMoveDocumentsToTheTargetRule() throws Exception
  {
    DataBinder rule = new DataBinder(SharedObjects.getEnvironment());
    rule.putLocal("pName", "DefaultFileStore");
    rule.putLocal("StorageRule", "SecureFile");
    rule.putLocal("StorageType", "JDBC");
    // DefaultFileStore is given the rule SecureFile of type JDBC, which the storage runs below
    // migrate to.
    assertEquals(null, Host.runService("FS_EDIT_STORAGE_RULE", rule).getLocal("StatusMessageKey"));
    String url = "--url=http://127.0.0.1:" + port;
    // a dry run through the web service only reports the candidate
    String[] run = runMain(oracle.ucm.idcws.client.JarEntryClass.class, "storage", url + "/idcws", "--username=sysadmin",
      "--password=x", "--storageRule=SecureFile");
    assertEquals("0", run[0], run[1]);
    assertTrue(run[1].contains("dID 1 is a candidate"), run[1]);
    // COALESCE maps a null xStorageRule to an empty string, so the unmigrated row compares as "".
    assertEquals("", sql("SELECT COALESCE(xStorageRule, '') FROM DocMeta WHERE dID = 1"));
    run = runMain(oracle.ucm.client.JarEntryClass.class, "storage", url + "/idcplg", "--username=sysadmin",
      "--storageRule=SecureFile", "--dryRun=false");
    assertEquals("0", run[0], run[1]);
    // A real run over /idcplg sets the rule of REPORT's dID 1 to SecureFile.
    assertEquals("SecureFile", sql("SELECT xStorageRule FROM DocMeta WHERE dID = 1"));
    run = runMain(oracle.ucm.client.JarEntryClass.class, "storage", url + "/idcplg", "--username=sysadmin",
      "--storageRule=SecureFile", "--dryRun=false");
    // A second run finds dID 1 already on that rule.
    assertTrue(run[1].contains("dID 1 is already migrated"), run[1]);
    // a rule the file store does not have stops the tool
    run = runMain(oracle.ucm.client.StorageTool.class, url + "/idcplg", "--username=sysadmin", "--storageRule=Nowhere");
    assertEquals("1", run[0], run[1]);
    assertTrue(run[1].contains("\"Nowhere\" not found"), run[1]);
  }

  @Test
  void sampleClientPingsTheServerAsItsUser() throws Exception
  {
    // SampleClient is in the default package, so it is loaded by name.
    Class<?> sample = Class.forName("SampleClient");
    String[] run = runMain(sample, "-IntradocServerPort=" + port);
    assertEquals("0", run[0], run[1]);
    // The sample's output shows requests made both as sysadmin and as newuser.
    assertTrue(run[1].contains("dUser=sysadmin") && run[1].contains("dUser=newuser"), run[1]);
    // with no server at the port the client reports the failure
    int free;
    // Binding port 0 and closing the socket at once gives a port with nothing listening on it.
    try (java.net.ServerSocket socket = new java.net.ServerSocket(0))
    {
      free = socket.getLocalPort();
    }
    run = runMain(sample, "-IntradocServerPort=" + free);
    assertEquals("1", run[0], run[1]);
    // The failure is reported with the csUnableToConnectToServer key and exit status 1.
    assertTrue(run[1].contains("csUnableToConnectToServer"), run[1]);
  }
}

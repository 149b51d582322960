/*
 * Starts a host, opens its HTTP listener on a free port and checks in a document. It then runs
 * UCMActions through its main with a parameter file naming the server URL, the user and a script.
 * The script calls DOC_INFO_BY_NAME, saves the response's title in a variable and logs it, so the
 * title showing in the output proves the round trip. After the listener stops, the same file is
 * run again to check the exit code and message when the server cannot be reached.
 */
package oracle.fmwplatform.wcc.customactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import oracle.ucm.ClientToolsTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;
import zendatra.host.HostListener;
import zendatra.shared.SharedObjects;

/** The platform's custom action: the provisioning script driver run against the host's listener. */
public class UCMActionsTest
{
  @TempDir
  File dir;

  @Test
  void provisioningRunsTheScriptAgainstTheServerAndReportsWhatStoppedIt() throws Exception
  {
    Host.start(new File(dir, "host"));
    // Port 0 lets the system pick a free port, which is read back from the server's address for
    // the script's URL.
    HttpServer server = HostListener.listen(0);
    try
    {
      // The binder starts from the shared environment values, then gets the check-in fields and
      // the file's path.
      DataBinder binder = new DataBinder(SharedObjects.getEnvironment());
      binder.putLocal("dDocName", "SETUP");
      binder.putLocal("dDocTitle", "Provisioned");
      binder.putLocal("dDocType", "Document");
      binder.putLocal("dSecurityGroup", "Public");
      File file = new File(dir, "setup.txt");
      Files.write(file.toPath(), "setup".getBytes(StandardCharsets.UTF_8));
      binder.putLocal("primaryFile", "setup.txt");
      binder.putLocal("primaryFile:path", file.getPath());
      assertEquals(null, Host.runService("CHECKIN_UNIVERSAL", binder).getLocal("StatusMessageKey"));
      File script = new File(dir, "setup.def");
      // Each m+= line appends a script step. AllowSubstitutions lets $$title expand to the saved
      // title.
      String lines = "url=http://127.0.0.1:" + server.getAddress().getPort() + "/idcplg\nuser=sysadmin\n"
        + "AllowSubstitutions=true\nm+=callService DOC_INFO_BY_NAME dDocName SETUP\n"
        + "m+=saveResponseBinderLocalDataPropertyToVariable title dDocTitle\nm+=log $$title\n";
      Files.write(script.toPath(), lines.getBytes(StandardCharsets.UTF_8));
      // runMain returns the exit code and then the output; 0 means the script ran to its end.
      String[] run = ClientToolsTest.runMain(UCMActions.class, "parameterfile=" + script);
      assertEquals("0", run[0], run[1]);
      assertTrue(run[1].contains("\nProvisioned\n"), run[1]);
    }
    finally
    {
      server.stop(0);
    }
    // the driver's failure ends the action with its cause's message
    String[] run = ClientToolsTest.runMain(UCMActions.class, "parameterfile=" + new File(dir, "setup.def"));
    // The listener is stopped by now, so the run exits with 1 and prints the RuntimeException that
    // names the unreachable URL.
    assertEquals("1", run[0], run[1]);
    assertTrue(run[1].contains("java.lang.RuntimeException: Unable to reach http://127.0.0.1:"), run[1]);
  }
}

/*
 * Checks that the content server feeds monitoring sensors. Each test writes
 * IsHostedInAppServer=true into config.cfg before starting the host. Monitor trace messages then
 * carry counts to the connection sensors, and LocalizationQuery, WorkflowQuery and
 * ConfigEntryQuery fill their own noun's sensors when getInfo runs. Values are read back by noun
 * path and sensor name.
 */
package norsator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import oracle.dms.instrument.Noun;
import oracle.dms.instrument.Sensor;
import oracle.dms.instrument.State;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.common.Report;
import zendatra.data.DataBinder;
import zendatra.host.Host;

class DmsReportTest
{
  @TempDir
  File dir;

  /**
   * Finds the sensor with that name under the noun path and returns its value as a State. It
   * returns null when no sensor has the name, and a matching sensor that is not a State throws
   * ClassCastException.
   */
  Object value(String noun, String name)
  {
    for (Sensor sensor : Noun.get(noun).getSensors())
    {
      if (sensor.getName().equals(name))
      {
        return ((State) sensor).getValue();
      }
    }
    return null;
  }

  @Test
  void theServersMonitorMessagesReachTheirSensors() throws Exception
  {
    new File(dir, "config").mkdirs();
    Files.writeString(new File(dir, "config/config.cfg").toPath(), "IsHostedInAppServer=true\n");
    Host.start(dir);
    // Trace messages in the monitor section carry a count, and each key goes to its own sensor: 7
    // to activeThreads and 3 to activeDatabaseConnections.
    Report.trace("monitor", null, "csMonitorThreadCount", 7);
    Report.trace("monitor", null, "csMonitorActiveDbConnections", 3);
    assertEquals(7, value("/dmsGeneric/CS_Connections", "activeThreads"));
    assertEquals(3, value("/dmsGeneric/CS_Connections", "activeDatabaseConnections"));

    // the localization query's poll: its string counts and lookup timing
    new LocalizationQuery(0).getInfo();
    // With no strings indexed, usingStringIndex reads as the text false and the key count as 0;
    // the run time is text ending in ms.
    assertEquals("false", value("/dmsLocalization/CS_Localization", "usingStringIndex"));
    assertEquals(0, value("/dmsLocalization/CS_Localization", "stringKeyCount"));
    assertEquals(true, ((String) value("/dmsLocalization/CS_Localization", "testRunTime")).endsWith(" ms"));
  }

  @Test
  void theWorkflowAndConfigurationPollsReadTheRunningServer() throws Exception
  {
    new File(dir, "config").mkdirs();
    Files.writeString(new File(dir, "config/config.cfg").toPath(), "IsHostedInAppServer=true\n");
    Host.start(dir);
    Files.writeString(new File(dir, "a.txt").toPath(), "memo");
    // Each array is a service name followed by name and value pairs. They run in order: check in a
    // document, add a workflow, give it one step for sysadmin, add the document and start the
    // workflow.
    for (String[] request : new String[][] {{"CHECKIN_UNIVERSAL", "dDocName", "MEMO1", "dDocTitle", "Memo", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "a.txt", "primaryFile:path", new File(dir, "a.txt").getPath()},
      {"ADD_WORKFLOW", "dWfName", "Review", "dSecurityGroup", "Public"},
      {"ADD_WORKFLOWSTEP", "dWfName", "Review", "dWfStepName", "Legal", "dUsers", "sysadmin"},
      {"ADD_WORKFLOWDOCUMENTS", "dWfName", "Review", "dDocName", "MEMO1"}, {"WORKFLOW_START", "dWfName", "Review"}})
    {
      DataBinder binder = new DataBinder();
      // Starts at 1 because index 0 holds the service name.
      for (int i = 1; i < request.length; i += 2)
      {
        binder.putLocal(request[i], request[i + 1]);
      }
      Host.runService(request[0], binder);
    }

    // the monitors' polls of each minute: the documents in a workflow, the settings' key events
    WorkflowQuery workflows = new WorkflowQuery(0);
    // The query is handed the host's workspace by field before polling, so its poll reads the
    // running server's database.
    workflows.workSpace = Host.getWorkspace();
    workflows.getInfo();
    assertEquals(1, value("/dmsWorkflow/CS_Workflow", "documentsInWorkflow"));
    // getInfo is called through reflection with access turned on. The poll must count at least one
    // environment key.
    Method configuration = ConfigEntryQuery.class.getDeclaredMethod("getInfo");
    configuration.setAccessible(true);
    configuration.invoke(new ConfigEntryQuery(0));
    assertTrue((Integer) value("/dmsConfigEntry/CS_ConfigEntry", "envKeyCount") > 0);
  }
}

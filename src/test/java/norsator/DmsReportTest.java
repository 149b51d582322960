package norsator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import oracle.dms.instrument.Noun;
import oracle.dms.instrument.Sensor;
import oracle.dms.instrument.State;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.common.Report;
import zendatra.host.Host;

class DmsReportTest
{
  @TempDir
  File dir;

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
    Report.trace("monitor", null, "csMonitorThreadCount", 7);
    Report.trace("monitor", null, "csMonitorActiveDbConnections", 3);
    assertEquals(7, value("/dmsGeneric/CS_Connections", "activeThreads"));
    assertEquals(3, value("/dmsGeneric/CS_Connections", "activeDatabaseConnections"));

    // the localization query's poll: its string counts and lookup timing
    new LocalizationQuery(0).getInfo();
    assertEquals("false", value("/dmsLocalization/CS_Localization", "usingStringIndex"));
    assertEquals(0, value("/dmsLocalization/CS_Localization", "stringKeyCount"));
    assertEquals(true, ((String) value("/dmsLocalization/CS_Localization", "testRunTime")).endsWith(" ms"));
  }
}

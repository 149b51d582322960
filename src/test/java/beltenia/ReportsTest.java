/*
 * Each test starts the host on a fresh temporary directory and runs one report service through it.
 * It then checks what the service leaves behind: the XML file of a report type's sample data, or
 * the job file that scheduling a report writes under data/scheduledjobs/active.
 */
package beltenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;

class ReportsTest
{
  @TempDir
  File dir;

  @Test
  void theSampleDataOfAReportTypeIsWrittenAsXml() throws Exception
  {
    Host.start(dir);
    DataBinder b = new DataBinder();
    b.putLocal("rpReportType", "Documents");
    DataBinder out = Host.runService("RP_EXPORT_XML_DATA", b);
    String xml = Files.readString(new File(out.getLocal("rpInputFile")).toPath());
    // The file must begin with the XML declaration, a CRLF and the report type's name as the root
    // element. The whole file is the failure message, so a mismatch shows what was written.
    assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<Documents>"), xml);
    assertTrue(xml.contains("\t\t<xStorageRule>xStorageRule(3)</xStorageRule>"), xml);
  }

  @Test
  void aScheduledReportIsAJobThatRunsTheReport() throws Exception
  {
    Host.start(dir);
    DataBinder b = new DataBinder();
    b.putLocal("dDocName", "REPORT1");
    b.putLocal("xReportIsScheduled", "1");
    b.putLocal("xReportScheduledInterval", "1d");
    Host.runService("RP_SET_SCHEDULED_VALUES", b);
    // The job file is named after the document, lower-cased behind a fixed prefix, so REPORT1 is
    // read back as wwrpreportprefix_report1.hda.
    DataBinder job = zendatra.resource.ResourceUtils.readDataBinder(new File(dir, "data/scheduledjobs/active").getPath(),
      "wwrpreportprefix_report1.hda");
    assertEquals("RP_RUN_SCHEDULED_REPORT", job.getLocal("sjCommand"));
    assertEquals("REPORT1", job.getLocal("sjReportDocName"));
    assertEquals("", job.getLocal("sjDisabled"));
  }
}

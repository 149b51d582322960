package cymevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cymevik.agent.AgentManager;
import cymevik.server.RefServerManager;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.common.IdcStringBuilder;
import zendatra.data.DataBinder;
import zendatra.host.Host;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

/** The refinery's jobs, through the host started with the refinery's components. */
class RefineryTest
{
  @TempDir
  File dir;

  /** The server-wide settings the refinery's start changes, put back for the tests after these. */
  String[][] m_keyDirMap;
  String m_tempDir;

  @BeforeEach
  void start() throws Exception
  {
    m_keyDirMap = DirectoryLocator.m_keyDirMap;
    m_tempDir = DataBinder.getTemporaryDirectory();
    System.setProperty("host.components", "refinery");
    System.setProperty("host.dir", dir.getPath());
    Host.start(dir);
  }

  @AfterEach
  void stop()
  {
    System.clearProperty("host.components");
    System.clearProperty("host.dir");
    DirectoryLocator.m_keyDirMap = m_keyDirMap;
    DataBinder.setTemporaryDirectory(m_tempDir);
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

  /** A job package: conversiondata.hda naming the conversion and the job, and the native file. */
  File jobZip(String job, String conversion, String inFile, byte[] content) throws Exception
  {
    File zip = new File(dir, "job" + job + ".zip");
    String data = "@Properties LocalData\nInFile=" + inFile + "\nOutFile=out.pdf\ndConversion=" + conversion
      + "\ndConvJobID=" + job + "\ndDocName=DOC1\ndID=1\n@end\n";
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
    {
      out.putNextEntry(new ZipEntry("conversiondata.hda"));
      out.write(data.getBytes(StandardCharsets.UTF_8));
      out.putNextEntry(new ZipEntry(inFile));
      out.write(content);
    }
    return zip;
  }

  DataBinder convert(String agent, String conversion, String inFile, byte[] content) throws Exception
  {
    return Host.runService("DO_CONVERSION", binder("requestData",
      "@Properties LocalData\nAgent_Name=" + agent + "\ndConvJobID=7\n@end\n",
      "ZipFile:path", jobZip("7", conversion, inFile, content).getPath()));
  }

  static boolean isPdf(byte[] data)
  {
    return new String(data, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-");
  }

  @Test
  void doConversionExportsTextToPdf() throws Exception
  {
    DataBinder binder = convert("direct1", "PDFExport", "note.txt", "Hello refinery\n".getBytes(StandardCharsets.UTF_8));
    assertEquals("Converted", binder.getLocal("dConversionState"));
    assertEquals("1", binder.getLocal("JobAccepted"));
    assertTrue(isPdf(Files.readAllBytes(new File(binder.getLocal("RefineryPrimaryConvertedPath")).toPath())));
  }

  @Test
  void doConversionFailsOnWhatTheEngineCannotExport() throws Exception
  {
    DataBinder binder = convert("direct2", "PDFExport", "data.bin", new byte[] {0, 1, 2, 3});
    assertEquals("Failed", binder.getLocal("dConversionState"));
  }

  @Test
  void jobsOfUnknownConversionsAreRejected() throws Exception
  {
    DataBinder binder = Host.runService("SUBMIT_JOB_DATA", binder("Agent_Name", "direct3", "dConvJobID", "8",
      "dConversion", "NoSuchConversion"));
    assertEquals("0", binder.getLocal("JobCanAccept"));
    binder = Host.runService("SUBMIT_JOB_DATA", binder("Agent_Name", "direct3", "dConvJobID", "9",
      "dConversion", "PDFExport"));
    assertEquals("1", binder.getLocal("JobCanAccept"));
  }

  /** IdcRefinery's start: the refinery server and its queues convert a submitted job. */
  @Test
  void refineryConvertsSubmittedJobsThroughItsQueues() throws Exception
  {
    SharedObjects.putEnvironmentValue("ZendatraServerPort", "0");
    RefServerManager manager = new RefServerManager();
    manager.init();
    manager.serviceStart(0, 0);
    try
    {
      DataBinder binder = Host.runService("SUBMIT_JOB_FOR_CONVERSION", binder("Agent_Name", "queued1",
        "dConvJobID", "21", "dConversion", "PDFExport",
        "ZipFile:path", jobZip("21", "PDFExport", "note.txt", "queued\n".getBytes(StandardCharsets.UTF_8)).getPath()));
      assertEquals("1", binder.getLocal("JobAccepted"));
      for (int i = 0; i < 60 && !"0".equals(binder.getLocal("IsAgentPostConvertedQueueEmpty")); i++)
      {
        Thread.sleep(500);
        binder = Host.runService("CHECK_FOR_CONVERTED_WORK", binder("Agent_Name", "queued1", "dConvJobID", "21"));
      }
      binder = Host.runService("PULL_CONVERTED_WORK", binder("Agent_Name", "queued1", "dConvJobID", "21"));
      assertEquals("Converted", binder.getLocal("dConversionState"));
      try (ZipFile zip = new ZipFile(binder.getLocal("DownloadFilePath")))
      {
        ZipEntry pdf = zip.getEntry(binder.getLocal("RefineryConvertedFile"));
        assertNotNull(pdf);
        assertTrue(isPdf(zip.getInputStream(pdf).readAllBytes()));
      }
    }
    finally
    {
      AgentManager.getAgentsQueueData("queued1").stopMonitor();
    }
  }

  @Test
  void auditReportCountsTheAgentsJobs() throws Exception
  {
    Host.runService("SUBMIT_JOB_DATA", binder("Agent_Name", "audited1", "dConvJobID", "9", "dConversion", "PDFExport"));
    DataBinder binder = binder();
    Service cxt = Host.createContext(binder);
    IdcStringBuilder report = new IdcStringBuilder();
    cxt.setCachedObject("requestAuditStatisticsReport:parameters", new Object[] {report, null, null, 2000});
    Host.fireFilter("requestAuditStatisticsReport", binder, cxt);
    assertTrue(report.toString().contains("***Inbound Refinery Agent audited1 Audit Report***"));
  }

  @Test
  void timeoutOptionsAreSavedAndLoaded() throws Exception
  {
    DataBinder binder = Host.runService("SAVE_TIMEOUT_OPTIONS", binder("PDFExportTimeOut#max", "20"));
    assertNotEquals("-1", binder.getLocal("StatusCode"));
    binder = Host.runService("LOAD_TIMEOUT_OPTIONS", binder());
    assertEquals("20", binder.getLocal("PDFExportTimeOut#max"));
    assertEquals("1", binder.getLocal("PDFExportTimeOut#min"));
    binder = Host.runService("SAVE_TIMEOUT_OPTIONS", binder("PDFExportTimeOut#max", "ten"));
    assertEquals("-1", binder.getLocal("StatusCode"));
  }

  /** The PDF converter needs Windows: elsewhere its install turns queue monitoring off and alerts. */
  @Test
  void pdfConverterInstallDisablesQueuesOffWindows() throws Exception
  {
    System.setProperty("host.components", "refinery,refinery-win32");
    Host.start(dir);
    assertEquals("1", SharedObjects.getEnvironmentValue("DisableQueueMonitoring"));
    assertNotNull(SharedObjects.getTable("Alerts").findRow(0, "pdfunsupported"));
    DataBinder binder = Host.runService("LOAD_INDESIGN_OPTIONS", binder());
    assertNotEquals("-1", binder.getLocal("StatusCode"));
  }
}

/*
 * Runs the refinery's services end to end in a host started with the refinery component on each
 * test's own temporary directory. Most conversion tests build a job package with jobZip, which
 * holds a conversiondata.hda and the native file. They pass its path to DO_CONVERSION through
 * convert, then read the state, message and converted path from the returned binder. The m_values
 * and m_renditions fields add local data and result sets to the next package, so a test sets them
 * before converting. start saves the static directory map and temporary directory, and stop
 * restores them and stops the queue monitor of each listed agent. Some tests launch a child JVM or
 * an in-VM JMS broker and wait in bounded loops or timed receives.
 */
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
  /**
   * JUnit supplies a fresh directory for each test method. It serves as the host directory and as
   * the place job packages are written.
   */
  @TempDir
  File dir;

  /** The server-wide settings the refinery's start changes, put back for the tests after these. */
  String[][] m_keyDirMap;
  String m_tempDir;

  @BeforeEach
  void start() throws Exception
  {
    // These are read before Host.start, so the values put back in stop are the ones from before
    // this test's start.
    m_keyDirMap = DirectoryLocator.m_keyDirMap;
    m_tempDir = DataBinder.getTemporaryDirectory();
    // The system properties choose the components and home the host loads. stop clears them so
    // later tests in the same JVM don't inherit them.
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
    // The agent list's keys are agent names, which are cast to String to look up each agent's
    // queue data.
    for (Object agent : AgentManager.getAgentList().keySet())
    {
      AgentManager.getAgentsQueueData((String) agent).stopMonitor();
    }
  }

  static DataBinder binder(String... keyValues)
  {
    // The binder is built over the shared environment so services see the server's settings. As in
    // the query test's run helper, keyValues must come in pairs.
    DataBinder binder = new DataBinder(SharedObjects.getEnvironment());
    for (int i = 0; i < keyValues.length; i += 2)
    {
      binder.putLocal(keyValues[i], keyValues[i + 1]);
    }
    return binder;
  }

  /** The additional renditions a job's data may list, and values of its own. */
  String m_renditions = "";
  String m_values = "";

  /** A job package: conversiondata.hda naming the conversion and the job, and the native file. */
  File jobZip(String job, String conversion, String inFile, byte[] content) throws Exception
  {
    // The package is named after the job id, so a second package with the same id in one test
    // overwrites the first.
    File zip = new File(dir, "job" + job + ".zip");
    // m_values lines go inside the LocalData block before @end, and m_renditions goes after it, so
    // m_renditions must be complete @ResultSet blocks. OutFile is always out.pdf and dDocType is
    // always Invoice.
    String data = "@Properties LocalData\nInFile=" + inFile + "\nOutFile=out.pdf\ndConversion=" + conversion
      + "\ndConvJobID=" + job + "\ndDocName=DOC1\ndID=1\ndDocType=Invoice\ndFormat=application/octet-stream\n" + m_values + "@end\n"
      + m_renditions;
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
    {
      // The data entry comes first, then the native file under the name given as InFile.
      out.putNextEntry(new ZipEntry("conversiondata.hda"));
      out.write(data.getBytes(StandardCharsets.UTF_8));
      out.putNextEntry(new ZipEntry(inFile));
      out.write(content);
    }
    return zip;
  }

  /**
   * The job id is 7 both in the request and in the package. Tests tell their jobs apart by agent
   * name.
   */
  DataBinder convert(String agent, String conversion, String inFile, byte[] content) throws Exception
  {
    return Host.runService("DO_CONVERSION", binder("requestData",
      "@Properties LocalData\nAgent_Name=" + agent + "\ndConvJobID=7\n@end\n",
      "ZipFile:path", jobZip("7", conversion, inFile, content).getPath()));
  }

  static boolean isPdf(byte[] data)
  {
    // Compares the first five bytes, read as Latin-1, with the PDF header. Data shorter than five
    // bytes throws instead of returning false.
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
    // Four binary bytes with a .bin name are the input the export is expected to fail on.
    DataBinder binder = convert("direct2", "PDFExport", "data.bin", new byte[] {0, 1, 2, 3});
    assertEquals("Failed", binder.getLocal("dConversionState"));
  }

  @Test
  void xmlExportWritesTheDocumentAsXml() throws Exception
  {
    DataBinder binder = convert("direct4", "XmlExport", "note.txt", "a < b\n".getBytes(StandardCharsets.UTF_8));
    assertEquals("Converted", binder.getLocal("dConversionState"));
    String xml = new String(Files.readAllBytes(new File(binder.getLocal("RefineryPrimaryConvertedPath")).toPath()),
      StandardCharsets.UTF_8);
    // The less-than sign in the text must come back escaped inside the text element.
    assertTrue(xml.contains("<text>a &lt; b"), xml);
  }

  /** An Office file with macros is scrubbed, then passed through as the web-viewable. */
  @Test
  void scrubbingLeavesOutTheMacros() throws Exception
  {
    // Builds a minimal macro-enabled Word package in memory: a document part plus a vbaProject.bin
    // part.
    java.io.ByteArrayOutputStream docm = new java.io.ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(docm))
    {
      out.putNextEntry(new ZipEntry("word/document.xml"));
      out.write("<doc/>".getBytes(StandardCharsets.UTF_8));
      out.putNextEntry(new ZipEntry("word/vbaProject.bin"));
      out.write(new byte[] {1, 2});
    }
    DataBinder binder = convert("direct5", "MSOfficeScrub", "report.docm", docm.toByteArray());
    assertEquals("Converted", binder.getLocal("dConversionState"), binder.getLocal("dConvMessage"));
    try (ZipFile zip = new ZipFile(binder.getLocal("RefineryPrimaryConvertedPath")))
    {
      assertNotNull(zip.getEntry("word/document.xml"));
      assertEquals(null, zip.getEntry("word/vbaProject.bin"));
    }
  }

  /** The thumbnail rendition of an image, at most 100 pixels wide, beside the native file. */
  @Test
  void thumbnailOfAnImage() throws Exception
  {
    java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB),
      "png", png);
    // A one-row AdditionalRenditions set with four columns. Its row names the production step
    // CreateThumbnail with the jpg extension.
    m_renditions = "@ResultSet AdditionalRenditions\n4\nrenFlag\nrenExtension\nrenLabel\nrenProductionStep\n"
      + "T\njpg\nThumbnail\nCreateThumbnail\n@end\n";
    DataBinder binder = convert("direct6", "Thumbnail", "pic.png", png.toByteArray());
    assertEquals("Converted", binder.getLocal("dConversionState"), binder.getLocal("dConvMessage"));
    assertEquals("CreateThumbnail", binder.getLocal("AdditionalRenditions"));
    File[] thumbs = new File(binder.getLocal("RefineryPrimaryConvertedPath")).getParentFile()
      .listFiles((d, n) -> n.endsWith(".jpg"));
    // The thumbnail is found by its .jpg extension beside the converted file. A 300 pixel wide
    // source is expected at 100 pixels wide.
    assertEquals(100, javax.imageio.ImageIO.read(thumbs[0]).getWidth());
  }

  /** The digital asset's image renditions of its rendition set, packed in the renditions zip. */
  @Test
  void digitalMediaRenditionsArePackaged() throws Exception
  {
    java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(800, 600, java.awt.image.BufferedImage.TYPE_INT_RGB),
      "png", png);
    // xPackagedConversions names the rendition set, and the renditions row asks for a zip
    // rendition made by step BRANOLIO.
    m_values = "xPackagedConversions=DamImageRenditions\n";
    m_renditions = "@ResultSet AdditionalRenditions\n4\nrenFlag\nrenExtension\nrenLabel\nrenProductionStep\n"
      + "Z\nzip\nRenditions\nBRANOLIO\n@end\n";
    DataBinder binder = convert("direct7", "DigitalMedia", "asset.png", png.toByteArray());
    assertEquals("Converted", binder.getLocal("dConversionState"), binder.getLocal("dConvMessage"));
    File[] zips = new File(binder.getLocal("RefineryPrimaryConvertedPath")).getParentFile()
      .listFiles((d, n) -> n.endsWith(".zip"));
    try (ZipFile zip = new ZipFile(zips[0]))
    {
      assertNotNull(zip.getEntry("manifest.hda"));
      // From an 800 by 600 source, web.jpg is expected 640 wide and preview.png 200 wide.
      assertEquals(640, javax.imageio.ImageIO.read(zip.getInputStream(zip.getEntry("web.jpg"))).getWidth());
      assertEquals(200, javax.imageio.ImageIO.read(zip.getInputStream(zip.getEntry("preview.png"))).getWidth());
    }
  }

  /** The manifest of a PNG without a resolution chunk still lists the native image's details. */
  @Test
  void imageDetailsOfAPngWithoutResolutionAreInTheManifest() throws Exception
  {
    m_values = "xPackagedConversions=DamImageRenditions\n";
    m_renditions = "@ResultSet AdditionalRenditions\n4\nrenFlag\nrenExtension\nrenLabel\nrenProductionStep\n"
      + "Z\nzip\nRenditions\nBRANOLIO\n@end\n";
    DataBinder binder = convert("direct8", "DigitalMedia", "asset.png", png());
    File[] zips = new File(binder.getLocal("RefineryPrimaryConvertedPath")).getParentFile()
      .listFiles((d, n) -> n.endsWith(".zip"));
    try (ZipFile zip = new ZipFile(zips[0]))
    {
      String manifest = new String(zip.getInputStream(zip.getEntry("manifest.hda")).readAllBytes(), StandardCharsets.UTF_8);
      // width=300 is the native image's own width from png().
      assertTrue(manifest.contains("width=300"), manifest);
    }
  }

  /** A job signed off over JMS goes to its agent's history, where GET_JOB_HISTORY finds it. */
  @Test
  void signedOffJobsAreInTheHistory() throws Exception
  {
    convert("history1", "PassThru", "note.txt", "kept\n".getBytes(StandardCharsets.UTF_8));
    // The sign-off carries the job's data as HDA text in requestData, with the same agent and job
    // id 7 as the conversion.
    Host.runService("SIGN_OFF_COMPLETED_JOB_OVER_JMS", binder("requestData",
      "@Properties LocalData\nAgent_Name=history1\ndConvJobID=7\ndConversion=PassThru\n@end\n"));
    DataBinder binder = Host.runService("GET_JOB_HISTORY", binder("Agent_Name", "history1", "dConvJobID", "7"));
    // The whole local data is the failure message, so a missing job shows what the service did
    // return.
    assertEquals("1", binder.getLocal("FoundJob"), binder.getLocalData().toString());
    assertEquals("PassThru", binder.getLocal("dConversion"));
  }

  /** The XML export transformed by the stylesheet the package holds for the document's type. */
  @Test
  void xslTransformUsesTheTypesStylesheet() throws Exception
  {
    File zip = jobZip("11", "XSLTransform", "inv.txt", "Total 42\n".getBytes(StandardCharsets.UTF_8));
    // The stylesheet is written into the finished package through a zip file system. Closing the
    // file system writes the zip back before DO_CONVERSION reads it.
    try (java.nio.file.FileSystem fs = java.nio.file.FileSystems.newFileSystem(zip.toPath()))
    {
      // The stylesheet's name invoice.xsl goes with the package's dDocType of Invoice.
      Files.write(fs.getPath("invoice.xsl"), ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:template match='/'><invoice><xsl:value-of select='normalize-space(.)'/></invoice></xsl:template>"
        + "</xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
    }
    DataBinder binder = Host.runService("DO_CONVERSION", binder("requestData",
      "@Properties LocalData\nAgent_Name=xslt1\ndConvJobID=11\n@end\n", "ZipFile:path", zip.getPath()));
    assertEquals("Converted", binder.getLocal("dConversionState"), binder.getLocal("dConvMessage"));
    String xml = new String(Files.readAllBytes(new File(binder.getLocal("RefineryPrimaryConvertedPath")).toPath()),
      StandardCharsets.UTF_8);
    // normalize-space turns the exported "Total 42\n" into "Total 42", so the output ends with the
    // invoice element.
    assertTrue(xml.endsWith("<invoice>Total 42</invoice>"), xml);
  }

  /** The web-viewable of a conversion through a stand-in of an outside program (stubs/bin), once converted. */
  File converted(String agent, String conversion, String inFile, byte[] content) throws Exception
  {
    // Fails the test with the conversion message unless the job converted, then returns the
    // web-viewable file.
    DataBinder binder = convert(agent, conversion, inFile, content);
    assertEquals("Converted", binder.getLocal("dConversionState"), binder.getLocal("dConvMessage"));
    return new File(binder.getLocal("RefineryPrimaryConvertedPath"));
  }

  static byte[] png() throws Exception
  {
    java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
    // The image is a 300 by 200 RGB image with every pixel left at zero, written as PNG.
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB),
      "png", png);
    return png.toByteArray();
  }

  @Test
  void postscriptIsDistilled() throws Exception
  {
    // A minimal PostScript page, encoded as Latin-1.
    File pdf = converted("tools1", "PostscriptToPDF", "report.ps",
      "%!PS\n72 700 moveto (Quarterly report) show\nshowpage\n".getBytes(StandardCharsets.ISO_8859_1));
    assertTrue(isPdf(Files.readAllBytes(pdf.toPath())));
  }

  @Test
  void imagesAreCompressedToPdf() throws Exception
  {
    assertTrue(isPdf(Files.readAllBytes(converted("tools2", "PDFCompress", "scan.png", png()).toPath())));
  }

  @Test
  void frameMakerDocumentsBecomePdf() throws Exception
  {
    File pdf = converted("tools3", "FrameMaker", "guide.mif",
      "<MIFFile 7.00>\n<Para <ParaLine <String `Setup'> > >\n".getBytes(StandardCharsets.ISO_8859_1));
    assertTrue(isPdf(Files.readAllBytes(pdf.toPath())));
  }

  /** Without a renditions set of its own, the job's thumbnail is the refinery's rendition T. */
  @Test
  void alchemyThumbnailOfAnImage() throws Exception
  {
    File web = converted("tools4", "AlchemyThumbnail", "pic.png", png());
    assertTrue(new File(web.getParentFile(), "7@t.jpg").isFile());
  }

  /** The forms program fills the forms data file's fields; the Office program saves HTML. */
  @Test
  void formsAndOfficeDocumentsRunTheirSubSteps() throws Exception
  {
    // The forms data names its form PDF by URL and fills a single field.
    File fdf = converted("tools5", "FDF", "order.fdf", ("%FDF-1.2\n1 0 obj\n<< /FDF << /F (http://localhost/cs/forms/order.pdf)"
      + " /Fields [ << /T (name) /V (Jane) >> ] >> >>\nendobj\ntrailer\n<< /Root 1 0 R >>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
    assertTrue(fdf.isFile(), fdf.getPath());
    // The filled form is written to out.pdf, the OutFile every jobZip package names.
    assertTrue(isPdf(Files.readAllBytes(new File(fdf.getParentFile(), "out.pdf").toPath())));

    java.io.ByteArrayOutputStream docx = new java.io.ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(docx))
    {
      out.putNextEntry(new ZipEntry("word/document.xml"));
      out.write("<w:document><w:p><w:r><w:t>Minutes</w:t></w:r></w:p></w:document>".getBytes(StandardCharsets.UTF_8));
    }
    File html = converted("tools6", "MSOfficeHtml", "minutes.docx", docx.toByteArray());
    assertTrue(new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8).contains("<p>Minutes</p>"));
  }

  /**
   * A video of the rendition set xVideoRenditions names goes through the transcoder to the media
   * location its format maps to, listed in the zip rendition; without a set it is a transcoding
   * factory's job, which wants its staging directory.
   */
  @Test
  void videoRenditionsAreTranscodedToTheMediaLocation() throws Exception
  {
    // With DAMMediaSubPath media/doc1/ and dRevLabel 2, the transcoded video is expected at
    // weblayout/media/doc1/doc1~2~web.mp4.
    m_values = "xVideoRenditions=DamVideoRenditions\nDAMMediaSubPath=media/doc1/\ndRevLabel=2\n";
    // Three result sets go after the LocalData block. The first is a DamMedia location rooted at
    // /media/, the second maps mp4 to that location, and the third asks for the zip rendition that
    // holds the manifest.
    m_renditions = "@ResultSet MediaServerLocations\n5\nmslLocationID\nmslRootPath\nmslUrlRoot\nmslType\nmslEnabled\n"
      + "DamMedia\n/media/\nhttp://localhost/media/\nlocal\n1\n@end\n"
      + "@ResultSet FormatLocationIDMap\n4\nflmFormat\nflmLocationID\nflmEnabled\nflmRuleOrder\nmp4\nDamMedia\n1\n1\n@end\n"
      + "@ResultSet AdditionalRenditions\n4\nrenFlag\nrenExtension\nrenLabel\nrenProductionStep\nZ\nzip\nRenditions\nBRANOLIO\n@end\n";
    byte[] video = "ftyp video stream".getBytes(StandardCharsets.ISO_8859_1);
    File hcsp = converted("video1", "DigitalMediaVideo", "clip.mp4", video);
    assertTrue(hcsp.getName().endsWith(".hcsp"));
    File media = new File(dir, "weblayout/media/doc1/doc1~2~web.mp4");
    assertEquals(new String(video, StandardCharsets.ISO_8859_1), new String(Files.readAllBytes(media.toPath()), StandardCharsets.ISO_8859_1));
    try (ZipFile zip = new ZipFile(new File(hcsp.getParentFile(), "7@z.zip")))
    {
      String manifest = new String(zip.getInputStream(zip.getEntry("manifest.hda")).readAllBytes(), StandardCharsets.UTF_8);
      // filesize=17 is the byte length of "ftyp video stream". Transcoding here leaves the bytes
      // unchanged, as the comparison above shows.
      assertTrue(manifest.contains("media/doc1/doc1~2~web.mp4\nmp4\nfalse\nDamMedia\nfilesize=17\n"), manifest);
    }

    // Clearing m_values drops xVideoRenditions while the renditions sets stay. No staging
    // directory is set, so the second job fails with the staging error.
    m_values = "";
    DataBinder binder = convert("video2", "DigitalMediaVideo", "clip.mp4", video);
    assertEquals("Failed", binder.getLocal("dConversionState"));
    assertTrue(binder.getLocal("dConvMessage").contains("csStageDirNotValidError"), binder.getLocal("dConvMessage"));
  }

  /**
   * A transcoding factory's job whose staged name is taken (here by folders named as the jobs of the
   * next seconds would stage) copies the video under a suffixed name, and its request names that copy.
   */
  @Test
  void factoryJobRequestNamesTheStagedCopy() throws Exception
  {
    File stage = new File(dir, "stage");
    File watch = new File(dir, "watch");
    watch.mkdirs();
    // Creates 10000 folders under the stage directory, one for each millisecond of the next ten
    // seconds.
    for (long t = System.currentTimeMillis(), end = t + 10000; t < end; t++)
    {
      new File(stage, "1-" + t + ".mp4").mkdirs();
    }
    // Environment values set after start are still seen, because the job reads them when it runs.
    SharedObjects.putEnvironmentValue("VideoStagingDir", stage.getPath());
    SharedObjects.putEnvironmentValue("RefineryFlipFactoryWatchRootDir", watch.getPath());
    m_values = "xVideoRenditions=Flip1\n";
    m_renditions = "@ResultSet MediaServerLocations\n5\nmslLocationID\nmslRootPath\nmslUrlRoot\nmslType\nmslEnabled\n"
      + "DamMedia\n/media/\nhttp://localhost/media/\nlocal\n1\n@end\n"
      + "@ResultSet FormatLocationIDMap\n4\nflmFormat\nflmLocationID\nflmEnabled\nflmRuleOrder\nmp4\nDamMedia\n1\n1\n@end\n";
    convert("video3", "DigitalMediaVideo", "clip.mp4", "ftyp video stream".getBytes(StandardCharsets.ISO_8859_1));
    // The request is the first file in the in folder under the watch root's Flip1, named after the
    // job's rendition set.
    String request = new String(Files.readAllBytes(new File(watch, "Flip1/in").listFiles()[0].toPath()), StandardCharsets.UTF_8);
    // 12 is the length of "<input-file>", so the substring is the path between the two tags.
    File staged = new File(request.substring(request.indexOf("<input-file>") + 12, request.indexOf("</input-file>")));
    assertTrue(staged.isFile(), request);
    assertEquals("ftyp video stream", new String(Files.readAllBytes(staged.toPath()), StandardCharsets.ISO_8859_1));
  }

  /** The office suite's listener (its stand-in, on a free port) exports an office document to PDF. */
  @Test
  void officeSuiteExportsToPdf() throws Exception
  {
    int port;
    // The socket takes a free port and is closed at once, so the child process can listen on that
    // number.
    try (java.net.ServerSocket socket = new java.net.ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    Process office = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
      System.getProperty("java.class.path"), "converters.OfficeSuite", String.valueOf(port)).start();
    try
    {
      // Blocks until the child prints its first line, then waits one more second before the
      // conversion.
      new java.io.BufferedReader(new java.io.InputStreamReader(office.getInputStream())).readLine();
      Thread.sleep(1000);
      SharedObjects.putEnvironmentValue("OpenOfficeListenerPort", String.valueOf(port));
      assertTrue(isPdf(Files.readAllBytes(converted("office1", "OpenOffice", "minutes.txt",
        "Minutes of the board\n".getBytes(StandardCharsets.UTF_8)).toPath())));
    }
    finally
    {
      // Killing the child and waiting for it in finally ends the process even when the conversion
      // or an assertion fails.
      office.destroyForcibly().waitFor();
    }
  }
  @Test
  void jobsOfUnknownConversionsAreRejected() throws Exception
  {
    DataBinder binder = Host.runService("SUBMIT_JOB_DATA", binder("Agent_Name", "direct3", "dConvJobID", "8",
      "dConversion", "NoSuchConversion"));
    // The unknown conversion is refused with "0", while PDFExport for the same agent is accepted
    // with "1".
    assertEquals("0", binder.getLocal("JobCanAccept"));
    binder = Host.runService("SUBMIT_JOB_DATA", binder("Agent_Name", "direct3", "dConvJobID", "9",
      "dConversion", "PDFExport"));
    assertEquals("1", binder.getLocal("JobCanAccept"));
  }

  /** IdcRefinery's start: the refinery server and its queues convert a submitted job. */
  @Test
  void refineryConvertsSubmittedJobsThroughItsQueues() throws Exception
  {
    RefServerManager manager = new RefServerManager();
    manager.init();
    // ZendatraServerPort is set after init and before serviceStart, with 0 as its value.
    SharedObjects.putEnvironmentValue("ZendatraServerPort", "0");
    // the first cleanup pass would take the job's directory, extracted before its queue entry is
    // written, for an orphan
    SharedObjects.putEnvironmentValue("DoOraphanedConversionJobDirCleanup", "0");
    manager.serviceStart(0, 0);
    DataBinder binder = Host.runService("SUBMIT_JOB_FOR_CONVERSION", binder("Agent_Name", "queued1",
      "dConvJobID", "21", "dConversion", "PDFExport",
      "ZipFile:path", jobZip("21", "PDFExport", "note.txt", "queued\n".getBytes(StandardCharsets.UTF_8)).getPath()));
    assertEquals("1", binder.getLocal("JobAccepted"));
    // Polls at most 60 times, 500 ms apart, about thirty seconds in all. The first check reads the
    // submit's binder, which has no such local, so at least one CHECK_FOR_CONVERTED_WORK call
    // runs.
    for (int i = 0; i < 60 && !"0".equals(binder.getLocal("IsAgentPostConvertedQueueEmpty")); i++)
    {
      Thread.sleep(500);
      binder = Host.runService("CHECK_FOR_CONVERTED_WORK", binder("Agent_Name", "queued1", "dConvJobID", "21"));
    }
    // the converted job waits in the agent's post-converted queue
    binder = Host.runService("AGENT_QUEUE_STATUS", binder("Agent_Name", "queued1"));
    assertEquals("21", binder.getResultSet("postconvertedDocs").getStringValueByName("dConvJobID"));
    binder = Host.runService("PULL_CONVERTED_WORK", binder("Agent_Name", "queued1", "dConvJobID", "21"));
    assertEquals("Converted", binder.getLocal("dConversionState"), binder.getLocal("dConvMessage"));
    try (ZipFile zip = new ZipFile(binder.getLocal("DownloadFilePath")))
    {
      // The converted file sits in the download zip under the name RefineryConvertedFile gives.
      ZipEntry pdf = zip.getEntry(binder.getLocal("RefineryConvertedFile"));
      assertNotNull(pdf);
      assertTrue(isPdf(zip.getInputStream(pdf).readAllBytes()));
    }
    // returned over JMS: the domain's response queue (bound here as the application server binds it)
    // takes the content server's PROCESS_CONVERSION_RESPONSE with the job's data
    try (javax.jms.Connection connection = responseConnection())
    {
      javax.jms.MessageConsumer responses = connection.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE)
        .createConsumer(new org.apache.activemq.command.ActiveMQQueue("jms/cs/IBRResponseQueue"));
      binder = Host.runService("RETURN_CONVERTED_JOB", binder("Agent_Name", "queued1", "dConvJobID", "21"));
      assertEquals(null, binder.getLocal("StatusCode"), binder.getLocal("StatusMessage"));
      // receive returns null after ten seconds with no message, and the next line then throws.
      javax.jms.Message response = responses.receive(10000);
      assertEquals("PROCESS_CONVERSION_RESPONSE", response.getStringProperty("IdcService"));
      assertTrue(response.getStringProperty("requestData").contains("dConversionState=Converted"));
      // a job the queue lacks is returned as failed
      binder = Host.runService("RETURN_CONVERTED_JOB", binder("Agent_Name", "queued1", "dConvJobID", "22", "dDocName", "DOC2"));
      assertEquals("Failed", binder.getLocal("dConversionState"), binder.getLocal("StatusMessage"));
      // The message key takes the job id 22 and the agent name as comma-separated arguments.
      assertEquals("!csJobCannotBeReturnedConvertedNoQueueEntry,22,queued1", binder.getLocal("dConvMessage"));
    }
  }

  /**
   * The load status lists an agent's converted jobs, those of the asking node after those of
   * another, and the older of two converted more than five hours apart first.
   */
  @Test
  void loadStatusSortsThePostConvertedJobs() throws Exception
  {
    File queue = new File(DirectoryLocator.getDocConversionDirectory(), "sorted1/postconverted/postconverted.queue");
    queue.getParentFile().mkdirs();
    // Each line holds a job id, two numeric fields and the job's data, separated by tabs. Jobs 31
    // and 32 are a minute apart on different nodes, and 33 on nodeA is six hours older than 31.
    // The expected order is 33, 32, 31.
    Files.write(queue.toPath(), ("31\t1\t0\tdConvJobID=31,TimeConverted={ts '2026-01-05 10:00:00.000'},ClusterNodeName=nodeA\n"
      + "32\t1\t0\tdConvJobID=32,TimeConverted={ts '2026-01-05 10:01:00.000'},ClusterNodeName=nodeB\n"
      + "33\t1\t0\tdConvJobID=33,TimeConverted={ts '2026-01-05 04:00:00.000'},ClusterNodeName=nodeA\n").getBytes());
    RefServerManager manager = new RefServerManager();
    manager.init();
    SharedObjects.putEnvironmentValue("ZendatraServerPort", "0");
    SharedObjects.putEnvironmentValue("DisablePostConvertedQueueMonitoring", "1");
    manager.serviceStart(0, 0);
    DataBinder binder = Host.runService("BUILD_CURRENT_JOB_LOAD_STATUS", binder("ClusterNodeName", "nodeA"));
    zendatra.data.DataResultSet jobs = (zendatra.data.DataResultSet) binder.getResultSet("sorted1PostConvertedJobs");
    IdcStringBuilder order = new IdcStringBuilder();
    // Appends the first column of each row and a space, so the result can be compared as one
    // string.
    for (jobs.first(); jobs.isRowPresent(); jobs.next())
    {
      order.append(jobs.getStringValue(0) + " ");
    }
    assertEquals("33 32 31 ", order.toString());
  }

  @Test
  void auditReportCountsTheAgentsJobs() throws Exception
  {
    Host.runService("SUBMIT_JOB_DATA", binder("Agent_Name", "audited1", "dConvJobID", "9", "dConversion", "PDFExport"));
    DataBinder binder = binder();
    Service cxt = Host.createContext(binder);
    IdcStringBuilder report = new IdcStringBuilder();
    // The report builder is the first parameter, which the filter appends its report to.
    cxt.setCachedObject("requestAuditStatisticsReport:parameters", new Object[] {report, null, null, 2000});
    Host.fireFilter("requestAuditStatisticsReport", binder, cxt);
    assertTrue(report.toString().contains("***Inbound Refinery Agent audited1 Audit Report***"));
  }

  /** A job signed off without its conversion times is still one of the audit report's jobs. */
  @Test
  void auditReportCountsAJobWithoutConversionTimes() throws Exception
  {
    convert("audited2", "PassThru", "note.txt", "kept\n".getBytes(StandardCharsets.UTF_8));
    Host.runService("SIGN_OFF_COMPLETED_JOB_OVER_JMS", binder("requestData",
      "@Properties LocalData\nAgent_Name=audited2\ndConvJobID=7\ndConversion=PassThru\n@end\n"));
    DataBinder binder = Host.runService("RETRIEVE_CURRENT_AUDIT_REPORT", binder("Agent_Name", "audited2"));
    // The local data is the failure message.
    assertEquals("1", binder.getLocal("AgentMovingAuditNumJobs"), binder.getLocalData().toString());
  }

  /** A new refinery's installer configures its administrator, whose user data GET_USER_INFO gives. */
  @Test
  void installedAdministratorIsAUser() throws Exception
  {
    DataBinder binder = Host.runService("GET_USER_INFO", binder("dUser", "refadmin"));
    assertEquals("refadmin", binder.getResultSet("USER_INFO").getStringValueByName("dName"));
    assertEquals("LOCAL", binder.getResultSet("USER_INFO").getStringValueByName("dUserAuthType"));
    assertEquals("1", binder.getLocal("IsIBRUser"));
  }

  /** The server's user events reach the refinery's filter: a saved user joins its users, sysadmin its administrators. */
  @Test
  void userEventsReachTheRefinery() throws Exception
  {
    Host.runService("ADD_USER", binder("dName", "jdoe", "dFullName", "Jane Doe", "dUserAuthType", "LOCAL"));
    DataBinder binder = Host.runService("GET_USER_INFO", binder("dUser", "jdoe"));
    assertEquals("Jane Doe", binder.getResultSet("USER_INFO").getStringValueByName("dFullName"));
    assertTrue(zendatra.shared.SecurityUtils.isUserOfRole(Host.getUser("sysadmin"), "refineryadmin"));
  }

  @Test
  void timeoutOptionsAreSavedAndLoaded() throws Exception
  {
    DataBinder binder = Host.runService("SAVE_TIMEOUT_OPTIONS", binder("PDFExportTimeOut#max", "20"));
    assertNotEquals("-1", binder.getLocal("StatusCode"));
    binder = Host.runService("LOAD_TIMEOUT_OPTIONS", binder());
    assertEquals("20", binder.getLocal("PDFExportTimeOut#max"));
    // Only the max was saved, yet the min loads as "1".
    assertEquals("1", binder.getLocal("PDFExportTimeOut#min"));
    // A non-numeric max is refused with StatusCode -1.
    binder = Host.runService("SAVE_TIMEOUT_OPTIONS", binder("PDFExportTimeOut#max", "ten"));
    assertEquals("-1", binder.getLocal("StatusCode"));
  }

  /** The filter options page shows the system's time zone as its box; without Ghostscript the distiller is the custom one. */
  @Test
  void filterAndDistillerOptionsAreSaved() throws Exception
  {
    assertEquals("1", Host.runService("LOAD_OI_OPTIONS", binder()).getLocal("UseOISystemTimezoneOffset"));
    // With the box value 0 and a typed -0500, the load returns the typed offset.
    Host.runService("SAVE_OI_OPTIONS", binder("UseOISystemTimezoneOffset", "0", "timezone", "-0500"));
    assertEquals("-0500", Host.runService("LOAD_OI_OPTIONS", binder()).getLocal("timezone"));
    DataBinder binder = Host.runService("SAVE_DISTILLER_CONFIGURATION", binder("UseGhostscript", "0"));
    assertEquals(null, binder.getLocal("StatusCode"), binder.getLocal("StatusMessage"));
    // Saving with UseGhostscript 0 is expected to write CustomDistiller to distiller-options.cfg.
    assertEquals("CustomDistiller",
      zendatra.configpage.ConfigPageUtils.loadConfigOptions("distiller-options.cfg").getProperty("DistillerName"));
  }

  /** An unchecked box is not posted: the time zone offset typed is kept, not replaced by the system's. */
  @Test
  void aTypedTimezoneIsKeptWithTheSystemOffsetBoxUnchecked() throws Exception
  {
    Host.runService("SAVE_OI_OPTIONS", binder("timezone", "-0500"));
    assertEquals("-0500", Host.runService("LOAD_OI_OPTIONS", binder()).getLocal("timezone"));
  }

  /** A started connection to the domain's response queue, bound here as the application server binds it. */
  static javax.jms.Connection responseConnection() throws Exception
  {
    javax.jms.ConnectionFactory factory =
      new org.apache.activemq.ActiveMQConnectionFactory("vm://refinery?broker.persistent=false&broker.useJmx=false");
    weblogic.Server.bind("jms/IBRConnectionFactory", factory);
    // Both names are bound before any conversion, and the queue's physical name is the one the
    // tests consume from.
    weblogic.Server.bind("jms/IBRResponseQueue", new org.apache.activemq.command.ActiveMQQueue("jms/cs/IBRResponseQueue"));
    javax.jms.Connection connection = factory.createConnection();
    // A JMS connection delivers no messages to consumers until it is started.
    connection.start();
    return connection;
  }

  /**
   * A conversion requested over JMS, its binder as requestData (all the request bean hands on), is
   * converted and returned: the content server's PROCESS_CONVERSION_RESPONSE names the job's zip.
   */
  @Test
  void convertDocumentConvertsTheRequestedJobAndReturnsIt() throws Exception
  {
    try (javax.jms.Connection connection = responseConnection())
    {
      javax.jms.MessageConsumer responses = connection.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE)
        .createConsumer(new org.apache.activemq.command.ActiveMQQueue("jms/cs/IBRResponseQueue"));
      // The package path is placed in the HDA text itself as ZipFile:path, from the File's string
      // form.
      DataBinder binder = Host.runService("CONVERT_DOCUMENT", binder("requestData", "@Properties LocalData\nAgent_Name=direct4\n"
        + "dConvJobID=15\nZipFile:path=" + jobZip("15", "PDFExport", "note.txt", "at once\n".getBytes(StandardCharsets.UTF_8)) + "\n@end\n"));
      assertEquals(null, binder.getLocal("StatusCode"), binder.getLocal("StatusMessage"));
      String response = responses.receive(10000).getStringProperty("requestData");
      assertTrue(response.contains("IdcService=PROCESS_CONVERSION_RESPONSE") && response.contains("dConversionState=Converted"), response);
      // (?s) lets the dots match across newlines, so the pattern keeps only the value of the
      // downloadzipfile:path line.
      try (ZipFile zip = new ZipFile(response.replaceAll("(?s).*downloadzipfile:path=([^\n]*).*", "$1")))
      {
        assertTrue(isPdf(zip.getInputStream(zip.getEntry("out.pdf")).readAllBytes()));
      }
    }
  }

  /** Conversions the configuration page leaves unchecked are no longer accepted. */
  @Test
  void onlyAllowedConversionsAreAccepted() throws Exception
  {
    // Only XmlExport is posted, as true with a max of 5. PDFExport is not posted, and the next job
    // expects it to be refused.
    Host.runService("SAVE_CONVERSIONS_ALLOWED", binder("XmlExport", "true", "XmlExport_max", "5"));
    DataBinder binder = Host.runService("SUBMIT_JOB_DATA", binder("Agent_Name", "allowed1", "dConvJobID", "4",
      "dConversion", "PDFExport"));
    assertEquals("0", binder.getLocal("JobCanAccept"));
    binder = Host.runService("SUBMIT_JOB_DATA", binder("Agent_Name", "allowed1", "dConvJobID", "5",
      "dConversion", "XmlExport"));
    assertEquals("1", binder.getLocal("JobCanAccept"));
  }

  /** The PDF converter needs Windows: elsewhere its install turns queue monitoring off and alerts. */
  @Test
  void pdfConverterInstallDisablesQueuesOffWindows() throws Exception
  {
    // Adds the refinery-win32 component and starts the host again over the same directory.
    System.setProperty("host.components", "refinery,refinery-win32");
    Host.start(dir);
    assertEquals("1", SharedObjects.getEnvironmentValue("DisableQueueMonitoring"));
    assertNotNull(SharedObjects.getTable("Alerts").findRow(0, "pdfunsupported"));
    DataBinder binder = Host.runService("LOAD_INDESIGN_OPTIONS", binder());
    assertNotEquals("-1", binder.getLocal("StatusCode"));
  }

  /** IdcRefinery runs as it is: it listens on ZendatraServerPort and answers the refinery's requests. */
  @Test
  void idcRefineryAnswersOnItsPort() throws Exception
  {
    int port;
    try (java.net.ServerSocket socket = new java.net.ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    File home = new File(dir, "ibr");
    new File(home, "config").mkdirs();
    // The child reads its port from the config.cfg under its own home directory.
    Files.write(new File(home, "config/config.cfg").toPath(), ("ZendatraServerPort=" + port + "\n").getBytes());
    // The child JVM runs IdcRefinery with this test's classpath, and its combined output goes to
    // refinery.log.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dhost.components=refinery",
      "-Dhost.dir=" + home.getPath(), "-cp", System.getProperty("java.class.path"), "IdcRefinery")
      .redirectErrorStream(true).redirectOutput(new File(dir, "refinery.log")).start();
    try
    {
      String answer = "";
      // Polls at most 60 times, 500 ms apart. Connection errors while the child is still starting
      // clear the answer and the request is sent again.
      for (int i = 0; i < 60 && !answer.contains("JobCanAccept=1"); i++)
      {
        Thread.sleep(500);
        try
        {
          java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
            "http://127.0.0.1:" + port + "/idcplg").openConnection();
          c.setDoOutput(true);
          // The request body is HDA text carrying IdcService and the job's data.
          c.getOutputStream().write(("@Properties LocalData\nIdcService=SUBMIT_JOB_DATA\nAgent_Name=remote1\n"
            + "dConvJobID=3\ndConversion=PDFExport\n@end\n").getBytes(StandardCharsets.UTF_8));
          answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (java.io.IOException notYet)
        {
          answer = "";
        }
      }
      assertTrue(answer.contains("JobCanAccept=1"), answer);
      assertTrue(answer.contains("RefineryID=refinery"), answer);
    }
    finally
    {
      p.destroyForcibly().waitFor();
    }
  }
}

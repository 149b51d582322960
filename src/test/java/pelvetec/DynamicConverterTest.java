package pelvetec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.host.Host;
import zendatra.shared.SharedObjects;

/** The Dynamic Converter: its configuration, rules and conversions through the export engine's programs. */
class DynamicConverterTest
{
  @TempDir
  File dir;

  File engine;

  /** The engine's programs: scripts that run the engine stand-in on this class path. */
  static File writeEngine(File dir) throws Exception
  {
    File engine = new File(dir, "engine");
    engine.mkdirs();
    String java = System.getProperty("java.home") + "/bin/java";
    for (String name : new String[] {"htmlexport", "hcexport", "dcexport"})
    {
      File program = new File(engine, name);
      Files.write(program.toPath(), ("#!/bin/sh\nexec '" + java + "' -cp '" + System.getProperty("java.class.path")
        + "' exportengine.HtmlExportEngine \"$@\"\n").getBytes());
      program.setExecutable(true);
    }
    return engine;
  }

  @BeforeEach
  void start() throws Exception
  {
    engine = writeEngine(dir);
    new File(dir, "config").mkdirs();
    Files.write(new File(dir, "config/config.cfg").toPath(),
      ("ExportLibraryBaseDirectory=" + engine.getPath() + "\nconversionFormat=text/plain\n").getBytes());
    Host.start(dir);
  }

  static DataBinder run(String service, String... keyValues)
  {
    DataBinder binder = new DataBinder(SharedObjects.getEnvironment());
    for (int i = 0; i < keyValues.length; i += 2)
    {
      binder.putLocal(keyValues[i], keyValues[i + 1]);
    }
    return Host.runService(service, binder);
  }

  DataBinder checkin(String name, String text) throws Exception
  {
    File file = new File(dir, name);
    Files.write(file.toPath(), text.getBytes());
    return run("CHECKIN_UNIVERSAL", "dDocTitle", name, "dDocType", "Document", "dSecurityGroup", "Public",
      "primaryFile", name, "primaryFile:path", file.getPath());
  }

  @Test
  void conversionRunsTheEngineOnceAndKeepsItsCacheRecord() throws Exception
  {
    String dID = checkin("note.txt", "a < b\n").getLocal("dID");
    DataBinder out = run("GET_DYNAMIC_CONVERSION", "dID", dID);
    assertEquals(null, out.getLocal("StatusCode"), out.getLocal("StatusMessage"));
    File html = new File(out.getLocal("outputFilePath"));
    assertTrue(Files.readString(html.toPath()).contains("<pre>a &lt; b\n</pre>"));
    ResultSet sums = Host.getWorkspace().createResultSetSQL("SELECT dTotalFiles FROM HtmlConversionSums");
    assertEquals("1", sums.first() ? sums.getStringValue(0) : null);

    // a second request finds the conversion fresh in the cache and does not convert again
    Files.write(html.toPath(), "cached".getBytes());
    out = run("GET_DYNAMIC_CONVERSION", "dID", dID);
    assertEquals(null, out.getLocal("StatusCode"), out.getLocal("StatusMessage"));
    assertEquals("cached", Files.readString(html.toPath()));
  }

  /** A preview goes to the client's preview folder and leaves the document's conversion free to run. */
  @Test
  void previewIsKeptPerClientAndTheConversionStillRuns() throws Exception
  {
    String dID = checkin("plan.txt", "plan\n").getLocal("dID");
    DataBinder out = run("GET_DYNAMIC_CONVERSION_PREVIEW", "dID", dID, "clientId", "c1");
    assertEquals(null, out.getLocal("StatusCode"), out.getLocal("StatusMessage"));
    assertTrue(out.getLocal("outputFilePath").contains("/~dcpreview/c1~"), out.getLocal("outputFilePath"));
    out = run("GET_DYNAMIC_CONVERSION", "dID", dID);
    assertEquals(null, out.getLocal("StatusCode"), out.getLocal("StatusMessage"));
  }

  /** The sweep of expired previews removes those alone: another client's recent preview stays. */
  @Test
  void previewSweepRemovesOnlyTheExpiredPreviews() throws Exception
  {
    String dID = checkin("plan.txt", "plan\n").getLocal("dID");
    run("GET_DYNAMIC_CONVERSION_PREVIEW", "dID", dID, "clientId", "c1");
    run("GET_DYNAMIC_CONVERSION_PREVIEW", "dID", dID, "clientId", "c2");
    Host.getWorkspace().executeSQL("UPDATE HtmlConversionPreviews SET dConversionDate = DATEADD('HOUR', -2, dConversionDate)"
      + " WHERE dClientId = 'c1'");
    DataBinder binder = new DataBinder(SharedObjects.getEnvironment());
    binder.putLocal("action", "deleteExpiredConversions");
    Host.fireFilter("checkScheduledEvents", binder, Host.createContext(binder));
    ResultSet rset = Host.getWorkspace().createResultSetSQL("SELECT dClientId FROM HtmlConversionPreviews");
    assertTrue(rset.first());
    assertEquals("c2", rset.getStringValue(0));
    assertFalse(rset.next());
  }

  /** A page's include of a document's conversion merges the converted page in its place. */
  @Test
  void includeScriptMergesTheConvertedPage() throws Exception
  {
    String name = checkin("memo.txt", "x > y\n").getLocal("dDocName");
    DataBinder binder = new DataBinder(SharedObjects.getEnvironment());
    String page = (String) Host.evalScript("incDynamicConversion2", java.util.Arrays.asList(name, ""), binder);
    assertTrue(page.contains("<pre>x &gt; y\n</pre>"), page);
  }

  /** The first rule whose criteria the document matches picks the template and output extension. */
  @Test
  void firstMatchingRuleChoosesTheTemplate() throws Exception
  {
    run("SAVE_TEMPLATE_SELECTION_RULES", "dcNumRules", "2", "dcRuleName0", "pdfs", "dcField0:0", "dFormat",
      "dcValue0:0", "application/pdf", "dcTemplate0", "PDFTEMPLATE", "dcRuleName1", "texts", "dcField0:1", "dFormat",
      "dcValue0:1", "text/*", "dcField1:1", "dDocType", "dcValue1:1", "Document", "dcTemplate1", "TXTTPL",
      "dcOutputExtension1", "htm", "dcForcedConversion0", "false", "dcIsFragmentOnly0", "false",
      "dcForcedConversion1", "false", "dcIsFragmentOnly1", "false");
    String dID = checkin("note.txt", "text").getLocal("dID");
    DataBinder out = run("GET_DYNAMIC_CONVERSION", "dID", dID);
    assertEquals("!csDynConvTemplateNotExists,TXTTPL", out.getLocal("StatusMessageKey"));

    Files.write(new File(dir, "tpl.htm").toPath(), "<html></html>".getBytes());
    run("CHECKIN_UNIVERSAL", "dDocName", "TXTTPL", "dDocTitle", "Template", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "tpl.htm", "primaryFile:path", new File(dir, "tpl.htm").getPath());
    out = run("GET_DYNAMIC_CONVERSION", "dID", dID);
    assertEquals(null, out.getLocal("StatusCode"), out.getLocal("StatusMessage"));
    assertTrue(out.getLocal("outputFilePath").endsWith("~1~TXTTPL/" + dID + ".htm"), out.getLocal("outputFilePath"));
    // the rule's extension is that request's own: a later preview, which no rule selects, keeps the default
    out = run("GET_DYNAMIC_CONVERSION_PREVIEW", "dID", dID, "clientId", "c1");
    assertTrue(out.getLocal("outputFilePath").endsWith("/" + dID + ".hcst"), out.getLocal("outputFilePath"));
  }

  @Test
  void previewOfAnImageExportsItsPageAndThumbnail() throws Exception
  {
    File png = new File(dir, "pic.png");
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
    DataBinder in = run("CHECKIN_UNIVERSAL", "dDocTitle", "Pic", "dDocType", "Document", "dSecurityGroup", "Public",
      "primaryFile", "pic.png", "primaryFile:path", png.getPath());
    DataBinder out = run("CONTROL_ON_PREMISE_PREVIEW", "dID", in.getLocal("dID"), "dDocName", in.getLocal("dDocName"));
    assertEquals("1", out.getLocal("NumberOfCurrentPages"), out.getLocal("StatusMessage"));
    File pages = new File(dir, "weblayout/groups/public/documents/document/" + in.getLocal("dDocName").toLowerCase()
      + "@d~1.dir");
    assertTrue(new File(pages, "pages.png").isFile());
    assertTrue(new File(pages, "pages.png.thumbnail.png").isFile());
  }

  /** The install's template type field, and a page link of a converted document rewritten with its page. */
  @Test
  void installAddsTheTemplateTypeAndPageLinksCarryTheirPage() throws Exception
  {
    assertTrue(zendatra.shared.MetaFieldUtils.hasDocMetaDef("xTemplateType"));
    assertTrue(SharedObjects.getOptList("TemplateTypeList").contains("Viewer Cache Template"));

    DataBinder binder = new DataBinder(SharedObjects.getEnvironment());
    binder.putLocal("dcUrlLinkType", "1001");
    binder.putLocal("dcUrl", "/cs/groups/public/documents/document/~export/ID1~1/1-2.hcst");
    Host.fireFilter("dcUrlFilter", binder, Host.createContext(binder));
    assertEquals("/cs/idcplg?dcPageNum=2", binder.getLocal("dcUrl"));
    assertEquals("/cs/idcplg?dcPageNum=2", Host.evalScript("dcUrl",
      java.util.Arrays.asList("/cs/groups/public/documents/document/~export/ID1~1/1-2.hcst", "1001"), binder));
  }

  @Test
  void inputTheEngineCannotReadFailsTheConversion() throws Exception
  {
    String dID = checkin("data.txt", "\u0000\u0001").getLocal("dID");
    DataBinder out = run("GET_DYNAMIC_CONVERSION", "dID", dID);
    assertEquals("-1", out.getLocal("StatusCode"));
  }

  @Test
  void exportProgramWritesTheManifestAndReportsFailures() throws Exception
  {
    File input = new File(dir, "in.txt");
    Files.write(input.toPath(), "plain".getBytes());
    HtmlExport.Parameters params = (HtmlExport.Parameters) new HtmlExport.Parameters().programDir(engine.getPath())
      .environment(new String[0]).manifestPath(new File(dir, "m.hda").getPath()).timeOutInMinutes(1)
      .inputFilePath(input.getPath()).templateFilePath("").outputFileName("out.htm")
      .outputPhysicalDir(dir.getPath() + "/out/").outputRelativeWebDir("./");
    BaseExport.Result result = params.build().convert();
    assertTrue(result.success(), result.errorMessage());
    assertTrue(Files.readString(new File(dir, "out/out.htm").toPath()).contains("plain"));

    Files.write(input.toPath(), new byte[] {0, 1, 2});
    result = params.build().convert();
    assertTrue(result.failure());
    assertTrue(result.errorMessage().contains("unsupported input format"), result.errorMessage());

    assertThrows(IllegalArgumentException.class, () -> new HtmlExport.Parameters().programDir("x").build());
  }

  @Test
  void savedConfigurationAndRulesAreReadBack()
  {
    run("SAVE_DC_CONFIG", "DCTimeOut", "5", "conversionFormat", "text/plain", "htmlExportCfg", "");
    assertEquals("5", run("GET_DC_CONFIG").getLocal("DCTimeOut"));

    run("SAVE_TEMPLATE_SELECTION_RULES", "dcNumRules", "1", "dcRuleName0", "pdfs", "dcField0:0", "dFormat",
      "dcValue0:0", "application/pdf", "dcTemplate0", "PDFTEMPLATE", "dcForcedConversion0", "false",
      "dcIsFragmentOnly0", "false");
    DataBinder rules = run("GET_TEMPLATE_SELECTION_RULES");
    assertEquals("1", rules.getLocal("dcCriteriaTotal"));
    ResultSet set = rules.getResultSet("DCConversions");
    assertTrue(set.first());
    assertEquals("PDFTEMPLATE", set.getStringValueByName("dcTemplate"));
  }
}

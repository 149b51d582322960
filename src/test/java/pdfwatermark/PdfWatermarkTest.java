/*
 * Runs the PDF watermark plugin end to end on a host started in each test's temporary directory.
 * The helpers `checkin`, `pdf` and `fetch` do most of the work. Templates are checked in as HDA
 * text, and selection rules are saved through a service. PDFs built with the lowagie writer are
 * checked in, fetched as their web rendition through GET_FILE, and read back page by page with the
 * text extractor. A watermark therefore shows up as extra text in the joined page string, and
 * encryption shows up as the reader's crypto mode.
 */
package pdfwatermark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.host.Host;
import zendatra.shared.SharedObjects;

class PdfWatermarkTest
{
  @TempDir
  File dir;

  /**
   * Builds a CHECKIN_UNIVERSAL request in the Public group whose name and title are both `name`,
   * with the file's name and path as the primary file, and returns the binder the service answers
   * with.
   */
  DataBinder checkin(String name, String type, File file)
  {
    DataBinder b = new DataBinder();
    for (String[] kv : new String[][] {{"dDocName", name}, {"dDocTitle", name}, {"dDocType", type},
      {"dSecurityGroup", "Public"}, {"primaryFile", file.getName()}, {"primaryFile:path", file.getPath()}})
    {
      b.putLocal(kv[0], kv[1]);
    }
    return Host.runService("CHECKIN_UNIVERSAL", b);
  }

  /**
   * Writes one paragraph "Page i" per page and calls newPage after each, so `pages` = 2 gives two
   * pages reading "Page 1" and "Page 2", as the unmarked fetch "Page 1|Page 2|" confirms.
   */
  File pdf(String name, int pages) throws Exception
  {
    File file = new File(dir, name);
    com.lowagie.text.Document doc = new com.lowagie.text.Document();
    com.lowagie.text.pdf.PdfWriter.getInstance(doc, new FileOutputStream(file));
    doc.open();
    for (int i = 1; i <= pages; i++)
    {
      doc.add(new com.lowagie.text.Paragraph("Page " + i));
      doc.newPage();
    }
    doc.close();
    return file;
  }

  /**
   * `values` holds key/value pairs added to the request; an odd count fails on `values[i + 1]`.
   * Each page's text is followed by '|', so a one-page unmarked PDF gives exactly "Page 1|".
   */
  String fetch(String name, String... values) throws Exception
  {
    DataBinder b = new DataBinder();
    b.putLocal("dDocName", name);
    b.putLocal("Rendition", "web");
    for (int i = 0; i < values.length; i += 2)
    {
      b.putLocal(values[i], values[i + 1]);
    }
    b = Host.runService("GET_FILE", b);
    PdfReader reader = new PdfReader(b.getLocal("DownloadFilePath"));
    StringBuilder text = new StringBuilder();
    for (int i = 1; i <= reader.getNumberOfPages(); i++)
    {
      text.append(new PdfTextExtractor(reader).getTextFromPage(i)).append('|');
    }
    return text.toString();
  }

  @Test
  void aPdfMatchingARuleIsSentWithItsTemplatesTextOnTheSelectedPages() throws Exception
  {
    Host.start(dir);
    File template = new File(dir, "wm.hda");
    // The HDA declares 13 columns named by DRS_TEXTWM_COLS, then one row of 13 values, each on its
    // own line. The text carries the $$dDocName$$ and $USER$ placeholders; the row's page choice
    // is EVEN.
    Files.writeString(template.toPath(), "@Properties LocalData\npdfwTemplateVersion=3\n@end\n@ResultSet PdfwTextWatermarks\n13\n"
      + String.join("\n", PdfwDefs.DRS_TEXTWM_COLS) + "\nDRAFT $$dDocName$$ for $USER$\nCENTER\n45\nALIGN_CENTER\nHELVETICA\n24\n"
      + "BOLD\nRED\nOVER\nALL\nEVEN\n0\n0\n@end\n");
    checkin("WMTPL", "Template", template);
    DataBinder rules = new DataBinder();
    DataResultSet drs = new DataResultSet(PdfwDefs.DRS_RULES_COLS);
    // One rule row in DRS_RULES_COLS order: the rule name, a criterion matching dDocType Document,
    // and the template WMTPL checked in above.
    drs.addRow(new Vector<>(Arrays.asList("Reports", "dDocType Document", "WMTPL")));
    rules.addResultSet("PdfwRulesDRS", drs);
    assertEquals("OK", Host.runService("PDFW_SAVE_TEMPLATE_SELECTION_RULES", rules).getLocal("pdfwStatus"));

    // The document must be checked in after the rule is saved, and its type Document is what the
    // rule's criterion matches.
    checkin("REPORT", "Document", pdf("report.pdf", 2));
    String text = fetch("REPORT");
    // Page 1 carries no mark because the row selects even pages, so with two pages only page 2
    // holds the watermark.
    assertTrue(text.startsWith("Page 1|"), text);
    // The placeholders expand to the document's name, REPORT, and the user, sysadmin.
    assertTrue(text.contains("Page 2") && text.contains("DRAFT REPORT for sysadmin"), text);

    // a document no rule selects is sent as it is
    checkin("MEMO", "Memo", pdf("memo.pdf", 1));
    // Type Memo matches no rule, so the single page comes back with no added text.
    assertEquals("Page 1|", fetch("MEMO"));
    // a template the request names marks a document no rule selects, with the document's values
    checkin("NOTE", "Memo", pdf("note.pdf", 2));
    assertTrue(fetch("NOTE", "PdfwTemplateID", "WMTPL").contains("DRAFT NOTE for sysadmin"));

    // a template with security, at the 40 level, sends the PDF encrypted with 128-bit AES
    Files.writeString(template.toPath(), "@Properties LocalData\npdfwTemplateVersion=3\npdfwSecurityLevel=40\npdfwOwnerPassword=o1\n@end\n");
    // The second check-in of WMTPL replaces the text watermarks with security settings only, so
    // REPORT's pages come back unmarked in the assertion below.
    checkin("WMTPL", "Template", template);
    assertEquals("Page 1|Page 2|", fetch("REPORT"));
    DataBinder get = new DataBinder();
    get.putLocal("dDocName", "REPORT");
    get.putLocal("Rendition", "web");
    PdfReader reader = new PdfReader(Host.runService("GET_FILE", get).getLocal("DownloadFilePath"));
    // The level-40 setting is checked through the reader's crypto mode rather than through the
    // page text.
    assertEquals(com.lowagie.text.pdf.PdfWriter.ENCRYPTION_AES_128, reader.getCryptoMode());
  }

  @Test
  void theOptimizerRunsOnTheWatermarkedCopyThatIsSent() throws Exception
  {
    Host.start(dir);
    File template = new File(dir, "wm.hda");
    Files.writeString(template.toPath(), "@Properties LocalData\npdfwTemplateVersion=3\n@end\n@ResultSet PdfwTextWatermarks\n13\n"
      + String.join("\n", PdfwDefs.DRS_TEXTWM_COLS) + "\nDRAFT $$dDocName$$\nCENTER\n45\nALIGN_CENTER\nHELVETICA\n24\n"
      + "BOLD\nRED\nOVER\nALL\n\n0\n0\n@end\n");
    checkin("WMTPL", "Template", template);
    checkin("NOTE", "Memo", pdf("note.pdf", 1));
    // The command template's $$INFILE$$ and $$OUTFILE$$ stand for the watermarked copy and the
    // optimizer's output, and plain cp passes the copy through unchanged, so the mark must
    // survive.
    SharedObjects.putEnvironmentValue("PdfwOptimizerUseOptimizer", "true");
    SharedObjects.putEnvironmentValue("PdfwOptimizerCommandLineTemplate", "cp $$INFILE$$ $$OUTFILE$$");
    assertTrue(fetch("NOTE", "PdfwTemplateID", "WMTPL").contains("DRAFT NOTE"));
    // a tool that writes much output runs to its end
    File tool = new File(dir, "opt.sh");
    // The script copies its input, then prints 100000 lines. The preemptive 30-second timeout
    // turns a run that never ends into a failure instead of a hung build.
    Files.writeString(tool.toPath(), "cp \"$1\" \"$2\"\nyes | head -n 100000\n");
    SharedObjects.putEnvironmentValue("PdfwOptimizerCommandLineTemplate", "sh " + tool + " $$INFILE$$ $$OUTFILE$$");
    assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(30), () -> fetch("NOTE", "PdfwTemplateID", "WMTPL")).contains("DRAFT NOTE"));
  }

  @Test
  void theAppletReadsTheConfigurationAndSavesATemplateAsItsNextRevision() throws Exception
  {
    Host.start(dir);
    // Reading the configuration needs no request fields.
    assertEquals("OK", Host.runService("PDFW_GET_CONFIG", new DataBinder()).getLocal("pdfwStatus"));
    File template = new File(dir, "wm.hda");
    Files.writeString(template.toPath(), "@Properties LocalData\npdfwTemplateVersion=3\n@end\n");
    checkin("WMTPL", "Template", template);
    DataBinder save = new DataBinder();
    // The save request carries level 40 with empty passwords, which the later read checks.
    for (String[] kv : new String[][] {{"pdfwTemplateID", "WMTPL"}, {"pdfwTemplateTitle", "Marks"}, {"pdfwTemplateVersion", "3"},
      {"pdfwSecurityLevel", "40"}, {"pdfwUserPassword", ""}, {"pdfwOwnerPassword", ""}})
    {
      save.putLocal(kv[0], kv[1]);
    }
    assertEquals("OK", Host.runService("PDFW_SAVE_TEMPLATE", save).getLocal("pdfwStatus"));
    DataBinder info = new DataBinder();
    info.putLocal("dDocName", "WMTPL");
    Host.runService("DOC_INFO_BY_NAME", info);
    // The save checks WMTPL in as revision 2 over the check-in above, leaves it not checked out,
    // and gives it the new title.
    assertEquals("2 0 Marks", info.getLocal("dRevLabel") + " " + info.getLocal("dIsCheckedOut") + " " + info.getLocal("dDocTitle"));
    DataBinder read = new DataBinder();
    read.putLocal("pdfwTemplateID", "WMTPL");
    // The level written by the save is read back through the template service.
    assertEquals("40", Host.runService("PDFW_GET_TEMPLATE", read).getLocal("pdfwSecurityLevel"));

    // a new template saved without password fields is checked in
    DataBinder saveNew = new DataBinder();
    saveNew.putLocal("pdfwTemplateID", "NEWTPL");
    saveNew.putLocal("pdfwTemplateTitle", "Fresh");
    saveNew.putLocal("pdfwTemplateVersion", "3");
    // The service writes the saved ID back into the request binder, which is why `saveNew` is read
    // after the call.
    assertEquals("OK NEWTPL", Host.runService("PDFW_SAVE_NEW_TEMPLATE", saveNew).getLocal("pdfwStatus") + " " + saveNew.getLocal("pdfwTemplateID"));
  }
}

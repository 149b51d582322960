/*
 * Tests the form editor's handling of web-form files on a host started in a temporary directory. A
 * form written to disk is previewed, checked in, or rejected for bad markup. The preview helper
 * runs the preview service through ServiceManager so the test can read the service's cached parsed
 * page. The other paths run through Host.runService or an HTTP listener. Each test calls
 * Host.start(dir) before any service runs.
 */
package formeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.common.DynamicHtml;
import zendatra.common.HtmlChunk;
import zendatra.data.DataBinder;
import zendatra.host.Host;
import zendatra.server.Service;
import zendatra.server.ServiceManager;

class FormEditorTest
{
  /**
   * JUnit gives each test its own temporary directory, which holds the host and every form file.
   */
  @TempDir
  File dir;

  /**
   * Overwrites form.hcsw with the given text and runs PREVIEW_WEB_FORM with the workspace and the
   * binder's user. The file's path is the only request value. It returns the Service itself, so
   * callers can read its cached objects.
   */
  Service preview(String form) throws Exception
  {
    File file = new File(dir, "form.hcsw");
    Files.writeString(file.toPath(), form);
    DataBinder b = new DataBinder();
    b.putLocal("primaryFile:path", file.getPath());
    return ServiceManager.executeService(Host.getWorkspace(), "PREVIEW_WEB_FORM", b, Host.getUser(b));
  }

  @Test
  void previewTurnsTheFormIntoAPageOfScriptAndText() throws Exception
  {
    Host.start(dir);
    Service s = preview("<html><body><form name=\"f\">\n<input type=\"text\" name=\"Title\" value=\"[[Title]]\"/>\n"
      + "<script>var x = 1;</script>\n</form></body></html>\n");
    // The parsed template is kept on the service as a cached object named ParsedResponseTemplate.
    DynamicHtml page = (DynamicHtml) s.getCachedObject("ParsedResponseTemplate");
    // a field's data reference becomes script, the script body stays as it was
    assertTrue(page.m_text.contains("<input type=\"text\" name=\"Title\" value=\"<!--$Title-->\"/>"), page.m_text);
    assertTrue(page.m_text.contains("<script>var x = 1;</script>"), page.m_text);
    String scripts = "";
    for (Object chunk : page.m_htmlChunks)
    {
      // Joins the characters of each chunk whose type is 12, adding a semicolon after each. The
      // expected "Title;" means there is exactly one such chunk, holding the field name.
      scripts += (((HtmlChunk) chunk).m_chunkType == 12) ? new String(((HtmlChunk) chunk).m_chars) + ";" : "";
    }
    assertEquals("Title;", scripts);
    // the response is the page merged with the request's values
    DataBinder b = new DataBinder();
    // A fresh binder names the same file, which the preview already wrote, and adds Title, the
    // value the merge fills in.
    b.putLocal("primaryFile:path", new File(dir, "form.hcsw").getPath());
    b.putLocal("Title", "Plans");
    Host.runService("PREVIEW_WEB_FORM", b);
    // The field went from "[[Title]]" to "<!--$Title-->" in the template, and now to the request's
    // "Plans".
    assertTrue(new String(Host.m_responsePage.get()).contains("name=\"Title\" value=\"Plans\"/>"));
    // the listener sends the page as HTML
    com.sun.net.httpserver.HttpServer listener = zendatra.host.HostListener.listen(0);
    try
    {
      // The file path is URL-encoded because it holds characters such as slashes.
      java.net.URLConnection c = new java.net.URL("http://127.0.0.1:" + listener.getAddress().getPort()
        + "/idcplg?IdcService=PREVIEW_WEB_FORM&Title=Plans&primaryFile:path=" + java.net.URLEncoder.encode(b.getLocal("primaryFile:path"), "UTF-8")).openConnection();
      assertEquals("text/html; charset=UTF-8", c.getContentType());
      assertTrue(new String(c.getInputStream().readAllBytes()).contains("value=\"Plans\"/>"));
    }
    finally
    {
      // Stopping in finally frees the port even when an assertion fails.
      listener.stop(0);
    }
  }

  @Test
  void checkinOfAFormMakesItsWebFormInTheWeblayout() throws Exception
  {
    Host.start(dir);
    File file = new File(dir, "order.hcsw");
    Files.writeString(file.toPath(), "<html><body><form name=\"f\"><input name=\"Qty\" value=\"[[Qty]]\"/></form></body></html>");
    DataBinder b = new DataBinder();
    b.putLocal("dDocTitle", "Order");
    b.putLocal("dDocType", "Document");
    b.putLocal("dSecurityGroup", "Public");
    b.putLocal("primaryFile", "order.hcsw");
    b.putLocal("primaryFile:path", file.getPath());
    Host.runService("CHECKIN_UNIVERSAL", b);
    assertEquals("hcsf", b.getLocal("dWebExtension"));
    // The web form's path is built from the group, type and dDocName, all lowercased, plus the
    // hcsf extension. dDocName was not sent, so it is read back from the binder the check-in
    // filled.
    File web = new File(dir, "weblayout/groups/public/documents/document/" + b.getLocal("dDocName").toLowerCase() + ".hcsf");
    assertTrue(Files.readString(web.toPath()).contains("value=\"<!--$Qty-->\""));
  }

  @Test
  void anUnclosedTagIsReportedWithItsLine() throws Exception
  {
    Host.start(dir);
    DataBinder b = new DataBinder();
    File file = new File(dir, "bad.hcsw");
    // an input or a line break needs no closing slash
    Files.writeString(file.toPath(), "<html><body><form>\n<input name=\"a\"><br>\n</form></body></html>\n");
    b.putLocal("primaryFile:path", file.getPath());
    // Unclosed input and br elements pass, leaving StatusCode unset. The message key is only the
    // failure text.
    assertEquals(null, Host.runService("PREVIEW_WEB_FORM", b).getLocal("StatusCode"), b.getLocal("StatusMessageKey"));
    // An unclosed div leaves </form> unmatched, so the preview fails with -1.
    Files.writeString(file.toPath(), "<html><body><form>\n<div>\n</form></body></html>\n");
    Host.runService("PREVIEW_WEB_FORM", b);
    assertEquals("-1", b.getLocal("StatusCode"));
    assertTrue(b.getLocal("StatusMessageKey").contains("csFeUnmatchedCloseTag"), b.getLocal("StatusMessageKey"));
  }

  @Test
  void theFormEditorsRootIsUnderTheWebRoot() throws Exception
  {
    Host.start(dir);
    // The root script value is evaluated with no arguments and an empty binder.
    assertEquals("/cs/webform/", Host.evalScript("HttpFormEditorRoot", List.of(), new DataBinder()));
  }
}

/*
 * Runs the desktop viewer's main entry against the imaging servlets, then checks what it prints
 * and the page image it writes; a second check makes a viewer session switch documents from an
 * annotation id. The first test reuses the setup helpers of ImagingServletsTest to build a
 * repository, a three-page document and a server, stores two annotations over HTTP, creates a
 * launch ticket, and starts the viewer with a parameter URL that carries the ticket id. The
 * viewer's console output is captured by swapping System.out. The second test works on two local
 * image files and uses no server.
 */
package oracle.imaging.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import oracle.external.annots.AnnotPoint;
import oracle.external.annots.LineAnnot;
import oracle.external.annots.RedactAnnot;
import oracle.imaging.ContentServerRepository;
import oracle.imaging.SecurityMember;
import oracle.imaging.Ticket;
import oracle.imaging.TicketParameter;
import oracle.imaging.rendering.annotation.AnnotSerializer;
import oracle.imaging.rendering.annotation.AnnotationSet;
import oracle.imaging.rendering.surfaces.session.BaseGraphicsSession;
import oracle.imaging.rendering.surfaces.session.ImagingDocumentImpl;
import oracle.imaging.session.SessionData;
import oracle.imaging.urlticket.TicketServiceImpl;
import oracle.imaging.ui.applets.JNLPViewer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The desktop viewer that the viewer's launch file starts, on a document of the imaging servlets with its annotations. */
class DesktopViewerTest
{
  /**
   * Fresh directory per test for the repository and for the local image files.
   */
  @TempDir
  File dir;

  @Test
  void theViewerShowsTheDocumentsPageWithItsAnnotations() throws Exception
  {
    // Builds the Invoices application and a three-page document in it, then starts the servlets;
    // the finally block below stops both.
    ContentServerRepository repository = new ContentServerRepository(new File(dir, "host"));
    String id = ImagingServletsTest.scan(ImagingServletsTest.invoices(repository));
    org.eclipse.jetty.server.Server server = ImagingServletsTest.serve();
    try
    {
      // the first page is redacted at its top left and has a red line across near its bottom
      AnnotationSet set = new AnnotationSet();
      RedactAnnot redaction = new RedactAnnot();
      redaction.setPageNumber(1);
      // The checks at the end look for black at pixel (10,10), inside this box, and red at
      // (20,24), on the line drawn at 0.8.
      redaction.setStartPoint(new AnnotPoint(0.1, 0.1));
      redaction.setEndPoint(new AnnotPoint(0.5, 0.5));
      set.addAnnotation(redaction);
      LineAnnot line = new LineAnnot();
      line.setPageNumber(1);
      line.setColor(Color.RED);
      line.setStartPoint(new AnnotPoint(0, 0.8));
      line.setEndPoint(new AnnotPoint(1, 0.8));
      set.addAnnotation(line);
      // version=1 is the document's current version; ImagingServletsTest shows that another
      // version is refused.
      HttpURLConnection c = (HttpURLConnection) new URL(server.getURI() + "/annotations/setAnnotations?documentId=" + id + "&version=1").openConnection();
      c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("weblogic:welcome1".getBytes()));
      c.setDoOutput(true);
      c.getOutputStream().write(new AnnotSerializer().serializeAnnotations(set).readAllBytes());
      // getResponseCode sends the request, so the annotations are stored before the viewer starts.
      assertEquals(200, c.getResponseCode());

      // the ticket the web viewer makes for the launch, which the viewer's parameter URL calls back with
      Ticket ticket = new Ticket();
      // k1 and k2 must match what the parameter URL sends along with the ticket id as k3; j0
      // carries the document, flags, user and start page for the viewer.
      ticket.addParameter(new TicketParameter("ToolName", "JNLP"));
      ticket.addParameter(new TicketParameter("k1", "one"));
      ticket.addParameter(new TicketParameter("k2", "two"));
      ticket.addParameter(new TicketParameter("j0", "DOCUMENTID=" + id + "&FLAGS=20&USERNAME=weblogic&STARTPAGE=1"));
      // The ticket is created in a session for the user, with the US locale.
      String ticketId = new TicketServiceImpl(new SessionData(Locale.US, new SecurityMember("weblogic", SecurityMember.Type.USER), false))
        .createTicket(ticket);

      // System.out is swapped for a buffer while the viewer runs and restored in finally, so
      // output is captured even if main throws.
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut(new PrintStream(printed, true));
      try
      {
        JNLPViewer.main(new String[] {"PARAMETERURL=" + server.getURI().toString().replace("://", "://weblogic:welcome1@")
          + "/jnlp/getJnlp?k1=one&k2=two&k3=" + ticketId + "&arguments=true"});
      }
      finally
      {
        System.setOut(out);
      }
      // Prints the captured output again so it still shows in the test log.
      System.out.print(printed);
      String shown = printed.toString();
      // The output names the page count and each annotation by type, with an id starting IPM-.
      assertTrue(shown.contains("pages: 3") && shown.contains("annotation REDACT IPM-") && shown.contains("annotation LINE IPM-"), shown);
      // Takes everything after the first "page: " as the path of the drawn page image, so that
      // path must be the last thing printed; "pages: 3" does not match this marker.
      File drawn = new File(shown.substring(shown.indexOf("page: ") + 6).trim());
      BufferedImage page = ImageIO.read(drawn);
      drawn.delete();
      assertEquals(40, page.getWidth());
      // (10,10) lies inside the redaction and must be black; (20,24) lies on the red line.
      assertEquals(Color.BLACK.getRGB(), page.getRGB(10, 10));
      assertEquals(Color.RED.getRGB(), page.getRGB(20, 24));
    }
    finally
    {
      server.stop();
      repository.stop();
    }
  }

  /** An annotation id of another document than the open one opens the document it names. */
  @Test
  void anAnnotationOfAnotherDocumentOpensThatDocument() throws Exception
  {
    // Two blank 40 by 40 images; only their paths matter here.
    File first = new File(dir, "first.png");
    File second = new File(dir, "second.png");
    ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", first);
    ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", second);
    // The viewer is built from a parameter map naming the local file provider, the first file as
    // its document and the document implementation class, then wrapped in a graphics session.
    BaseGraphicsSession session = new BaseGraphicsSession(new JNLPViewer(Map.of("DOCPROVIDERCODE", "LOCALFILE",
      "DOCUMENTID", first.getPath(), "IMAGINGDOCIMPL", ImagingDocumentImpl.class.getName())));
    session.LoadDocument("LOCALFILE", first.getPath());
    // The annotation id names the second file, so displaying it must make that file the active
    // document.
    session.displayAnnotation("LOCALFILE-" + second.getPath() + "-PAGE-1");
    assertEquals(second.getPath(), session.getActiveDocument().getDocumentId());
  }
}

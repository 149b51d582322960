/*
 * The desktop viewer that the viewer's launch file starts (JnlpServlet), in a plain form without
 * its window. Its parameters are its KEY=VALUE arguments, with those that its PARAMETERURL answers
 * (the launch file's callback; a user given in that URL's user information answers the server's
 * login). It opens the document DOCUMENTID in a graphics session (the document class
 * IMAGINGDOCIMPL, read through the document provider DOCPROVIDERCODE), and shows its current page:
 * it prints the page count and the page's annotations, and draws the page with its annotations on
 * the surface, an image written as page.png into the session's folder, whose path it prints.
 */
package oracle.imaging.ui.applets;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import oracle.external.annots.LineAnnot;
import oracle.imaging.rendering.surfaces.DocumentPointImpl;
import oracle.imaging.rendering.surfaces.ImagingGraphics;
import oracle.imaging.rendering.surfaces.annotations.AnnotationPlacement;
import oracle.imaging.rendering.surfaces.annotations.DocumentPoint;
import oracle.imaging.rendering.surfaces.annotations.base.Annotation;
import oracle.imaging.rendering.surfaces.session.AnnotationChangeEvent;
import oracle.imaging.rendering.surfaces.session.AnnotationChangeListener;
import oracle.imaging.rendering.surfaces.session.BaseGraphicsSession;
import oracle.imaging.rendering.surfaces.session.ImagingViewer;

/**
 * The viewer that its BaseGraphicsSession calls back into. resetDisplay draws the current page and
 * its annotations to page.png, and every annotation change calls it again.
 */
public class JNLPViewer implements ImagingViewer, AnnotationChangeListener
{
  /**
   * Filled by main before construction. The URL's lines are put after the arguments, so for a key
   * given in both places the URL's value wins.
   */
  private final Map<String, String> parameters;
  private final BaseGraphicsSession session;

  public JNLPViewer(Map<String, String> parameters)
  {
    // Assigned before the session is built with this viewer, so any call the session's constructor
    // makes back to getParameter finds the map rather than null.
    this.parameters = parameters;
    session = new BaseGraphicsSession(this);
  }

  public static void main(String[] args) throws IOException
  {
    Map<String, String> parameters = new HashMap<String, String>();
    for (String arg : args)
    {
      // Arguments go in first, so lines read from PARAMETERURL can override them.
      put(parameters, arg);
    }
    if (parameters.containsKey("PARAMETERURL"))
    {
      // A malformed address throws MalformedURLException, an IOException, out of main.
      URL url = new URL(parameters.get("PARAMETERURL"));
      if (url.getUserInfo() != null)
      {
        // The limit of 2 splits only at the first colon, so "u:p:q" gives user u and password
        // "p:q". "u" alone gives one element and an empty password.
        final String[] user = url.getUserInfo().split(":", 2);
        // The default authenticator applies to the whole process, so later connections that
        // receive a login challenge also get this user.
        Authenticator.setDefault(new Authenticator()
        {
          protected PasswordAuthentication getPasswordAuthentication()
          {
            return new PasswordAuthentication(user[0], user.length > 1 ? user[1].toCharArray() : new char[0]);
          }
        });
      }
      // The answer is read as UTF-8, one KEY=VALUE per line, and try-with-resources closes the
      // stream.
      try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)))
      {
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
          put(parameters, line);
        }
      }
    }
    JNLPViewer viewer = new JNLPViewer(parameters);
    viewer.session.LoadDocument(viewer.session.getParameter("DOCPROVIDERCODE"), viewer.session.getParameter("DOCUMENTID"));
    // A null page image after loading is taken to mean the document did not open.
    if (viewer.session.getCurrentPageImage() == null)
    {
      System.out.println("The document " + viewer.session.getParameter("DOCUMENTID") + " could not be opened");
    }
  }

  private static void put(Map<String, String> parameters, String keyValue)
  {
    // Splits at the first '=' only, so "A=b=c" gives key A and value "b=c".
    int equals = keyValue.indexOf('=');
    // Skips lines with no '=' (index -1) and lines that start with '=' (index 0, empty key).
    if (equals > 0)
    {
      // the launch settings' addresses come written for the launch file, their & as &amp;
      parameters.put(keyValue.substring(0, equals), keyValue.substring(equals + 1).replace("&amp;", "&"));
    }
  }

  public String getParameter(String name)
  {
    return parameters.get(name);
  }

  /**
   * Null means no parameter descriptions.
   */
  public String[][] getParameterInfo()
  {
    return null;
  }

  public Image getImage(URL url)
  {
    try
    {
      // Returns null both on an IOException and when ImageIO.read finds no reader for the data.
      return ImageIO.read(url);
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /** Shows the current page: its annotations drawn over it on the surface. */
  public void resetDisplay()
  {
    Image page = session.getCurrentPageImage();
    // The surface has the page's size and no alpha channel. A null page image throws here, so this
    // method relies on a page being loaded.
    BufferedImage surface = new BufferedImage(page.getWidth(null), page.getHeight(null), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = surface.createGraphics();
    // The page is drawn first so that annotations land on top of it.
    g.drawImage(page, 0, 0, null);
    System.out.println("pages: " + session.countCurrentDocumentPages());
    for (Annotation annotation : session.getCurrentPageAnnotations())
    {
      // Each annotation gets a new Surface over the same g, so colour, composite and stroke carry
      // over until the next paint call resets them.
      annotation.renderAnnotation(new Surface(g, surface.getWidth(), surface.getHeight()), Annotation.RenderMode.Applied);
      System.out.println("annotation " + annotation.getAnnotationType() + " " + annotation.getId());
    }
    // Disposed before writing because drawing is finished.
    g.dispose();
    // The same file name is used on every call, so each redraw overwrites the last image.
    File file = new File(session.getSessionFolder(), "page.png");
    try
    {
      ImageIO.write(surface, "png", file);
      System.out.println("page: " + file);
    }
    catch (IOException e)
    {
      // A write failure is printed, not thrown, so a change listener's call does not fail.
      System.out.println("The page could not be written: " + e);
    }
  }

  /**
   * The viewer itself serves as the work area.
   */
  public Object getMainWorkArea()
  {
    return this;
  }

  public void annotationChanged(AnnotationChangeEvent event)
  {
    resetDisplay();
  }

  public void notifyServerOfCurrentPage(Integer pageNumber)
  {
  }

  public void renderActiveAnnotationPlacement(ImagingGraphics imagingGfxs)
  {
  }

  public Annotation generateAppliedAnnotation(AnnotationPlacement annotationPlacement)
  {
    return null;
  }

  /**
   * Saving is left entirely to the session.
   */
  public void commandSaveCurrentPageAnnotations()
  {
    session.saveAnnotations();
  }

  /** The surface a page's annotations are drawn on: its points fractions of the page's size. */
  private static class Surface implements ImagingGraphics
  {
    /**
     * The graphics context is shared with resetDisplay; every draw sets its own colour, composite
     * and stroke through paint first.
     */
    private final Graphics2D g;
    /**
     * Pixel size used to scale the fractional points: x 0.25 on a width of 800 is 200.
     */
    private final int width;
    private final int height;

    Surface(Graphics2D g, int width, int height)
    {
      this.g = g;
      this.width = width;
      this.height = height;
    }

    public Dimension getBackgroundImageDimensions()
    {
      return new Dimension(width, height);
    }

    /** No pointer moves over this surface: its centre. */
    public DocumentPoint getCurrentDocumentPoint()
    {
      return new DocumentPointImpl(0.5, 0.5);
    }

    private void paint(Color color, float opacity, float lineWidth)
    {
      g.setColor(color);
      g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
      // Set on every paint because g keeps the previous annotation's stroke and composite.
      g.setStroke(new BasicStroke(lineWidth));
    }

    private Line2D line(DocumentPoint start, DocumentPoint end)
    {
      return new Line2D.Double(start.getX() * width, start.getY() * height, end.getX() * width, end.getY() * height);
    }

    private Rectangle2D rectangle(DocumentPoint topLeft, DocumentPoint bottomRight)
    {
      Rectangle2D r = new Rectangle2D.Double();
      // setFrameFromDiagonal orders the corners, so swapped corners give the same rectangle.
      r.setFrameFromDiagonal(topLeft.getX() * width, topLeft.getY() * height, bottomRight.getX() * width, bottomRight.getY() * height);
      return r;
    }

    public void drawAppliedLine(DocumentPoint start, DocumentPoint end, Color color, float opacity, float lineWidth, LineAnnot.ArrowType arrowType)
    {
      paint(color, opacity, lineWidth);
      // Drawn as a plain straight segment.
      g.draw(line(start, end));
    }

    public void drawHoveredLine(DocumentPoint start, DocumentPoint end, Color color, float opacity, float lineWidth, LineAnnot.ArrowType arrowType)
    {
      // A hovered line is drawn one unit wider than an applied one.
      drawAppliedLine(start, end, color, opacity, lineWidth + 1, arrowType);
    }

    public void drawSelectedLine(DocumentPoint start, DocumentPoint end, Color color, float opacity, float lineWidth, LineAnnot.ArrowType arrowType)
    {
      drawAppliedLine(start, end, color, opacity, lineWidth, arrowType);
      // A selected line gets a handle at each end.
      drawPlacementPoint(start);
      drawPlacementPoint(end);
    }

    /** Nothing is being placed on this surface. */
    public void drawPlacementLine(Color color, Float opacity, Float lineWidth, LineAnnot.ArrowType arrowType)
    {
    }

    public void drawAppliedRectangle(DocumentPoint topLeft, DocumentPoint bottomRight, Color color, float opacity)
    {
      paint(color, opacity, 1);
      // An applied rectangle is filled with the given opacity; the stroke width does not affect a
      // fill.
      g.fill(rectangle(topLeft, bottomRight));
    }

    public void drawHoveredRectangle(DocumentPoint topLeft, DocumentPoint bottomRight, Color color, float opacity)
    {
      // A hovered rectangle is drawn as a fully opaque outline rather than a fill.
      paint(color, 1, 1);
      g.draw(rectangle(topLeft, bottomRight));
    }

    public void drawPlacementRectangle(Color color, float opacity)
    {
    }

    public void drawPlacementPoint(DocumentPoint point)
    {
      paint(Color.BLUE, 1, 1);
      // A 4×4 square centred on the point: (0.5, 0.5) on an 800×600 page covers 398–402 by
      // 298–302.
      g.fill(new Rectangle2D.Double(point.getX() * width - 2, point.getY() * height - 2, 4, 4));
    }
  }
}

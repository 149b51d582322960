package imaging.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import imaging.viewer.model.document.Document;
import imaging.viewer.model.document.HighlightAnnotation;
import imaging.viewer.model.document.Page;
import imaging.viewer.model.document.PageAnnotation;
import imaging.viewer.model.document.Permission;
import imaging.viewer.model.document.RedactAnnotation;
import imaging.viewer.provider.ViewerMetadataProvider;
import imaging.viewer.render.PageRenderer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

/** The page renderer burns a page's annotations into its image (Swing panels painted off screen). */
class PageRendererTest
{
  static final int STANDARD = 64;
  static final int HIDDEN = 256;

  static BufferedImage whitePage()
  {
    BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 200, 100);
    g.dispose();
    return image;
  }

  static Page page()
  {
    Page page = new Page(new Document("DOC1"), 1);
    ViewerMetadataProvider metadata = ViewerMetadataProvider.getInstance("jdoe");
    PageAnnotation redact = metadata.getNewPageAnnotation("Redact", page, 0.1f, 0.2f, 0.2f, 0.4f);
    redact.setPermissions(Permission.STANDARD);
    PageAnnotation hidden = metadata.getNewPageAnnotation("Redact", page, 0.6f, 0.2f, 0.2f, 0.4f);
    hidden.setPermissions(Permission.HIDDEN);
    return page;
  }

  @Test
  void annotationsAreBurntIntoThePageAsTheUsersRightsAllow()
  {
    // a user without the hidden right: the hidden redaction stays out, the other is burnt black
    BufferedImage out = new PageRenderer(page(), whitePage(), true, false, STANDARD, false).getRenderedImage();
    assertEquals(Color.BLACK.getRGB(), out.getRGB(40, 40));
    assertEquals(Color.WHITE.getRGB(), out.getRGB(140, 40));
    assertEquals(Color.WHITE.getRGB(), out.getRGB(5, 5));
    // with the hidden right both are burnt
    out = new PageRenderer(page(), whitePage(), true, false, STANDARD | HIDDEN, false).getRenderedImage();
    assertEquals(Color.BLACK.getRGB(), out.getRGB(140, 40));
  }

  @Test
  void redactionsOnlyModeLeavesTheRedactionsTheUserMaySeeThrough()
  {
    // for a user with the standard right the standard redaction is not burnt; the hidden one is
    BufferedImage out = new PageRenderer(page(), whitePage(), true, true, STANDARD, false).getRenderedImage();
    assertEquals(Color.WHITE.getRGB(), out.getRGB(40, 40));
    assertEquals(Color.BLACK.getRGB(), out.getRGB(140, 40));
  }

  @Test
  void aTranslucentHighlightIsBlendedOnce()
  {
    Page page = new Page(new Document("DOC1"), 1);
    ViewerMetadataProvider.getInstance("jdoe").getNewPageAnnotation("Highlight", page, 0.1f, 0.2f, 0.2f, 0.4f)
      .setPermissions(Permission.STANDARD);
    // its yellow at 40% over white once; painted twice it would come out darker
    BufferedImage out = new PageRenderer(page, whitePage(), true, false, STANDARD, false).getRenderedImage();
    assertEquals(new Color(255, 255, 153).getRGB(), out.getRGB(40, 40));
  }

  @Test
  void aCopiedDocumentKeepsEachAnnotationsKindAndData() throws Exception
  {
    // a copied redaction and highlight are written and read back as such, not as base annotations
    // under one element
    Document document = new Document("DOC1");
    Page page = new Page(document, 1);
    document.getPage().add(page);
    ViewerMetadataProvider.getInstance("jdoe").getNewPageAnnotation("Redact", page, 0.1f, 0.2f, 0.2f, 0.4f);
    ViewerMetadataProvider.getInstance("jdoe").getNewPageAnnotation("Highlight", page, 0.6f, 0.2f, 0.2f, 0.4f);
    // its font and editable flag are copied too
    page.getRedactOrHighlightOrLine().get(0).setFontName("Courier");
    page.getRedactOrHighlightOrLine().get(0).setEditable(true);
    java.io.StringWriter xml = new java.io.StringWriter();
    imaging.ipm.ImagingRepositoryUtils.jaxbContext.createMarshaller().marshal(new Document(document), xml);
    Document read = (Document) imaging.ipm.ImagingRepositoryUtils.jaxbContext.createUnmarshaller()
      .unmarshal(new java.io.StringReader(xml.toString()));
    assertEquals(RedactAnnotation.class, read.getPage().get(0).getRedactOrHighlightOrLine().get(0).getClass(), xml.toString());
    assertEquals(HighlightAnnotation.class, read.getPage().get(0).getRedactOrHighlightOrLine().get(1).getClass(), xml.toString());
    assertEquals("Courier", read.getPage().get(0).getRedactOrHighlightOrLine().get(0).getFontName());
    assertEquals(true, read.getPage().get(0).getRedactOrHighlightOrLine().get(0).isEditable());
  }

  @Test
  void aNoteAtTheLeftEdgeWithoutACentreIsBurnt()
  {
    // its left 0 asks for the centre, which was never set: it counts as 0, half the note's width
    // hangs off the page and the rest is burnt yellow
    Page page = new Page(new Document("DOC1"), 1);
    ViewerMetadataProvider.getInstance("jdoe").getNewPageAnnotation("Note", page, 0f, 0.2f, 0.1f, 0.1f)
      .setPermissions(Permission.STANDARD);
    BufferedImage out = new PageRenderer(page, whitePage(), true, false, STANDARD, false).getRenderedImage();
    assertEquals(Color.YELLOW.getRGB(), out.getRGB(5, 25));
    assertEquals(Color.WHITE.getRGB(), out.getRGB(15, 25));
  }
}

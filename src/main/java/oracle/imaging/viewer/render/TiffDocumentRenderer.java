/*
 * Renders the visible pages of the viewer's document, in their view order and with their
 * annotations when asked, into one TIFF file.
 */
package oracle.imaging.viewer.render;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import imaging.viewer.ContentException;
import imaging.viewer.StreamWithHeaders;
import imaging.viewer.model.document.Page;

import oracle.imaging.viewer.view.ImagingDocument;

public class TiffDocumentRenderer
{
  private final ImagingDocument document;
  private final boolean withAnnots;
  /**
   * Set only when render completes; call render before getInputStream, or the stream wraps null.
   */
  private byte[] tiff;

  public TiffDocumentRenderer(ImagingDocument document, boolean withAnnots)
  {
    this.document = document;
    this.withAnnots = withAnnots;
  }

  public void render() throws RenderException, ContentException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Takes the first TIFF writer ImageIO has registered; next() throws NoSuchElementException if
    // there is none.
    ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
    try (ImageOutputStream stream = ImageIO.createImageOutputStream(out))
    {
      writer.setOutput(stream);
      // A write sequence makes one multi-page TIFF, with one image per page in the order
      // getVisiblePages returns them.
      writer.prepareWriteSequence(null);
      for (Page page : document.getVisiblePages())
      {
        StreamWithHeaders pageStream = document.renderPage(page.getId(), withAnnots);
        try
        {
          // ImageIO.read returns null when no reader recognizes the bytes, which is why there is a
          // check below.
          BufferedImage image = ImageIO.read(pageStream.getStream());
          if (image == null)
          {
            throw new RenderException("Page " + page.getId() + " is not an image.");
          }
          writer.writeToSequence(new IIOImage(image, null, null), null);
        }
        finally
        {
          // Each page stream is closed even when decoding or writing that page fails.
          pageStream.close();
        }
      }
      writer.endWriteSequence();
    }
    catch (IOException e)
    {
      throw new RenderException(e);
    }
    finally
    {
      // The writer is disposed on every path; try-with-resources has already closed the output
      // stream by then.
      writer.dispose();
    }
    // Reached only when nothing was thrown, so a failed render leaves tiff unchanged.
    tiff = out.toByteArray();
  }

  public InputStream getInputStream()
  {
    return new ByteArrayInputStream(tiff);
  }
}

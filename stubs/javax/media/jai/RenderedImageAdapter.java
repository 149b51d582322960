/* Stand-in of the imaging library: an image seen as a planar image, here its pixels as a buffered image. */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

public class RenderedImageAdapter
{
  protected RenderedImage m_image;

  public RenderedImageAdapter(RenderedImage image)
  {
    m_image = image;
  }

  public BufferedImage getAsBufferedImage()
  {
    if (m_image instanceof BufferedImage)
    {
      return (BufferedImage) m_image;
    }
    java.awt.image.ColorModel cm = m_image.getColorModel();
    java.awt.image.WritableRaster raster = cm.createCompatibleWritableRaster(m_image.getWidth(), m_image.getHeight());
    m_image.copyData(raster);
    return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
  }
}

/* Stand-in of the imaging library's codec: the pages of an image stream, read through ImageIO. */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import javax.imageio.ImageReader;

public class ImageDecoder
{
  protected ImageReader m_reader;

  public ImageDecoder(ImageReader reader)
  {
    m_reader = reader;
  }

  public int getNumPages() throws IOException
  {
    return m_reader.getNumImages(true);
  }

  public RenderedImage decodeAsRenderedImage(int page) throws IOException
  {
    return m_reader.read(page);
  }
}

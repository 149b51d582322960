/* Stand-in of the PDF library: an image element of a page. */
package com.itextpdf.layout.element;

import com.itextpdf.io.image.ImageData;

public class Image
{
  protected ImageData m_data;

  public Image(ImageData data)
  {
    m_data = data;
  }

  public ImageData getImageData()
  {
    return m_data;
  }
}

/* Stand-in of the PDF library: an image's data for a PDF. */
package com.itextpdf.io.image;

public class ImageData
{
  protected java.awt.Image m_image;

  public ImageData(java.awt.Image image)
  {
    m_image = image;
  }

  public java.awt.Image getImage()
  {
    return m_image;
  }
}

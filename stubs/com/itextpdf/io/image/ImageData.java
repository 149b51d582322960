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

  /** The image read from a file by OpenPDF, and the size it is drawn at (points; 0: its own). */
  protected com.lowagie.text.Image m_pdfImage;
  protected float m_width;
  protected float m_height;

  public ImageData(com.lowagie.text.Image image)
  {
    m_pdfImage = image;
  }

  public com.lowagie.text.Image getPdfImage() throws java.io.IOException
  {
    if (m_pdfImage == null)
    {
      m_pdfImage = com.lowagie.text.Image.getInstance(m_image, null);
    }
    return m_pdfImage;
  }

  public float getWidth()
  {
    return m_width > 0 ? m_width : m_pdfImage != null ? m_pdfImage.getWidth() : m_image.getWidth(null);
  }

  public float getHeight()
  {
    return m_height > 0 ? m_height : m_pdfImage != null ? m_pdfImage.getHeight() : m_image.getHeight(null);
  }

  public void setWidth(float width)
  {
    m_width = width;
  }

  public void setHeight(float height)
  {
    m_height = height;
  }
}

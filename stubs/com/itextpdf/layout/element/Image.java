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

  protected float m_scaleX = 1;
  protected float m_scaleY = 1;

  public Image scale(float horizontalScaling, float verticalScaling)
  {
    m_scaleX *= horizontalScaling;
    m_scaleY *= verticalScaling;
    return this;
  }

  /** Scales the image to that width and height. */
  public Image scaleAbsolute(float fitWidth, float fitHeight)
  {
    m_scaleX = fitWidth / m_data.getWidth();
    m_scaleY = fitHeight / m_data.getHeight();
    return this;
  }

  public float getImageScaledWidth()
  {
    return m_data.getWidth() * m_scaleX;
  }

  public float getImageScaledHeight()
  {
    return m_data.getHeight() * m_scaleY;
  }
}

/* Stand-in of the PDF library: makes an image's data for a PDF. */
package com.itextpdf.io.image;

public class ImageDataFactory
{
  public static ImageData create(java.awt.Image image, java.awt.Color color)
  {
    return new ImageData(image);
  }

  /** The image of a file (PNG, JPEG, GIF, ...). */
  public static ImageData create(String filename) throws java.io.IOException
  {
    return new ImageData(com.lowagie.text.Image.getInstance(filename));
  }
}

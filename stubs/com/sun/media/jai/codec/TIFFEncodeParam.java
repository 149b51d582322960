/* Stand-in of the imaging library's codec: how a TIFF is written (its compression, the pages after the first). */
package com.sun.media.jai.codec;

import java.util.Iterator;

public class TIFFEncodeParam
{
  public static final int COMPRESSION_NONE = 1;
  public static final int COMPRESSION_PACKBITS = 32773;
  public static final int COMPRESSION_DEFLATE = 32946;

  protected int m_compression = COMPRESSION_NONE;
  protected Iterator m_extraImages;

  public void setCompression(int compression)
  {
    m_compression = compression;
  }

  public int getCompression()
  {
    return m_compression;
  }

  public void setExtraImages(Iterator extraImages)
  {
    m_extraImages = extraImages;
  }

  public Iterator getExtraImages()
  {
    return m_extraImages;
  }
}

/* Stand-in of the imaging library's TIFF plug-in: the write settings of a TIFF, with the compressions of the JDK's TIFF writer. */
package com.sun.media.imageio.plugins.tiff;

import java.util.Locale;
import javax.imageio.ImageWriteParam;

public class TIFFImageWriteParam extends ImageWriteParam
{
  public TIFFImageWriteParam(Locale locale)
  {
    super(locale);
    canWriteCompressed = true;
    // a TIFF may be written in tiles; the JDK's writer asks for the tiling mode
    canWriteTiles = true;
    compressionTypes = new String[] {"CCITT RLE", "CCITT T.4", "CCITT T.6", "LZW", "JPEG", "ZLib", "PackBits", "Deflate"};
  }
}

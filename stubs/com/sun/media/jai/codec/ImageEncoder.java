/* Stand-in of the imaging library's codec: writes an image to its output stream. */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

public interface ImageEncoder
{
  void encode(RenderedImage image) throws IOException;
}

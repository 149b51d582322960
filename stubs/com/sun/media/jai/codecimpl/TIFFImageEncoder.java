/* Stand-in of the imaging library's codec: writes a multi-page TIFF (the image, then the extra images) through ImageIO's TIFF writer. */
package com.sun.media.jai.codecimpl;

import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.TIFFEncodeParam;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class TIFFImageEncoder implements ImageEncoder
{
  protected OutputStream m_output;
  protected TIFFEncodeParam m_param;

  public TIFFImageEncoder(OutputStream output, TIFFEncodeParam param)
  {
    m_output = output;
    m_param = param;
  }

  @Override
  public void encode(RenderedImage image) throws IOException
  {
    ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
    ImageWriteParam param = writer.getDefaultWriteParam();
    // Only Deflate is passed on: PackBits or any other setting leaves the writer's default
    // compression, whereas JAI's encoder writes PackBits as set.
    if (m_param.getCompression() == TIFFEncodeParam.COMPRESSION_DEFLATE)
    {
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionType("Deflate");
    }
    try (ImageOutputStream out = ImageIO.createImageOutputStream(m_output))
    {
      writer.setOutput(out);
      writer.prepareWriteSequence(null);
      writer.writeToSequence(new IIOImage(image, null, null), param);
      for (Iterator extra = m_param.getExtraImages(); extra != null && extra.hasNext();)
      {
        writer.writeToSequence(new IIOImage((RenderedImage) extra.next(), null, null), param);
      }
      writer.endWriteSequence();
    }
    finally
    {
      writer.dispose();
    }
  }
}

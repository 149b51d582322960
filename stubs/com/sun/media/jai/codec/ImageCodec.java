/* Stand-in of the imaging library's codec: the format of an image stream and its decoder, through ImageIO's readers. */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.util.Iterator;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

public class ImageCodec
{
  protected String m_formatName;

  protected ImageCodec(String formatName)
  {
    m_formatName = formatName;
  }

  public String getFormatName()
  {
    return m_formatName;
  }

  /** The formats whose readers take the stream (read from its start); none when no reader does. */
  public static String[] getDecoderNames(SeekableStream stream) throws IOException
  {
    stream.seek(0);
    ImageInputStream in = new MemoryCacheImageInputStream(stream);
    Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
    String[] names = readers.hasNext() ? new String[] {readers.next().getFormatName().toLowerCase()} : new String[0];
    stream.seek(0);
    return names;
  }

  public static ImageCodec getCodec(String name)
  {
    return ImageIO.getImageReadersByFormatName(name).hasNext() ? new ImageCodec(name) : null;
  }

  public static ImageDecoder createImageDecoder(String name, SeekableStream stream, Object param) throws IOException
  {
    stream.seek(0);
    ImageReader reader = ImageIO.getImageReadersByFormatName(name).next();
    reader.setInput(new MemoryCacheImageInputStream(stream));
    return new ImageDecoder(reader);
  }
}

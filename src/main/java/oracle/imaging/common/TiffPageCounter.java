/*
 * Counts the pages of a TIFF file: the image file directories its header and each directory's link
 * lead to.
 */
package oracle.imaging.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the file's directories, each with 12-byte entries, and counts one page per directory it
 * reaches.
 */
public class TiffPageCounter
{
  public static int countPages(InputStream in) throws IOException, BadTiffHeaderException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The whole stream is read into memory, as directory offsets may point anywhere in the file.
    in.transferTo(bytes);
    ByteBuffer tiff = ByteBuffer.wrap(bytes.toByteArray());
    if (tiff.remaining() < 8)
    {
      throw new BadTiffHeaderException("too short");
    }
    char b0 = (char) tiff.get(0), b1 = (char) tiff.get(1);
    // II marks little-endian order and MM big-endian; a ByteBuffer starts big-endian, so MM needs
    // no change.
    if (b0 == 'I' && b1 == 'I')
    {
      tiff.order(ByteOrder.LITTLE_ENDIAN);
    }
    else if (!(b0 == 'M' && b1 == 'M'))
    {
      throw new BadTiffHeaderException("no byte order mark");
    }
    if (tiff.getShort(2) != 42)
    {
      throw new BadTiffHeaderException("not TIFF");
    }
    int pages = 0;
    // Offsets are unsigned 32-bit values masked into a long; a zero first offset, or one past the
    // end, gives 0 pages.
    long offset = tiff.getInt(4) & 0xffffffffL;
    while (offset != 0 && offset + 2 <= tiff.limit() && pages < 100000)
    {
      int entries = tiff.getShort((int) offset) & 0xffff;
      pages++;
      // Each directory is a 2-byte count, 12 bytes per entry, then a 4-byte link to the next; for
      // example, at offset 8 with 10 entries the link sits at 130.
      int next = (int) offset + 2 + entries * 12;
      offset = next + 4 <= tiff.limit() ? tiff.getInt(next) & 0xffffffffL : 0;
    }
    return pages;
  }
}

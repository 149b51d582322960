/*
 * Writes a zip file, entry by entry, from streams.
 */
package oracle.imaging.common;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipOutputFileWrapper
{
  private final ZipOutputStream zip;

  public ZipOutputFileWrapper(String fileName) throws IOException
  {
    zip = new ZipOutputStream(new FileOutputStream(fileName));
  }

  /** Adds the stream's bytes as an entry of the name; the stream is closed when asked. */
  public void addZipEntry(String entryName, InputStream in, boolean closeStream) throws IOException
  {
    try
    {
      zip.putNextEntry(new ZipEntry(entryName));
      in.transferTo(zip);
      zip.closeEntry();
    }
    finally
    {
      if (closeStream)
      {
        in.close();
      }
    }
  }

  public void close() throws IOException
  {
    zip.close();
  }
}

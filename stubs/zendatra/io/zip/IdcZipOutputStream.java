/* Stand-in of the host server core: a zip written entry by entry to a stream, through java.util.zip. */
package zendatra.io.zip;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class IdcZipOutputStream
{
  protected OutputStream m_out;
  protected ZipOutputStream m_zip;

  public IdcZipOutputStream(OutputStream out)
  {
    m_out = out;
  }

  /** Writes the entry, its bytes from its handler (or its data), compressed as it says; the first entry's encoding names the entries. */
  public void putEntry(IdcZipEntry entry, long timeout) throws IdcZipException, zendatra.io.IdcByteHandlerException
  {
    try
    {
      write(entry);
    }
    catch (IOException e)
    {
      throw new IdcZipException(e);
    }
  }

  protected void write(IdcZipEntry entry) throws IOException
  {
    if (m_zip == null)
    {
      m_zip = new ZipOutputStream(m_out, entry.m_encoding == null ? java.nio.charset.StandardCharsets.UTF_8
        : Charset.forName(entry.m_encoding.equalsIgnoreCase("UTF8") ? "UTF-8" : entry.m_encoding));
    }
    ZipEntry e = new ZipEntry(entry.m_name);
    e.setMethod(ZipEntry.DEFLATED);
    m_zip.setLevel(entry.m_compressionMethod == 0 ? 0 : java.util.zip.Deflater.DEFAULT_COMPRESSION);
    m_zip.putNextEntry(e);
    if (entry.m_bytesUncompressed != null)
    {
      entry.m_bytesUncompressed.writeTo(m_zip);
    }
    else if (entry.m_data != null)
    {
      m_zip.write(entry.m_data);
    }
    m_zip.closeEntry();
  }

  /** Ends the zip (an empty one when nothing was put), leaving the stream open. */
  public void finish(long timeout) throws IdcZipException, zendatra.io.IdcByteHandlerException
  {
    try
    {
      if (m_zip == null)
      {
        m_zip = new ZipOutputStream(m_out);
      }
      m_zip.finish();
      m_zip.flush();
    }
    catch (IOException e)
    {
      throw new IdcZipException(e);
    }
  }
}

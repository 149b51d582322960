/* Stand-in of the host server core: a zip file being read or written; entries are added or read through IdcZipFunctions. */
package zendatra.io.zip;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

public class IdcZipFile
{
  public String m_path;
  protected ZipOutputStream m_out;

  public IdcZipFile(String path)
  {
    m_path = path;
  }

  /** The stream entries are written to, opened at the first entry. */
  public ZipOutputStream getOutput() throws IOException
  {
    if (m_out == null)
    {
      m_out = new ZipOutputStream(new FileOutputStream(m_path));
    }
    return m_out;
  }

  /** Writes out what was added; the flags are not used here. */
  public void finish(int flags) throws IdcZipException
  {
    try
    {
      if (m_out != null)
      {
        m_out.close();
        m_out = null;
      }
    }
    catch (IOException e)
    {
      throw new IdcZipException(e);
    }
  }
}

/* Stand-in of the remote client library of the content server: a file sent with a request. */
package oracle.stellent.ridc.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TransferFile
{
  protected File m_file;
  protected String m_fileName;
  protected String m_contentType;

  public TransferFile(File file) throws IOException
  {
    this(file, null);
  }

  public TransferFile(File file, String contentType) throws IOException
  {
    if (!file.isFile())
    {
      throw new IOException("No such file " + file);
    }
    m_file = file;
    m_fileName = file.getName();
    m_contentType = contentType;
  }

  public void setFileName(String fileName)
  {
    m_fileName = fileName;
  }

  public String getFileName()
  {
    return m_fileName;
  }

  public InputStream getInputStream() throws IOException
  {
    return new FileInputStream(m_file);
  }
}

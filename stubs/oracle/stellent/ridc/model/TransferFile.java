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
  protected InputStream m_stream;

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

  /** A file of the stream's bytes. */
  public TransferFile(InputStream stream, String fileName, long contentLength, String contentType)
  {
    // This stub ignores the content length it is given and keeps none, whereas the library's
    // TransferFile keeps that length and reports it for the stream.
    m_stream = stream;
    m_fileName = fileName;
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
    return m_stream != null ? m_stream : new FileInputStream(m_file);
  }
}

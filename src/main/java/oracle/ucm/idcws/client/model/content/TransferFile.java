/*
 * Holds one stream to upload together with the name, length and MIME type sent along with it. It
 * is built either from a ready stream, whose length the caller supplies, or from a File. With a
 * File, the name and length come from the file and the stream is opened lazily on the first
 * getInputStream call.
 */
package oracle.ucm.idcws.client.model.content;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is a holder of a file data stream and attributes
 * of the data stream.
 */
public class TransferFile
{
  public TransferFile()
  {
    super();
  }

  public TransferFile(final InputStream inputStream,
    final String fileName, final long contentLength, final String contentType)
  {
    super();
    this.m_inputStream = inputStream;
    this.m_fileName = fileName;
    this.m_contentLength = contentLength;
    this.m_contentType = contentType;
  }

  public TransferFile(final InputStream inputStream,
    final String fileName, long contentLength)
  {
    super();
    this.m_inputStream = inputStream;
    this.m_fileName = fileName;
    this.m_contentLength = contentLength;
  }

  public TransferFile(final File file)
    throws IOException
  {
    this(file, null);
  }

  /**
   * Reads the name and length from the file immediately, so later changes to the file are not
   * reflected. java.io.File.length returns 0 for a missing file, and a null file throws
   * NullPointerException here.
   */
  public TransferFile(final File file, final String contentType)
    throws IOException
  {
    super();
    this.m_file = file;
    this.m_fileName = file.getName();
    this.m_contentLength = file.length();
    this.m_contentType = contentType;
  }

  /**
   * Returns the input stream.
   * If the input stream is not set, but the source file is set from the
   * constructor, a new file FileInputStream is created initializing from the
   * constructor's source file.
   * @return The input stream
   */
  public InputStream getInputStream()
    throws IOException
  {
    // Opens the file only once; after the first call the stored stream is returned, so every
    // caller shares and advances the same stream. Setting the stream back to null makes the next
    // call open a fresh one.
    if (this.m_inputStream == null && this.m_file != null)
    {
      this.m_inputStream = new FileInputStream(this.m_file);
    }
    return this.m_inputStream;
  }

  public void setInputStream(InputStream aInputStream)
  {
    m_inputStream = aInputStream;
  }

  public String getContentType()
  {
    // A null type is replaced by the generic binary type on first read and then kept, so this
    // getter never returns null.
    if (this.m_contentType == null)
    {
      this.m_contentType = "application/octet-stream";
    }
    return this.m_contentType;
  }

  public void setContentType(String aContentType)
  {
    m_contentType = aContentType;
  }

  public long getContentLength()
  {
    return m_contentLength;
  }

  public void setContentLength(long aContentLength)
  {
    m_contentLength = aContentLength;
  }

  public String getFileName()
  {
    return m_fileName;
  }

  public void setFileName(String aFileName)
  {
    m_fileName = aFileName;
  }

  private InputStream m_inputStream = null;
  private long m_contentLength = 0L;
  private String m_contentType = null;
  private String m_fileName = null;
  private File m_file = null;
  public static Object idcVersionInfo(Object o){return "releaseInfo=dev,releaseRevision=$Rev: 114302 $";}
}

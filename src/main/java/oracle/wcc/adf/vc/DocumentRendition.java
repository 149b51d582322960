/*
 * Holds the values in plain fields, each set and read only through its own setter and getter with
 * no checks, so any of them may be null until set.
 */
package oracle.wcc.adf.vc;

import java.io.Serializable;

/** One rendition of a document as its properties page lists it: name, format, size and download address. */
public class DocumentRendition implements Serializable
{
  private String m_RenditionName;
  private String m_FileFormat;
  /**
   * The size is a Long rather than a long, so it can stay null until it is set.
   */
  private Long m_FileSize;
  private String m_DownloadUrl;

  public String getRenditionName()
  {
    return m_RenditionName;
  }

  public void setRenditionName(String renditionName)
  {
    m_RenditionName = renditionName;
  }

  public String getFileFormat()
  {
    return m_FileFormat;
  }

  public void setFileFormat(String fileFormat)
  {
    m_FileFormat = fileFormat;
  }

  public Long getFileSize()
  {
    return m_FileSize;
  }

  public void setFileSize(Long fileSize)
  {
    m_FileSize = fileSize;
  }

  public String getDownloadUrl()
  {
    return m_DownloadUrl;
  }

  public void setDownloadUrl(String downloadUrl)
  {
    m_DownloadUrl = downloadUrl;
  }
}

package oracle.wcc.adf.vc.upload;

import java.io.Serializable;

import org.apache.myfaces.trinidad.model.BoundedRangeModel;

/**
 * A file of the upload dialog: its name, type and size (also as text), the token of its copy on
 * the server, how much of it has gone up (0 to 100) and whether it is up, and whether its metadata
 * form is valid.
 */
public class UploadDocument implements Serializable
{
  private String m_FileName;
  private String m_FileType;
  private long m_Size;
  private String m_FormattedSize;
  private String m_Token;
  private int m_TransferStatus;
  private boolean m_Uploaded;
  private boolean m_MetaDataValid;

  /** The upload's progress for the page's progress bar. */
  private final ProgressBarModel m_ProgressBarModel = new ProgressBarModel();

  private class ProgressBarModel extends BoundedRangeModel implements Serializable
  {
    public long getMaximum()
    {
      return 100;
    }

    public long getValue()
    {
      return m_TransferStatus;
    }
  }

  public String getFileName()
  {
    return m_FileName;
  }

  public void setFileName(String fileName)
  {
    m_FileName = fileName;
  }

  public String getFileType()
  {
    return m_FileType;
  }

  public void setFileType(String fileType)
  {
    m_FileType = fileType;
  }

  public long getSize()
  {
    return m_Size;
  }

  public void setSize(long size)
  {
    m_Size = size;
  }

  public String getFormattedSize()
  {
    return m_FormattedSize;
  }

  public void setFormattedSize(String formattedSize)
  {
    m_FormattedSize = formattedSize;
  }

  public String getToken()
  {
    return m_Token;
  }

  public void setToken(String token)
  {
    m_Token = token;
  }

  public int getTransferStatus()
  {
    return m_TransferStatus;
  }

  public void setTransferStatus(int transferStatus)
  {
    m_TransferStatus = transferStatus;
  }

  public BoundedRangeModel getProgressBarModel()
  {
    return m_ProgressBarModel;
  }

  public boolean isUploaded()
  {
    return m_Uploaded;
  }

  public void setIsUploaded(boolean uploaded)
  {
    m_Uploaded = uploaded;
  }

  public boolean isMetaDataValid()
  {
    return m_MetaDataValid;
  }

  public void setMetaDataValid(boolean metaDataValid)
  {
    m_MetaDataValid = metaDataValid;
  }
}

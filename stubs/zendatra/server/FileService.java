/*
 * Stand-in of the host server core: the service that sends a file (a content item's, or one an
 * action names with setFile) as its response, through the HTTP side of the service.
 */
package zendatra.server;

import zendatra.common.DataStreamWrapper;
import zendatra.common.ServiceException;

public class FileService extends Service
{
  protected boolean m_sendFile = true;
  protected String m_filePath;
  protected String m_downloadName;
  protected String m_downloadFormat;

  public void setSendFile(boolean sendFile)
  {
    m_sendFile = sendFile;
  }

  /** The file to send, in place of the stream's file where a stream is set. */
  public void setFile(String path)
  {
    m_filePath = path;
    if (m_downloadStream != null)
    {
      m_downloadStream.m_filePath = path;
    }
  }

  /** The stream the service sends: the one an action set, else that of the file set (setFile), under its download name and format. */
  @Override
  public DataStreamWrapper getDownloadStream(boolean create)
  {
    if (m_downloadStream == null && m_filePath != null)
    {
      m_downloadStream = new DataStreamWrapper(m_filePath, getDownloadName(), m_downloadFormat);
    }
    return super.getDownloadStream(create);
  }

  public void setDownloadName(String name)
  {
    m_downloadName = name;
  }

  protected zendatra.filestore.BasicIdcFileDescriptor m_descriptor;

  /** The stored file the service sends: its path becomes the file sent. */
  public void setDescriptor(zendatra.filestore.BasicIdcFileDescriptor descriptor)
  {
    m_descriptor = descriptor;
    Object path = descriptor.get("path");
    if (path != null)
    {
      m_filePath = path.toString();
    }
  }

  /** Whether the server runs inside another program (not its own web server); the host never does. */
  public boolean isStandAlone()
  {
    return false;
  }

  /** A stream of the file the service sends. */
  public java.io.InputStream getFileInputStream() throws ServiceException
  {
    try
    {
      return new java.io.FileInputStream(m_filePath);
    }
    catch (java.io.IOException e)
    {
      throw new ServiceException("!csFileServiceOpenError," + m_filePath, e);
    }
  }

  public void setDownloadFormat(String format)
  {
    m_downloadFormat = format;
  }

  public ServiceHttpImplementor getHttpImplementor()
  {
    return m_httpImplementor;
  }

  /** The name the file is sent under: the one set, else the item's original name or content ID. */
  public String getDownloadName()
  {
    if (m_downloadName != null)
    {
      return m_downloadName;
    }
    String name = m_binder.getAllowMissing("dOriginalName");
    return (name == null) ? m_binder.getAllowMissing("dDocName") : name;
  }

  /** Sends the file set, when there is one to send and no error; else the binder. */
  public void doResponse(boolean isError, ServiceException err) throws ServiceException
  {
    boolean hasStream = m_downloadStream != null && m_downloadStream.m_filePath != null;
    if (!isError && m_sendFile && (m_filePath != null || hasStream))
    {
      // the stream an action set, else the file
      m_downloadStream = hasStream ? m_downloadStream : new DataStreamWrapper(m_filePath, getDownloadName(), m_downloadFormat);
      // the sendFileResponse filters may send another file in its place (an entry of a rendition)
      m_downloadStream.m_streamData = m_binder;
      setCachedObject("DataStreamWrapper", m_downloadStream);
      setCachedObject("HttpImplementor", m_httpImplementor);
      try
      {
        zendatra.shared.PluginFilters.filter("sendFileResponse", getWorkspace(), m_binder, this);
      }
      catch (zendatra.data.DataException e)
      {
        throw new ServiceException(e, "!csUnableToSendFile," + m_downloadStream.m_filePath);
      }
      if (m_downloadStream.m_inStream != null && !m_downloadStream.m_isSimpleFileStream)
      {
        // a stream a filter opened is sent as a file: its bytes in a temporary file
        try (java.io.InputStream in = m_downloadStream.m_inStream)
        {
          java.io.File temp = java.io.File.createTempFile("download", ".tmp");
          java.nio.file.Files.copy(in, temp.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
          m_downloadStream.m_filePath = temp.getPath();
        }
        catch (java.io.IOException e)
        {
          throw new ServiceException(e, "!csUnableToSendFile," + m_downloadStream.m_clientFileName);
        }
      }
      m_downloadStream.m_streamLength = new java.io.File(m_downloadStream.m_filePath).length();
      m_httpImplementor.sendStreamResponse(m_binder, m_downloadStream);
      return;
    }
    super.doResponse(isError, err);
  }

  /** Sends the weblayout file of the relative web address fileUrl (under HttpRelativeWebRoot). */
  public void createWebFileNameFromRelativeUrl() throws ServiceException
  {
    String url = m_binder.getLocal("fileUrl");
    String root = DirectoryLocator.getWebRoot(false);
    if (url == null || !url.startsWith(root))
    {
      throw new ServiceException("!csUnableToFindFile," + url);
    }
    setFile(DirectoryLocator.getWeblayoutDirectory() + java.net.URLDecoder.decode(url.substring(root.length()),
      java.nio.charset.StandardCharsets.UTF_8));
  }

  /**
   * With its sending disabled (the sub-request of a page that includes its answer), the page the
   * service answers, the file set, else the conversion's output (outputFilePath), is parsed and kept
   * as the service's ParsedResponseTemplate, for the including page to merge.
   */
  public void postActions() throws ServiceException, zendatra.data.DataException
  {
    super.postActions();
    String path = (m_filePath != null) ? m_filePath : m_binder.getLocal("outputFilePath");
    if (m_disableSendFile && path != null && new java.io.File(path).isFile())
    {
      setCachedObject("ParsedResponseTemplate", DataLoader.loadDynamicPage(path, path, System.currentTimeMillis(), false, this));
    }
  }

  /** Whether the native file is sent where the web-viewable rendition is asked for. */
  public boolean m_useNativeForWebViewable;
  /** Whether the file sent is the web-viewable rendition. */
  public boolean m_isWebViewable;

  public void useNativeForWebViewable()
  {
    m_useNativeForWebViewable = true;
  }
}

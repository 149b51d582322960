/*
 * Stand-in of the host server core: the outcome of making a revision's web-viewable file, for one
 * request: the native file (its extension, path or descriptor) and the web file a converter makes
 * (its extension and format; its descriptor from the file store, in the weblayout).
 */
package zendatra.server;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.filestore.JaldeTro;

public class WebViewableConverterOutput
{
  public DataBinder m_binder;
  public ExecutionContext m_cxt;
  /** Whether the conversion is a resubmission of an earlier one. */
  public boolean m_isResubmit;
  /** The revision's processing state after the conversion (dProcessingState: Y done, I incomplete). */
  public String m_processingState = "Y";
  public String m_extension;
  public String m_orgPath;
  public IdcFileDescriptor m_orgDescriptor;
  public DocServiceHandler m_docServiceHandler;
  public JaldeTro m_fileStore;
  public String m_webExtension;
  public String m_webFormat;
  public boolean m_determinedWebExtension;
  public IdcFileDescriptor m_webDescriptor;
  public boolean m_didWebFileCreation;
  public boolean m_hasWebViewable;

  public void init(DataBinder binder, ExecutionContext cxt, boolean isWebViewable, boolean isResubmit,
    boolean isFromService, Object options)
  {
    m_binder = binder;
    m_cxt = cxt;
    m_isResubmit = isResubmit;
  }

  /** The web file takes the web extension. */
  public void createWebFileName()
  {
    m_binder.putLocal("dWebExtension", m_webExtension);
  }

  /** The web file's descriptor: the revision's web-viewable rendition in the file store. */
  public void prepareWebFileCreation() throws DataException, ServiceException
  {
    m_binder.putLocal("RenditionId", "webViewableFile");
    m_webDescriptor = m_fileStore.createDescriptor(m_binder, new java.util.HashMap(), m_cxt);
  }

  /** The revision has its web file now, of that size and format. */
  public void postProcessWebFileCreation(long size)
  {
    m_binder.putLocal("dWebFileSize", String.valueOf(size));
    m_binder.putLocal("dWebFormat", m_webFormat);
    m_hasWebViewable = true;
  }
}

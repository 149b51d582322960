/* Stand-in of the host server core: helpers over a file store for one request. */
package zendatra.filestore;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;

public class JaldeTroHelper
{
  protected JaldeTro m_fileStore;
  protected ExecutionContext m_context;

  public static JaldeTroHelper getJaldeTroUtils(JaldeTro fileStore, ExecutionContext cxt)
  {
    JaldeTroHelper helper = new JaldeTroHelper();
    helper.m_fileStore = fileStore;
    helper.m_context = cxt;
    return helper;
  }

  /** The file system path of the rendition (primaryFile, alternateFile, ...) of the revision the values name. */
  public String computeRenditionPath(DataBinder params, String rendition, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    DataBinder binder = new DataBinder();
    binder.merge(params);
    binder.putLocal("RenditionId", rendition);
    return m_fileStore.getFilesystemPath(m_fileStore.createDescriptor(binder, null, cxt), cxt);
  }

  /** Whether the file of the descriptor is stored. */
  public boolean fileExists(IdcFileDescriptor desc, ExecutionContext cxt) throws DataException, ServiceException
  {
    return new java.io.File(m_fileStore.getFilesystemPath(desc, cxt)).exists();
  }

  /** The descriptor of the rendition (primaryFile, alternateFile, ...) of the revision the values name. */
  public IdcFileDescriptor createDescriptorForRendition(DataBinder params, String rendition)
    throws DataException, ServiceException
  {
    DataBinder binder = new DataBinder();
    binder.merge(params);
    binder.putLocal("RenditionId", rendition);
    return m_fileStore.createDescriptor(binder, null, m_context);
  }
}

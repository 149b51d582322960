/* Stand-in of the host server core: the base of the file store's descriptor implementors (where files lie). */
package zendatra.filestore.filesystem;

import zendatra.filestore.BaseFileStore;
import zendatra.filestore.BaseFileHelper;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.filestore.JaldeTro;

import java.util.Map;
import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.Parameters;
import zendatra.provider.Provider;

public class BaseDescriptorImplementor
{
  protected BaseFileStore m_fileStore;
  protected Provider m_provider;
  protected BaseFileHelper m_fileHelper;

  public void init(JaldeTro fs, Provider provider)
  {
    m_fileStore = (BaseFileStore) fs;
    m_provider = provider;
    m_fileHelper = m_fileStore.m_fileHelper;
  }

  /** The base has no path rules: a subclass builds the descriptor. */
  public IdcFileDescriptor createDescriptor(Parameters params, Map args, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    return null;
  }

  public String getFilesystemPathWithArgs(IdcFileDescriptor desc, Map args, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    return m_fileHelper.getFilesystemPathWithArgs(desc, args, cxt);
  }

  /** Two descriptors are the same file when their paths are. */
  public boolean compareDescriptors(IdcFileDescriptor desc1, IdcFileDescriptor desc2, Map args, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    String p1 = desc1.getProperty("path");
    return p1 != null && p1.equals(desc2.getProperty("path"));
  }
}

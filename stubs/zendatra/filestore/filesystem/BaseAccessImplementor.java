/* Stand-in of the host server core: the base of the file store's access implementors (reading and writing files). */
package zendatra.filestore.filesystem;

import zendatra.filestore.BaseFileStore;
import zendatra.filestore.BaseFileHelper;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.filestore.JaldeTro;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.provider.Provider;

public class BaseAccessImplementor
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

  public OutputStream getOutputStream(IdcFileDescriptor desc, Map args)
    throws DataException, ServiceException, IOException
  {
    return m_fileHelper.getOutputStream(desc, args);
  }

  public InputStream getInputStream(IdcFileDescriptor desc, Map args)
    throws DataException, ServiceException, IOException
  {
    return m_fileHelper.getInputStream(desc, args);
  }

  public void storeFromInputStream(IdcFileDescriptor desc, InputStream in, Map args, ExecutionContext cxt)
    throws ServiceException, DataException, IOException
  {
    m_fileHelper.storeFromInputStream(desc, in, args, cxt);
  }

  public void storeFromLocalFile(IdcFileDescriptor desc, File file, Map args, ExecutionContext cxt)
    throws ServiceException, DataException, IOException
  {
    m_fileHelper.storeFromLocalFile(desc, file, args, cxt);
  }

  public void moveFile(IdcFileDescriptor source, IdcFileDescriptor target, Map args, ExecutionContext cxt)
    throws ServiceException, DataException, IOException
  {
    m_fileHelper.moveFile(source, target, args, cxt);
  }

  public void duplicateFile(IdcFileDescriptor source, IdcFileDescriptor target, Map args, ExecutionContext cxt)
    throws ServiceException, IOException, DataException
  {
    m_fileHelper.duplicateFileSimple(source, target, args, cxt);
  }

  public void deleteFile(IdcFileDescriptor desc, Map args, ExecutionContext cxt)
    throws DataException, ServiceException, IOException
  {
    m_fileHelper.deleteFile(desc, args, cxt);
  }
}

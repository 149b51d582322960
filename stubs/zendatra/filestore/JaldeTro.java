/* Stand-in of the host server core: the file store, where the files of the content items lie. */
package zendatra.filestore;

import java.util.Map;
import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;

public interface JaldeTro
{
  /** Opens the stream of the stored file the wrapper's descriptor (else its path) names. */
  default void fillInputWrapper(zendatra.common.DataStreamWrapper wrapper, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    Object path = (wrapper.m_descriptor instanceof BasicIdcFileDescriptor)
      ? ((BasicIdcFileDescriptor) wrapper.m_descriptor).get("path") : wrapper.m_filePath;
    try
    {
      java.io.File file = new java.io.File(String.valueOf(path));
      wrapper.initWithInputStream(new java.io.FileInputStream(file), file.length());
    }
    catch (java.io.IOException e)
    {
      throw new ServiceException("!csFsUnableToOpenFile," + path, e);
    }
  }

  IdcFileDescriptor createDescriptor(zendatra.data.Parameters params, Map args, ExecutionContext cxt)
    throws DataException, ServiceException;

  /** The provider's data: settings and tables. */
  DataBinder getProviderData();

  /** The implementor of that name. */
  Object getImplementor(String name);

  String getFilesystemPath(IdcFileDescriptor descriptor, ExecutionContext cxt) throws DataException, ServiceException;

  String getFilesystemPathWithArgs(IdcFileDescriptor descriptor, Map args, ExecutionContext cxt)
    throws DataException, ServiceException;

  /**
   * The URL of the file relative to the web root: its weblayout path, for a web-viewable rendition;
   * with isContainer, the URL of its directory.
   */
  default String getClientURL(IdcFileDescriptor descriptor, String name, Map args, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    String path = getFilesystemPath(descriptor, cxt);
    if (args != null && "1".equals(args.get("isContainer")))
    {
      path = path.substring(0, path.lastIndexOf('/') + 1);
    }
    String root = zendatra.server.DirectoryLocator.getWeblayoutDirectory();
    return path.startsWith(root) ? "/" + path.substring(root.length()) : path;
  }

  default java.io.InputStream getInputStream(IdcFileDescriptor descriptor, Map args)
    throws DataException, ServiceException, java.io.IOException
  {
    return new java.io.FileInputStream(getFilesystemPath(descriptor, null));
  }

  /** Stores the local file as the descriptor's file. */
  void storeFromLocalFile(IdcFileDescriptor desc, java.io.File file, Map args, ExecutionContext cxt)
    throws ServiceException, DataException, java.io.IOException;

  /** The directory the descriptor's file lies in, ending with a slash. */
  default String getContainerPath(IdcFileDescriptor descriptor, Map args, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    return zendatra.common.FileUtils.directorySlashes(new java.io.File(getFilesystemPath(descriptor, cxt)).getParent());
  }

  default void copyToLocalFile(IdcFileDescriptor descriptor, java.io.File file, Map args)
    throws DataException, ServiceException, java.io.IOException
  {
    java.nio.file.Files.copy(java.nio.file.Paths.get(getFilesystemPath(descriptor, null)), file.toPath(),
      java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }

  default void deleteFile(IdcFileDescriptor descriptor, Map args, ExecutionContext cxt)
    throws DataException, ServiceException, java.io.IOException
  {
    java.nio.file.Files.deleteIfExists(java.nio.file.Paths.get(getFilesystemPath(descriptor, cxt)));
  }

  default void moveFile(IdcFileDescriptor source, IdcFileDescriptor target, Map args, ExecutionContext cxt)
    throws DataException, ServiceException, java.io.IOException
  {
    java.nio.file.Path to = java.nio.file.Paths.get(getFilesystemPath(target, cxt));
    if (to.getParent() != null)
    {
      java.nio.file.Files.createDirectories(to.getParent());
    }
    java.nio.file.Files.move(java.nio.file.Paths.get(getFilesystemPath(source, cxt)), to,
      java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }

  /** Copies the stored file to the stream, and closes the stream. */
  default void copyToOutputStream(IdcFileDescriptor descriptor, java.io.OutputStream out, Map args)
    throws DataException, ServiceException, java.io.IOException
  {
    try (java.io.InputStream in = getInputStream(descriptor, args); java.io.OutputStream o = out)
    {
      in.transferTo(o);
    }
  }

  /** Makes the stored file reachable on the file system: here every stored file lies there already. */
  default void forceToFilesystemPath(IdcFileDescriptor descriptor, Map args, ExecutionContext cxt)
    throws DataException, ServiceException
  {
  }

  /** The stored file's data: its size (fileSize) and time (lastModified). */
  default Map getStorageData(IdcFileDescriptor descriptor, Map args, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    java.io.File file = new java.io.File(getFilesystemPath(descriptor, cxt));
    Map data = new java.util.HashMap();
    data.put("fileSize", String.valueOf(file.length()));
    data.put("lastModified", String.valueOf(file.lastModified()));
    return data;
  }
}
